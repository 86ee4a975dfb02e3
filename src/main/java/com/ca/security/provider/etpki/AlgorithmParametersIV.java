package com.ca.security.provider.etpki;

import java.io.IOException;
import java.io.Serializable;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * Holds a cipher IV. Its only encoding is the raw IV bytes, and "RAW" (or null, the primary
 * format) is the only accepted format name.
 */
public class AlgorithmParametersIV extends AlgorithmParametersSpi implements Serializable {
	protected IvParameterSpec iv;
	/**
	 * Instantiates an AlgorithmParametersIV object.
	 *
	 * @see java.security.AlgorithmParametersSpi#AlgorithmParametersSpi
	 */
	public AlgorithmParametersIV() {
		String methodName = "AlgorithmParametersIV()";
		EPLogger.entering(methodName, this.getClass().getName());

		iv = null;
		
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Initializes this parameters object using the parameters
	 * specified in <code>paramSpec</code>.
	 *
	 * @param the parameter specification.
	 *
	 * @exception InvalidParameterSpecException if the given parameter
	 * specification is inappropriate for the initialization of this parameter
	 * object.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineInit(java.security.spec.AlgorithmParameterSpec)
	 */
	protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
		String methodName = "engineInit(AlgorithmParameterSpec paramSpec)";
		EPLogger.entering(methodName, this.getClass().getName());

		if (!(paramSpec instanceof IvParameterSpec)) {
			InvalidParameterSpecException e = new InvalidParameterSpecException("Not the correct type of AlgorithmParameterSpec");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e; 
		}
		
		// The spec is kept by reference, and its length is not checked.
		iv = (IvParameterSpec)paramSpec;
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Imports the specified parameters as the raw IV bytes.
	 *
	 * @param params the encoded parameters.
	 *
	 * @exception IOException on decoding errors.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineInit(byte[])
	 */
	protected void engineInit(byte[] params) throws IOException {
		String methodName = "engineInit(byte[] params)";
		EPLogger.entering(methodName, this.getClass().getName());

		try {
			// IvParameterSpec copies the array, so later changes to params do not affect the
			// stored IV. A null array fails and is reported as IOException. An empty array gives a
			// zero-length IV.
			iv = new IvParameterSpec(params);
		} catch (Exception e) {
			IOException ioe = new IOException(e.toString());
			ioe.initCause(e.getCause());
			EPLogger.exiting(methodName, this.getClass().getName(), ioe);
			
			throw ioe;
		}

		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Imports the parameters from <code>params</code> and
	 * decodes them according to the specified decoding format.
	 * Only the "RAW" format is accepted; null means "RAW".
	 *
	 * @param params the encoded parameters.
	 *
	 * @param format the name of the decoding format.
	 *
	 * @exception IOException on decoding errors.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineInit(byte[],java.lang.String)
	 */
	protected void engineInit(byte[] params, String format) throws IOException {
		String methodName = "engineInit(byte[] params, String format)";
		EPLogger.entering(methodName, this.getClass().getName());

		// The match is case-sensitive, so "raw" is rejected; null is the primary format, RAW.
		if ((format != null) && !format.equals("RAW")) {
			IOException e = new IOException("Only RAW format accepted.");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e;
		}

		// This delegates so that RAW decoding and its error wrapping live in one place.
		engineInit(params);
		EPLogger.exiting(methodName, this.getClass().getName());
	}
	/**
	 * Returns a (transparent) specification of this parameters object.
	 * <code>paramSpec</code> identifies the specification class in which
	 * the parameters should be returned. Only
	 * <code>IvParameterSpec.class</code> is accepted.
	 *
	 * @param paramSpec the specification class in which
	 * the parameters should be returned.
	 *
	 * @exception InvalidParameterSpecException if the requested parameter
	 * specification is inappropriate for this parameter object.
	 *
	 * @return the parameter specification.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineGetParameterSpec(java.lang.Class)
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
		String methodName = "engineGetParameterSpec(Class paramSpec)";
		EPLogger.entering(methodName, this.getClass().getName());

		// This is an identity check, so only IvParameterSpec.class itself passes; a superclass
		// such as AlgorithmParameterSpec.class is rejected.
		if (paramSpec != IvParameterSpec.class) {
			InvalidParameterSpecException e = new InvalidParameterSpecException("Not the correct type of AlgorithmParameterSpec");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e; 
		}
		
		EPLogger.exiting(methodName, this.getClass().getName());
		// This is null until one of the engineInit methods has succeeded.
		return iv;
	}
	/**
	 * Returns the raw IV bytes.
	 *
	 * @return the IV bytes, or null if no IV is set.
	 *
	 * @exception IOException on encoding errors.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineGetEncoded()
	 */
	protected byte[] engineGetEncoded() throws IOException {
		String methodName = "engineGetEncoded()";
		EPLogger.entering(methodName, this.getClass().getName());

		byte[] rc = null;
		if (iv != null) {
			// getIV returns a new array on each call, so callers may modify the result freely.
			rc = iv.getIV();
		}
		EPLogger.exiting(methodName, this.getClass().getName());
		return rc;
	}
	/**
	 * Returns the parameters in the specified format.
	 * Only the "RAW" format is accepted; null means "RAW".
	 *
	 * @param format the name of the encoding format.
	 *
	 * @return the parameters encoded using the specified encoding scheme.
	 *
	 * @exception IOException on encoding errors.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineGetEncoded(java.lang.String)
	 */
	protected byte[] engineGetEncoded(String format) throws IOException {
		String methodName = "engineGetEncoded()";
		EPLogger.entering(methodName, this.getClass().getName());

		// The match is case-sensitive, so "raw" is rejected before any bytes are returned; null is
		// the primary format, RAW.
		if ((format != null) && !format.equals("RAW")) {
			IOException e = new IOException("Only RAW format accepted.");
			EPLogger.exiting(methodName, this.getClass().getName(), e);
			throw e;
		}

		EPLogger.exiting(methodName, this.getClass().getName());
		// Returns null when no IV has been set, the same as engineGetEncoded().
		return engineGetEncoded();
	}
	/**
	 * Returns a formatted string describing the parameters.
	 *
	 * @return a formatted string describing the paramteres.
	 *
	 * @see java.security.AlgorithmParametersSpi#engineToString()
	 */
	protected String engineToString() {
		StringBuffer rc = new StringBuffer();

		rc.append("etpki IV Parameters:\n");
		if (iv != null) {
			rc.append("iv: " + EtpkiUtilities.bytesToString(iv.getIV()) + "\n");
		}
		else {
			rc.append("null IV parameter\n");
		}
		
		return rc.toString();
	}
}
