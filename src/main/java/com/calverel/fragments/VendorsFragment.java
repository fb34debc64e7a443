/*
 * Shows a venue's vendors in a list, with a second tab for the vendors that carry a raffle code,
 * and handles raffle QR scans and NFC tags for them. onResume builds both lists through setValues,
 * either from a per-venue cached JSON array or by calling getData, which caches the fetched array
 * and then calls setValues. setValues also schedules gift alerts and starts a once-a-minute
 * redraw, so alerts with a time window appear and vanish in the rows. Tapping an unscanned raffle
 * row stores the vendor in currentScanningForData and asks the scanner listener for a QR code;
 * finishedScanningQRCode or foundNFCData marks that vendor, and uploadRaffleScan sends the scan
 * and rolls the mark back through updateVendorData on any failure. The inner adapter draws each
 * row from whichever list the active tab uses.
 */
package com.calverel.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calverel.datamodels.VendorsData;
import com.calverel.eventguide.R;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.LoadingView;
import com.calverel.interfaces.QRCodeScannerListener;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{

	/**
	 * Full vendor list from the last load. The vendors tab's adapter reads this same ArrayList, so
	 * an edit here followed by notifyDataSetChanged shows at once.
	 */
	private ArrayList<VendorsData> mVendorsDataList;
	/**
	 * Vendors with a non-empty raffle code. These are the same objects as in mVendorsDataList, so
	 * marking one vendor marks it in both tabs.
	 */
	private ArrayList<VendorsData> mRafflesDataList;
	private ArrayList<Integer> mMyCheckedRafflesDataList;
	private ItemsAdapter mVendorListAdapter;

	private LoadingView loadingView;
	private ListView mListView;
	/**
	 * isRaffle is the active tab and decides which list a tapped position indexes.
	 * isComingFromScan makes the next onResume skip reloading once, so the marks made for a scan
	 * stay in memory when the scanner returns.
	 */
	Boolean isRaffle = false, isComingFromScan = false;

	QRCodeScannerListener mCodeScannerListener;

	/**
	 * Set only when this fragment starts a QR scan, so finishedScanningQRCode ignores results it
	 * did not ask for and handles each requested scan once.
	 */
	private boolean hasAskedForCodeScan = false;
	private Handler mHandler;
	private int currentScanningIndex;
	/**
	 * The vendor a scan or NFC tag is for. finishedScanningQRCode, updateVendorData and the upload
	 * callbacks all act on this object rather than on a list position.
	 */
	private VendorsData currentScanningForData;

	/**
	 * How long an alert stays shown in a row when its own length is missing or unreadable: 60 * 60
	 * * 2 * 1000 = 7,200,000 ms, which is two hours.
	 */
	private long alarmShowTime = (60 * 60 * 2) * 1000;
	/**
	 * Seconds between list redraws after the first one.
	 */
	private int refreshTime = 60;
	public static final int LARGE_INT = 999999;

	/**
	 * Redraws the visible rows and reposts itself every refreshTime seconds, so alert windows open
	 * and close on screen without new data. It keeps running on mHandler until setValues or
	 * onDestroyView removes it.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run()
		{
			refresh();
			mHandler.postDelayed(refreshRunnable, refreshTime * 1000);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View view = inflater.inflate(R.layout.fragment_vendors, container, false);

		loadingView = (LoadingView) view.findViewById(R.id.loadingView);

		// The lists exist before any load, and the adapter starts on mVendorsDataList.
		mVendorsDataList = new ArrayList<VendorsData>();
		mRafflesDataList = new ArrayList<VendorsData>();
		mMyCheckedRafflesDataList = new ArrayList<Integer>();
		mVendorListAdapter = new ItemsAdapter(mActivity, R.id.classListView, mVendorsDataList);
		mListView = (ListView) view.findViewById(R.id.vendorsListView);
		mListView.setAdapter(mVendorListAdapter);
		mListView.setOnItemClickListener(this);
		// The tab buttons stay hidden until setValues finds at least one raffle vendor.
		view.findViewById(R.id.vendorsListButtonLayout).setVisibility(View.GONE);
		view.findViewById(R.id.vendorsList_vendorsTextView).setOnClickListener(this);
		view.findViewById(R.id.vendorsList_raffleTextView).setOnClickListener(this);
		view.findViewById(R.id.sortStarButton).setOnClickListener(this);
		view.findViewById(R.id.sortNoStarButton).setOnClickListener(this);

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The refresh stops with the list it redraws; a new view loads and starts it again.
		if (mHandler != null)
		{
			mHandler.removeCallbacks(refreshRunnable);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Coming back from the QR scanner also resumes the fragment. Skipping the reload then
		// keeps the marks made for the scan, and the flag is cleared for the next resume.
		if (!isComingFromScan)
		{
			// A zero-length cached string means nothing is stored for this venue, so the list is
			// fetched; otherwise the cached copy is shown and no request is made.
			String vendorsDataString = commonObj.getStringValue(Common.KEY_VENDOR_DATA + venue_id);
			if (vendorsDataString.length() > 0)
			{
				setValues(vendorsDataString);
			}
			else
			{
				getData();
			}
		}
		else
		{
			isComingFromScan = false;
		}
	}

	public void setQRCodeScannerListener(QRCodeScannerListener mCodeScannerListener)
	{
		this.mCodeScannerListener = mCodeScannerListener;
	}

	/**
	 * Requests the venue's vendors with a GET that carries the stored ID and the device's unique
	 * code. The loading view stays up until one of the two callbacks hides it.
	 */
	public void getData()
	{
		String urlString = Common.BASE_URL + "FetchVendors?id=" + commonObj.getStringValue(Common.ID) + "&machineid=" + commonObj.getUniqueCode();
		Common.LOG(urlString);
		JSONObject data = new JSONObject();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlString, data, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject jData)
			{
				String vendorsDataString;
				try
				{
					// Caches the raw vendors array per venue so the next onResume can build the
					// list without a request. A tab left before the answer came has no view to
					// show it in; its next resume shows the cached copy.
					vendorsDataString = jData.getJSONObject("FetchVendorsResult").getJSONArray("vendors").toString();
					commonObj.setStringValue(Common.KEY_VENDOR_DATA + venue_id, vendorsDataString);
					if (getView() != null)
					{
						setValues(vendorsDataString);
					}
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
				// The loading view is hidden whether or not the response parsed.
				loadingView.hide();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				error.printStackTrace();
				loadingView.hide();
			}
		});

		request.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		loadingView.showWithText("Fetching Vendors");
		requestQueue.add(request);
	}

	/**
	 * Replaces both lists with the vendors parsed from a JSON array string and keeps NFC-scanned
	 * flags from the previous list. It then refreshes the adapter, schedules alerts when the
	 * activity allows them and restarts the redraw timer. It needs a live view, because finding a
	 * raffle vendor shows the tab buttons through getView(). An empty array leaves both lists
	 * empty and starts no timer.
	 */
	void setValues(String vendorsDataString)
	{
		// Collected before the clear below, because the clear drops the old objects that carry the
		// flags.
		ArrayList<VendorsData> nfcData = new ArrayList<VendorsData>();
		for (int i = 0; i < mVendorsDataList.size(); i++)
		{
			if (mVendorsDataList.get(i).hasNFCScanCode() && mVendorsDataList.get(i).isNFCScanned())
			{
				nfcData.add(mVendorsDataList.get(i));
			}
		}

		mVendorsDataList.clear();
		mRafflesDataList.clear();

		// Gson produces fresh objects, so only the flags copied back below survive a reload.
		VendorsData vendorsArr[] = new Gson().fromJson(vendorsDataString, VendorsData[].class);
		mVendorsDataList.addAll(Arrays.asList(vendorsArr));

		// Keep the NFC scanned state of vendors across reloads
		if (nfcData.size() > 0)
		{
			for (VendorsData oldItem : nfcData)
			{
				for (VendorsData newItem : mVendorsDataList)
				{
					// Matches by id. For example, a scanned old vendor with id 7 sets the flag on
					// the new vendor with id 7, and an id no longer in the data is dropped.
					if (oldItem.getId() == newItem.getId())
					{
						newItem.setIsNFCScanned(true);
						break;
					}
				}
			}
		}

		if (mVendorsDataList.size() > 0)
		{
			for (int i = 0; i < vendorsArr.length; i++)
			{
				if (vendorsArr[i].getRaffle().length() > 0)
				{
					mRafflesDataList.add(vendorsArr[i]);
				}
			}
			if (mRafflesDataList.size() > 0)
			{
				getView().findViewById(R.id.vendorsListButtonLayout).setVisibility(View.VISIBLE);
			}
			mVendorListAdapter.notifyDataSetChanged();
			if (mActivity.isAlertAllowed)
			{
				setAlarms();
			}

			// The first redraw lands one second past the next minute. At second 45 the delay is
			// (61 - 45) * 1000 = 16,000 ms; later redraws follow every refreshTime seconds.
			Calendar c = Calendar.getInstance();
			int second = c.get(Calendar.SECOND);
			// The chain of an earlier load stops first, so one refresh runs however often the tab
			// resumes.
			if (mHandler != null)
			{
				mHandler.removeCallbacks(refreshRunnable);
			}
			mHandler = new Handler();
			mHandler.postDelayed(refreshRunnable, (61 - second) * 1000);
		}
	}

	/**
	 * Rebinds every visible row through the adapter's getView, so alert windows are checked again
	 * against the current time.
	 */
	void refresh()
	{
		mListView.invalidateViews();
	}

	/**
	 * Schedules one alarm for each future alert slot of each vendor whose first alert date is set;
	 * slots already past are skipped. Each alarm id is vendor id * 1000 + slot, so vendor 42 uses
	 * 42001, 42002 and 42003, and each slot of a vendor gets its own id.
	 */
	void setAlarms()
	{
		// One "now" is taken for the whole pass, so every slot is compared against the same
		// instant.
		Date cDate = Calendar.getInstance().getTime();
		for (int i = 0; i < mVendorsDataList.size(); i++)
		{
			VendorsData data = mVendorsDataList.get(i);
			if (data.getGiftalertdate1().length() > 0)
			{
				// One try covers all three slots. An empty slot 2 is passed over, as in getView;
				// otherwise a parse failure in any slot skips that slot and the later ones.
				try
				{
					Date date = Common.FORMAT1.parse(data.getGiftalertdate1() + " " + data.getGiftalerttime1());
					if (date.after(cDate))
					{
						myAlarmManager.setAlarm(date.getTime(), "Expo Vendor Alert", data.getGiftalertdesc1(), data.getId() * 1000 + 1, Common.ALERT_TYPE_VENDOR);
					}

					if ((data.getGiftalertdate2() + data.getGiftalerttime2()).length() > 0)
					{
						date = Common.FORMAT1.parse(data.getGiftalertdate2() + " " + data.getGiftalerttime2());
						if (date.after(cDate))
						{
							myAlarmManager.setAlarm(date.getTime(), "Expo Vendor Alert", data.getGiftalertdesc2(), data.getId() * 1000 + 2, Common.ALERT_TYPE_VENDOR);
						}
					}

					date = Common.FORMAT1.parse(data.getGiftalertdate3() + " " + data.getGiftalerttime3());
					if (date.after(cDate))
					{
						myAlarmManager.setAlarm(date.getTime(), "Expo Vendor Alert", data.getGiftalertdesc3(), data.getId() * 1000 + 3, Common.ALERT_TYPE_VENDOR);
					}

				}
				catch (ParseException e)
				{
				}

			}
		}
	}

	/**
	 * Sends the user's saved contact details and the vendor's name to the raffle endpoint. It
	 * relies on currentScanningForData being the vendor being uploaded, because every failure path
	 * rolls back that object.
	 */
	public void uploadRaffleScan(VendorsData vData)
	{
		if (!commonObj.isNetworkAvailable())
		{
			// Rolls back the "True" set before the upload, as a failed upload does, so the row
			// can be scanned again.
			currentScanningForData.setIsscanned("False");
			updateVendorData(currentScanningForData);
			mVendorListAdapter.notifyDataSetChanged();
			showInternetAlert();
			return;
		}
		String fName = commonObj.getStringValue(ContactFragment.TAG_FIRST_NAME);
		String lName = commonObj.getStringValue(ContactFragment.TAG_LAST_NAME);
		String pNumber = commonObj.getStringValue(ContactFragment.TAG_PHONE);
		String email = commonObj.getStringValue(ContactFragment.TAG_EMAIL);
		// First and last name are joined with no separator, then phone and email follow, separated
		// by slashes. The result is sent, URL-encoded like the vendor name, as the machineid parameter.
		String userData = fName + lName + "/" + pNumber + "/" + email;
		String urlString = Common.BASE_URL + "egSaveRaffle?venue=" + commonObj.getStringValue(Common.ID) + "&machineid=" + ContactFragment.encode(userData) + "&vendorid=" + ContactFragment.encode(vData.getName());
		Common.LOG(urlString);
		JSONObject data = new JSONObject();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, urlString, data, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject jData)
			{
				try
				{
					// Only a result of "true", in any letter case, counts as saved. Any other
					// value, a missing key or a network error rolls the mark back and asks the
					// user to rescan.
					String result = jData.getString("egSaveRaffleResult");
					if (result.equalsIgnoreCase("true"))
					{
						// Writes the whole current list over the venue's cache, so the scanned
						// mark survives the next load from cache.
						VendorsData nfcData[] = mVendorsDataList.toArray(new VendorsData[0]);
						String nfcDataString = new Gson().toJsonTree(nfcData, VendorsData[].class).toString();
						commonObj.setStringValue(Common.KEY_VENDOR_DATA + venue_id, nfcDataString);
					}
					else
					{
						currentScanningForData.setIsscanned("False");
						updateVendorData(currentScanningForData);
						mVendorListAdapter.notifyDataSetChanged();
						showUploadingErrorAlert();
					}
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
					currentScanningForData.setIsscanned("False");
					updateVendorData(currentScanningForData);
					mVendorListAdapter.notifyDataSetChanged();
					showUploadingErrorAlert();
				}
				loadingView.hide();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				error.printStackTrace();
				loadingView.hide();
				currentScanningForData.setIsscanned("False");
				updateVendorData(currentScanningForData);
				mVendorListAdapter.notifyDataSetChanged();
				showUploadingErrorAlert();
			}
		});

		request.setRetryPolicy(new DefaultRetryPolicy(Common.MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		loadingView.showWithText("Uploading data");
		requestQueue.add(request);
	}

	/**
	 * Decides by tab and by the tapped vendor what a tap does. In the raffle tab it starts a QR
	 * scan for an unscanned vendor once the profile is saved and the network is up. In the vendors
	 * tab an unscanned raffle vendor starts a scan when the profile is saved; otherwise a vendor
	 * with a product page opens that page in a browser.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		commonObj = new Common(mActivity);
		VendorsData selectedVendorData = mVendorsDataList.get(position);
		currentScanningIndex = position;
		if (isRaffle)
		{
			// In the raffle tab the position refers to mRafflesDataList, so the vendor is taken
			// from there instead.
			selectedVendorData = mRafflesDataList.get(position);
			if (commonObj.getBooleanValue(ContactFragment.TAG_CONTACT_SAVED))
			{
				if (commonObj.isNetworkAvailable())
				{
					// Only a vendor whose scanned value reads "False", in any letter case, starts
					// a scan; a tap on any other raffle row does nothing.
					if (selectedVendorData.getIsscanned().equalsIgnoreCase("False"))
					{
						currentScanningForData = selectedVendorData;
						// Set only in this branch, so the resume after the scanner skips reloading
						// and the marks made for this scan stay in place.
						isComingFromScan = true;
						hasAskedForCodeScan = true;
						mCodeScannerListener.startScanningQRCode();
					}
				}
				else
				{
					showInternetAlert();
				}
			}
			else
			{
				showAlert();
			}
		}
		else if (selectedVendorData.getRaffle().length() > 0 && selectedVendorData.getIsscanned().equalsIgnoreCase("False"))
		{
			if (commonObj.getBooleanValue(ContactFragment.TAG_CONTACT_SAVED))
			{
				currentScanningForData = selectedVendorData;
				hasAskedForCodeScan = true;
				mCodeScannerListener.startScanningQRCode();
			}
			else
			{
				showAlert();
			}
		}
		else if (selectedVendorData.getProductpage().trim().length() > 0)
		{
			if (selectedVendorData.getProductpage().indexOf("http") >= 0)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selectedVendorData.getProductpage())));
			}
			else
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + selectedVendorData.getProductpage())));
			}
		}
	}

	/**
	 * Handles the two tab buttons and the two sort buttons. A tab button acts only when it changes
	 * the tab: it swaps the highlight colours and puts a new adapter over the other list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.vendorsList_vendorsTextView)
		{
			if (isRaffle)
			{
				isRaffle = false;
				getView().findViewById(R.id.vendorsList_vendorsTextView).setBackgroundColor(getResources().getColor(R.color.buttonBackground));
				getView().findViewById(R.id.vendorsList_raffleTextView).setBackgroundColor(getResources().getColor(R.color.White));
				((TextView) getView().findViewById(R.id.vendorsList_vendorsTextView)).setTextColor(getResources().getColor(R.color.White));
				((TextView) getView().findViewById(R.id.vendorsList_raffleTextView)).setTextColor(getResources().getColor(R.color.Black));
				mVendorListAdapter = new ItemsAdapter(mActivity, R.id.classListView, mVendorsDataList);
				mListView.setAdapter(mVendorListAdapter);
			}
		}
		if (view.getId() == R.id.vendorsList_raffleTextView)
		{
			if (!isRaffle)
			{
				isRaffle = true;
				getView().findViewById(R.id.vendorsList_vendorsTextView).setBackgroundColor(getResources().getColor(R.color.White));
				getView().findViewById(R.id.vendorsList_raffleTextView).setBackgroundColor(getResources().getColor(R.color.buttonBackground));
				((TextView) getView().findViewById(R.id.vendorsList_vendorsTextView)).setTextColor(getResources().getColor(R.color.Black));
				((TextView) getView().findViewById(R.id.vendorsList_raffleTextView)).setTextColor(getResources().getColor(R.color.White));
				mVendorListAdapter = new ItemsAdapter(mActivity, R.id.classListView, mRafflesDataList);
				mListView.setAdapter(mVendorListAdapter);
				// Entering the raffle tab without a saved profile still switches tabs, but warns
				// that raffles need a profile.
				if (!commonObj.getBooleanValue(ContactFragment.TAG_CONTACT_SAVED))
				{
					showAlert();
				}
			}
		}
		if (view.getId() == R.id.sortNoStarButton)
		{
			sortList(false);
		}
		if (view.getId() == R.id.sortStarButton)
		{
			sortList(true);
		}
	}

	/**
	 * Sorts mVendorsDataList by name with String.compareTo, so upper-case names come before
	 * lower-case ones. It then moves vendors with an NFC code, still in name order, to the front
	 * when star is true and to the end otherwise. With A and C holding codes and B not, star gives
	 * A, C, B and no star gives B, A, C.
	 */
	void sortList(boolean star)
	{
		Collections.sort(mVendorsDataList, new Comparator<VendorsData>() {
			@Override
			public int compare(VendorsData lhs, VendorsData rhs)
			{
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		// Move vendors with an NFC code to the front (star) or the end of the list
		ArrayList<VendorsData> nfcList = new ArrayList<VendorsData>();
		for (int i = 0; i < mVendorsDataList.size(); i++)
		{
			VendorsData data = mVendorsDataList.get(i);
			if (data.hasNFCScanCode())
			{
				mVendorsDataList.remove(i);
				nfcList.add(data);
				// Steps back after a removal, because the next vendor has moved into index i.
				i--;
			}
		}
		if (star)
		{
			mVendorsDataList.addAll(0, nfcList);
		}
		else
		{
			mVendorsDataList.addAll(nfcList);
		}
		mVendorListAdapter.notifyDataSetChanged();
	}

	void showAlert()
	{
		commonObj.showAlertDialog("Expo", "Profile needs to be completed to use raffle");
	}

	void showNFCAlert()
	{
		commonObj.showAlertDialog("Expo", "Profile needs to be completed to use NFC");
	}

	void showCheckAlert()
	{
		commonObj.showAlertDialog("Expo", "Cash Card not enabled in profile");
	}

	void showInternetAlert()
	{
		commonObj.showAlertDialog("Expo", "No Internet Connection");
	}

	void showUploadingErrorAlert()
	{
		commonObj.showAlertDialog("Expo", "Could not upload data, Please rescan.");
	}

	/**
	 * Handles a scanned code only if this fragment asked for it, clearing the flag first so a
	 * repeated callback does nothing. A code equal to the vendor's raffle string, letter case
	 * included, marks the vendor "True" and redraws before the upload, and a failed upload turns
	 * the mark back. Any other code only shows a toast.
	 */
	@Override
	public void finishedScanningQRCode(String code)
	{
		if (hasAskedForCodeScan)
		{
			hasAskedForCodeScan = false;
			if (commonObj.getBooleanValue(ContactFragment.TAG_CONTACT_SAVED))
			{
				if (currentScanningForData.getRaffle().equals(code))
				{
					currentScanningForData.setIsscanned("True");
					updateVendorData(currentScanningForData);

					mVendorListAdapter.notifyDataSetChanged();
					uploadRaffleScan(currentScanningForData);
				}
				else
				{
					Toast.makeText(getActivity(), "Scan does not matches raffel.", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				showAlert();
			}
		}
	}

	/**
	 * Puts currentScanningForData into the first entry of each list that has the same id; every
	 * caller passes that same object. A list without that id is left unchanged.
	 */
	void updateVendorData(VendorsData newData)
	{
		for (int i = 0; i < mVendorsDataList.size(); i++)
		{
			if (mVendorsDataList.get(i).getId() == currentScanningForData.getId())
			{
				mVendorsDataList.set(i, currentScanningForData);
				break;
			}
		}
		for (int i = 0; i < mRafflesDataList.size(); i++)
		{
			if (mRafflesDataList.get(i).getId() == currentScanningForData.getId())
			{
				mRafflesDataList.set(i, currentScanningForData);
				break;
			}
		}
	}

	/**
	 * Handles an NFC tag read. With a saved profile and the preference under key_Raffle turned on,
	 * the first vendor whose NFC code equals the tag, ignoring case, is marked, shown in a toast,
	 * written to the cache and uploaded. A tag that matches no vendor does nothing.
	 */
	public void foundNFCData(String nfcdata)
	{
		if (commonObj.getBooleanValue(ContactFragment.TAG_CONTACT_SAVED))
		{
			if (commonObj.getBooleanValue(getResources().getString(R.string.key_Raffle)))
			{
				for (int i = 0; i < mVendorsDataList.size(); i++)
				{
					if (mVendorsDataList.get(i).hasNFCScanCode() && mVendorsDataList.get(i).getNFCScanCode().equalsIgnoreCase(nfcdata))
					{
						VendorsData data = mVendorsDataList.get(i);
						data.setIsNFCScanned(true);
						mVendorsDataList.set(i, data);
						Toast.makeText(getActivity(), data.getName() + " : " + data.getBoothName(), Toast.LENGTH_LONG).show();
						mVendorListAdapter.notifyDataSetChanged();
						// The list is cached before the upload is sent, so a later load from cache
						// keeps the NFC mark whatever the upload answers.
						isComingFromScan = true;
						VendorsData nfcData[] = mVendorsDataList.toArray(new VendorsData[0]);
						String nfcDataString = new Gson().toJsonTree(nfcData, VendorsData[].class).toString();
						commonObj.setStringValue(Common.KEY_VENDOR_DATA + venue_id, nfcDataString);
						// Points at this vendor so that the upload's rollback acts on it.
						currentScanningForData = data;
						uploadRaffleScan(data);
						break;
					}
				}
			}
			else
			{
				showCheckAlert();
			}
		}
		else
		{
			showNFCAlert();
		}
	}

	/**
	 * Holds a row's child views. It is stored as the row's tag, so a recycled row skips the view
	 * lookups.
	 */
	private class ViewHolder
	{
		public ImageView vendorImageView;
		public ImageView ticketImageView;
		public TextView detailDisclosureTextView;
		public TextView vendorNameTextView;
		public TextView vendorBoothTextView;
		public TextView vendorProductNameTextView;
		public TextView vendorDateTextView;
		public TextView vendorDescriptionTextView;
		public ImageView alarmImageView;
		public ImageView nfcScanImageView;
	}

	/**
	 * Draws rows from the list it was built with. The fragment swaps adapters to switch tabs, and
	 * calls notifyDataSetChanged after editing a list in place.
	 */
	private class ItemsAdapter extends ArrayAdapter<VendorsData>
	{
		Context context;

		@Override
		public int getCount()
		{
			return list.size();
		}

		/**
		 * Holds the caller's ArrayList itself, so getCount and getView follow the changes the
		 * fragment makes to it.
		 */
		ArrayList<VendorsData> list = new ArrayList<VendorsData>();

		public ItemsAdapter(Context context, int textviewid, ArrayList<VendorsData> items)
		{
			super(context, textviewid, items);
			this.context = context;
			this.list = items;
		}

		/**
		 * Returns the show window in milliseconds. It adds the hours and minutes parsed from
		 * interval to alertDate and takes the difference. An interval that parses to 1 h 30 min
		 * gives 5,400,000. An empty interval, a null date or a parse failure falls back to
		 * alarmShowTime.
		 */
		long getAlarmShowTime(Date alertDate, String interval)
		{
			if (interval.length() == 0 || alertDate == null)
			{
				return alarmShowTime;
			}

			try
			{
				Date intervalDate = Common.FORMAT2.parse(interval);
				Calendar cal = Calendar.getInstance();
				cal.setTime(intervalDate);
				Calendar mCal = Calendar.getInstance();
				mCal.setTime(alertDate);
				mCal.add(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
				mCal.add(Calendar.MINUTE, cal.get(Calendar.MINUTE));
				return mCal.getTime().getTime() - alertDate.getTime();
			}
			catch (ParseException e)
			{
				return alarmShowTime;
			}

		}

		/**
		 * Binds one vendor to a row, reusing convertView when one is given. Each optional part is
		 * set to shown or hidden on every call, because a recycled row still carries the state of
		 * the vendor it showed before.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = new ViewHolder();

			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_vendor_listview, null);

				holder.vendorImageView = (ImageView) convertView.findViewById(R.id.vendor_imageView);
				holder.vendorNameTextView = (TextView) convertView.findViewById(R.id.vendor_nameTextView);
				holder.vendorBoothTextView = (TextView) convertView.findViewById(R.id.vendor_boothTextView);
				holder.vendorProductNameTextView = (TextView) convertView.findViewById(R.id.vendor_productTextView);
				holder.vendorDescriptionTextView = (TextView) convertView.findViewById(R.id.vendor_descriptionTextView);
				holder.vendorDateTextView = (TextView) convertView.findViewById(R.id.vendor_dateTextView);
				holder.alarmImageView = (ImageView) convertView.findViewById(R.id.vendor_alarmImageView);
				holder.detailDisclosureTextView = (TextView) convertView.findViewById(R.id.vendor_detailDisclosureTextView);
				holder.ticketImageView = (ImageView) convertView.findViewById(R.id.vendor_ticketImageView);
				holder.nfcScanImageView = (ImageView) convertView.findViewById(R.id.vendor_nfcScannedImageView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			VendorsData data = list.get(position);
			holder.vendorNameTextView.setText(data.getName());
			holder.vendorBoothTextView.setText(data.getBoothName());
			holder.vendorProductNameTextView.setText(data.getProducts());
			// Description, date and alert icon start hidden; only an alert slot that is open at
			// this moment shows them.
			holder.vendorDescriptionTextView.setVisibility(View.GONE);
			holder.vendorDateTextView.setVisibility(View.GONE);
			holder.alarmImageView.setVisibility(View.GONE);

			// The ticket marks a raffle this user has scanned. The null check means a vendor with
			// no scanned value shows no ticket.
			if (data.getRaffle().length() > 0 && data.getIsscanned() != null && data.getIsscanned().equalsIgnoreCase("True"))
			{
				holder.ticketImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.ticketImageView.setVisibility(View.GONE);
			}

			// A coloured star means the vendor's NFC tag was read; a grey star means the vendor
			// has a tag that has not been read yet.
			if (data.hasNFCScanCode())
			{
				holder.nfcScanImageView.setVisibility(View.VISIBLE);
				if (data.isNFCScanned())
				{
					holder.nfcScanImageView.setImageResource(R.drawable.ic_star);
				}
				else
				{
					holder.nfcScanImageView.setImageResource(R.drawable.ic_star_grey);
				}
			}
			else
			{
				holder.nfcScanImageView.setVisibility(View.GONE);
			}

			// The arrow for a product page shows only in the vendors tab, where a tap can open the
			// page.
			if (data.getProductpage().trim().length() > 0)
			{
				if (isRaffle)
				{
					holder.detailDisclosureTextView.setVisibility(View.GONE);
				}
				else
				{
					holder.detailDisclosureTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				holder.detailDisclosureTextView.setVisibility(View.GONE);
			}

			// A vendor with a first alert date gets a bold name. Each of up to three slots is then
			// checked, and a slot open at this moment shows its description, time and a gift or
			// discount icon; a later open slot overwrites an earlier one.
			if (data.getGiftalertdate1().length() > 0)
			{
				Calendar cCal = Calendar.getInstance();
				boolean hasAlarm = false;

				holder.vendorNameTextView.setTypeface(Typeface.DEFAULT_BOLD);

				try
				{
					Date date = Common.FORMAT1.parse(data.getGiftalertdate1() + " " + data.getGiftalerttime1());
					// p is how long ago the slot began. With an alert at 10:00 and a length that
					// parses to 1 h 30 min, the slot shows from just after 10:00 until just before
					// 11:30; with no length it shows for two hours.
					Long p = cCal.getTime().getTime() - date.getTime();
					if (p > 0 && p < getAlarmShowTime(date, data.getGiftalertlength1()))
					{
						hasAlarm = true;
						holder.vendorDescriptionTextView.setVisibility(View.VISIBLE);
						holder.vendorDateTextView.setVisibility(View.VISIBLE);
						holder.alarmImageView.setVisibility(View.VISIBLE);
						holder.vendorDescriptionTextView.setText(data.getGiftalertdesc1());
						holder.vendorDateTextView.setText(Common.FORMAT_TO_SHOW.format(date));
						// A type containing "Gift" anywhere picks the gift icon; any other type,
						// including an empty one, picks the discount icon.
						if (data.getGiftalerttype1().indexOf("Gift") > -1)
						{
							holder.alarmImageView.setImageResource(R.drawable.gift);
						}
						else
						{
							holder.alarmImageView.setImageResource(R.drawable.discount);
						}
					}
				}
				catch (ParseException e1)
				{
					e1.printStackTrace();
				}

				// Slots 2 and 3 are checked only when their date or time is non-empty. Their catch
				// takes any exception, while slot 1 catches only parse failures.
				if ((data.getGiftalertdate2() + data.getGiftalerttime2()).length() > 0)
				{
					try
					{
						Date date = Common.FORMAT1.parse(data.getGiftalertdate2() + " " + data.getGiftalerttime2());
						Long p = cCal.getTime().getTime() - date.getTime();
						if (p > 0 && p < getAlarmShowTime(date, data.getGiftalertlength2()))
						{
							hasAlarm = true;
							holder.vendorDescriptionTextView.setVisibility(View.VISIBLE);
							holder.vendorDateTextView.setVisibility(View.VISIBLE);
							holder.alarmImageView.setVisibility(View.VISIBLE);
							holder.vendorDescriptionTextView.setText(data.getGiftalertdesc2());
							holder.vendorDateTextView.setText(Common.FORMAT_TO_SHOW.format(date));
							if (data.getGiftalerttype2().indexOf("Gift") > -1)
							{
								holder.alarmImageView.setImageResource(R.drawable.gift);
							}
							else
							{
								holder.alarmImageView.setImageResource(R.drawable.discount);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				if ((data.getGiftalertdate3() + data.getGiftalerttime3()).length() > 0)
				{
					try
					{
						Date date = Common.FORMAT1.parse(data.getGiftalertdate3() + " " + data.getGiftalerttime3());
						Long p = cCal.getTime().getTime() - date.getTime();
						if (p > 0 && p < getAlarmShowTime(date, data.getGiftalertlength3()))
						{
							hasAlarm = true;
							holder.vendorDescriptionTextView.setVisibility(View.VISIBLE);
							holder.vendorDateTextView.setVisibility(View.VISIBLE);
							holder.alarmImageView.setVisibility(View.VISIBLE);
							holder.vendorDescriptionTextView.setText(data.getGiftalertdesc3());
							holder.vendorDateTextView.setText(Common.FORMAT_TO_SHOW.format(date));
							if (data.getGiftalerttype3().indexOf("Gift") > -1)
							{
								holder.alarmImageView.setImageResource(R.drawable.gift);
							}
							else
							{
								holder.alarmImageView.setImageResource(R.drawable.discount);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				// With no open slot the name goes back to normal weight and the icon is cleared,
				// undoing the bold set above.
				if (!hasAlarm)
				{
					holder.alarmImageView.setImageBitmap(null);
					holder.vendorNameTextView.setTypeface(Typeface.DEFAULT);
				}

			}
			else
			{
				// Without a first alert date the name is shown in normal weight, which also resets
				// a recycled row that was bold.
				holder.vendorNameTextView.setTypeface(Typeface.DEFAULT);
			}

			return convertView;
		}
	}

}
