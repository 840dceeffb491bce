/*
 * Shows an about screen: a header with social buttons and a privacy-policy link sits above a list
 * of suggestion entries that NotificationLoader fetches in the background. onCreate binds the
 * views and starts LoadTask. LoadTask's onPostExecute runs on the main thread after onCreate
 * returns; it drops entries flagged as notifications and only then attaches NotificationAdapter,
 * which reads the shared notifications list. Tapping a row either starts the store rating flow,
 * for an entry with no description, or views the entry's link.
 */
package kk.cleaner.notification;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;

import kk.androidutils.StoreUtils;
import kk.cleaner.activity.BaseActivity;

public class InfoActivity extends BaseActivity {

	/**
	 * LoadTask fills this and the adapter reads it. onPostExecute turns a null result into an
	 * empty list before the adapter is created, so the adapter never sees null.
	 */
	private ArrayList<NotificationItem> notifications;
	private ListView listView;
	private ImageView emptyImage;
	private TextView noInternetText;

	private View.OnClickListener clickListener;
	private NotificationAdapter adapter;
	/**
	 * Hidden in onCreate and made visible by onPostExecute only when the loader returns a non-null
	 * list.
	 */
	private TextView moreAppsText;

	/**
	 * An entry with an empty or null description is treated as the app's own update row, matching
	 * the layout getView picks for it, and sends the user to rate in the store. Every other entry
	 * opens its link with ACTION_VIEW.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
			// the list has a header view, so let the list resolve the position
			NotificationItem item = (NotificationItem) parent.getItemAtPosition(position);

			if (TextUtils.isEmpty(item.getDescription())) {
				StoreUtils.rateToStore(InfoActivity.this);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.notification_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		configureActionBar(getSupportActionBar());
		setTitle(getString(R.string.about));

		listView = (ListView) findViewById(R.id.other_notify_listview);
		emptyImage = (ImageView) findViewById(R.id.imgNoFiles);
		noInternetText = (TextView) findViewById(R.id.noInternetConnection);

		listView.setOnItemClickListener(new ItemClickListener());

		// Starting the task before the header is added works because onPostExecute is posted to
		// the main thread and cannot run until onCreate returns. That way addHeaderView below
		// still comes before setAdapter.
		new LoadTask().execute();

		LinearLayout headerLayout = (LinearLayout) LinearLayout.inflate(this, R.layout.notification_activity_header, null);
		LinearLayout googlePlusBut = (LinearLayout) headerLayout.findViewById(R.id.google_plus_but);
		LinearLayout facebookBut = (LinearLayout) headerLayout.findViewById(R.id.facebook_but);
		LinearLayout twitterBut = (LinearLayout) headerLayout.findViewById(R.id.twitter_but);
		TextView privacyPolicy = (TextView) headerLayout.findViewById(R.id.privacy_policy_textview);
		privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		moreAppsText = (TextView) headerLayout.findViewById(R.id.more_apps_text);
		moreAppsText.setVisibility(View.GONE);
		// Passing false for isSelectable keeps the header out of item clicks. The header still
		// shifts row positions by one, so the first entry is list position 1.
		listView.addHeaderView(headerLayout, null, false);

		// One listener serves the three header buttons and dispatches on the clicked view's id.
		// Any other id does nothing.
		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.google_plus_but: {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.social.example/examplesoft"));
						InfoActivity.this.startActivity(intent);
					}
					break;
					case R.id.facebook_but: {
						StoreUtils.facebookLikeUs(InfoActivity.this, "https://www.facebook.example/examplesoft");
					}
					break;
					case R.id.twitter_but: {
						StoreUtils.twitterFollowUs(InfoActivity.this, "https://twitter.example/examplesoft");
					}
					break;
				}
			}
		};

		googlePlusBut.setOnClickListener(clickListener);
		facebookBut.setOnClickListener(clickListener);
		twitterBut.setOnClickListener(clickListener);

	}

	/**
	 * Every menu item is reported as handled; only the toolbar's up button finishes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:

			finish();

			break;

		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Runs the loader off the main thread and stores its result in the activity's notifications
	 * field, which onPostExecute then reads on the main thread.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			notifications = NotificationLoader.load(InfoActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Null means neither the server nor the saved file gave a list.
			if (notifications == null) {
				notifications = new ArrayList<NotificationItem>();
				noInternetText.setVisibility(View.VISIBLE);
				moreAppsText.setVisibility(View.GONE);
			} else {
				moreAppsText.setVisibility(View.VISIBLE);
				// Walking from the end keeps the indexes still to be visited stable while
				// removing. With [A, B, C] and B flagged, removing index 1 leaves A at index 0 for
				// the next step.
				for (int i = notifications.size() - 1; i >= 0; i--) {
					if (notifications.get(i).isNotification()) {
						notifications.remove(i);
					}
				}
			}
			adapter = new NotificationAdapter();
			listView.setAdapter(adapter);
			// The empty image is hidden in both branches, since the header stays on screen even
			// when no entry remains.
			emptyImage.setVisibility(View.GONE);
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
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			ViewHolder holder;

			// The list reuses row views, and the holder kept as the view's tag avoids repeating
			// findViewById on reuse.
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

			// This uses the same empty-description test as the click listener: such a row shows
			// the version layer and hides the image layer.
			if (TextUtils.isEmpty(item.getDescription())) {
				holder.firstLayer.setVisibility(View.VISIBLE);
				holder.secondLayer.setVisibility(View.GONE);
				holder.versionText.setText(R.string.version_update);
			} else {
				holder.firstLayer.setVisibility(View.GONE);
				holder.secondLayer.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(item.getImagePath())) {
					// A load still pending for the row's earlier item must not land here.
					Picasso.with(InfoActivity.this).cancelRequest(holder.imageView);
					holder.imageView.setImageResource(R.drawable.app_icon);
				} else {
					// Picasso shows the placeholder while loading and on failure. A new into() on
					// the same ImageView replaces any earlier request for it.
					Picasso.with(InfoActivity.this).load(item.getImagePath())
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
