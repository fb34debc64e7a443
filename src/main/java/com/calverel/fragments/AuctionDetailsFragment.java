/*
 * Shows one auction item, parsed from a JSON string in the fragment arguments, and lets the user
 * bid on it. The item is parsed once in onCreate, and onCreateView fills the screen from it. A tap
 * on the bid button passes a preference check, then validate, then saveBid. saveBid sends a GET
 * request to the egBid endpoint. On a true result it shows the new bid and finishes the activity;
 * any other outcome shows a dialog and leaves the screen open.
 */
package com.calverel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
import com.calverel.helperclasses.VolleySingleton;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AuctionDetailsFragment extends Fragment implements View.OnClickListener{

	private AuctionData mAuctionData;
	private LoadingView loadingView;
	private RequestQueue requestQueue;
	private Common commonObj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonObj = new Common(getActivity());
		requestQueue = VolleySingleton.getInstance(getActivity()).getRequestQueue();
		// The arguments must hold the item as JSON under TAG_AUCTION_DATA. Every later view and
		// the bid check use this one snapshot, not fresh server data.
		mAuctionData = new Gson().fromJson(getArguments().getString(AuctionDetailsActivity.TAG_AUCTION_DATA), AuctionData.class);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_auction_details, container,false);
		loadingView = (LoadingView) view.findViewById(R.id.loadingView);
		Glide.with(this).load(mAuctionData.getThumbnail()).into((ImageView)view.findViewById(R.id.auctionDetail_ImageView));
		((TextView)view.findViewById(R.id.auctionDetail_titleTextView)).setText(mAuctionData.getTitle());
		((TextView)view.findViewById(R.id.auctionDetail_descriptionTextView)).setText(mAuctionData.getDescription());
		((TextView)view.findViewById(R.id.auctionDetail_companyTextView)).setText(mAuctionData.getCompany());
		((TextView)view.findViewById(R.id.auctionDetail_startingBidTextView)).setText("$"+mAuctionData.getStartbid());
		((TextView)view.findViewById(R.id.auctionDetail_currentBidTextView)).setText("$"+mAuctionData.getCurrentbid());
		((TextView)view.findViewById(R.id.auctionDetail_bidCountTextView)).setText(mAuctionData.getBidcount());

		// An empty first name means the item has no bids. If the stored contact first and last
		// names both match the bidder's names, ignoring case, the user is the high bidder. Any
		// other bidder is masked to initials, so first "Ab" and last "Cd" show as "A* C*".
		if(mAuctionData.getFirst().length()>0){
			if(commonObj.getStringValue(ContactFragment.TAG_FIRST_NAME).equalsIgnoreCase(mAuctionData.getFirst()) && commonObj.getStringValue(ContactFragment.TAG_LAST_NAME).equalsIgnoreCase(mAuctionData.getLast())){
				((TextView)view.findViewById(R.id.auctionDetail_highBidderTextView)).setText("High Bidder");
			}else{
				((TextView)view.findViewById(R.id.auctionDetail_highBidderTextView)).setText(mAuctionData.getFirst().charAt(0)+"* "+mAuctionData.getLast().charAt(0)+"*");
			}
		}else{
			((TextView)view.findViewById(R.id.auctionDetail_highBidderTextView)).setText("No Bids");
		}
		((TextView)view.findViewById(R.id.auctionDetail_endTimeTextView)).setText(mAuctionData.getBidenddt());
		// Both buttons route to this fragment's onClick, which tells them apart by view id.
		view.findViewById(R.id.auctionDetail_bidButton).setOnClickListener(this);
		view.findViewById(R.id.auctionDetail_cancelButton).setOnClickListener(this);


		
		try {
			// If the end time is not after the current time, the bid button and bid layout are
			// hidden and the input is disabled. An end time equal to now counts as ended. A parse
			// failure leaves the controls visible.
			Date endDate = Common.FORMAT_TO_PARSE.parse(mAuctionData.getBidenddt());
			Date currentDate = Calendar.getInstance().getTime();
			if(!endDate.after(currentDate)){
				view.findViewById(R.id.auctionDetail_bidButton).setVisibility(View.GONE);
				view.findViewById(R.id.auctionDetail_bidLayout).setVisibility(View.GONE);
				((EditText)view.findViewById(R.id.auctionDetail_yourBidEditText)).setEnabled(false);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return view;
	}


	/**
	 * Called only after validate has accepted the bid text. The venue id and item id come from
	 * preferences and from the parsed item. The bid is sent as the trimmed text the user typed.
	 */
	private void saveBid(){
		StringBuilder sb = new StringBuilder(Common.BASE_URL+"egBid?");
		sb.append("venue="+commonObj.getStringValue(Common.ID));
		sb.append("&machineid="+commonObj.getUniqueCode());
		sb.append("&bid="+((EditText)getView().findViewById(R.id.auctionDetail_yourBidEditText)).getText().toString().trim());
		sb.append("&id="+mAuctionData.getId());
		try {
			// names are user input, so they are encoded to keep the query intact
			sb.append("&first="+URLEncoder.encode(String.valueOf(commonObj.getStringValue(ContactFragment.TAG_FIRST_NAME)), "UTF-8"));
			sb.append("&last="+URLEncoder.encode(String.valueOf(commonObj.getStringValue(ContactFragment.TAG_LAST_NAME)), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Common.LOG(sb.toString());
		// The request is a GET with an empty JSON body; all data travels in the query string.
		JsonObjectRequest jsonObjRequest = new JsonObjectRequest(Request.Method.GET, sb.toString(), new JSONObject(), new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				String success;
				try {
					// A missing egBidResult key is caught below and shown as an error. Any value
					// other than "true" (ignoring case) counts as a refused bid.
					success = response.getString("egBidResult");
					if(success.equalsIgnoreCase("true")){
						commonObj.showLongToast("Bid Successfull.");
						// The new bid is shown locally just before the activity finishes. The list
						// reloads its data from the server when it resumes. A screen left while the
						// bid was pending has no view and is closed already.
						if(getView()!=null){
							mAuctionData.setCurrentbid(((EditText)getView().findViewById(R.id.auctionDetail_yourBidEditText)).getText().toString().trim());
							((TextView)getView().findViewById(R.id.auctionDetail_currentBidTextView)).setText("$"+mAuctionData.getCurrentbid());
							getActivity().finish();
						}
					}else{
						commonObj.showAlertDialog(Common.ALERT_HEADING, "Bid Unsuccessfull.");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					commonObj.showAlertDialog(Common.ALERT_HEADING, "Error in bidding.");
				}
				// Reached after every parsed response, whether it is success, refusal or bad JSON,
				// so the loading view always closes.
				loadingView.hide();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				error.printStackTrace();
				loadingView.hide();
				commonObj.showAlertDialog(Common.ALERT_HEADING, "Bid Failed");
			}
		});
		jsonObjRequest.setRetryPolicy(new FasRetryPolicy());
		// With no network the request is never queued and the loading view is never shown, so
		// nothing is left to hide.
		if(commonObj.isNetworkAvailable()){
			loadingView.showWithText("Bidding...");
			requestQueue.add(jsonObjRequest);
		}else{
			commonObj.showLongToast("Internet not available");
		}
	}

	/**
	 * The trimmed input and both stored bids are parsed as int. Blank, decimal or out-of-range
	 * input, or a stored bid that fails to parse, reaches the catch and shows the current-bid
	 * message.
	 */
	private boolean validate(){
		String bidAmount = ((EditText)getView().findViewById(R.id.auctionDetail_yourBidEditText)).getText().toString().trim();
		try{
			int bid = Integer.parseInt(bidAmount);
			int currentbid = Integer.parseInt(mAuctionData.getStartbid()) ;

			// A bid equal to the starting bid passes, but one equal to the current bid does not.
			// For example, with start 50 and current 80, bids of 70 and 80 are rejected and 81 is
			// accepted.
			if(bid < currentbid){
				commonObj.showAlertDialog(Common.ALERT_HEADING, "Please enter number more than starting bid.");
				return false;
			}else{
				// The current bid is parsed only once the bid is at least the starting bid.
				currentbid = Integer.parseInt(mAuctionData.getCurrentbid()) ;
				if(bid <= currentbid){
					commonObj.showAlertDialog(Common.ALERT_HEADING, "Please enter number more than current bid.");
					return false;
				}
				return true;
			}
		}catch(Exception ne){
			commonObj.showAlertDialog(Common.ALERT_HEADING, "Please enter number more than current bid.");
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.auctionDetail_bidButton){
			// Bidding needs the boolean preference under key_Auction to be true. Otherwise the
			// user is sent to settings, and no check or request runs.
			if(commonObj.getBooleanValue(getString(R.string.key_Auction))){
				if(validate()){
					saveBid();
				}
			}
			else{
				commonObj.showAlertDialog(Common.ALERT_HEADING, "Please go to settings and check agree to pay.");
			}
		}
		// This check is separate from the bid branch, so only the view id decides the action.
		if(view.getId() == R.id.auctionDetail_cancelButton){
			getActivity().finish();
		}
	}
}
