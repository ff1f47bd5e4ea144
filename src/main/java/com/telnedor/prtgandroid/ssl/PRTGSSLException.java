/*
 * Certificate exception that keeps the X509 certificate chain it was raised for, handed back
 * within the package by getChain.
 */
package com.telnedor.prtgandroid.ssl;

import java.security.cert.X509Certificate;

import javax.security.cert.CertificateException;

public class PRTGSSLException extends CertificateException {
    private X509Certificate[] mChain;

    public PRTGSSLException(X509Certificate[] chain, String message) {
        super(message);
        mChain = chain;
    }

    X509Certificate[] getChain() {
        return mChain;
    }
}
