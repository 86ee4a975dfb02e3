/*
 * Carries a PKCS#11 library filename and a PIN as a KeySpec. Both are stored as given, without
 * checks, and can be read only from within this package.
 */
package com.ca.security.provider.etpki;

import java.security.spec.KeySpec;

public class EtpkiPKCS11KeySpec implements KeySpec {
    protected String libFilename;
    protected String pin;

    public EtpkiPKCS11KeySpec(String libFilename, String pin) {
        String methodName = "EtpkiPKCS11KeySpec(String lib, String pin)";
        EPLogger.entering(methodName, this.getClass().getName());
        this.libFilename = libFilename;
        this.pin = pin;
        EPLogger.exiting(methodName, this.getClass().getName());
    }

    String getLibFilename() {
        return libFilename;
    }

    String getPin() {
        return pin;
    }

}
