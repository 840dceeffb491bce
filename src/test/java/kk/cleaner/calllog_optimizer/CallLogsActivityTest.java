/*
 * Robolectric tests for the call log optimizer. Calls are grouped by number, with the largest
 * group first, and each child row shows a call's duration and date. Calls are selected by tapping
 * rows or by a group's icon, and a dialog confirms the delete. Without WRITE_CALL_LOG the screen
 * asks for the permission, and an empty log shows the no-data image. Each test registers
 * CallLogStandIn, adds calls with Host.addCall, and reads the provider back with ids() to see
 * which rows survived. The helpers idle the main looper so posted work runs, and lay the list out
 * at a fixed size so rows can be fetched by flat position.
 */
package kk.cleaner.calllog_optimizer;

import static kk.cleaner.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import kk.cleaner.Host;
import kk.stubs.CallLogStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallLogsActivityTest {
    /**
     * One fixed timestamp shared by every call, so the formatted date in a child row is
     * predictable.
     */
    private static final long DATE = 1700000000000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private CallLogsActivity activity;
    private ExpandableListView list;
    /**
     * Provider ids returned by addCall for Ann's three calls, in log order, so the test can check
     * by id which of them were deleted.
     */
    private final long[] ann = new long[3];

    @Before
    public void setUp() {
        CallLogStandIn.register();
    }

    /** 777 once (no name), Ben's 999 twice, Ann's 555 three times, interleaved. */
    private void logCalls() {
        Host.addCall(app, "777", null, Calls.OUTGOING_TYPE, 10, DATE);
        Host.addCall(app, "999", "Ben", Calls.INCOMING_TYPE, 60, DATE);
        // 3725 s is 1 h 2 min 5 s, which the child row shows as "01:02:05".
        ann[0] = Host.addCall(app, "555", "Ann", Calls.INCOMING_TYPE, 3725, DATE);
        Host.addCall(app, "999", "Ben", Calls.MISSED_TYPE, 0, DATE);
        ann[1] = Host.addCall(app, "555", "Ann", Calls.OUTGOING_TYPE, 5, DATE);
        ann[2] = Host.addCall(app, "555", "Ann", Calls.REJECTED_TYPE, 0, DATE);
    }

    @Test
    public void groupsByNumberLargestFirstAndDeletesTheSelectedCalls() throws Exception {
        logCalls();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        open();
        // Each header reads "name (count)|number"; a call with no name is grouped as "Unknown",
        // and groups are ordered by call count, 3, 2, 1.
        assertEquals(Arrays.asList("Ann (3)|555", "Ben (2)|999", "Unknown (1)|777"), headers());
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A group's item is its number, not its name.
        assertEquals("555", adapter.getGroup(0));
        View call = adapter.getChildView(0, 0, false, null, list);
        assertEquals("01:02:05, " + new SimpleDateFormat("HH:mm a, dd-MMM-yyyy").format(new Date(DATE)),
                text(call, R.id.tvLastName));
        assertEquals("Ann", text(call, R.id.tvFirstName));

        // With group 0 expanded, flat position 0 is Ann's header and positions 1 to 3 are her
        // calls, so rows 1 and 3 select ann[0] and ann[2].
        list.expandGroup(0);
        tapRow(1);
        tapRow(3);
        pressDelete();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 2 calls?", shadowOf(dialog).getMessage().toString());
        List<Runnable> reload = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(reload::add); // the reload's work waits
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // At this point the adapter still holds the data from before the delete.
        row(1); // the list is laid out again while the reload runs
        // Runs the held reload on its own thread; awaitLoad then waits for its progress dialog to
        // close.
        new Thread(reload.get(0)).start();
        awaitLoad();

        List<Long> left = ids();
        // 6 calls minus the 2 deleted leaves 4.
        assertEquals(4, left.size());
        assertTrue(left.contains(ann[1]) && !left.contains(ann[0]) && !left.contains(ann[2]));
        // The reload installs a new adapter rather than updating the old one.
        assertNotSame(adapter, list.getExpandableListAdapter());
        // Ann now has 1 call; the groups of 1 follow Ben's group of 2, with Unknown before Ann.
        assertEquals(Arrays.asList("Ben (2)|999", "Unknown (1)|777", "Ann (1)|555"), headers());
    }

    @Test
    public void groupIconSelectsTheWholeGroupAndNoSelectionGivesToast() throws Exception {
        logCalls();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        open();
        // Kept so the test can show that pressing delete with nothing selected opens no new
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pressDelete();
        assertEquals(app.getString(R.string.select_some_items), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        // Ann's group stays collapsed, so flat position 1 is Ben's header, and its icon selects
        // both of Ben's calls.
        list.expandGroup(1);
        row(1).findViewById(R.id.multiselect_img).performClick();
        pressDelete();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 2 calls?", shadowOf(dialog).getMessage().toString());
        // Cancelling leaves all 6 calls in the provider.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(6, ids().size());
    }

    @Test
    public void withoutWriteCallLogAsksForThePermission() throws Exception {
        logCalls();
        // WRITE_CALL_LOG is not granted in this test.
        open();
        list.expandGroup(0);
        tapRow(1);
        pressDelete();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_str_to_modify_calllog),
                shadowOf(dialog).getMessage().toString());
        // Confirming only requests the permission, so nothing is deleted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CALL_LOG),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(6, ids().size());
    }

    @Test
    public void emptyLogShowsTheNoDataImage() throws Exception {
        // No calls are logged, so the load returns nothing.
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data_img).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    private void open() {
        activity = Robolectric.buildActivity(CallLogsActivity.class).setup().get();
        list = activity.findViewById(R.id.expandableCallLog);
        awaitLoad();
    }

    /** Waits until the progress dialog of the running load is gone. */
    private static void awaitLoad() {
        // Takes the latest dialog, so it must run right after a load starts and before any other
        // dialog appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View v = adapter.getGroupView(g, false, null, list);
            // Joins the two text views of each group view with "|".
            headers.add(text(v, R.id.tvFirstName) + "|" + text(v, R.id.tvLastName));
        }
        return headers;
    }

    /**
     * Reads the _ID of every row in provider order and closes the cursor.
     */
    private List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndex(Calls._ID)));
        }
        c.close();
        return ids;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void pressDelete() {
        activity.findViewById(R.id.delete_duplicates).performClick();
        // Idling lets the click's posted work show its toast or dialog before the test checks.
        idle();
    }

    /** The row at a flat list position, laid out as on screen. */
    private View row(int position) {
        idle();
        // An exact 480 × 1600 size gives the list room to create its rows without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // getChildAt counts from the first visible row, so the flat position is shifted by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(int position) {
        // Passes the laid-out row view and its item id, as a real tap would.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Runs every task that is already due on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
