/*
 * Robolectric tests that drive the ticket screens of PRTGDroidActivity against a MonitoringServer,
 * whose JSON world the tests both read to check results and edit to set up cases. The public
 * static helpers open the ticket list for an account, read the laid-out rows, find and tap views
 * or action-mode items, and look up or add tickets in the world; other test classes can reuse
 * them. Each test gets a fresh server in setUp, and tearDown stops it and resets Harness so no
 * state carries over. Every write to the world is done while holding the world object's lock.
 */
package com.telnedor.prtgandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.adapters.NavigationDrawerAdapter;
import com.telnedor.prtgandroid.adapters.TicketUsersAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.MonitoringServer;

/** The drawer's Tickets: the list with its filters, sorting and paging, the ticket details and the actions on several tickets. */
@RunWith(RobolectricTestRunner.class)
public class TicketListFragmentTest {
    /**
     * Subjects of the two tickets the tests expect in the server's world: admin's own list shows
     * only T1, and adding the Administrators group to the filter brings in T2.
     */
    public static final String T1 = "HTTP on web01 is down", T2 = "Replace disk in db01";
    private MonitoringServer server;
    /**
     * Set by each test and read by details() and history(), which have no activity parameter.
     */
    private PRTGDroidActivity activity;

    @Before
    public void setUp() {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /** The launcher with an account of the user, its first sync done, and the drawer's Tickets chosen. */
    public static PRTGDroidActivity openTickets(MonitoringServer server, String user) {
        // Adds the account before the activity starts, so the launch already has an account to
        // sync.
        Harness.addAccount(server, user);
        PRTGDroidActivity activity = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        // Waiting for the Logs drawer entry makes sure the drawer list is filled before
        // Harness.drawer taps the Tickets entry.
        Harness.settle(() -> drawerItems(activity).contains(activity.getString(R.string.logs)));
        Harness.drawer(activity, R.id.navdrawer_tickets);
        Harness.settle(() -> activity.findViewById(R.id.ticketListView) != null);
        return activity;
    }

    /**
     * Returns the drawer's item titles, or an empty list while the drawer has no adapter, because
     * the loop condition checks the adapter on every step.
     */
    static List<String> drawerItems(PRTGDroidActivity activity) {
        ListView items = activity.findViewById(R.id.left_drawer);
        List<String> out = new ArrayList<>();
        for (int i = 0; items.getAdapter() != null && i < items.getAdapter().getCount(); i++)
            out.add(((NavigationDrawerAdapter.NavigationDrawerItem) items.getAdapter().getItem(i)).title);
        return out;
    }

    /** The subjects the ticket list shows, all pages laid out; null while a page loads. */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.ticketListView);
        List<String> out = new ArrayList<>();
        // Null means not ready yet: the list view or its adapter does not exist so far.
        if (list == null || list.getAdapter() == null) return null;
        // A hidden list counts as no rows, so expectRows with no subjects matches the empty state.
        if (list.getVisibility() != View.VISIBLE) return out;
        // A 480 by 20000 pixel layout makes the RecyclerView bind every row, not just a screenful;
        // without it, off-screen positions would have no view holder and rows would keep returning
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A missing holder or the endless adapter's placeholder item means a page is still
            // loading, so the whole result is null rather than a partial list.
            if (holder == null || list.getAdapter().getItemViewType(i) == R.id.endless_adapter_placeholder) return null;
            out.add(((TextView) holder.itemView.findViewById(R.id.messageTextView)).getText().toString());
        }
        return out;
    }

    public static void expectRows(Activity activity, String... subjects) {
        try {
            // If settle gives up with an AssertionError, assertEquals checks again so the failure
            // shows the expected and actual lists side by side.
            Harness.settle(() -> List.of(subjects).equals(rows(activity)));
        } catch (AssertionError e) {
            assertEquals(List.of(subjects), rows(activity));
        }
    }

    public static View row(Activity activity, int position) {
        // Called only for its layout side effect, which binds the holder that the next line reads;
        // a position with no holder gives a NullPointerException.
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.ticketListView)).findViewHolderForAdapterPosition(position).itemView;
    }

    public static JsonObject ticket(MonitoringServer server, int id) {
        // Linear scan of the world's tickets by id; no match throws an AssertionError naming the
        // id.
        for (var t : server.world().getAsJsonArray("tickets"))
            if (t.getAsJsonObject().get("id").getAsInt() == id) return t.getAsJsonObject();
        throw new AssertionError("no ticket " + id);
    }

    public static JsonObject lastChange(MonitoringServer server, int id) {
        JsonArray history = ticket(server, id).getAsJsonArray("history");
        // Takes the newest entry, which is the last one in the history array; an empty history
        // would make get(-1) throw.
        return history.get(history.size() - 1).getAsJsonObject();
    }

    /** Taps the filter summary: the filter sheet slides in, or out (and the list reloads). */
    public static void filterSheet(Activity activity) {
        ((View) activity.findViewById(R.id.typeTextView).getParent()).performClick();
        // Two seconds of main-looper time let the sheet's slide and any list reload run before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the shown item of the action mode's bar. */
    public static void clickActionMode(Activity activity, int id) {
        View decor = activity.getWindow().getDecorView();
        // Only an ActionMenuItemView that is shown on the bar and has the given id qualifies; the
        // view is searched again after settle because the condition lambda does not return it.
        Harness.settle(() -> find(decor, v -> v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id && v.isShown()) != null);
        find(decor, v -> v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id && v.isShown()).performClick();
    }

    /**
     * Depth-first search that tests the root first and then each child in order, returning the
     * first match or null when none is found.
     */
    public static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the user or group of that name in a list of TicketUsersAdapter. */
    public static void pick(StickyListHeadersListView users, String name) {
        // No loop exit after a match, so every item with that name is tapped; the position doubles
        // as the item id passed to performItemClick.
        for (int i = 0; i < users.getAdapter().getCount(); i++)
            if (name.equals(((TicketUsersAdapter.TicketUserItem) users.getAdapter().getItem(i)).name)) users.getWrappedList().performItemClick(null, i, i);
    }

    @Test
    public void usersTheServerRefusesLeaveTheAddButtonToTryAgain() {
        activity = openTickets(server, "admin");
        expectRows(activity, T1);
        // Changing admin's password after the first load makes the server refuse the users request
        // that the Add button starts.
        synchronized (server.world()) {
            server.world().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed");
        }
        filterSheet(activity);
        activity.findViewById(R.id.addUserButton).performClick();
        // Once the progress bar is gone, the button must be visible again so the user can retry.
        Harness.settle(() -> activity.findViewById(R.id.userListProgressbar).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addUserButton).getVisibility());
    }

    @Test
    public void theListShowsOwnTicketsFilteredByStatusAndUserAndSorted() {
        activity = openTickets(server, "admin");
        expectRows(activity, T1);
        // The default filter is the user's own tickets, and the summary names them with the
        // ticket_user_me string.
        assertTrue(Harness.screenText(activity).contains(activity.getString(R.string.ticket_user_me)));

        filterSheet(activity);
        activity.findViewById(R.id.addUserButton).performClick();
        Harness.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        StickyListHeadersListView users = (StickyListHeadersListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof StickyListHeadersListView);
        // Adding the group Administrators widens the list to T2; the summary then uses the plural
        // form for one entry.
        pick(users, "Administrators");
        filterSheet(activity);
        expectRows(activity, T1, T2);
        assertTrue(Harness.screenText(activity).contains(activity.getResources().getQuantityString(R.plurals.ticket_multiple_user_summary, 1, 1)));

        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sort choice is tapped by its enum ordinal, which relies on the dialog listing the
        // SortItems in declaration order.
        sort.getListView().performItemClick(null, TicketListFragment.SortItems.TICKET_ID_UP.ordinal(), 0);
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // TICKET_ID_UP reverses the default order of T1 before T2.
        expectRows(activity, T2, T1);

        filterSheet(activity);
        activity.findViewById(R.id.typeTodoRadioButton).performClick();
        filterSheet(activity);
        expectRows(activity, T1);
        filterSheet(activity);
        activity.findViewById(R.id.typeAllRadioButton).performClick();
        activity.findViewById(R.id.statusResolvedRadioButton).performClick();
        filterSheet(activity);
        expectRows(activity, T2);
        assertTrue(Harness.screenText(activity).contains(activity.getString(R.string.filter_status_resolved)));
    }

    @Test
    public void anActionTheServerRefusesShowsItsError() {
        activity = openTickets(server, "admin");
        expectRows(activity, T1);
        row(activity, 0).performLongClick();
        Harness.pick(activity.getString(R.string.resolve));
        synchronized (server.world()) {
            // Removing the first ticket after the action is chosen but before it is sent makes the
            // server reject the request.
            server.world().getAsJsonArray("tickets").remove(0);
        }
        Harness.answer("Fixed");
        Harness.settle(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        // The error dialog shows the HTTP status line the server answered with.
        assertEquals("400 Bad Request", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The list still shows T1 after the failure.
        expectRows(activity, T1);
    }

    /** Adds a ticket to the server's world: open, assigned to the user, last changed at the time. */
    public static void addTicket(MonitoringServer server, int id, String subject, int user, String changed) {
        // Builds one ticket with a single history entry, so lastChange always finds an entry for
        // it; status 1 is the open state this helper promises.
        JsonObject t = new JsonObject(), h = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("subject", subject);
        t.addProperty("tickettype", 3);
        t.addProperty("status", 1);
        t.addProperty("priority", 3);
        t.addProperty("user", user);
        t.addProperty("objid", 40);
        h.addProperty("datetime", changed);
        h.addProperty("user", user);
        h.addProperty("by", 100);
        t.add("history", new JsonArray());
        t.getAsJsonArray("history").add(h);
        // The world's ticket array is shared with the running server, so the write holds the
        // world's lock.
        synchronized (server.world()) {
            server.world().getAsJsonArray("tickets").add(t);
        }
    }

    @Test
    public void theListLoadsTicketsPageByPage() {
        List<String> expected = new ArrayList<>(List.of(T1));
        // Counting down from 24 adds Ticket 24 first, and expected becomes T1, Ticket 24 down to
        // Ticket 0: 26 rows, newest change first.
        for (int i = 24; i >= 0; i--) {
            // The minute is 10 + i, so Ticket 0 is changed at 08:10 and Ticket 24 at 08:34.
            addTicket(server, 10 + i, "Ticket " + i, 100, String.format("2024-05-01 08:%02d:00", 10 + i));
            expected.add("Ticket " + i);
        }
        activity = openTickets(server, "admin");
        RecyclerView list = activity.findViewById(R.id.ticketListView);
        // The first load stops at 21 adapter items, checked before rows() lays out the whole list,
        // which brings the rest into view.
        Harness.settle(() -> list.getAdapter().getItemCount() == 21 && list.findViewHolderForAdapterPosition(0) != null);
        expectRows(activity, expected.toArray(new String[0]));
    }

    @Test
    public void aReadOnlyAccountIsNotOfferedTickets() {
        Harness.addAccount(server, "viewer");
        // This first launch only serves the first sync, which runServices completes.
        Robolectric.buildActivity(PRTGDroidActivity.class).setup();
        Harness.runServices(); // the first sync stores what the server says of the user
        // A second launch reads the stored rights of the read-only account.
        activity = Robolectric.buildActivity(PRTGDroidActivity.class).setup().get();
        // Logs must be in the drawer, proving it is filled, while Tickets is absent.
        Harness.settle(() -> drawerItems(activity).contains(activity.getString(R.string.logs)) && !drawerItems(activity).contains(activity.getString(R.string.tickets)));
    }

    @Test
    public void theDetailsShowTheTicketAndItsHistoryAndActOnIt() {
        activity = openTickets(server, "admin");
        expectRows(activity, T1);
        row(activity, 0).performClick();
        // The history is loaded once the opening message "Sensor went down" is laid out.
        Harness.settle(() -> details().contains("Sensor went down"));
        String screen = details();
        // Each expected text is checked against the full screen, which is used as the failure
        // message.
        for (String shown : new String[]{T1, "ToDo", "admin", "HTTP", history(R.string.ticket_history_action_opened)}) assertTrue(screen, screen.contains(shown));

        // The same button resolves the open ticket here, giving status 2 with action 3 in the
        // history, and then reopens it, giving status 1.
        activity.findViewById(R.id.fab).performClick();
        Harness.answer("Restarted the service");
        Harness.settle(() -> details().contains("Restarted the service"));
        assertEquals(2, ticket(server, 1).get("status").getAsInt());
        assertEquals(3, lastChange(server, 1).get("action").getAsInt());
        assertTrue(details().contains(history(R.string.ticket_history_action_resolved)));

        activity.findViewById(R.id.fab).performClick();
        Harness.answer("Still down");
        Harness.settle(() -> details().contains("Still down"));
        assertEquals(1, ticket(server, 1).get("status").getAsInt());

        // Closing from the menu sets status 3 and adds a closed history line.
        shadowOf(activity).clickMenuItem(R.id.menu_ticket_close);
        Harness.answer("Duplicate");
        Harness.settle(() -> details().contains("Duplicate"));
        assertEquals(3, ticket(server, 1).get("status").getAsInt());
        assertTrue(details().contains(history(R.string.ticket_history_action_closed)));

        RatingBar priority = activity.findViewById(R.id.priorityRatingBar);
        // One DPAD_RIGHT key press on the rating bar must leave the server's priority at 5; settle
        // also waits for the bar to be visible again.
        priority.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Harness.settle(() -> ticket(server, 1).get("priority").getAsInt() == 5 && priority.getVisibility() == View.VISIBLE);
        assertEquals(5f, priority.getRating(), 0);

        shadowOf(activity).clickMenuItem(R.id.menu_ticket_edit);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog starts with the current subject filled in.
        assertEquals(T1, ((EditText) edit.findViewById(R.id.subjectEditText)).getText().toString());
        ((EditText) edit.findViewById(R.id.subjectEditText)).setText("Web server down");
        ((EditText) edit.findViewById(R.id.messageEditText)).setText("Moved to web02");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle(() -> details().contains("Moved to web02"));
        assertEquals("Web server down", ticket(server, 1).get("subject").getAsString());
        assertTrue(details().contains("Web server down"));

        activity.onBackPressed();
        // Back shows the cached page with the old subject, and only the refresh fetches the new
        // subject and priority.
        expectRows(activity, T1); // the list's pages stay cached for a minute, until refreshed
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_button);
        expectRows(activity, "Web server down");
        assertEquals(5f, ((RatingBar) row(activity, 0).findViewById(R.id.priorityRatingBar)).getRating(), 0);
    }

    /** What the ticket details show, with the whole history laid out. */
    private String details() {
        View history = activity.findViewById(R.id.listView);
        if (history == null) return "";
        history.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        history.layout(0, 0, 480, 20000);
        return Harness.screenText(activity);
    }

    /**
     * Builds the expected history line for an action string done by admin.
     */
    private String history(int action) {
        return activity.getString(R.string.ticket_history_action_description, activity.getString(action), "admin");
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp") // wide enough for the action mode's buttons
    public void severalTicketsAreResolvedAndReopenedAtOnceAndOneIsClosed() {
        String t3 = "Check the backup job";
        // A third own ticket, so that the action mode has two rows to select.
        addTicket(server, 3, t3, 100, "2024-05-01 10:00:00");
        activity = openTickets(server, "admin");
        expectRows(activity, T1, t3);
        filterSheet(activity);
        // With the Open status filter on, resolved tickets drop out of the list, which is why the
        // list empties after the resolve.
        activity.findViewById(R.id.statusOpenRadioButton).performClick();
        filterSheet(activity);
        expectRows(activity, T1, t3);

        row(activity, 0).performLongClick();
        // Long-pressing row 0 and then tapping row 1 selects both, which the subtitle count of 2
        // confirms.
        row(activity, 1).performClick();
        Harness.settle(() -> Harness.screenText(activity).contains(activity.getResources().getQuantityString(R.plurals.ticket_action_mode_subtitle, 2, 2)));
        clickActionMode(activity, R.id.menu_ticket_resolve);
        Harness.answer("Fixed both");
        expectRows(activity);
        assertTrue(Harness.screenText(activity).contains("No tickets"));
        // Both tickets get status 2 and the same message as their newest history entry.
        for (int id : new int[]{1, 3}) {
            assertEquals(2, ticket(server, id).get("status").getAsInt());
            assertEquals("Fixed both", lastChange(server, id).get("content").getAsString());
        }

        filterSheet(activity);
        activity.findViewById(R.id.statusResolvedRadioButton).performClick();
        filterSheet(activity);
        expectRows(activity, T1, t3);
        row(activity, 0).performLongClick();
        row(activity, 1).performClick();
        clickActionMode(activity, R.id.menu_ticket_reopen);
        Harness.answer("Not fixed");
        expectRows(activity);
        // Reopen sets both tickets back to status 1, and the Resolved filter then leaves the list
        // empty.
        assertEquals(1, ticket(server, 1).get("status").getAsInt());
        assertEquals(1, ticket(server, 3).get("status").getAsInt());

        filterSheet(activity);
        activity.findViewById(R.id.statusAllRadioButton).performClick();
        filterSheet(activity);
        expectRows(activity, T1, t3);
        // Row 1 is t3, so picking Close from its long-press menu closes only ticket 3 and leaves
        // ticket 1 at status 1.
        row(activity, 1).performLongClick();
        Harness.pick(activity.getString(R.string.close));
        Harness.answer("Not needed");
        Harness.settle(() -> ticket(server, 3).get("status").getAsInt() == 3);
        assertEquals(1, ticket(server, 1).get("status").getAsInt());
        assertEquals("Not needed", lastChange(server, 3).get("content").getAsString());
    }
}
