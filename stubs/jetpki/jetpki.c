/*
 * Stand-in for the ETPKI toolkit library: this is libjetpki.so, the JNI library that EtpkiJNI
 * loads. Each native of EtpkiJNI is forwarded to the static method of the same name and
 * parameters in JetpkiStub (JetpkiStub.java), which does the work with the JDK's own providers.
 * An exception thrown there stays pending and so passes through to the caller of the native.
 * Only the natives that the provider's Java code calls are here.
 */
#include <jni.h>

#define CLS(name) "Lcom/ca/security/provider/etpki/" #name ";"

/* The static method of JetpkiStub with this name and descriptor, or NULL with an exception
 * pending. */
static jmethodID stub_method(JNIEnv *env, jclass *stub, const char *name, const char *sig)
{
    *stub = (*env)->FindClass(env, "com/ca/security/provider/etpki/JetpkiStub");
    return (*stub != NULL) ? (*env)->GetStaticMethodID(env, *stub, name, sig) : NULL;
}

#define FORWARD(rtype, Kind, name, sig, params, ...) \
    JNIEXPORT rtype JNICALL Java_com_ca_security_provider_etpki_EtpkiJNI_##name params \
    { \
        jclass stub; \
        jmethodID m = stub_method(env, &stub, #name, sig); \
        return (m != NULL) ? (rtype) (*env)->CallStatic##Kind##Method(env, stub, m, __VA_ARGS__) : (rtype) 0; \
    }

#define FORWARD_VOID(name, sig, params, ...) \
    JNIEXPORT void JNICALL Java_com_ca_security_provider_etpki_EtpkiJNI_##name params \
    { \
        jclass stub; \
        jmethodID m = stub_method(env, &stub, #name, sig); \
        if (m != NULL) \
            (*env)->CallStaticVoidMethod(env, stub, m, __VA_ARGS__); \
    }

FORWARD_VOID(etpkiInitLib, "(" CLS(EPLogger) ")V",
             (JNIEnv *env, jclass cls, jobject eplog),
             eplog)

FORWARD(jint, Int, etpkiGetMD5DigestType, "(" CLS(EPLogger) ")I",
        (JNIEnv *env, jclass cls, jobject eplog),
        eplog)

FORWARD(jint, Int, etpkiGetSHA1DigestType, "(" CLS(EPLogger) ")I",
        (JNIEnv *env, jclass cls, jobject eplog),
        eplog)

FORWARD(jint, Int, etpkiGetDigestLength, "(" CLS(EPLogger) "I)I",
        (JNIEnv *env, jclass cls, jobject eplog, jint mdtype),
        eplog, mdtype)

FORWARD(jint, Int, etpkiDigest, "(" CLS(EPLogger) "I[B[B)I",
        (JNIEnv *env, jclass cls, jobject eplog, jint mdtype, jbyteArray data, jbyteArray digest),
        eplog, mdtype, data, digest)

FORWARD(jint, Int, etpkiGetRSAKeyGenDefaultKeyLen, "(" CLS(EPLogger) ")I",
        (JNIEnv *env, jclass cls, jobject eplog),
        eplog)

FORWARD(jlong, Long, etpkiGetRSAKeyGenDefaultExp, "(" CLS(EPLogger) ")J",
        (JNIEnv *env, jclass cls, jobject eplog),
        eplog)

FORWARD(jboolean, Boolean, etpkiTestRSAKeyGenKeyLen, "(" CLS(EPLogger) "I)Z",
        (JNIEnv *env, jclass cls, jobject eplog, jint keyLen),
        eplog, keyLen)

FORWARD(jboolean, Boolean, etpkiTestRSAKeyGenExp, "(" CLS(EPLogger) "J)Z",
        (JNIEnv *env, jclass cls, jobject eplog, jlong exp),
        eplog, exp)

FORWARD(jint, Int, etpkiCreateRSAKeyPair, "(" CLS(EPLogger) CLS(EtpkiRSAPublicKey) CLS(EtpkiRSAPrivateKey) "IJ)I",
        (JNIEnv *env, jclass cls, jobject eplog, jobject publicKey, jobject privateKey, jint keyLen, jlong exp),
        eplog, publicKey, privateKey, keyLen, exp)

FORWARD(jbyteArray, Object, etpkiRSASign, "(" CLS(EPLogger) "I[B" CLS(EtpkiRSAPrivateKey) ")[B",
        (JNIEnv *env, jclass cls, jobject eplog, jint mdtype, jbyteArray data, jobject privateKey),
        eplog, mdtype, data, privateKey)

FORWARD(jboolean, Boolean, etpkiRSAVerify, "(" CLS(EPLogger) "I[B[B" CLS(EtpkiRSAPublicKey) ")Z",
        (JNIEnv *env, jclass cls, jobject eplog, jint mdtype, jbyteArray data, jbyteArray sig, jobject publicKey),
        eplog, mdtype, data, sig, publicKey)

FORWARD(jobject, Object, etpkiImportRSAPublicKey, "(" CLS(EPLogger) "[B)" CLS(EtpkiRSAPublicKey),
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray data),
        eplog, data)

FORWARD(jobject, Object, etpkiImportRSAPrivateKey, "(" CLS(EPLogger) "[B)" CLS(EtpkiRSAPrivateKey),
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray data),
        eplog, data)

FORWARD(jbyteArray, Object, etpkiRSAEncryptPrivate, "(" CLS(EPLogger) CLS(EtpkiRSAPrivateKey) "Ljava/lang/String;[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jobject privateKey, jstring padding, jbyteArray data),
        eplog, privateKey, padding, data)

FORWARD(jbyteArray, Object, etpkiRSAEncryptPublic, "(" CLS(EPLogger) CLS(EtpkiRSAPublicKey) "Ljava/lang/String;[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jobject publicKey, jstring padding, jbyteArray data),
        eplog, publicKey, padding, data)

FORWARD(jbyteArray, Object, etpkiRSADecryptPrivate, "(" CLS(EPLogger) CLS(EtpkiRSAPrivateKey) "Ljava/lang/String;[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jobject privateKey, jstring padding, jbyteArray data),
        eplog, privateKey, padding, data)

FORWARD(jbyteArray, Object, etpkiRSADecryptPublic, "(" CLS(EPLogger) CLS(EtpkiRSAPublicKey) "Ljava/lang/String;[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jobject publicKey, jstring padding, jbyteArray data),
        eplog, publicKey, padding, data)

FORWARD(jint, Int, etpkiGetDSAKeyGenDefaultKeyLen, "(" CLS(EPLogger) ")I",
        (JNIEnv *env, jclass cls, jobject eplog),
        eplog)

FORWARD(jboolean, Boolean, etpkiTestDSAKeyGenKeyLen, "(" CLS(EPLogger) "I)Z",
        (JNIEnv *env, jclass cls, jobject eplog, jint keyLen),
        eplog, keyLen)

FORWARD(jint, Int, etpkiCreateDSAKeyPair, "(" CLS(EPLogger) CLS(EtpkiDSAPublicKey) CLS(EtpkiDSAPrivateKey) "I[B)I",
        (JNIEnv *env, jclass cls, jobject eplog, jobject publicKey, jobject privateKey, jint keyLen, jbyteArray seed),
        eplog, publicKey, privateKey, keyLen, seed)

FORWARD(jobject, Object, etpkiImportDSAPublicKey, "(" CLS(EPLogger) "[B)" CLS(EtpkiDSAPublicKey),
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray data),
        eplog, data)

FORWARD(jobject, Object, etpkiImportDSAPrivateKey, "(" CLS(EPLogger) "[B)" CLS(EtpkiDSAPrivateKey),
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray data),
        eplog, data)

FORWARD(jbyteArray, Object, etpkiDSASign, "(" CLS(EPLogger) "I[B" CLS(EtpkiDSAPrivateKey) ")[B",
        (JNIEnv *env, jclass cls, jobject eplog, jint mdtype, jbyteArray data, jobject privateKey),
        eplog, mdtype, data, privateKey)

FORWARD(jboolean, Boolean, etpkiDSAVerify, "(" CLS(EPLogger) "I[B[B" CLS(EtpkiDSAPublicKey) ")Z",
        (JNIEnv *env, jclass cls, jobject eplog, jint mdtype, jbyteArray data, jbyteArray sig, jobject publicKey),
        eplog, mdtype, data, sig, publicKey)

FORWARD(jbyteArray, Object, etpkiGenDSAParms, "(" CLS(EPLogger) "I[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jint keyLen, jbyteArray seed),
        eplog, keyLen, seed)

FORWARD(jobject, Object, etpkiImportPEMCertificate, "(" CLS(EPLogger) "Ljava/lang/String;)" CLS(EtpkiX509Certificate),
        (JNIEnv *env, jclass cls, jobject eplog, jstring pem),
        eplog, pem)

FORWARD(jobject, Object, etpkiImportDERCertificate, "(" CLS(EPLogger) "[B)" CLS(EtpkiX509Certificate),
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray der),
        eplog, der)

FORWARD(jboolean, Boolean, etpkiVerifyRSACertificate, "(" CLS(EPLogger) CLS(EtpkiX509Certificate) CLS(EtpkiRSAPublicKey) ")Z",
        (JNIEnv *env, jclass cls, jobject eplog, jobject cert, jobject key),
        eplog, cert, key)

FORWARD(jbooleanArray, Object, etpkiGetCertKeyUsage, "(" CLS(EPLogger) CLS(EtpkiX509Certificate) ")[Z",
        (JNIEnv *env, jclass cls, jobject eplog, jobject cert),
        eplog, cert)

FORWARD(jobject, Object, etpkiImportPEMCRL, "(" CLS(EPLogger) "Ljava/lang/String;)" CLS(EtpkiX509CRL),
        (JNIEnv *env, jclass cls, jobject eplog, jstring pem),
        eplog, pem)

FORWARD(jobject, Object, etpkiImportDERCRL, "(" CLS(EPLogger) "[B)" CLS(EtpkiX509CRL),
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray der),
        eplog, der)

FORWARD(jobject, Object, etpkiGetCRLEntries, "(" CLS(EPLogger) "[B)Ljava/util/HashSet;",
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray der),
        eplog, der)

FORWARD(jbyteArray, Object, etpkiGenerateDESKey, "(" CLS(EPLogger) "[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray key),
        eplog, key)

FORWARD(jbyteArray, Object, etpkiGenerateDES2Key, "(" CLS(EPLogger) "[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray key),
        eplog, key)

FORWARD(jbyteArray, Object, etpkiGenerateDES3Key, "(" CLS(EPLogger) "[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray key),
        eplog, key)

FORWARD(jbyteArray, Object, etpkiGenerateAESKey, "(" CLS(EPLogger) "[BI)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray key, jint keyLength),
        eplog, key, keyLength)

FORWARD(jbyteArray, Object, etpkiGenerateHMACKey, "(" CLS(EPLogger) "[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray key),
        eplog, key)

FORWARD(jint, Int, etpkiGetHmacLength, "(" CLS(EPLogger) "I)I",
        (JNIEnv *env, jclass cls, jobject eplog, jint mdtype),
        eplog, mdtype)

FORWARD(jbyteArray, Object, etpkiHMAC, "(" CLS(EPLogger) "I[B[B)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jint mdtype, jbyteArray data, jbyteArray key),
        eplog, mdtype, data, key)

FORWARD(jint, Int, etpkiCreateP11RSAKeyPair, "(" CLS(EPLogger) "Ljava/lang/String;Ljava/lang/String;" CLS(EtpkiRSAPublicKey) CLS(EtpkiRSAPrivateKey) "IJ)I",
        (JNIEnv *env, jclass cls, jobject eplog, jstring lib, jstring pin, jobject publicKey, jobject privateKey, jint keyLen, jlong exp),
        eplog, lib, pin, publicKey, privateKey, keyLen, exp)

FORWARD(jint, Int, etpkiCreateP11DSAKeyPair, "(" CLS(EPLogger) "Ljava/lang/String;Ljava/lang/String;" CLS(EtpkiDSAPublicKey) CLS(EtpkiDSAPrivateKey) "I[B)I",
        (JNIEnv *env, jclass cls, jobject eplog, jstring lib, jstring pin, jobject publicKey, jobject privateKey, jint keyLen, jbyteArray seed),
        eplog, lib, pin, publicKey, privateKey, keyLen, seed)

FORWARD_VOID(etpkiLoadPKCS12ks, "(" CLS(EPLogger) CLS(KeyStorePKCS12) "[B[C)V",
             (JNIEnv *env, jclass cls, jobject eplog, jobject keyStore, jbyteArray ksData, jcharArray password),
             eplog, keyStore, ksData, password)

FORWARD(jbyteArray, Object, etpkiStorePKCS12ks, "(" CLS(EPLogger) CLS(KeyStorePKCS12) "[C)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jobject keyStore, jcharArray password),
        eplog, keyStore, password)

FORWARD(jobject, Object, etpkiDecodeKeyBag, "(" CLS(EPLogger) "[B[C)Ljava/security/PrivateKey;",
        (JNIEnv *env, jclass cls, jobject eplog, jbyteArray ksData, jcharArray password),
        eplog, ksData, password)

FORWARD_VOID(etpkiSeedRandom, "(" CLS(EPLogger) "[B)V",
             (JNIEnv *env, jclass cls, jobject eplog, jbyteArray bytes),
             eplog, bytes)

FORWARD(jbyteArray, Object, etpkiGetRandom, "(" CLS(EPLogger) "I)[B",
        (JNIEnv *env, jclass cls, jobject eplog, jint numBytes),
        eplog, numBytes)
