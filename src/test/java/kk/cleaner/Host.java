package kk.cleaner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kk.cleaner.cachecleaner.CleanerService;
import kk.stubs.CallLogStandIn;
import kk.stubs.ContactsStandIn;
import kk.stubs.SuggestionServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part: what a phone would do for the app and Robolectric does not. Used by the start
 * (AppStart) and by the tests.
 */
public final class Host {

    private Host() {
    }

    /** The whole host's part for the start: the phone's storage, RAM, apps, providers, permissions
     *  and network, and the suggestions server. */
    public static void phone() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The phone grants the manifest's permissions at install, as it does for an app that targets API 22
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File volume : new File[] {Environment.getExternalStorageDirectory(),
                Environment.getRootDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(volume, 8_000_000, 3_000_000, 3_000_000);
        }
        setRam(app, 4_000_000_000L, 1_500_000_000L);
        PackageStats stats = new PackageStats("com.example.browser");
        stats.codeSize = 40_000_000;
        stats.dataSize = 12_000_000;
        stats.cacheSize = 25_000_000;
        installPackage(app, "Browser", false, stats);
        runProcess(app, "com.example.browser", 4242, 180_000);
        bindCleanerService(app);
        ContactsStandIn.register();
        CallLogStandIn.register();
        setOnline(app, true);
        serveSuggestions(app);
    }

    /** Installs stats.packageName, labelled, as a user or system app whose sizes are stats. */
    public static void installPackage(Context context, String label, boolean system, PackageStats stats) {
        PackageInfo info = new PackageInfo();
        info.packageName = stats.packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = stats.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        shadowOf(context.getPackageManager()).addPackage(info, stats);
    }

    /** Runs the stand-in suggestions server and points the app's "notification_server_url" at it. */
    public static String serveSuggestions(Context context) throws IOException {
        String url = SuggestionServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("notification_server_url", url).commit();
        return url;
    }

    /** Connects or disconnects the phone's network (what AppLogger.isOnline asks). */
    public static void setOnline(Context context, boolean online) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Adds a contact as the phone's contacts app would: a raw contact in account (null: none), its
     *  name and its mobile numbers, in the stand-in contacts provider. */
    public static void addContact(Context context, String name, String account, String... numbers) {
        ContentResolver cr = context.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(RawContacts.ACCOUNT_NAME, account);
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(Data.DATA1, name);
        cr.insert(Data.CONTENT_URI, v);
        for (String number : numbers) {
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Data.DATA1, number);
            v.put(Data.DATA2, Phone.TYPE_MOBILE);
            cr.insert(Data.CONTENT_URI, v);
        }
    }

    /** Logs a call (type: CallLog.Calls.INCOMING_TYPE...; name null when not a contact) in the
     *  stand-in call-log provider; returns its _id. */
    public static long addCall(Context context, String number, String name, int type,
                               long durationSeconds, long dateMillis) {
        ContentValues v = new ContentValues();
        v.put(Calls.NUMBER, number);
        v.put(Calls.CACHED_NAME, name);
        v.put(Calls.TYPE, type);
        v.put(Calls.DURATION, durationSeconds);
        v.put(Calls.DATE, dateMillis);
        return ContentUris.parseId(context.getContentResolver().insert(Calls.CONTENT_URI, v));
    }

    /** Starts the app's real CleanerService and hands its binder to bindService, as the phone would. */
    public static void bindCleanerService(Context context) {
        CleanerService service = Robolectric.setupService(CleanerService.class);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(context, CleanerService.class), service.onBind(null));
    }

    /** The phone's RAM, total and available bytes, as ActivityManager.getMemoryInfo reports it. */
    public static void setRam(Context context, long total, long available) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Runs a process of package pkg (process named after it) using memoryKb of RAM. Its memory and
     *  its end on killBackgroundProcesses need the PhoneActivityManager shadow. */
    public static void runProcess(Context context, String pkg, int pid, int memoryKb) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        if (am.getRunningAppProcesses() != null) {
            running.addAll(am.getRunningAppProcesses());
        }
        running.add(new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] {pkg}));
        shadowOf(am).setProcesses(running);
        PhoneActivityManager.MEMORY_KB.put(pid, memoryKb);
    }
}
