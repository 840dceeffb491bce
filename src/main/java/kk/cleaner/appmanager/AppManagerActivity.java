/*
 * Hosts the app manager screen: a pager with two tabs, one for installed apps and one for system
 * apps, and a line showing storage use. onCreate builds the tabs and starts an AppLoader with this
 * activity as its callback. The loader drives a progress dialog that cannot be cancelled, through
 * onLoadStart and onLoadProgress. onLoadComplete then closes the dialog, gives each list to its
 * fragment and fills in used and total storage. The pager adapter's instantiateItem keeps the
 * fragment fields pointing at the fragments that are actually on screen.
 */
package kk.cleaner.appmanager;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;
import java.util.List;

import kk.androidutils.MemoryUtils;
import kk.cleaner.activity.BaseActivity;

public class AppManagerActivity extends BaseActivity implements AppLoader.AppManagerCallback {
	private ViewPager viewPager;
	private TextView memoryText;
	
	private ProgressDialog progressDialog;
	
	private InstalledAppsFragment installedFragment;
	private SystemAppsFragment systemFragment;
	
	protected TabLayout tabLayout;

	@Override
	public void onLoadStart() {
		// A new dialog is made for each load. setCancelable(false) keeps it up until
		// onLoadComplete dismisses it.
		progressDialog = new ProgressDialog(AppManagerActivity.this);
		progressDialog.setTitle(getString(R.string.loading));
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setProgress(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onLoadProgress(int progress, int max, String message) {
		progressDialog.setMessage(message);
		// max is the package count and progress is the zero-based index, so 120 packages end at
		// 119 of 120.
		progressDialog.setMax(max);
		progressDialog.setProgress(progress);
	}

	@Override
	public void onLoadComplete(ArrayList<AppLoader.AppInfo> installed, ArrayList<AppLoader.AppInfo> system) {
		// A screen destroyed while loading (for example, made anew when the phone turns) has lost
		// its dialog and tabs: its new instance loads again.
		if (getSupportFragmentManager().isDestroyed()) return;
		progressDialog.dismiss();
		
		// These fields hold the fragments that the pager shows (see AppPagerAdapter), so the
		// lists reach the tabs on screen.
		installedFragment.setApps(installed);
		systemFragment.setApps(system);
		
		//update memory text
		long total = MemoryUtils.getTotalDataMemorySize();
        long available = MemoryUtils.getAvailableDataMemorySize();
        // Used space is total data storage minus available storage. Both values are formatted as
        // readable sizes into the app_manager_string template.
        memoryText.setText(String.format(getString(R.string.app_manager_string), MemoryUtils.getHumanReadableSizeValue(total - available, true), MemoryUtils.getHumanReadableSizeValue(total, true)));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The slide-out animation is set right after super.onBackPressed finishes the activity, so
		// it applies to this exit.
		overridePendingTransition(R.anim.no_animation, R.anim.slide_right_out);
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_manager_main_activity);

		memoryText = (TextView) findViewById(R.id.memoryStringText);
		memoryText.setText("");
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar( toolbar );
		configureActionBar( getSupportActionBar() );
		
		setTitle(getString(R.string.app_manager));
		
		// tabs view
		tabLayout = (TabLayout) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		
		installedFragment = new InstalledAppsFragment();
		systemFragment = new SystemAppsFragment();
		
		// The order of the addFragment calls sets the tab order: installed apps first, then system
		// apps.
		AppPagerAdapter pagerAdapter = new AppPagerAdapter(getSupportFragmentManager());
		pagerAdapter.addFragment(installedFragment, getString(R.string.installed_app));
		pagerAdapter.addFragment(systemFragment, getString(R.string.system_app));
		
		viewPager.setAdapter(pagerAdapter);
		// Makes one tab per page, titled from getPageTitle.
		tabLayout.setupWithViewPager(viewPager);

		//load the apps
		new AppLoader(this, this);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow goes through onBackPressed, so it gets the same slide-out
				// animation.
				onBackPressed();
				break;
		}
	    return super.onOptionsItemSelected(item);
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////////
	//ADAPTERS
	////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	class AppPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public AppPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * When the activity is made anew, the pager shows the fragments that the fragment manager
		 * restored, not those made in onCreate: the fields follow the fragments it shows.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns a fragment that the fragment manager already holds for this position
			// when there is one, and otherwise calls getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Any page that is not the installed list is taken as the system list, because
			// onCreate adds only these two fragments.
			if (fragment instanceof InstalledAppsFragment) {
				installedFragment = (InstalledAppsFragment) fragment;
			} else {
				systemFragment = (SystemAppsFragment) fragment;
			}
			return fragment;
		}

		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public int getCount() {
			// The page count follows the addFragment calls, two as set up in onCreate.
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}


	
}
