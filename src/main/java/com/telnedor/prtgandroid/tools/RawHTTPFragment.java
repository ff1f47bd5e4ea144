package com.telnedor.prtgandroid.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.utility.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Tool screen that sends one GET to the entered server and lists the status line, each response
 * header and the body, shown as text or an image, in mResultsLayout.
 */
public class RawHTTPFragment extends ToolsFragment
{
    private static final String TAG = "RawHTTPFragment";

    private LinearLayout mResultsLayout;
    private EditText mPath;

    private ToolsListener mToolsListener;

    private long mTimestampSent;
    private long mTimestampReceived;

    private View mSettingsView;

    private Spinner mProtocolSpinner;
    private Spinner mVersionSpinner;

    /**
     * Kept so cancel() can abort the request still in flight. Each go() replaces it.
     */
    private Call<ResponseBody> mCurrentCall;

    /**
     * Decodes the whole body as one image. The result is null when BitmapFactory cannot decode the
     * stream. The stream is closed here, so the body cannot be read a second time.
     */
    private Bitmap loadBitmap(ResponseBody data)
    {
        Bitmap b;
        InputStream _in = data.byteStream();

        b = BitmapFactory.decodeStream(_in, null, null);

        try {
            _in.close();
        } catch (IOException e) {
            // do nothing
        }

        return b;
    }

    /**
     * Reads the body line by line with the default charset. readLine drops line breaks, so "a\nb"
     * is shown as "ab". A read error becomes the displayed text instead of being thrown.
     */
    private String loadText(ResponseBody data)
    {
        String ret;

        InputStream _in = null;

        try {
            StringBuilder sb = new StringBuilder();
            _in = data.byteStream();

            BufferedReader r = new BufferedReader(new InputStreamReader(_in));
            String line;
            while ((line = r.readLine()) != null)
                sb.append(line);

            ret = sb.toString();
        } catch (Exception e) {
            ret = "ERROR Parsing response: " + e.getMessage();
        } finally {
            if(_in != null) {
                try {
                    _in.close();
                } catch (IOException e) {
                    // do nothing
                }
            }

        }

        return ret;
    }

    private void setResponseImageView(Bitmap data, LinearLayout.LayoutParams llp)
    {
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(data);
        mResultsLayout.addView(imageView, llp);
    }

    private void setResponseTextView(String data, LinearLayout.LayoutParams llp)
    {
        TextView sv = new TextView(getActivity());
        sv.setText(data);
        mResultsLayout.addView(sv, llp);
    }

    private void showError(String message)
    {
        TextView error;
        LinearLayout.LayoutParams llp;

        error = new TextView(getActivity());
        error.setTypeface(null, Typeface.BOLD);
        error.setText(message);

        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, 0, 10);

        mResultsLayout.addView(error, llp);
    }

    /**
     * Adds rows in a fixed order: "code - message" in bold, then one row per header, then the body
     * view below a 10px margin.
     */
    private void showResult(Response<ResponseBody> response)
    {
        TextView responseCode;
        LinearLayout.LayoutParams llp;

        responseCode = new TextView(getActivity());
        responseCode.setTypeface(null, Typeface.BOLD);
        String codeString = String.format(Locale.getDefault(), "%d - %s", response.code(), response.message());
        responseCode.setText(codeString);

        llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, 0, 10);

        mResultsLayout.addView(responseCode, llp);

        for(int i = 0; i < response.headers().size(); i++)
        {
            Pair<String, String> header = new Pair<>(response.headers().name(i), response.headers().value(i));

            LinearLayout hll = new LinearLayout(getActivity());
            hll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView htv1 = new TextView(getActivity());
            htv1.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            htv1.setText(header.first + ":");

            hll.addView(htv1);

            TextView htv2 = new TextView(getActivity());
            htv2.setTypeface(null, Typeface.BOLD);
            htv2.setText(header.second);

            LinearLayout.LayoutParams htv2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            htv2Params.setMargins(10, 0, 0, 0);

            hll.addView(htv2, htv2Params);

            mResultsLayout.addView(hll);
        }

        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayoutParams.setMargins(0, 10, 0, 0);

        String result;
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();

        // Without a media type there is no way to choose between the text and image views, so only
        // a placeholder is shown.
        if(body == null || body.contentType() == null)
        {
            setResponseTextView("[Unknown or missing MIME type]", contentLayoutParams);
            if(body != null)
                body.close();
        }
        else
        {
            MediaType type = body.contentType();
            // Only the prefix of the media type is checked, so "text/html; charset=utf-8" is read
            // as text and "image/png" as a bitmap. Any other type shows just its name.
            if (type.toString().toLowerCase().startsWith("text"))
            {
                result = loadText(body);
                setResponseTextView(result, contentLayoutParams);
            }
            else if (type.toString().toLowerCase().startsWith("image"))
            {
                Bitmap b = loadBitmap(body);
                setResponseImageView(b, contentLayoutParams);
            }
            else
            {
                result = "[MIME Type " + type.toString() + " not displayed.";
                setResponseTextView(result, contentLayoutParams);
                body.close();
            }
        }
    }

    @Override
    public void cancel()
    {
        if(mCurrentCall != null)
            mCurrentCall.cancel();
    }

    @Override
    public void go(String server)
    {
        String baseUrl;

        // Nothing is sent for an empty server. The listener is still told the run finished, so the
        // host is not left waiting.
        if(server == null || server.isEmpty())
        {
            if (mToolsListener != null)
                mToolsListener.finished();
            return;
        }

        int pos;

        // Results from the previous request are cleared before a new one starts.
        mResultsLayout.removeAllViews();

        String protocol = (String)mProtocolSpinner.getSelectedItem();
        String path = mPath.getText().toString();

        String.format("%s://%s/%s", protocol, server, path);

        if(server != null && (server.startsWith("http://") || server.startsWith("https://")))
        {
            pos = server.indexOf("://");

            server = server.substring(pos + 3);
        }

        baseUrl = String.format("%s://%s", protocol, server);
        // Retrofit rejects a base URL that does not end in "/".
        if(!baseUrl.endsWith("/"))
            baseUrl += "/";

        // Only one leading slash is removed, because the service path already starts with "/". For
        // example, "/a" becomes "a", but "//a" keeps one slash.
        if(mPath.getText().length() > 0 && path.startsWith("/"))
            path = path.substring(1);

        // A new client is built for every request, so no connection state carries over between
        // runs.
        OkHttpClient client = new OkHttpClient();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .build();

        RawHTTPService service = retrofit.create(RawHTTPService.class);

        mCurrentCall = service.rawQuery(path);

        // On Android, Retrofit runs these callbacks on the main thread, so they can add views
        // directly. Each path calls finished() exactly once per request, and a cancelled call ends
        // in onFailure.
        mCurrentCall.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                showResult(response);
                mToolsListener.finished();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                String errorMessage = t.getMessage();

                showError(errorMessage);
                mToolsListener.finished();
            }
        });
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful for fragments that use
     * {@link #setRetainInstance(boolean)} to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance.  This is called after {@link #onCreateView}
     * and before {@link #onViewStateRestored(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     *
     * @param context
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement ToolsListener. Attaching to any other context throws at
        // once instead of failing later on a null listener.
        if (context instanceof ToolsListener)
            mToolsListener = (ToolsListener) context;
        else
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + ToolsListener.class.getSimpleName());
    }

    /**
     * Called to have the fragment instantiate its user interface
     * view. This is optional, and non-graphical fragments can return null. This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p>
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root;

        root = inflater.inflate(R.layout.tools_raw_http, container, false);

        // The settings view is inflated without a parent because the host places it. attachView in
        // onResume and detachView in onPause keep it visible only while this screen is resumed.
        mSettingsView = inflater.inflate(R.layout.tools_raw_http_settings, null, false);

        mProtocolSpinner = (Spinner)mSettingsView.findViewById(R.id.protocolSpinner);
        mVersionSpinner = (Spinner)mSettingsView.findViewById(R.id.versionSpinner);

        mResultsLayout = (LinearLayout)root.findViewById(R.id.rawHttpResultsLayout);

        mPath = (EditText)mSettingsView.findViewById(R.id.queryText);

        // The selected protocol entry is used unchanged as the URL scheme in go().
        ArrayAdapter<CharSequence> protocolAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.settings_protocol_array, android.R.layout.simple_spinner_item);
        protocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProtocolSpinner.setAdapter(protocolAdapter);

        ArrayAdapter<CharSequence> versionAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.http_version_array, android.R.layout.simple_spinner_item);
        versionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVersionSpinner.setAdapter(versionAdapter);

        return root;
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Utilities.sendAnalyticScreen("Raw HTTP");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mToolsListener.detachView(mSettingsView);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mToolsListener.attachView(mSettingsView);
        mToolsListener.setButtonText(getResources().getString(R.string.tools_button_raw_http));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getString(R.string.tools_raw_http));
    }
}
