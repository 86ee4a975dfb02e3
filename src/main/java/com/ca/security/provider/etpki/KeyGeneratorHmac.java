/*
 * Generates HMAC secret keys through native code. The nested HmacMD5 and HmacSHA1 classes are the
 * public entry points; each fixes an algorithm code and a default keysize of 64. The init methods
 * store a random source and, in the int form, replace keysize. engineGenerateKey uses keysize only
 * as the number of seed bytes drawn from the random source. It passes that seed, or null, to
 * EtpkiJNI.generateHMACKey and wraps the returned bytes. Failures are logged and give a null key.
 */
package com.ca.security.provider.etpki;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class KeyGeneratorHmac
         extends KeyGeneratorSpi
{
   protected SecureRandom srandom;
   /**
    * Counted in bytes, since it is passed straight to generateSeed; the default of 64 draws a
    * 64-byte seed.
    */
   protected int keysize;
   protected int algorithm;


   /**
    * Protected, so instances come from the nested subclasses, which supply the algorithm code and
    * default size.
    */
   protected KeyGeneratorHmac(
               final int algorithm,
               final int keysizeArg)
   {
       EtpkiProvider.selfIntegrityChecking();
       this.keysize = keysizeArg;
       this.algorithm = algorithm;
   }

   protected void engineInit( SecureRandom random)
   {
      this.srandom = random;
   }


   protected void engineInit(
                     AlgorithmParameterSpec params,
                     SecureRandom random)
                     throws InvalidAlgorithmParameterException
   {
      String myMethodName = "engineInit(AlgorithmParameterSpec params, SecureRandom random)";
      EPLogger.entering( myMethodName, this.getClass().getName() );
      // first thing is to make sure the params is null
      if (params != null)
      {
         InvalidAlgorithmParameterException e = new InvalidAlgorithmParameterException( "Invalid HMAC specification.");
         EPLogger.exiting( myMethodName, this.getClass().getName(), e);
         throw e;
      }
      this.srandom = random;
      EPLogger.exiting( myMethodName, this.getClass().getName());
   }


   /**
    * The size is stored without any range check; it only changes how many seed bytes
    * engineGenerateKey requests.
    */
   protected void engineInit(
                int keysize,
                SecureRandom random)
   {
      String myMethodName = "engineInit(int keysize, SecureRandom srandom)";
      EPLogger.entering( myMethodName, this.getClass().getName() );

      this.srandom = random;
      this.keysize = keysize;

      EPLogger.exiting( myMethodName, this.getClass().getName());
   }

   protected SecretKey engineGenerateKey()
   {
      String theMethodName = "engineGenerateKey()";
      EPLogger.entering( theMethodName, this.getClass().getName() );
      EtpkiHMACKey key = null;
      try
      {
         byte[] seed = null;
         // Without a random source the native generator receives a null seed.
         if (srandom != null)
         {
            seed = srandom.generateSeed(this.keysize);
         }

         byte[] keybytes = EtpkiJNI.generateHMACKey( seed);
         System.out.println("generated hmac key has length " + Integer.toString( keybytes.length));

         key = new EtpkiHMACKey( keybytes);
      }
      catch( Exception e)
      {
         // Exceptions are logged and swallowed, so the method returns null instead of throwing.
         EPLogger.logp( EPLogger.SEVERE, theMethodName, this.getClass().getName(), e.toString());
      }

      EPLogger.exiting( theMethodName, this.getClass().getName());
      return key;
   }

   public static final class HmacMD5 extends KeyGeneratorHmac
   {
      public HmacMD5()
      {
         // 64 becomes the default seed length in bytes until engineInit(int, SecureRandom)
         // replaces it.
         super(EtpkiHMACKey.HMAC_MD5, 64);
      }
   }

    public static final class HmacSHA1 extends KeyGeneratorHmac
    {
       public HmacSHA1()
       {
          super(EtpkiHMACKey.HMAC_SHA1, 64);
       }
    }
}
