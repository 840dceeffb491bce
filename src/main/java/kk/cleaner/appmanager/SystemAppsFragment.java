/*
 * Lists the system apps for viewing only. It uses the same row layout and icon loading as the
 * installed list, but has no selection and hides the uninstall button. Tapping a row opens the
 * system details screen for that package. The activity's setApps replaces the list, and
 * updateAdapter creates or refreshes the adapter.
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

public class SystemAppsFragment extends Fragment {
	private ListView listView;
 	private SystemAppsAdapter adapter = null;
 	private Button uninstallButton;
	
	
 	private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

 	
 	private void updateAdapter() {
 		// The first call, and the first after the view is made anew, creates the adapter and plays
 		// the layout animation. Later calls swap in the list that setApps may have replaced.
 		if(adapter==null || listView.getAdapter()==null) {
 			listView.setLayoutAnimation(AnimationUtils.getListViewAnimation1());
			adapter = new SystemAppsAdapter(getActivity(), apps);
			listView.setAdapter(adapter);
		} else {
			adapter.setApps(apps);
			adapter.notifyDataSetChanged();
		}
 	}

	/**
	 * Needs the view to exist already, because updateAdapter uses listView, which onCreateView
	 * sets.
	 */
	public void setApps(ArrayList<AppInfo> apps) {
		this.apps = apps;
 		
		updateAdapter();
	}


	public SystemAppsFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.app_manager_activity, container, false);

		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setOnItemClickListener(new SystemItemClickListener());
		uninstallButton = (Button) rootView.findViewById(R.id.uninstallBut);
		uninstallButton.setEnabled(false);
		// The shared layout has an uninstall button. Here it is disabled and removed from the
		// layout, because system apps are not offered for uninstall.
		uninstallButton.setVisibility(View.GONE);
		
		return rootView;
	}
	
	
	//CLICK LISTENER
	private class SystemItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
			// The adapter holds the same list object as the fragment after updateAdapter. A tap
			// opens the system details screen instead of changing a selection.
			AppInfo app = (AppInfo) adapter.getItem(position);
			ActivityUtil.showAppSystemDetail(getActivity(), app.getPackageName());
		}
	} 
	
	
	private class SystemAppsAdapter extends BaseAdapter {
		private ArrayList<AppInfo> apps;
		private LayoutInflater mInflater;

		public void setApps(ArrayList<AppInfo> apps) {
			this.apps = apps;
		}

		public SystemAppsAdapter(Context context, ArrayList<AppInfo> apps) {
			this.apps = apps;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return apps.size();
		}

		public Object getItem(int position) {
			return apps.get(position);
		}

		public long getItemId(int position) {
			// Every row shares id 0; the list works by position only.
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

			// The row layout includes a checkbox, so it is hidden on every bind, recycled rows
			// included.
			holder.checkbox.setVisibility(View.GONE);
			return convertView;
		}
	}
}
