package com.telnedor.prtgandroid.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.ToolsActivity;
import com.telnedor.prtgandroid.events.ResolutionEvent;
import com.telnedor.prtgandroid.services.ResolverService;
import com.telnedor.prtgandroid.tools.adapters.TracerouteAdapter;
import com.telnedor.prtgandroid.utility.Utilities;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traces a route by running the system ping once per TTL, from 1 up to MAX_HOPS, and listing each
 * hop as its output arrives.
 */
public class TracerouteFragment extends ToolsFragment
{
    /**
     * Upper bound on pings per run. The run stops earlier once the destination itself answers.
     */
    private static final int MAX_HOPS = 30;

    private ToolsListener mToolsListener;

    private View mLoadingView;

    private ListView mListView;
    private TracerouteAdapter mAdapter;

    /**
     * Set on the main thread once the target replies. The background loop checks it before each
     * new TTL.
     */
    private boolean mFinished;
    /**
     * True from go() until the task ends. cancel() only stops the task while this is set.
     */
    private boolean mRunning = false;

    private TracerouteTask mTask = null;

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Utilities.sendAnalyticScreen("Traceroute");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops any running trace when the screen is left. Unregistering matches the register call
        // in onResume, so no lookup results arrive while paused.
        if(mTask != null)
            mTask.stop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        String actionTitle = getResources().getString(R.string.tools_traceroute);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(actionTitle);
        mToolsListener.setButtonText(actionTitle);

        // Reverse lookups started in addHop come back as ResolutionEvent.
        EventBus.getDefault().register(this, ResolutionEvent.class);
    }

    /**
     * Called to have the fragment instantiate its user interface
     * view. This is optional, and non-graphical fragments can return null. This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p/>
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
        View root = inflater.inflate(R.layout.tools_traceroute, container, false);

        mListView = (ListView) root.findViewById(R.id.listView);

        mAdapter = new TracerouteAdapter(getActivity());

        mLoadingView = inflater.inflate(R.layout.endless_list_placeholder, null, false);

        return root;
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

        if (context instanceof ToolsListener)
            mToolsListener = (ToolsListener) context;
        else
            throw new RuntimeException(getClass().getSimpleName() + " must be attached to an Activity that implements " + ToolsListener.class.getSimpleName());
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

        if(savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("hops"))
            {
                ArrayList<TracerouteAdapter.TracerouteItem> items = savedInstanceState.getParcelableArrayList("hops");
                mAdapter.setItems(items);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The hop list is saved so that onActivityCreated can restore it after re-creation.
        outState.putParcelableArrayList("hops", mAdapter.getItems());
    }

    @Override
    public void cancel()
    {
        if(mRunning)
            mTask.stop();

        mListView.removeFooterView(mLoadingView);
    }

    /**
     * The footer is added before setAdapter because older ListView versions reject footers added
     * after an adapter is set.
     */
    @Override
    public void go(String server)
    {
        mAdapter.clearItems();

        mListView.addFooterView(mLoadingView);
        mListView.setAdapter(mAdapter);

        mFinished = false;
        mRunning = true;

        mTask = new TracerouteTask();
        mTask.execute(server);
    }

    /**
     * An empty address marks a hop that timed out, so no lookup is started for it. The lookup is
     * tagged with the hop number so its reply can find the matching row.
     */
    private void addHop(int number, String item, String address, boolean resolve)
    {
        mAdapter.addItem(new TracerouteAdapter.TracerouteItem(number, item, address, resolve));
        if(!address.isEmpty())
        {
            Intent intent = new Intent(getActivity(), ResolverService.class);
            intent.putExtra("server", address);
            intent.putExtra("userTag", String.valueOf(number));
            getActivity().startService(intent);
        }
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    /**
     * userTag carries the hop number set in addHop. Only the row that changed is redrawn when
     * possible; otherwise the whole list is refreshed.
     */
    public void onEventMainThread(ResolutionEvent event)
    {
        int tag = Integer.valueOf(event.userTag);
        int toBeUpdatedIndex = mAdapter.setHostname(tag, event.reverseResult);

        if(toBeUpdatedIndex > 0)
        {
            int first = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(toBeUpdatedIndex - first);
            mAdapter.getView(toBeUpdatedIndex, v, mListView);
        }
        else
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Pings run in the background. Their output is copied into a pipe and parsed on the main
     * thread in onProgressUpdate, which is the only place hops are added.
     */
    public class TracerouteTask extends AsyncTask<String, Void, Void>
    {

        Process process;

        Pattern pattern;
        Pattern failurePattern;
        Pattern pingPattern;

        PipedOutputStream pOut;
        PipedInputStream pIn;
        LineNumberReader reader;

        private int mCount = 0;
        private String mIP;

        /**
         * Destroying the current ping unblocks its read so the loop can see the cancellation.
         */
        public void stop()
        {
            if(process != null)
                process.destroy();

            cancel(true);
        }

        @Override
        public Void doInBackground(String... strings)
        {

            try
            {
                // The target is resolved once so each reply address can be compared with mIP. An
                // unknown host ends the task with no hops.
                InetAddress address = InetAddress.getByName(strings[0]);
                mIP = address.getHostAddress();
            }

            catch (UnknownHostException e)
            {
                e.printStackTrace();
                return null;
            }

            for(int ttl = 1; ttl <= MAX_HOPS; ttl++)
            {
                if(mFinished)
                    break;

                if(isCancelled())
                    break;

                try
                {
                    ProcessBuilder builder = new ProcessBuilder();

                    String command = "/system/bin/ping";
                    String arg1 = "-c 1"; // only one ping
                    String arg2 = "-W 5"; // wait for 5 seconds for answer
                    String arg3 = "-n"; // numeric output only, no DNS lookups
                    String arg4 = "-t " + String.valueOf(ttl); // set TTL for this hop

                    builder.command(command, arg1, arg2, arg3, arg4, strings[0]);
                    // Stderr is merged so that error output goes through the same parser as normal
                    // replies.
                    builder.redirectErrorStream(true);

                    process = builder.start();

                    try
                    {
                        InputStream pingManpageIn = process.getInputStream();
                        OutputStream out = process.getOutputStream();

                        byte[] buffer = new byte[1024];

                        int length;

                        // Each chunk is copied into the pipe and the main thread is signalled. One
                        // chunk may hold part of a line or several lines.
                        while((length = pingManpageIn.read(buffer)) != -1)
                        {
                            pOut.write(buffer, 0, length);
                            publishProgress();
                        }

                        out.close();
                        pingManpageIn.close();
                    }

                    finally
                    {
                        // Cleared after every hop, so stop() only ever kills the ping that is
                        // currently running.
                        process.destroy();
                        process = null;
                    }
                }

                catch (IOException e)
                {
                    e.printStackTrace();
                    // An I/O error ends the whole trace, not just this hop.
                    break;
                }
            }

            try
            {
                pOut.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        private void closeInput()
        {
            if (pIn == null)
                return;
            try
            {
                pIn.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute()
        {
            pattern = Pattern.compile(ToolsActivity.TRACEROUTE_REGEX);
            failurePattern = Pattern.compile(ToolsActivity.TRACEROUTE_FAILURE_REGEX);
            pingPattern = Pattern.compile(ToolsActivity.PING_REGEX);

            // The pipe is created on the main thread before doInBackground runs. If it cannot be
            // built, the task is cancelled before it starts.
            pOut = new PipedOutputStream();

            try {
                pIn = new PipedInputStream(pOut);
                reader = new LineNumberReader(new InputStreamReader(pIn));

            } catch (IOException e) {
                cancel(true);
            }
        }

        @Override
        public void onPostExecute(Void result)
        {
            closeInput();
            // A normal end removes the footer here; a cancelled run removes it in onCancelled.
            mRunning = false;
            mToolsListener.finished();
            mListView.removeFooterView(mLoadingView);
        }

        @Override
        public void onCancelled(Void result)
        {
            closeInput();
            mRunning = false;
            mToolsListener.finished();
            mListView.removeFooterView(mLoadingView);
        }

        @Override
        public void onProgressUpdate(Void... values)
        {
            // Drains every line that is ready, since one progress call may follow several chunks.
            String line;
            try {
                while (reader.ready())
                {

                    line = reader.readLine();

                    // Ping's header, statistics and summary lines carry no hop.
                    if (line.isEmpty() || line.startsWith("PING") || line.startsWith("ping") || line.startsWith("---") || line.startsWith("rtt"))
                        continue;

                    if (mFinished)
                        return;

                    Matcher matcher = pattern.matcher(line);
                    Matcher failureMatcher = failurePattern.matcher(line);
                    Matcher pingMatcher = pingPattern.matcher(line);

                    // The order matters: a timeout is checked first, then a router reply, then a
                    // reply from the target.
                    if (failureMatcher.find())
                    {
                        mCount++;
                        addHop(mCount, "*", "", false);
                    }

                    else if (matcher.find())
                    {
                        mCount++;
                        String address = matcher.group(ToolsActivity.TRACEROUTE_REGEX_IP);
                        addHop(mCount, address, address, true);
                        // Reaching a hop whose address is the target IP ends the trace.
                        if (address.equals(mIP))
                            mFinished = true;
                    }

                    else if(pingMatcher.find()) // a regular ping reply means the destination was reached
                    {
                        mCount++;
                        String address = pingMatcher.group(ToolsActivity.PING_REGEX_IP);
                        addHop(mCount, address, address, true);
                        mFinished = true;
                    }
                }
            } catch (IOException | NullPointerException e) {
                // do nothing
            }
        }
    }
}
