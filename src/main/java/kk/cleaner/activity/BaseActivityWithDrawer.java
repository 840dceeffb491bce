/*
 * Abstract activity that shows subclass content beside a left navigation drawer. onCreate inflates
 * the shared layout and wires the toolbar and drawer toggle; it must run before setContentLayout
 * or populateDrawer, which use the views it finds. populateDrawer fills menuItems and hands that
 * same list to DrawerAdapter, so row positions and click lookups line up. A row tap closes the
 * drawer and, 200 ms later, passes the item's id to onMenuItemSelected. Drawer open and close
 * events reach onDrawerOpened2 and onDrawerClosed2.
 */
package kk.cleaner.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public abstract class BaseActivityWithDrawer extends AppCompatActivity {

	private FrameLayout contentFrame;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private RelativeLayout leftDrawerParent;
	private DrawerAdapter drawerAdapter;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Created during activity construction, so it posts to the main thread; it delays the menu
	 * callback after a tap.
	 */
	protected Handler handler = new Handler();
	/**
	 * Shared by the adapter and the click listener; a row's position in this list is also the key
	 * for finding the tapped item.
	 */
	private ArrayList<DrawerItem> menuItems = new ArrayList<DrawerItem>();

    private void initMenuItems(boolean lockApps) {
		// Clearing first keeps repeated populateDrawer calls from stacking duplicate rows.
		menuItems.clear();
        // Each item gets an empty title, so getView shows it as icon plus label; the first
        // argument is the id handed to onMenuItemSelected, here 2, 3, 1, 6, 7 in list order.
        menuItems.add(new DrawerItem(2, getString(R.string.lock_apps), R.drawable.menu_lock_apps, "", true));
        menuItems.add(new DrawerItem(3, getString(R.string.lock_files), R.drawable.menu_file_manager, "", true));
        menuItems.add(new DrawerItem(1, getString(R.string.file_manager), R.drawable.menu_file_manager, "", true));
        menuItems.add(new DrawerItem(6, getString(R.string.help_faq), R.drawable.menu_help, "", true));
        menuItems.add(new DrawerItem(7, getString(R.string.about), R.drawable.menu_info, "", true));
    }

	public void setContentLayout(RelativeLayout view){
		// Uses the frame found in onCreate; calling this earlier would meet a null frame.
		this.contentFrame.addView(view);
	}
    
	public void populateDrawer(boolean lockApps){
    	initMenuItems(lockApps);				        
        // A new adapter is built on each call, over the same menuItems list that the click
        // listener reads.
        drawerAdapter = new DrawerAdapter(BaseActivityWithDrawer.this, menuItems);
		drawerList.setAdapter(drawerAdapter);
    }

    public abstract void onMenuItemSelected(int id);
    public abstract void onDrawerClosed2();
    public abstract void onDrawerOpened2();
    
    protected void toggleDrawer() {
		if (drawerLayout.isDrawerOpen(leftDrawerParent)) {
			drawerLayout.closeDrawer(leftDrawerParent);
		} else {
			drawerLayout.openDrawer(leftDrawerParent);
		}
	}
	
    public ActionBarDrawerToggle getDrawerToggle(){
    	return drawerToggle;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards so the toggle can refresh its indicator for the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must supply the toolbar, drawer, list and content frame ids read below, since
		// each result is cast and used directly.
		setContentView(R.layout.base_activity);  
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftDrawerParent = (RelativeLayout) findViewById(R.id.left_drawer_parent);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		contentFrame = (FrameLayout)findViewById(R.id.content_frame);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Each open or close runs the toggle's own handling first, then the matching abstract
        // hook, so subclasses react without replacing the listener.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.cancel){
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				onDrawerClosed2();
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				onDrawerOpened2();
			}
		};
		
		// Early sync so the indicator is right even before onPostCreate runs.
		drawerToggle.syncState();
        // Registers the toggle as the drawer listener; this is how the two hooks above get called.
        drawerLayout.setDrawerListener(drawerToggle);
		// Force the overflow menu even on devices with a hardware menu key
		try{
		    ViewConfiguration config = ViewConfiguration.get(this);
		    // Same reflection as in BaseActivity, repeated here because this class extends
		    // AppCompatActivity directly rather than BaseActivity.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		}
		catch(Exception ex) {
		    // Ignore
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer's state is restored by now, so the indicator is matched to it again.
		drawerToggle.syncState();
	}
	
	class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Captured now by position because the runnable reads it only after the delay.
			final DrawerItem item = menuItems.get(position);
			// The drawer is open when a row is tapped, so this closes it; the 200 ms delay lets it
			// start closing before the subclass handles the choice.
			toggleDrawer();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onMenuItemSelected(item.id);					
				}
			}, 200);
		}
	}
	
	/**
	 * Serializable menu entry; the field defaults are replaced by the constructor.
	 */
	class DrawerItem implements Serializable {
		private int id;
		private String title = "Title 1";
		private String label = "Title 1";
		private int iconRes = 0;
		private boolean enabled;

		public DrawerItem(int id, String label, int iconRes, String title, boolean enabled) {
			this.id = id;
			this.label = label;
			this.iconRes = iconRes;
			this.title = title;
			this.enabled = enabled;
		}
	}

	private class DrawerAdapter extends BaseAdapter {
	
		private ArrayList<DrawerItem> items;
		private LayoutInflater inflater;

		public DrawerAdapter(Context context, ArrayList<DrawerItem> items){
	        this.items = items;
	        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	
		@Override
		public int getCount() {
			return items.size();
		}
	
		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener finds items by position, so it does not
			// use this value.
			return 0;
		}
	
		private class ViewHolder {
            TextView titleText,slidingTitleText;
    		ImageView icon;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row only when no recycled view is given and stores its three child views
			// in a ViewHolder tag, so recycled rows skip findViewById.
			if (convertView == null) {
	            viewHolder = new ViewHolder();
	            convertView = inflater.inflate(R.layout.base_activity_drawer_list_item, null);
	            viewHolder.titleText = (TextView) convertView.findViewById(R.id.contentTitle);
	            viewHolder.icon = (ImageView) convertView.findViewById(R.id.menuImage);
	            viewHolder.slidingTitleText = (TextView) convertView.findViewById(R.id.slidingTitle);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
			DrawerItem item = items.get(position);
			// A non-empty title shows only the title text; otherwise the icon and label show,
			// which is the branch every current item takes.
			if(!TextUtils.isEmpty(item.title)){
				viewHolder.icon.setVisibility(View.GONE);
				viewHolder.slidingTitleText.setVisibility(View.GONE);
				viewHolder.titleText.setVisibility(View.VISIBLE);
				viewHolder.titleText.setText(item.title);
			}else{
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.slidingTitleText.setVisibility(View.VISIBLE);
				viewHolder.titleText.setVisibility(View.GONE);
				viewHolder.slidingTitleText.setText(item.label);
				viewHolder.icon.setImageResource(item.iconRes);
			}
			return convertView;
		}
	
		@Override
		public boolean isEnabled(int position) {
			// ListView does not deliver clicks for rows that return false here.
			return items.get(position).enabled;
		}

	}
	
}
