package com.ca.security.provider.etpki;

/**
 * <p>
 * Wrapper for the ETPKI library MD5 Message Digest algorithm
 * </p>
 *
 */

public class MessageDigestMD5 extends MessageDigestBase {

    /**
     * Public constructor for the MessageDigestMD5
     */
    public MessageDigestMD5() {
        EPLogger.entering("MessageDigestMD5()", getClass().getName());

        // the MD5 digest type is in the API
        this.type = EtpkiJNI.getMD5DigestType();

        EPLogger.exiting("MessageDigestMD5()", getClass().getName());
    }

    /**
     * Returns a clone with the same state as this object
     */
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance instead of calling super.clone(), so only the buffered rawData
        // is carried over; any other base-class state is the constructor's default.
        MessageDigestMD5 messageDigestMD5 = new MessageDigestMD5();
        if (this.rawData != null) {
            // Copies the buffered input so that later updates to either object do not change the
            // other.
            messageDigestMD5.rawData = new byte[this.rawData.length];
            System.arraycopy(this.rawData, 0, messageDigestMD5.rawData, 0, this.rawData.length);
        }
        return messageDigestMD5;
    }

    /**
     * Retrieves the length of the digest data in bytes
     *
     * @return digest length
     */

    protected int engineGetDigestLength() {
        EPLogger.entering("engineGetDigestLength()", getClass().getName());
        // The length comes from the native library for this type rather than a fixed constant.
        int len = EtpkiJNI.getDigestLength(type);
        EPLogger.exiting("engineGetDigestLength()", getClass().getName(), Integer.valueOf(len));
        return len;
    }
}
