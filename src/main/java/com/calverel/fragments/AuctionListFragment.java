/*
 * Loads the auction list for the current venue each time the fragment resumes and shows it in a
 * list. The raw JSON array is cached in preferences per venue and parsed with Gson into the list
 * that the adapter displays. Rows mask other bidders' names to initials and show the time left,
 * measured from the moment of the last resume. A tap passes the chosen item as JSON to the details
 * activity.
 */
package com.calverel.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.calverel.datamodels.AuctionData;
import com.calverel.eventguide.AuctionDetailsActivity;
import com.calverel.eventguide.R;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.FasRetryPolicy;
import com.calverel.helperclasses.LoadingView;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuctionListFragment extends BaseFragment implements AdapterView.OnItemClickListener{

	private ArrayList<AuctionData> mAuctionDataList;
	private ItemsAdapter mAuctionListAdapter;
	private ListView mListView;
	private LoadingView loadingView;
	/**
	 * Refreshed in onResume. All rows measure time left from this one moment, not from the time
	 * each row is drawn.
	 */
	private Date currentDateTime = Calendar.getInstance().getTime();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_auction_list, container,false);
		loadingView = (LoadingView) view.findViewById(R.id.loadingView);
		// The adapter is given this same list. setValues changes it in place, so the adapter sees
		// the new items without being replaced.
		mAuctionDataList = new ArrayList<AuctionData>();
		mAuctionListAdapter = new ItemsAdapter(mActivity, R.id.auctionListView, mAuctionDataList);

		mListView = (ListView)view.findViewById(R.id.auctionListView);
		mListView.setAdapter(mAuctionListAdapter);
		mListView.setOnItemClickListener(AuctionListFragment.this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		currentDateTime = Calendar.getInstance().getTime();
		// Runs on every resume, so coming back from the details screen after a bid reloads the
		// list from the server.
		getData();
	}

	public void getData(){
		String url = Common.BASE_URL+"FetchAuction?id="+commonObj.getStringValue(Common.ID);
		Common.LOG(url);
		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// The array must sit at FetchAuctionResult.auctionList. If a key is missing,
					// neither the cache nor the list is updated, and the old rows stay.
					JSONArray mJsonArray = response.getJSONObject("FetchAuctionResult").getJSONArray("auctionList");
					String auctionList = mJsonArray.toString();
					// The cache key includes venue_id, which BaseFragment re-reads from
					// preferences just before this fragment's getData runs on resume.
					commonObj.setStringValue(Common.KEY_AUCTION_LIST+venue_id, auctionList);
					setValues(auctionList);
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
			}
		});
		jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// This call replaces the policy set just above, so FasRetryPolicy is the one that applies.
		jsonObjRequest.setRetryPolicy(new FasRetryPolicy());
		if(commonObj.isNetworkAvailable()){
			loadingView.showWithText("Fetching Auction Listing");
			requestQueue.add(jsonObjRequest);
		}else{
			commonObj.showLongToast("Internet not available");
		}
	}

	void setValues(String response){
		// Clearing first makes each response replace the list rather than add to it.
		mAuctionDataList.clear();
		AuctionData[] dataArray = new Gson().fromJson(response, AuctionData[].class);
		mAuctionDataList.addAll(Arrays.asList(dataArray));

		// Notified even when the new list is empty, so the rows of the old one go.
		mAuctionListAdapter.notifyDataSetChanged();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mIntent = new Intent(getActivity(), AuctionDetailsActivity.class);
		// The item is sent as Gson JSON, the same form the details fragment parses back from its
		// arguments.
		mIntent.putExtra(AuctionDetailsActivity.TAG_AUCTION_DATA, new Gson().toJson(mAuctionDataList.get(position), AuctionData.class));
		getActivity().startActivity(mIntent);
	}

	private class ItemsAdapter extends ArrayAdapter<AuctionData> {

		Context context;
		ArrayList<AuctionData> list;

		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<AuctionData> list) {
			super(context, textViewResourceId, list);
			this.list = list;
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are inflated and their views looked up only when no recycled row is passed in.
			// A recycled row reuses the holder kept in its tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_auction_short_listview, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.imageView = (ImageView)convertView.findViewById(R.id.auction_imageView);
				holder.titleTextView = (TextView)convertView.findViewById(R.id.auction_titleTextView);
				holder.highBidderTextView = (TextView)convertView.findViewById(R.id.auction_highBidderTextView);
				holder.currentBidTextView = (TextView)convertView.findViewById(R.id.auction_currentBidTextView);
				holder.timeLeftTextView = (TextView)convertView.findViewById(R.id.auction_timeLeftTextView);
				holder.descriptionTextView = (TextView)convertView.findViewById(R.id.auction_descriptionTextView);

				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();


			AuctionData auctionData = list.get(position);

			Glide.with(context).load(auctionData.getThumbnail()).into(holder.imageView);
			holder.titleTextView.setText(auctionData.getTitle());
			// An empty first name means no bids. If the stored contact matches both names
			// (ignoring case), the row shows "High Bidder". Otherwise it shows initials with no
			// space, so first "Ab" and last "Cd" give "High Bidder: A*C*".
			if(auctionData.getFirst().length()==0){
				holder.highBidderTextView.setText("No Bids");
			}else{
				if(!commonObj.getStringValue(ContactFragment.TAG_FIRST_NAME).equalsIgnoreCase(auctionData.getFirst()) || !commonObj.getStringValue(ContactFragment.TAG_LAST_NAME).equalsIgnoreCase(auctionData.getLast())){
					StringBuilder sb = new StringBuilder("High Bidder: ");
					if(auctionData.getFirst()!=null && auctionData.getFirst().length()>0){
						sb.append(auctionData.getFirst().charAt(0));
						sb.append("*");
					}
					if(auctionData.getLast()!=null && auctionData.getLast().length()>0){
						sb.append(auctionData.getLast().charAt(0));
						sb.append("*");
					}
					holder.highBidderTextView.setText(sb.toString());
				}else{
					holder.highBidderTextView.setText("High Bidder");
				}
			}
			// A null current bid is shown as $0.
			if(auctionData.getCurrentbid()!=null)
				holder.currentBidTextView.setText("Current bid: $"+auctionData.getCurrentbid());
			else
				holder.currentBidTextView.setText("Current bid: $"+"0");

			holder.descriptionTextView.setText(auctionData.getDescription());
			
			try {
				Date date = Common.FORMAT_TO_PARSE.parse(auctionData.getBidenddt());
				// An end time equal to the resume time counts as ended. A parse failure clears
				// the text that a recycled row had.
				if(!date.after(currentDateTime)){
					holder.timeLeftTextView.setText("Auction Ended");
				}else{
					// Each unit is cut down by integer division, then reduced modulo the next
					// larger unit, and seconds are dropped. For example, 98,700,000 ms gives 1645
					// minutes, 27 hours and 1 day. That is 25 minutes and 3 hours after the
					// modulo, so the row reads "1 days, 3 hours, 25 minutes left".
					long diff = date.getTime() - currentDateTime.getTime();
					long diffMinutes = diff / (60 * 1000) ;
					long diffHours = diff / (60 * 60 * 1000);
					long diffInDays = diff / (24 * 60 * 60 * 1000);
					long mins = diffMinutes%60;
					long hours = diffHours%24;

					StringBuilder sb = new StringBuilder();
					sb.append(diffInDays);
					sb.append(" days, ");
					sb.append(hours);
					sb.append(" hours, ");
					sb.append(mins);
					sb.append(" minutes left");
					holder.timeLeftTextView.setText(sb.toString());
				}
			} catch (ParseException e) {
				e.printStackTrace();
				holder.timeLeftTextView.setText("");
			}
			return convertView;
		}
	}
	/**
	 * Holds a row's views so that recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder{
		ImageView imageView;
		TextView titleTextView, highBidderTextView, currentBidTextView, timeLeftTextView, descriptionTextView;
	}


}
