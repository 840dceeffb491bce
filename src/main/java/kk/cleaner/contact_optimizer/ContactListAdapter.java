/*
 * Backs an expandable list where each group name heads one list of contacts, both taken from the
 * caller. Child rows load the contact photo through Picasso and list numbers and detail text. In
 * delete mode each row carries a delete icon that asks for confirmation, removes the contact from
 * the contacts provider and then from the shared list. Otherwise the icon shows the contact's
 * checked state, and the row is named with a red duplicate tag. Group headers swap three known
 * account names for short labels.
 */
package kk.cleaner.contact_optimizer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;
import java.util.Map.Entry;

public class ContactListAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Parallel to childLists: groupNames.get(i) heads childLists.get(i); the constructor keeps the
	 * caller's list objects, so removals made here show up in the caller's lists.
	 */
	private ArrayList<String> groupNames = new ArrayList<String>();
	private ArrayList<ArrayList<ContactInfo>> childLists = new ArrayList<ArrayList<ContactInfo>>();
	private LayoutInflater inflater;
	/**
	 * Fixed at construction; picks between the per-row delete icon and the checkmark display in
	 * getChildView.
	 */
	private boolean deleteMode;

	public ContactListAdapter(Context context, ArrayList<String> groupNames,
			ArrayList<ArrayList<ContactInfo>> childLists, boolean deleteMode) {
		super();
		this.context = context;
		this.groupNames = groupNames;
		this.childLists = childLists;
		this.deleteMode = deleteMode;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Finds the contact's lookup key and deletes through the lookup URI, limited to the same _ID.
	 * An exception on a row is printed and the loop continues. Returns whether a contact was
	 * deleted.
	 */
	private boolean deleteContact(long id) {
		boolean deleted = false;
		ContentResolver cr = context.getContentResolver();
		// The id is a long, so the concatenated selection holds only a number.
		Cursor cur = cr.query(Contacts.CONTENT_URI, null, BaseColumns._ID + "="
				+ id, null, null);
		while (cur.moveToNext()) {
			try {
				String lookupKey = cur.getString(cur
						.getColumnIndex(Contacts.LOOKUP_KEY));
				Uri uri = Uri
						.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
				// The |= keeps the result true once any row's delete removed at least one contact.
				deleted |= cr.delete(uri, BaseColumns._ID + "=" + id, null) > 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cur.close();
		return deleted;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childLists.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are plain positions, matching hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ChildViewHolder holder;
		// A recycled row already carries its holder as a tag, so view lookups run only when a row
		// is first inflated.
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.contact_activity_child_item, null);
			holder.mainLayout = (RelativeLayout) convertView
					.findViewById(R.id.ly_main);
			holder.noContactLayout = (RelativeLayout) convertView
					.findViewById(R.id.ly_no_contact);
			holder.contactImage = (ImageView) convertView
					.findViewById(R.id.contact_image);
			holder.firstNameText = (TextView) convertView
					.findViewById(R.id.tvFirstName);
			holder.lastNameText = (TextView) convertView
					.findViewById(R.id.tvLastName);
			holder.noContactsText = (TextView) convertView
					.findViewById(R.id.tv_no_contacts);
			holder.selectImage = (ImageView) convertView
					.findViewById(R.id.multiselect_img);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		final ContactInfo info = (ContactInfo) getChild(groupPosition,
				childPosition);
		// Each bound row shows the main layout and hides the no-contact layout, whatever state a
		// recycled view was left in.
		holder.mainLayout.setVisibility(View.VISIBLE);
		holder.noContactLayout.setVisibility(View.GONE);
		// Integer.parseInt throws on an id that is empty, not numeric or outside int range;
		// Picasso shows the contact drawable as placeholder while the photo loads.
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				Integer.parseInt(info.getContactId()));
		Uri photoUri = Uri.withAppendedPath(contactUri,
				Contacts.Photo.CONTENT_DIRECTORY);
		Picasso.with(this.context).load(photoUri).placeholder(R.drawable.contact)
				.into(holder.contactImage);
		String contactInfo = "";

		// One line per number with the label first: {"555-1234" to "Mobile"} gives "Mobile :
		// 555-1234". HashMap iteration order decides the line order.
		for (Entry<String, String> entry : info.getPhoneNumbers().entrySet()) {
			contactInfo += entry.getValue() + " : " + entry.getKey() + "\n";
		}
		// The ternary wraps the whole concatenation, so an empty field adds nothing and a filled
		// one adds its text plus a newline.
		contactInfo += TextUtils.isEmpty(info.getNote()) ? "" : info.getNote()
				+ "\n";
		contactInfo += TextUtils.isEmpty(info.getCompany()) ? "" : info
				.getCompany() + "\n";
		contactInfo += TextUtils.isEmpty(info.getJobTitle()) ? "" : info
				.getJobTitle() + "\n";

		// The last-name view receives this whole detail block, not the last name.
		holder.lastNameText.setText(contactInfo);

		if (deleteMode) {
			String name = info.getFirstName() + " " + info.getLastName();
			holder.firstNameText.setText(name);
			holder.selectImage.setImageResource(R.drawable.delete);
			// A new listener is set on every bind, so it always holds this row's contact and
			// positions.
			holder.selectImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context);
					builder.setMessage(String.format(context
							.getString(R.string.delete_confirm_msg), info
							.getFirstName()));
					builder.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The positions were captured when the row was bound. The
									// contact is deleted from the provider first, then, if that
									// worked, removed from the shared list at that position.
									if (deleteContact(Long.parseLong(info
											.getContactId()))) {
										childLists.get(groupPosition).remove(
												childPosition);
									}
									// Runs even when the provider deleted nothing, so the list
									// redraws either way.
									notifyDataSetChanged();
								}
							});
					builder.setNegativeButton(R.string.cancel, null);
					builder.create().show();
				}
			});
		} else {
			// Run through Html.fromHtml so the red "(duplicate)" tag renders as colored text.
			// The name itself is escaped, so its own characters show as they are.
			String name = TextUtils.htmlEncode(info.getFirstName() + " " + info.getLastName())
					+ (info.isDuplicate() ? "  <font color=\"red\">(duplicate)</font>" : "");
			holder.firstNameText.setText(Html.fromHtml(name));
			// Drops any click listener on the icon; in this mode taps reach the list's child-click
			// listener and the icon only mirrors the checked flag.
			holder.selectImage.setOnClickListener(null);
			if (info.isChecked()) {
				holder.selectImage.setImageResource(R.drawable.tic);
			} else {
				holder.selectImage.setImageResource(R.drawable.untic);
			}
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childLists.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupNames.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupNames.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final GroupViewHolder holder;
		if (convertView == null) {
			holder = new GroupViewHolder();
			convertView = inflater.inflate(R.layout.contact_activity_group_item,
					null);
			holder.groupNameText = (TextView) convertView
					.findViewById(R.id.group_name);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}

		String name = groupNames.get(groupPosition);
		// Maps three provider account names to labels, for example "primary.sim.account_name" to
		// "SIM"; any other name is shown as it is.
		holder.groupNameText
				.setText(name.equals("vnd.sec.contact.phone") ? "Phone" : name
						.equals("primary.sim.account_name") ? "SIM" : name
						.equals("primary.sim2.account_name") ? "SIM 2" : name);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// The ids are positions, which shift when a contact is removed.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children must be selectable for a child-click listener on the list to receive taps.
		return true;
	}

	/**
	 * Caches the row's views so recycled rows skip findViewById.
	 */
	private class ChildViewHolder {
		RelativeLayout mainLayout;
		RelativeLayout noContactLayout;
		ImageView contactImage;
		TextView firstNameText;
		TextView lastNameText;
		TextView noContactsText;
		ImageView selectImage;
	}

	private class GroupViewHolder {
		TextView groupNameText;
	}
}
