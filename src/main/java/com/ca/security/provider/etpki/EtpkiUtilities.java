package com.ca.security.provider.etpki;

/**
 * Helpers shared by the classes of this provider.
 */
final class EtpkiUtilities {

    private EtpkiUtilities() {
    }

    /**
     * Returns the bytes as lower-case hex digits, two a byte; {0x0a, 0xff} gives "0aff".
     */
    static String bytesToString(byte[] bytes) {
        StringBuffer rc = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The shift extends the sign, so the mask keeps four bits: byte 0xFF is -1, -1 >> 4 is
            // -1, and & 0x0F gives 15, which is "f".
            rc.append(Character.forDigit((bytes[i] >> 4) & 0x0f, 16));
            rc.append(Character.forDigit(bytes[i] & 0x0f, 16));
        }
        return rc.toString();
    }
}
