/*
 * Shows the class schedule. onCreate binds an adapter to an empty mClassDataList and then calls
 * getData, which issues a Volley GET for FetchSchedule. On success the response's classList is
 * parsed into ClassData entries, appended to that same list, and the adapter is notified. Each row
 * has a toggle whose id is BASE_ID plus the row position. This activity listens to every toggle,
 * and checking one schedules an alarm ten seconds ahead through MyAlarmManager.
 */
package com.calverel.eventguide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calverel.datamodels.ClassData;
import com.calverel.eventguide.alarm.MyAlarmManager;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.FasRetryPolicy;
import com.calverel.helperclasses.LoadingView;
import com.calverel.helperclasses.VolleySingleton;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassListActivity extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * Offset added to a row's position to form its toggle id; onCheckedChanged subtracts it to
     * find the row again. For example, row 3 gets id 103.
     */
    private static int BASE_ID = 100;
    /**
     * The adapter holds this same list object, so entries added here appear once
     * notifyDataSetChanged runs.
     */
    private ArrayList<ClassData> mClassDataList;
    private ItemsAdapter mClassListAdapter;
    private ListView mListView;
    private String venueName;
    private RequestQueue requestQueue;
    private Common commonObj;
    private LoadingView loadingView;

    private MyAlarmManager myAlarmManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_list);
        commonObj = new Common(this);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        myAlarmManager = new MyAlarmManager(this);
        getSupportActionBar().setTitle("Class List");
        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        mClassDataList = new ArrayList<ClassData>();
        // getView is overridden and inflates its own row layout, so the id passed here is not used
        // as the row layout.
        mClassListAdapter = new ItemsAdapter(this, R.id.classListView,
                mClassDataList);
        mListView = (ListView) findViewById(R.id.classListView);
        mListView.setAdapter(mClassListAdapter);

        // Runs after the adapter is attached, so parsed results land in the list that is already
        // bound.
        getData();
    }

    public void getData() {
        String url = Common.BASE_URL + "FetchSchedule";

        Common.LOG(url);

        // A GET request with an empty JSON object; the callbacks run on the main thread, where the
        // views are updated.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Expects FetchScheduleResult to hold "venue" and "classList". A
                            // missing key throws, and the catch leaves the list unchanged.
                            venueName = response.getJSONObject(
                                    "FetchScheduleResult").getString("venue");
                            initializeData(response
                                    .getJSONObject("FetchScheduleResult")
                                    .getJSONArray("classList"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached on success and on a parse failure, so the loading view is always
                        // hidden once a response arrives.
                        loadingView.hide();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide the loading indicator
                        error.printStackTrace();
                        loadingView.hide();
                    }
                });

        // Timeouts and retries come from FasRetryPolicy instead of Volley's default.
        jsObjRequest.setRetryPolicy(new FasRetryPolicy());

        // The request is queued only when a network is available. Otherwise the loading view is
        // never shown, so no callback needs to hide it.
        if (commonObj.isNetworkAvailable()) {
            loadingView.showWithText("Fetching Classes");
            requestQueue.add(jsObjRequest);
        } else {
            commonObj.showLongToast("Internet not available");
        }
    }

    /**
     * Appends to the existing entries rather than replacing them. An element that is not a JSON
     * object is logged and skipped, and the rest still load.
     */
    private void initializeData(JSONArray data) {
        if (data == null)
            return;
        JSONObject object;
        for (int i = 0; i < data.length(); i++) {
            try {
                ClassData classData = new ClassData();
                object = data.getJSONObject(i);
                classData.initWithJsonObject(object);
                mClassDataList.add(classData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Common.LOG("mClassDataList.size = " + mClassDataList.size());
        // An empty result skips the refresh, leaving the list as it was.
        if (mClassDataList.size() > 0) {
            mClassListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.class_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// home and closeApp both end only this activity; more opens FasFragmentActivity on top of
    	// it.
    	switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		case R.id.more:
			Intent i = new Intent(this,FasFragmentActivity.class);
			startActivity(i);
			return true;
		case R.id.closeApp:
		showCloseAlert();
		return true;
		}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches one row's views on the row via setTag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        TextView classNameTextView;
        TextView dateTimeTextView;
        TextView teacherNameTextView;
        ToggleButton alarmToggleButton;
    }

    private class ItemsAdapter extends ArrayAdapter<ClassData> {
        ArrayList<ClassData> list;

        public ItemsAdapter(Context context, int textViewResourceId,
                            ArrayList<ClassData> list) {
            super(context, textViewResourceId, list);
            Common.LOG("List Set");
            this.list = list;
        }

        /**
         * A null convertView means a new row, which gets inflated, wired to this activity's
         * listener and tagged with its holder. A recycled row reuses the holder from its tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = new ViewHolder();
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_schedule_listview, null);
                holder = new ViewHolder();
                holder.classNameTextView = (TextView) v
                        .findViewById(R.id.classNameTextView);
                holder.dateTimeTextView = (TextView) v
                        .findViewById(R.id.dateTimeNameTextView);
                holder.teacherNameTextView = (TextView) v
                        .findViewById(R.id.teacherNameTextView);
                holder.alarmToggleButton = (ToggleButton) v
                        .findViewById(R.id.alarmToggleButton);
                holder.alarmToggleButton
                        .setOnCheckedChangeListener(ClassListActivity.this);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final ClassData item = list.get(position);

            holder.classNameTextView.setText(item.className);
            // For example, time "10:00", date "Mon" and length "2" give "10:00 Mon for 2hrs". An
            // empty length leaves only "10:00 Mon".
            String dateTimeText = item.time + " " + item.date;
            if (item.length.length() > 0) {
                dateTimeText += " for " + item.length + "hrs";
            }
            holder.dateTimeTextView.setText(dateTimeText);
            holder.teacherNameTextView.setText(item.teacherName);

            // the toggle's id encodes the row position for onCheckedChanged
            holder.alarmToggleButton.setId(BASE_ID + position);
            // No alarm state is kept per class, so a recycled toggle starts off again; switching
            // off sets no alarm.
            holder.alarmToggleButton.setChecked(false);

            return v;
        }
    }

    /**
     * Maps the toggle back to its row: id 103 gives index 3. Only the checked state acts.
     * Unchecking, including the setChecked(false) in getView on a recycled row, sets or cancels
     * nothing.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ClassData currentClassData = mClassDataList.get(buttonView.getId()
                - BASE_ID);
        Common.LOG("id = " + buttonView.getId() + " "
                + currentClassData.className);
        if (buttonView.isChecked()) {
            Calendar cal = Calendar.getInstance();
            // Calendar is lenient by default, so seconds past 59 roll into the next minute:
            // 12:30:55 becomes 12:31:05.
            cal.set(Calendar.SECOND, cal.get(Calendar.SECOND) + 10);
            // The class id is passed to setAlarm together with the class name as the message, and
            // the alert type marks it as a schedule alert.
            myAlarmManager.setAlarm(cal.getTimeInMillis(), "FAS Schedule Alert", currentClassData.className, currentClassData.id, Common.ALERT_TYPE_SCHEDULE);
            commonObj.showToast("Alarm Set for " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND), 1000);
        }
    }

    /**
     * Yes finishes only this activity; No has an empty handler, so the dialog just closes.
     */
    private void showCloseAlert() {
    	AlertDialog closeDialog = new AlertDialog.Builder(this).create();
    	closeDialog.setTitle("Close");
    	closeDialog.setMessage("Do you really want to close the app?");
    	closeDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
    		}
    	});
    	closeDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"NO", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    		}
    	});
    	closeDialog.show();
    }
}
