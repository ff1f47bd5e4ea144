/*
 * Shows an object's settings page in a WebView and closes itself once the user saves. The page
 * URL, title and subtitle arrive through Bundler arguments or the saved "state" bundle.
 * onActivityCreated configures the WebView, wires the buttons, registers this fragment as the
 * "localCallback" JavaScript bridge and loads the URL. While mSaveClicked is false, the first
 * finished page load reveals the content and injects an ajaxComplete hook. Once Save sets the flag
 * and clicks the page's submit elements, the next navigation, page finish or hooked AJAX
 * completion closes the fragment through the activity's back handling. Timers follow pause and
 * resume, and the WebView is destroyed with the view.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewClientCompat;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.utility.Utilities;

public class ObjectSettingsFragment extends BackstackFragment implements ShareableFragmentInterface {

    // region Inner Types

    public static class Bundler {
        // <editor-fold desc="Members">

        private final Bundle mBundle;

        // </editor-fold>

        // <editor-fold desc="Constructor">

        public Bundler() {
            // Keys "url", "title" and "subtitle" must match what onActivityCreated reads and
            // getState writes.
            mBundle = new Bundle();
        }

        // </editor-fold>

        // <editor-fold desc="bundle()">

        public Bundle bundle() { return mBundle; }

        // </editor-fold>

        // <editor-fold desc="withSubtitle()">

        public Bundler withSubtitle(String value) {
            mBundle.putString("subtitle", value);
            return this;
        }

        // </editor-fold>

        // <editor-fold desc="withTitle()">

        public Bundler withTitle(String value) {
            mBundle.putString("title", value);
            return this;
        }

        // </editor-fold>

        // <editor-fold desc="withUrl()">

        public Bundler withUrl(String value) {
            mBundle.putString("url", value);
            return this;
        }

        // </editor-fold>
    }

    // endregion

    // region Members

    private String mUrl = null;
    /**
     * Title and subtitle are shown in the action bar on resume and used in the share subject.
     */
    private String mTitle = "";
    private String mSubtitle = "";

    private ContainerListener mCallback = null;
    private ProgressBar mProgress = null;
    private WebView mWebView = null;
    private RelativeLayout mLayout = null;

    /**
     * Switches every WebView callback below from loading behaviour to closing behaviour. Only the
     * save button changes it, and nothing here sets it back to false.
     */
    private boolean mSaveClicked = false;

    // regionend

    // region Methods

    // <editor-fold desc="close()">

    private void close() {
        // Closing goes through the activity's back handling, and only when the host is a
        // PRTGDroidActivity; with any other host the fragment stays open.
        final FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof PRTGDroidActivity) {
            ((PRTGDroidActivity)activity).onBackPressed();
        }
    }

    // </editor-fold>

    // region JavaScript Injection

    // <editor-fold desc="doneLoading()">

    @JavascriptInterface
    public void doneLoading() {
        // Before Save, AJAX completions from the page's own loading also call here but are
        // ignored.
        if (mSaveClicked) {
            // The bridge calls in on a WebView thread; the back handling runs on the main thread.
            mWebView.post(this::close);
        }
    }

    // </editor-fold>

    // endregion

    // region Fragment Override

    // <editor-fold desc="onActivityCreated()">

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle;

        // Saved state is nested under "state" by onSaveInstanceState; otherwise the Bundler
        // arguments are used.
        bundle = (savedInstanceState != null) ? savedInstanceState.getBundle("state") : getArguments();

        if (bundle != null) {
            if (bundle.containsKey("url")) { mUrl = bundle.getString("url"); }
            if (bundle.containsKey("title")) { mTitle = bundle.getString("title"); }
            if (bundle.containsKey("subtitle")) { mSubtitle = bundle.getString("subtitle"); }
        }

        // The progress bar is looked up in the fragment's view, while the WebView and both buttons
        // are looked up inside contentLayout.
        View view = getView();
        mProgress = (ProgressBar)view.findViewById(R.id.loadingProgress);
        mLayout = (RelativeLayout)view.findViewById(R.id.contentLayout);
        mWebView = (WebView)mLayout.findViewById(R.id.webView);

        WebSettings settings = mWebView.getSettings();
        // JavaScript is required for both injected scripts and for the bridge callback.
        settings.setJavaScriptEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // The page is laid out at its own viewport width and zoomed out to fit the screen, with
        // zoom left available to the user.
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);

        // Enabled only when the app is built debuggable; this is a static switch, so it applies to
        // every WebView in the process.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        Button cancelButton = (Button)mLayout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { close(); }
        });

        Button saveButton = (Button)mLayout.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.sendAnalyticScreen("ObjectSettingsFragment: saving settings");
                // The flag is set before the script runs, so the navigation or AJAX traffic the
                // submit causes is treated as the end of the save.
                mSaveClicked = true;
                // Execute some Javascript
                mWebView.loadUrl("javascript: $('.submit').click();");
            }
        });

        // The bridge name must match the "localCallback" used in the script injected in
        // onPageFinished; it exposes this fragment's @JavascriptInterface methods, here only
        // doneLoading.
        mWebView.addJavascriptInterface(this, "localCallback");

        mWebView.setWebViewClient( new WebViewClientCompat() {
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Returning true tells the WebView not to handle key events itself, leaving them
                // to the host.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // After Save, any navigation is cancelled and the fragment closes instead; before
                // that, returning false lets the WebView load normally.
                boolean result = false;

                if (mSaveClicked) {
                    close();
                    result = true;
                }

                return result;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean result = false;

                if (mSaveClicked) {
                    close();
                    result = true;
                }

                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Before Save, this first completed load swaps the spinner for the content and
                // installs the ajaxComplete hook; the script uses the page's jQuery $, so the page
                // must provide it.
                if (mSaveClicked) {
                    close();
                } else {
                    Utilities.sendAnalyticScreen("ObjectSettingsFragment: loading settings");
                    mWebView.loadUrl("javascript:$(document).ajaxComplete(function (event, request, settings) { localCallback.doneLoading();  });");
                    mLayout.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceErrorCompat webResourceErrorCompat) {

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Defers to the default WebViewClient handling, which cancels the load on a
                // certificate error.
                super.onReceivedSslError(view, handler, error);
            }
        });

        // mUrl stays null if neither bundle carried "url".
        mWebView.loadUrl(mUrl);
    }

    // </editor-fold>

    // <editor-fold desc="onAttach()">

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (activity instanceof ContainerListener) {
            mCallback = (ContainerListener)activity;
        } else {
            // interface must be implemented by the calling activity
            throw new RuntimeException(this.getClass().getSimpleName() + " must be attached to an Activity that implements "
                    + ContainerListener.class.getSimpleName());
        }
    }

    // </editor-fold>

    // <editor-fold desc="onCreateContentView()">

    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.object_edit_fragment, null);
    }

    // </editor-fold>

    // <editor-fold desc="getState()">

    @Override
    public Bundle getState() {
        Bundle frozen = new Bundle();
        frozen.putString("url", mUrl);
        frozen.putString("title", mTitle);
        frozen.putString("subtitle", mSubtitle);

        return frozen;
    }

    // </editor-fold>

    // <editor-fold desc="onDestroyView()">

    @Override
    public void onDestroyView() {
        // The WebView is detached from its parent before being destroyed.
        if( mLayout != null) {
            mLayout.removeAllViews();
        }

        if( mWebView != null) {
            mWebView.destroy();
        }

        // Clearing the fields lets the null checks in onPause and onResume skip a WebView that no
        // longer exists.
        mWebView = null;
        mLayout = null;

        System.gc();

        super.onDestroyView();
    }

    // </editor-fold>

    // <editor-fold desc="onPause()">

    @Override
    public void onPause() {
        super.onPause();

        if (mWebView != null) {
            // pauseTimers is global to the process, pausing JavaScript timers and layout for all
            // WebViews, not just this one.
            mWebView.pauseTimers();
        }
    }

    // </editor-fold>

    // <editor-fold desc="onResume()">

    @Override
    public void onResume() {
        super.onResume();

        // mCallback is guaranteed by onAttach, which throws for hosts that are not a
        // ContainerListener.
        mCallback.setActionBarTitle(mTitle, mSubtitle);
        if (mWebView != null) {
            mWebView.resumeTimers();
        }
    }

    // </editor-fold>

    // <editor-fold desc="onSaveInstanceState()">

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBundle("state", getState());
    }

    // </editor-fold>

    // endregion

    // region ShareableFragmentInterface

    // <editor-fold desc="getSubject()">

    @Override
    public String getSubject() {
        // The title is formatted into the share subject string resource.
        return getString(R.string.share_subject_webview, mTitle);
    }

    // </editor-fold>

    // <editor-fold desc="getUrl()">

    @Override
    public String getUrl() {
        // Shares a sanitized copy of the page URL rather than mUrl as loaded.
        return Utilities.sanitizeUrl(mUrl);
    }

    // </editor-fold>

    // endregion

    // endregion
}
