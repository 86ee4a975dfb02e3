/*
 * Represents an X.509 certificate whose core fields (public key, serial number, issuer and subject
 * names, validity dates, version and full encoding) are filled in through protected setters and
 * returned directly by the getters. Most other X509Certificate queries, such as extensions,
 * signature bytes, algorithm details, unique IDs and alternative names, rebuild a temporary
 * certificate from the stored encoding with the JDK "SUN" X.509 CertificateFactory on every call
 * and delegate to it. When that parse fails they yield null, false or 0. Key usage, and
 * verification against this provider's own RSA key, go through native calls in EtpkiJNI;
 * verification with another named provider uses the standard Signature API over the to-be-signed
 * bytes. The setters must run before checkValidity, compareTo, dump or the principal getters,
 * because those read the fields without null checks.
 */
package com.ca.security.provider.etpki;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

//
// Some methods are implemented by returning information from a X509Certificate object 
// created using CertificateFactory.getInstance("X.509", "SUN");
//
public class EtpkiX509Certificate extends X509Certificate {
	// the public key
	protected PublicKey    pubKey;
	
	// the serial number from the certificate
	protected BigInteger   serialNumber;
	
	// X.500 style issuer name
	protected String       issuer;
	
	// X.500 style subject name
	protected String       subject;
	
	// notBefore and notAfter date from validity period
	protected Date         notBefore;
	protected Date         notAfter;
	
	// format version
	protected int          version;
	
	// entire certificate encoding
	protected byte[]       encoded;

	/**
	 * Leaves every field null or zero, so the object holds no certificate data until the protected
	 * setters fill it in.
	 */
	public EtpkiX509Certificate() {
		final String EXCLASS = "EtpkiX509Certificate()";
		EPLogger.entering(EXCLASS, this.getClass().getName());

		pubKey       = null;
		serialNumber = null;
		issuer       = null;
		subject      = null;
		notBefore    = null;
		notAfter     = null;
		version      = 0;
		encoded      = null;
		EPLogger.exiting(EXCLASS, this.getClass().getName());
	}
	
    /**
     * Accepts only RSA keys. The key is translated by this provider's RSA KeyFactory into this
     * provider's own key representation, then passed with this certificate to
     * EtpkiJNI.verifyCertificate. A non-RSA key gives InvalidKeyException. Any exception from the
     * native call becomes a SignatureException, and a false result gives
     * SignatureException("signature did not match"). Returning normally means the signature
     * matched.
     */
    public void verify(PublicKey pkey) 
    throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, 
    NoSuchProviderException, SignatureException {
    	
    	final String EXMETHOD = "verify(PublicKey pkey)";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		
    	PublicKey etpkiRSAPublicKey;
    	etpkiRSAPublicKey = null;

    	// A null pkey also fails the instanceof test, so it is rejected here with the message
    	// "null not supported".
    	if (!(pkey instanceof RSAPublicKey)) {
    		InvalidKeyException ike = new InvalidKeyException(pkey + " not supported");
			EPLogger.exiting(EXMETHOD, this.getClass().getName(), ike);
    		throw ike;
    	}
    	
    	// Throws NoSuchProviderException if this provider is not registered under
    	// EtpkiProvider.name(), and translateKey throws InvalidKeyException for a key the factory
    	// cannot convert.
    	KeyFactory etpkiKeyFactory = KeyFactory.getInstance("RSA", EtpkiProvider.name());
    	etpkiRSAPublicKey = (PublicKey) etpkiKeyFactory.translateKey(pkey);
			
		
		// key type is correct, call the native code to verify
		boolean isVerified;
		try {
			isVerified = EtpkiJNI.verifyCertificate(this, etpkiRSAPublicKey);
		} catch (Exception e) {
			SignatureException se = new SignatureException(e.getMessage());
			// The wrapper keeps e's message and e's own cause, not e itself, so the cause is null
			// when e had none.
			se.initCause(e.getCause());
			EPLogger.exiting(EXMETHOD, this.getClass().getName(), se);
			throw se;
		}
		
		// signature did not match
		if (!isVerified) {
			SignatureException se = new SignatureException("signature did not match");
			EPLogger.exiting(EXMETHOD, this.getClass().getName(), se);
			throw se;			
		}
		
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
    }
    
    /**
     * A null name, or this provider's own name, goes to the native path in verify(pkey). Any other
     * name is looked up in the registered providers, and verification runs in that provider. It
     * signs over the to-be-signed bytes, the signature bytes and the algorithm name, all three
     * taken from the helper-parsed certificate. The result rules match verify(pkey): return
     * normally on a match, SignatureException on a mismatch.
     */
    public void verify(PublicKey pkey, String sigProvider)
    throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, 
    NoSuchProviderException, SignatureException {
    	
    	final String EXMETHOD = "verify(PublicKey pkey, String sigProvider)";
    	boolean cert_sig_match;
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		
		// if no sigProvider is named, or it is this provider, call the other variant of verify
		if (sigProvider == null || sigProvider.equals(EtpkiProvider.name())) {
			verify(pkey);
		}
		
		// for all other sigProviders, get the csp and do the verify
		else {
			
			byte[]	tbsCert;
			Signature	signature;
			byte[] signature_item_value;
			String sigAlgName;
			Provider real_provider;

			tbsCert = null;
			signature = null;
			signature_item_value = null;
			sigAlgName = null;

			
			
			// Check if the provider exists
			real_provider = Security.getProvider(sigProvider);
			// Security.getProvider returns null for a name that is not registered, so this turns
			// that case into the checked exception the method declares.
			if (real_provider == null) {
				NoSuchProviderException nspe = new NoSuchProviderException("Unknown provider: " + sigProvider);
				EPLogger.exiting(EXMETHOD, this.getClass().getName(), nspe);
				throw nspe;
			}
			
			// get the tbsCertificate
			try {
				// The catch below also catches the CertificateException thrown for a null result
				// and rewraps it with the same message. A CertificateEncodingException from
				// getTBSCertificate therefore surfaces as a plain CertificateException.
				tbsCert = getTBSCertificate();
				if (tbsCert == null) {
					CertificateException ce = new CertificateException("Cannot get TBSCertificate");
					EPLogger.exiting(EXMETHOD, this.getClass().getName(), ce);
					throw ce;
				}
			} catch (Exception e) {
				CertificateException ce = new CertificateException(e.getMessage());
				ce.initCause(e.getCause());
				EPLogger.exiting(EXMETHOD, this.getClass().getName(), ce);
				throw ce;
			}
			
			// get the signature from the certificate
			signature_item_value = getSignature();
			if (signature_item_value == null) {
				CertificateException ce = new CertificateException("Cannot get signature");
				EPLogger.exiting(EXMETHOD, this.getClass().getName(), ce);
				throw ce;
			}
			
			// retrieve the algorithm name from the certificate
			sigAlgName = getSigAlgName();
			if (signature_item_value == null) {
				CertificateException ce = new CertificateException("Cannot get signature algorithm");
				EPLogger.exiting(EXMETHOD, this.getClass().getName(), ce);
				throw ce;
			}

			// Now verify the signature
			signature = Signature.getInstance(sigAlgName, real_provider);
			signature.initVerify(pkey);
			// The whole DER to-be-signed block is fed in one update, so verify checks the
			// signature over exactly those bytes.
			signature.update(tbsCert);
			
			// do the signature verification
			cert_sig_match = signature.verify(signature_item_value);
			
			// signature did not match
			if (!cert_sig_match) {
				SignatureException se = new SignatureException("signature did not match");
				EPLogger.exiting(EXMETHOD, this.getClass().getName(), se);
				throw se;			
			}
		}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
	}

	/**
	 * Returns the key given to setPublicKey, or null if it was never set.
	 */
	public PublicKey getPublicKey() {
		return pubKey;
	}

	// Returns a printable representation of this certificate.
    public String toString() {
    	String retString;
		X509Certificate tempCert;
		retString = null;
		tempCert = null;
		
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		// use the string from the helper certificate
    		retString = tempCert.toString(); 
    		
        	// replace SunJSSE with etpki in the certificate string
    		retString = retString.replaceAll("SunJSSE", "etpki");
    	}
    	return retString;
    }

    /**
     * Returns the same array passed to setEncoded, not a copy, so changes to it also change what
     * later helper parses read.
     */
    public byte[] getEncoded() 
    throws CertificateEncodingException {
    	return encoded;
    }

    /**
     * Reparses the encoding on every call and returns null when that parse fails.
     */
    public java.util.Set getNonCriticalExtensionOIDs() {
    	java.util.Set retSet;
    	retSet = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getNonCriticalExtensionOIDs()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retSet = tempCert.getNonCriticalExtensionOIDs(); 
    	}
    	
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
		return retSet;
    }

    public java.util.Set getCriticalExtensionOIDs() {
    	java.util.Set retSet;
    	retSet = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getCriticalExtensionOIDs()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retSet = tempCert.getCriticalExtensionOIDs(); 
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
		return retSet;
	}

    /**
     * Returns false when no helper certificate can be built.
     */
    public boolean hasUnsupportedCriticalExtension() {
		boolean retVal;
    	retVal = false;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "hasUnsupportedCriticalExtension()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.hasUnsupportedCriticalExtension(); 
    	}
    	
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
		return retVal;
	}

    //
    // The rest of the methods test the validity or get the information elements
    //
    public void checkValidity() 
    throws CertificateExpiredException, CertificateNotYetValidException {
    	// Checks against the current system time.
    	Date        today;

    	today = new Date();

    	checkValidity(today);
    }

	/**
	 * Expiry is checked before the not-yet-valid case. Both bounds are inclusive, because after
	 * and before are strict. With notBefore at 1000 ms and notAfter at 2000 ms, a date of 2000
	 * passes, 2001 is expired, and 999 is not yet valid. Both dates must have been set first.
	 */
	public void checkValidity(Date date) 
	throws CertificateExpiredException, CertificateNotYetValidException {
    	final String EXMETHOD = "checkValidity(Date dt)";
		EPLogger.entering(EXMETHOD, this.getClass().getName());

		// if 'date' is after the certificate's notAfter field, throw certificate expired exception
		if (date.after(notAfter)) {
			CertificateExpiredException cee = new CertificateExpiredException("as of " + date.toString() + ", certificate is expired.");
			EPLogger.exiting(EXMETHOD, this.getClass().getName(), cee);
			throw cee;
		}
		
		// if 'date' is before the certificate's notBefore field, throw certificate not yet valid exception
		if (date.before(notBefore)) {
			CertificateNotYetValidException cnyve = new CertificateNotYetValidException("as of " + date.toString() + ", certificate is not yet valid.");
			EPLogger.exiting(EXMETHOD, this.getClass().getName(), cnyve);
			throw cnyve;
		}
		
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
    }
    
    /**
     * Returns whatever setVersion stored, or 0 if it was never called.
     */
    public int getVersion() {
    	return version;
    }
    
    public java.math.BigInteger getSerialNumber() {
    	return serialNumber;
    }
    
    /**
     * Builds a new X500Principal from the issuer string on every call.
     */
    public java.security.Principal getIssuerDN() {
    	X500Principal principal;
		principal = null;
    	
		principal = getIssuerX500Principal();

		return principal;
    }
    
    public javax.security.auth.x500.X500Principal getIssuerX500Principal() {
    	X500Principal principal;
		principal = null;
    	
		// Parses the issuer as a distinguished-name string such as "CN=Root, O=Org". A malformed
		// string makes the constructor throw IllegalArgumentException.
		principal = new X500Principal(issuer);

		return principal;
    }
    
    /**
     * Builds a new X500Principal from the subject string on every call.
     */
    public java.security.Principal getSubjectDN() {
    	X500Principal principal;
		principal = null;
    	
		principal = getSubjectX500Principal();
		
    	return principal;
    }
    
    public javax.security.auth.x500.X500Principal getSubjectX500Principal() {
    	X500Principal principal;
		principal = null;
    	
		principal = new X500Principal(subject);

		return principal;
    }
    
    public Date getNotBefore() {
    	return notBefore;
    }
    
    public Date getNotAfter() {
    	return notAfter;
    }

    /**
     * Returns the DER to-be-signed bytes from the helper certificate, or null when the helper
     * cannot be built. The helper's CertificateEncodingException propagates.
     */
    public byte[] getTBSCertificate() 
    throws CertificateEncodingException {
    	byte[] retVal;
    	retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getSignature()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());

		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getTBSCertificate();
    	}
    	
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
    	
    	return retVal;
	}
    
    
    /**
     * Raw signature bytes from the helper certificate, or null when the helper cannot be built.
     */
    public byte[] getSignature() {
    	byte[] retVal;
    	retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getSignature()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getSignature();
    	}
    	
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
		
    	return retVal;
    }

    public String getSigAlgName() {
    	String retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getSigAlgName()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());

		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getSigAlgName();
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());

    	return retVal;
    }
	
    /**
     * Dotted OID of the signature algorithm from the helper, or null without a helper.
     */
    public String getSigAlgOID() {
    	String retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getSigAlgOID()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getSigAlgOID();
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());

    	return retVal;
    }

    /**
     * Encoded algorithm parameters from the helper. Null means the certificate has none, or that
     * no helper could be built.
     */
    public byte[] getSigAlgParams() {
    	byte[] retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getSigAlgParams()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getSigAlgParams();
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());

    	return retVal;
    }

    /**
     * Null means the certificate has no such ID, or that no helper could be built.
     */
    public boolean[] getIssuerUniqueID() {
    	boolean[] retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getIssuerUniqueID()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());

		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getIssuerUniqueID();
    	}
		
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
    	return retVal;
    }

    public boolean[] getSubjectUniqueID() {
    	boolean[] retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getSubjectUniqueID()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());

		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getSubjectUniqueID();
    	}
    	
		EPLogger.exiting(EXMETHOD, this.getClass().getName());
    	
    	return retVal;
    }
    
    /**
     * Read through native code rather than the helper. Any exception is logged at SEVERE and
     * swallowed, so the caller gets null, the same result as for a certificate without a key usage
     * extension.
     */
    public boolean[] getKeyUsage() {
    	boolean[] kubitmask;
		kubitmask = null;
    	
    	final String EXMETHOD = "getKeyUsage()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		
		try {
			kubitmask = EtpkiJNI.getCertKeyUsage(this);
		}
		catch (Exception e) {
			EPLogger.logp(EPLogger.SEVERE, EXMETHOD, this.getClass().getName(), e.toString());
		}

		EPLogger.exiting(EXMETHOD, this.getClass().getName());
		return kubitmask;
    }
    
    public java.util.List getExtendedKeyUsage() 
    throws CertificateParsingException {
    	java.util.List retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getExtendedKeyUsage()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getExtendedKeyUsage();
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());

    	return retVal;
    }
    
    /**
     * Returns the helper's value, or 0 when no helper can be built.
     */
    public int getBasicConstraints() {
    	int     retVal;
		retVal = 0;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getBasicConstraints()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getBasicConstraints();
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());

    	return retVal;
    }

    /**
     * Null when the extension is absent or no helper can be built. The helper's
     * CertificateParsingException propagates.
     */
    public java.util.Collection getSubjectAlternativeNames() 
    throws CertificateParsingException {
    	java.util.Collection retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getSubjectAlternativeNames()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getSubjectAlternativeNames();
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());

    	return retVal;
    }

    public java.util.Collection getIssuerAlternativeNames() 
    throws CertificateParsingException {
    	java.util.Collection retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getIssuerAlternativeNames()";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getIssuerAlternativeNames();
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());

    	return retVal;
   }
    
   /**
    * The oid is passed unchanged to the helper, which returns the extension's encoded value, or
    * null if the extension is absent. This method also returns null when no helper can be built.
    */
   public byte[] getExtensionValue(String oid) {
   		byte[] retVal;
		retVal = null;
    	X509Certificate tempCert;
		tempCert = null;
    	
    	final String EXMETHOD = "getExtensionValue(String oid)";
		EPLogger.entering(EXMETHOD, this.getClass().getName());
		tempCert = getCertFromHelper();
    	if (tempCert != null) {
    		retVal = tempCert.getExtensionValue(oid);
    	}
		EPLogger.exiting(EXMETHOD, this.getClass().getName());

    	return retVal;
   }
    
	protected void setSerialNumber(String sn_str) {
		// The string is read as hexadecimal, so "1A2B" becomes 6699. A leading "-" gives a
		// negative number. A non-hex string throws NumberFormatException.
		this.serialNumber = new BigInteger(sn_str, 16);
		return;
	}
	
	protected void setIssuer(String i) {
		this.issuer = i;
		return;
	}

	protected void setSubject(String s) {
		this.subject = s;
		return;
	}

	// time needs to be in milliseconds
	protected void setNotBefore(long t_long) {
		// The value is milliseconds since the epoch, so 86400000 is one day after it.
		this.notBefore = new Date(t_long);
		return;
	}

	// time needs to be in milliseconds
	protected void setNotAfter(long t_long) {
		// The value is milliseconds since the epoch, like setNotBefore.
		this.notAfter = new Date(t_long);
		return;
	}

	protected void setVersion(int v) {
		this.version = v;
		return;
	}

	protected void setEncoded(final byte enc[]) {
		// Stores the caller's array itself. getCertFromHelper parses this array each time, so
		// every delegated getter depends on it.
		this.encoded = enc;
		return;
	}
	
	protected void setPublicKey(PublicKey public_key) {
		this.pubKey = public_key;
		
		return;
	}
	
    // provides a comparison of this certificate to another certificate
    // sets result to true if the certificates match, false otherwise
	protected boolean compareTo(EtpkiX509Certificate compCert) {
		boolean result;
		int compareResult; 
		
		result = true;
		compareResult = 0;
		
		// the certificate  under test's subject does not match the working certificate's subject, not equal
		compareResult = this.subject.compareTo(compCert.subject);
		if (0 != compareResult) {
			result = false;
		}
		
		// the certificate under test's issuer does not match the working certificate's issuer, not equal
		if (result == true) {
			compareResult = this.issuer.compareTo(compCert.issuer);
			if (0 != compareResult) {
				result = false;
			}
		}
		
		// the certificate under test's serial number does not match the working certificate's serial number, not equal
		if (result == true) {
			// Compares serial numbers by numeric value, so serials set from "0a" and "A" are
			// equal.
			compareResult = this.serialNumber.compareTo(compCert.serialNumber);
			if (0 != compareResult) {
				result = false;
			}
		}
		
		// the certificate under test's public key does not match the working certificate's public key, not equal
		if (result == true) {

			String CERT1_PUBKEY_FORMAT;
			String CERT2_PUBKEY_FORMAT;
			byte[]     CERT1_PUBKEY;
			byte[]     CERT2_PUBKEY;
					
			CERT1_PUBKEY_FORMAT = this.pubKey.getFormat();
			CERT2_PUBKEY_FORMAT = compCert.pubKey.getFormat();
			CERT1_PUBKEY = this.pubKey.getEncoded();
			CERT2_PUBKEY = compCert.pubKey.getEncoded();
			
			// The key formats must be both null, or both non-null with equal text. Only then are
			// the encodings compared, and two null encodings count as a match.
			if ((CERT1_PUBKEY_FORMAT != null) && (CERT2_PUBKEY_FORMAT == null)) {
				result = false;
			}
			else if ((CERT1_PUBKEY_FORMAT == null) && (CERT2_PUBKEY_FORMAT != null)) {
				result = false;
			}
			else if ((CERT1_PUBKEY_FORMAT != null) && (CERT2_PUBKEY_FORMAT != null)
					&& (0 != CERT1_PUBKEY_FORMAT.compareTo(CERT2_PUBKEY_FORMAT))) {
				result = false;
			}
			else if ((CERT1_PUBKEY != null) || (CERT2_PUBKEY != null)) {
				if ((CERT1_PUBKEY != null) && (CERT2_PUBKEY != null)) {
					ByteBuffer cert1_buf = ByteBuffer.wrap(CERT1_PUBKEY);
					ByteBuffer cert2_buf = ByteBuffer.wrap(CERT2_PUBKEY);
					// ByteBuffer.compareTo gives 0 only when both buffers hold the same number of
					// bytes with the same values, so any byte difference or length difference
					// fails the match.
					compareResult = cert1_buf.compareTo(cert2_buf);
					if (compareResult != 0) {
						result = false;
					}
				}
				else {
					result = false;
				}
			}
			else {
				// both public keys encodings were null, they are equal
			}
		}
		
		return result;
	}
	
	/**
	 * Prints to standard output. serialNumber, notBefore and notAfter must be set, and the serial
	 * is shown in hexadecimal.
	 */
	protected void dump() {
		System.out.println("Certificate information:");
		System.out.println("serial num: " + serialNumber.toString(16));
		System.out.println("version: " + Integer.toString(version));
		System.out.println("subject: " + subject);
		System.out.println("issuer: " + issuer);
		System.out.println("not before: " + notBefore.toString());
		System.out.println("not after: "+ notAfter.toString());
		
		// the public key is an RSA public key
		if (pubKey instanceof EtpkiRSAPublicKey) {
			((EtpkiRSAPublicKey) pubKey).dump();
		}
		else {
			System.out.println("public key is not an instance of EtpkiRSAPublicKey");
		}
	}
	
	// call the java version of X509Certificate to redirect many methods
	protected X509Certificate getCertFromHelper() {
		// Parses the stored encoding afresh on each call, with no caching. It returns null when
		// the "SUN" provider is absent, encoded is null, parsing throws (the exception is
		// swallowed), or the result is not an X509Certificate.
		X509Certificate retCert;
		retCert = null;

		Provider default_provider;
		default_provider = Security.getProvider("SUN");

		if (null != default_provider) {
			if (null != encoded) {
				try {
					CertificateFactory cf;
					cf = null;

					cf = CertificateFactory.getInstance("X.509", default_provider);

					if (cf != null) {
						Certificate temp_cert;
						temp_cert = null;

						// The factory reads the certificate from a stream over the stored array,
						// which CertificateFactory accepts as DER or as Base64 text.
						temp_cert = cf.generateCertificate(new ByteArrayInputStream(encoded));

						if (temp_cert instanceof X509Certificate) {
							retCert = (X509Certificate) temp_cert;
						}
					}
				} catch (Exception e) {
					// fall through, certificate was not returned
				}
			}
		}		
		return retCert;
	}
}
