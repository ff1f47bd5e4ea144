package com.telnedor.prtgandroid.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.provider.AuthCallback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.google.android.material.textfield.TextInputLayout;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.AccountAddedOrUpdatedEvent;
import com.telnedor.prtgandroid.events.Auth0AccountFoundEvent;
import com.telnedor.prtgandroid.services.AccountVerificationService;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.views.AccountSettingsOnDemandView;
import com.telnedor.prtgandroid.views.AccountSettingsOnPremView;

import de.greenrobot.event.EventBus;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is the screen that allows the user to enter a PRTG account
 */
public class AccountSettingsActivity extends BaseActivity {

    private static final String TAG = "AccountSettingsActivity";

    //scenes (layouts) for the two main screens of this activity
    //the first scene is the data entry scene
    private Scene mDataEntryScene;
    //the second scene is the 'checking server' scene
    private Scene mLoadingScene;

    private ViewGroup container;

    // A flag to prevent inconsistent state while the loading scene
    // is being transitioned
    private boolean mIsLoading = false;

    //names of the fields our bundle gets us
    private String mTempServerName, mTempAccountName, mTempUsername, mTempPassword, mTempPort = "80";

    //EditText fields from our two scenes
    private EditText mAccountNameEdit, mServerEdit;

    private AccountSettingsOnPremView mOnPremView;

    private AccountSettingsOnDemandView mOnDemandView;

    private SwitchCompat mEnableNotifications;

    private TextView mServerErrorTextView;

    // Each edit hides a stale server error and re-decides which settings view is shown.
    private final TextWatcher mServerWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mServerErrorTextView.setVisibility(View.GONE);
            checkForAuth0();
        }
    };

    //used when saving the account after it's been added
    private long mSqlId;

    //this routine will contact the server - don't allow multiple clicks of the save button
    private boolean mCheckingServer, mNewAccount, mEditingAccount, mAccountScanned, mUserSpecifiedPort;

    //the passed in hash is valid.  if the user modifies the password then we'll use that instead
    private String mPasshash;

    //the intent to hold the service we're starting
    private Intent mCheckingServerIntent;

    //start screen
    private Spinner mStartScreenSpinner;
    private int mSelectedStartScreen;

    private boolean mNotificationsEnabled;

    /**
     * Sets the fields on the data entry screen to what is stored in our member variables.
     * ONLY TOUCHES THE DATA ENTRY SCENE!
     */
    private void setValues()
    {
        // Entering a scene built from a layout resource inflates fresh views, so every return to
        // the data entry scene needs these references looked up again and refilled from the member
        // copies. This is why setValues follows showDataEntryScreen on the error dialog and on
        // cancel.
        mAccountNameEdit = (EditText)mDataEntryScene.getSceneRoot().findViewById(R.id.accountNameEditText);
        mOnPremView = (AccountSettingsOnPremView) mDataEntryScene.getSceneRoot().findViewById(R.id.onPremSettingsView);
        mOnDemandView = (AccountSettingsOnDemandView) mDataEntryScene.getSceneRoot().findViewById(R.id.onDemandSettingsView);
        mServerErrorTextView = (TextView) mDataEntryScene.getSceneRoot().findViewById(R.id.serverErrorMessageTextView);
        mServerEdit = (EditText)mDataEntryScene.getSceneRoot().findViewById(R.id.serverEditText);
        mServerEdit.removeTextChangedListener(mServerWatcher);
        mServerEdit.addTextChangedListener(mServerWatcher);
        mStartScreenSpinner = (Spinner)mDataEntryScene.getSceneRoot().findViewById(R.id.startScreenSpinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.settings_start_screen_options, android.R.layout.simple_spinner_dropdown_item);
        mStartScreenSpinner.setAdapter(adapter);

        mEnableNotifications = (SwitchCompat)mDataEntryScene.getSceneRoot().findViewById(R.id.enableNotifications);
        mEnableNotifications.setChecked(mNotificationsEnabled);

        mAccountNameEdit.setText(mTempAccountName);

        // setText fires the server field's TextWatcher, which calls checkForAuth0 and so decides
        // whether the on-prem or on-demand view is shown for the loaded server.
        mServerEdit.setText(mTempServerName);
        mOnPremView.setUsername(mTempUsername);

        mOnPremView.setPort(mTempPort);
        // Only the two default ports switch the protocol. Any other port keeps the protocol set
        // from "use_https" in onCreate.
        if (mTempPort.equals("80"))
        {
            mOnPremView.setProtocolSelection(0);
        }
        else if (mTempPort.equals("443"))
        {
            mOnPremView.setProtocolSelection(1);
        }

        mOnDemandView.setUsername(mTempUsername);

        // Only stored values 0 to 2 move the spinner. Any other value keeps its current selection.
        switch (mSelectedStartScreen)
        {
            case 0:
            {
                mStartScreenSpinner.setSelection(0);
                break;
            }
            case 1:
            {
                mStartScreenSpinner.setSelection(1);
                break;
            }
            case 2:
            {
                mStartScreenSpinner.setSelection(2);
                break;
            }
        }

        //put a notice on the top of the field if we have a valid password or passhash
        if (mPasshash != null && !mPasshash.isEmpty())
        {
            ((TextInputLayout)findViewById(R.id.passwordFloatLabel)).setHelperText(getString(R.string.account_settings_passhash_in_use));
        }
        else if (mTempPassword != null && !mTempPassword.isEmpty())
        {
            ((TextInputLayout)findViewById(R.id.passwordFloatLabel)).setHelperText(getString(R.string.account_settings_password_saved));
        }
    }

    /**
     * Pops up a dialog to show the provided error message, in response brings the user back to the data entry screen
     * @param aMessage
     */
    private void showErrorMessage(String aMessage)
    {
        AlertDialog.Builder lErrorDialogBuilder = new AlertDialog.Builder(this);
        lErrorDialogBuilder.setTitle(R.string.dialog_error_title);
        // HTML rendering collapses plain newlines, so they are turned into <br /> first to keep
        // line breaks in the message.
        lErrorDialogBuilder.setMessage(HtmlCompat.fromHtml(aMessage.replace("\n", "<br />"), HtmlCompat.FROM_HTML_MODE_LEGACY));
        lErrorDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            // OK refills the data entry fields, which the scene change back may have reinflated
            // empty.
            setValues();
        });

        Dialog lDialog = lErrorDialogBuilder.create();
        lDialog.show();

        // Ensure we have the ability to click on links in the message box
        TextView lMessage = lDialog.findViewById(android.R.id.message);
        // The message view exists only after show(), so this lookup has to come after it.
        lMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fires up the AccountVerificationService to contact the server.
     *
     * @param aBundle  Bundle of information for the service to use
     */
    private void launchAccountVerificationService(Bundle aBundle)
    {
        // The loading scene comes first. It does nothing if a login already showed it.
        showLoadingScreen();

        //checking the server and then saving it.  let's start up the service
        mCheckingServerIntent = new Intent(this, AccountVerificationService.class);

        //put the information about the account in the intent so the service can pull it out
        mCheckingServerIntent.putExtras(aBundle);

        //set a variable to disable the save button - don't let the user click twice
        mCheckingServer = true;

        //redraw that menu
        invalidateOptionsMenu();

        //get it started
        startService(mCheckingServerIntent);
    }

    /**
     * Navigates to the loading screen from any screen
     */
    private void showLoadingScreen()
    {
        // This guards against entering the loading scene twice, for example when a browser login
        // already showed it. showDataEntryScreen clears the flag again.
        if (mIsLoading)
            return;

        TransitionManager.go(mLoadingScene);

        ProgressBar lProgressBar = (ProgressBar)findViewById(R.id.progressBar);

        lProgressBar.setIndeterminateDrawable(new CircularProgressBar(this).getIndeterminateDrawable());
        lProgressBar.setProgress(1); // Prevents this from starting right away.

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();

        // getCurrentFocus returns null when nothing has focus. A detached View stands in, so the
        // call below does not throw a NullPointerException.
        if (v == null)
            v = new View(this);

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        mIsLoading = true;
    }

    // Get the selected start screen
    private int getSelectedStartScreen()
    {
        mSelectedStartScreen = mStartScreenSpinner.getSelectedItemPosition();

        int lSelectedStartScreen;
        // Positions other than 1 and 2, including -1 when nothing is selected, map to start screen
        // 0.
        switch(mSelectedStartScreen)
        {
            case 1:
            {
                lSelectedStartScreen = 1;
                break;
            }
            case 2:
            {
                lSelectedStartScreen = 2;
                break;
            }
            default:
                lSelectedStartScreen = 0;
                break;
        }

        return lSelectedStartScreen;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Adjust fontScale
        Configuration lConfiguration = getResources().getConfiguration();
        adjustFontScale(lConfiguration);

        setContentView(R.layout.account_settings);

        Toolbar lToolbar = findViewById(R.id.toolbar);

        if (lToolbar != null)
            setSupportActionBar(lToolbar);

        container = findViewById(R.id.container);
        mDataEntryScene = Scene.getSceneForLayout(container, R.layout.account_settings_scene1, this);
        mLoadingScene = Scene.getSceneForLayout(container, R.layout.account_settings_scene2, this);

        // Setup the data entry scene
        mDataEntryScene.enter();
        mOnPremView = (AccountSettingsOnPremView) mDataEntryScene.getSceneRoot().findViewById(R.id.onPremSettingsView);
        mOnDemandView = (AccountSettingsOnDemandView) mDataEntryScene.getSceneRoot().findViewById(R.id.onDemandSettingsView);
        mServerErrorTextView = (TextView) mDataEntryScene.getSceneRoot().findViewById(R.id.serverErrorMessageTextView);
        mAccountNameEdit = (EditText)mDataEntryScene.getSceneRoot().findViewById(R.id.accountNameEditText);
        mServerEdit = (EditText)mDataEntryScene.getSceneRoot().findViewById(R.id.serverEditText);
        // Each edit hides a stale server error and re-decides which settings view is shown.
        mServerEdit.addTextChangedListener(mServerWatcher);

        //extract the values the activity that started us passed in
        Bundle lBundle;

        if (getIntent().getExtras() != null)
        {
            lBundle = getIntent().getExtras();
        }
        else
        {
            //just create an empty bundle - this const will pull out all nulls/0s which will work just fine
            lBundle = new Bundle();
        }

        //pull the server name (URI scheme included) and sqlId from the bundle and add the data to our member variables.
        //the sql id will not exist if this is a new account since there will not be an ID assoicated with a new account.
        mTempServerName = lBundle.getString("server", "");

        //did we get a valid server name? Was this an edit?
        if (!mTempServerName.isEmpty())
        {
            //server name is good.  check for a port number
            Uri lUri = Uri.parse("http://"+mTempServerName);
            mTempServerName = lUri.getHost();

            // getPort returns -1 when the stored server carries no port, which leaves the default
            // "80" in place and mUserSpecifiedPort false.
            int lPort = lUri.getPort();

            //did they save a non-standard port
            if (lPort > 0)
            {
                //change what we displayed (default 80)
                mTempPort = String.valueOf(lPort);
                mUserSpecifiedPort = true;
            }

            //set our little flag that lets us know we're editing an account
            mEditingAccount = true;
        }

        // -1 means the caller passed no stored id. That marks a new account and is passed on
        // unchanged to the service.
        mSqlId = lBundle.getLong("id", -1);
        //did we get the ID of the account we're editing?
        if (mSqlId == -1)
        {
            //no id means we're adding a new account - let's set the flag to let us know
            mNewAccount = true;
        }

        //was the account already scanned?
        mAccountScanned = lBundle.getBoolean("account_scanned", false);

        //get the components out of the bundle
        mPasshash = lBundle.getString("passhash", null);

        //we displayed the values the activity that called us gave us in the form on the screen.  If there
        //was no activity that called us, or they gave us null values, then we just have an empty string.
        //this will end up in the form on the screen as an empty string.
        mTempAccountName = lBundle.getString("name", "");
        mTempUsername = lBundle.getString("username", "");
        mTempPassword = lBundle.getString("password", "");
        mSelectedStartScreen = lBundle.getInt("home_screen", 0);
        mNotificationsEnabled = lBundle.getBoolean("notifications_enabled", true);

        // The protocol is set before the port so that a missing port can default from it below.
        if (lBundle.getBoolean("use_https", false))
        {
            mOnPremView.setProtocolSelection(1);
        }
        else
        {
            mOnPremView.setProtocolSelection(0);
        }

        // If no port was specified or there was a mixup in the port setting update that now
        if(!mUserSpecifiedPort)
            mTempPort = (mOnPremView.getProtocolSelection() == 0) ? "80" : "443";

        // The port shown is either the explicit one from the stored server or the protocol
        // default: 80 for HTTP, 443 for HTTPS.
        mOnPremView.setPort(mTempPort);
        mOnPremView.setUsername(mTempUsername);

        // Get the account type (if we have it), 5 means unknown
        int lAccountType = lBundle.getInt("account_type", 5);
        // Type 4 is the only type whose username is also shown on the on-demand view.
        if(lAccountType != 5)
        {
            mOnDemandView.setAccountType(lAccountType);

            // If we have a username, then set it in the new text view
            if (lAccountType == 4)
                mOnDemandView.setUsername(mTempUsername);
        }

        // This must run before handleClick, which reads the name, server, credentials and start
        // screen back from these views.
        setValues();

        // If the account was scanned then go ahead and save it.
        if (mAccountScanned)
        {
            // A scanned account is submitted right away, without the user pressing save.
            handleClick();
        }
    }

    //COME BACK TO main thread from service (specifically used when adding a brand new account)

    //we just showed the checking server screen, startedan intent to add a new account, and the activity
    //has since been stopped and restored.  the result from the activity might happen in the otherwise
    //disconnected time so we use this to save the result instead of waiting for onActivityResult

    public void onEventMainThread(AccountAddedOrUpdatedEvent aEvent)
    {
        //did the service retrieve the information for the account and it's valid?
        if (!aEvent.account.mIsValid)
        {
            //nope, the account wasn't valid.  bring back the save activity screen.
            showDataEntryScreen();

            //show a dialog with the error in the message
            showErrorMessage(aEvent.account.mErrorMessage);

            //no longer checking the server
            mCheckingServer = false;
            // This is cleared so a later cancel has no finished service to stop.
            mCheckingServerIntent = null;

            //redraw the menu
            invalidateOptionsMenu();
        }
        else
        {
            //account exists and is good.  woot!
            //did we find multiple of those pesky connections?
            if (aEvent.multipleConnection)
            {
                //Multiple connections give detected
                AlertDialog.Builder lMultipleConnections = new AlertDialog.Builder(this);
                lMultipleConnections.setTitle(R.string.dialog_multiple_connections_title);
                lMultipleConnections.setMessage(R.string.dialog_multiple_connections_message);
                lMultipleConnections.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    //user said OK to the message.  we're leaving.
                    finish();
                });
                // The dialog cannot be dismissed without OK, so the only way out is through
                // finish().
                lMultipleConnections.setCancelable(false);
                lMultipleConnections.show();
            }

            //no errors. return the account and finish
            Intent lIntent = new Intent();
            lIntent.putExtra("account", aEvent.account);
            lIntent.putExtra("new_account", mNewAccount);
            setResult(RESULT_OK, lIntent);

            // With multiple connections the result is still set above, but finishing is left to
            // the OK button of that dialog.
            if (!aEvent.multipleConnection)
            {
                //only finish if we're supposed to
                finish();
            }
        }
    }

    /**
     * Grabs the access token portion of the JWT from the response and gets the username from it.
     * @param aAccessToken = access token
     * @throws JSONException
     */
    private void getUsername(String aAccessToken, String aIDToken, boolean isDevelopment) throws JSONException
    {
        // Only the access token is used
        parseAccessToken(aAccessToken, isDevelopment);
    }

    public void onEventMainThread(Auth0AccountFoundEvent aEvent)
    {
        //we have a good username and token and are ready to go!
        //fill the bundle with what we know
        Bundle lBundle = new Bundle();
        // Still -1 for a new account, which tells the service there is no stored id.
        lBundle.putLong("id", mSqlId);
        lBundle.putString("name", mTempAccountName);
        lBundle.putString("server", mTempServerName);
        lBundle.putString("protocol", "HTTPS");
        lBundle.putString("username", aEvent.username);
        // Token accounts send an empty passhash plus the token, and are always HTTPS.
        lBundle.putString("passhash", "");
        lBundle.putString("token", aEvent.token);
        lBundle.putBoolean("usingTokenAuth", true);
        lBundle.putInt("account_type", mOnDemandView.getAccountType());
        mSelectedStartScreen = mStartScreenSpinner.getSelectedItemPosition();
        lBundle.putInt("home_screen", getSelectedStartScreen());
        lBundle.putInt("home_screen_id", 0);
        // launchAccountVerificationService changes scenes and redraws the menu, so it must run on
        // the UI thread.
        runOnUiThread(() ->
        {
            //this routine CALLS SHOWLOADINGSCREEN
            launchAccountVerificationService(lBundle);
        });
    }

    /**
     * Checks the server name for auth0 account
     * on change
     */
    private void checkForAuth0()
    {
        View lViewToDraw; // View to draw on the selection

        String lServerName = mServerEdit.getText().toString();
        // Only this suffix decides which view is visible. handleClick later reads that visibility
        // to choose the Auth0 route.
        if(lServerName.endsWith(".my-prtg.com"))
        {
            //this is an Auth0 account, show the auth0 login screen
            mOnPremView.setVisibility(View.GONE);
            lViewToDraw = mOnDemandView;
        }
        else
        {
            //this account is not auth0, show the old account settings screen
            mOnDemandView.setVisibility(View.GONE);
            lViewToDraw = mOnPremView;
        }

        lViewToDraw.setVisibility(View.VISIBLE);
    }

    //this is called when they hit the save button.  it checks for error messages from
    //the server name and password screens since it might need to display errors to them
    //and also sends off the request (finally, right?) if they entered good values on every screen
    private void handleClick()
    {
        //shortcut variable.  holds an error message for the server name if there is one.
        //if it is set then we display the error instead of kicking off a new request
        String lHasError;

        Bundle lBundle = new Bundle();
        // The typed name is kept in mTempAccountName as well, because the Auth0 path builds its
        // bundle from the member later.
        lBundle.putString("name", mTempAccountName = mAccountNameEdit.getText().toString());

        //get the server name from our server screen.  we'll check it in a couple different places
        String lServerName = mServerEdit.getText().toString().toLowerCase().trim();

        //check for any error.  the method returns the error message if there is one
        lHasError = Utilities.verifyServerName(this, lServerName);
        //is server name valid?
        if (lHasError != null)
        {
            //Notifies the user about the error above the server text view
            mServerErrorTextView.setText(lHasError);
            mServerErrorTextView.setText(lHasError);
            mServerErrorTextView.setVisibility(View.VISIBLE);
            mServerEdit.requestFocus();
            return;
        }

        //they DID enter a server so let's make sure it does not have a scheme. I just want the host name, not the scheme in front of it
        //strip off http scheme
        if (lServerName.startsWith("http://"))
        {
            lServerName = lServerName.substring(7);
        }
        //strip off the https scheme
        else if (lServerName.startsWith("https://"))
        {
            lServerName = lServerName.substring(8);
        }

        //save the server name in our member variable.  There might be an error with the name below but I would rather
        //keep track of what they entered here and then display any errors from below along with this name.
        mTempServerName = lServerName;


        //All outer view from here on out are from OnPrem, so use it for refactoring
        AccountSettingsOnPremView lViewToValidate = mOnPremView;

        //check if this server is Auth0. If it is, we're going to take a different route for all of this!
        if (lViewToValidate.getVisibility() != View.VISIBLE && !mAccountScanned)
        {
            //this is an Auth0 server however, there has not been an account scanned. This means we seeing the pure Auth0 for the first time.
            //tell Auth0 that we are looking for info!

            // If this is a development server still go with the OnDemand call just make sure we pull the dev info
            if(lServerName.endsWith("dev.my-prtg.com"))
            {
                // "dev.my-prtg.com" also ends with ".my-prtg.com", so development servers reach
                // this branch too. The flag only picks the devel client id, domain, audience and
                // metadata claim.
                lBundle.putBoolean("dev", true);
            }

            //kick off Auth0 and let it do all of the work for us. depending on the results the user will be sucessful or not!
            handleOnDemandClick(lBundle);
            // The Auth0 route ends here. It is taken only when checkForAuth0 hid the on-prem view
            // for a name ending in ".my-prtg.com" and the account was not scanned. A scanned
            // my-prtg account goes through the username and password checks below instead.
            return;
        }


        //this is NOT an Auth0 URL which means they are using the old username and password.
        //if their server URL is a my-prtg.com address then mark the account type accordingly.

        if (lServerName.contains("my-prtg.com"))
        {
            // This is reached for my-prtg.com servers only when the on-prem view is visible, such
            // as for a scanned account. Those are flagged as account type 4.
            lBundle.putInt("account_type", 4);
        }

        //hold the username & password for the on-prem checks below
        mTempUsername = lViewToValidate.getUsername(); // mOnPremView
        String lPassword = lViewToValidate.getPassword();
        if (!Utilities.isEmpty(lPassword) || !Utilities.isEmpty(mPasshash))
            mTempPassword = lPassword;

        // Handle OnPrem click
        Bundle tempOnPrem;
        // handleOnPremClick fills and returns the same bundle it was given. It returns null after
        // setting a field error, and then nothing is sent.
        if((tempOnPrem = handleOnPremClick(lBundle, lServerName)) == null)
            return;
        else
            lBundle.putAll(tempOnPrem);

        //set the selected start screen
        lBundle.putInt("home_screen", getSelectedStartScreen());

        launchAccountVerificationService(lBundle);
    }

    /**
     * Starts the process of getting the token from the prtg api endpoint
     * @param aBundle: Bundle to use and pass through to future endpoints or systems
     */
    private void handleOnDemandClick(Bundle aBundle)
    {
        // The Auth0 connection for the selected account type
        String lAdditionalAccountConfiguration;

        // Account types 0 to 3 map to social Auth0 connections. Any other type, including 4, uses
        // the "Telnedor" connection with username and password.
        switch (mOnDemandView.getAccountType())
        {
            case 0:
            {
                lAdditionalAccountConfiguration = "google-oauth2";
                break;
            }
            case 1:
            {
                lAdditionalAccountConfiguration = "facebook";
                break;
            }
            case 2:
            {
                lAdditionalAccountConfiguration = "windowslive";
                break;
            }
            case 3:
            {
                lAdditionalAccountConfiguration = "amazon";
                break;
            }
            default:
                lAdditionalAccountConfiguration = "Telnedor";
                break;
        }

        // If and only if the account we're registering is of type 4
        // We need to enforce that the user needs to have a password for their account
        if (mOnDemandView.getAccountType() == 4 && Utilities.isEmpty(mOnDemandView.getPassword()))
        {
            // Only type 4 uses the password on the on-demand view, so only it is stopped here for
            // a missing password.
            mOnDemandView.setPasswordError(getString(R.string.account_settings_password_error));
            return;
        }

        String lClientId, lDomain, lAudience;
        boolean isDevelopment = aBundle.getBoolean("dev", false);

        if (isDevelopment)
        {
            lClientId = getString(R.string.auth0_client_id_devel);
            lDomain = getString(R.string.auth0_domain_devel);
            lAudience = getString(R.string.auth0_audience_devel);
        }
        else
        {
            lClientId = getString(R.string.auth0_client_id);
            lDomain = getString(R.string.auth0_domain);
            lAudience = getString(R.string.auth0_audience);
        }

        Auth0 lAuth0 = new Auth0(lClientId, lDomain);
        lAuth0.setLoggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        lAuth0.setOIDCConformant(true);

        // "Telnedor" database accounts log in directly with username and password from the
        // on-demand view. Social connections go through the browser and come back through
        // onNewIntent.
        if (lAdditionalAccountConfiguration.equals("Telnedor"))
        {
            String lUsername = mOnDemandView.getUsername();

            showLoadingScreen();

            AuthenticationAPIClient lClient = new AuthenticationAPIClient(lAuth0);
            lClient.login(lUsername, mOnDemandView.getPassword(), "Telnedor")
                    .setAudience(lAudience)
                    .start(new BaseCallback<Credentials, AuthenticationException>()
                    {
                        @Override
                        public void onFailure(AuthenticationException e)
                        {
                            // Auth0 callbacks are not assumed to arrive on the main thread, so
                            // scene and dialog work is posted to it.
                            AccountSettingsActivity.this.runOnUiThread(() ->
                            {
                                showDataEntryScreen();
                                showErrorMessage(e.getMessage());
                            });
                        }

                        @Override
                        public void onSuccess(final Credentials credentials)
                        {
                            try
                            {
                                AccountSettingsActivity.this.getUsername(credentials.getAccessToken(), credentials.getIdToken(), isDevelopment);
                            }
                            catch (Exception e)
                            {
                                // Parse errors in the token are routed into onFailure, so the user
                                // is returned to the data entry screen with the message.
                                onFailure(new AuthenticationException(e.getMessage()));
                            }
                        }
                    });
        }
        else
        {
            // The "prtg" scheme forms the redirect back into the app once the browser login ends.
            WebAuthProvider.init(lAuth0)
                    .withConnection(lAdditionalAccountConfiguration)
                    .withScheme("prtg")
                    .withAudience(lAudience)
                    .start(AccountSettingsActivity.this, new AuthCallback()
                    {
                        @Override
                        public void onFailure(Dialog dialog)
                        {
                            runOnUiThread(() ->
                            {
                                showDataEntryScreen();
                                dialog.show();
                            });
                        }

                        @Override
                        public void onFailure(AuthenticationException exception)
                        {
                            showDataEntryScreen();
                            showErrorMessage(exception.getMessage());
                        }

                        @Override
                        public void onSuccess(final Credentials credentials)
                        {
                            //this happens after they authenticate with auth0
                            //we need the username so we read it from the access token
                            runOnUiThread(() -> {
                                // The browser login showed no loading scene in this activity, so
                                // it is shown here while the token is read.
                                showLoadingScreen();
                            });

                            try
                            {
                                AccountSettingsActivity.this.getUsername(credentials.getAccessToken(), credentials.getIdToken(), isDevelopment);
                            }
                            catch (Exception e)
                            {
                                onFailure(new AuthenticationException(e.getMessage()));
                            }
                        }
                    });
        }
    }

    /**
     * Gets the account information from the server name, port, and username of the OnPrem version of PRTG
     * @param aBundle
     * @param aServer
     */
    private Bundle handleOnPremClick(Bundle aBundle, String aServer)
    {
        //check the protocol and port
        String lServerName = aServer;
        mTempPort = mOnPremView.getPort();
        // The port is appended to the server only when it differs from the selected protocol's
        // default. HTTP with "8080" gives "host:8080", while HTTPS with "443" gives just "host".
        int lProtocol = mOnPremView.getProtocolSelection();

        //only add the port to the url if it isn't the default port of the selected protocol
        if ((lProtocol == 0 && !mTempPort.equals("80")) || (lProtocol == 1 && !mTempPort.equals("443")))
        {
            //not default so assume they want to use it
            lServerName += ":" + mTempPort;
        }

        if (Utilities.isEmpty(mTempUsername))
        {
            mOnPremView.setUsernameError(getString(R.string.account_settings_username_error));
            return null;
        }

        //verify they entered a password
        if (Utilities.isEmpty(mPasshash) && Utilities.isEmpty(mTempPassword))
        {
            mOnPremView.setPasswordError(getString(R.string.account_settings_password_error));
            return null;
        }

        aBundle.putString("server", lServerName);
        aBundle.putString("protocol", (lProtocol == 1) ? "HTTPS" : "HTTP");
        aBundle.putString("username", mTempUsername);
        aBundle.putBoolean("notifications_enabled", mEnableNotifications.isChecked());

        if (!Utilities.isEmpty(mPasshash) && Utilities.isEmpty(mTempPassword))
        {
            //no password but we have a passhash so it's valid.
            aBundle.putString("passhash", mPasshash);
        }
        else
        {
            // A typed password always wins. The stored passhash is sent only when the password
            // field is empty.
            aBundle.putString("password", mTempPassword);
        }

        aBundle.putLong("id", mSqlId);

        return aBundle;
    }

    /**
     * Opens the JWT and retrieves the data from it, it is then passed to the event bus
     * @param token:   Access JWT
     * @throws JSONException
     */
    private void  parseAccessToken(String token, boolean isDevelopment) throws JSONException
    {
        // A JWT has three dot-separated parts, and only the middle one, the payload, is read. For
        // "a.b.c" only "b" is decoded.
        String[] parts = token.split("\\.");

        // Anything but three parts cannot hold a payload. This failure goes to the caller's
        // onFailure like any parse error.
        if(parts.length != 3)
        {
            throw new JSONException("Invalid access token");
        }

        // JWT parts are base64url encoded
        byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
        String accessTokenJson = new String(decodedBytes, StandardCharsets.UTF_8);
        JSONObject accessTokenJsonObj = new JSONObject(accessTokenJson);

        // The metadata claim is keyed by a namespaced URL, which has to match the environment
        // chosen by the dev flag. A token from the other environment fails with "Could not read
        // metadata JSON".
        String metadataJSONURL = isDevelopment ? "https://dev.my-prtg.com/app_metadata" : "https://my-prtg.com/app_metadata";

        if(accessTokenJsonObj.has(metadataJSONURL))
        {
            JSONObject userMetadata = accessTokenJsonObj.getJSONObject(metadataJSONURL);

            if(!userMetadata.has("email"))
                throw new JSONException("Could not find email in the metadata JSON");

            // This is delivered to onEventMainThread(Auth0AccountFoundEvent) on the main thread,
            // and only while the activity is registered between onResume and onPause.
            EventBus.getDefault().post(new Auth0AccountFoundEvent(userMetadata.getString("email"), token));
        }
        else
        {
            throw new JSONException("Could not read metadata JSON");
        }
    }

    /**
     * Directs the user back to the initial screen
     */
    private void showDataEntryScreen()
    {
        // This mirrors the guard in showLoadingScreen, so leaving the data entry scene untouched
        // when it is already shown.
        if(!mIsLoading)
            return;

        TransitionManager.go(mDataEntryScene);
        mIsLoading = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu)
    {
        //inflate our ActionBar menu
        MenuInflater lInflater = getMenuInflater();
        lInflater.inflate(R.menu.account_settings_menu, aMenu);

        //if we are engaged in saving our account then remove the save button
        if (mCheckingServer)
            aMenu.removeItem(R.id.menu_save);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //has a menu item been selected?
        int i = item.getItemId();
        // During an Auth0 login mCheckingServer is still false, so cancel finishes the activity
        // rather than returning to data entry.
        if (i == R.id.menu_cancel)
        {
            //did the user click cancel while in the middle of an account verification?
            if (mCheckingServer)
            {
                //they clicked cancel during a save.  We'll cancel the intent.
                if (mCheckingServerIntent != null)
                {
                    // Stopping the service is followed by restoring the data entry scene and its
                    // values.
                    stopService(mCheckingServerIntent);
                }

                //remove the spinner and return the controls to the screen
                mCheckingServer = false;

                //return to initial screen
                showDataEntryScreen();
                setValues();

                //redraw the menu
                invalidateOptionsMenu();
            }
            else
            {
                //they clicked cancel
                finish();
            }

            return true;
        }
        else if (i == R.id.menu_save)
        {
            //user clicked the save button.
            if (!mCheckingServer)
                handleClick();

            return true;
        }
        else
            return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        //stop listening for service results
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // resume consumes the redirect that ends a WebAuthProvider login. Only other intents reach
        // the default handling.
        if (WebAuthProvider.resume(intent))
        {
            return;
        }

        super.onNewIntent(intent);
    }


    @Override
    public void onResume()
    {
        // Service results are handled only while in the foreground. onPause unregisters, so events
        // posted in between reach no handler here.
        super.onResume();

        //listen for service results
        EventBus.getDefault().register(this, AccountAddedOrUpdatedEvent.class);
        EventBus.getDefault().register(this, Auth0AccountFoundEvent.class);

        //set the title based on whether we're editing or creating
        if (mEditingAccount)
        {
            getSupportActionBar().setTitle(getString(R.string.settings_edit_account_title));
        }
        else
        {
            getSupportActionBar().setTitle(getString(R.string.settings_new_account_title));
        }
    }
}
