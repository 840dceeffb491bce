/*
 * Robolectric tests for the contact optimizer's two tabs, Duplicates and Edit. The duplicates
 * group lists matching contacts by name, with the later ones preselected, and the Edit tab groups
 * contacts by account. The tests cover deleting checked contacts, toggling a check by tapping its
 * row, the toast when nothing is checked, and deleting one contact from the Edit tab. Before each
 * test, setUp registers ContactsStandIn, adds four contacts with Host.addContact, and waits until
 * the pager has its adapter. The helpers then read the tab lists and the provider, which is
 * queried in name order.
 */
package kk.cleaner.contact_optimizer;

import static kk.cleaner.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kk.cleaner.Host;
import kk.stubs.ContactsStandIn;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactMainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContactMainActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() {
        ContactsStandIn.register();
        // Bob comes first in the provider but after Anna in name order, so Bob is the duplicate.
        Host.addContact(app, "Bob", "me@gmail.com", "5551234", "5559999");
        // Only Anna and Bob share a number (5551234); Dora shares their account but has no number,
        // and Carl shares neither.
        Host.addContact(app, "Anna", "me@gmail.com", "5551234");
        Host.addContact(app, "Carl", "primary.sim.account_name", "5557777");
        Host.addContact(app, "Dora", "me@gmail.com");
        activity = Robolectric.buildActivity(ContactMainActivity.class).setup().get();
        pager = activity.findViewById(R.id.viewpager);
        // The pager adapter is only set once loading is done, so the tests below see filled tabs.
        waitFor(() -> pager.getAdapter() != null);
    }

    @Test
    public void tabsShowDuplicatesPreselectedAndAccountsThenDeleteChecked() {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Duplicates", tabs.getTabAt(0).getText().toString());
        assertEquals("Edit", tabs.getTabAt(1).getText().toString());

        ExpandableListView duplicates = list(0);
        ContactListAdapter adapter = adapter(duplicates);
        // All duplicates come under one group, with the all_duplicate string as its title.
        assertEquals(1, adapter.getGroupCount());
        assertEquals(app.getString(R.string.all_duplicate), adapter.getGroup(0));
        // Children are sorted by name: the first (Anna) is kept unchecked and the later one (Bob)
        // starts checked.
        assertEquals(Arrays.asList("Anna", "Bob"), names(adapter, 0));
        assertFalse(child(adapter, 0, 0).isChecked());
        assertTrue(child(adapter, 0, 1).isChecked());

        ContactListAdapter edit = adapter(list(1));
        // Each account is a group, and the SIM account's header is shown as "SIM".
        assertEquals(Arrays.asList("me@gmail.com", "primary.sim.account_name"),
                Arrays.asList(edit.getGroup(0), edit.getGroup(1)));
        assertEquals(Arrays.asList("Anna", "Bob"), names(edit, 0));
        assertEquals(Arrays.asList("Carl"), names(edit, 1));
        View header = edit.getGroupView(1, false, null, list(1));
        assertEquals("SIM", ((TextView) header.findViewById(R.id.group_name)).getText().toString());

        pressDelete();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The count covers only Bob, the one preselected contact.
        assertEquals("Delete 1 contacts?", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // providerNames sorts by display name, so the order does not depend on insertion.
        assertEquals(Arrays.asList("Anna", "Carl", "Dora"), providerNames());
        // The adapter fetched before the delete now lists only Anna, so it was updated in place.
        assertEquals(Arrays.asList("Anna"), names(adapter, 0));
    }

    @Test
    public void tapTogglesCheckAndNothingCheckedGivesToast() {
        ExpandableListView duplicates = list(0);
        // Expanded, the list has the header at flat position 0, Anna at 1 and Bob at 2; tapping
        // Bob clears his preset check.
        duplicates.expandGroup(0);
        tapRow(duplicates, 2); // Bob: unchecked
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pressDelete();
        assertEquals(app.getString(R.string.select_some_items), ShadowToast.getTextOfLatestToast());
        // With nothing checked, delete shows a toast and no new dialog.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        tapRow(duplicates, 1); // Anna: checked
        // A tap checks an unchecked row.
        assertTrue(child(adapter(duplicates), 0, 0).isChecked());
    }

    @Test
    public void editTabDeleteIconRemovesThatContactAfterConfirmation() {
        ExpandableListView edit = list(1);
        // Only the SIM group is expanded.
        edit.expandGroup(1);
        View carl = row(edit, 2); // after the collapsed first account and the SIM header
        // In the Edit tab the row icon deletes that one contact, after a dialog that names it.
        carl.findViewById(R.id.multiselect_img).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Carl?", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Anna", "Bob", "Dora"), providerNames());
        // Carl's group remains but has no children.
        assertEquals(0, adapter(edit).getChildrenCount(1));
    }

    private ExpandableListView list(int tab) {
        View root = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
        // Every lookup also checks that the delete button shows only on the Duplicates tab.
        assertEquals(tab == 0 ? View.VISIBLE : View.GONE,
                root.findViewById(R.id.delete_duplicates).getVisibility());
        return root.findViewById(R.id.lvContacts);
    }

    private static ContactListAdapter adapter(ExpandableListView list) {
        return (ContactListAdapter) list.getExpandableListAdapter();
    }

    /**
     * A child is a ContactInfo whose isChecked holds its selection.
     */
    private static ContactInfo child(ContactListAdapter adapter, int group, int child) {
        return (ContactInfo) adapter.getChild(group, child);
    }

    private static List<String> names(ContactListAdapter adapter, int group) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            names.add(child(adapter, group, i).getFirstName());
        }
        return names;
    }

    private List<String> providerNames() {
        List<String> names = new ArrayList<>();
        Cursor c = app.getContentResolver().query(Contacts.CONTENT_URI, null, null, null,
                Contacts.DISPLAY_NAME);
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)));
        }
        c.close();
        return names;
    }

    private void pressDelete() {
        ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView()
                .findViewById(R.id.delete_duplicates).performClick();
        idle();
    }

    /** The row at a flat list position, laid out as on screen. */
    private static View row(ExpandableListView list, int position) {
        idle();
        // Same fixed 480 × 1600 layout as a screen, so rows exist at their flat positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // getChildAt counts from the first visible row.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tapRow(ExpandableListView list, int position) {
        // Passes the laid-out row and its item id, as a real tap does.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles afterwards so the work the dialog button posts has run before the test checks.
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
