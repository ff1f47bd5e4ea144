/*
 * Wraps an SSLContext in the Apache HTTP SSLSocketFactory API so that sockets use the trust
 * managers PRTGTrustManager.getInstanceList supplies for the given Context. The constructor builds
 * and initialises sslContext, and both createSocket overrides then take their sockets from it. The
 * layered socket and the unconnected socket each get TLSv1, TLSv1.1 and TLSv1.2 enabled before
 * they are returned.
 */
package com.telnedor.prtgandroid.ssl;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PRTGSSLSocketFactory extends SSLSocketFactory {
    SSLContext sslContext;

    public PRTGSSLSocketFactory(Context context) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The superclass is given no keystore; the two socket-creating overrides below draw on
        // sslContext instead.
        super((KeyStore)null);

        if (Build.VERSION.SDK_INT >= 16)
            sslContext = SSLContext.getInstance("TLSv1.2");
        else
            sslContext = SSLContext.getInstance("TLSv1");
        TrustManager[] tm = PRTGTrustManager.getInstanceList(context);
        sslContext.init(null, tm, new SecureRandom());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ret = (SSLSocket)sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The protocol list is set on every socket, so a context created as TLSv1 on API levels
        // below 16 still offers TLSv1.1 and TLSv1.2.
        ret.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"});
        return ret;
    }

    @Override
    public Socket createSocket() throws IOException {
        SSLSocket ret = (SSLSocket)sslContext.getSocketFactory().createSocket();
        ret.setEnabledProtocols(new String[]{"TLSv1", "TLSv1.1" ,"TLSv1.2"});
        return ret;
    }
}
