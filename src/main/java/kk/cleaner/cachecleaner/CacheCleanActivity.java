/*
 * Runs a cache scan and clean screen driven by CleanerService through its callback interface.
 * onCreate binds the service, and once it connects this activity registers as the callback and
 * starts a scan unless one is already running. The scan callbacks switch between a loading
 * animation with a progress bar and a size-sorted list of cached apps with their freeable total.
 * The boost button asks the service to clean and opens FreeMemoryDisplayActivity, which receives
 * the freed amount when cleaning ends and this screen closes. The scanning flag blocks back
 * navigation from scan start until a second after the scan finishes.
 */
package kk.cleaner.cachecleaner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kk.androidutils.ActivityUtil;
import kk.androidutils.MemoryUtils;
import kk.androidutils.animation.AnimationUtils;
import kk.cleaner.activity.BaseActivity;
import kk.cleaner.activity.FreeMemoryDisplayActivity;
import kk.cleaner.activity.UILApplication;
import kk.cleaner.customviews.RiseNumberTextView;

public class CacheCleanActivity extends BaseActivity implements CleanerService.CleanerServiceCallback {

    private ListView listView = null;
    private CacheListAdapter adapter = null;
    private RiseNumberTextView memoryDisplay;
    private TextView memoryUnitText;
    private TextView titleText;
    private TextView loadingText;
    private Button boostButton;
    /**
     * True from onScanStarted until one second after onScanFinished; while true, back presses are
     * ignored.
     */
    private boolean scanning;
    private boolean scanSuppressed = false;
    private boolean cancelRequested = false;
    private ImageView scanAnimationView;
    private LinearLayout memoryDetailsView;
    private RelativeLayout topLayout;
    private LinearLayout loadingAnimationLayout;
    private DisplayMetrics displayMetrics;
    private Handler handler = new Handler();
    private CleanerService cleanerService;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The callback is set before any scan is requested, so progress events from the scan
            // started below reach this screen.
            cleanerService = ((CleanerService.CleanerBinder) service).getService();
            cleanerService.setCallback(CacheCleanActivity.this);
            // If the service is already scanning, no new scan is started; the running scan keeps
            // reporting through the callback just set.
            if (!cleanerService.isScanning() && !scanSuppressed) {
                cleanerService.scanCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cleanerService.setCallback(null);
            cleanerService = null;
        }
    };

    @SuppressWarnings("unchecked")
    private void showList(ArrayList<CacheItem> list) {
        // The adapter and its layout animation are created only on the first call; later calls
        // swap the item list and refresh the existing adapter.
        if ((adapter == null) && (listView.getAdapter() == null)) {
            listView.setLayoutAnimation(AnimationUtils.getListViewAnimation1());
            adapter = new CacheListAdapter(this, list);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onScanStarted() {
        // Setting this first makes back presses ignored for the whole scan.
        scanning = true;
        loadingText.setVisibility(View.VISIBLE);
        scanAnimationView.setVisibility(View.VISIBLE);
        loadingAnimationLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        boostButton.setEnabled(false);
        boostButton.setBackgroundResource(R.drawable.clean_btn_disable);
        // The frame animation is loaded as the background resource and then read back, so the cast
        // relies on that resource being an animation list.
        scanAnimationView.setBackgroundResource(R.drawable.scanning_animation);
        AnimationDrawable frameAnimation =
            (AnimationDrawable) scanAnimationView.getBackground();
        scanAnimationView.setImageBitmap(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            scanAnimationView.setImageDrawable(frameAnimation);
        } else {
            scanAnimationView.setBackgroundDrawable(frameAnimation);
        }
        frameAnimation.start();
    }
    
    @Override
    public void onScanProgress(int progress, int total, String currentItem, long size) {
        titleText.setText(currentItem);
        // Commas are removed so the number parses; the last two characters are taken as the unit
        // text and the rest as the number shown by the rising counter.
        String sizeStr = MemoryUtils.
            getHumanReadableSizeValue(size, true).replace(",", "");
        float number = Float.parseFloat(sizeStr.substring(0, sizeStr.length() - 2));
        memoryDisplay.withNumber(number).start();
        memoryUnitText.setText(sizeStr.substring(sizeStr.length() - 2));
        // A pixel width that grows with progress. For example, 3 of 12 items on a 1080px-wide
        // screen gives 270.
        loadingAnimationLayout.getLayoutParams().width = (int) (((float) progress / total * 100.0f) / 100.0f *
            displayMetrics.widthPixels);
    }
    
    @Override
    public void onCleanStarted() {}
    
    @Override
    public void onCleanFinished(long memoryFreed) {
        // The display activity may not exist yet; the freed amount is then dropped and only this
        // screen closes.
        if (FreeMemoryDisplayActivity.getInstance() != null) {
            FreeMemoryDisplayActivity.getInstance().setReleasedMemory(memoryFreed);
        }
        finish();
    }
    
    @Override
    public void onScanFinished(List<CacheItem> itemsList) {
        loadingText.setVisibility(View.GONE);
        loadingAnimationLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        boostButton.setEnabled(true);
        boostButton.setBackgroundResource(R.drawable.memory_clean_button);
        // Sorting a copy leaves the list passed in by the service in its original order.
        ArrayList<CacheItem> items = new ArrayList<CacheItem>(itemsList);
        Collections.sort(items, new SizeComparator());
        showList(items);
        // The total shown comes from the service's cache size, not from summing the listed items;
        // the number and unit are split the same way as in onScanProgress.
        String str = MemoryUtils.
            getHumanReadableSizeValue(cleanerService.getCacheSize(), true).replace(",", "");
        float number = Float.parseFloat(str.substring(0, str.length() - 2));
        memoryDisplay.setTextNew("" + number);
        memoryUnitText.setText(str.substring(str.length() - 2));
        titleText.setText(getString(R.string.freeable_memory));
        // Back stays blocked for one more second after results appear.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanning = false;
            }
        }, 1000);
        scanAnimationView.clearAnimation();
        scanAnimationView.setVisibility(View.INVISIBLE);
        // The details view is animated by the horizontal distance between the scan animation view
        // and itself, using the positions they had when the scan ended.
        memoryDetailsView.setAnimation(AnimationUtils.
            getTranslateAnimation(0.0f, scanAnimationView.getLeft() - memoryDetailsView.getLeft(),
            0.0f, 0.0f, 500));
    }

    public void memoryBoostClicked(View view) {
        // Cleaning starts only when the service is bound and idle and some cache was found; the
        // result screen opens in every case.
        if (cleanerService != null && !cleanerService.isScanning() && !cleanerService.isCleaning() &&
                    cleanerService.getCacheSize() > 0) {
            cancelRequested = false;
            cleanerService.cleanCache();
        }
        startActivity(new Intent(this, FreeMemoryDisplayActivity.class));
        overridePendingTransition(R.anim.slide_left_in, R.anim.no_animation);
    }
    
    @Override
    public void onBackPressed() {
        // While a scan runs, back does nothing at all, including the exit transition.
        if (!scanning) {
            super.onBackPressed();
            overridePendingTransition(R.anim.no_animation, R.anim.slide_right_out);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cache_clean_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        configureActionBar(getSupportActionBar());
        setTitle(getString(R.string.cache_clean));
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new ItemClickListener());
        memoryDisplay = (RiseNumberTextView) findViewById(R.id.memoryDisplay);
        memoryUnitText = (TextView) findViewById(R.id.memoryStringDisplay);
        titleText = (TextView) findViewById(R.id.selectedAppsCount);
        loadingText = (TextView) findViewById(R.id.loadingText);
        boostButton = (Button) findViewById(R.id.memoryBoostButton);
        scanAnimationView = (ImageView) findViewById(R.id.scan_animation_imageview);
        memoryDetailsView = (LinearLayout) findViewById(R.id.memory_details_view);
        topLayout = (RelativeLayout) findViewById(R.id.topLayout);
        loadingAnimationLayout = (LinearLayout) findViewById(R.id.loadingAnimationLayout);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The header takes a third of the screen height, for example 640px on a 1920px-high
        // display.
        topLayout.getLayoutParams().height = displayMetrics.heightPixels / 3;
        if (adapter == null) {
            // BIND_AUTO_CREATE creates the service if needed; the scan itself starts in
            // onServiceConnected.
            bindService(new Intent(this, CleanerService.class), serviceConnection,
                BIND_AUTO_CREATE);
        }
    }
    
    @Override    
    protected void onDestroy() {
        super.onDestroy();
        // The service may go on scanning or cleaning: it no longer calls this screen back.
        if (cleanerService != null) {
            cleanerService.setCallback(null);
        }
        // Runs whether or not the service ever connected, matching the bind made in onCreate.
        unbindService(serviceConnection);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The toolbar home button goes through onBackPressed, so the scanning guard applies to it
        // too.
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Backs the list with cache items in the order given, which is largest first after
     * onScanFinished.
     */
    private class CacheListAdapter extends BaseAdapter {

        private ArrayList<CacheItem> items;
        private LayoutInflater inflater = null;

        public CacheListAdapter(Context context, ArrayList<CacheItem> items) {
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<CacheItem> items) {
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
            // Every row reports id 0, so click handling relies on the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view and holder are built only when there is none to reuse,
            // and otherwise the holder is read back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.memory_boost_list_item, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon_img);
                holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
                holder.sizeText = (TextView) convertView.findViewById(R.id.memoryText);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.multiselect_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CacheItem item = items.get(position);
            // The icon is requested by package name under the app-icon: scheme; RGB_565 uses two
            // bytes per pixel instead of four and drops transparency.
            UILApplication.picasso.load("app-icon:" + item.getPackageName())
                .fit().centerCrop().config(Bitmap.Config.RGB_565).
                    placeholder(R.drawable.placeholder_apk).into(holder.icon);
            holder.titleText.setText(item.getLabel());
            // Selecting the title lets it scroll if its layout uses marquee ellipsizing.
            holder.titleText.setSelected(true);
            holder.sizeText.setText(
                MemoryUtils.getHumanReadableSizeValue(item.getSize(), true));
            // The multiselect icon from the shared row layout is hidden because this list has no
            // selection.
            holder.checkIcon.setVisibility(View.GONE);
            return convertView;
        }
        
        private class ViewHolder {
            ImageView icon;
            TextView titleText;
            TextView sizeText;
            ImageView checkIcon;
        }
    }
    
    // Sorts items by size, largest first
    private class SizeComparator implements Comparator {
        /**
         * The arguments are compared in reverse order: for sizes 5 and 9, comparing item2 with
         * item1 gives a positive result, so the 9 sorts before the 5.
         */
        public int compareBySize(CacheItem item1, CacheItem item2) {
            return Long.valueOf(item2.getSize()).compareTo(Long.valueOf(item1.getSize()));
        }
        @Override
        public int compare(Object item1, Object item2) {
            return compareBySize((CacheItem) item1, (CacheItem) item2);
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is read from the adapter at the clicked position and opens the system
            // detail screen for that package.
            CacheItem item = (CacheItem) adapter.getItem(position);
            ActivityUtil.showAppSystemDetail(CacheCleanActivity.this, item.getPackageName());
        }
    }
}
