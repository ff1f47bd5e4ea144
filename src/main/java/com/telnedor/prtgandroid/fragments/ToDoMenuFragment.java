package com.telnedor.prtgandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.adapters.EndlessJSONAdapter;
import com.telnedor.prtgandroid.adapters.TodoListJSONAdapter;
import com.telnedor.prtgandroid.listeners.ContainerListener;
import com.telnedor.prtgandroid.models.Account;
import com.telnedor.prtgandroid.models.ToDoItem;
import com.telnedor.prtgandroid.wrappers.JsonAPI;

import java.util.ArrayList;
import java.util.Collection;

public class ToDoMenuFragment extends BackstackListFragment {

  public static final int TODO_MENU_START = 0;
  public static final int TODO_MENU_ALL_OPEN = 1;
  public static final int TODO_MENU_OPEN_DRILLDOWN = 2;
  public static final int TODO_MENU_REPORT_RELATED = 3;
  public static final int TODO_MENU_AUTO_DISCOVERY_RELATED = 4;
  public static final int TODO_MENU_PROBE_RELATED = 5;
  public static final int TODO_MENU_CLUSTER_RELATED = 6;
  public static final int TODO_MENU_SYSTEM_ERRORS = 7;
  public static final int TODO_MENU_NEW_SOFTWARE = 8;

  /**
   * The mCallback will inform the host activity on ToDo item selection.
   */
  private ContainerListener mCallback;

  private int mMenuType;
  private Account mAccount;

  /*
   * Default constructor
   */
  public ToDoMenuFragment() {
  }

  /**
   * Constructor taking a bundle which contains the requested tag id and the account who owns the
   * todo items.
   *
   * @param settings
   */
  public ToDoMenuFragment(Bundle settings) {
    // Reads the same keys that getState writes; onActivityCreated later overwrites both fields
    // from saved state or arguments when those carry the keys.
    mMenuType = settings.getInt("id");
    mAccount = settings.getParcelable("account");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Nested under "state", the key onActivityCreated reads back.
    outState.putBundle("state", getState());
  }

  @Override
  public Bundle getState() {
    // Packs the menu type and account under "id" and "account", the keys read by the bundle
    // constructor and by onActivityCreated.
    Bundle outState = new Bundle();
    outState.putInt("id", mMenuType);
    outState.putParcelable("account", mAccount);

    return outState;
  }

  /*
   * Container Activity must implement the container listener
   */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    /*
     * Check if the host activity implements the callback interface in the container listener
     */
    try {
      mCallback = (ContainerListener) activity;
    } catch (ClassCastException e) {
      /*
       * Throw an exception if host activity does not implement the container listener
       */
      throw new ClassCastException(activity.toString()
          + " must implement OnSelectedListener");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    ActionBar bar = ((ActionBarActivity) getActivity()).getSupportActionBar();
    bar.setTitle("ToDos");
    switch (mMenuType) {
      case TODO_MENU_ALL_OPEN:
        bar.setSubtitle(R.string.menu_item_all);
        break;
      case TODO_MENU_OPEN_DRILLDOWN:
        bar.setSubtitle(R.string.todo_menu_open_todos);
        break;
      case TODO_MENU_REPORT_RELATED:
        bar.setSubtitle(R.string.todo_menu_report_related);
        break;
      case TODO_MENU_AUTO_DISCOVERY_RELATED:
        bar.setSubtitle(R.string.todo_menu_autodiscovery_related);
        break;
      case TODO_MENU_PROBE_RELATED:
        bar.setSubtitle(R.string.todo_menu_probe_related);
        break;
      case TODO_MENU_CLUSTER_RELATED:
        bar.setSubtitle(R.string.todo_menu_cluster_related);
        break;
      case TODO_MENU_SYSTEM_ERRORS:
        bar.setSubtitle(R.string.todo_menu_system_errors);
        break;
      case TODO_MENU_NEW_SOFTWARE:
        bar.setSubtitle(R.string.todo_menu_new_software_available);
        break;
      default:
        bar.setSubtitle(null);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Bundle args;
    // Saved state takes precedence over the arguments; keys missing from the chosen bundle leave
    // the constructor's values in place.
    if (savedInstanceState != null) {
      args = savedInstanceState.getBundle("state");
    } else {
      args = getArguments();
    }
    if (args != null) {
      if (args.containsKey("id")) {
        mMenuType = args.getInt("id");
      }
      if (args.containsKey("account")) {
        mAccount = args.getParcelable("account");
      }
    }

    if (mMenuType == TODO_MENU_START || mMenuType == TODO_MENU_OPEN_DRILLDOWN) {
      setHasOptionsMenu(false);
      loadMenu();
    } else {
      setHasOptionsMenu(true);
      loadJson();
    }
  }

  /**
   * Initiating the refresh button
   *
   * @param menu
   * @param inflater
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.refresh, menu);

    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * Refresh layout when the refresh button is clicked
   *
   * @param item
   * @return
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_refresh_button) {
      // Builds a new adapter that replaces the current list; the item is still passed on to super.
      loadJson();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Sets the appropriate menu with options depending on the selected menu.
   */
  private void loadMenu() {
    ArrayList<ToDoMenuItem> items = new ArrayList<ToDoMenuItem>();
    switch (mMenuType) {
      case TODO_MENU_ALL_OPEN:
        break;
      case TODO_MENU_START:
        // Build a list of menu items for sub seccies
        items.add(new ToDoMenuItem(TODO_MENU_ALL_OPEN,
            getString(R.string.todo_menu_all_open_todos)));
        items.add(new ToDoMenuItem(TODO_MENU_OPEN_DRILLDOWN,
            getString(R.string.todo_menu_open_todos)));
        break;
      case TODO_MENU_OPEN_DRILLDOWN:
        items.add(new ToDoMenuItem(TODO_MENU_REPORT_RELATED,
            getString(R.string.todo_menu_report_related)));
        items.add(new ToDoMenuItem(TODO_MENU_AUTO_DISCOVERY_RELATED,
            getString(R.string.todo_menu_autodiscovery_related)));
        items.add(new ToDoMenuItem(TODO_MENU_PROBE_RELATED,
            getString(R.string.todo_menu_probe_related)));
        items.add(new ToDoMenuItem(TODO_MENU_CLUSTER_RELATED,
            getString(R.string.todo_menu_cluster_related)));
        items.add(new ToDoMenuItem(TODO_MENU_SYSTEM_ERRORS,
            getString(R.string.todo_menu_system_errors)));
        items.add(new ToDoMenuItem(TODO_MENU_NEW_SOFTWARE,
            getString(R.string.todo_menu_new_software_available)));
        break;
    }

    // ArrayAdapter shows each item's toString, which is its name, in R.id.textView of
    // json_list_item.
    ArrayAdapter<ToDoMenuItem> adapter = new ArrayAdapter<ToDoMenuItem>(getActivity(), R.layout.json_list_item, R.id.textView);
    adapter.addAll(items);
    setListAdapter(adapter);
  }

  /**
   * Loads items from the PRTG server base on user selection
   */
  private void loadJson() {
    String[] columns = {
        "objid",
        "datetime",
        "name",
        "status",
        "priority",
        "message=textraw",};
    String filter = "&filter_active=1&sortby=-datetime";
    switch (mMenuType) {
      case TODO_MENU_ALL_OPEN:
        break;
      case TODO_MENU_REPORT_RELATED:
        filter += "&filter_status=708";
        break;
      case TODO_MENU_AUTO_DISCOVERY_RELATED:
        filter += "&filter_status=805";
        break;
      case TODO_MENU_PROBE_RELATED:
        filter += "&filter_status=701&filter_status=710";
        break;
      case TODO_MENU_CLUSTER_RELATED:
        filter += "&filter_status=713&filter_status=714";
        break;
      case TODO_MENU_SYSTEM_ERRORS:
        filter += "&filter_status=704&filter_status=705&filter_status=707&filter_status=709&filter_status=711";
        break;
      case TODO_MENU_NEW_SOFTWARE:
        filter += "&filter_status=706";
        break;
    }

    String url = JsonAPI.getTable(mAccount, JsonAPI.ContentType.TODOS, columns, -1, filter);
    TodoListJSONAdapter backingAdapter = new TodoListJSONAdapter(getActivity());
    EndlessJSONAdapter adapter = new EndlessJSONAdapter<ToDoItem>(backingAdapter, url, "todos", true, new TypeToken<Collection<ToDoItem>>() {
    }.getType());
    setListAdapter(adapter);
  }

  /**
   * When a menu item in the list is clicked, the selection is passed to the host activity
   *
   * @param l
   * @param v
   * @param position
   * @param id
   */
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    if (mMenuType == TODO_MENU_START || mMenuType == TODO_MENU_OPEN_DRILLDOWN) {
      ToDoMenuItem item = (ToDoMenuItem) getListAdapter().getItem(position);
      Bundle data = new Bundle();
      data.putInt("tag", 3);
      data.putInt("id", item.mId);
      data.putString("name", item.mName);
      mCallback.objectSelected(data);
    }
  }

  /**
   * One submenu entry: the menu type it opens and its label, which toString returns for display by
   * ArrayAdapter.
   */
  private static class ToDoMenuItem {
    private int mId;
    private String mName;

    public ToDoMenuItem(int id, String name) {
      mId = id;
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }
  }
}
