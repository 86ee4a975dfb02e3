package com.ca.security.provider.etpki;

import java.security.DigestException;
import java.security.MessageDigestSpi;

/** This class is used as the base class for the specific hashed
 *  message digest algorithms.
 */
abstract class MessageDigestBase 
    extends MessageDigestSpi implements Cloneable {

    /**
     * Holds all the data given since the last reset or digest, because the native digest runs over
     * the whole input in one call.
     */
    protected byte[] rawData;
    protected int type;

    /** Prepare the instance for use. */
    protected MessageDigestBase() {
        String sourceMethod = "MessageDigestBase()";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	rawData = null;
        EPLogger.exiting(sourceMethod, this.getClass().getName());
    }

    /** Completes the hash computation, storing the digest value in the buf
     * array starting from the offset.
     * @param buf The output buffer for the digest
     * @param offset The starting position to store the data
     * @param len The number of bytes available for the digest
     * @return The length of the digest in bytes
     * @exception DigestException - Digest Exception will be thrown if the array is null,
     * if len is too small for the whole digest, or if the digest cannot be calculated
     */
    protected int engineDigest(byte[] buf,
			       int offset,
			       int len) throws DigestException {
        String sourceMethod = "engineDigest(byte [] buf, int offset, int len)";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	if(buf == null) {
	    DigestException de = new DigestException("No output buffer given.");
	    EPLogger.exiting(sourceMethod, this.getClass().getName(), de);
	    throw de;
	}

	// Checked before computing, so a buffer that is too short leaves the accumulated data
	// untouched.
	if(len < engineGetDigestLength()) {
	    DigestException de = new DigestException("Partial digests not returned.");
	    EPLogger.exiting(sourceMethod, this.getClass().getName(), de);
	    throw de;
	}

	// This call resets the state even when it fails, so the data already given is lost once this
	// point is reached.
	byte[] b = engineDigest();
	
	if(b == null) {
	    DigestException de = new DigestException("Unable to calculate digest.");
	    EPLogger.exiting(sourceMethod, this.getClass().getName(), de);
	    throw de;
	}
	
	if(len < b.length) {
	    DigestException de = new DigestException("Partial digests not returned.");
	    EPLogger.exiting(sourceMethod, this.getClass().getName(), de);
	    throw de;
	}
	
	// This is checked only after the digest has been computed and the state reset. An offset that
	// overruns the buffer therefore still discards the data.
	if( (b.length+offset) > buf.length) {
	    DigestException de = new DigestException("Output buffer too small for specified offset and length.");
	    EPLogger.exiting(sourceMethod, this.getClass().getName(), de);
	    throw de;
	}
	
	System.arraycopy(b, 0, buf, offset, b.length);

        EPLogger.exiting(sourceMethod, this.getClass().getName());
	return b.length;
    }

    /** Complete the digest computation, returning the digest value
     * and resetting the digest for future use.
     * @return The computed digest value in a byte[] or null 
     * if the native digest fails
     */
    protected byte[] engineDigest() {
        String sourceMethod = "engineDigest()";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	byte[] digesta = new byte[engineGetDigestLength()];
	// No data is the empty message.
	if(rawData == null) {
	    rawData = new byte[0];
	}
	try {
	    EtpkiJNI.digest(type, rawData, digesta);
	} catch (Exception e) {
	    EPLogger.logp(EPLogger.WARNING, sourceMethod,
			  this.getClass().getName(), e.toString());
	    digesta = null;
	}
	// Reset runs on success and on failure alike, as the MessageDigest contract requires after
	// digest.
	engineReset();
        EPLogger.exiting(sourceMethod, this.getClass().getName(), digesta);
	return digesta;
    }

    /** Reset the digest to the state it was in when created or after
        calling the digest calculation methods. */
    protected void engineReset() {
        String sourceMethod = "engineReset()";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	rawData = null;
        EPLogger.exiting(sourceMethod, this.getClass().getName());
    }

    /** Update the digest with the byte given. */
    protected void engineUpdate(byte input) {
        String sourceMethod = "engineUpdate(byte input)";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	byte[] toUpdate = new byte[1];
	toUpdate[0] = input;
	engineUpdate(toUpdate, 0, 1);
        EPLogger.exiting(sourceMethod, this.getClass().getName());
    }

    /** Update the digest with block of bytes given.
        @param input - The byte array containing the data.
        @param offset - The position in the array to start the
        update process.
        @param len - Number of bytes in the array input that will
        be used in the update process. */
    protected void engineUpdate(byte[] input, int offset, int len) {
        String sourceMethod = "engineUpdate(byte [] input, int offset, int len)";
        EPLogger.entering(sourceMethod, this.getClass().getName());
	if (rawData == null) {
	    EPLogger.log(EPLogger.FINEST,
			 "rawdata is null");
	    rawData = new byte[len];
	    System.arraycopy(input, offset, rawData, 0, len);
	} else {
	    EPLogger.logp(EPLogger.FINEST, sourceMethod,
			  this.getClass().getName(),
			  "rawdata is not null with length of " +
			  Integer.toString(rawData.length));
	    EPLogger.log(EPLogger.FINEST,
			 "len is " + Integer.toString(len));
 	    // Grows the buffer by copying it, so the cost of each update scales with the total amount
 	    // of data accumulated so far.
 	    byte[] newRawData = new byte[rawData.length + len];
	    EPLogger.log(EPLogger.FINEST,
			 "copying original raw data");
	    System.arraycopy(rawData, 0, newRawData, 0, rawData.length);
	    EPLogger.log(EPLogger.FINEST,
			 "copying new data, offset is " +
			 Integer.toString(offset));
	    System.arraycopy(input, offset, newRawData, rawData.length, len);
	    rawData = newRawData;
	}
        EPLogger.exiting(sourceMethod, this.getClass().getName());
    }
}
