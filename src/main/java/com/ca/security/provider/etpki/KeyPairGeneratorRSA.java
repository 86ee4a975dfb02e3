/*
 * Generates RSA key pairs through native code, either in software or through a PKCS#11 library
 * named by an EtpkiPKCS11ParameterSpec. parms always holds a key size and public exponent: the
 * constructor fills it from native defaults, the initialize methods replace it, and
 * generateKeyPair reads it. Native code fills empty key objects. After success, the exponent is
 * logged at FINEST, and for software keys so are the modulus and the private exponent's bit
 * length. Failures reach the caller as ProviderException.
 */
package com.ca.security.provider.etpki;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public class KeyPairGeneratorRSA
extends KeyPairGeneratorSpi
{
   protected SecureRandom srandom;
   /**
    * Never null after construction: each initialize path assigns a non-null spec or throws first.
    */
   protected RSAKeyGenParameterSpec parms;
   /**
    * Non-null selects PKCS#11 generation; only the RSAKeyGenParameterSpec branch of initialize
    * clears it.
    */
   protected EtpkiPKCS11ParameterSpec p11parms;
   
   public KeyPairGeneratorRSA()
   {
      String mname = "KeyPairGeneratorRSA()";
      EPLogger.entering( mname, this.getClass().getName() );
      int bitlen = EtpkiJNI.getRSAKeyGenDefaultKeyLen();
      long   exp = EtpkiJNI.getRSAKeyGenDefaultExp();
      // The native exponent is turned into a BigInteger through its decimal text, so 65537L
      // becomes BigInteger 65537.
      parms = new RSAKeyGenParameterSpec( bitlen,  new BigInteger( Long.toString( exp)));
      EPLogger.logp( EPLogger.FINEST, mname,
                     this.getClass().getName(),
                     "bitlen is " + Integer.toString( parms.getKeysize()) +
                     " and exp is " + parms.getPublicExponent().toString());
      this.p11parms = null;
      EPLogger.exiting( mname, this.getClass().getName());
   }

   public KeyPair
   generateKeyPair()
   {
      String mname = "generateKeyPair()";
      EPLogger.entering( mname, this.getClass().getName() );

      EtpkiRSAPublicKey pubkey = new EtpkiRSAPublicKey();
      EtpkiRSAPrivateKey privkey = new EtpkiRSAPrivateKey();

      // Only the SecureRandom's own state changes: setSeed adds the key size, for example 2048,
      // widened to long.
      if( srandom != null)
      {
         // the native key generation does not take this random source
         srandom.setSeed( parms.getKeysize());
      }

      try
      {
         if( p11parms == null)
         {
            // longValue keeps only the low 64 bits of the exponent, the same conversion initialize
            // uses when it validates it.
            EtpkiJNI.createRSAKeyPair( pubkey, privkey, parms.getKeysize(), parms.getPublicExponent().longValue() );
         }
         else
         {
            // The private key is marked as PKCS#11 before the native call, so isSoftwareKeygenType
            // returns false afterwards and the software-only logging below is skipped.
            privkey.setPKCS11KeygenType();
            EtpkiJNI.createP11RSAKeyPair( p11parms.getLibFilename(),
		          										 p11parms.getPin(), 
                                         pubkey,
                                         privkey, 
                                         parms.getKeysize(), 
                                         parms.getPublicExponent().longValue()
                                         );
         }
         EPLogger.logp(EPLogger.FINEST, mname,
                                        this.getClass().getName(),
							                           "type of key is " + ((privkey.isSoftwareKeygenType()) ? "software" : "pkcs11"));
         BigInteger temp = pubkey.getPublicExponent();
         EPLogger.logp(EPLogger.FINEST, mname, this.getClass().getName(), temp.toString());
         // The public modulus is fetched here but logged only in the software branch.
         temp = pubkey.getModulus();


         // For PKCS#11 keys the private exponent and private modulus are not read at all.
         if( privkey.isSoftwareKeygenType())
         {
            EPLogger.logp( EPLogger.FINEST, mname, this.getClass().getName(), temp.toString());

            temp = privkey.getPrivateExponent();
            EPLogger.logp( EPLogger.FINEST, mname, this.getClass().getName(),
                           "private exponent has " + Integer.toString( temp.bitLength()) + " bits");

            temp = privkey.getModulus();
            EPLogger.logp( EPLogger.FINEST, mname, this.getClass().getName(), temp.toString());

         }

      }
      catch( Exception e )
      {
         EPLogger.logp( EPLogger.SEVERE, mname, this.getClass().getName(), e.toString());
         // Any generation failure reaches the caller, with its cause.
         throw new ProviderException( e.toString(), e);
      }

      EPLogger.exiting( mname, this.getClass().getName());
      return new KeyPair( pubkey, privkey );
   }


   /**
    * Initializes this key pair generator with the given parameter
    * specification and source of randomness.
    *
    * @param spec an RSAKeyGenParameterSpec, or an EtpkiPKCS11ParameterSpec
    *        wrapping an RSAKeyGenParameterSpec.
    * @param srandom the source of randomness.
    *
    * @exception InvalidAlgorithmParameterException if the parameters are not supported.
    */
   public void
   initialize( AlgorithmParameterSpec spec, SecureRandom srandom
              ) throws InvalidAlgorithmParameterException
   {
      String mname = "initialize(AlgorithmParameterSpec, SecureRandom)";
      EPLogger.entering( mname, this.getClass().getName() );

      if ( spec instanceof RSAKeyGenParameterSpec)
      {
         RSAKeyGenParameterSpec l_spec = (RSAKeyGenParameterSpec) spec;
         // Size and exponent are both checked by native code before parms changes, so a rejected
         // spec leaves parms, p11parms and srandom as they were.
         if( EtpkiJNI.testRSAKeyGenKeyLen( l_spec.getKeysize()) == false)
         {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException( "Invalid key size");
            EPLogger.exiting( mname, this.getClass().getName(), e);
            throw e;
         }
         if( EtpkiJNI.testRSAKeyGenExp( l_spec.getPublicExponent().longValue()) == false)
         {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException( "Invalid exponent");
            EPLogger.exiting( mname, this.getClass().getName(), e);
            throw e;
         }
       // Copying the values into a new spec and clearing p11parms returns the generator to
       // software generation.
       parms =  new RSAKeyGenParameterSpec( l_spec.getKeysize(), l_spec.getPublicExponent());
       p11parms = null;
       EPLogger.logp( EPLogger.FINEST, mname, this.getClass().getName(),
                      "new values: bitlen is " + Integer.toString( parms.getKeysize()) +
                      " and exp is " + parms.getPublicExponent().toString());
      }
      else if( spec instanceof EtpkiPKCS11ParameterSpec)
      {
         // The inner spec of a PKCS#11 wrapper is used as given, without the native size and
         // exponent checks of the branch above.
         if( ((EtpkiPKCS11ParameterSpec) spec).getSpec() instanceof RSAKeyGenParameterSpec)
         {
        	 this.p11parms  = ((EtpkiPKCS11ParameterSpec) spec);
        	 this.parms = (RSAKeyGenParameterSpec) this.p11parms.getSpec();
        	 
        	 EPLogger.logp( EPLogger.FINEST, mname,  this.getClass().getName(),
                 "Using pkcs11 lib " + p11parms.getLibFilename());
         }
         else
         {
            InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
               "Not the correct type of AlgorithmParameterSpec");
            EPLogger.exiting( mname, this.getClass().getName(), e);
            throw e;
         }
      }
      else
      {
         InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException(
               "Not the correct type of AlgorithmParameterSpec");
         EPLogger.exiting( mname, this.getClass().getName(), e);
         throw e;
      }
      // Stored only after one of the accepted branches; any thrown exception leaves the earlier
      // random source.
      this.srandom = srandom;

      EPLogger.exiting( mname, this.getClass().getName());
   }


   public void
   initialize( int keysize, SecureRandom srandom
              ) throws java.security.InvalidParameterException
   {
      String mname = "initialize(int, SecureRandom)";
      EPLogger.entering( mname, this.getClass().getName() );

      // first check the keysize
      if( EtpkiJNI.testRSAKeyGenKeyLen( keysize) == false)
      {
         // A rejected size leaves parms and srandom unchanged.
         InvalidParameterException e = new InvalidParameterException( "Invalid key size");
         EPLogger.exiting( mname, this.getClass().getName(), e);
         throw e;
      }
      else
      {
         // keep the current exponent with the new key size
         BigInteger exp = parms.getPublicExponent();

         // Only the size changes: with 2048 and exponent 65537, initialize(4096, r) gives 4096 and
         // 65537. p11parms is kept, so PKCS#11 mode stays on.
         parms = new RSAKeyGenParameterSpec( keysize, exp);
         EPLogger.logp( EPLogger.FINEST, mname, this.getClass().getName(),
                        "new values: bitlen is " + Integer.toString( parms.getKeysize()) +
                        " and exp is " + parms.getPublicExponent().toString());
      }

      // set the seed to this object.
      this.srandom = srandom;

      EPLogger.exiting( mname, this.getClass().getName());
   }

}
