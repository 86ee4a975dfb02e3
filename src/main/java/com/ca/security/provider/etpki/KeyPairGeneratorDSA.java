/*
 * Generates DSA key pairs through native code, either in software or through a PKCS#11 library
 * named by an EtpkiPKCS11ParameterSpec. The initialize methods set the state: the int form sets a
 * validated bit length and clears the domain parameters, and the spec form sets the domain
 * parameters, the PKCS#11 settings, or both. generateKeyPair encodes any parameters with this
 * provider's DSA AlgorithmParameters. It then has native code fill empty key objects and stores
 * the parameters the native code chose, so later pairs reuse them. Failures reach the caller as
 * ProviderException.
 */
package com.ca.security.provider.etpki;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class KeyPairGeneratorDSA
extends KeyPairGeneratorSpi
{
   protected SecureRandom srandom;
   /**
    * Null means the native code picks the domain parameters; after the first generation this holds
    * the p, q, g that were used.
    */
   protected DSAParameterSpec parms;
   /**
    * Non-null selects PKCS#11 generation; neither initialize form clears it, so once set every
    * later pair goes through that library.
    */
   protected EtpkiPKCS11ParameterSpec p11parms;
   protected int bitlen;

   public KeyPairGeneratorDSA()
   {
      String theMethodName = "KeyPairGeneratorDSA()";
      EPLogger.entering( theMethodName, this.getClass().getName() );
      // The default bit length comes from native code, so it is valid without a call to
      // initialize.
      this.bitlen = EtpkiJNI.getDSAKeyGenDefaultKeyLen();
      System.out.println("bitlen is " + Integer.toString( bitlen));
      this.parms = null;
      this.p11parms = null;
      this.srandom = null;
      EPLogger.exiting( theMethodName, this.getClass().getName());
   }

   public KeyPair
   generateKeyPair()
   {
      String myMethodName = "generateKeyPair()";
      EPLogger.entering( myMethodName, this.getClass().getName() );

      EtpkiDSAPublicKey pubkey = new EtpkiDSAPublicKey();
      EtpkiDSAPrivateKey privkey = new EtpkiDSAPrivateKey();

      byte[] encodedParms = null;

      // Only the SecureRandom's own state changes: setSeed adds bitlen, for example 2048, or 1024L
      // when bitlen is zero or negative.
      if (srandom != null)
      {
         // the native key generation does not take this random source
         srandom.setSeed( (bitlen > 0) ? bitlen : 1024L);
      }

      // the parameters are passed to the native code in encoded form
      if (parms != null)
      {
         // If encoding the parameters fails, the error is logged and thrown, so no key is made
         // with parameters other than the requested ones.
         try
         {
            // The provider's own DSA AlgorithmParameters produce the encoding; getEncoded returns
            // its primary (ASN.1) form, which the native call receives.
            AlgorithmParameters ap = AlgorithmParameters.getInstance(
              "DSA", EtpkiProvider.name() );
              ap.init( parms);
              encodedParms = ap.getEncoded();
         }
         catch( Exception e)
         {
            EPLogger.logp(EPLogger.SEVERE, myMethodName, this.getClass().getName(), e.toString());
            throw new ProviderException( e.toString(), e);
         }
      }

      try
      {
         // now, create key pair
         if( p11parms == null)
         {
            EtpkiJNI.createDSAKeyPair( pubkey, privkey, bitlen, encodedParms);
         }
         else
         {
            // The private key is marked as PKCS#11 before the native call, so the log line below
            // reports "pkcs11" for this path.
            privkey.setPKCS11KeygenType();
            EtpkiJNI.createP11DSAKeyPair(  p11parms.getLibFilename(),
	      											 p11parms.getPin(),
	      											 pubkey,
	      											 privkey, 
	      											 bitlen, 
	      											 encodedParms); 
         }

         EPLogger.logp(EPLogger.FINEST, myMethodName,
            this.getClass().getName(),
            "type of key is " + ((privkey.isSoftwareKeygenType()) ? "software" : "pkcs11"));
 
         // Storing the native-chosen p, q, g makes every later call on this object pass them
         // encoded, so all its pairs share one domain until initialize(int, ...) clears parms.
         if( parms == null) 
         { // set to values from pubkey
            parms = new DSAParameterSpec ( pubkey.getParams().getP(),
                                           pubkey.getParams().getQ(),
                                           pubkey.getParams().getG());
         }
      }
      catch( Exception e )
      {
         EPLogger.logp(EPLogger.SEVERE, myMethodName,
            this.getClass().getName(), e.toString());
         // Any generation failure reaches the caller, with its cause.
         throw new ProviderException( e.toString(), e);
      }

      EPLogger.exiting( myMethodName, this.getClass().getName() );

      return new KeyPair( pubkey, privkey );
   }


   public void
   initialize( AlgorithmParameterSpec spec, SecureRandom srandom
                    ) throws InvalidAlgorithmParameterException
   {
      String myMethodName = "initialize(AlgorithmParameterSpec params, SecureRandom srandom)";
      EPLogger.entering( myMethodName, this.getClass().getName() );

      // A null spec fails both instanceof tests and ends in the final exception.
      if( spec instanceof DSAParameterSpec)
      {
         this.parms = (DSAParameterSpec) spec;
      }
      else if( spec instanceof EtpkiPKCS11ParameterSpec)
      {
         // A wrapper with no inner spec switches on PKCS#11 only and leaves any earlier DSA
         // parameters in place.
         if( ((EtpkiPKCS11ParameterSpec) spec).getSpec() == null)
         {
        	 this.p11parms  = ((EtpkiPKCS11ParameterSpec) spec);
        	 EPLogger.logp( EPLogger.FINEST, myMethodName,  this.getClass().getName(),
                 "Using pkcs11 lib " + p11parms.getLibFilename()
                     + " keylen=" + Integer.toString(bitlen) );
         }
         else
         {// the wrapped spec must hold DSA parameters
           // A wrapped spec must hold DSA parameters; these are then used for both the PKCS#11
           // settings and the domain.
           if( ((EtpkiPKCS11ParameterSpec) spec).getSpec() instanceof DSAParameterSpec)
           {
        	    this.p11parms = ((EtpkiPKCS11ParameterSpec) spec);
           	this.parms = (DSAParameterSpec) this.p11parms.getSpec();
           	
           	EPLogger.logp( EPLogger.FINEST, myMethodName, this.getClass().getName(),
               "Using pkcs11 lib " + p11parms.getLibFilename() +
               " keylen=" + Integer.toString(bitlen));
            }
            else
            {
              InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
                 "Not the correct type of AlgorithmParameterSpec");
              EPLogger.exiting( myMethodName, this.getClass().getName(), e);
              throw e;
            }
         }
      }
      else
      {
         InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
            "Not the correct type of AlgorithmParameterSpec");
         EPLogger.exiting( myMethodName, this.getClass().getName(), e);
         throw e;
      }
      
      // The random source is stored only on success; when an exception is thrown above, the
      // earlier state stays unchanged.
      this.srandom = srandom;
      EPLogger.exiting( myMethodName, this.getClass().getName());
   }


   public void
   initialize( int keysize, SecureRandom srandom
                    ) throws java.security.InvalidParameterException
   {
      String myMethodName = "initialize(int keysize, SecureRandom srandom)";
      EPLogger.entering( myMethodName, this.getClass().getName() );

      // Native code decides which sizes are valid; on rejection bitlen, srandom and parms are left
      // unchanged.
      if( EtpkiJNI.testDSAKeyGenKeyLen( keysize) == false)
      {
         InvalidParameterException e = new InvalidParameterException( "Invalid key size");
         EPLogger.exiting( myMethodName, this.getClass().getName(), e);
         throw e;
      }
      
      // p11parms is not touched here, so a generator already in PKCS#11 mode keeps using it with
      // the new size.
      this.bitlen = keysize;
      this.srandom = srandom;
      this.parms = null; // let everything get defaulted
      EPLogger.exiting( myMethodName, this.getClass().getName());
   }
}
