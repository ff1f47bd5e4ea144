/*
 * Builds an OkHttp client whose TLS layer accepts any server certificate chain and any hostname,
 * or returns null if the SSL context cannot be created or initialised.
 */
package com.telnedor.prtgandroid.tools;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class RawHTTPClient {

    private static final String TAG = "RawHTTPClient";

    public static OkHttpClient getUnsafeOkHttpClient() {

        OkHttpClient okHttpClient = null;

        try {
            // Both check methods are empty, so no chain is rejected; the accepted-issuer list is
            // empty.
            final TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }
            }
            };

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // The same trust manager instance goes to OkHttp with its socket factory, and the
            // hostname verifier returns true for every host.
            okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0])
                    .hostnameVerifier((hostname, session) -> true)
                    .build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
        }

        // Null when getInstance or init threw.
        return okHttpClient;
    }

}
