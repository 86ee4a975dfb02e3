/*
 * Provides an X509CRL whose issuer, dates, version and DER encoding are filled in through
 * protected setters. Issuer, dates, version and encoding are answered from those fields.
 * Signature, extension, verification and toString queries re-parse the stored encoding on every
 * call through the SUN provider's X.509 CertificateFactory. When that parse yields nothing, they
 * return null or false, except verify, which throws CRLException. Revoked entries come from
 * EtpkiJNI.getCRLEntries, run on the same encoding. Equality compares the raw encodings byte by
 * byte.
 */
package com.ca.security.provider.etpki;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class EtpkiX509CRL extends X509CRL {
	protected String issuer;
	protected Date thisUpdate, nextUpdate;
	protected int version;
	protected byte[] encoded;
		
	public EtpkiX509CRL() {
		String sigmeth = "EtpkiX509CRL()";
		EPLogger.entering(sigmeth,getClass().getName());

		issuer = null;
		thisUpdate = null;
		nextUpdate = null;
		version = 0;
		encoded = null;

		EPLogger.exiting(sigmeth,getClass().getName());
	}
	/**
	 * ByteBuffer equality compares the remaining bytes, so two CRLs are equal exactly when their
	 * encodings match. A null encoding on either side makes wrap throw, and that case returns
	 * false.
	 */
	public boolean equals(Object crl){
		if (crl instanceof X509CRL){
			try{
				return java.nio.ByteBuffer.wrap(((X509CRL)crl).getEncoded())
					.equals(java.nio.ByteBuffer.wrap(encoded));
			}catch (Exception e){
				return false;
			}
		} else {
			return false;
		}
	}
	public void verify(PublicKey key) 
		throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
					 NoSuchProviderException, SignatureException
	{
		// If the SUN provider is missing, the encoding is unset or the parse fails, a CRLException
		// is raised instead of a null dereference.
		X509CRL helper = getCRLFromHelper();
		if (helper == null){
			throw new CRLException("Unable to parse CRL encoding");
		}
		helper.verify(key);
	}		
	public void verify(PublicKey key, String sigprov)
		throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
					 NoSuchProviderException, SignatureException
		{
		X509CRL helper = getCRLFromHelper();
		if (helper == null){
			throw new CRLException("Unable to parse CRL encoding");
		}
		helper.verify(key, sigprov);
	}		
	public byte[] getEncoded() throws CRLException {
		return encoded;
	}	
	public Principal getIssuerDN() {
		return getIssuerX500Principal();
	}
	public X500Principal getIssuerX500Principal()	{
		// The issuer string is parsed as a distinguished name on every call; an unset issuer makes
		// the constructor throw.
		return new X500Principal(issuer);
	}	
	public Date getNextUpdate() {
		return nextUpdate;
	}	
	public Date getThisUpdate() {
		return thisUpdate;
	}	
	/**
	 * Each call fetches the entries afresh through the native code and scans them linearly,
	 * matching serial numbers with BigInteger.equals. It returns null when there are no entries or
	 * no match.
	 */
	public X509CRLEntry getRevokedCertificate(BigInteger sn) {
		Set entries = getRevokedCertificates();
		if (entries != null) {
			for (Object o : entries) {
				if (((X509CRLEntry)o).getSerialNumber().equals(sn)) {
					return (X509CRLEntry)o;
				}
			}
		}
		return null;
	}	
	public Set getRevokedCertificates() {
		Set rc = null;
		String sigmeth = "getRevokedCertificates()";
		EPLogger.entering(sigmeth,getClass().getName());

		if( encoded != null) {
			try {
				rc = EtpkiJNI.getCRLEntries(encoded);
				// An empty set is turned into null, as X509CRL callers expect null when nothing is
				// revoked.
				if (rc != null && rc.isEmpty()) rc = null;
			}catch (Exception e) {
				EPLogger.logp(EPLogger.SEVERE,sigmeth,getClass().getName(),e.toString());
				// A failure is not an empty list: no certificate may pass as unrevoked.
				throw new ProviderException(e.toString(), e);
			}
		}
		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}
	public String getSigAlgName() {
		String rc = null;
		X509CRL helper = null;
		String sigmeth = "getSigAlgName()";
		EPLogger.entering(sigmeth,getClass().getName());

		// The encoding is parsed again on each call; the result is null if it cannot be parsed.
		helper = getCRLFromHelper();
		if (helper != null){
			rc = helper.getSigAlgName();
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	public String getSigAlgOID() {
		String rc = null;
		X509CRL helper = null;
		String sigmeth = "getSigAlgOID()";
		EPLogger.entering(sigmeth,getClass().getName());

		helper = getCRLFromHelper();
		if (helper != null){
			rc = helper.getSigAlgOID();
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	public byte[] getSigAlgParams() {
		byte[] rc = null;
		X509CRL helper = null;
		String sigmeth = "getSigAlgParams()";
		EPLogger.entering(sigmeth,getClass().getName());

		helper = getCRLFromHelper();
		if (helper != null){
			rc = helper.getSigAlgParams();
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	public byte[] getTBSCertList() throws CRLException {
		byte[] rc = null;
		X509CRL helper = null;
		String sigmeth = "getTBSCertList()";
		EPLogger.entering(sigmeth,getClass().getName());

		helper = getCRLFromHelper();
		if (helper != null){
			// An unparseable CRL gives null here, not a CRLException.
			rc = helper.getTBSCertList();
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	public byte[] getSignature(){
		byte[] rc = null;
		X509CRL helper = null;
		String sigmeth = "getSignature()";
		EPLogger.entering(sigmeth,getClass().getName());

		helper = getCRLFromHelper();
		if (helper != null){
			rc = helper.getSignature();
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	public int getVersion() {
		return version;
	}	
	public boolean isRevoked(Certificate cert){
			// Anything other than an X509Certificate is never reported as revoked. An
			// X509Certificate is looked up through the inherited X509CRL overload that takes a
			// certificate.
			return (cert instanceof X509Certificate)
				&& (getRevokedCertificate((X509Certificate)cert) != null);
	}	
	public String toString() {
		String rc = null;
		X509CRL helper = null;

		helper = getCRLFromHelper();
		if (helper != null){
			// Returns null, not a description, when the encoding cannot be parsed.
			rc = helper.toString();
		}

		return rc;
	}	
	public Set getNonCriticalExtensionOIDs(){
		Set rc = null;
		X509CRL helper = null;
		String sigmeth = "getNonCriticalExtensionOIDs()";
		EPLogger.entering(sigmeth,getClass().getName());

		helper = getCRLFromHelper();
		if (helper != null){
			rc = helper.getNonCriticalExtensionOIDs();
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	public Set getCriticalExtensionOIDs(){
		Set rc = null;
		X509CRL helper = null;
		String sigmeth = "getCriticalExtensionOIDs()";
		EPLogger.entering(sigmeth,getClass().getName());

		helper = getCRLFromHelper();
		if (helper != null){
			rc = helper.getCriticalExtensionOIDs();
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	public boolean hasUnsupportedCriticalExtension(){
		boolean rc = false;
		X509CRL helper = null;
		String sigmeth = "hasUnsupportedCriticalExtension()";
		EPLogger.entering(sigmeth,getClass().getName());

		helper = getCRLFromHelper();
		if (helper != null){
			// Falls back to false, meaning no unsupported critical extension, when parsing fails.
			rc = helper.hasUnsupportedCriticalExtension();
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	public byte[] getExtensionValue(String oid){
		byte[] rc = null;
		X509CRL helper = null;
		String sigmeth = "getExtensionValue(String oid)";
		EPLogger.entering(sigmeth,getClass().getName());

		helper = getCRLFromHelper();
		if (helper != null){
			rc = helper.getExtensionValue(oid);
		}

		EPLogger.exiting(sigmeth,getClass().getName());
		return rc;
	}	
	// C O N V E N I E N C E   M E T H O D S
	protected void setIssuer(String s) {
		issuer = s;
	}
	protected void setThisUpdate(long s) {
		// The argument is milliseconds since the epoch, as java.util.Date expects.
		thisUpdate = new Date(s);
	}
	protected void setNextUpdate(long s) {
		nextUpdate = new Date(s);
	}
	protected void setVersion(int v) {
		version = v;
	}

	protected void setEncoded(byte[] e) {
		encoded = e;
	}
	protected void dump() {
		System.out.println("CRL information:");
		System.out.println("version: " + Integer.toString(version));
		System.out.println("issuer: " + issuer);
		// Both update dates must be set beforehand, otherwise this throws NullPointerException.
		System.out.println("this update: " + thisUpdate.toString());
		System.out.println("next update: " + nextUpdate.toString());
	}
	// internal worker methods
	protected X509CRL getCRLFromHelper(){
		X509CRL out = null;
		CRL c = null;
		CertificateFactory cf = null;
		// The JDK's own parser is looked up by name; if it is not installed, every helper-based
		// query gets null.
		java.security.Provider sep = java.security.Security.getProvider("SUN");
		if ((sep != null) && (encoded != null)){
			try{
				cf = CertificateFactory.getInstance("X.509",sep);
				if (cf != null){
					c = cf.generateCRL(
									new java.io.ByteArrayInputStream(encoded)
							);
					// The result is used only if the factory returns an X509CRL; any other CRL
					// type leaves out null.
					if (c instanceof X509CRL){
						out = (X509CRL)c;
					}
				}
			}catch(Exception e){
				// a CRL the SUN provider cannot parse yields null
			}
		}
		return out;	
	}

}
