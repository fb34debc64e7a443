/*
 * Lists information entries for the current venue in a ListView, each with a thumbnail, title,
 * description and an optional link. The entries arrive as a JSON array string that is cached
 * through commonObj under KEY_MORE_INFO_DATA plus venue_id. onResume shows the cached string when
 * it is non-empty and otherwise runs getData, which fetches FetchInfo for the stored Common.ID,
 * caches the infoList array and shows it. setValues parses that string with Gson into the list the
 * adapter wraps, and tapping a row that has a URL opens it in a viewer.
 */
package com.calverel.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.calverel.datamodels.MoreInfoData;
import com.calverel.eventguide.R;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.FasRetryPolicy;
import com.calverel.helperclasses.LoadingView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreInfoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private LoadingView loadingView;

    private ListView mListView;
    /**
     * The same list object is given to the adapter, so setValues changes it in place instead of
     * replacing it.
     */
    private ArrayList<MoreInfoData> mMoreInfoDataList;
    private ItemsAdapter mMoreInfoListAdapter;

    public MoreInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_info, container, false);
        loadingView = (LoadingView)view.findViewById(R.id.loadingView);

        // A fresh, empty list and adapter are created each time the view is rebuilt; onResume then
        // fills them.
        mMoreInfoDataList=new ArrayList<>();
        mMoreInfoListAdapter=new ItemsAdapter(mActivity,R.id.scheduleListView,mMoreInfoDataList);

        mListView=(ListView)view.findViewById(R.id.moreInfoListView);
        mListView.setAdapter(mMoreInfoListAdapter);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this cache entry is non-empty, no network request is made here.
        if(commonObj.getStringValue(Common.KEY_MORE_INFO_DATA+venue_id).length()>0){
            setValues(commonObj.getStringValue(Common.KEY_MORE_INFO_DATA+venue_id));
        }
        else {
            getData();
        }
    }

    public void getData() {
        String url=Common.BASE_URL + "FetchInfo?id=" + commonObj.getStringValue(Common.ID);
        Common.LOG(url);

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only the infoList array inside FetchInfoResult is kept. It is cached before
                    // it is shown, so the next onResume skips the fetch.
                    String dataString=response.getJSONObject("FetchInfoResult").getJSONArray("infoList").toString();

                    commonObj.setStringValue(Common.KEY_MORE_INFO_DATA+venue_id,dataString);
                    setValues(dataString);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadingView.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the loader is hidden with no message, and the list keeps whatever it
                // showed before.
                error.printStackTrace();
                loadingView.hide();
            }
        });

// Add the request to the RequestQueue.

        jsObjectRequest.setRetryPolicy(new FasRetryPolicy());
        if (commonObj.isNetworkAvailable()) {
            loadingView.showWithText("Fetching More Info");
            requestQueue.add(jsObjectRequest);
        } else {
            commonObj.showLongToast("Internet not available");
        }
    }

    void setValues(String jsonString){
        mMoreInfoDataList.clear();
        // The string has to be a JSON array of MoreInfoData objects, as stored by getData.
        MoreInfoData[] moreInfoDataArray =  new Gson().fromJson(jsonString, MoreInfoData[].class);
        mMoreInfoDataList.addAll(Arrays.asList(moreInfoDataArray));

        // The adapter is told of the change only when the parsed array has at least one entry.
        if(mMoreInfoDataList.size()>0){
            mMoreInfoListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row position indexes straight into the list that backs the adapter.
        MoreInfoData moreInfoData=mMoreInfoDataList.get(i);
        // A URL that is empty or only whitespace does nothing when tapped.
        if(moreInfoData.getUrl().trim().length()>0){
            if(moreInfoData.getUrl().indexOf("http")>=0) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(moreInfoData.getUrl())));
            }
            else {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://"+moreInfoData.getUrl())));
            }
        }
    }

    /**
     * Holds a row's child views so findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView headingTextView;
        TextView detailTextView;
        TextView detailDisclosureTextView;
    }

    private class ItemsAdapter extends ArrayAdapter<MoreInfoData> {
        Context context;
        ArrayList<MoreInfoData> list;

        public ItemsAdapter(Context context, int textViewResourceId, ArrayList<MoreInfoData> objects) {
            super(context, textViewResourceId, objects);
            this.context=context;
            this.list=objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder=new ViewHolder();
            // Recycled rows reuse the holder stored in their tag, and new rows get a holder
            // attached.
            if(convertView==null){
                LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_more_info_listview, null);
                holder=new ViewHolder();
                holder.imageView=(ImageView) convertView.findViewById(R.id.moreinfo_imageView);
                holder.headingTextView=(TextView) convertView.findViewById(R.id.moreinfo_headingTextView);
                holder.detailTextView=(TextView) convertView.findViewById(R.id.moreinfo_detailTextView);
                holder.detailDisclosureTextView=(TextView) convertView.findViewById(R.id.moreinfo_detailDisclosureTextView);

                convertView.setTag(holder);
            }
            else {
                holder=(ViewHolder)convertView.getTag();
            }

            MoreInfoData moreInfoData=list.get(position);
            Glide.with(context).load(moreInfoData.getThumbnail()).into(holder.imageView);
            holder.headingTextView.setText(moreInfoData.getTitle());
            holder.detailTextView.setText(moreInfoData.getDescription());
            // Unlike onItemClick, this tests the untrimmed URL. INVISIBLE hides the indicator but
            // keeps its space in the row layout.
            if(moreInfoData.getUrl().length()>0){
                holder.detailDisclosureTextView.setVisibility(View.VISIBLE);
            }
            else {
                holder.detailDisclosureTextView.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
