package kk.cleaner.contact_optimizer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;

/**
 * The edit tab: lists the contacts by account, each row with a delete icon that removes that
 * contact after confirmation (ContactListAdapter in delete mode).
 */
public class MediaTypeResolver extends Fragment {
	private ExpandableListView listView;
	private ImageView emptyImage;

	/**
	 * Like DuplicatesFragment.setData: keeps the activity's lists themselves and must run after
	 * onCreateView has set the views. With no accounts, the empty image replaces the list.
	 */
	public void setData(ArrayList<String> accountNames,
			ArrayList<ArrayList<ContactInfo>> contactsByAccount) {
		if (contactsByAccount.size() > 0) {
			emptyImage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setAdapter(new ContactListAdapter(getActivity(),
					accountNames, contactsByAccount, true));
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
		emptyImage = (ImageView) root.findViewById(R.id.no_data_img);
		// Rows delete one contact each through their own icon, so the delete-all button is hidden.
		root.findViewById(R.id.delete_duplicates).setVisibility(View.GONE);
		return root;
	}
}
