/*
 * Lists the suggestion entries from NotificationLoader as a plain list with no header and no
 * filtering, so entries flagged as notifications appear too. onCreate binds the views and starts
 * LoadTask. Its onPostExecute attaches NotificationAdapter once the shared notifications list is
 * non-null, and the item listener reads entries through that adapter.
 */
package kk.cleaner.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;

import kk.androidutils.StoreUtils;
import kk.cleaner.activity.BaseActivity;

public class NotificationActivity extends BaseActivity {

	private SharedPreferences prefs;

	private ArrayList<NotificationItem> notifications;
	private ListView listView;
	private ImageView emptyImage;
	private TextView noInternetText;

	private NotificationAdapter adapter;

	private RelativeLayout adContainer;

	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
			// No header view is added here, so list positions equal adapter indexes. The adapter
			// exists before any row can be tapped.
			NotificationItem item = (NotificationItem) adapter.getItem(position);

			// An empty or null description marks the update row, which leads to store rating;
			// every other entry opens its link.
			if (TextUtils.isEmpty(item.getDescription())) {
				StoreUtils.rateToStore(NotificationActivity.this);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.notification_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		configureActionBar(getSupportActionBar());
		setTitle(getString(R.string.suggestion));

		adContainer = (RelativeLayout) findViewById(R.id.adContainer);

		listView = (ListView) findViewById(R.id.other_notify_listview);
		emptyImage = (ImageView) findViewById(R.id.imgNoFiles);
		noInternetText = (TextView) findViewById(R.id.noInternetConnection);

		listView.setOnItemClickListener(new ItemClickListener());

		// onPostExecute runs on the main thread only after onCreate returns, so every view above
		// is bound by then.
		new LoadTask().execute();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:

			finish();

			break;

		}
		// Every menu item counts as handled; only the up button finishes the screen.
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onPause() {

		super.onPause();

	}

	private class LoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loader returns null when neither the server nor the saved file gave a list.
			notifications = NotificationLoader.load(NotificationActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null result becomes an empty list plus the no-connection text, so the adapter
			// never reads null.
			if (notifications == null) {
				notifications = new ArrayList<NotificationItem>();
				noInternetText.setVisibility(View.VISIBLE);
			}
			adapter = new NotificationAdapter();
			// The adapter reads the notifications field directly, so it is only created here,
			// after that field is non-null.
			listView.setAdapter(adapter);
			// The image stays when there is nothing to list.
			emptyImage.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	private class NotificationAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public NotificationAdapter() {
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public Object getItem(int index) {
			return notifications.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Every row reports id 0; the click listener looks entries up by position.
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			ViewHolder holder;

			// Row views are inflated once and reused, with their child views kept in a holder set
			// as the tag.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.notification_activity_items, null);
				holder.firstLayer = (RelativeLayout) view.findViewById(R.id.firstLayer);
				holder.versionText = (TextView) view.findViewById(R.id.version_notify_txt);
				holder.secondLayer = (RelativeLayout) view.findViewById(R.id.secondLayer);
				holder.imageView = (ImageView) view.findViewById(R.id.imageview1);
				holder.titleText = (TextView) view.findViewById(R.id.title1);
				holder.subtitleText = (TextView) view.findViewById(R.id.subtitle1);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			NotificationItem item = notifications.get(position);
			holder.titleText.setText(item.getTitle());
			holder.titleText.setSelected(true);

			holder.subtitleText.setText(item.getDescription());

			// Rows without a description show the version layer; all others show the image layer
			// with title and subtitle.
			if (TextUtils.isEmpty(item.getDescription())) {
				holder.firstLayer.setVisibility(View.VISIBLE);
				holder.secondLayer.setVisibility(View.GONE);
				holder.versionText.setText(R.string.version_update);
			} else {
				holder.firstLayer.setVisibility(View.GONE);
				holder.secondLayer.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(item.getImagePath())) {
					// A load still pending for the row's earlier item must not land here.
					Picasso.with(NotificationActivity.this).cancelRequest(holder.imageView);
					holder.imageView.setImageResource(R.drawable.app_icon);
				} else {
					// Picasso shows the placeholder while loading and on failure, and replaces any
					// earlier request for this ImageView.
					Picasso.with(NotificationActivity.this).load(item.getImagePath())
                            .placeholder(R.drawable.server_placeholder)
                            .error(R.drawable.server_placeholder)
                            .into(holder.imageView);
				}
			}

			return view;
		}

		private class ViewHolder {

			RelativeLayout firstLayer;
			TextView versionText;
			RelativeLayout secondLayer;
			ImageView imageView;
			TextView titleText;
			TextView subtitleText;

		}
	}
}
