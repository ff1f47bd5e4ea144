/*
 * Shows a URL in a WebView built in code, and turns resource loads that point at PRTG sensor,
 * sensor-list, group or device pages into native navigation through the hosting activity's
 * ContainerListener. The url, title and subtitle come from constructor arguments, fragment
 * arguments or the saved "state" bundle. getState writes the same three keys back, so a recreated
 * fragment reloads the same page. onActivityCreated creates and configures the WebView each time
 * the view is built, and onDestroyView detaches and destroys it, so mWebView and mLayout are
 * non-null only between those two calls. The title pair is pushed to the action bar on every
 * resume, and getUrl and getSubject supply the data for sharing.
 */
package com.telnedor.prtgandroid.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.wrappers.Utilities;

import java.util.List;

/**
 * The keys "url", "title" and "subtitle" are shared by the Bundle constructor, onActivityCreated
 * and getState, so renaming one means renaming it in all three places.
 */
public class WebFragment extends BackstackFragment implements ShareableFragmentInterface {
    /**
     * Stays null until set from arguments or saved state, and is handed unchanged to loadUrl.
     */
    private String mUrl = null;
    private String mTitle = "";
    private String mSubtitle = "";
    private WebView mWebView = null;
    private RelativeLayout mLayout = null;
    /**
     * Set in onAttach; every action-bar title update and every native navigation in this fragment
     * goes through it.
     */
    private ContainerListener mCallback;

    public WebFragment() {
    }

    /**
     * Fields set here belong only to this instance; onSaveInstanceState is what carries them
     * across recreation.
     */
    public WebFragment(Bundle arguments) {
        mUrl = arguments.getString("url");
        mTitle = arguments.getString("title");
        mSubtitle = arguments.getString("subtitle");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement ContainerListener fails here, with a
            // ClassCastException whose message names the activity.
            mCallback = (ContainerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSelectedListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Nested under "state", which is the key onActivityCreated reads back when a saved
        // instance exists.
        bundle.putBundle("state", getState());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this fragment from the back stack restores its
        // titles.
        mCallback.setActionBarTitle(mTitle, mSubtitle);
        // pauseTimers and resumeTimers act on all WebViews in the process, not only this one.
        if (mWebView != null)
            mWebView.resumeTimers();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null)
            mWebView.pauseTimers();
    }

    @Override
    public void onDestroyView() {
        // The WebView is removed from its parent before destroy() is called.
        if (mLayout != null)
            mLayout.removeAllViews();
        if (mWebView != null)
            mWebView.destroy();
        // Nulling both fields makes onResume and onPause skip the WebView while no view exists.
        mWebView = null;
        mLayout = null;
        System.gc();
        super.onDestroyView();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        // The layout must contain the ids loadingProgress and mapLayout, which onActivityCreated
        // looks up.
        return inflater.inflate(R.layout.map_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extras;
        // Saved state takes precedence over fragment arguments; with neither, the fields keep
        // their constructor or default values.
        if (savedInstanceState != null)
            extras = savedInstanceState.getBundle("state");
        else
            extras = getArguments();

        if (extras != null) {
            // A key that is absent leaves the current field value, but a key that is present
            // overwrites it even if its value is null.
            if (extras.containsKey("url"))
                mUrl = extras.getString("url");
            if (extras.containsKey("title"))
                mTitle = extras.getString("title");
            if (extras.containsKey("subtitle"))
                mSubtitle = extras.getString("subtitle");
        }

        View mainView = getView();

        final ProgressBar progress = (ProgressBar) mainView.findViewById(R.id.loadingProgress);

        mLayout = (RelativeLayout) mainView.findViewById(R.id.mapLayout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The WebView is made here rather than inflated, so a new one is created for every view
        // and destroyed in onDestroyView.
        mWebView = new WebView(getActivity());
        // Kept hidden while the progress bar shows, until onPageFinished swaps the two.
        mWebView.setVisibility(View.GONE);
        mLayout.addView(mWebView, params);

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A 1 percent initial scale combined with wide viewport and overview mode starts the page
        // zoomed out to fit the screen width.
        mWebView.setInitialScale(1);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);

        mWebView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page reveals the WebView and hides the progress bar; later
                // page finishes leave both in that state.
                mWebView.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // The default handling cancels the load when an SSL error occurs.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Returning true keeps key events from being processed by the WebView.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every in-page navigation, so the WebView stays on the URL
                // it was given.
                return true;
            }

            // Links to PRTG object pages are opened natively instead of in the web view
            @Override
            public void onLoadResource(WebView view, String url) {
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    String last = uri.getLastPathSegment();
                    if (last != null) {
                        if (last.equals("sensor.htm") || last.equals("sensortooltip.htm")) {
                            String objid = uri.getQueryParameter("id");
                            if (objid != null && !objid.isEmpty()) {
                                // Loading is stopped before the hand-off so the page request does
                                // not continue in the web view.
                                view.stopLoading();
                                Bundle arguments = new Bundle();
                                arguments.putInt("id", Integer.valueOf(objid));
                                arguments.putInt("tag", 5);
                                mCallback.objectSelected(arguments);
                            }
                        } else if (last.equals("sensors.htm")) {
                            String groupid = uri.getQueryParameter("id");
                            if (groupid != null && !groupid.isEmpty()) {
                                view.stopLoading();
                                Bundle arguments = new Bundle();
                                arguments.putInt("id", Integer.valueOf(groupid));
                                arguments.putInt("tag", 4);
                                // Returns every value of a repeated filter_status parameter, in
                                // order.
                                List<String> statuses = uri.getQueryParameters("filter_status");

                                // The status count is only the initial capacity; the builder grows
                                // as the filter is appended.
                                StringBuilder filter = new StringBuilder(statuses.size());
                                // Each status is appended to the filter, and each known status
                                // overwrites the name, so the last known one wins. For example,
                                // filter_status=5&filter_status=13 gives the filter
                                // "&filter_status=5&filter_status=13" and the name "Down sensors
                                // (Acknowledged)". An unknown status is added to the filter but
                                // sets no name.
                                for (String status : statuses) {
                                    filter.append("&filter_status=").append(status);
                                    if (status.equals("4"))
                                        arguments.putString("name", "Warning sensors");
                                    else if (status.equals("5"))
                                        arguments.putString("name", "Down sensors");
                                    else if (status.equals("13"))
                                        arguments.putString("name", "Down sensors (Acknowledged)");
                                    else if (status.equals("14"))
                                        arguments.putString("name", "Down sensors (Partial)");
                                    else if (status.equals("3"))
                                        arguments.putString("name", "Up sensors");
                                    else if (status.equals("7"))
                                        arguments.putString("name", "Paused sensors");
                                    else if (status.equals("10"))
                                        arguments.putString("name", "Unusual sensors");
                                }
                                // The filter is empty when the URL carries no filter_status.
                                arguments.putString("filter", filter.toString());

                                mCallback.objectSelected(arguments);
                            }
                        } else if (last.equals("group.htm") || last.equals("probenode.htm") || last.equals("grouptooltip.htm")) {
                            String groupid = uri.getQueryParameter("id");
                            if (groupid != null && !groupid.isEmpty()) {
                                view.stopLoading();
                                // Stays empty if the local provider has no row for this object id.
                                String name = "";
                                Bundle arguments = new Bundle();
                                arguments.putInt("tag", 0);
                                arguments.putInt("id", Integer.valueOf(groupid));

                                String[] projection = new String[]{
                                        "name"
                                };

                                String selection = "obj_id = ?";
                                String[] selectionargs = new String[]{String.valueOf(groupid)};

                                // The display name comes from the cached parent objects in the
                                // local content provider, matched on obj_id; only the first row is
                                // read.
                                Cursor data = getActivity().getContentResolver().query(PRTGContentProvider.PGD_PARENT_OBJECT_URI, projection, selection, selectionargs, null);

                                if (data.moveToNext())
                                    name = data.getString(0);

                                data.close();

                                arguments.putString("name", name);

                                mCallback.objectSelected(arguments);
                            }
                        } else if (last.equals("device.htm") || last.equals("devicetooltip.htm")) {
                            String deviceid = uri.getQueryParameter("id");
                            if (deviceid != null && !deviceid.isEmpty()) {
                                view.stopLoading();
                                Bundle arguments = new Bundle();
                                String name = "";
                                arguments.putInt("tag", 4);
                                // Uses the same tag as the sensor list but adds a device header
                                // flag and a looked-up name instead of a status filter.
                                arguments.putBoolean("show_device_header", true);
                                arguments.putInt("id", Integer.valueOf(deviceid));

                                String[] projection = new String[]{
                                        "name"
                                };

                                String selection = "obj_id = ?";
                                String[] selectionargs = new String[]{String.valueOf(deviceid)};

                                Cursor data = getActivity().getContentResolver().query(PRTGContentProvider.PGD_PARENT_OBJECT_URI, projection, selection, selectionargs, null);

                                if (data.moveToNext())
                                    name = data.getString(0);

                                data.close();

                                arguments.putString("name", name);

                                mCallback.objectSelected(arguments);
                            }
                        }
                    }
                }
            }
        });

        // The new WebView loads the URL, from the arguments or from saved state.
        mWebView.loadUrl(mUrl);
    }

    @Override
    public Bundle getState() {
        // The keys match what onActivityCreated reads, so a bundle from here restores the same
        // page, titles included.
        Bundle state = new Bundle();

        state.putString("url", mUrl);
        state.putString("title", mTitle);
        state.putString("subtitle", mSubtitle);

        return state;
    }

    @Override
    public String getUrl() {
        // Only the returned copy is sanitized; mUrl itself is not changed.
        return Utilities.sanitizeUrl(mUrl);
    }

    @Override
    public String getSubject() {
        // The title is inserted into the share_subject_webview string resource.
        return this.getString(R.string.share_subject_webview, mTitle);
    }

}
