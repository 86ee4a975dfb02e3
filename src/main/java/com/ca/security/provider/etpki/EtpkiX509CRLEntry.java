/*
 * Represents one revoked certificate with its serial number, revocation date, reason code and
 * encoding. These are filled in by the four-argument constructor or by the protected setters. A
 * reason code of -1 means none. hasExtensions and toString both depend on that value. All
 * extension queries return null or false, and equality compares the raw encodings.
 */
package com.ca.security.provider.etpki;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

public class EtpkiX509CRLEntry extends X509CRLEntry {
	protected BigInteger serialNumber;
	protected java.util.Date revocationDate;
	protected long reasonCode;	
	protected byte[] encoded;	
	/**
	 * Indexed by reason code, so codes 0 through 8 map to these nine labels.
	 */
	static final String[] revocationReasonText = {
			"Unspecified",
			"Key Compromise",
			"CA Compromise",
			"Affiliation Changed",
			"Superseded",
			"Cessation of Operation",
			"Certificate Hold",
			"Blank",
			"Remove from CRL"
		};

	public EtpkiX509CRLEntry() {
			String sigmeth = "EtpkiX509CRLEntry()";
		EPLogger.entering(sigmeth,getClass().getName());

			serialNumber = null;
			revocationDate = null;
			reasonCode = -1; // no reason code
			encoded= null;

		EPLogger.exiting(sigmeth,getClass().getName());
		}
	protected EtpkiX509CRLEntry(String s, long d, long u, byte[] e) {
			String sigmeth = "EtpkiX509CRLEntry(String sernum, long revDate, "+
					"long code, byte [] encoded)";
		EPLogger.entering(sigmeth,getClass().getName());

			// The serial number string is parsed as hexadecimal, so "1A" becomes 26; invalid hex
			// throws NumberFormatException.
			serialNumber = new BigInteger(s,16);
			revocationDate = new Date(d);
			reasonCode = u;
			encoded = e;

		EPLogger.exiting(sigmeth,getClass().getName());
		}
	public boolean equals(Object entry){
		if (entry instanceof X509CRLEntry){
			try{
				// Matches on encoded bytes alone; a null encoding makes wrap throw, and that case
				// returns false.
				return java.nio.ByteBuffer.wrap(((X509CRLEntry)entry).getEncoded())
					.equals(java.nio.ByteBuffer.wrap(encoded));
			}catch (Exception e){
				return false;
			}
		} else {
			return false;
		}
	}
	public byte[] getEncoded() throws CRLException {
		return encoded;
	}	
	public Date getRevocationDate(){
		return revocationDate;
	}	
	public BigInteger getSerialNumber() {
		return serialNumber;
	}	
	public boolean hasExtensions() {
		// only the reason code is taken into account
		return (reasonCode >= 0)? true:false;
	}	
	public String toString() {
		StringBuffer b = new StringBuffer();
		// Serial number and revocation date must both be set, otherwise this throws
		// NullPointerException.
		b.append("SerialNumber: " + (serialNumber.toString(16)) + "\n");
		b.append("Revoked on: " + (revocationDate.toString()) + "\n");
		// Codes outside 0 to 8, such as -1 or 10, leave out the reason line. The range check also
		// keeps the int cast in bounds.
		if (reasonCode >= 0 && reasonCode < revocationReasonText.length) {
			b.append("Revocation Reason: " + (revocationReasonText[(int)reasonCode]) + "\n");
		}
		return b.toString();
	}	
	public Set getNonCriticalExtensionOIDs(){
		return null;
	}	
	public Set getCriticalExtensionOIDs(){
		return null;
	}	
	public boolean hasUnsupportedCriticalExtension(){
		return false;
	}	
	public byte[] getExtensionValue(String oid){
		return null;
	}	
// C O N V E N I E N C E   M E T H O D S
	protected void setRevocationDate (long s) {
		revocationDate = new Date(s);
	}
	protected void setSerialNumber (String s) {
		// Hexadecimal parsing, the same as in the four-argument constructor.
		serialNumber = new BigInteger(s,16);
	}
	protected void setReasonCode (long l) {
		reasonCode = l;
	}	
	protected void setEncoded(byte[] e) {
		encoded = e;
	}																										
	}
