/*
 * Lets the user pick an event venue and shows its details before opening FasFragmentActivity. On
 * launch, a venue saved earlier as JSON through Common is restored and shown at once. Otherwise
 * getData fetches the venue list with Volley and showVenuesMenu offers it in a dialog. The chosen
 * venue goes through initializeData, which saves it along with its start date, end date and
 * descshort as ID, fills the text views and images, and wires up the website link and login
 * button. The refresh menu item reruns getData so another venue can be chosen; venueData and
 * mVenueArrayList carry state between these steps.
 */
package com.calverel.eventguide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.calverel.datamodels.VenueData;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.FasRetryPolicy;
import com.calverel.helperclasses.LoadingView;
import com.calverel.helperclasses.VolleySingleton;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueListActivity extends AppCompatActivity {

    private RequestQueue requestQueue;
    /**
     * The venue on screen, set from storage in onCreate or from the dialog choice, and read again
     * by the website click handler whenever it runs.
     */
    private VenueData venueData;

    private LoadingView loadingView;

    /**
     * Venues from the latest successful fetch, rebuilt on each response; dialog positions index
     * straight into it.
     */
    private ArrayList<VenueData> mVenueArrayList;

    private Common commonObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_list);

        commonObj = new Common(this);

        getSupportActionBar().setTitle("FAS Event Guide");


        loadingView = (LoadingView) findViewById(R.id.loadingView);

        requestQueue = VolleySingleton.getInstance(this).getRequestQueue();

        // A non-empty saved venue skips the network, so reopening the screen shows the last chosen
        // venue without a request.
        if (commonObj.getStringValue(Common.KEY_VENUE_DATA).length() > 0) {
            venueData = new Gson().fromJson(commonObj.getStringValue(Common.KEY_VENUE_DATA), VenueData.class);
            initializeData();
        } else {
            getData();
        }

        findViewById(R.id.privacy_policy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://policy.example/privacy-policy")));
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_refresh) {
            // Refetches even when a venue is already shown; picking one in the dialog replaces the
            // saved venue, dates and ID.
            getData();
        }

        return true;
    }

    /**
     * Builds the request first but queues it only when the network is available, so offline there
     * is just a toast, with no spinner and no call.
     */
    public void getData() {
        String url = Common.BASE_URL + "FetchVenue";
        Common.LOG(url);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The list sits at FetchVenueResult.venueList; a missing key throws
                            // JSONException, which skips the dialog but still reaches
                            // loadingView.hide below.
                            JSONObject mainObj = response.getJSONObject("FetchVenueResult");


                            JSONArray jsArray = mainObj.getJSONArray("venueList");
                            mVenueArrayList = new ArrayList<>();
                            for (int i = 0; i < jsArray.length(); i++) {
                                // Each element is turned back into JSON text so Gson can map it
                                // onto VenueData fields.
                                VenueData vedata = new Gson().fromJson(jsArray.get(i).toString(), VenueData.class);
                                mVenueArrayList.add(vedata);
                            }
                            showVenuesMenu();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        loadingView.hide();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                loadingView.hide();
                commonObj.showShortToast("Some error occured!");


                // Schedule data is stored under KEY_SCHEDULE_DATA followed by the saved ID (the
                // venue's descshort), so the login button is offered after a failed fetch only
                // when a schedule for the last venue was stored earlier.
                if (commonObj.getStringValue(Common.KEY_SCHEDULE_DATA + commonObj.getStringValue(Common.ID)).length() > 0) {
                    findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
                    findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(VenueListActivity.this, FasFragmentActivity.class));
                            finish();
                        }
                    });
                }

            }
        });

        jsonRequest.setRetryPolicy(new FasRetryPolicy());

        if (commonObj.isNetworkAvailable()) {
            loadingView.show();
            requestQueue.add(jsonRequest);
        } else {
            commonObj.showLongToast("Internet not available");
        }
    }

    private void initializeData() {

        // Saving here as well as in the dialog handler means the restore path in onCreate writes
        // back the same JSON unchanged.
        commonObj.setStringValue(Common.KEY_VENUE_DATA, new Gson().toJson(venueData, VenueData.class));
        commonObj.setStringValue(Common.START_DATE, venueData.startdate);
        commonObj.setStringValue(Common.END_DATE, venueData.enddate);
        // This ID becomes the suffix of the schedule key checked in getData's error handler.
        commonObj.setStringValue(Common.ID, venueData.descshort);

        ((TextView) findViewById(R.id.eventDescTextView)).setText(venueData.desc);
        ((TextView) findViewById(R.id.eventLocationTextView)).setText(venueData.location);
        ((TextView) findViewById(R.id.eventCityTextView)).setText(venueData.city);
        ((TextView) findViewById(R.id.eventTimeTextView)).setText(venueData.dat);
        ((TextView) findViewById(R.id.eventWebsiteTextView)).setText(venueData.website);

        findViewById(R.id.eventWebsiteTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(venueData.website.indexOf("http") >=0){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(venueData.website)));
                }else{
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+venueData.website)));
                }
            }
        });

        findViewById(R.id.loginButton).setVisibility(View.VISIBLE);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The stored event dates must parse before the event screen is opened
                    Date start = Common.FORMAT3.parse(commonObj.getStringValue(Common.START_DATE) + " 00:00");
                    // If either date fails to parse, the catch only logs it and the screen stays
                    // open without navigating.
                    Date end = Common.FORMAT3.parse(commonObj.getStringValue(Common.END_DATE) + " 23:59");

                    startActivity(new Intent(VenueListActivity.this, FasFragmentActivity.class));
                    // finish removes this screen, so Back from the event screen does not return to
                    // venue selection.
                    finish();

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        Glide.with(this).load(venueData.background).into((ImageView) findViewById(R.id.eventbackgroundImageView));
        Glide.with(this).load(venueData.sponsor).into((ImageView) findViewById(R.id.eventSponsorImageView));

    }

    private void showVenuesMenu() {
        // Names come from desc in list order, so the dialog's which index maps directly into
        // mVenueArrayList; an empty list gives a titled dialog with no items.
        String venueNamesAry[] = new String[mVenueArrayList.size()];

        for (int i = 0; i < mVenueArrayList.size(); i++) {
            venueNamesAry[i] = mVenueArrayList.get(i).desc;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Venue");

        builder.setItems(venueNamesAry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                commonObj.setStringValue(Common.KEY_VENUE_DATA, new Gson().toJson(mVenueArrayList.get(which), VenueData.class));
                // venueData is re-read from the stored JSON rather than taken from the list, so
                // the shown venue matches what onCreate would restore on the next launch.
                venueData = new Gson().fromJson(commonObj.getStringValue(Common.KEY_VENUE_DATA), VenueData.class);
                initializeData();

            }
        });

        builder.show();
    }
}
