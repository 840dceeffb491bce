/*
 * Shows the running apps found by a RunningAppsLoader scan, lets the user tick or untick them, and
 * hands the ticked package names and a used-RAM figure to FreeMemoryDisplayActivity. onCreate
 * measures RAM once and starts a scan. The loader then drives the screen through onScanStarted,
 * onScanProgress and onScanFinished, which switch between the loading bar and the list. The shared
 * state is the isScanning flag, which blocks rescans and back navigation, and the boost button's
 * tag, which tells memoryBoostClicked whether a scan has finished. selectedPackages is rebuilt by
 * countSelected after each scan result and each tap.
 */
package kk.cleaner.memory_boost;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;

import kk.androidutils.InstanceMessageUtils;
import kk.androidutils.MemoryUtils;
import kk.androidutils.animation.AnimationUtils;
import kk.cleaner.util.AppLogger;
import kk.cleaner.activity.BaseActivity;
import kk.cleaner.activity.FreeMemoryDisplayActivity;
import kk.cleaner.activity.UILApplication;
import kk.cleaner.customviews.RiseNumberTextView;

public class MemoryBoostActivity extends BaseActivity implements RunningAppsLoader.ScanCallback {
    private Handler handler = new Handler();
    private ListView appList;
    private TextView runningAppsText, selectedCountText, loadingText, memoryUnitText;
    private RiseNumberTextView memoryDisplay;
    private Button boostButton;
    private ImageView scanAnimationView;
    private RelativeLayout topLayout;
    private LinearLayout loadingLayout, memoryDetailsView;

    /**
     * Computed once in onCreate as total minus available, so a refresh rescans the apps but does
     * not update these figures.
     */
    private long totalRam, availableRam, usedRam;

    /**
     * Set to true in onScanStarted and cleared one second after onScanFinished, so a refresh or
     * back press in that window is ignored.
     */
    private boolean isScanning;

    private DisplayMetrics displayMetrics;

    /**
     * Constructing the loader starts its task at once, and its onPreExecute runs onScanStarted on
     * this thread, so isScanning is already true when this returns.
     */
    private void startScan() {
        if (!isScanning)

            new RunningAppsLoader(this, this);
    }

    /**
     * The list object sent in the boost intent; it is refilled in place by countSelected, never
     * replaced.
     */
    private ArrayList<String> selectedPackages = new ArrayList<>();

    /**
     * Rebuilds selectedPackages from the ticked entries while counting them, so the intent always
     * carries the state of the last count; an empty app list gives 0 and an empty list.
     */
    private int countSelected() {
        selectedPackages.clear();
        int result = 0;
        for (RunningAppsLoader.AppInfo app : apps) {
            if (app.isSelected()) {
                result++;
                selectedPackages.add(app.getPackageName());
            }
        }
        return result;
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RunningAppsLoader.AppInfo app = (RunningAppsLoader.AppInfo) adapter.getItem(position);
            // Flips the selection on the shared AppInfo object, which is the same instance held in
            // apps, so countSelected sees the change.
            app.setSelected(!app.isSelected());
            refreshAdapter();
            selectedCountText.setText(countSelected() + " " + getString(R.string.apps_selected));

        }
    }

    private void refreshAdapter() {
        // The first call builds the adapter and plays the list layout animation; later calls only
        // swap in the current list and redraw.
        if (adapter == null && appList.getAdapter() == null) {
            appList.setLayoutAnimation(AnimationUtils.getListViewAnimation1());
            adapter = new AppListAdapter(MemoryBoostActivity.this, apps);
            appList.setAdapter(adapter);
        } else {
            adapter.setItems(apps);
            adapter.notifyDataSetChanged();
        }
    }

    private AppListAdapter adapter = null;
    private ArrayList<RunningAppsLoader.AppInfo> apps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.memory_boost_activity);
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        configureActionBar(getSupportActionBar());
        setTitle(getString(R.string.memory_boost));

        appList = findViewById(R.id.listView);
        appList.setOnItemClickListener(new ItemClickListener());

        runningAppsText = findViewById(R.id.runningAppsCount);
        memoryDisplay = findViewById(R.id.memoryDisplay);
        memoryUnitText = findViewById(R.id.memoryStringDisplay);
        selectedCountText = findViewById(R.id.selectedAppsCount);
        loadingText = findViewById(R.id.loadingText);
        boostButton = findViewById(R.id.memoryBoostButton);
        scanAnimationView = findViewById(R.id.scan_animation_imageview);
        memoryDetailsView = findViewById(R.id.memory_details_view);
        topLayout = findViewById(R.id.topLayout);
        loadingLayout = findViewById(R.id.loadingAnimationLayout);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The header takes a third of the screen height, e.g. 640 px on a 1920 px display.
        topLayout.getLayoutParams().height = displayMetrics.heightPixels / 3;
        totalRam = MemoryUtils.getTotalRam();
        availableRam = MemoryUtils.getAvailableRam(MemoryBoostActivity.this);

        usedRam = totalRam - availableRam;

        startScan();

    }


    public void memoryBoostClicked(View view) {
        // The tag is 1 only after onScanFinished and 2 from onScanStarted on, so during a scan
        // this shows the toast instead of moving on.
        if (Integer.parseInt(view.getTag().toString()) == 1) {
            Intent intent = new Intent(MemoryBoostActivity.this, FreeMemoryDisplayActivity.class);
            intent.putExtra("memory_boost_data_memory", usedRam);
            intent.putStringArrayListExtra("memory_boost_data_list", selectedPackages);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left_in, R.anim.no_animation);
            // Finishing removes this screen, so back from the next screen does not return here.
            MemoryBoostActivity.this.finish();
        } else {
            InstanceMessageUtils.showToast(MemoryBoostActivity.this, getString(R.string.select_some_items));
        }

    }

    @Override
    public void onScanStarted() {
        isScanning = true;
        loadingText.setVisibility(View.VISIBLE);
        scanAnimationView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        appList.setVisibility(View.GONE);
        // The tag marks the button as disabled for memoryBoostClicked; the grey background only
        // reflects it.
        boostButton.setTag(2);
        boostButton.setBackgroundResource(R.drawable.boost_btn_disable);


        // Commas are stripped so the number parses, and the last two characters are taken as the
        // unit, e.g. "1,234.5MB" gives unit "MB" and value 1234.5.
        String size = MemoryUtils.getHumanReadableSizeValue(usedRam, true).replace(",", "");
        String unit = size.substring(size.length() - 2);
        float value = Float.parseFloat(size.substring(0, size.length() - 2));
        memoryDisplay.setDuration(1000);
        // Counts up to ten below the figure; the exact value is written only by setTextNew in
        // onScanFinished.
        memoryDisplay.withNumber(value - 10).start();
        memoryUnitText.setText(unit);

        scanAnimationView.setBackgroundResource(R.drawable.scanning_animation);
        AnimationDrawable loadingAnimation = (AnimationDrawable) scanAnimationView
                .getBackground();
        scanAnimationView.setImageBitmap(null);
        // From Jelly Bean on, the animation is also set as the image drawable; older versions set
        // it as the background with the older call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            scanAnimationView.setImageDrawable(loadingAnimation);
        } else {
            scanAnimationView.setBackgroundDrawable(loadingAnimation);
        }

        loadingAnimation.start();
    }

    @Override
    public void onScanProgress(int progress, int total, String appName) {
        runningAppsText.setText(progress + "");
        selectedCountText.setText(appName);
        // Bar width is the progress fraction of the screen width, e.g. progress 5 of 20 on a 1080
        // px screen gives 270 px. Progress is the loader's index, so the bar may not reach full
        // width.
        loadingLayout.getLayoutParams().width = (int) (((float) progress / total * 100) / 100 * displayMetrics.widthPixels);
    }

    @Override
    public void onScanFinished(ArrayList<RunningAppsLoader.AppInfo> apps) {
        // Clears the old list, which the adapter still holds, and then adopts the loader's list
        // without copying it; refreshAdapter then points the adapter at it.
        this.apps.clear();
        this.apps = apps;
        refreshAdapter();
        loadingText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        appList.setVisibility(View.VISIBLE);
        runningAppsText.setText(this.apps.size() + "");
        // Enables the boost button for memoryBoostClicked.
        boostButton.setTag(1);
        boostButton.setBackgroundResource(R.drawable.memory_boost_button);
        String size = MemoryUtils.getHumanReadableSizeValue(usedRam, true).replace(",", "");
        String unit = size.substring(size.length() - 2);
        float value = Float.parseFloat(size.substring(0, size.length() - 2));
        memoryDisplay.setTextNew(value + "");
        memoryUnitText.setText(unit);

        // Every app arrives ticked, so the count at first equals the list size.
        selectedCountText.setText(countSelected() + " " + getString(R.string.apps_selected));
        // Keeps back and refresh blocked for one more second after the results appear.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isScanning = false;
            }
        }, 1000);


        AppLogger.log("TAG", "@@@@@@@@ scan_animation_imageview.getWidth() :: " + scanAnimationView.getLeft());
        AppLogger.log("TAG", "@@@@@@@@ scan_animation_imageview.getLeft() :: " + scanAnimationView.getLeft());
        AppLogger.log("TAG", "@@@@@@@@ memory_details_view.getLeft() :: " + memoryDetailsView.getLeft());

        // The shift is the gap between the two views' left edges, e.g. lefts of 40 and 300 give
        // -260.
        memoryDetailsView.setAnimation(AnimationUtils.getTranslateAnimation(0, scanAnimationView.getLeft() - memoryDetailsView.getLeft(), 0, 0, 500));
        scanAnimationView.clearAnimation();
        // INVISIBLE rather than GONE keeps the image's space in the layout, so the details view is
        // not moved by a re-layout.
        scanAnimationView.setVisibility(View.INVISIBLE);
    }

    /**
     * Draws each AppInfo as a row with its icon, label, memory size and a tick image that shows
     * whether it is selected.
     */
    private class AppListAdapter extends BaseAdapter {
        private ArrayList<RunningAppsLoader.AppInfo> items;
        private LayoutInflater inflater = null;

        public AppListAdapter(Context context, ArrayList<RunningAppsLoader.AppInfo> items) {
            this.items = items;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<RunningAppsLoader.AppInfo> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View currentView, ViewGroup parent) {

            ViewHolder holder;
            // Views are inflated only when there is no recycled view, and the holder stored in the
            // tag avoids repeated findViewById calls.
            if (currentView == null) {
                holder = new ViewHolder();
                currentView = inflater.inflate(R.layout.memory_boost_list_item,
                        null);

                holder.icon = currentView.findViewById(R.id.icon_img);
                holder.title = currentView.findViewById(R.id.titleText);
                holder.memory = currentView.findViewById(R.id.memoryText);
                holder.check = currentView.findViewById(R.id.multiselect_img);
                currentView.setTag(holder);
            } else {
                holder = (ViewHolder) currentView.getTag();
            }
            RunningAppsLoader.AppInfo item = items.get(position);

            // The icon is requested through an "app-icon:" URI built from the package name;
            // RGB_565 uses two bytes per pixel instead of four.
            UILApplication.picasso.load("app-icon:" + item.getPackageName())
                    .fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.placeholder_apk).into(holder.icon);
            holder.title.setText(item.getLabel());
            // Selecting the title lets a marquee-style TextView scroll a long label.
            holder.title.setSelected(true);
            holder.memory.setText(MemoryUtils.getHumanReadableSizeValue(item.getMemory(), true));
            if (item.isSelected()) {
                holder.check.setImageResource(R.drawable.tic);
            } else {
                holder.check.setImageResource(R.drawable.untic);
            }

            return currentView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView title, memory;
            ImageView check;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh: {
                startScan();
                break;
            }
            // The home case has no break and falls to the end of the switch; both cases still
            // reach the super call.
            case android.R.id.home: {
                onBackPressed();
            }

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // While a scan runs, and for one second after it ends, back is swallowed, so the task
        // keeps a live screen to report to.
        if (!isScanning) {
            super.onBackPressed();
            overridePendingTransition(R.anim.no_animation, R.anim.slide_right_out);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
