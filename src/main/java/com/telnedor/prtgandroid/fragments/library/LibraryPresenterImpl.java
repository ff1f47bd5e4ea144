/*
 * Loads a library as a flat table from the network, rebuilds it into a tree of LibraryNode
 * objects, and keeps a current node whose children the bound fragment displays. Clicks descend
 * into child nodes or navigate to sensor, sensor-list or probe/group screens; back moves to the
 * parent; refresh reloads with fromCache false and returns to the current node. The state shared
 * across calls is mActiveNode plus the id, name and start position, which onCreate reads and
 * onSaveInstanceState writes back, so a recreated screen reopens the same level.
 */
package com.telnedor.prtgandroid.fragments.library;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telnedor.prtgandroid.PRTGDroid;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.events.ErrorAlertEvent;
import com.telnedor.prtgandroid.fragments.SensorsListFragment;
import com.telnedor.prtgandroid.fragments.probegroup.ProbeGroupFragmentImpl;
import com.telnedor.prtgandroid.fragments.sensor.SensorFragmentImpl;
import com.telnedor.prtgandroid.framework.BasePresenter;
import com.telnedor.prtgandroid.models.LibraryNode;
import com.telnedor.prtgandroid.network.CoreNetwork;

import de.greenrobot.event.EventBus;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LibraryPresenterImpl extends BasePresenter<LibraryFragment> implements LibraryPresenter {
	private static final String TAG = "LibraryPresenterImpl";

	private final CoreNetwork mCoreNetwork;

	private LibraryNode mActiveNode;
	private int mId;
	private String mLibraryName;
	private int mStartDisplayPosition;

	public LibraryPresenterImpl() {
		super();
		mCoreNetwork = PRTGDroid.getInstance().getCoreNetwork();
	}

	private void handleClick(final LibraryNode node) {
		if (node.kind == 0) { // node with children: descend into it
			mActiveNode = node;
			// Descending slides LEFT; onBackPressed uses RIGHT for the reverse.
			setLibrary(LibraryFragment.SWAP_DIRECTION_LEFT);
		} else if (node.kind == 2) { // linked object
			Bundle args = null;

			switch (node.linkedType) {
				case 0 /* sensor list */:
					args = new SensorsListFragment.Bundler()
							.withId(node.liblinkedid)
							.showHeader(true)
							.withName(node.childName)
							.bundle();
					PRTGDroid.getInstance().getNavigationService().navigateWithDelay(3, args);
					break;
				case 1 /* sensor */:
					args = new SensorFragmentImpl.Bundler().withId(node.liblinkedid).bundle();
					PRTGDroid.getInstance().getNavigationService().navigateWithDelay(4, args);
					break;
				case 2 /* probe or group */:
					args = new ProbeGroupFragmentImpl.Bundler()
										.withId(node.liblinkedid)
										.withName(node.childName)
										.withType(1)
										.bundle();
					PRTGDroid.getInstance().getNavigationService().navigateWithDelay(0, args);
					break;
				default:
					break;
			}
		} else if (node.kind == 1) { // object: show its sensors
			final Bundle args = new SensorsListFragment.Bundler()
					.withId(node.objid)
					.showHeader(false)
					.withName(node.name)
					.useLibobjects()
					.bundle();
			PRTGDroid.getInstance().getNavigationService().navigateWithDelay(3, args);
		}
	}

	private void loadLibrary(final boolean fromCache) {
		final String propsA[] = {"objid", "name", "probegroupdevice=treejson", "basetype", "message=textraw", "libkind",
				 "liblinkedid", "upsens=textraw", "downsens=textraw", "downacksens=textraw",
				"partialdownsens=textraw", "warnsens=textraw", "pausedsens=textraw", "unusualsens=textraw"};

		// Requests rows under mId; each row's probegroupdevice array is used below to find its
		// parent.
		final Observable<JsonObject> rxObservable = mCoreNetwork.getTable("library", propsA, mId,
				"&count=*&noraw=0&subcheck=1&filter_basetype=%40ntxt(sensor)", "probegroupdevice", fromCache);

		mRxSubscriptions.add(rxObservable
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(new Func1<JsonObject, LibraryNode>() {
					@Override
					public LibraryNode call(JsonObject jsonObject) {
						// The exception is routed to onError, which posts an error alert.
						if (!jsonObject.has("library")) {
							throw new JsonParseException("Invalid JSON: library not found");
						}

						final JsonArray jsonLibrary = jsonObject.get("library").getAsJsonArray();
						final int count = jsonLibrary.size();
						final SparseArray<LibraryNode> nodes = new SparseArray<>(count);

						// Parents must come earlier in the array than their children, otherwise
						// nodes.get(parentId) returns null and the node gets a null parent; e.g. a
						// path ending in 5, 12 gives parent 5.
						for (int i = 0; i < count; i++) {
							final JsonObject jsonLibraryNode = jsonLibrary.get(i).getAsJsonObject();
							final JsonArray jsonArray2 = jsonLibraryNode.get("probegroupdevice").getAsJsonArray();
							final int parentId = jsonArray2.get(jsonArray2.size() - 2).getAsInt();
							final LibraryNode parent = nodes.get(parentId);
							final LibraryNode currentNode = new LibraryNode(jsonLibraryNode, parent);
							// Keyed by objid so later rows can find this node as their parent; a
							// duplicate objid replaces the earlier entry.
							nodes.put(currentNode.objid, currentNode);
						}

						// Returns the node at the start position (the library id unless a saved
						// position was given); an unknown id yields null, and setLibrary then
						// shows nothing.
						return nodes.get(mStartDisplayPosition);
					}
				})
				.subscribe(new Subscriber<LibraryNode>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						// Errors only post an alert; mActiveNode keeps its previous value.
						EventBus.getDefault().post(new ErrorAlertEvent(e.getMessage()));
					}

					@Override
					public void onNext(LibraryNode rootNode) {
						mActiveNode = rootNode;
						// The screen may have been unbound during the load; bindScreen later
						// displays mActiveNode.
						if (mScreen != null)
							setLibrary(LibraryFragment.SWAP_DIRECTION_NONE);
					}
				}));
	}

	private void setLibrary(final int swapDirection) {
		final LibraryNode node = mActiveNode;

		if (node == null) // No data (we'll be done as soon as data is downloaded and parsed)
			return;

		// The children list is passed as is; the fragment treats null or empty as the empty state.
		mScreen.setItems(node.mChildren, swapDirection);
	}

	@Override
	public void bindScreen(LibraryFragment screen) {
		super.bindScreen(screen);
		mScreen.setTitle(mLibraryName);
		// The first bind loads with fromCache true; later binds, such as after rotation, reuse the
		// tree in memory without a request.
		if (mActiveNode == null)
			loadLibrary(true);
		else
			setLibrary(LibraryFragment.SWAP_DIRECTION_NONE);
	}

	@Override
	public boolean onBackPressed() {
		if (mActiveNode == null)
			return false;
		// At the root the parent is null, so mActiveNode becomes null and false is returned,
		// letting the host handle back.
		mActiveNode = mActiveNode.mParent;
		if (mActiveNode == null)
			return false;
		setLibrary(LibraryFragment.SWAP_DIRECTION_RIGHT);
		return true;
	}

	@Override
	public void onClick(final LibraryNode node) {
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				handleClick(node);
			}
		};
		// handleClick runs 300 ms later on the calling thread's looper, while the fragment's slide
		// animation plays.
		new Handler().postDelayed(task, 300);
	}

	@Override
	public void onCreate(Bundle args) {
		super.onCreate(args);

		// A null bundle and a bundle without "id" both throw, so launches need the fragment's
		// Bundler or saved state.
		if (args == null)
			throw new RuntimeException("Missing OBJECT_ID (null bundle)");
		if (!args.containsKey("id"))
			throw new RuntimeException("Missing OBJECT_ID");

		mId = args.getInt("id");
		mLibraryName = args.getString("name");
		// Without a saved "position", display starts at the library root itself, e.g. id 7 gives
		// position 7.
		mStartDisplayPosition = args.getInt("position", mId);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
	}

	@Override
	public void onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh_button:
				LibraryNode node = mActiveNode;
				if (node != null)
					mStartDisplayPosition = mActiveNode.objid;
				mScreen.startLoading();
				loadLibrary(false);
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putInt("id", mId);
			outState.putString("name", mLibraryName);
			LibraryNode node = mActiveNode;
			// Saves the current level so onCreate restores it as the start position.
			if (node != null)
				outState.putInt("position", node.objid);
		}
	}

	@Override
	public void unbindScreen() {
		super.unbindScreen();
	}
}
