/*
 * Shows a home screen with storage usage as an animated arc and RAM usage as a progress bar, and
 * routes taps to the cleaning, boosting and tools screens. onCreate puts the layout into the
 * drawer base, sizes the arc from the screen width, counts launches for a rating prompt and wires
 * the arc and RAM panel to the cache-clean and memory-boost screens. onStart recomputes both
 * gauges each time the activity becomes visible. The drawer callbacks flip menuVisible and
 * invalidate the options menu, and onCreateOptionsMenu reads that flag to show or hide every item.
 */
package kk.cleaner.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import kk.androidutils.MemoryUtils;
import kk.androidutils.StoreUtils;
import kk.cleaner.cachecleaner.CacheCleanActivity;
import kk.cleaner.customviews.ArcProgress;
import kk.cleaner.junk_clean.AdvancedCleanActivity;
import kk.cleaner.memory_boost.MemoryBoostActivity;
import kk.cleaner.notification.InfoActivity;
import kk.cleaner.notification.NotificationActivity;
import kk.cleaner.util.ProgressAnimator;

public class MainProgressActivity extends BaseActivityWithDrawer {

	private ArcProgress sdcardProgress;
	private RelativeLayout ramContainer;
	private ProgressBar ramProgressBar;
	private TextView ramMemorySize;

	private SharedPreferences preferences;
	/**
	 * Created while the activity is constructed, so posts run on that thread's looper;
	 * animateArcProgress uses it to apply arc updates there.
	 */
	private Handler handler2 = new Handler();

	/**
	 * Read by onCreateOptionsMenu; it stays true except while the drawer is open.
	 */
	private boolean menuVisible=true;

	private void setMenuItemsVisible(Menu menu,boolean visible){
		for(int i=0 ; i<menu.size() ; i++){
			menu.getItem(i).setVisible(visible);
		}
	}

	/**
	 * Hands the target value to ProgressAnimator and posts each intermediate value through
	 * handler2, so setProgress runs on the handler's thread whatever thread calls onProgress.
	 */
	private void animateArcProgress(final ArcProgress arcProgress , int progress){
		new ProgressAnimator(progress, 30, new ProgressAnimator.Listener(){
			@Override
			public void onFinished() {

			}

			@Override
			public void onProgress(final int value)
			{
				handler2.post(new Runnable()
				{
					@Override
					public void run()
					{
						arcProgress.setProgress(value);
					}
				});
			}
		});
	}

	/**
	 * The "status" flag, once true, stops all prompting. "value" counts launches from 1 and goes
	 * up by one per call until it reaches 10; that call shows the dialog instead of incrementing.
	 * For example, a stored 9 becomes 10, and the next launch prompts. "Not now" resets the count
	 * to 1, so nine more launches pass before the next prompt. Closing the dialog without a button
	 * leaves the count at 10, so it shows again on the next call.
	 */
	private void checkRatingPrompt(){
		if(!preferences.getBoolean("status",false)){
			int launchCount=preferences.getInt("value",1);
			if(launchCount==10){
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.rating_string));
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StoreUtils.rateToStore(MainProgressActivity.this);
						preferences.edit().putBoolean("status",true).commit();
					}
				});
				builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putInt("value",1).commit();
					}
				});
				builder.show();
			}else {
				launchCount++;
				preferences.edit().putInt("value",launchCount).commit();
			}
		}
	}

	/**
	 * invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which now shows the
	 * items because menuVisible is true.
	 */
	@Override
	public void onDrawerClosed2() {
		menuVisible=true;
		invalidateOptionsMenu();
		getSupportActionBar().setTitle(R.string.app_name);
	}

	@Override
	public void onDrawerOpened2() {
		menuVisible=false;
		invalidateOptionsMenu();
		getSupportActionBar().setTitle(R.string.menu);
	}

	/**
	 * Drawer ids 1 to 3 open other apps through StoreUtils, 6 opens a web page in a browser and 7
	 * opens InfoActivity. Any other id does nothing here.
	 */
	@Override
	public void onMenuItemSelected(int id) {
		switch (id){
			case 1:
				StoreUtils.openOtherApp(this, "com.inno.filemanager");
				break;

			case 2:
				StoreUtils.openOtherApp(this, "inno.applocker");
				break;

			case 3:
				StoreUtils.openOtherApp(this, "inno.filelocker");
				break;

			case 6:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/faq.php")));
				break;

			case 7:
				startActivity(new Intent(this, InfoActivity.class));
				break;
		}
	}

	/**
	 * The View argument is never read, which lets the click listeners in onCreate call these
	 * handlers with null.
	 */
	public void advancedCleanButClick(View view){
		Intent intent=new Intent(this, AdvancedCleanActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.no_animation);
	}


	public void cleanButClick(View view){
		Intent intent=new Intent(this, CacheCleanActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.no_animation);
	}

	public void memoryBoostButClick(View view){
		Intent intent=new Intent(this, MemoryBoostActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.no_animation);
	}

	public void moreToolsButClick(View view){
		Intent intent=new Intent(this, MoreToolsActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left_in, R.anim.no_animation);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated without a parent and handed to the drawer base through
		// setContentLayout, rather than through setContentView.
		RelativeLayout container=(RelativeLayout) View.inflate(this, R.layout.main_progress_activity, null);
		setContentLayout(container);
		getSupportActionBar().setTitle(getString(R.string.app_name));
		
		sdcardProgress=(ArcProgress) container.findViewById(R.id.sdcardStatusProgress);
		ramContainer=(RelativeLayout)container.findViewById(R.id.ram_relative_container);
		ramMemorySize=(TextView)container.findViewById(R.id.ram_memory_size);
		ramProgressBar=(ProgressBar)container.findViewById(R.id.ram_memory_progressbar);

		preferences=PreferenceManager.getDefaultSharedPreferences(this);
		
		populateDrawer(true);
		DisplayMetrics metrics=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Makes the arc a square whose side is the screen width divided by 1.7. For example, 1080
		// px gives 635.29, which the casts truncate to 635.
		float width=metrics.widthPixels/1.7f;
		
		sdcardProgress.getLayoutParams().width=(int) width;
		sdcardProgress.getLayoutParams().height=(int) width;

		// Runs from onCreate, so it counts each creation of this activity rather than each start
		// of the app.
		checkRatingPrompt();

		sdcardProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cleanButClick(null);
			}
		});

		ramContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				memoryBoostButClick(null);
			}
		});
	}

// Menu	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_progress_activity_menu, menu);
		// Applies the drawer-driven flag to every inflated item, which hides the whole menu while
		// the drawer is open.
		setMenuItemsVisible(menu,menuVisible);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the item. The method returns true in every
		// case.
		if (!getDrawerToggle().onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.action_rate_us:
				StoreUtils.rateToStore(this);
				// Rating from the menu also sets "status", so the automatic prompt in
				// checkRatingPrompt never appears afterwards.
				preferences.edit().putBoolean("status",true).commit();
				break;
			case R.id.action_share_us:
				StoreUtils.shareThisAppLink(this, getString(R.string.share_us_msg));
				break;
			case R.id.action_like_us:
				StoreUtils.facebookLikeUs(this, "https://www.facebook.com/examplevendor");
				break;
			case R.id.action_follow_us:
				StoreUtils.twitterFollowUs(this, "https://twitter.com/examplevendor");
				break;
			case R.id.action_info:
				startActivity(new Intent(this, NotificationActivity.class));
				break;
			default:
				super.onOptionsItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Runs on every return to this screen, so the gauges show space freed by the cleaning screens.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		long totalSize;
		long availableSize;

		// Sdcard

		if (MemoryUtils.isPhoneMemoryThere()) {
			long externalSize = MemoryUtils.getTotalExternalMemorySize();
			long internalSize = MemoryUtils.getTotalInternalMemorySize();
			totalSize = externalSize + internalSize;

			externalSize = MemoryUtils.getAvailableExternalMemorySize();
			internalSize = MemoryUtils.getAvailableInternalMemorySize();
			availableSize = externalSize + internalSize;

		} else {
			long externalSize = MemoryUtils.getTotalExternalMemorySize();
			long dataSize = MemoryUtils.getTotalDataMemorySize();
			totalSize = externalSize + dataSize;

			externalSize = MemoryUtils.getAvailableExternalMemorySize();
			dataSize = MemoryUtils.getAvailableDataMemorySize();
			availableSize = externalSize + dataSize;
		}

		// This is the free share. For example, 16 GB available of 64 GB gives 25, and the arc then
		// animates to 75, the used share.
		int percent = (int) ((double) availableSize / totalSize * 100d);

		sdcardProgress.setBottomText(MemoryUtils.getHumanReadableSizeValue(availableSize, true) + " / " + MemoryUtils.getHumanReadableSizeValue(totalSize, true));

		animateArcProgress(sdcardProgress, 100 - percent);

		// Ram
		totalSize = MemoryUtils.getTotalRam();
		availableSize = MemoryUtils.getAvailableRam(this);
		ramMemorySize.setText(MemoryUtils.getHumanReadableSizeValue(availableSize, true)+" / "+MemoryUtils.getHumanReadableSizeValue(totalSize, true));
		percent = (int) ((double) availableSize / totalSize * 100d);
		// The RAM bar shows the free share, unlike the arc, which shows the used share. For
		// example, 1.5 GB free of 4 GB gives 37.5, which truncates to 37.
		ramProgressBar.setProgress(percent);
	}

}
