/*
 * Lists the device call log grouped by number and deletes the calls the user ticks. onCreate wires
 * the views and starts LoadCallLogsTask. Its onPreExecute resets groupKeys and groups, its
 * background step fills and sorts them from the CallLog provider, and its onPostExecute wraps them
 * in a fresh CallLogAdapter. Ticks are kept in the CallLogItem objects shared with the adapter, so
 * the delete button only scans groups for selected items. After a confirmed delete the whole load
 * runs again, rebuilding the lists and the adapter.
 */
package kk.cleaner.calllog_optimizer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import inno.cheetah_cleaner.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import kk.cleaner.activity.BaseActivity;

public class CallLogsActivity extends BaseActivity {
    private ExpandableListView callLogList;
    private CallLogAdapter adapter;
    private ProgressDialog progressDialog;
    private ImageView noDataImage;
    private Button deleteButton;
    /**
     * Parallel to groupKeys: index i holds every call whose number is groupKeys.get(i). Each load
     * replaces both lists rather than clearing them.
     */
    public ArrayList<ArrayList<CallLogItem>> groups = new ArrayList<ArrayList<CallLogItem>>();
    public ArrayList<String> groupKeys = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calllog_main_activity);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        configureActionBar(actionBar);
        setTitle(getString(R.string.call_log_optimizer));

        callLogList = (ExpandableListView) findViewById(R.id.expandableCallLog);
        callLogList.setOnChildClickListener(new ChildClickListener());
        noDataImage = (ImageView) findViewById(R.id.no_data_img);
        deleteButton = (Button) findViewById(R.id.delete_duplicates);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below Android M the permission is granted at install, so the check runs only
                // from M on. Without the permission, an explanation dialog offers the runtime
                // request.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_CALL_LOG)
                        == PackageManager.PERMISSION_GRANTED)) {
                    // Counted before asking so the prompt can state the number. For example, 3
                    // ticked calls spread over two groups gives 3.
                    int count = 0;
                    for (ArrayList<CallLogItem> group : groups) {
                        for (CallLogItem item : group) {
                            if (item.isSelected()) {
                                count++;
                            }
                        }
                    }
                    if (count > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CallLogsActivity.this);
                        builder.setMessage(String.format(getString(R.string.confir_delete_calllog), count));
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int count = 0;
                                for (ArrayList<CallLogItem> group : groups) {
                                    for (CallLogItem item : group) {
                                        if (item.isSelected()) {
                                            count++;
                                            // Each selected call is removed by its row _id, which
                                            // costs one provider query and one delete.
                                            deleteCallLog(item.getId());
                                        }
                                    }
                                }
                                // Reloading makes the deleted rows disappear and resets all ticks,
                                // since the newly built items start unselected.
                                new LoadCallLogsTask().execute(new String[0]);

                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    } else {
                        // With nothing ticked, only a toast is shown and no dialog opens.
                        Toast.makeText(CallLogsActivity.this, R.string.select_some_items, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CallLogsActivity.this);
                    builder.setMessage(R.string.permission_str_to_modify_calllog);
                    builder.setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Uses request code 0. The version check repeats because
                                // requestPermissions exists only from M on.
                                requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG}, 0);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                }
            }
        });
        // First load, started as soon as the views are wired.
        new LoadCallLogsTask().execute(new String[0]);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has finished the activity, so the exit uses the slide-out animation.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back.
                onBackPressed();
                break;
            default:
                break;
        }
        // The home item still falls through to super after going back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A raw AsyncTask, so params, progress and result arrive as Object arrays and are cast to
     * String forms. No result value is ever produced.
     */
    public class LoadCallLogsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so it blocks the screen until showResults dismisses
            // it.
            progressDialog = new ProgressDialog(CallLogsActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // New lists are made here on the UI thread, before doInBackground appends to them. A
            // reload therefore never keeps old rows, and the adapter still shown keeps its own.
            groupKeys = new ArrayList<String>();
            groups = new ArrayList<ArrayList<CallLogItem>>();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread and fills the lists created in onPreExecute.
            return loadCallLogs((String[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((String) result);
        }

        protected String loadCallLogs(String... params) {
            // Fetches every column of the call log, ordered by the cached number label. That order
            // decides which call comes first in each group and the order of equal-sized groups.
            Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.CACHED_NUMBER_LABEL);
            int rowIndex = 0;
            long totalCallLogs = c.getCount();

            // The pattern gives hour and minute, an AM/PM marker, then day, short month name and
            // year.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm a, dd-MMM-yyyy");
            while (c.moveToNext()) {
                CallLogItem call = new CallLogItem();
                call.setId(c.getString(c.getColumnIndex(CallLog.Calls._ID)));
                String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                call.setNumber(number);
                String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
                call.setName(name);
                String date = c.getString(c.getColumnIndex(CallLog.Calls.DATE));
                // DATE holds epoch milliseconds as text, so it is parsed as a long.
                String callDate = df.format(new Date(Long.parseLong(date)));
                call.setDate(callDate);

                String type = c.getString(c.getColumnIndex(CallLog.Calls.TYPE));
                // These codes match the platform's incoming, outgoing, missed and rejected type
                // constants. Any other type leaves callType empty, which the adapter shows with
                // the plain call icon.
                if (type.equals("1")) {
                    call.setCallType("Incoming");
                } else if (type.equals("2")) {
                    call.setCallType("Outgoing");
                } else if (type.equals("3")) {
                    call.setCallType("Missed");
                } else if (type.equals("5")) {
                    call.setCallType("Rejected");
                }
                String duration = c.getString(c.getColumnIndex(CallLog.Calls.DURATION));
                call.setDuration(duration);

                // A null cached name is shown as Unknown. Both branches set the same number value
                // again.
                if (name == null) {
                    call.setName("Unknown");
                    call.setNumber(number);
                } else {
                    call.setName(name);
                    call.setNumber(number);
                }
                // Rows are grouped by exact number string using a linear search. For example, rows
                // for A, B, A give keys [A, B] and groups [[A1, A2], [B1]].
                if (!groupKeys.contains(number)) {
                    ArrayList<CallLogItem> calls = new ArrayList<CallLogItem>();
                    calls.add(call);
                    groups.add(calls);
                    groupKeys.add(number);
                } else {
                    int pos = groupKeys.indexOf(number);
                    groups.get(pos).add(call);
                }
                // Publishes the percentage done before counting this row, so 4 rows publish 0, 25,
                // 50 and 75. An empty log never enters the loop, so the total is never zero here.
                publishProgress(new String[]{"" + (int) ((rowIndex / (float) totalCallLogs) * 100)});
                rowIndex++;
            }
            c.close();
            // groups with the most calls come first
            Collections.sort(groups, new Comparator() {
                public int compareBySize(ArrayList<CallLogItem> obj1, ArrayList<CallLogItem> obj2) {
                    return Integer.valueOf(obj2.size()).compareTo(obj1.size());
                }

                @Override
                public int compare(Object obj1, Object obj2) {
                    return compareBySize((ArrayList<CallLogItem>) obj1, (ArrayList<CallLogItem>) obj2);
                }
            });
            // The keys follow the groups' new order.
            groupKeys.clear();
            for (ArrayList<CallLogItem> group : groups) {
                // Each group's first call has the same number the group was keyed by, so the keys
                // come out identical, just in the new order.
                groupKeys.add(group.get(0).getNumber());
            }

            // showResults ignores the result; it reads the lists directly.
            return null;
        }

        protected void updateProgress(String... progress) {
            // Progress travels as a string and is parsed back to an int for the bar.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        protected void showResults(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An empty call log shows the no-data image instead of the list.
            if (groups.size() > 0) {
                noDataImage.setVisibility(View.GONE);
                callLogList.setVisibility(View.VISIBLE);
                // A new adapter is built on every load, wrapping the lists that this load
                // filled.
                adapter = new CallLogAdapter(CallLogsActivity.this, groupKeys, groups);
                callLogList.setAdapter(adapter);
            } else {
                noDataImage.setVisibility(View.VISIBLE);
                callLogList.setVisibility(View.GONE);
            }
        }

    }

    private class ChildClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                    long id) {
            // The item is the same object held in groups, so the delete button sees this toggle.
            CallLogItem item = (CallLogItem) adapter.getChild(groupPosition, childPosition);
            item.setSelected(!item.isSelected());
            adapter.notifyDataSetChanged();
            // Returning false leaves the click unconsumed.
            return false;
        }
    }

    /**
     * The argument is a call-log row _id.
     */
    private void deleteCallLog(String callId) {
        // Looks up the row by _id, then deletes using the id read back from the cursor.
        try (Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    null,
                    CallLog.Calls._ID + " = ? ",
                    new String[]{callId}, "")) {
            // If the _id no longer exists, moveToFirst fails and getInt throws. The exception is
            // only logged, so that row is skipped; the cursor is closed either way.
            c.moveToFirst();
            int id = c.getInt(c.getColumnIndex(CallLog.Calls._ID));
            getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                    CallLog.Calls._ID + "= ? ",
                    new String[]{String.valueOf(id)});
        } catch (Exception ex) {
            Log.v("deleteCallLog", "Exception, unable to remove # from call log: " + ex.toString());
        }
    }
}
