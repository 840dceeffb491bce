/*
 * Feeds an ExpandableListView with call-log entries grouped by phone number. groupKeys and groups
 * are parallel lists: key i is the number whose calls sit in groups.get(i), and each group's first
 * call supplies the header's name and number. Child rows show a call-type icon, the formatted
 * duration with the date, and a tick taken from the call's selected flag. Headers of expanded
 * groups among the first three carry a tick that selects or clears every call in the group, and
 * every other header shows an arrow. Selection lives only in the CallLogItem objects, which the
 * owning screen also reads, so each change is followed by notifyDataSetChanged to redraw both
 * kinds of row.
 */
package kk.cleaner.calllog_optimizer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.util.ArrayList;

public class CallLogAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    /**
     * Must stay the same length as groupKeys. The constructor replaces both empty lists with the
     * caller's own list objects, so later changes the caller makes to those lists show here after
     * notifyDataSetChanged.
     */
    private ArrayList<ArrayList<CallLogItem>> groups = new ArrayList<ArrayList<CallLogItem>>();
    private ArrayList<String> groupKeys = new ArrayList<String>();
    private final Activity activity;

    public CallLogAdapter(Activity activity, ArrayList<String> groupKeys, ArrayList<ArrayList<CallLogItem>> groups) {
        this.activity = activity;
        this.groups = groups;
        this.groupKeys = groupKeys;
        // Fetched once from the activity and used to inflate both header and child rows.
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // An out-of-range position throws IndexOutOfBoundsException from ArrayList.
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions within a group, so two groups share the same child ids.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // A new row is inflated and its views are looked up once, then kept in the tag. A recycled
        // convertView reuses them, so every view below must be set on each call or the previous
        // row's value stays visible.
        final ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = inflater.inflate(R.layout.calllog_activity_child_item, null);
            holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.firstName = (TextView) convertView.findViewById(R.id.tvFirstName);
            holder.lastName = (TextView) convertView.findViewById(R.id.tvLastName);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.multiselect_img);

            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        CallLogItem item = (CallLogItem) getChild(groupPosition, childPosition);


        // Missed and Rejected share one icon. Any other call type gets the plain call icon.
        if (item.getCallType().equals("Incoming")) {
            holder.contactImage.setImageResource(R.drawable.call_incoming);
        } else if (item.getCallType().equals("Outgoing")) {
            holder.contactImage.setImageResource(R.drawable.call_outgoing);
        } else if (item.getCallType().equals("Missed")) {
            holder.contactImage.setImageResource(R.drawable.miss_call);
        } else if (item.getCallType().equals("Rejected")) {
            holder.contactImage.setImageResource(R.drawable.miss_call);
        } else {
            holder.contactImage.setImageResource(R.drawable.call);
        }
        // Fallback kept when the duration text is not a whole number, such as the empty default.
        String duration = "00:00:00";
        try {
            // Duration is whole seconds as text. For example, "3725" gives 1 hour with 125 seconds
            // left, which is 2 minutes and 5 seconds, shown as 01:02:05. Hours are not capped, so
            // 90000 shows as 25:00:00. Text that fails to parse lands in the empty catch and
            // leaves the fallback.
            int totalSeconds = Integer.parseInt(item.getDuration());
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;

            duration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } catch (Exception ex) {
        }
        holder.firstName.setText(item.getName());
        // The second line joins the formatted duration and the date text made by the loader,
        // separated by a comma.
        holder.lastName.setText(duration + ", " + item.getDate());
        // Reflects the flag as last set by a tap on this child or by its group's header tick.
        if (item.isSelected()) {
            holder.selectImage.setImageResource(R.drawable.tic);
        } else {
            holder.selectImage.setImageResource(R.drawable.untic);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group must hold at least one call, because getGroupView reads its first element.
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupKeys.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The count comes from groupKeys, so a length mismatch with groups makes the other lookups
        // go out of range.
        return groupKeys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupViewHolder holder;
        if (convertView == null) {
            holder = new GroupViewHolder();
            // Headers use the same layout as children; the grey background set once here marks
            // them as headers.
            convertView = inflater.inflate(R.layout.calllog_activity_child_item, null);
            holder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.ly_main);
            holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.firstName = (TextView) convertView.findViewById(R.id.tvFirstName);
            holder.lastName = (TextView) convertView.findViewById(R.id.tvLastName);
            holder.selectImage = (ImageView) convertView.findViewById(R.id.multiselect_img);


            holder.mainLayout.setBackgroundColor(Color.parseColor("#f5f5f5"));
            // Tag 1 means unticked and 2 means ticked; the click listener parses it back to an
            // int.
            holder.selectImage.setTag(1);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        CallLogItem item = groups.get(groupPosition).get(0);

        holder.contactImage.setImageResource(R.drawable.contact);
        // For example, a number with 4 calls and no cached contact name shows "Unknown (4)".
        holder.firstName.setText(item.getName() + " (" + groups.get(groupPosition).size() + ")");
        holder.lastName.setText(item.getNumber());

        if (isExpanded && groupPosition < 3) {
            // The header view may be reused for another group, so the state is set from this
            // group's calls: checked when all of them are selected.
            boolean allSelected = true;
            for (CallLogItem call : groups.get(groupPosition)) allSelected &= call.isSelected();
            // For example, a group of 3 calls with one unselected gets tag 1 and the empty box.
            holder.selectImage.setTag(allSelected ? 2 : 1);
            if (Integer.parseInt(holder.selectImage.getTag().toString()) == 1) {
                holder.selectImage.setImageResource(R.drawable.untic);
            } else {
                holder.selectImage.setImageResource(R.drawable.tic);
            }
            // The listener is replaced on every bind, so it always acts on the group this view now
            // shows.
            holder.selectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<CallLogItem> childList = groups.get(groupPosition);
                    // Tag 1 selects every call in the group and shows the tick; tag 2 clears them
                    // all.
                    if (Integer.parseInt(v.getTag().toString()) == 1) {
                        v.setTag(2);
                        for (CallLogItem item : childList) {
                            item.setSelected(true);
                        }
                        holder.selectImage.setImageResource(R.drawable.tic);
                    } else {
                        v.setTag(1);
                        for (CallLogItem item : childList) {
                            item.setSelected(false);
                        }
                        holder.selectImage.setImageResource(R.drawable.untic);
                    }
                    // Redraws the child ticks. The header is rebound too, and its tag is
                    // recomputed from the calls.
                    notifyDataSetChanged();
                }
            });
        } else {
            // A collapsed group, or one outside the first three, shows an arrow. Its check state
            // resets to 1 until it is expanded, and clicks on the icon are ignored.
            holder.selectImage.setImageResource(R.drawable.arrow_down);
            holder.selectImage.setTag(1);
            holder.selectImage.setOnClickListener(null);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are positions, not the calls' own.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for the activity's child click listener to receive taps.
        return true;
    }

    /* class for holding references to row views to reduce calls to findViewById() */
    private class GroupViewHolder {
        /**
         * Only the header holder keeps the root layout, since only headers change its background.
         */
        RelativeLayout mainLayout;
        ImageView contactImage;
        TextView firstName;
        TextView lastName;
        ImageView selectImage;
    }

    private class ChildViewHolder {
        ImageView contactImage;
        TextView firstName;
        TextView lastName;
        ImageView selectImage;
    }

}
