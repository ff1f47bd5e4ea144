/*
 * Shows a server map in a WebView built at runtime and turns taps on map objects into in-app
 * navigation. onActivityCreated takes url, title, subtitle and id from the saved "state" bundle or
 * from Bundler arguments, builds the WebView and its client, and starts loading. The client's
 * onLoadResource checks each requested resource; when its last path segment names a sensor, group,
 * probe, device or sensor-list page with an id, it stops loading and navigates to the matching
 * screen. The options menu toggles static maps (saving the choice and calling reload) and opens
 * comments or object history. getState serves both saved instance state and sharing, and
 * onDestroyView destroys the WebView and nulls the fields that later callbacks check.
 */
package com.telnedor.prtgandroid.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewClientCompat;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.fragments.dialog.CommentDialogFragment;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.framework.BackstackFragment;
import com.telnedor.prtgandroid.interfaces.ShareableFragmentInterface;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.provider.PRTGContentProvider;
import com.telnedor.prtgandroid.settings.SettingsWrapper;
import com.telnedor.prtgandroid.utility.Utilities;

import java.util.List;

public class MapFragment extends BackstackFragment implements ShareableFragmentInterface {
    /**
     * Object id of the map, taken from the "id" key; it builds map URLs and is passed to the
     * comment and history screens. It stays 0 when no "id" key is present.
     */
    private int mMapId;
    /**
     * Mirrors the "use_static_maps" setting: read again in each onActivityCreated and flipped by
     * the static-map menu item.
     */
    private boolean mUseStaticMaps;
    /**
     * URL currently shown. It is kept in getState, so a restored fragment reloads the same page
     * instead of rebuilding it from mMapId.
     */
    private String mUrl;
    private String mTitle = "";
    private String mSubtitle = "";

    private ContainerListener mCallback;

    private ProgressBar mProgressBar;
    /**
     * Null before onActivityCreated and again after onDestroyView; the client and lifecycle
     * callbacks test it because they can run outside that window.
     */
    private WebView mWebView = null;
    private RelativeLayout mLayout = null;

    /**
     * Rebuilds the URL from the current static-map flag, then hides the WebView and shows the
     * progress bar until onPageFinished swaps them back. It dereferences mWebView and mProgressBar
     * unchecked, so it may only run while the view exists.
     */
    private void reload() {
        mUrl = mUseStaticMaps ? mCoreAPI.getStaticMap(mMapId) : mCoreAPI.getMap(mMapId);
        mWebView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mWebView.loadUrl(mUrl);
    }

    @Override
    public View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.map_fragment, null);
        return v;
    }

    @Override
    public Bundle getState() {
        // Uses the same keys that onActivityCreated and Bundler use, so one bundle format serves
        // both arguments and saved state.
        final Bundle state = new Bundle();
        state.putString("url", mUrl);
        state.putString("title", mTitle);
        state.putString("subtitle", mSubtitle);
        state.putInt("id", mMapId);
        return state;
    }

    @Override
    public String getSubject() {
        return getString(R.string.share_subject_webview, mTitle);
    }

    @Override
    public String getUrl() {
        // Shares a sanitized copy produced by Utilities.sanitizeUrl; mUrl itself is left as it is.
        return Utilities.sanitizeUrl(mUrl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUseStaticMaps = SettingsWrapper.getBoolean(getActivity(), "use_static_maps", false);

        Bundle arguments = null;
        // A saved "state" bundle wins over the original arguments, so after recreation the last
        // shown URL, possibly already switched to static, comes back. Keys missing from the chosen
        // bundle leave the field defaults in place.
        if (savedInstanceState != null)
            arguments = savedInstanceState.getBundle("state");
        else arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey("url")) mUrl = arguments.getString("url");
            if (arguments.containsKey("title")) mTitle = arguments.getString("title");
            if (arguments.containsKey("subtitle")) mSubtitle = arguments.getString("subtitle");
            if (arguments.containsKey("id")) mMapId = arguments.getInt("id");
        }

        // A URL is built from the id only when none arrived, as on a first open through Bundler,
        // which never sets "url". The static form also requires the server version check, the same
        // check that decides whether the toggle appears in the menu.
        if (mUrl == null)
            mUrl = mUseStaticMaps && mGlobalAccount.isVersionHighEnough("14.1.8.1240") ? mCoreAPI.getStaticMap(mMapId) : mCoreAPI.getMap(mMapId);

        final View v = getView();
        mProgressBar = (ProgressBar) v.findViewById(R.id.loadingProgress);
        mLayout = (RelativeLayout) v.findViewById(R.id.mapLayout);

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Created in code and added to mapLayout, filling it; onDestroyView later removes and
        // destroys it. It starts hidden, and onPageFinished reveals it.
        mWebView = new WebView(getActivity());
        mWebView.setVisibility(View.GONE);
        mLayout.addView(mWebView, params);

        // Wide viewport plus overview mode scale the map page to fit the screen, with pinch zoom,
        // zoom controls and both scrollbars enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(true);

        // Enable WebView debugging via chrome developer tools (chrome://inspect/#devices) for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mWebView.setWebViewClient(new WebViewClientCompat() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both fields are checked because a finish callback can arrive after onDestroyView
                // has cleared mWebView.
                if (mWebView != null) mWebView.setVisibility(View.VISIBLE);
                if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Example: a resource "…/sensor.htm?id=2012" has last segment "sensor.htm" and id
                // "2012", so loading stops and the sensor screen opens for 2012. A URL with no
                // path segment, or with a missing or empty id, is ignored and the page keeps
                // loading. A non-numeric id makes Integer.valueOf throw.
                if (url == null) return;

                final Uri u = Uri.parse(url);
                final String lastPathSegment = u.getLastPathSegment();
                if (lastPathSegment == null) return;

                if (lastPathSegment.equals("sensor.htm") || lastPathSegment.equals("sensortooltip.htm")) {
                    final String id = u.getQueryParameter("id");
                    if (id == null || id.isEmpty()) return;
                    // Loading stops before navigating, so the WebView does not go on to open the
                    // server's object page.
                    view.stopLoading();

                    final Bundle args = new SensorFragmentImpl.Bundler().withId(Integer.valueOf(id)).bundle();
                    PRTGDroid.getInstance().getNavigationService().navigateTo(4, args);

                } else if (lastPathSegment.equals("group.htm")
                        || lastPathSegment.equals("probenode.htm")
                        || lastPathSegment.equals("grouptooltip.htm")) {

                    final String id = u.getQueryParameter("id");
                    if (id == null || id.isEmpty()) return;
                    view.stopLoading();

                    final ProbeGroupFragmentImpl.Bundler args = new ProbeGroupFragmentImpl.Bundler();
                    args.withId(Integer.valueOf(id));

                    final String[] projection = {"name"};
                    final String[] selectionArgs = {id};
                    // The display name comes from the local content provider by obj_id; when no
                    // row matches, the name is the empty string. The cursor is read once and
                    // closed right away.
                    final Cursor c = MapFragment.this.getActivity().getContentResolver().query(PRTGContentProvider.PGD_PARENT_OBJECT_URI, projection, "obj_id = ?", selectionArgs, null);

                    String name = c.moveToNext() ? c.getString(0) : "";
                    c.close();

                    args.withName(name);
                    PRTGDroid.getInstance().getNavigationService().navigateTo(0, args.bundle());

                } else if (lastPathSegment.equals("device.htm") || lastPathSegment.equals("devicetooltip.htm")) {
                    final String id = u.getQueryParameter("id");
                    if (id == null || id.isEmpty()) return;
                    view.stopLoading();

                    final String[] projection = {"name"};
                    final String[] selectionArgs = {id};

                    final Cursor c = MapFragment.this.getActivity().getContentResolver().query(PRTGContentProvider.PGD_PARENT_OBJECT_URI, projection, "obj_id = ?", selectionArgs, null);
                    String name = c.moveToNext() ? c.getString(0) : "";
                    c.close();

                    // Device pages open a sensors list with its header shown, keyed by the device
                    // id and titled with the cached name.
                    final SensorsListFragment.Bundler b = new SensorsListFragment.Bundler();
                    b.showHeader(true);
                    b.withId(Integer.valueOf(id));
                    b.withName(name);

                    PRTGDroid.getInstance().getNavigationService().navigateTo(3, b.bundle());

                } else if (lastPathSegment.equals("sensors.htm")) {
                    final String id = u.getQueryParameter("id");
                    if (id == null || id.isEmpty()) return;
                    view.stopLoading();

                    final SensorsListFragment.Bundler b = new SensorsListFragment.Bundler();
                    b.withId(Integer.valueOf(id));
                    // Each filter_status value is copied into the filter string. Example:
                    // filter_status=5&filter_status=13 yields "&filter_status=5&filter_status=13".
                    // Each recognized value overwrites the title, so the last one wins; here that
                    // is the down-acknowledged title. Unrecognized values stay in the filter but
                    // set no title.
                    final List<String> statusFilters = u.getQueryParameters("filter_status");
                    final StringBuilder sb = new StringBuilder(statusFilters.size());

                    for (final String filter : statusFilters) {
                        sb.append("&filter_status=");
                        sb.append(filter);

                        if (filter.equals("3")) {
                            b.withName(MapFragment.this.getString(R.string.sensor_list_title_up));
                        } else if (filter.equals("4")) {
                            b.withName(MapFragment.this.getString(R.string.sensor_list_title_warning));
                        } else if (filter.equals("5")) {
                            b.withName(MapFragment.this.getString(R.string.sensor_list_title_down));
                        } else if (filter.equals("7")) {
                            b.withName(MapFragment.this.getString(R.string.sensor_list_title_paused));
                        } else if (filter.equals("10")) {
                            b.withName(MapFragment.this.getString(R.string.sensor_list_title_unusual));
                        } else if (filter.equals("13")) {
                            b.withName(MapFragment.this.getString(R.string.sensor_list_title_down_ack));
                        } else if (filter.equals("14")) {
                            b.withName(MapFragment.this.getString(R.string.sensor_list_title_down_partial));
                        }
                    }

                    b.withFilter(sb.toString());
                    PRTGDroid.getInstance().getNavigationService().navigateTo(3, b.bundle());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // Returning true keeps the WebView from handling key events itself.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false in both overloads lets the WebView follow every link itself;
                // jumps to app screens happen only through onLoadResource.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // Load errors are swallowed by both overloads and no message is shown.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceErrorCompat error) {
            }
        });

        // needed for the options menu
        setHasOptionsMenu(true);

        // First load. The WebView stays hidden behind the progress bar until onPageFinished.
        mWebView.loadUrl(mUrl);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement ContainerListener, because onResume calls mCallback
        // unchecked; any other host fails at attach time with a RuntimeException.
        if (context instanceof ContainerListener) {
            mCallback = (ContainerListener) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + ContainerListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // static maps are only available for PRTG version 14.1.8.1240 and newer
        if (mGlobalAccount.isVersionHighEnough("14.1.8.1240")) {
            inflater.inflate(R.menu.static_map_menu, menu);
            final MenuItem staticMapItem = menu.findItem(R.id.menu_use_static_maps);

            if (staticMapItem != null) {
                staticMapItem.setChecked(mUseStaticMaps);
            }
        }

        // Object history is offered only to admin accounts, while the comments entry is always
        // added.
        if (mGlobalAccount.mIsAdmin) {
            inflater.inflate(R.menu.object_history, menu);
        }

        inflater.inflate(R.menu.object_comments, menu);
    }

    @Override
    public void onDestroyView() {
        // explicitly release the memory held by the webview
        if (mLayout != null) {
            mLayout.removeAllViews();
        }

        if (mWebView != null) {
            mWebView.destroy();
        }

        // Nulling these lets the client callbacks, onPause and onResume see that the view is gone.
        mWebView = null;
        mLayout = null;

        System.gc();

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_object_comments:
                Utilities.sendAnalyticScreen("Comments dialog");
                CommentDialogFragment.newInstance(mGlobalAccount, mMapId)
                        .show(getFragmentManager(), "commentDialogFragment");
                break;

            case R.id.menu_use_static_maps:
                // The new state is the inverse of the item's current check mark. It is written
                // with commit, and reload then builds the URL from the new flag. The item exists
                // only on servers that pass the version check.
                mUseStaticMaps = !item.isChecked();
                item.setChecked(mUseStaticMaps);

                SettingsWrapper.Editor.newEditor(getActivity()).writeBoolean("use_static_maps", mUseStaticMaps).commit();
                reload();
                break;

            case R.id.menu_object_history:
                Utilities.sendAnalyticScreen("Map object history");

                final Bundle args = new ObjectHistoryFragment.Bundler()
                        .withId(mMapId)
                        .withName(mSubtitle)
                        .bundle();

                PRTGDroid.getInstance().getNavigationService().navigateTo(16, args);
                break;
        }

        // Each handled case still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWebView != null) {
            // WebView timers are paused and resumed together with the fragment's lifecycle.
            mWebView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the title on every resume, so returning from another screen shows the map's title
        // and subtitle again.
        mCallback.setActionBarTitle(mTitle, mSubtitle);

        if (mWebView != null) {
            mWebView.resumeTimers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "state", the key onActivityCreated looks for.
        outState.putBundle("state", getState());
    }

    /**
     * Builds MapFragment arguments with the keys getState uses. It sets no "url", so the fragment
     * derives its URL from the id.
     */
    public static class Bundler {
        private final Bundle mBundle = new Bundle();

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler withId(int id) {
            mBundle.putInt("id", id);
            return this;
        }

        public Bundler withSubtitle(String subtitle) {
            mBundle.putString("subtitle", subtitle);
            return this;
        }

        public Bundler withTitle(String title) {
            mBundle.putString("title", title);
            return this;
        }
    }
}
