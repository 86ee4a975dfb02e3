package com.ca.security.provider.etpki;

/**
 * <p>
 * Wrapper for the ETPKI library SHA1 Message Digest algorithm
 * </p>
 *
 */
public class MessageDigestSHA1 extends MessageDigestBase {

    /**
     * Public constructor for the MessageDigestSHA1
     */
    public MessageDigestSHA1() {
        EPLogger.entering("MessageDigestMD5()", getClass().getName());

        // the SHA1 digest type is in the API
        this.type = EtpkiJNI.getSHA1DigestType();

        EPLogger.exiting("MessageDigestMD5()", getClass().getName());
    }

    /**
     * Returns a clone with the same state as this object
     */
    public Object clone() throws CloneNotSupportedException {
        // Builds a fresh instance instead of calling super.clone(), so only the buffered rawData
        // is carried over; any other base-class state is the constructor's default.
        MessageDigestSHA1 messageDigestSHA1 = new MessageDigestSHA1();
        if (this.rawData != null) {
            // Copies the buffered input so that later updates to either object do not change the
            // other.
            messageDigestSHA1.rawData = new byte[this.rawData.length];
            System.arraycopy(this.rawData, 0, messageDigestSHA1.rawData, 0, this.rawData.length);
        }
        return messageDigestSHA1;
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
