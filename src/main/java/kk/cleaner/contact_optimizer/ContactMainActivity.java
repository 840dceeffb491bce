/*
 * Shows a progress dialog and, on a background task, reads every contact that has phone numbers,
 * groups them by account and flags each contact with a number already seen on an earlier contact.
 * It then gathers the flagged contacts and every contact sharing a number with them into a single
 * duplicates group. When the task ends, two tabs are built: DuplicatesFragment gets the duplicates
 * group and MediaTypeResolver gets the per-account lists, both as references to this activity's
 * fields.
 */
package kk.cleaner.contact_optimizer;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import kk.cleaner.activity.BaseActivity;

public class ContactMainActivity extends BaseActivity {

	/**
	 * Maps a Phone.TYPE constant to an English label, for example TYPE_FAX_WORK to "Fax"; unlisted
	 * types fall through to "Other".
	 */
	private String getPhoneTypeLabel(int type) {
		switch (type) {
		case Phone.TYPE_HOME:
			return "Home";
		case Phone.TYPE_WORK:
			return "Work";
		case Phone.TYPE_FAX_HOME:
			return "Fax Home";
		case Phone.TYPE_OTHER:
			return "Other";
		case Phone.TYPE_MOBILE:
			return "Mobile";
		case Phone.TYPE_PAGER:
			return "Pager";
		case Phone.TYPE_FAX_WORK:
			return "Fax";
		case Phone.TYPE_CUSTOM:
			return "Custom";
		case Phone.TYPE_MAIN:
			return "Main";
		}
		return "Other";
	}

	/**
	 * Keeps fragments and their tab titles in two lists filled together, so one position indexes
	 * both.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<Fragment>();
		private final List<String> titles = new ArrayList<String>();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public int getCount() {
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

	/**
	 * Maps each phone number to the id of the first contact read with it; later contacts with that
	 * number are flagged against this owner.
	 */
	protected HashMap<String, String> phoneOwners = new HashMap<String, String>();
	private ProgressDialog progressDialog;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Parallel to contactsByAccount: accountNames.get(i) names the contacts in
	 * contactsByAccount.get(i).
	 */
	private ArrayList<String> accountNames = new ArrayList<String>();
	protected ArrayList<ArrayList<ContactInfo>> contactsByAccount = new ArrayList<ArrayList<ContactInfo>>();
	/**
	 * Filled only with contacts flagged as duplicates during loading.
	 */
	private ArrayList<ContactInfo> allContacts = new ArrayList<ContactInfo>();
	private ArrayList<String> tabTitles = new ArrayList<String>();
	/**
	 * Holds at most one list, at index 0, built after all contacts are read.
	 */
	protected ArrayList<ArrayList<ContactInfo>> duplicateGroups = new ArrayList<ArrayList<ContactInfo>>();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.no_animation, R.anim.slide_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		configureActionBar(actionBar);
		setTitle(getString(R.string.contact_optimizer));
		// The empty array argument reaches loadContacts unused.
		new ContactLoadTask().execute(new ArrayList[0]);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public class ContactLoadTask extends
			AsyncTask<ArrayList<ContactInfo>, String, String> {

		/**
		 * Clears every shared collection first so a repeated load starts empty instead of
		 * appending.
		 */
		protected String loadContacts(ArrayList<ContactInfo>... contacts) {
			ContentResolver cr = getContentResolver();
			accountNames.clear();
			phoneOwners.clear();
			contactsByAccount.clear();
			allContacts.clear();
			tabTitles.clear();
			duplicateGroups.clear();
			String[] projection = new String[] { Contacts._ID,
					Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER,
					Contacts.LOOKUP_KEY };
			// Rows come sorted by display name, so of two contacts sharing a number the one
			// sorting earlier becomes the owner and only the later one is flagged.
			Cursor cursor = cr.query(Contacts.CONTENT_URI, projection, null,
					null, Contacts.DISPLAY_NAME);
			long retrievedContacts = 0, totalContact = cursor.getCount();
			if (totalContact > 0) {
				cursor.moveToFirst();
				do {
					ContactInfo ci = new ContactInfo();
					String id = cursor.getString(cursor
							.getColumnIndex(BaseColumns._ID));
					String name = cursor.getString(cursor
							.getColumnIndex(Contacts.DISPLAY_NAME));
					// Contacts without phone numbers are skipped entirely but still count toward
					// progress.
					if (Integer.parseInt(cursor.getString(
							cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {
						Cursor phones = cr.query(Phone.CONTENT_URI,
								null,
								Phone.CONTACT_ID + " = " + id, null, null);
						ci.setContactId(id);
						ci.setFirstName(name);
						HashMap<String, String> numberTypes = new HashMap<String, String>();
						// The do-while reads the first row without checking moveToFirst, so it
						// relies on the phone query returning at least one row.
						phones.moveToFirst();
						do {
							String number = phones.getString(phones
									.getColumnIndex(Phone.NUMBER));
							String type = getPhoneTypeLabel(phones.getInt(phones
									.getColumnIndex(Phone.TYPE)));
							numberTypes.put(number, type);
							// Example: contact 5 read first with "555" records 5 as owner; contact
							// 9 with "555" is then flagged and checked, while contact 5 stays
							// unflagged. A number repeated within one contact matches its own id
							// and flags nothing.
							if (phoneOwners.containsKey(number)) {
								if (!phoneOwners.get(number).equals(id)) {
									ci.setDuplicate(true);
									ci.setChecked(true);
								}
							} else {
								phoneOwners.put(number, id);
							}
						} while (phones.moveToNext());
						ci.setPhoneNumbers(numberTypes);
						if (phones != null && !phones.isClosed()) {
							stopManagingCursor(phones);
							phones.close();
						}

						// Takes the account of the first raw contact whose account name is not
						// "WhatsApp"; a contact with no such row is grouped under "Unknown".
						String selection = ContactsContract.RawContacts.CONTACT_ID
								+ "=? AND "
								+ ContactsContract.RawContacts.ACCOUNT_NAME
								+ "<>?";

						String[] selectionArgs = { String.valueOf(id),
								"WhatsApp" };

						String[] columns = {
								ContactsContract.RawContacts.ACCOUNT_NAME,
								ContactsContract.RawContacts.ACCOUNT_TYPE, };

						Cursor c = cr.query(
								ContactsContract.RawContacts.CONTENT_URI,
								columns, selection, selectionArgs, null);

						String accountName = "Unknown";
						if (c != null && c.getCount() > 0) {
							c.moveToFirst();
							accountName = c
									.getString(c
											.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
							c.close();
						}
						ci.setAccountName(accountName);
						// A cursor that had rows was closed in the branch above, so this block
						// closes only the empty case.
						if (c != null && !c.isClosed()) {
							stopManagingCursor(c);
							c.close();
						}
						if (ci.isDuplicate()) {
							allContacts.add(ci);
						}

						// A new account name adds both a name and a list at the same index, so
						// indexOf finds the matching list later.
						if (!accountNames.contains(accountName)) {
							ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
							list.add(ci);
							contactsByAccount.add(list);
							accountNames.add(accountName);
						} else {
							contactsByAccount.get(
									accountNames.indexOf(accountName)).add(ci);
						}
					}
					// Arguments are current count, total and message, the order updateProgress
					// reads them in.
					publishProgress("" + retrievedContacts, "" + totalContact,
							"Collecting : " + name);
					retrievedContacts++;
				} while (cursor.moveToNext());

				// Every flagged contact and all contacts sharing one of its
				// numbers go into a single duplicates group
				retrievedContacts = allContacts.size();
				long compareCount = 0;
				// For each flagged contact, every other contact sharing one of its numbers is
				// appended, then the flagged contact itself. A contact already in the group is not
				// added again; for example, an owner whose number is shared by two flagged contacts
				// is listed once.
				for (ContactInfo ci : allContacts) {
					for (Entry<String, String> e : ci.getPhoneNumbers().entrySet()) {
						for (ArrayList<ContactInfo> managedContact : contactsByAccount) {
							for (ContactInfo manageCi : managedContact) {
								for (Entry<String, String> manageCiSet : manageCi
										.getPhoneNumbers().entrySet()) {
									// Numbers match only as identical strings, so the same number
									// formatted differently is not treated as shared.
									if (e.getKey().equals(manageCiSet.getKey())) {
										if (!ci.getContactId().equals(
												manageCi.getContactId())) {
											// contains relies on equals, which ContactInfo does
											// not override, so each object enters group 0 at most
											// once.
											if (duplicateGroups.size() == 0) {
												ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
												list.add(manageCi);
												duplicateGroups.add(list);
											} else if (!duplicateGroups.get(0).contains(manageCi)) {
												duplicateGroups.get(0).add(manageCi);
											}
										}
									}
								}
							}
						}
					}
					if (duplicateGroups.size() == 0) {
						ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
						list.add(ci);
						duplicateGroups.add(list);
					} else if (!duplicateGroups.get(0).contains(ci)) {
						duplicateGroups.get(0).add(ci);
					}
					publishProgress("" + compareCount, "" + retrievedContacts,
							getString(R.string.finding_duplicate));
					compareCount++;
				}
				// One title for the single group at index 0; it is added whenever the cursor had
				// rows, and DuplicatesFragment decides emptiness from the group list instead.
				tabTitles.add(getString(R.string.all_duplicate));
			}
			cursor.close();
			// The null result is passed to showTabs, which ignores it.
			return null;
		}

		@SuppressWarnings("deprecation")
		protected void showTabs(String result) {
			// Runs on the UI thread after loading, so the collections are complete when the tabs
			// receive them.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			viewPager = (ViewPager) findViewById(R.id.viewpager);
			setupViewPager(viewPager);
			tabLayout = (TabLayout) findViewById(R.id.tabs);
			// Called after the pager has its adapter, so the tabs take their titles from
			// getPageTitle.
			tabLayout.setupWithViewPager(viewPager);
		}

		protected void updateProgress(String... progress) {
			// Values arrive as text from publishProgress and are parsed back to int here.
			progressDialog.setProgress(Integer.parseInt(progress[0]));
			progressDialog.setMax(Integer.parseInt(progress[1]));
			progressDialog.setMessage(progress[2]);
		}

		@Override
		protected String doInBackground(ArrayList<ContactInfo>... params) {
			return loadContacts(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showTabs(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ContactMainActivity.this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the dialog stays until showTabs dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			updateProgress(progress);
		}
	}

	private void setupViewPager(ViewPager viewPager) {
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

		DuplicatesFragment duplicate = new DuplicatesFragment();
		MediaTypeResolver edit = new MediaTypeResolver();
		adapter.addFragment(duplicate, getString(R.string.duplicates));
		adapter.addFragment(edit, getString(R.string.edit_contact));
		viewPager.setAdapter(adapter);

		// DuplicatesFragment.setData uses views created in its onCreateView, so it needs those
		// views to exist when called.
		duplicate.setData(tabTitles, duplicateGroups);
		edit.setData(accountNames, contactsByAccount);
	}
}
