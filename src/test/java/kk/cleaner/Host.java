package kk.cleaner;

/**
 * The host's part: what a phone would do for the app and Robolectric does not. Used by the start
 * (AppStart) and by the tests.
 */
public final class Host {

    private Host() {
    }

    /** The whole host's part for the start: the phone's storage, RAM, apps, providers, permissions
     *  and network, and the suggestions server. */
    public static void phone() throws java.io.IOException {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_CALL_LOG,
                android.Manifest.permission.WRITE_CALL_LOG, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (java.io.File volume : new java.io.File[] {android.os.Environment.getExternalStorageDirectory(),
                android.os.Environment.getRootDirectory(), android.os.Environment.getDataDirectory()}) {
            org.robolectric.shadows.ShadowStatFs.registerStats(volume, 8_000_000, 3_000_000, 3_000_000);
        }
        setRam(app, 4_000_000_000L, 1_500_000_000L);
        android.content.pm.PackageStats stats = new android.content.pm.PackageStats("com.example.browser");
        stats.codeSize = 40_000_000;
        stats.dataSize = 12_000_000;
        stats.cacheSize = 25_000_000;
        installPackage(app, "Browser", false, stats);
        runProcess(app, "com.example.browser", 4242, 180_000);
        bindCleanerService(app);
        kk.stubs.ContactsStandIn.register();
        kk.stubs.CallLogStandIn.register();
        setOnline(app, true);
        serveSuggestions(app);
    }

    /** Installs stats.packageName, labelled, as a user or system app whose sizes are stats. */
    public static void installPackage(android.content.Context context, String label, boolean system,
                                      android.content.pm.PackageStats stats) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = stats.packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = stats.packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_INSTALLED
                | (system ? android.content.pm.ApplicationInfo.FLAG_SYSTEM : 0);
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).addPackage(info, stats);
    }

    /** Runs the stand-in suggestions server and points the app's "notification_server_url" at it. */
    public static String serveSuggestions(android.content.Context context) throws java.io.IOException {
        String url = kk.stubs.SuggestionServer.start();
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("notification_server_url", url).commit();
        return url;
    }

    /** Connects or disconnects the phone's network (what AppLogger.isOnline asks). */
    public static void setOnline(android.content.Context context, boolean online) {
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager)
                context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI,
                        0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Adds a contact as the phone's contacts app would: a raw contact in account (null: none), its
     *  name and its mobile numbers, in the stand-in contacts provider. */
    public static void addContact(android.content.Context context, String name, String account,
                                  String... numbers) {
        android.content.ContentResolver cr = context.getContentResolver();
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, account);
        long raw = android.content.ContentUris.parseId(
                cr.insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, v));
        v = new android.content.ContentValues();
        v.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(android.provider.ContactsContract.Data.MIMETYPE,
                android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put(android.provider.ContactsContract.Data.DATA1, name);
        cr.insert(android.provider.ContactsContract.Data.CONTENT_URI, v);
        for (String number : numbers) {
            v.put(android.provider.ContactsContract.Data.MIMETYPE,
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            v.put(android.provider.ContactsContract.Data.DATA1, number);
            v.put(android.provider.ContactsContract.Data.DATA2,
                    android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            cr.insert(android.provider.ContactsContract.Data.CONTENT_URI, v);
        }
    }

    /** Logs a call (type: CallLog.Calls.INCOMING_TYPE...; name null when not a contact) in the
     *  stand-in call-log provider; returns its _id. */
    public static long addCall(android.content.Context context, String number, String name, int type,
                               long durationSeconds, long dateMillis) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.CallLog.Calls.NUMBER, number);
        v.put(android.provider.CallLog.Calls.CACHED_NAME, name);
        v.put(android.provider.CallLog.Calls.TYPE, type);
        v.put(android.provider.CallLog.Calls.DURATION, durationSeconds);
        v.put(android.provider.CallLog.Calls.DATE, dateMillis);
        return android.content.ContentUris.parseId(context.getContentResolver()
                .insert(android.provider.CallLog.Calls.CONTENT_URI, v));
    }

    /** Starts the app's real CleanerService and hands its binder to bindService, as the phone would. */
    public static void bindCleanerService(android.content.Context context) {
        kk.cleaner.cachecleaner.CleanerService service =
                org.robolectric.Robolectric.setupService(kk.cleaner.cachecleaner.CleanerService.class);
        org.robolectric.Shadows.shadowOf((android.app.Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindService(new android.content.ComponentName(context,
                        kk.cleaner.cachecleaner.CleanerService.class), service.onBind(null));
    }

    /** The phone's RAM, total and available bytes, as ActivityManager.getMemoryInfo reports it. */
    public static void setRam(android.content.Context context, long total, long available) {
        android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = available;
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager)
                context.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Runs a process of package pkg (process named after it) using memoryKb of RAM. Its memory and
     *  its end on killBackgroundProcesses need the PhoneActivityManager shadow. */
    public static void runProcess(android.content.Context context, String pkg, int pid, int memoryKb) {
        android.app.ActivityManager am = (android.app.ActivityManager)
                context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> running = new java.util.ArrayList<>();
        if (am.getRunningAppProcesses() != null) {
            running.addAll(am.getRunningAppProcesses());
        }
        running.add(new android.app.ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] {pkg}));
        org.robolectric.Shadows.shadowOf(am).setProcesses(running);
        PhoneActivityManager.MEMORY_KB.put(pid, memoryKb);
    }
}
