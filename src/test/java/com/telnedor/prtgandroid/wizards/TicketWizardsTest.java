/*
 * Tests the two wizards started from the ticket list for a result: adding a ticket, and assigning
 * selected tickets to a user or group. setUp opens admin's ticket list against a MonitoringServer
 * and checks that it shows T1. A menu or action-mode click there queues a start for result, which
 * startWizard turns into a WizardActivity. Toolbar buttons are tapped through their laid-out
 * views, and finished hands RESULT_OK back to the list. The tests then read the server's ticket
 * records to check what the wizard sent.
 */
package com.telnedor.prtgandroid.wizards;

import static com.telnedor.prtgandroid.fragments.TicketListFragmentTest.T1;
import static com.telnedor.prtgandroid.fragments.TicketListFragmentTest.expectRows;
import static com.telnedor.prtgandroid.fragments.TicketListFragmentTest.find;
import static com.telnedor.prtgandroid.fragments.TicketListFragmentTest.lastChange;
import static com.telnedor.prtgandroid.fragments.TicketListFragmentTest.pick;
import static com.telnedor.prtgandroid.fragments.TicketListFragmentTest.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.telnedor.prtgandroid.Harness;
import com.telnedor.prtgandroid.R;
import com.telnedor.prtgandroid.activities.PRTGDroidActivity;
import com.telnedor.prtgandroid.fragments.TicketListFragmentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.MonitoringServer;

/** The add-ticket and assign-ticket wizards, started from the ticket list. */
@RunWith(RobolectricTestRunner.class)
public class TicketWizardsTest {
    private MonitoringServer server;
    private PRTGDroidActivity list;
    /**
     * Set by startWizard, and used by finished to deliver the result for the same intent that
     * started the wizard.
     */
    private ShadowActivity.IntentForResult started;
    private WizardActivity wizard;

    @Before
    public void setUp() {
        server = Harness.server();
        list = TicketListFragmentTest.openTickets(server, "admin");
        expectRows(list, T1);
    }

    @After
    public void tearDown() {
        server.stop();
        Harness.reset();
    }

    /** Starts the wizard the list asked for and waits for its users and groups. */
    private StickyListHeadersListView startWizard() {
        // Takes the queued request, so every startWizard call needs one new start from the list.
        started = shadowOf(list).getNextStartedActivityForResult();
        wizard = Robolectric.buildActivity(WizardActivity.class, started.intent).setup().get();
        StickyListHeadersListView users = wizard.findViewById(R.id.usersList);
        // The users list gets an adapter and becomes visible once users and groups have loaded.
        Harness.settle(() -> users.getAdapter() != null && users.getVisibility() == View.VISIBLE);
        return users;
    }

    private MenuItem button(int id) {
        // The condition is always true, so settle only lets pending work run before the toolbar
        // menu is read.
        Harness.settle(() -> true);
        return ((Toolbar) wizard.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps the toolbar's button as a user would (a disabled one does nothing), then lets the started services run. */
    private void tap(int id) {
        Harness.settle(() -> true);
        // Clicks the ActionMenuItemView that shows this item id. Unlike calls on the MenuItem,
        // this goes through the view's enabled state.
        find(wizard.getWindow().getDecorView(), v -> v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id).performClick();
        Harness.settle(() -> true);
    }

    private void finished() {
        Harness.settle(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // Passes the result to the list as the system would, keyed on the original request intent.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void aNewTicketGetsAnAssigneeASubjectAPriorityAndAComment() {
        shadowOf(list).clickMenuItem(R.id.menu_open_ticket);
        StickyListHeadersListView users = startWizard();
        // Before an assignee is picked, the toolbar has neither a next nor a finish button.
        assertNull(button(R.id.wizard_next));
        assertNull(button(R.id.wizard_finish));

        pick(users, "admin");
        Harness.settle(() -> wizard.findViewById(R.id.subjectEditText) != null);
        assertEquals("admin", ((TextView) wizard.findViewById(R.id.assigningToTextView)).getText().toString());
        assertFalse(button(R.id.wizard_finish).isEnabled());
        // Finish is disabled without a subject. Tapping it keeps the subject field on screen, and
        // the server still holds only its 2 tickets.
        tap(R.id.wizard_finish);
        assertTrue(wizard.findViewById(R.id.subjectEditText).isShown());
        assertEquals(2, server.world().getAsJsonArray("tickets").size());

        ((EditText) wizard.findViewById(R.id.subjectEditText)).setText("Renew the certificate");
        ((EditText) wizard.findViewById(R.id.commentEditText)).setText("It expires in May");
        RatingBar priority = wizard.findViewById(R.id.ratingBar);
        // Three DPAD right presses move the rating bar, which the server then records as priority
        // 4.
        for (int i = 0; i < 3; i++) priority.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(button(R.id.wizard_finish).isEnabled());
        tap(R.id.wizard_finish);
        finished();

        // The new ticket gets id 3, after the two tickets already on the server.
        JsonObject added = ticket(server, 3);
        assertEquals("Renew the certificate", added.get("subject").getAsString());
        // 100 is the user id the server holds for admin, the assignee picked above.
        assertEquals(100, added.get("user").getAsInt());
        assertEquals(4, added.get("priority").getAsInt());
        assertEquals(0, added.get("objid").getAsInt());
        assertEquals("It expires in May", lastChange(server, 3).get("content").getAsString());
        expectRows(list, "Renew the certificate", T1);
    }

    @Test
    public void severalTicketsAreAssignedToAGroupWithAComment() {
        // Adds ticket 3, and choosing the open status in the filter sheet lists it with T1.
        TicketListFragmentTest.addTicket(server, 3, "Check the backup job", 100, "2024-05-01 10:00:00");
        TicketListFragmentTest.filterSheet(list);
        list.findViewById(R.id.statusOpenRadioButton).performClick();
        TicketListFragmentTest.filterSheet(list);
        expectRows(list, T1, "Check the backup job");
        // The long click starts action mode with row 0 selected, and the click adds row 1, so two
        // tickets are assigned.
        TicketListFragmentTest.row(list, 0).performLongClick();
        TicketListFragmentTest.row(list, 1).performClick();
        TicketListFragmentTest.clickActionMode(list, R.id.menu_ticket_assign);

        StickyListHeadersListView users = startWizard();
        // The title uses the plural form for the count 2 of selected tickets.
        assertEquals(wizard.getResources().getQuantityString(R.plurals.assign_ticket_dialog_title, 2, 2), wizard.getSupportActionBar().getTitle());
        pick(users, "Administrators");
        Harness.settle(() -> wizard.findViewById(R.id.commentEditText) != null);
        assertEquals("Administrators", ((TextView) wizard.findViewById(R.id.assigningToTextView)).getText().toString());
        ((EditText) wizard.findViewById(R.id.commentEditText)).setText("For the admins");
        tap(R.id.wizard_finish);
        finished();

        // Tickets 1 and 3 now belong to user 200, the group picked. Each one's last change has
        // action 1 and the comment.
        for (int id : new int[]{1, 3}) {
            assertEquals(200, ticket(server, id).get("user").getAsInt());
            assertEquals(1, lastChange(server, id).get("action").getAsInt());
            assertEquals("For the admins", lastChange(server, id).get("content").getAsString());
        }
        // Neither ticket is listed any more under the current filter.
        expectRows(list);
    }
}
