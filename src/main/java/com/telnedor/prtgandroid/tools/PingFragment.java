/*
 * Runs ten single-packet pings to a host through the system ping binary on a background task and
 * shows live results as they arrive. The display has a graph of round-trip times, minimum,
 * maximum, average, packet loss and a progress bar. The background thread copies the process
 * output into a pipe and posts a progress event; on the UI thread, whatever lines are ready are
 * read from the pipe's other end and matched against success and failure patterns from
 * ToolsActivity. go resets the display and starts a run, while cancel and onPause destroy the
 * current process and cancel the task.
 */
package com.telnedor.prtgandroid.tools;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.ToolsActivity;
import com.telnedor.prtgandroid.utility.Utilities;
import com.telnedor.prtgandroid.views.pinggraph.PingGraphView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingFragment extends ToolsFragment {

	/**
	 * Number of pings per run; also the progress bar's maximum.
	 */
	private static final int PING_COUNT = 10;

	private PingGraphView mGraphView;
	private PingTask mTask = null;
	private ProgressBar mProgressBar = null;
	private TextView mMinimum;
	private TextView mMaximum;
	private TextView mAverage;
	private TextView mError;
	private TextView mPacketLoss;

	private ToolsListener mToolsListener;
	/**
	 * Failure lines seen in the current run; reset by go and compared with the task's count to
	 * tell whether any reply was graphed.
	 */
	private int mDroppedCount = 0;
    /**
     * Last shown texts, reapplied in onCreateView so a recreated view shows the previous results.
     */
    private String mMinimumText = "-";
    private String mMaximumText = "-";
    private String mAverageText = "-";
    private String mPacketLossText = "0%";

	@Override
	public void cancel() {
		if (mTask != null) {
			mTask.stop();
		}
	}

	/**
	 * Resets the display, then replaces mTask with a new task, so cancel and onPause act only on
	 * the latest run.
	 */
	@Override
	public void go(String hostname) {
		mGraphView.clear();
		mError.setVisibility(TextView.GONE);
		mProgressBar.setProgress(0);
		mDroppedCount = 0;
		mAverage.setText("-");
		mMinimum.setText("-");
		mMaximum.setText("-");
		mPacketLoss.setText("0%");

		mTask = new PingTask(getActivity());
		mTask.execute(hostname);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof ToolsListener) {
			mToolsListener = (ToolsListener)context;
		} else {
			throw new RuntimeException(this.getClass().getSimpleName() + " must be attached to an Activity that implements " + ToolsListener.class.getSimpleName());
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tools_ping, container, false);

		mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		mProgressBar.setMax(PING_COUNT);
		mProgressBar.setProgress(0);

		mGraphView = (PingGraphView)view.findViewById(R.id.pingPlot);

		mMinimum = (TextView)view.findViewById(R.id.minimumTextView);
		mMaximum = (TextView)view.findViewById(R.id.maximumTextView);
		mAverage = (TextView)view.findViewById(R.id.averageTextView);
		mError = (TextView)view.findViewById(R.id.invalidHostnameError);
		mPacketLoss = (TextView)view.findViewById(R.id.packetLossTextView);

		mAverage.setText(mAverageText);
		mMinimum.setText(mMinimumText);
		mMaximum.setText(mMaximumText);

		mPacketLoss = (TextView)view.findViewById(R.id.packetLossTextView);
		mPacketLoss.setText(mPacketLossText);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTask != null) {
			mTask.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		String title = getResources().getString(R.string.tools_ping);
		((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(title);
		mToolsListener.setButtonText(title);
	}

	@Override
	public void onStart() {
		super.onStart();
		Utilities.sendAnalyticScreen("Ping");
	}

	/**
	 * Each task tracks one run: mCount counts both replies and failures. The minimum starts at
	 * Double.MAX_VALUE so the first reply always sets it, and the maximum starts at 0.
	 */
	public class PingTask extends AsyncTask<String, Void, Integer> {

		static final int OK = 0;
		static final int INVALID_HOST = 1;
		Process mProcess;
		PipedOutputStream mPOut;
		PipedInputStream mPIn;
		LineNumberReader mReader;
		Pattern mPattern;
		Pattern mFailurePattern;

		/**
		 * Callbacks check this before touching views or the listener, so an activity that is gone
		 * only gets a no-op.
		 */
		private WeakReference<Activity> mAppCompatActivityWeakReference;

		private int mCount = 0;
		private double mTimeTotal = 0;
		private double mMinimumValue = Double.MAX_VALUE;
		private double mMaximumValue = 0;


		public PingTask(Activity activity) {
			mAppCompatActivityWeakReference = new WeakReference<>(activity);
		}

		@Override
		public Integer doInBackground(String... params) {

			try {
				// Resolves the name first; an unresolvable host returns INVALID_HOST without
				// starting any process.
				InetAddress.getByName(params[0]);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return INVALID_HOST;
			}

			for (int i = 0; i < PING_COUNT; i++) {
				try {
					// One process per ping lets stop destroy just the current one; stderr is
					// merged so error text also reaches the pipe and the failure pattern.
					mProcess = new ProcessBuilder()
							.command("/system/bin/ping", "-c 1", "-W 1", "-n", params[0])
							.redirectErrorStream(true)
							.start();

					try {

						InputStream in = mProcess.getInputStream();
						OutputStream out = mProcess.getOutputStream();
						byte[] buffer = new byte[1024];

						// forward the ping output to the UI thread through the pipe
						for (int count; (count = in.read(buffer)) != -1; ) {
							// A pipe write blocks while the pipe's buffer is full, until the UI
							// thread reads; each chunk is followed by publishProgress so the
							// reader drains it.
							mPOut.write(buffer, 0, count);
							publishProgress();
						}

						out.close();
						in.close();
					} finally {
						// Destroys the process even when reading throws.
						mProcess.destroy();
						mProcess = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					// An I/O error skips the remaining pings, but the task still returns OK.
					break;
				}

			}

			try {
				// Closing the writing end marks the end of the stream for the reader.
				mPOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return OK;
		}

		/**
		 * mPIn stays null if onPreExecute failed to create the pipe.
		 */
		private void closeInput() {
			if (mPIn == null) {
				return;
			}
			try {
				mPIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
		 * {@link #doInBackground(Object[])} has finished.</p>
		 * <p>
		 * <p>The default implementation simply invokes {@link #onCancelled()} and
		 * ignores the result. If you write your own implementation, do not call
		 * <code>super.onCancelled(result)</code>.</p>
		 *
		 * @param result The result, if any, computed in
		 *               {@link #doInBackground(Object[])}, can be null
		 * @see #cancel(boolean)
		 * @see #isCancelled()
		 */
		@Override
		public void onCancelled(Integer result) {
			// The listener is told the run is over only while the activity still exists.
			closeInput();
			if (mAppCompatActivityWeakReference.get() != null) {
				mToolsListener.finished();
			}
		}

		/**
		 * <p>Runs on the UI thread after {@link #doInBackground}. The
		 * specified result is the value returned by {@link #doInBackground}.</p>
		 * <p>
		 * <p>This method won't be invoked if the task was cancelled.</p>
		 *
		 * @param result The result of the operation computed by {@link #doInBackground}.
		 * @see #onPreExecute
		 * @see #doInBackground
		 * @see #onCancelled(Object)
		 */
		@Override
		public void onPostExecute(Integer result) {
			closeInput();
			if (result == INVALID_HOST) {
				mError.setVisibility(TextView.VISIBLE);
			}

			if (mAppCompatActivityWeakReference.get() != null) {
				// Draws the graph only if at least one reply arrived; for example, 10 failures out
				// of 10 counted skips it.
				if (mDroppedCount != mCount) {
					mGraphView.go();
				}
				mToolsListener.finished();
			}
		}

		/**
		 * <p>Runs on the UI thread before {@link #doInBackground}.</p>
		 *
		 * @see #onPostExecute
		 * @see #doInBackground
		 */
		@Override
		public void onPreExecute() {

			// Patterns and the connected pipe are set up on the UI thread before doInBackground
			// starts writing to mPOut.
			mPattern = Pattern.compile(ToolsActivity.PING_REGEX);
			mFailurePattern = Pattern.compile(ToolsActivity.PING_FAILURE_REGEX);
			mPOut = new PipedOutputStream();
			try {
				mPIn = new PipedInputStream(mPOut);
				mReader = new LineNumberReader(new InputStreamReader(mPIn));
			} catch (IOException e) {
				// If the pipe cannot be connected, the task is cancelled.
				cancel(true);
			}

		}

		/**
		 * <p>Runs on the UI thread after {@link #publishProgress} is invoked.
		 * The specified values are the values passed to {@link #publishProgress}.</p>
		 *
		 * @param values The values indicating progress.
		 * @see #publishProgress
		 * @see #doInBackground
		 */
		@Override
		public void onProgressUpdate(Void... values) {

			if (mAppCompatActivityWeakReference.get() == null) {
				return;
			}

			try {
				// Reads only while data is ready; header, blank and summary lines are skipped.
				while (mReader.ready()) {
					String line = mReader.readLine();
					if (line.isEmpty() || line.startsWith("PING") || line.startsWith("---") || line.startsWith("rtt")) {
						continue;
					}

					Matcher matcher = mPattern.matcher(line);
					Matcher failureMatcher = mFailurePattern.matcher(line);
					// The failure pattern is tried first, so a line matching both counts as a
					// drop.
					if (failureMatcher.find()) {
						mCount++;
						mDroppedCount++;
						// Example: 3 drops out of 4 counted gives 0.75, shown as "75%".
						float droppedRatio = (float)mDroppedCount/(float)mCount;

						mPacketLossText = String.format("%d%%", (int)(droppedRatio*100.0F));
						mPacketLoss.setText(mPacketLossText);
					} else if (matcher.find()) {
						mCount++;
						double time = Double.valueOf(matcher.group(ToolsActivity.PING_REGEX_TIME));

						mGraphView.addPoint(mCount, time);

						mMaximumValue = Math.max(mMaximumValue, time);
						mMinimumValue = Math.min(mMinimumValue, time);
						mTimeTotal += time;

                        // Averages over replies only: a total of 30.0 after 4 counted with 1
                        // dropped shows "10.00".
                        mAverageText = String.format("%.2f", mTimeTotal/(mCount - mDroppedCount));
                        mAverage.setText(mAverageText);

                        mMinimumText = String.valueOf(mMinimumValue);
                        mMinimum.setText(mMinimumText);

                        mMaximumText = String.valueOf(mMaximumValue);
                        mMaximum.setText(mMaximumText);
					}
				}
			} catch (IOException e) {
			}

			// The progress bar advances on every counted ping, whether reply or failure.
			mProgressBar.setProgress(mCount);
		}

		/**
		 * Destroying the current process ends its output stream, so the blocked read returns;
		 * cancel then routes completion to onCancelled instead of onPostExecute.
		 */
		public void stop() {
			if (mProcess != null) {
				mProcess.destroy();
			}
			cancel(true);
		}
	}

}
