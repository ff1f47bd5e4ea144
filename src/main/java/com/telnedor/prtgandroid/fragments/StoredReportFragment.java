/*
 * Lists the stored reports of the object with id mId, fetched page by page from the
 * "storedreports" table, and downloads a tapped report through the DownloadManager service. The id
 * and subtitle come from the fragment arguments or from the "state" bundle that
 * onSaveInstanceState writes, under the same keys Bundler and getState use. loadData replaces the
 * backing adapter and wraps it in an EndlessAdapter; onClick reads rows from that backing adapter,
 * so loadData must run before any tap. Running a new report, from the menu or the empty view's
 * button, navigates with the current id and name.
 */
package com.telnedor.prtgandroid.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ResetAlarmEvent;
import com.telnedor.prtgandroid.fragments.dialog.CommentDialogFragment;
import com.telnedor.prtgandroid.framework.BackstackListFragment;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.StoredReport;
import com.telnedor.prtgandroid.recyclerview.adapter.EndlessAdapter;
import com.telnedor.prtgandroid.recyclerview.adapter.StoredReportsAdapter;
import com.telnedor.prtgandroid.services.DownloadManager;
import com.telnedor.prtgandroid.utility.Utilities;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class StoredReportFragment extends BackstackListFragment {

	private static final int ACTION_CREATE_DOCUMENT = 20;
	private static final int ACTION_OPEN_DOCUMENT_TREE = 10;
	private ContainerListener mCallback;

	/**
	 * Rebuilt on every loadData call; onClick looks rows up in it by list position, not in the
	 * wrapping EndlessAdapter.
	 */
	StoredReportsAdapter mBackingAdapter;

	/**
	 * Used as the action bar subtitle and as the download description; stays empty unless restored
	 * from a bundle holding "subtitle".
	 */
	private String mName = "";

	private int mId;

	private String mReportFilename = "";
	
	/**
	 * Server-relative href of the last tapped report, taken from the first anchor in its name.
	 */
	private String mLink;

	/**
	 * forceReload is handed to the EndlessAdapter: onActivityCreated passes true, while refresh
	 * and retry pass false. The empty view's button listener is set again on every call.
	 */
	private void loadData(boolean forceReload) {

		View emptyView = getEmptyView();
		if (emptyView != null) {
			Button runReportButton = (Button) emptyView.findViewById(R.id.button);
			if (runReportButton != null) {
				runReportButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						runReport();
					}
				});
			}

		}
				
		// The leading minus asks for the rows sorted by name in descending order.
		final String filter = "&sortby=-name";
		final String[] columns = new String[] { "objid", "name" };
		final String url = mCoreAPI.getTable("storedreports", columns,
				mId, filter);

		mBackingAdapter = new StoredReportsAdapter(this);

		// The anonymous TypeToken keeps the generic Collection<StoredReport> type at runtime, so
		// Gson can deserialize the table rows into StoredReport objects.
		EndlessAdapter<StoredReport> endlessAdapter = new EndlessAdapter<StoredReport>(
				mBackingAdapter, url, "storedreports",
				(PRTGDroid) getActivity().getApplication(), forceReload,
				new TypeToken<Collection<StoredReport>>() {
				}.getType());
		setListAdapter(endlessAdapter);
	}
	

	/**
	 * Passes the same id and name this list shows, so the run screen targets the same object.
	 */
	private void runReport() {
		
		Bundle bundle = new RunReportFragment.Bundler().withId(mId)
				.withName(mName).bundle();		
		
		// 15 is the navigation target for running a report
		PRTGDroid.getInstance().getNavigationService()
				.navigateWithDelay(15, bundle);

	}

	/**
	 * Writes "id" and "subtitle", the keys onActivityCreated reads; each with-method returns the
	 * builder so calls can be chained.
	 */
	public static class Bundler {

		private final Bundle mBundle;

		public Bundler() {
			mBundle = new Bundle();
		}

		public Bundle bundle() {
			return mBundle;
		}

		public Bundler withId(int id) {
			mBundle.putInt("id", id);
			return this;
		}

		public Bundler withName(String name) {
			mBundle.putString("subtitle", name);
			return this;
		}

	}

	@Override
	public Bundle getState() {
		Bundle bundle = new Bundle();
		bundle.putInt("id", mId);
		bundle.putString("subtitle", mName);		
		return bundle;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Saved state wins over the arguments; a missing key leaves mId at 0 or mName at "".
		Bundle bundle = savedInstanceState != null ? savedInstanceState
				.getBundle("state") : getArguments();

		if (bundle != null) {
			if (bundle.containsKey("id"))
				mId = bundle.getInt("id");			
			
			if (bundle.containsKey("subtitle"))
				mName = bundle.getString("subtitle");		
		}		

		// The run-report empty view is installed only when both read-only flags are false;
		// loadData finds its button again through getEmptyView.
		if (!(mGlobalAccount.mReadOnly || mGlobalAccount.mReadOnlyAllowAcknowledge)) {
			// Account is configured not to be read-only
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			View v = layoutInflater.inflate(R.layout.no_stored_reports_view,
					null);			
			View button = v.findViewById(R.id.button);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					runReport();
				}
			});
			setEmptyView(v);
		}

		setHasOptionsMenu(true);
		
		// Loads with forceReload true before the superclass call.
		loadData(true);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// mCallback is used in onResume to set the title, so an activity without ContainerListener
		// fails here instead.
		if (!(activity instanceof ContainerListener)) {
			throw new RuntimeException(getClass().getSimpleName()
					+ " must be attached to an Activity that implements "
					+ ContainerListener.class.getSimpleName());
		}
		mCallback = (ContainerListener) activity;
	}

	@Override
	public void onClick(int position) {
        // Below API 29 both storage permissions are required. If either is missing, both are
        // requested and this tap downloads nothing. A later tap downloads once both are granted.
        // From API 29 the download goes through MediaStore, which needs neither.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
		} else {
			// A report's name holds HTML; its first anchor's href is the download path.
			StoredReport report = (StoredReport) mBackingAdapter.getItem(position);

			Document doc = Jsoup.parse(report.name);
			Element link = doc.select("a").first();

			mLink = link.attr("href");

			try {
				// The file name is the text after the last separator, URL-decoded, e.g.
				// "/reports/My%20Report.pdf" gives "My Report.pdf".
				int start = mLink.lastIndexOf(File.separator);
				mReportFilename = URLDecoder.decode(mLink.substring(start + 1), "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			Intent intent = new Intent(this.getActivity(), DownloadManager.class);
			intent.putExtra("title", "PRTG Report");
			intent.putExtra("description", mName);
			// The URL is the account base URI plus the href, with username and passhash added as
			// query parameters.
			intent.putExtra("url", this.mGlobalAccount.getUri() + mLink + "?username=" + this.mGlobalAccount.mUsername + "&passhash=" + this.mGlobalAccount.mPasshash);

			Utilities.sendAnalyticScreen("Report Downloaded");

			getActivity().startService(intent);
			Toast.makeText(this.getActivity(), R.string.stored_report_download_toast, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Three menus are merged into one: refresh, run report and object comments.
		inflater.inflate(R.menu.refresh, menu);

		inflater.inflate(R.menu.run_report_menu, menu);

		inflater.inflate(R.menu.object_comments, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onLongClick(int position) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled case breaks, and the item still goes on to the superclass handler. Refresh
		// reloads without forcing and posts a ResetAlarmEvent.
		switch (item.getItemId()) {

		case R.id.menu_object_comments:
			Utilities.sendAnalyticScreen("Comments dialog");
			CommentDialogFragment commentsDialog = CommentDialogFragment
					.newInstance(mGlobalAccount, mId);
			commentsDialog.show(getFragmentManager(), "commentDialogFragment");
			break;
		case R.id.menu_refresh_button:
			loadData(false);
			EventBus.getDefault().post(new ResetAlarmEvent());
			break;		
		case R.id.menu_run_report:
			runReport();
			break;
		default:
			// Not one of ours. Perform default menu processing
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set title
		mCallback.setActionBarTitle(getString(R.string.reports), mName);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nested under "state" so onActivityCreated can tell saved state from fragment arguments.
		outState.putBundle("state", getState());
	}

	@Override
	public void retryClicked(boolean silent) {
		super.retryClicked(silent);
		loadData(false);
	}

}
