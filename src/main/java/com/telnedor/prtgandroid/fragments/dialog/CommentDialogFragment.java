/*
 * Shows the comment of the object with the given id, and lets the user edit it when the account
 * allows. newInstance stores the id as an argument and sets the read URL, post URL and editable
 * flag on fields. onCreate restores these from the saved state or the arguments and inflates the
 * content view that onCreateDialog places in an AlertDialog. getMessage either reuses restored
 * text or fetches XML and extracts the comment with getComment, and showComment then fills the
 * text field. saveComment posts the text and dismisses on success, or calls reenable on failure.
 */
package com.telnedor.prtgandroid.fragments.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.network.CoreAPI;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorThrowable;
import rx.schedulers.Schedulers;

public class CommentDialogFragment extends DialogFragment {
    /**
     * Object id sent with a saved comment. It is -1 until read from the arguments or the saved
     * state.
     */
    private int mObjectId = -1;
    private EditText mCommentsTextView;
    private View mTopView;
    /**
     * Null until onShow looks the buttons up. It stays null in a read-only dialog, which has no
     * buttons.
     */
    private View mPositiveButton = null;
    private View mCancelButton = null;
    /**
     * Text restored from a saved state under "message". When set, getMessage shows it instead of
     * fetching.
     */
    private String mCachedMessage = null;
    /**
     * False when the account is read-only or read-only with acknowledge. The dialog then gets no
     * buttons and the text field takes no input.
     */
    private boolean mEditable = true;
    private String mUrl;
    private String mPostCommentUrl;
    private ProgressBar mSpinner;

    /**
     * Walks the XML with a pull parser and returns the text of the first result element, or null
     * when the document has none. For example, <root><result>Rack 4</result></root> yields "Rack
     * 4".
     */
    private String getComment(String xml) throws IOException, XmlPullParserException {
        String result = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                String name = parser.getName();
                if (name.equals("result")) {
                    return parser.nextText();
                } else if (name.equals("error")) {
                }
                break;
            }

            eventType = parser.next();
        }

        return result;
    }

    /**
     * Loads the message and displays it in the pop-up dialog.
     */
    private void getMessage() {
        if (mCachedMessage == null) {
            PRTGDroid.getInstance()
                    .getCoreNetwork()
                    .getText(mUrl)
                    .subscribeOn(Schedulers.io())
                    .observeOn(
                            AndroidSchedulers.mainThread()
                    )
                    .map(xml -> {
                        try {
                            return getComment(xml);
                        } catch (Exception e) {
                            throw OnErrorThrowable.from(e);
                        }
                    })
                    .subscribe(
                            new Subscriber<String>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // The request can finish after the dialog is gone.
                                    // postFinished needs the activity, so it and dismiss run only
                                    // while the fragment is attached.
                                    if (isAdded()) {
                                        postFinished(e.getMessage());
                                        dismiss();
                                    }
                                }

                                @Override
                                public void onNext(String comment) {
                                    showComment(comment);
                                }
                            }
                    );
        } else {
            // Restored text may hold unsaved edits, so it is shown as it is, without a fetch.
            showComment(mCachedMessage);
        }
    }

    /**
     * Only the id goes into the arguments; the URLs and editable flag are set directly on fields.
     * On a first start onCreate keeps those fields, because its bundle lacks those keys. After
     * recreation the values come back through onSaveInstanceState.
     */
    public static CommentDialogFragment newInstance(Account account, int id) {
        CommentDialogFragment frag = new CommentDialogFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        frag.setArguments(args);

        boolean readonly = account.mReadOnly || account.mReadOnlyAllowAcknowledge;
        frag.setEditable(!readonly);

        // The read URL targets the object's "comments" property. The post URL comes from
        // postEditSettings, and saveComment sends the new text there.
        CoreAPI api = new CoreAPI(account);
        String url = api.getObjectProperty(id, "comments");
        String postUrl = api.postEditSettings();
        frag.setPostCommentUrl(postUrl);
        frag.setUrl(url);

        return frag;
    }

    /**
     * Runs a block on the UI thread for showing either a success or a failure message when the
     * comment has been posted.
     *
     * @param message The message to be shown
     */
    private void postFinished(final String message) {
        // Calls getActivity, so it may run only while the fragment is attached, which the isAdded
        // checks in the callers ensure.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs a block on the UI thread for re-enabling the buttons.
     */
    private void reenable() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSpinner.setVisibility(View.GONE);
                mCommentsTextView.setVisibility(View.VISIBLE);
                if (mEditable) {
                    mPositiveButton.setEnabled(true);
                }
                mCancelButton.setEnabled(true);
            }
        });
    }

    /**
     * Hides the text and locks both buttons while the post is in flight, so the same text cannot
     * be sent twice. The callbacks then either dismiss the dialog or call reenable. It is only
     * reachable in an editable dialog, where both buttons exist.
     */
    private void saveComment(final DialogInterface dialog, String newComment) {
        mSpinner.setVisibility(View.VISIBLE);
        mCommentsTextView.setVisibility(View.GONE);
        mPositiveButton.setEnabled(false);
        mCancelButton.setEnabled(false);

        // The server receives the object id and the new text under the field name comments_.
        List<Pair<String, String>> params = new ArrayList<>(2);
        params.add(Pair.create("id", String.valueOf(mObjectId)));
        params.add(Pair.create("comments_", newComment));
        PRTGDroid.getInstance()
                .getCoreNetwork()
                .post(mPostCommentUrl, params)
                .subscribeOn(Schedulers.io())
                .observeOn(
                        AndroidSchedulers.mainThread()
                ).subscribe(
                new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Ignored once the fragment is detached, since postFinished and reenable
                        // both need the activity.
                        if (!isAdded()) return;
                        postFinished(e.getMessage());
                        reenable();
                    }

                    @Override
                    public void onNext(String s) {
                        if (!isAdded()) return;
                        String message = getResources().getString(R.string.comment_updated);
                        postFinished(message);
                        // The dialog is dismissed only on success, so after a failed save the
                        // user's text stays in the field.
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Adjusts visibility for the views and displays the comment on the dialog.
     *
     * @param txt The comment to show
     */
    private void showComment(String txt) {
        mCommentsTextView.setText(txt);
        mCommentsTextView.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);

        // Still null when restored text is shown from onCreateDialog before the dialog appears. In
        // that case onShow enables the button itself.
        if (mPositiveButton != null) {
            mPositiveButton.setEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not retained: after recreation the fragment is rebuilt and reads its state back from the
        // saved bundle.
        setRetainInstance(false);

        // A saved state takes precedence over the arguments, because it also carries the URLs, the
        // editable flag and the current text.
        Bundle b = (savedInstanceState != null) ? savedInstanceState : getArguments();

        if (b.containsKey("id")) {
            mObjectId = b.getInt("id", -1);
        }

        if (b.containsKey("message")) {
            mCachedMessage = b.getString("message");
        }

        if (b.containsKey("editable")) {
            mEditable = b.getBoolean("editable");
        }

        if (b.containsKey("url")) {
            mUrl = b.getString("url");
        }

        if (b.containsKey("posturl")) {
            mPostCommentUrl = b.getString("posturl");
        }

        LayoutInflater li = requireActivity().getLayoutInflater();
        // Inflated here without a parent, because onCreateDialog hands this view to the
        // AlertDialog builder.
        mTopView = li.inflate(R.layout.comment_dialog, null, false);
        mCommentsTextView = mTopView.findViewById(R.id.commentsEditText);

        if (!mEditable) {
            // TYPE_NULL stops the field from taking typed input in a read-only dialog.
            mCommentsTextView.setInputType(InputType.TYPE_NULL);
        }

        mSpinner = mTopView.findViewById(R.id.progressBar);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.comments);
        builder.setView(mTopView);

        if (mEditable) {
            // The listeners are null here because the real click handler is set on the button in
            // onShow. A listener set on the builder would close the dialog on every click,
            // including one whose save then fails.
            builder.setPositiveButton(R.string.save, null);
            builder.setNegativeButton(R.string.cancel, null);
        }

        final AlertDialog dialog = builder.create();
        if (mEditable) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    mPositiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    // Saving stays off until showComment has filled in the loaded text, which a
                    // restored message has done already.
                    mPositiveButton.setEnabled(mCachedMessage != null);
                    mPositiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveComment(dialog, mCommentsTextView.getText().toString());
                        }
                    });

                    mCancelButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                }
            });
        }

        // Starts loading as the dialog is created. showComment touches only views inflated in
        // onCreate, so it can run before the dialog is shown.
        getMessage();

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every value onCreate reads is written back here, including the field's current text as
        // "message". Edits therefore survive recreation, and the fetch is not repeated.
        savedInstanceState.putInt("id", mObjectId);
        savedInstanceState.putBoolean("editable", mEditable);
        savedInstanceState.putString("url", mUrl);
        savedInstanceState.putString("posturl", mPostCommentUrl);
        if (mCommentsTextView != null) {
            savedInstanceState.putString("message", mCommentsTextView.getText().toString());
        }
    }

    /**
     * Sets if the dialog is editable
     *
     * @param editable True if it should be editable
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    /**
     * Sets the URL that the comments can be posted to
     *
     * @param url The URL
     */
    public void setPostCommentUrl(String url) {
        this.mPostCommentUrl = url;
    }

    /**
     * Sets the URL that the comments can be read from
     *
     * @param url The URL
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }

    /**
     * Builds an argument bundle with the keys onCreate reads. It has no setter for "message", so a
     * fragment started from it always fetches the comment.
     */
    public static class Bundler {
        private final Bundle mBundle;

        public Bundler() {
            mBundle = new Bundle();
        }

        public Bundle bundle() {
            return mBundle;
        }

        public Bundler editable(boolean editable) {
            mBundle.putBoolean("editable", editable);
            return this;
        }

        public Bundler withId(int id) {
            mBundle.putInt("id", id);
            return this;
        }

        public Bundler withPostUrl(String url) {
            mBundle.putString("posturl", url);
            return this;
        }

        public Bundler withUrl(String url) {
            mBundle.putString("url", url);
            return this;
        }
    }
}
