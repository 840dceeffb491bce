/*
 * Lists the user-installed apps. Tapping a row toggles its selection, and the uninstall button
 * opens the system uninstall prompt for each selected app. The activity's setApps replaces the
 * list and calls updateView, which creates or refreshes the adapter and enables the button only
 * while at least one app is selected. On resume, selected apps that are no longer installed are
 * dropped, so returning from the uninstall prompts removes them. The fragment, its click listener
 * and its adapter all read the same AppInfo objects, so the selection flag set by a tap is the one
 * that the button, the counter and the row checkmark read.
 */
package kk.cleaner.appmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;

import kk.androidutils.ActivityUtil;
import kk.androidutils.MemoryUtils;
import kk.androidutils.animation.AnimationUtils;
import kk.cleaner.activity.UILApplication;
import kk.cleaner.appmanager.AppLoader.AppInfo;

public class InstalledAppsFragment extends Fragment {
	
	private ListView listView;
 	private InstalledAppsAdapter adapter = null;
 	private Button uninstallButton;
	
	
 	private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

 	
 	/**
 	 * Scans the whole list on each call. updateView uses the count to set the button state.
 	 */
 	private int countSelected() {
 		int selected = 0;
 		for(AppInfo app : apps) {
 			if(app.isSelected()) {
 				selected++;
 			}
 		}
		return selected;
	}

 	private void updateView() {
 		// The first call, and the first after the view is made anew, creates the adapter and plays
 		// the layout animation. Later calls reuse the adapter and hand it the current list,
 		// because setApps may have replaced the list object.
 		if(adapter==null || listView.getAdapter()==null) {
 			listView.setLayoutAnimation(AnimationUtils.getListViewAnimation1());
			adapter = new InstalledAppsAdapter(getActivity(), apps);
			listView.setAdapter(adapter);
		} else {
			adapter.setApps(apps);
			adapter.notifyDataSetChanged();
		}

 		// At least one selected app enables the button with its active background. None leaves it
 		// disabled with the grey background set in onCreateView.
 		if(countSelected()>0) {
 			uninstallButton.setEnabled(true);
 			uninstallButton.setBackgroundResource(R.drawable.memory_delete_button);
		} else {
			uninstallButton.setEnabled(false);
			uninstallButton.setBackgroundResource(R.drawable.delete_btn_disable);
		}
 		
 	}

	/**
	 * Needs the view to exist already, because updateView uses listView and uninstallButton, which
	 * onCreateView sets.
	 */
	public void setApps(ArrayList<AppInfo> apps) {
		this.apps = apps;
 		
		updateView();
	}


	public InstalledAppsFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_manager_activity, container, false);

		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setOnItemClickListener(new InstalledItemClickListener());
		
		uninstallButton = (Button) rootView.findViewById(R.id.uninstallBut);
		uninstallButton.setEnabled(false);
		uninstallButton.setBackgroundResource(R.drawable.delete_btn_disable);
		uninstallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts one uninstall request per selected app, in list order. The list is not
				// changed here; onResume prunes it after the user comes back.
				for(AppInfo app : apps) {
					if(app.isSelected()) ActivityUtil.showAppSystemUninstall(getActivity(), app.getPackageName());
				}
			}
		});

		return rootView;
	}
	
	


	@Override
	public void onResume() {
		super.onResume();

		//refresh apps
		if(apps!=null && apps.size()>0) {
			// Walks backwards so that removing an entry does not shift the entries still to be
			// visited.
			for(int i=apps.size()-1; i>=0; i--) {
				AppInfo app = apps.get(i);
				if(app.isSelected()) {
				    // Only selected apps are checked. An app removed in some other way stays
				    // listed until the next load.
				    if(!ActivityUtil.isAppInstalled(getActivity(), app.getPackageName())) apps.remove(app);
				}
			}
			// Runs only when the list is non-empty, so before the first load onResume leaves the
			// view alone.
			updateView();
		}
	}




	
	
	
	//CLICK LISTENER
	private class InstalledItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
			// The adapter holds the same list object as the fragment after updateView, so this is
			// the entry shown at that position.
			AppInfo app = (AppInfo) adapter.getItem(position);
			app.setSelected(!app.isSelected());

			updateView();
		}
	} 
	
	
	private class InstalledAppsAdapter extends BaseAdapter {
		private ArrayList<AppInfo> apps;
		private LayoutInflater mInflater;

		public void setApps(ArrayList<AppInfo> apps) {
			this.apps = apps;
		}

		public InstalledAppsAdapter(Context context, ArrayList<AppInfo> apps) {
			this.apps = apps;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return apps.size();
		}

		public Object getItem(int position) {
			return apps.get(position);
		}

		/**
		 * Every row shares id 0; the list works by position only.
		 */
		public long getItemId(int position) {
			return 0;
		}

		private class ViewHolder {
			ImageView icon;
			TextView title;
			TextView memory;
			ImageView checkbox;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.app_manager_list_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon_img);
				holder.title = (TextView) convertView.findViewById(R.id.titleText);
				holder.memory = (TextView) convertView.findViewById(R.id.memoryText);
				holder.checkbox = (ImageView) convertView.findViewById(R.id.multiselect_img);

				convertView.setTag(holder);
			} else {
				// A recycled row keeps its ViewHolder in the tag, so the views are not looked up
				// again.
				holder = (ViewHolder) convertView.getTag();
			}
				
			AppInfo app = apps.get(position);

			//title
			holder.title.setText(app.getLabel());
			holder.title.setSelected(true);

			//memory
			holder.memory.setText(MemoryUtils.getHumanReadableSizeValue(app.getApkSize() + app.getExternalDataSize(), true));


			//icon
			UILApplication.picasso.load("app-icon:" + app.getPackageName()).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.advanced_clean_apk_files).into(holder.icon);


			//to select
			if(app.isSelected()) {
				holder.checkbox.setImageResource(R.drawable.tic);
			} else {
				holder.checkbox.setImageResource(R.drawable.untic);
			}

			return convertView;
		}
	}
}
