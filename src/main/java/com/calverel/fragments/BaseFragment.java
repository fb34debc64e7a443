/*
 * Gives subclasses shared state built once in onCreate: the host activity, a preference helper,
 * the shared request queue, an alarm manager and the venue id. The venue id is read again on each
 * resume, so a subclass that calls super.onResume first sees the current venue.
 */
package com.calverel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.RequestQueue;
import com.calverel.eventguide.FasFragmentActivity;
import com.calverel.eventguide.alarm.MyAlarmManager;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.VolleySingleton;

public class BaseFragment extends Fragment {

	public Common commonObj;
	public RequestQueue requestQueue;
	public FasFragmentActivity mActivity;
	public String venue_id;
	public MyAlarmManager myAlarmManager; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a FasFragmentActivity, or this cast throws.
		mActivity = (FasFragmentActivity) getActivity();
		commonObj = new Common(mActivity);
		requestQueue = VolleySingleton.getInstance(mActivity).getRequestQueue();
		myAlarmManager = new MyAlarmManager(mActivity);
		venue_id = commonObj.getStringValue(Common.ID);
	}
	@Override
	public void onResume() {
		super.onResume();
		venue_id = commonObj.getStringValue(Common.ID);
	}
	
	/**
	 * Does nothing here; subclasses may override it to receive a scanned QR code string.
	 */
	public void finishedScanningQRCode(String qrCodeString){
		
	}

}
