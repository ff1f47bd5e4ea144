/*
 * Verifies an account's server and credentials, stores the account if it checks out, and reports
 * the outcome on the EventBus. onHandleIntent reads the account fields from the intent extras.
 * When no passhash is supplied, verifyServerConnection requests one, and a plain-http attempt that
 * fails on a network error is retried once over https. The server's status JSON is then fetched,
 * and its version and user fields are copied into an Account. A valid account is inserted or
 * updated through the content resolver and checked for other accounts on the same server, and the
 * finished Account is then posted as an AccountAddedOrUpdatedEvent.
 */
package com.telnedor.prtgandroid.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.BaseBundle;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.AccountAddedOrUpdatedEvent;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;
import com.telnedor.prtgandroid.network.CoreNetwork;
import com.telnedor.prtgandroid.network.NetworkException;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.wrappers.NetworkWrapper;
import com.telnedor.prtgandroid.wrappers.VersionedFeatures;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * Handles one verification per intent on the IntentService worker thread, so the blocking network
 * calls below run off the main thread.
 */
public class AccountVerificationService extends IntentService {
    public final static String TAG = "AccountVerificationService";

    public final static String BROADCAST_FILTER = "account_verification";
    /**
     * Checked before the passhash request, before the status fetch, before the database write and
     * before posting; when true at any of these points, onHandleIntent returns without posting an
     * event.
     */
    private boolean mStopRequested;

    /**
     * Supplies the worker thread name to the IntentService constructor.
     */
    public AccountVerificationService() {
        this("account_verification_service");
    }

    public AccountVerificationService(String name) {
        super(name);
    }

    private String getUrlProtocol(final boolean useHttps) {
        return !useHttps ? "http://" : "https://";
    }

    /**
     * Only the four exception types that verifyServerConnection rethrows get a specific type; any
     * other exception maps to UNDEFINED, which later selects the generic no-passhash message.
     */
    private ERR_TYPE getErrorType(final Exception e) {
        if (e instanceof SSLHandshakeException)
            return ERR_TYPE.SSL_HANDSHAKE_EXC;
        else if (e instanceof ConnectException)
            return ERR_TYPE.CONNECT_EXC;
        else if (e instanceof SocketTimeoutException)
            return ERR_TYPE.SOCKET_TIMEOUT_EXC;
        else if (e instanceof UnknownHostException)
            return ERR_TYPE.UNKNOWN_HOST_EXC;
        return ERR_TYPE.UNDEFINED;
    }

    /**
     * Posts the username plus one credential to the server's passhash URL and returns the trimmed
     * response as the passhash. The four network exceptions are rethrown so the caller can retry
     * or pick a message; any other failure, or a stop request, yields null.
     */
    private String verifyServerConnection(final String urlProtocol, final String serverName,
                                          final String username, boolean usingTokenAuth, final String token,
                                          final String passwordOrPassphase)
            throws ConnectException, SocketTimeoutException, UnknownHostException,
                   SSLHandshakeException {

        final String urlString = urlProtocol + CoreAPI.getPasshash(serverName);
        String tmpPasshash;
        try {
            if (mStopRequested)
                return null;
            List<Pair<String, String>> request_vars = new ArrayList<>();
            request_vars.add(Pair.create("username", username));
            // Exactly one credential is sent after the username: the token under "bearer" when
            // token auth is on, otherwise the password.
            if (usingTokenAuth)
                request_vars.add(Pair.create("bearer", token));
            else
                request_vars.add(Pair.create("password", passwordOrPassphase));
            tmpPasshash = CoreNetwork.blockingPost(urlString, request_vars).trim();
        } catch(Exception e) {
            // The exception is caught broadly, and the four network types are cast back so the
            // throws clause holds; everything else is swallowed and becomes a null passhash.
            if (e instanceof SSLHandshakeException)
                throw (SSLHandshakeException) e;
            else if (e instanceof SocketTimeoutException)
                throw (SocketTimeoutException) e;
            else if (e instanceof ConnectException)
                throw (ConnectException) e;
            else if (e instanceof UnknownHostException)
                throw (UnknownHostException) e;
            tmpPasshash = null;
        }
        return tmpPasshash;
    }

    /**
     * Records which network failure ended the passhash lookup, so that onHandleIntent can choose
     * an error message that names the server.
     */
    public enum ERR_TYPE {
        UNDEFINED,
        SSL_HANDSHAKE_EXC,
        CONNECT_EXC,
        SOCKET_TIMEOUT_EXC,
        UNKNOWN_HOST_EXC
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // Every value is read with a default, so a missing extra gives an empty string, false or
        // -1 rather than null.
        final BaseBundle extras = intent.getExtras();

        final String accountName = extras.getString("name", "");
        final String serverName = extras.getString("server", "");
        final String accountProtocol = extras.getString("protocol", "");
        final String username = extras.getString("username", "");
        final String password = extras.getString("password", "");
        String passhash = extras.getString("passhash", "");
        final String token = extras.getString("token", "");
        final boolean usingTokenAuth = extras.getBoolean("usingTokenAuth", false);
        // An empty account name falls back to the server name.
        final String accountNameB = accountName.isEmpty() ? serverName : accountName;
        String serverNameB = serverName;
        // Only the exact string "HTTPS" starts with https; anything else, including a missing
        // protocol, starts with plain http.
        boolean useHttps = accountProtocol.equals("HTTPS");
        String urlProtocol = getUrlProtocol(useHttps);
        // An id of -1 marks a new account, which is inserted rather than updated later.
        long accountId = extras.getLong("id", -1);
        ERR_TYPE type = ERR_TYPE.UNDEFINED;

        // A passhash supplied in the extras skips the network lookup entirely, and the status
        // check below then uses it directly.
        if (Utilities.isEmpty(passhash)) {
            try {
                String.format("First try with useHttps %b", useHttps);

                passhash = verifyServerConnection(urlProtocol, serverNameB, username, usingTokenAuth, token, password);
            } catch (SSLHandshakeException | SocketTimeoutException | ConnectException
                    | UnknownHostException e) {
                // A failure over https is final: the error type is recorded and no other scheme is
                // tried.
                if (useHttps) {
                    // an https account is never retried over plain http
                    passhash = null;
                    type = getErrorType(e);
                } else {
                    // A failure over http is retried once over https. useHttps stays true
                    // afterwards, so if the retry succeeds the stored account uses https; for
                    // example, an "HTTP" server that times out but answers on https is saved with
                    // mUseHttps true.
                    String.format("Second try with useHttps %b", useHttps);
                    // forcing the https variant
                    useHttps = true;
                    urlProtocol = getUrlProtocol(useHttps);
                    try {
                        passhash = verifyServerConnection(urlProtocol, serverNameB, username, usingTokenAuth, token, password);
                    } catch (SSLHandshakeException sslex) {
                        passhash = null;
                        type = ERR_TYPE.SSL_HANDSHAKE_EXC;
                    } catch (ConnectException connex) {
                        passhash = null;
                        type = ERR_TYPE.CONNECT_EXC;
                    } catch (SocketTimeoutException stex) {
                        passhash = null;
                        type = ERR_TYPE.SOCKET_TIMEOUT_EXC;
                    } catch (UnknownHostException uhex) {
                        passhash = null;
                        type = ERR_TYPE.UNKNOWN_HOST_EXC;
                    }
                }

            }
        }

        // The passhash may still be null here; that case is turned into an error inside the try
        // block below.
        final Account account = new Account();
        account.mName = accountNameB;
        account.mServer = serverNameB;
        account.mUseHttps = useHttps;
        account.mUsername = username;
        account.mPasshash = passhash;

        final CoreAPI api = new CoreAPI(account);
        // The status URL is built from the account, so it uses the scheme the passhash lookup
        // ended with.
        final String statusUrl = api.getStatus();

        String prtgVersion;
        boolean isValid = false;
        String errorMessage = "";

        try {
            if (mStopRequested) return;

            // A missing passhash is raised as an IOException carrying the localized message, so it
            // ends in errorMessage through the same catch as other failures.
            if (passhash == null) {
                String exceptionMessage;
                switch (type) {
                    case SSL_HANDSHAKE_EXC:
                        exceptionMessage = getString(R.string.account_verification_error_ssl_android_n);
                        break;
                    case CONNECT_EXC:
                        exceptionMessage = getString(R.string.account_verification_connect_exc, account.mServer);
                        break;
                    case SOCKET_TIMEOUT_EXC:
                        exceptionMessage = getString(R.string.account_verification_socket_timeout_exc, account.mServer);
                        break;
                    case UNKNOWN_HOST_EXC:
                        exceptionMessage = getString(R.string.account_verification_unknown_host_exc, account.mServer);
                        break;
                    default:
                        exceptionMessage = getString(R.string.account_verification_no_passhash);
                        break;
                }
                throw new IOException(exceptionMessage);
            }

            final String serverRawAnswer = NetworkWrapper.fetch(statusUrl);

            final JsonParser parser = new JsonParser();
            final JsonReader reader = new JsonReader(new StringReader(serverRawAnswer));
            // Lenient mode lets the parser accept answers that are not strictly well-formed JSON.
            reader.setLenient(true);
            final JsonElement statusResult = parser.parse(reader);
            // Any answer that is not a JSON object is rejected, and the raw answer is included in
            // the message.
            if (statusResult.isJsonObject()) {
                final JsonObject obj = statusResult.getAsJsonObject();

                // A missing Version and an empty Version both produce the same message.
                if (!obj.has("Version")) {
                    errorMessage = getString(R.string.account_verification_invalid_prtg_server_no_version);
                    throw new IOException(errorMessage);
                } else
                    prtgVersion = obj.get("Version").getAsString();

                if (prtgVersion.isEmpty()) {
                    errorMessage = getString(R.string.account_verification_invalid_prtg_server_no_version);
                    throw new IOException(errorMessage);
                }

                final String minimumSupportedVersion = "14.1.1.1";
                // The server version is compared with the minimum by
                // VersionedFeatures.isVersionHigher; when that check fails, both versions are
                // shown in friendly form in the error.
                if (!VersionedFeatures.isVersionHigher(minimumSupportedVersion, prtgVersion, true)) {
                    String prtgVersionFriendly = VersionedFeatures.friendlyVersion(prtgVersion);
                    String minimumVersionFriendly = VersionedFeatures.friendlyVersion(minimumSupportedVersion);
                    errorMessage = getString(R.string.version_downgraded_dialog_message, prtgVersionFriendly,
                                             minimumVersionFriendly);

                    throw new IOException(errorMessage);
                }

                account.mVersion = prtgVersion;

                // mReadOnly is true only when the field's string equals "true"; when the field is
                // absent, the Account's own default is kept.
                if (obj.has("ReadOnlyUser"))
                    account.mReadOnly = !(!obj.get("ReadOnlyUser").getAsString().equals("true"));
                if (obj.has("ReadOnlyAllowAcknowledge"))
                    account.mReadOnlyAllowAcknowledge = (obj.get("ReadOnlyAllowAcknowledge")
                                                             .getAsString()
                                                             .equals("true"));
                // A UserId that is not numeric throws NumberFormatException, which is caught as a
                // RuntimeException and makes the account invalid.
                if (obj.has("UserId"))
                    account.mUserId = Integer.parseInt(obj.get("UserId").getAsString());
                else
                    account.mUserId = -1;

                if (obj.has("UserTimeZone"))
                    account.mUserTimeZone = obj.get("UserTimeZone").getAsString();
                else
                    account.mUserTimeZone = "UTC+00:00";

                if (obj.has("PRTGHost")) {
                    account.mPrtgGuid = obj.get("PRTGHost").getAsString();
                } else {
                    account.mPrtgGuid = "";
                }

                // This point is reached only after every check above has passed.
                isValid = true;
                errorMessage = "";
            } else {
                throw new IOException("Invalid JSON result: " + serverRawAnswer);
            }
        } catch (final NetworkException e) {
            e.printStackTrace();
            errorMessage = e.getLocalizedMessage();
            if (e.getStatusCode() == 401)
                errorMessage = "Invalid username or password";
            isValid = false;
        } catch (final IOException | RuntimeException e) {
            e.printStackTrace();
            errorMessage = e.getLocalizedMessage();
            isValid = false;
        }

        account.mIsValid = isValid;
        account.mErrorMessage = errorMessage;

        boolean duplicateServer = false;
        // Only valid accounts are written to the database; an invalid one is still posted, with
        // its error message and the id from the extras.
        if (account.mIsValid) {
            account.mHomePage = extras.getInt("home_screen");
            account.mHomePageId = extras.getInt("home_screen_id");
            // Notifications default to enabled, and account_type defaults to 5 when absent.
            account.mNotificationsEnabled = extras.getBoolean("notifications_enabled", true);
            account.mAccountType = extras.getInt("account_type", 5);

            if (mStopRequested) return;

            final ContentResolver resolver = getContentResolver();

            // insert returns the new row's URI, and parseId extracts the id that is later set on
            // the posted account.
            if (accountId == -1)
                accountId = ContentUris.parseId(resolver.insert(
                                                     PRTGContentProvider.ACCOUNTS_URI,
                                                     account.getContentValues()));
            else
                resolver.update(ContentUris.withAppendedId(
                                     PRTGContentProvider.ACCOUNTS_URI, accountId),
                                account.getContentValues(), null, null);

            // The duplicate query runs after the write, so the account's own row is always
            // counted; a count above 1 means another stored account has the same server.
            String[] projection = new String[] { "server" };
            String selection = "server=?";
            String[] selectionArgs = new String[] { account.mServer };
            // try-with-resources closes the cursor even if reading its count throws.
            try (Cursor duplicateCursor = resolver.query(PRTGContentProvider.ACCOUNTS_URI,
                                                         projection, selection, selectionArgs, null,
                                                         null)) {

                if (duplicateCursor != null)
                    if (duplicateCursor.getCount() > 1)
                        duplicateServer = true;
            }
        }

        if (mStopRequested) return;

        // For an invalid new account this stays -1.
        account.mId = accountId;

        EventBus.getDefault().post(new AccountAddedOrUpdatedEvent(account, duplicateServer));
    }
}
