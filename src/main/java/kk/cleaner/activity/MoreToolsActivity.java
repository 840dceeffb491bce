/*
 * Lists three extra tools in a ListView and opens the matching screen when one is tapped.
 * loadTools fills the tools list, ToolAdapter renders that same list object, and ItemClickListener
 * reads it by row position, so rows and clicks always agree on order. Each ToolItem carries a
 * numeric id, which the click listener maps to an activity. Opening a tool and pressing back both
 * play paired slide animations.
 */
package kk.cleaner.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import inno.cheetah_cleaner.R;

import java.io.Serializable;
import java.util.ArrayList;

import kk.cleaner.appmanager.AppManagerActivity;
import kk.cleaner.calllog_optimizer.CallLogsActivity;
import kk.cleaner.contact_optimizer.ContactMainActivity;

public class MoreToolsActivity extends BaseActivity {

    /**
     * The adapter keeps this same reference, so any change here shows up in the list once the
     * adapter is notified.
     */
    private ArrayList<ToolItem> tools=new ArrayList<>();
    private ListView listView;

    /**
     * Clearing first keeps repeated calls from duplicating rows. The ids 1 to 3 must match the
     * branches in ItemClickListener, or a row will do nothing when tapped.
     */
    private void loadTools(){
        tools.clear();
        tools.add(new ToolItem(1, getString(R.string.app_manager), R.drawable.placeholder_apk));
        tools.add(new ToolItem(2, getString(R.string.contact_optimizer), R.drawable.contact));
        tools.add(new ToolItem(3, getString(R.string.call_log_optimizer), R.drawable.call));
    }

    /**
     * Plays the slide-out that reverses the slide-left-in used when screens are opened from here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.no_animation,R.anim.slide_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_tools_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        configureActionBar(getSupportActionBar());
        setTitle(getString(R.string.more_tools));
        listView=(ListView)findViewById(R.id.listview);
        listView.setOnItemClickListener(new ItemClickListener());
        // The list is filled before setAdapter, so the adapter's first getCount already sees three
        // items.
        loadTools();
        listView.setAdapter(new ToolAdapter(this,tools));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Home is turned into a back press, which also runs the exit animation, and then still
        // goes to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The field defaults are always overwritten by the only constructor. The outer class reads the
     * private fields directly, which Java allows for nested classes.
     */
    class ToolItem implements Serializable{
        private String title="Title 1";
        private int id=0;
        private int iconRes=R.drawable.placeholder_apk;

        public ToolItem(int id, String title, int iconRes) {
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    private class ToolAdapter extends BaseAdapter{

        private ArrayList<ToolItem> items;
        private LayoutInflater inflater;

        public ToolAdapter(Context context,ArrayList<ToolItem> items) {
            this.items = items;
            this.inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id passed to onItemClick cannot tell rows apart; the
            // listener goes by position and ToolItem.id instead.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder vh;
            if(v==null){
                vh=new ViewHolder();
                v=inflater.inflate(R.layout.more_tools_activity_item,null);
                vh.icon=(ImageView)v.findViewById(R.id.imgView);
                vh.title=(TextView)v.findViewById(R.id.title_text);
                v.setTag(vh);
            }else {
                vh=(ViewHolder)v.getTag();
            }
            ToolItem item=items.get(position);
            vh.title.setText(item.title);
            vh.icon.setImageResource(item.iconRes);
            return v;
        }

        private class ViewHolder{
            ImageView icon;
            TextView title;
        }

    }

    class ItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes tools directly, which works because the adapter is backed by
            // this same list. An id matching no branch does nothing.
            ToolItem item=tools.get(position);
            if(item.id==1){
                Intent intent=new Intent(MoreToolsActivity.this,AppManagerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.no_animation);
            }else if(item.id==2){
                Intent intent=new Intent(MoreToolsActivity.this,ContactMainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.no_animation);
            }else if(item.id==3){
                Intent intent=new Intent(MoreToolsActivity.this,CallLogsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in,R.anim.no_animation);
            }
        }
    }

}
