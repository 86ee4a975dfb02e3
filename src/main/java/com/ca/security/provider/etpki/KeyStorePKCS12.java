package com.ca.security.provider.etpki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements the KeyStoreSpi class for
 * PKCS12 keystores.
 *
 */

public class KeyStorePKCS12 extends KeyStoreSpi {

    /**
     * Keystore-wide password recorded by engineLoad as a String copy of the char[] given there, or
     * null when none was given. Only engineLoad sets it to a non-null value; the constructor and a
     * failed load reset it to null.
     */
    protected String password;
    
    /**
     * Item stored in keystore based on its alias. 
     */
    protected Hashtable entries;
    
    /**
     * Construct a KeyStorePKCS12 object. 
     */
    public KeyStorePKCS12() {
	String sourceMethod = "KeyStorePKCS12()";
	EPLogger.entering(sourceMethod, getClass().getName());
	entries = new Hashtable();
	password = null;
	EPLogger.exiting(sourceMethod, getClass().getName());
    }

    /**
     * Returns the key associated with the given alias, using the given 
     * password to recover it.  
     * 
     * @param alias 
     * 		The alias name
     * @param password 
     * 		The password for recovering the key
     * 
     * @return 
     * 		The requested key, or null if the given alias does not exist or 
     * 		does not identify a key-related entry.
     * 
     * @exception NoSuchAlgorithmException 
     * 		if the algorithm for recovering the key cannot be found
     * @exception UnrecoverableKeyException 
     * 		if the key cannot be recovered
     */	   
    public Key engineGetKey(String alias, char[] password)
	throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
	Key k = null;
	
	String sourceMethod = "engineGetKey(String alias, char[] password)";
	EPLogger.entering(sourceMethod, getClass().getName());
	
	// An unknown alias, or an alias that holds a CertEntry, falls through and returns null instead
	// of throwing, as the KeyStoreSpi contract for this method allows.
	if(entries.containsKey(alias)) {
	    Entry e = (Entry)entries.get(alias);
	    if(e instanceof KeyEntry) {
		// A KeyEntry is read from whichever of bkey, ekey or privkey is set first, in that order.
		// An entry with none of them set is reported as unrecoverable.
		if(((KeyEntry)e).bkey != null) {
		    // bkey holds an unencrypted PKCS#8 encoding, so the password argument is not used on
		    // this path.
		    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(((KeyEntry)e).bkey);
		    KeyFactory kf = KeyFactory.getInstance("RSA");
		    // The key algorithm is not recorded with the entry, so RSA is tried first and DSA only
		    // if RSA parsing fails. If both fail, the result is a NoSuchAlgorithmException, not an
		    // UnrecoverableKeyException.
		    try {
			k = kf.generatePrivate(spec);
		    } catch (Exception re) {
			kf = KeyFactory.getInstance("DSA");
			try {
			    k = kf.generatePrivate(spec);
			} catch (Exception de) {
			    NoSuchAlgorithmException nsa = new NoSuchAlgorithmException("Don't know the key algorithm");
			    EPLogger.exiting(sourceMethod, getClass().getName(), nsa);
			    throw nsa;
			}
		    }
		} else if(((KeyEntry)e).ekey != null){
		    // ekey is the protected key bag set through setEncodedKeyEntry. It is decoded natively
		    // with the caller's password, and any failure there becomes an
		    // UnrecoverableKeyException.
		    byte[] buffer = ((KeyEntry)e).ekey;
		    try {
			k = EtpkiJNI.decodeKeyBag(buffer, password);
		    } catch (Exception ke) {
			UnrecoverableKeyException uke = new UnrecoverableKeyException(ke.toString());
			// The cause is set to the native exception's own cause, not to the native exception
			// itself. Its text survives only through the message.
			uke.initCause(ke.getCause());
			EPLogger.exiting(sourceMethod, getClass().getName(), uke);
			throw uke;
		    }
		} else if(((KeyEntry)e).privkey != null){
		    // A null password argument throws NullPointerException here. The comparison is exact,
		    // character by character, against the copy that engineSetKeyEntry stored.
		    if((new String(password)).compareTo(new String(((KeyEntry)e).password)) == 0) {
			k = ((KeyEntry)e).privkey;
		    } else {
			UnrecoverableKeyException uke = new UnrecoverableKeyException("Incorrect password");
			EPLogger.exiting(sourceMethod, getClass().getName(), uke);
			throw uke;
		    }
		} else {
		    UnrecoverableKeyException uke = new UnrecoverableKeyException("Key cannot be recovered");
		    EPLogger.exiting(sourceMethod, getClass().getName(), uke);
		    throw uke;
		}
	    } 
	}
	EPLogger.exiting(sourceMethod, getClass().getName());
	return k;
    }

    /**
     * Returns the certificate chain associated with the given alias or null the certificate chain
     * cannot be found.
     * 
     * @param alias 
     * 		The alias name
     * @return 
     * 		Certificate chain (ordered with the user's certificate first 
     * 		and the root certificate authority last), or null.
     */
    public Certificate[] engineGetCertificateChain(String alias) {
	Certificate[] chain = null;
	
	String sourceMethod = "engineGetCertificateChain(String alias)";
	EPLogger.entering(sourceMethod, getClass().getName());
	
	// Returns the chain stored with a KeyEntry, or null for a CertEntry or an unknown alias.
	if(entries.containsKey(alias)) {
	    Entry ae = (Entry)entries.get(alias);
	    if(ae instanceof KeyEntry)
		chain = ((KeyEntry)ae).chain;
	} 
	EPLogger.exiting(sourceMethod, getClass().getName());
	return chain;
    }

    /**
     * Returns the certificate associated with the given alias or null the certificate cannot be 
     * found.
     * 
     * @param alias 
     * 		The alias name
     * @return 
     * 		Certificate object or null.
     */
    public Certificate engineGetCertificate(String alias) {
	Certificate c = null;
	
	String sourceMethod = "engineGetCertificate(String alias)";
	EPLogger.entering(sourceMethod, getClass().getName());
	
	if(entries.containsKey(alias)) {
	    Entry ae = (Entry)entries.get(alias);
	    if(ae instanceof CertEntry)
		c = (EtpkiX509Certificate)((CertEntry)ae).cert;
	    else if(ae instanceof KeyEntry)
		c = ((KeyEntry)ae).chain[0];
	} 
	EPLogger.exiting(sourceMethod, getClass().getName());
	return c;
    }

    /**
     * Returns a creation date for the entry identified by the given alias.
     * Creation dates are not tracked, so the current date is always returned.
     * 
     * @param alias 
     * 		The alias name
     * @return 
     * 		The current date
     */     
    public Date engineGetCreationDate(String alias) {
	// Creation time is not stored per entry, so two calls for the same alias return different
	// dates.
	return new Date();
    }

    /**
     * Assigns the given key to the given alias, protecting it with the given password. The given 
     * java.security.Key object is stored in the  
     * newly created entry. If the given key is of type java.security.PrivateKey, it must be 
     * accompanied by a certificate chain certifying the corresponding public key. If the given 
     * alias already exists, the keystore information associated with it is overridden by the given 
     * key and certificate chain. 
     * 
     * @param alias 
     * 		The alias name
     * @param key 
     * 		The key to be associated with the alias
     * @param password 
     * 		The password to protect the key
     * @param chain 
     * 		The certificate chain for private keys
     * 
     * @exception KeyStoreException 
     * 		if this operation fails
     */     
    public void engineSetKeyEntry(String alias,
                                  Key key,
                                  char[] password,
                                  Certificate[] chain)
	throws KeyStoreException 
    {
	String sourceMethod = "engineSetKeyEntry(String alias, Key pkey, char[] password, java.security.cert.Certificate[] chain)";
	EPLogger.entering(sourceMethod, getClass().getName());
	
	// Only this provider's own RSA and DSA private key classes are accepted. Keys from other
	// providers are rejected, even when they are private keys.
	if(!(key instanceof PrivateKey)) {
	    KeyStoreException ks = new KeyStoreException("Key must be a private key");
	    EPLogger.exiting(sourceMethod, getClass().getName(), ks);
	    throw ks;
	} else if(!(key instanceof EtpkiRSAPrivateKey) && !(key instanceof EtpkiDSAPrivateKey)){
	    KeyStoreException ks = new KeyStoreException("Expecting key to be an instance of either EtpkiRSAPrivateKey or EtpkiDSAPrivateKey");
	    EPLogger.exiting(sourceMethod, getClass().getName(), ks);
	    throw ks;
	}
	
	// The instanceof test always holds by this point, so in effect this is only the null-chain
	// check. An empty chain is still accepted.
	if((key instanceof PrivateKey) && (chain == null)) {
	    KeyStoreException ks = new KeyStoreException("no certificate chain for private key");
	    EPLogger.exiting(sourceMethod, getClass().getName(), ks);
	    throw ks;
	}
	// A password is mandatory here because engineGetKey compares against it for privkey entries. A
	// null or empty password would leave nothing to check against.
	if((password == null) || password.length == 0) {
	    KeyStoreException ks = new KeyStoreException("key should be protected with a password");
	    EPLogger.exiting(sourceMethod, getClass().getName(), ks);
	    throw ks;
	}
	
	    
	
	KeyEntry ke = new KeyEntry();
	ke.setAlias(alias);
	ke.privkey = (PrivateKey)key;
	// Stores a separate char[] copy, so clearing the caller's array afterwards does not change the
	// stored password.
	ke.password = (new String(password)).toCharArray();
	ke.chain = chain;
	
	// Any existing entry for this alias is replaced, whether it held a key or a certificate.
	if(entries.containsKey(alias)) {
	    try {
		entries.remove(alias);
	    } catch (Exception e) {
		KeyStoreException ks = new KeyStoreException(e.toString());
		ks.initCause(e.getCause());
		EPLogger.exiting(sourceMethod, getClass().getName(), ks);
		throw ks;
	    }
	}
	
	try {
	    entries.put(alias, ke);
	} catch (Exception e) {
	    KeyStoreException ks = new KeyStoreException(e.toString());
	    ks.initCause(e.getCause());
	    EPLogger.exiting(sourceMethod, getClass().getName(), ks);
	    throw ks;
	}
	EPLogger.exiting(sourceMethod, getClass().getName());
    }

    /**
     * Assigns the given key (that has already been protected) to the given alias. If 
     * the protected key is of type java.security.PrivateKey, it must be accompanied
     * by a certificate chain certifying the corresponding public key. If the given 
     * alias already exists, the keystore information associated with it is overridden 
     * by the given key (and possibly certificate chain).
     * 
     * @param alias 
     * 		The alias name
     * @param key 
     * 		The key (in protected format) to be associated with the alias
     * @param chain 
     * 		The certificate chain for the corresponding public key (only useful 
     * 		if the protected key is a private key). 
     * 
     * @exception KeyStoreException 
     * 		if this operation fails
     */     
    public void engineSetKeyEntry(String alias,
                                  byte[] key,
                                  Certificate[] chain)
	throws KeyStoreException 
    {
	String sourceMethod = "engineSetKeyEntry(String alias, byte[] bkey, java.security.cert.Certificate[] chain)";
	EPLogger.entering(sourceMethod, getClass().getName());
	// Pre-protected key bytes can only enter the keystore through engineLoad or
	// setEncodedKeyEntry.
	KeyStoreException ks = new KeyStoreException("Operation not supported");
	EPLogger.exiting(sourceMethod, getClass().getName(), ks);
	throw ks;
    }


    
    /**
     * Assigns the given certificate to the given alias. If the given alias already exists as a
     * certificate entry, the keystore information associated with it is overridden by the given
     * certificate. 
     * 
     * @param alias 
     * 		The alias name
     * @param cert 
     * 		The certificate
     * 
     * @exception KeyStoreException 
     * 		if this operation fails
     */ 	   
    public void engineSetCertificateEntry(String alias,
                                          Certificate cert)
	throws KeyStoreException 
    {
	KeyStoreException ks = null;
	
	String sourceMethod = "engineSetCertificateEntry(String alias, Certificate cert)";
	EPLogger.entering(sourceMethod, getClass().getName());
	
	if(!(cert instanceof EtpkiX509Certificate)) {
	    KeyStoreException kse = new KeyStoreException("Expecting certificate to be an instance of EtpkiX509Certificate");
	    EPLogger.exiting(sourceMethod, getClass().getName(), kse);
	    throw kse;
	}
	
	// Only a certificate entry may be overwritten with a certificate. An alias that holds a key
	// entry is refused instead of silently losing its key.
	if(entries.containsKey(alias)) {
	    Entry ae = (Entry)entries.get(alias);
	    if(!(ae instanceof CertEntry)) {
		KeyStoreException kse = new KeyStoreException("Alias already exists and is not a trusted certificate entry");
		EPLogger.exiting(sourceMethod, getClass().getName(), kse);
		throw kse;
	    } 
	    try {
		entries.remove(alias);
	    } catch (Exception e) {
		ks = new KeyStoreException(e.toString());
		ks.initCause(e.getCause());
		EPLogger.exiting(sourceMethod, getClass().getName(), ks);
		throw ks;
	    }
	}
	
	CertEntry newEntry = new CertEntry();
	newEntry.setAlias(alias);
	newEntry.cert = cert;
	try {
	    entries.put(alias, newEntry);
	} catch (Exception e) {
	    ks = new KeyStoreException(e.toString());
	    ks.initCause(e.getCause());
	    EPLogger.exiting(sourceMethod, getClass().getName(), ks);
	    throw ks;
	}
	
	EPLogger.logp(EPLogger.FINER, sourceMethod, getClass().getName(), "Cert entry with alias "+alias+" added to keystore.");
	
	EPLogger.exiting(sourceMethod, getClass().getName());
    }

    /**
     * Deletes the entry identified by the given alias . 
     * 
     * @param alias 
     * 		The alias name
     *
     * @exception KeyStoreException 
     * 		if this operation fails
     */ 	   	   
    public void engineDeleteEntry(String alias)
	throws KeyStoreException 
    {
	KeyStoreException ks = null;
	
	String sourceMethod = "engineDeleteEntry(String alias)";
	EPLogger.entering(sourceMethod, getClass().getName());

	// Hashtable rejects null keys, so a null alias is caught here and reported as a
	// KeyStoreException.
	if(alias == null) {
	    KeyStoreException kse = new KeyStoreException("NULL alias.");
	    EPLogger.exiting(sourceMethod, getClass().getName(), kse);
	    throw kse;
	}

	// Deleting from an empty keystore, or deleting an unknown alias, is reported as an error
	// rather than ignored.
	if(entries.isEmpty()) {
	    KeyStoreException kse = new KeyStoreException("The keystore does not have any entries.");
	    EPLogger.exiting(sourceMethod, getClass().getName(), kse);
	    throw kse;
	}

	if(!entries.containsKey(alias)) {
	    KeyStoreException kse = new KeyStoreException("The keystore does not have any entries with alias '"+alias+"'.");
	    EPLogger.exiting(sourceMethod, getClass().getName(), kse);
	    throw kse;
	}    

	try{
	    entries.remove(alias);
	    EPLogger.logp(EPLogger.FINER, sourceMethod, getClass().getName(), "Entry with alias "+alias+" removed from keystore.");	
	} catch (Exception e) {
	    ks = new KeyStoreException(e.toString());
	    ks.initCause(e.getCause());
	    EPLogger.exiting(sourceMethod, getClass().getName(), ks);
	    throw ks;
	}

	EPLogger.exiting(sourceMethod, getClass().getName());
    }

    /**
     * Lists all of the alias of this keystore. 
     *  
     * @return 
     * 		Enumeration of the alias names
     */ 	   	   
    public Enumeration engineAliases() {
	String sourceMethod = "engineAliases()";
	EPLogger.entering(sourceMethod, getClass().getName());	
	// The Hashtable's enumeration lists aliases in no defined order.
	Enumeration e = entries.keys();
	EPLogger.exiting(sourceMethod, getClass().getName());	
	return e;
    }


    /**
     * Checks whether the given alias exists in this keystore. 
     * 
     * @param alias 
     * 		The alias name
     * 
     * @return 
     * 		True if the alias exists, false otherwise
     */ 	       
    public boolean engineContainsAlias(String alias) {
	String sourceMethod = "engineContainsAlias(String alias)";
	EPLogger.entering(sourceMethod, getClass().getName());
	
	boolean ret = false;
	if(entries.containsKey(alias)) {
	    ret = true;
	}
	EPLogger.exiting(sourceMethod, getClass().getName());	
	return ret; 
    }

    /**
     * Retrieves the number of entries in this keystore. 
     * 
     * @return 
     * 		Number of entries in this keystore
     */ 	   	   
    public int engineSize() {
	// This name is the one used by engineContainsAlias, so the entering and exiting log lines for
	// engineSize show that method's name.
	String sourceMethod = "engineContainsAlias(String alias)";
	EPLogger.entering(sourceMethod, getClass().getName());
	int size = entries.size();
	EPLogger.exiting(sourceMethod, getClass().getName());	
	return size;
    }


    /**
     * Returns true if the entry identified by the given alias is a key 
     * entry, and false otherwise.
     * 
     * @param alias 
     * 		The alias name
     * 
     * @return 
     * 		True if the entry identified by the given alias is a key entry, 
     * 		false otherwise
     */ 	   		
    public boolean engineIsKeyEntry(String alias) {
	String sourceMethod = "engineIsKeyEntry(String alias)";
	EPLogger.entering(sourceMethod, getClass().getName());
	boolean ret = false;
	if(entries.containsKey(alias)) {
	    Entry ae = (Entry)entries.get(alias);
	    if(ae instanceof KeyEntry) {
		ret = true;
	    }
	} 
	EPLogger.exiting(sourceMethod, getClass().getName());
	return ret;
    }

    /**
     * Returns true if the entry identified by the given alias is a certificate 
     * entry, and false otherwise.
     * 
     * @param alias 
     * 		The alias name
     * 
     * @return 
     * 		true if the entry identified by the given alias is a certificate
     * 		entry, false otherwise
     */ 	   		
    public boolean engineIsCertificateEntry(String alias) {
	String sourceMethod = "engineIsCertificateEntry(String alias)";
	EPLogger.entering(sourceMethod, getClass().getName());
	boolean ret = false;
	if(entries.containsKey(alias)) {
	    Entry ce = (Entry)entries.get(alias);
	    if(ce instanceof CertEntry) {
		ret = true;
	    }
	} 
	EPLogger.exiting(sourceMethod, getClass().getName());
	return ret;
    }

    /**
     * Returns the (alias) name of a keystore entry whose certificate 
     * matches the given certificate. This method attempts to match the given certificate with each
     * keystore entry. If no keystore entry's certificate matches the given certificate, then null
     * is returned. 
     * 
     * @param cert 
     * 		The certificate to match with.
     * 
     * @return 
     * 		The (alias) name of an entry with matching certificate, or
     * 		null if no such entry exists in this keystore.
     */ 	           
    public String engineGetCertificateAlias(Certificate cert) {
	String sourceMethod = "engineGetCertificateAlias(Certificate cert)";
	EPLogger.entering(sourceMethod, getClass().getName());
	String alias = null;
	
	// Certificates of other classes never match, so for them the result is always null.
	if(cert instanceof EtpkiX509Certificate) {
	    Enumeration e = entries.keys();
	    // The loop does not stop at the first match, so when several entries hold the same
	    // certificate, the alias returned is the last one the enumeration visits.
	    while(e.hasMoreElements()) {
		Entry ae = (Entry)entries.get(e.nextElement());
		if(ae instanceof CertEntry) {
		    if(((EtpkiX509Certificate)((CertEntry)ae).cert).compareTo((EtpkiX509Certificate)cert))
			alias = ae.alias;
		} else if(ae instanceof KeyEntry) {
		    // Only the first chain element of a key entry is compared, one of another class never
		    // matches, and an empty chain throws here.
		    if((((KeyEntry)ae).chain[0] instanceof EtpkiX509Certificate)
		       && ((EtpkiX509Certificate)((KeyEntry)ae).chain[0]).compareTo((EtpkiX509Certificate)cert))
			alias = ae.alias;
		}
	    }
	}
	EPLogger.exiting(sourceMethod, getClass().getName());
	return alias;
    }

    /**
     * Stores this keystore to the given output stream, and protects its 
     * integrity with the given password. 
     * 
     * @param stream 
     * 		the output stream to which this keystore is written.
     * @param password 
     * 		the password to generate the keystore integrity check
     * 
     * @exception IOException 
     * 		if there was an I/O problem with creating objects
     * @exception NoSuchAlgorithmException 
     * 		if the appropriate data integrity algorithm could not be found
     * @exception CertificateException 
     * 		if any of the certificates included in the keystore data could not 
     * 		be stored
     */ 	           	   	         	   
    public void engineStore(OutputStream stream,
                            char[] password)
	throws IOException,
	       NoSuchAlgorithmException,
	       CertificateException 
    {
	String sourceMethod = "engineStore(OutputStream stream, char[] password)";
	EPLogger.entering(sourceMethod, getClass().getName());
	byte[] buffer = null;

	if(stream == null) {
	    IOException io = new IOException("NULL output stream");
	    EPLogger.exiting(sourceMethod, getClass().getName(), io);
	    throw io;
	}
	    
	try {
	    // The native code serializes this whole object, entries included. Any failure there is
	    // reported as a NoSuchAlgorithmException whatever its actual cause.
	    buffer = EtpkiJNI.storePKCS12ks(this, password);
	} catch (Exception e) {
	    System.out.println("Exception thrown");
	    NoSuchAlgorithmException nsa = new NoSuchAlgorithmException(e.toString());
	    nsa.initCause(e.getCause());
	    EPLogger.exiting(sourceMethod, getClass().getName(), nsa);
	    throw nsa;
	}
	
	EPLogger.exiting(sourceMethod, getClass().getName());

	// Nothing is written if the native call returned null, and the stream is never closed here.
	if(buffer != null)
	    stream.write(buffer);

    }

    /**
     * Loads this KeyStore from the given input stream.
     * A password may be given to unlock the keystore 
     * (e.g. the keystore resides on a hardware token device), 
     * or to check the integrity of the keystore data. 
     * If a password is not given for integrity checking, 
     * then integrity checking is not performed.
     * 
     * @param stream the input stream from which the keystore is loaded
     * @param password the password used to check the integrity of 
     * the keystore, the password used to unlock the keystore, 
     * or null
     * 
     * @exception IOException if there is an I/O or format problem with the keystore data
     * @exception NoSuchAlgorithmException if the algorithm used to check
     *  	     the integrity of the keystore cannot be found
     * @exception CertificateException if any of the certificates in the keystore could not be loaded
     */
    public void engineLoad(InputStream stream, char[] password)
	throws IOException, NoSuchAlgorithmException, CertificateException 
    {	
	String sourceMethod = "engineLoad(InputStream stream, char[] password)";
	EPLogger.entering(sourceMethod, getClass().getName());

	byte[] data = null;
	int count = 0;
	final int BLOCKSIZE = 1024;
	byte[] buffer = new byte[BLOCKSIZE];
	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	// The keystore is cleared before reading, so a call with a null stream leaves it empty. That
	// is the usual way to create a new keystore.
	entries = new Hashtable();
	this.password = null;      
	

	if(stream != null) {
	    // Reads the whole stream into memory. A read returning 0 also ends the loop, just like end
	    // of stream.
	    while((count=stream.read(buffer, 0, BLOCKSIZE)) > 0) {
		baos.write(buffer, 0, count);
	    }	

	    data = baos.toByteArray();
	    if(data == null)
		throw new IOException("Unable to extract byte array");

	    try {
		// The native loader fills entries by calling back into this object, for example through
		// setEncodedKeyEntry.
		EtpkiJNI.loadPKCS12ks(this, data, password);
	    } catch (Exception e) {
		// On failure the keystore is reset to empty, so a partly loaded set of entries is never
		// left behind.
		this.password = null;
		entries = new Hashtable();
		IOException io = new IOException(e.toString());
		io.initCause(e.getCause());
		EPLogger.exiting(sourceMethod, getClass().getName(), io);
		throw io;
	    }
	}
	
	// The password is recorded only after a successful load, or when no stream was given.
	this.password = (password != null) ? new String(password) : null;

	EPLogger.exiting(sourceMethod, getClass().getName());

    }

    /**
     * This is a protected method that allows users of the object to set an encoded key directly.
     */
    protected void setEncodedKeyEntry(String alias, byte[] ekey, Certificate[] chain) {
	KeyEntry ke = new KeyEntry();
	ke.setAlias(alias);
	ke.ekey = ekey;
	ke.chain = chain;
	if(!entries.isEmpty() && entries.containsKey(alias)) {
	    entries.remove(alias);
	}
	entries.put(alias, ke);
    }
    
    /**
     * Base class for the entries kept in the keystore's hash table.
     */
    public class Entry {
	protected String alias;
	
	protected Entry() {
	    alias = null;
	}
	
	protected Entry(String name) {
	    // A null name throws NullPointerException here.
	    alias = new String(name);
	}
	
	protected void setAlias(String name) {
	    alias = new String(name);
	}
    }

    /**
     * Exactly one of privkey, bkey or ekey is expected to be set. password is used only together
     * with privkey.
     */
    public class KeyEntry extends Entry {
	protected PrivateKey privkey;
	protected char[] password;
	protected byte[] bkey;
	protected byte[] ekey;
	protected Certificate[] chain;
	
	protected KeyEntry() {
	    super();
	    privkey = null;
	    password = null;
	    bkey = null;
	    ekey = null;
	    chain = null;
	}
    }

    public class CertEntry extends Entry {
	protected Certificate cert;
	
	protected CertEntry() {
	    super();
	    cert = null;
	}
    }

}
