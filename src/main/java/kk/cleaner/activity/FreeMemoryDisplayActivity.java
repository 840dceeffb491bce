/*
 * Activity that plays a cleaning animation and then shows the amount freed, in one of three modes
 * picked by intent extras: memory boost, junk clean or cache clean. onCreate applies the mode's
 * theme, colors and title, records the mode in themeColor and starts ReleaseTask. In memory boost
 * mode killProcesses ends the listed apps and later sets releasedMemory from the change in used
 * RAM. In junk clean mode the task deletes the selected files in the background. After a fixed 5 s
 * wait the first panel is animated away, and showReleasedMemory displays releasedMemory in the
 * second.
 */
package kk.cleaner.activity;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.io.File;
import java.util.ArrayList;

import kk.androidutils.ActivityUtil;
import kk.androidutils.MemoryUtils;
import kk.androidutils.animation.ResizeAnimation;
import kk.cleaner.util.AdLoader;
import kk.cleaner.util.AppLogger;
import kk.cleaner.util.DeviceUtil;
import kk.cleaner.customviews.RiseNumberTextView;
import kk.cleaner.junk_clean.FileDeleter;
import kk.cleaner.junk_clean.JunkScanner.JunkItem;

import org.apache.commons.io.FileUtils;

public class FreeMemoryDisplayActivity extends BaseActivity {

	/**
	 * Set to the most recently created activity in onCreate and returned by getInstance, so other
	 * code can call setReleasedMemory on it; nothing here clears it.
	 */
	private static FreeMemoryDisplayActivity instance;
	private RelativeLayout topLayout;
	private LinearLayout firstLayout;
	private LinearLayout secondLayout;
	private RelativeLayout cleaningTextLayout;
	private ImageView circleView1;
	private long releasedMemory;
	private ImageView circleView2;
	private ImageView circleView3;
	private ImageView cheetahView;
	private RiseNumberTextView memoryNumberText;
	private TextView memoryUnitText;
	private TextView releasedText;
	private Handler handler = new Handler();
	private SharedPreferences prefs;
	/**
	 * While true, each circle animation restarts itself when it ends; onPostExecute clears it to
	 * stop the loop.
	 */
	private boolean isAnimating;
	private RelativeLayout adContainer1;
	private RelativeLayout adContainer2;
	/**
	 * Serves as the mode tag as well as a color: RED is memory boost, GREEN junk clean, BLUE cache
	 * clean, matching the titles onCreate sets.
	 */
	private int themeColor;
	private DisplayMetrics displayMetrics;
	private int imageSize;
	private boolean isJunkClean;

	public static FreeMemoryDisplayActivity getInstance(){
		return instance;
	}

	private void startCircleAnimation(final ImageView circleView) {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.circle_anim);
		circleView.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// A fresh animation is loaded and given this same listener, so the loop continues
				// until isAnimating is false at the end of a cycle.
				if (isAnimating) {
					Animation next = AnimationUtils.loadAnimation(FreeMemoryDisplayActivity.this, R.anim.circle_anim);
					circleView.startAnimation(next);
					next.setAnimationListener(this);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}
	
	private void resizeView(ImageView view){
		// Changes the existing params in place without calling setLayoutParams; this takes effect
		// because it runs from onCreate, before the first layout pass.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		params.height = imageSize;
		params.width = imageSize;
	}
	
	private void computeImageSize(){
        // Both branches read the screen height in pixels and differ only in the divisor: a 1920 px
        // tall screen gives 1280 px circles on a large display and 960 px otherwise.
        if (DeviceUtil.isLargeDisplay()) {
			displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int maxHeight = displayMetrics.heightPixels;
            imageSize = (int) (maxHeight / 1.5f);
            resizeView(circleView1);
            resizeView(circleView2);
            resizeView(circleView3);
        } else {
			displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int maxHeight = displayMetrics.heightPixels;
            imageSize = (int) (maxHeight / 2.0f);
            resizeView(circleView1);
            resizeView(circleView2);
            resizeView(circleView3);
        }		
	}

	private void cleanJunk() {
		// Runs on ReleaseTask's background thread. Items arrive as a list of lists under the
		// "advance_clean_data" extra, and only selected items are counted and deleted.
		releasedMemory = 0;
		@SuppressWarnings("unchecked")
		ArrayList<ArrayList<JunkItem>> junkData = (ArrayList<ArrayList<JunkItem>>) getIntent().getSerializableExtra("advance_clean_data");
		for (ArrayList<JunkItem> junkCategories : junkData) {
			for (JunkItem junkItem : junkCategories) {
				if(junkItem.isSelected()){
					// The size is added before the delete is tried, so the total counts every
					// selected item whatever the delete does.
					releasedMemory = releasedMemory + junkItem.getSize();
					try{
						File file = new File(junkItem.getPath());
						if(file.isDirectory()){
							String name = file.getName();
							// A directory named "cache" is emptied and kept; any other directory
							// or file is removed through FileDeleter.
							if(name.equals("cache")){
								FileUtils.cleanDirectory(file);
							}else{
								FileDeleter.delete(junkItem.getPath());
							}
						}else{
							FileDeleter.delete(junkItem.getPath());
						}
					}catch (Exception e) {
						continue;
					}
				}
			}
		}
	}
	
	private void showReleasedMemory(){
		// Only junk clean takes this title; the other modes keep the one that onCreate set.
		if (isJunkClean) getSupportActionBar().setTitle(R.string.junk_clean);
		firstLayout.setVisibility(View.INVISIBLE);
		secondLayout.setVisibility(View.VISIBLE);
		secondLayout.setAnimation(kk.androidutils.animation.AnimationUtils.getAlphaAnimation(0.0F, 1.0F, 1000L));
		// Commas are stripped so the number parses; the last two characters become the unit and
		// the rest the value, so a string such as "1,024.5MB" would show 1024.5 and "MB".
		String total = MemoryUtils.getHumanReadableSizeValue(releasedMemory, true).replace(",", "");
		float value = Float.parseFloat(total.substring(0, total.length() - 2));
		memoryNumberText.setTextNew(value+"");
		memoryUnitText.setText(total.substring(total.length() - 2));
		releasedText.setText(getString(R.string.released));
	}	
	
	public void setReleasedMemory(long memory){
		this.releasedMemory = memory;
	}
	
	public void killProcesses(){
		// The used-memory figure supplied with the intent; 0 if the extra is absent.
		final long usedMem = getIntent().getLongExtra("memory_boost_data_memory", 0);
		ArrayList<String> appList = getIntent().getStringArrayListExtra("memory_boost_data_list");
		
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		for (String packageName : appList) {
			// Skips empty names and one fixed package name, compared without case.
			if(!TextUtils.isEmpty(packageName) && !packageName.equalsIgnoreCase("inno.cheetah_cleaner")){
				ActivityUtil.killProcess(am, packageName);
			}
		}
		
		// RAM is measured 1 s after the kills, and releasedMemory becomes the supplied figure
		// minus current use: 1,500 MB supplied and 1,200 MB in use give 300 MB. This is due well
		// before ReleaseTask's 5 s wait ends and the value is shown.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// RAM currently in use: total minus available.
				long usedRam = MemoryUtils.getTotalRam()-MemoryUtils.getAvailableRam(FreeMemoryDisplayActivity.this);
				releasedMemory = usedMem - usedRam;
				
				AppLogger.log("TAG", "@@@@@@@@@@@ usedRam :: " + usedRam);
				AppLogger.log("TAG", "@@@@@@@@@@@ usedMem :: " + usedMem);
				
			}
		}, 1000);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The mode follows whichever extra is present, checked in this order, so an intent
		// carrying both is treated as memory boost.
		if (getIntent().hasExtra("memory_boost_data_memory")) {
			// setTheme comes before super.onCreate and setContentView so the chosen theme styles
			// the views as they are created.
			setTheme(R.style.theme2);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.topbar_color2));
			}
			themeColor = Color.RED;
		} else if (getIntent().hasExtra("advance_clean_data")) {
			setTheme(R.style.theme3);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.topbar_color3));
			}
			themeColor = Color.GREEN;
		} else {
			setTheme(R.style.theme1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.topbar_color1));
			}
			themeColor = Color.BLUE;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_memory_display_activity);
		instance = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);		
		configureActionBar(getSupportActionBar());
		cheetahView = (ImageView) findViewById(R.id.animatedCheetah);
		circleView1 = (ImageView) findViewById(R.id.circle_animation_view);
		circleView2 = (ImageView) findViewById(R.id.circle_animation_view2);
		circleView3 = (ImageView) findViewById(R.id.circle_animation_view3);
		memoryNumberText = (RiseNumberTextView) findViewById(R.id.memoryDisplay);
		memoryUnitText = (TextView) findViewById(R.id.memoryStringDisplay);
		releasedText = (TextView) findViewById(R.id.releasedMemory);
		cleaningTextLayout = (RelativeLayout) findViewById(R.id.cleaning_text_view);
		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		firstLayout = (LinearLayout) findViewById(R.id.top_first_layout);
		secondLayout = (LinearLayout) findViewById(R.id.top_second_layout);
		secondLayout.setVisibility(View.GONE);
		// With ads off the top panel takes the full height; with ads on, an ad is loaded into each
		// of the two containers.
		if(!AppLogger.isAdEnabled(this)) {
			topLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
		}else{
			adContainer1 = (RelativeLayout) findViewById(R.id.adContainer1);
			adContainer2 = (RelativeLayout) findViewById(R.id.adContainer2);
			AdLoader.loadAd(this, adContainer1);
			AdLoader.loadAd(this, adContainer2);
		}
		computeImageSize();

		// Only memory boost does its work here; junk cleaning waits for ReleaseTask's background
		// step.
		if(themeColor == Color.RED){
			killProcesses();
			topLayout.setBackgroundResource(R.color.topbar_color2);
			getSupportActionBar().setTitle(R.string.memory_boost);
		}else if(themeColor == Color.GREEN){
			isJunkClean = true;
			topLayout.setBackgroundResource(R.color.topbar_color3);
			getSupportActionBar().setTitle(R.string.junk_clean);
		}else{
			topLayout.setBackgroundResource(R.color.topbar_color1);
			getSupportActionBar().setTitle(R.string.cache_clean);
		}	
		new ReleaseTask().execute();
	}
	
	private class ReleaseTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			// Deletes junk when in that mode, then waits a fixed 5 s in every mode, so the
			// animation runs at least that long.
			if(isJunkClean){
				cleanJunk();
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			cleaningTextLayout.setVisibility(View.GONE);
			isAnimating = false;
			// Animates the first panel over 1 s; the released amount is shown as this starts, and
			// the panel is set GONE when it ends.
			Animation collapse = new ResizeAnimation(firstLayout, 0, firstLayout.getHeight(), 0, 0);
			collapse.setDuration(1000);
			collapse.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					showReleasedMemory();			
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					firstLayout.setVisibility(View.GONE);
				}
			});
			firstLayout.startAnimation(collapse);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cleaningTextLayout.setVisibility(View.VISIBLE);
			isAnimating = true;
			// The circles start staggered: the first now, the second after 1300 ms, the third
			// after 2200 ms, each hidden until its start.
			startCircleAnimation(circleView1);
			circleView2.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					circleView2.setVisibility(View.VISIBLE);
					startCircleAnimation(circleView2);
				}
			}, 1300);
			circleView3.setVisibility(View.GONE);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					circleView3.setVisibility(View.VISIBLE);
					startCircleAnimation(circleView3);
				}
			}, 2200);
			// The frame animation is set as background to obtain it as an AnimationDrawable; on
			// Jelly Bean and later it is also set as the image, after the bitmap is cleared.
			cheetahView.setBackgroundResource(R.drawable.cheetah_animation);
			AnimationDrawable anim = (AnimationDrawable) cheetahView.getBackground();
			cheetahView.setImageBitmap(null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				cheetahView.setImageDrawable(anim);
			}
			else {
				cheetahView.setBackgroundDrawable(anim);
			}
			anim.start();
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up button acts like back and uses the slide_right_out exit transition.
			onBackPressed();
			overridePendingTransition(R.anim.no_animation, R.anim.slide_right_out);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

}
