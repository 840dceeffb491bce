/*
 * Checks the two suggestion screens against a local suggestion server that Host sets up before
 * each test and that is stopped after it. The about screen lists the app suggestions under one
 * header and opens a tapped entry's link, while the suggestions screen also lists an update entry
 * that opens this app's store page. Offline loads show either a no-internet view or the list
 * cached by an earlier online load.
 */
package kk.cleaner.notification;

import static kk.cleaner.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;
import java.util.List;

import kk.cleaner.Host;
import kk.stubs.SuggestionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    /**
     * Titles the served suggestions are expected to carry; UPDATE appears only on
     * NotificationActivity.
     */
    private static final String APP1 = "File Manager", APP2 = "App Locker", UPDATE = "A new version of the cleaner is out";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void serve() throws Exception {
        Host.serveSuggestions(ctx);
    }

    @After
    public void stop() {
        // Stop does nothing when no server is running, so it may follow the offline test's own
        // stop.
        SuggestionServer.stop();
    }

    @Test
    public void aboutShowsSuggestionsSuggestionsShowsAllAndTapsOpenLinkOrStore() {
        InfoActivity about = Robolectric.setupActivity(InfoActivity.class);
        ListView list = loaded(about);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(APP1 + "|" + APP2, titles(list));
        assertEquals(View.VISIBLE, about.findViewById(R.id.more_apps_text).getVisibility());
        // With one header, position 1 is the first entry, File Manager, and the tap opens its web
        // link.
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://apps.vendor.example/file-manager", open.getDataString());

        NotificationActivity suggestions = Robolectric.setupActivity(NotificationActivity.class);
        list = loaded(suggestions);
        assertEquals(APP1 + "|" + APP2 + "|" + UPDATE, titles(list));
        // Position 2 is expected to be the update entry, whose tap opens this app's store details
        // page.
        list.performItemClick(null, 2, 0);
        Intent store = shadowOf(suggestions).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + ctx.getPackageName()));
    }

    @Test
    public void offlineShowsNoInternetWithoutCacheElseTheCachedList() {
        Host.setOnline(ctx, false);
        NotificationActivity first = Robolectric.setupActivity(NotificationActivity.class);
        assertEquals("", titles(loaded(first)));
        assertEquals(View.VISIBLE, first.findViewById(R.id.noInternetConnection).getVisibility());

        Host.setOnline(ctx, true);
        loaded(Robolectric.setupActivity(NotificationActivity.class));
        // With the server down and the device offline, InfoActivity can only show entries cached
        // by the load just before, so that cache is shared between the two screens.
        SuggestionServer.stop();
        Host.setOnline(ctx, false);
        InfoActivity about = Robolectric.setupActivity(InfoActivity.class);
        assertEquals(APP1 + "|" + APP2, titles(loaded(about)));
        assertEquals(View.GONE, about.findViewById(R.id.noInternetConnection).getVisibility());
    }

    /** The screen's list once its load task has delivered. */
    private static ListView loaded(Activity activity) {
        ListView list = activity.findViewById(R.id.other_notify_listview);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Titles of the list's entries (headers left out), as the rows show them. */
    private static String titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // getCount counts the header rows too, so starting at the header count skips them; an
        // empty list joins to an empty string.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title1)).getText().toString());
        }
        return String.join("|", titles);
    }
}
