/*
 * Shows the duplicates group in an expandable list in checkmark mode: tapping a row flips its
 * checked flag and redraws. The delete button counts checked contacts across all groups and, after
 * confirmation, deletes each one from the contacts provider, removing it from the shared group
 * only if the provider removed it. setData needs the views from onCreateView, since it switches
 * between the list and an empty image.
 */
package kk.cleaner.contact_optimizer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;

public class DuplicatesFragment extends Fragment {
	/**
	 * Both lists are the caller's objects, kept by reference through setData, so removals here
	 * also change the activity's data.
	 */
	private ArrayList<String> groupNames = new ArrayList<String>();
	private ArrayList<ArrayList<ContactInfo>> groups = new ArrayList<ArrayList<ContactInfo>>();
	private ExpandableListView listView;
	private ContactListAdapter adapter;
	private ImageView emptyImage;
	private Button deleteButton;
	
	/**
	 * With at least one group it builds a checkmark-mode adapter over the lists; with none it
	 * hides the list and shows the empty image.
	 */
	public void setData(ArrayList<String> groupNames,
			ArrayList<ArrayList<ContactInfo>> duplicates) {
		this.groups = duplicates;
		this.groupNames = groupNames;
		if (groups.size() > 0) {
			emptyImage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter = new ContactListAdapter(getActivity(),
					this.groupNames, groups, false);
			listView.setAdapter(adapter);
		} else {
			emptyImage.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.contacts_fragment, container, false);
		listView = (ExpandableListView) root.findViewById(R.id.lvContacts);
		listView.setOnChildClickListener(new ChildClickListener());
		emptyImage = (ImageView) root.findViewById(R.id.no_data_img);
		deleteButton = (Button) root.findViewById(R.id.delete_duplicates);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Counts checked contacts across every group; the total fills the confirmation
				// message, for example 2 for two checked rows.
				int selectCount = 0;
				for (ArrayList<ContactInfo> group : groups) {
					for (int i = group.size() - 1; i >= 0; i--) {
						if (group.get(i).isChecked()) {
							selectCount++;
						}
					}
				}
				// With nothing checked, only a toast is shown and no dialog opens.
				if (selectCount > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(String.format(getString(R.string.confir_delete_contact), selectCount));
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (ArrayList<ContactInfo> group : groups) {
								// Walks each group from the end so that removing index i does not
								// shift the indices still to visit. A contact that the provider
								// did not delete stays listed.
								for (int i = group.size() - 1; i >= 0; i--) {
									if (group.get(i).isChecked()) {
										if (deleteContact(Long.parseLong(group.get(i).getContactId()))) {
											group.remove(i);
										}
									}
								}
							}
							// Redraws after all groups are processed, so removed rows disappear
							// and failed ones stay visible.
							adapter.notifyDataSetChanged();
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				} else {
					Toast.makeText(getActivity(), R.string.select_some_items, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return root;
	}
	
	/**
	 * Same deletion as in ContactListAdapter: lookup URI restricted to the contact's _ID, with
	 * errors printed per row. Returns whether a contact was deleted.
	 */
	private boolean deleteContact(long id) {
		boolean deleted = false;
		ContentResolver cr = getActivity().getContentResolver();
		Cursor cur = cr.query(Contacts.CONTENT_URI, null, BaseColumns._ID + "="
				+ id, null, null);
		while (cur.moveToNext()) {
			try {
				String lookupKey = cur.getString(cur
						.getColumnIndex(Contacts.LOOKUP_KEY));
				Uri uri = Uri
						.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
				deleted |= cr.delete(uri, BaseColumns._ID + "=" + id, null) > 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cur.close();
		return deleted;
	}

	/**
	 * Flips a tapped contact's checked flag and redraws so the row's tick or untick image follows;
	 * returning false leaves the tap unconsumed.
	 */
	private class ChildClickListener implements ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			ContactInfo info = (ContactInfo) adapter.getChild(
					groupPosition, childPosition);
			info.setChecked(!info.isChecked());
			adapter.notifyDataSetChanged();
			return false;
		}
	}
}
