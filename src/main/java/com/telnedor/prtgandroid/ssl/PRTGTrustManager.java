/*
 * Decides whether a TLS peer's certificate chain is accepted. It first tries a trust manager built
 * from the app's own keystore file, then the system's default trust manager. If both reject the
 * chain and an application context was given, it blocks the calling thread while a dialog activity
 * asks the user. An accepted chain or host certificate is added to the keystore and saved to disk,
 * and the keystore trust manager is rebuilt, so later checks pass without asking. Requests and
 * answers meet through a static map from ids to SSLChoice objects: the caller registers a choice,
 * starts the activity with its id, and waits until dialogResult, fed by a local broadcast, removes
 * the entry and notifies it.
 */
package com.telnedor.prtgandroid.ssl;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts certificates trusted by the app's own keystore or by the system, and asks the user in a dialog
 * if a certificate is not trusted. Accepted certificates are stored in the app's own keystore.
 */

public class PRTGTrustManager implements X509TrustManager
{
    /**
     * The keystore file is both loaded and stored with this password. If a file was saved with a
     * different one, loading fails and the error is only printed.
     */
    private static final String KEYSTORE_PASS = "PRTGdroid";
    /**
     * Static counter shared by all instances. It is only advanced under the map's lock, so
     * concurrent dialogs get distinct ids.
     */
    private static int mCurrentChoiceId = 0;
    /**
     * Pending dialogs keyed by id. An entry exists from newChoiceId until dialogResult removes it,
     * and its presence is what the waiting thread loops on. Every access locks on this map.
     */
    private static SparseArray<SSLChoice> mOpenChoices = new SparseArray<>();

    private File mKeyStoreFile;
    private KeyStore mKeyStore;
    private X509TrustManager mSystemTrustManager;
    private X509TrustManager mPRTGTrustManager;

    // Only true when an application context was given, because the
    // dialogs need it to be shown.
    private boolean mInteractive = false;
    private Context mApplicationContext;

    /**
     * Passing null gives a non-interactive instance that rethrows untrusted-chain errors instead
     * of asking. Any context that is not an Application is rejected with ClassCastException.
     */
    public PRTGTrustManager(Context applicationContext)
    {
        if (applicationContext != null)
        {
            if (!(applicationContext instanceof Application))
                throw new ClassCastException("Must be an application context");

            mInteractive = true;
        }

        mApplicationContext = applicationContext;
        mKeyStoreFile = new File(PRTGDroid.mKeyStorePath + File.separator + "keystore");
        // The keystore has to be loaded before the trust managers are built, because the second
        // one is built from it. Passing null for the first selects the platform's default trusted
        // certificates.
        mKeyStore = initKeystore();
        mSystemTrustManager = initTrustManager(null);
        mPRTGTrustManager = initTrustManager(mKeyStore);
    }

    /**
     * Collects one certificate's subject, MD5 and SHA-1 fingerprints and issuer. The text starts
     * with a blank line, so several certificates can be concatenated.
     */
    private String certDetails(X509Certificate cert) {
        StringBuilder details = new StringBuilder("\n\n");
        details.append(cert.getSubjectDN().toString());
        details.append("\nMD5: ").append(certHash(cert, "MD5"));
        details.append("\nSHA1: ").append(certHash(cert, "SHA-1"));
        details.append("\nSigned by: ").append(cert.getIssuerDN().toString());

        return details.toString();
    }

    // Returns the details and hash values of every certificate in the chain,
    // so the user can identify the certificates
    private String certDetails(X509Certificate[] certs, CertificateException ce)
    {
        StringBuilder details = new StringBuilder();
        for (X509Certificate cert : certs) details.append(certDetails(cert));
        return details.toString();
    }


    /**
     * Returns the digest as colon-separated hex. If encoding fails or the algorithm is
     * unavailable, it returns the exception message instead, so the dialog text still has
     * something in that slot.
     */
    private static String certHash(X509Certificate cert, String method)
    {
        try
        {
            MessageDigest msgDigest = MessageDigest.getInstance(method);
            msgDigest.update(cert.getEncoded());
            return hexString(msgDigest.digest());
        } catch (CertificateEncodingException nsae)
        {
            return nsae.getMessage();
        } catch (NoSuchAlgorithmException e)
        {
            return e.getMessage();
        }
    }

    /**
     * Order matters: the keystore manager is tried first, the system manager only if that throws,
     * and the dialog only if both throw. A normal return means the chain is trusted, including
     * when the user accepts and the chain is stored.
     */
    private void checkTrusted(X509Certificate[] chain, String authType, boolean isClient)
            throws CertificateException
    {
        try
        {

            if (isClient) mPRTGTrustManager.checkClientTrusted(chain, authType);
            else mPRTGTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException ce)
        {
            try
            {
                if (isClient) mSystemTrustManager.checkClientTrusted(chain, authType);
                else mSystemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException cie)
            {
                // show "this certificate is not trusted" message, if there
                // is an Application initialized
                if (mInteractive) showCertDialog(chain, authType, cie);
                else throw cie;
            }
        }
    }

    // Hands the choice made in the dialog to the thread waiting for it
    public static void dialogResult(Intent i)
    {
        // Missing extras default to id 0 and choice 0 (CHOICE_INVALID). A malformed intent can
        // therefore only answer dialog 0, and never as an accept.
        int id = i.getIntExtra("id", 0);
        int choice = i.getIntExtra("choice", 0);
        SSLChoice sslState;
        synchronized (mOpenChoices)
        {
            sslState = mOpenChoices.get(id);
        }
        // The early return and the identity re-check under both locks handle a duplicate or late
        // answer. If another result already removed the entry, this one returns without touching
        // the choice.
        if (sslState == null) return;
        // The choice's lock is taken before the map's lock, the same order the waiter uses when it
        // calls isOpen inside synchronized(choice), so the two can't deadlock. Because the waiter
        // holds this lock until it calls wait, the notify can't slip in between its check and its
        // wait.
        synchronized (sslState)
        {
            synchronized (mOpenChoices)
            {
                if (mOpenChoices.get(id) != sslState) return;
                mOpenChoices.remove(id);
            }
            // The state is set before notify, so the woken waiter finds the entry gone and reads
            // the user's answer.
            sslState.state = choice;
            sslState.notify();
        }
    }

    /**
     * Uses an identity comparison, so it is true only while this exact choice is still registered
     * under the id.
     */
    private static boolean isOpen(int id, SSLChoice choice)
    {
        synchronized (mOpenChoices)
        {
            return mOpenChoices.get(id) == choice;
        }
    }

    public static X509TrustManager[] getInstanceList(Context me)
    {
        return new X509TrustManager[]{new PRTGTrustManager(me)};
    }

    /**
     * For example, bytes 0x0a and 0xff become 0a:ff. Formatter treats a negative Byte as unsigned,
     * so it prints two hex digits. An empty array gives an empty string.
     */
    private static String hexString(byte[] data)
    {
        StringBuilder si = new StringBuilder();
        for (int i = 0; i < data.length; i++)
        {
            si.append(String.format(Locale.US, "%02x", data[i]));
            if (i < data.length - 1) si.append(':');
        }
        return si.toString();
    }

    /**
     * The first load(null, null) leaves an empty, usable store. A missing file, which is expected
     * before anything has been accepted, therefore still yields a keystore. Null is returned only
     * if the default keystore type can't be created.
     */
    private KeyStore initKeystore()
    {
        KeyStore mKeyStore = null;
        try
        {
            mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e)
        {
            e.printStackTrace();
            return null;
        }

        try
        {
            mKeyStore.load(null, null);
            // read it if we have one
            try (FileInputStream in = new FileInputStream(mKeyStoreFile))
            {
                mKeyStore.load(in, KEYSTORE_PASS.toCharArray());
            }
        } catch (FileNotFoundException e)
        {
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return mKeyStore;
    }

    /**
     * Returns the first X509 trust manager the factory yields. It returns null if there is none or
     * if the factory fails.
     */
    private X509TrustManager initTrustManager(KeyStore keystore)
    {
        TrustManagerFactory tmFactory = null;
        try
        {
            tmFactory = TrustManagerFactory.getInstance("X509");
            tmFactory.init(keystore);
            TrustManager tms[] = tmFactory.getTrustManagers();
            for (TrustManager tm : tms)
            {
                if (tm instanceof X509TrustManager)
                {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The choice is registered before the dialog starts, so an answer can never arrive for an id
     * that is not yet in the map.
     */
    private int newChoiceId(SSLChoice choice)
    {
        int cid;
        synchronized (mOpenChoices)
        {
            cid = mCurrentChoiceId;
            mOpenChoices.put(cid, choice);
            ++mCurrentChoiceId;
        }
        return cid;
    }

    private void showCertDialog(X509Certificate[] chain, String authType, CertificateException ce)
            throws CertificateException
    {
        // Only CHOICE_ACCEPT stores the chain. CHOICE_NEVER, and CHOICE_INVALID left behind by an
        // interrupted wait, both rethrow the original trust error.
        int ok = showDialog(certDetails(chain, ce));

        if (ok == SSLChoice.CHOICE_ACCEPT)
        {
            storeChain(chain);

            // no exception? we kind of trust now.
        } else throw ce;
    }

    /**
     * Blocks the caller until the dialog answers. It must not be called on the main thread, which
     * the dialog activity needs in order to run and send its answer.
     */
    private int showDialog(final String message)
    {
        final SSLChoice choice = new SSLChoice();


        final int newId = newChoiceId(choice);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                dialogResult(intent);
            }
        };
        // The receiver is registered before the activity is started, so even an immediate answer
        // broadcast on self_signed_dialog is received.
        LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(receiver,
                new IntentFilter("self_signed_dialog"));

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(mApplicationContext, SSLTrustDialog.class);
                // NEW_TASK is required to start an activity from an application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", newId);
                intent.putExtra("message", message);
                try
                {
                    mApplicationContext.startActivity(intent);
                } catch (Exception e1)
                {
                    e1.printStackTrace();
                }
            }
        }).start();
        try
        {
            // The wait is in a loop, so a spurious wakeup re-checks the map. An interrupt ends the
            // wait early and leaves the state as CHOICE_INVALID, which callers treat as a refusal.
            synchronized (choice)
            {
                while (isOpen(newId, choice)) choice.wait();
            }
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(mApplicationContext).unregisterReceiver(receiver);
        return choice.state;

    }

    /**
     * Builds a message that lists each string-typed subject alternative name as [type number]
     * name, or the subject DN when the certificate has none. Certificate details and the question
     * follow.
     */
    private boolean showHostDialog(X509Certificate cert, String hostname)
    {
        // Start building the message ...
        StringBuilder message = new StringBuilder();
        message.append(mApplicationContext.getString(R.string.mismatching_certificate_hosts_message, hostname));

        // list all the names in there:
        try
        {
            Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans == null) message.append(cert.getSubjectDN()).append("\n");
            else
                for (List<?> altname : sans)
                {
                    // In each entry, index 0 is the numeric name type and index 1 is the name.
                    // Names in byte-array form are skipped.
                    Object type = altname.get(1);
                    // only list names given as strings
                    if (!(type instanceof String)) continue;
                    message.append("[").append(altname.get(0)).append("] ").append(type).append("\n");
                }
        } catch (CertificateParsingException e)
        {
            e.printStackTrace();
            message.append("<Parsing error: ").append(e.getLocalizedMessage()).append(">\n");
        }

        // Add certificate details and question for the user
        message.append("\n\n");
        message.append("Certificate:").append(certDetails(cert)).append("\n\n");
        message.append(mApplicationContext.getString(R.string.mismatching_certificate_hosts_question));

        // See if the user agrees ...
        int ok = showDialog(message.toString());

        // Accept = store and yay
        if (ok == SSLChoice.CHOICE_ACCEPT)
        {
            // The certificate is stored under the lowercased hostname, the same alias the verifier
            // looks up, so the next connection to this host passes without a dialog.
            storeCert(cert, hostname);
            return true;
        } else return false;


    }

    /**
     * On a keystore error, nothing is written to disk and the keystore trust manager is not
     * rebuilt.
     */
    private void storeCert(X509Certificate cert, String hostname)
    {
        try
        {
            mKeyStore.setCertificateEntry(hostname.toLowerCase(Locale.US), cert);
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return;
        }
        writeKeystoreToDisk();
    }


    /**
     * The keystore trust manager is rebuilt before saving, so new entries take effect in this
     * instance even if writing the file fails.
     */
    private void writeKeystoreToDisk()
    {
        mPRTGTrustManager = initTrustManager(mKeyStore);
        try (FileOutputStream out = new FileOutputStream(mKeyStoreFile))
        {
            mKeyStore.store(out, KEYSTORE_PASS.toCharArray());
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
    {
        checkTrusted(chain, authType, true);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
    {
        checkTrusted(chain, authType, false);
    }

    /**
     * Reports only the system's issuers, not the certificates held in the app's keystore.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // not quite accurate ...
        return mSystemTrustManager.getAcceptedIssuers();
    }

    /**
     * The given verifier becomes the first check. The stored host certificate and the dialog are
     * consulted only when that verifier rejects the host.
     */
    public HostnameVerifier getHostnameVerifier(final HostnameVerifier verifier)
    {
        return new PRTGHostnameVerifier(verifier);
    }

    public class PRTGHostnameVerifier implements HostnameVerifier
    {
        private HostnameVerifier defaultVerifier;

        public PRTGHostnameVerifier(HostnameVerifier verifier)
        {
            defaultVerifier = verifier;
        }

        /**
         * Checks in this order: the default verifier, then an exact match between the peer's
         * certificate and the one stored under the lowercased host, then the dialog. Any exception
         * yields false.
         */
        @Override
        public boolean verify(String s, SSLSession sslSession)
        {
            // check default verifier
            if (defaultVerifier.verify(s, sslSession)) return true;
            try
            {
                // Index 0 of the peer chain is the peer's own certificate.
                X509Certificate cert = (X509Certificate) sslSession.getPeerCertificates()[0];
                if (cert.equals(mKeyStore.getCertificate(s.toLowerCase(Locale.US)))) return true;
                return showHostDialog(cert, s);

            } catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
    }

    // Install the given certificate chain into the keystore as trusted certs
    // and rebuild the trust manager from it
    public void storeChain(X509Certificate[] chain)
    {
        // An entry whose alias already exists is replaced. If one entry fails, the rest of the
        // chain is skipped, but the keystore is still rebuilt and saved.
        try
        {
            for (X509Certificate cert : chain)
                // The alias is the subject DN
                mKeyStore.setCertificateEntry(cert.getSubjectDN().toString(), cert);
        } catch (KeyStoreException e)
        {
            e.printStackTrace();
        }
        writeKeystoreToDisk();
    }

}
