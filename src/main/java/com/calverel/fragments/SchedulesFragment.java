/*
 * Shows an event schedule fetched as JSON, either as one page per calendar day with arrow buttons
 * or as the user's own picked list. onResume uses the per-venue cached JSON or requests it with
 * Volley; setValues parses it, rebuilds the picked list from the saved IDs, sets alarms, splits
 * the entries into day pages and starts a once-a-minute redraw. Row toggle buttons add and remove
 * picks in two parallel lists, one of IDs and one of entries, kept at matching indexes. onPause
 * saves the ID list, and each row marks the class that is in progress from the current time.
 */
package com.calverel.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calverel.datamodels.ScheduleData;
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

public class SchedulesFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Header text, set to the current page's date, or to "Schedule List" in the picked-list mode.
	 */
	TextView dateTextView;
	private ListView mListView;
	/**
	 * Every parsed entry in server order; the day split assumes that entries of one day sit next
	 * to each other.
	 */
	private ArrayList<ScheduleData> mScheduleDataList;
	/**
	 * Day pages, each a run of neighbouring entries sharing a day of month, indexed by
	 * currentPage.
	 */
	private ArrayList<ArrayList<ScheduleData>> mSubScheduleDataList;
	/**
	 * Kept parallel to mMyScheduleIdsDataList: the same index holds the same entry, so every
	 * insert or remove touches both.
	 */
	private ArrayList<ScheduleData> mMyScheduleDataList;
	/**
	 * Only the IDs are saved; the matching entries are looked up again by initMyScheduleList after
	 * each load.
	 */
	private ArrayList<Integer> mMyScheduleIdsDataList;
	private ItemsAdapter mScheduleListAdapter;
	private LoadingView loadingView;
	/**
	 * Created in setValues, so it stays null until a non-empty schedule has been loaded.
	 */
	private Handler mHandler;
	/**
	 * Seconds between redraws once the first, minute-aligned one has run.
	 */
	private int refreshTime = 60;
	/**
	 * -1 means no page chosen yet; setUpSubScheduleList does not reset it, so a later load keeps
	 * the old page unless a page ending on today's date is found.
	 */
	int currentPage = -1;
	/**
	 * Chooses which list is shown, and is read by the row adapter and by the click handlers.
	 */
	Boolean isMySchedule = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_schedules, container, false);
		loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
		mScheduleDataList = new ArrayList<ScheduleData>();
		mMyScheduleDataList = new ArrayList<ScheduleData>();
		mSubScheduleDataList = new ArrayList<ArrayList<ScheduleData>>();
		mMyScheduleIdsDataList = new ArrayList<Integer>();

		mListView = (ListView) rootView.findViewById(R.id.scheduleListView); // ListView to be updated
		// In day mode the rows hide their own divider view, so the list's 1px divider separates
		// them.
		if (!isMySchedule) {
			mListView.setDividerHeight(1);
		}
		mListView.setOnItemClickListener(this);
		rootView.findViewById(R.id.scheduleList_arrowLeftButton).setOnClickListener(this);
		rootView.findViewById(R.id.scheduleList_arrowRightButton).setOnClickListener(this);
		rootView.findViewById(R.id.scheduleList_scheduleTextView).setOnClickListener(this);
		rootView.findViewById(R.id.scheduleList_myScheduleTextView).setOnClickListener(this);
		dateTextView = (TextView) rootView.findViewById(R.id.scheduleList_dateTextView);

		// The picks are stored as a JSON array of IDs under a per-venue key, for example
		// "[3,9,12]".
		if (commonObj.getStringValue(Common.MYSCHEDULE_IDS + venue_id).length() > 0) {
			Integer IDs[] = new Gson().fromJson(commonObj.getStringValue(Common.MYSCHEDULE_IDS + venue_id), Integer[].class);
			if (IDs != null && IDs.length > 0) {
				mMyScheduleIdsDataList.addAll(Arrays.asList(IDs));
			}
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// An empty pick list is saved as "[]", which onCreateView parses to zero IDs and so skips.
		Integer[] data = mMyScheduleIdsDataList.toArray(new Integer[mMyScheduleIdsDataList.size()]);
		String jsonData = new Gson().toJsonTree(data, Integer[].class).toString();
		commonObj.setStringValue(Common.MYSCHEDULE_IDS + venue_id, jsonData);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The refresh stops with the list it redraws; a new view loads and starts it again.
		if (mHandler != null) {
			mHandler.removeCallbacks(refreshRunnable);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A cached copy always wins, so getData runs only when this venue has nothing cached yet.
		if (commonObj.getStringValue(Common.KEY_SCHEDULE_DATA + venue_id).length() > 0) {
			setValues(commonObj.getStringValue(Common.KEY_SCHEDULE_DATA + venue_id));
		} else {
			getData();
		}

	}

	public void getData() {

		// The request uses the stored Common.ID value, while the cache key uses venue_id.
		String url = Common.BASE_URL + "FetchSchedule?id=" + commonObj.getStringValue(Common.ID);
		Common.LOG(url);

		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						try {
							// The answer must hold FetchScheduleResult.classList; if either key is
							// missing, a JSONException is logged and nothing is cached.
							JSONArray jArrayData = response.getJSONObject("FetchScheduleResult").getJSONArray("classList");

							String jsonData = jArrayData.toString();

							// The class list is cached before it is shown, so the next onResume
							// skips the request. A tab left before the answer came has no view to
							// show it in; its next resume shows the cached copy.
							commonObj.setStringValue(Common.KEY_SCHEDULE_DATA + venue_id, jsonData);
							if (getView() != null) {
								setValues(jsonData);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The loading view is hidden after both success and parse failure, and the
						// error listener hides it too.
						loadingView.hide();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						loadingView.hide();
					}
				});

		jsObjRequest.setRetryPolicy(new FasRetryPolicy());

		// Without a network the request is never queued and the loading view is never shown.
		if (commonObj.isNetworkAvailable()) {
			loadingView.showWithText("Fetching Schedule");
			requestQueue.add(jsObjRequest);
		} else {
			commonObj.showLongToast("Internet not available");
		}

	}

	/**
	 * Parses the JSON and rebuilds everything built from it, in an order that matters:
	 * initMyScheduleList looks entries up by ID, so mScheduleDataList must be filled first.
	 */
	void setValues(String jsonData) {

		mScheduleDataList.clear();

		ScheduleData scheduleData[] = new Gson().fromJson(jsonData, ScheduleData[].class);
		mScheduleDataList.addAll(Arrays.asList(scheduleData));
		// With no saved IDs there is nothing to match, so the picked list is left as it is.
		if (mMyScheduleIdsDataList.size() > 0) {
			initMyScheduleList();
		}
		// An empty schedule makes no pages, sets no alarms and starts no redraw.
		if (mScheduleDataList.size() > 0) {
			if (mActivity.isAlertAllowed) {
				setAlarms();
			}
			setUpSubScheduleList();
			Calendar mCal = Calendar.getInstance();
			int sec = mCal.get(Calendar.SECOND);
			// The chain of an earlier load stops first, so one refresh runs however often the tab
			// resumes.
			if (mHandler != null) {
				mHandler.removeCallbacks(refreshRunnable);
			}
			mHandler = new Handler();
			// The first redraw lands just after the next minute starts: at second 45 the delay is
			// (61 - 45) * 1000 = 16000 ms.
			mHandler.postDelayed(refreshRunnable, (61 - sec) * 1000);
		}
	}

	/**
	 * Each run posts itself again, so the chain goes on until setValues or onDestroyView removes
	 * it.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refresh();
			mHandler.postDelayed(refreshRunnable, refreshTime * 1000);
		}
	};

	void refresh() {

		// Nothing is reloaded; redrawing the rows recomputes the in-progress highlight, which
		// getView takes from the current time.
		mListView.invalidateViews();

	}

	/**
	 * Compares each entry with the next one and closes the current run as a page when their day of
	 * month differs; the last entry always joins the final run. Entries on days 5, 5 and 6 give
	 * the pages [e0, e1] and [e2].
	 */
	void setUpSubScheduleList() {
		mSubScheduleDataList.clear();
		Date startDate = null;
		Date endDate = null;
		Calendar todaysCal = Calendar.getInstance();
		ArrayList<ScheduleData> temp = new ArrayList<ScheduleData>();
		int pageNo = 0;
		for (int i = 0; i < mScheduleDataList.size(); i++) {
			ScheduleData data = mScheduleDataList.get(i);
			// If the next entry fails to parse, endDate keeps its last value; while it is still
			// null, entries are skipped and not added to any page.
			if (i < mScheduleDataList.size() - 1) {
				ScheduleData nextData = mScheduleDataList.get(i + 1);

				try {
					endDate = Common.FORMAT1.parse(nextData.getDat() + " " + nextData.getTim());
				} catch (ParseException e) {
					e.printStackTrace();
				}

				String dateString = data.getDat() + " " + data.getTim();
				try {
					startDate = Common.FORMAT1.parse(dateString);
					if (endDate != null) {
						temp.add(data);

						// Date.getDate is only the day of month, so adjacent entries on the 5th of
						// two different months fall into one page.
						if (startDate.getDate() != endDate.getDate()) {
							mSubScheduleDataList.add(temp);
							temp = new ArrayList<ScheduleData>();

							// Today's page is the one whose closing entry falls on today's day of
							// month.
							if (startDate.getDate() == todaysCal.getTime().getDate()) {
								currentPage = pageNo;
							}
							pageNo++;
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				temp.add(data);
			}
		}
		// When no page matched today, pageNo is the index of the final run, so the last day is
		// shown.
		if (currentPage == -1) {
			currentPage = pageNo;
		}
		// The final run is added here; the caller has checked that the list is not empty, so it
		// holds at least the last entry.
		mSubScheduleDataList.add(temp);

		mScheduleListAdapter = new ItemsAdapter(mActivity, R.id.scheduleListView, mSubScheduleDataList.get(currentPage));
		mListView.setAdapter(mScheduleListAdapter);
		mListView.setOnItemClickListener(this);
		ScheduleData data = mSubScheduleDataList.get(currentPage).get(0);
		String dateString = data.getDat() + " " + data.getTim();
		Date date;
		try {
			date = Common.FORMAT1.parse(dateString);
			dateTextView.setText(Common.FORMAT_TO_SHOW2.format(date));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		// In day mode setListValuesForCurrentDate sets the arrows again for the chosen page.
		getView().findViewById(R.id.scheduleList_arrowLeftButton).setVisibility(View.INVISIBLE);
		Common.LOG("page : " + currentPage);
		if (isMySchedule) {
			setValuesForScheduleList();
		} else {
			setListValuesForCurrentDate();
		}

	}

	/**
	 * An entry's alert is a time of day joined to its date; only alerts still in the future are
	 * set, and any that fail to parse are skipped silently.
	 */
	void setAlarms() {

		Calendar cal = Calendar.getInstance();
		Date d = cal.getTime();
		for (int i = 0; i < mScheduleDataList.size(); i++) {
			ScheduleData data = mScheduleDataList.get(i);
			if (data.getAlert().length() > 0) {
				Date date;
				String dateString;
				dateString = data.getDat() + " " + data.getAlert();
				try {
					date = Common.FORMAT1.parse(dateString);
					if (date.after(d)) {
						Common.LOG("date after: " + dateString);
						myAlarmManager.setAlarm(date.getTime(), "FAS Schedule Alert", data.getName(), data.getId(), Common.ALERT_TYPE_SCHEDULE);
					}
				} catch (ParseException e1) {

				}
			}
		}
	}

	/**
	 * Each row's toggle is tagged with its position + 100, so subtracting 100 gives the index into
	 * the list that is shown.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.isChecked()) {

			ScheduleData data = mSubScheduleDataList.get(currentPage).get((Integer) buttonView.getTag() - 100);

			// Keeps the IDs ascending: with IDs [3, 9], adding 5 gives index 1 and then [3, 5, 9];
			// -1 means append at the end.
			int index = getInsertIndex(data.getId());
			if (index >= 0) {
				mMyScheduleIdsDataList.add(index, data.getId());
				mMyScheduleDataList.add(index, data);

			} else {
				mMyScheduleIdsDataList.add(data.getId());
				mMyScheduleDataList.add(data);
			}

			commonObj.showShortToast("Added!");

		} else {
			// In picked-list mode the adapter is backed by mMyScheduleDataList itself, so
			// notifyDataSetChanged makes the removed row go away.
			if (isMySchedule) {
				ScheduleData data2 = mMyScheduleDataList.get((Integer) buttonView.getTag() - 100);
				int index = getIndex(data2.getId());
				if (index >= 0) {
					mMyScheduleIdsDataList.remove(index);
					mMyScheduleDataList.remove(index);
				}
				mScheduleListAdapter.notifyDataSetChanged();
			} else {
				// In day mode the row stays on the page, so removing the pick needs no redraw.
				ScheduleData data2 = mSubScheduleDataList.get(currentPage).get((Integer) buttonView.getTag() - 100);
				int index = getIndex(data2.getId());
				if (index >= 0) {
					mMyScheduleIdsDataList.remove(index);
					mMyScheduleDataList.remove(index);
				}
			}
		}
	}

	/**
	 * The two tabs only act when they change the mode; the arrows move one page within bounds and
	 * then redraw the day list.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.scheduleList_scheduleTextView) {
			if (isMySchedule) {
				isMySchedule = false;
				getView().findViewById(R.id.scheduleList_scheduleTextView).setBackgroundColor(getResources().getColor(R.color.buttonBackground));
				getView().findViewById(R.id.scheduleList_myScheduleTextView).setBackgroundColor(getResources().getColor(R.color.White));
				((TextView) getView().findViewById(R.id.scheduleList_scheduleTextView)).setTextColor(getResources().getColor(R.color.White));
				((TextView) getView().findViewById(R.id.scheduleList_myScheduleTextView)).setTextColor(getResources().getColor(R.color.Black));
				setListValuesForCurrentDate();
			}
		}
		if (v.getId() == R.id.scheduleList_myScheduleTextView) {
			if (!isMySchedule) {
				isMySchedule = true;
				getView().findViewById(R.id.scheduleList_scheduleTextView).setBackgroundColor(getResources().getColor(R.color.White));
				getView().findViewById(R.id.scheduleList_myScheduleTextView).setBackgroundColor(getResources().getColor(R.color.buttonBackground));
				((TextView) getView().findViewById(R.id.scheduleList_scheduleTextView)).setTextColor(getResources().getColor(R.color.Black));
				((TextView) getView().findViewById(R.id.scheduleList_myScheduleTextView)).setTextColor(getResources().getColor(R.color.White));

				setValuesForScheduleList();
			}
		}
		if (v.getId() == R.id.scheduleList_arrowLeftButton) {
			if (currentPage > 0) {
				currentPage--;
				setListValuesForCurrentDate();
			}
		}
		if (v.getId() == R.id.scheduleList_arrowRightButton) {
			if (currentPage < mSubScheduleDataList.size() - 1) {
				currentPage++;
				setListValuesForCurrentDate();
			}
		}

	}

	/**
	 * The adapter wraps mMyScheduleDataList directly, so changes to it show after a notify; the
	 * arrows are hidden because there are no pages.
	 */
	void setValuesForScheduleList() {
		mScheduleListAdapter = new ItemsAdapter(mActivity, R.id.scheduleListView, mMyScheduleDataList);
		mListView.setAdapter(mScheduleListAdapter);
		mListView.setOnItemClickListener(this);
		getView().findViewById(R.id.scheduleList_arrowRightButton).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.scheduleList_arrowLeftButton).setVisibility(View.INVISIBLE);
		dateTextView.setText("Schedule List");
		// Scrolls to the first pick from the date of the day page that was last shown.
		int scrollToPosition = getScrollToPosition();
		mListView.setSelection(scrollToPosition);
	}

	/**
	 * Does nothing when there are no pages or the current page is empty.
	 */
	void setListValuesForCurrentDate() {

		if (mSubScheduleDataList.size() != 0) {
			if (mSubScheduleDataList.get(currentPage) != null && mSubScheduleDataList.get(currentPage).size() != 0) {
				mScheduleListAdapter = new ItemsAdapter(mActivity, R.id.scheduleListView, mSubScheduleDataList.get(currentPage));
				mListView.setAdapter(mScheduleListAdapter);
				mListView.setOnItemClickListener(this);
				ScheduleData data = mSubScheduleDataList.get(currentPage).get(0);
				String dateString = data.getDat() + " " + data.getTim();
				Date date;
				try {
					date = Common.FORMAT1.parse(dateString);
					dateTextView.setText(Common.FORMAT_TO_SHOW2.format(date));
				} catch (ParseException e1) {
					e1.printStackTrace();
				}

				// Checked in this order, so with a single page the first branch applies.
				if (currentPage == 0) {
					getView().findViewById(R.id.scheduleList_arrowLeftButton).setVisibility(View.INVISIBLE);
					getView().findViewById(R.id.scheduleList_arrowRightButton).setVisibility(View.VISIBLE);
				} else if (currentPage == mSubScheduleDataList.size() - 1) {
					getView().findViewById(R.id.scheduleList_arrowLeftButton).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.scheduleList_arrowRightButton).setVisibility(View.INVISIBLE);
				} else {
					getView().findViewById(R.id.scheduleList_arrowRightButton).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.scheduleList_arrowLeftButton).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		View dividerView, leftView;
		TextView classNameTextView, teacherNameTextView, dateTimeTextView, detailDisclosureTextView;
		ToggleButton myScheduleToggleButton, alarmToggleButton;
	}

	/**
	 * The id passed as textViewResourceId is a list id; because getView is overridden,
	 * ArrayAdapter never inflates anything with it.
	 */
	private class ItemsAdapter extends ArrayAdapter<ScheduleData> {
		ArrayList<ScheduleData> list;
		String eventStartTimeString = "";
		/**
		 * Per-row working values, overwritten on every getView call.
		 */
		long timeDiff, eventLength;

		public ItemsAdapter(Context context, int textViewResourceId, ArrayList<ScheduleData> data) {
			super(context, textViewResourceId, data);
			list = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = new ViewHolder();

			Date previousEventDate = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_schedule_listview, null);

				viewHolder = new ViewHolder();

				viewHolder.dividerView = convertView.findViewById(R.id.dividerView);
				viewHolder.leftView = convertView.findViewById(R.id.classListEventColorView);
				viewHolder.classNameTextView = (TextView) convertView.findViewById(R.id.classNameTextView);
				viewHolder.dateTimeTextView = (TextView) convertView.findViewById(R.id.dateTimeNameTextView);
				viewHolder.teacherNameTextView = (TextView) convertView.findViewById(R.id.teacherNameTextView);
				viewHolder.alarmToggleButton = (ToggleButton) convertView.findViewById(R.id.alarmToggleButton);
				viewHolder.myScheduleToggleButton = (ToggleButton) convertView.findViewById(R.id.scheduleToggleButton);
				viewHolder.detailDisclosureTextView = (TextView) convertView.findViewById(R.id.scheduleList_detailDisclosureTextView);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Detached before setChecked restores a recycled row's state, so that change cannot
			// call onCheckedChanged and alter the pick lists; it is attached again at the end.
			viewHolder.myScheduleToggleButton.setOnCheckedChangeListener(null);
			viewHolder.myScheduleToggleButton.setTag(position + 100);

			if (!isMySchedule) {
				viewHolder.dividerView.setVisibility(View.GONE);
			} else {
				viewHolder.dividerView.setVisibility(View.VISIBLE);
			}
			ScheduleData data = list.get(position);

			// The previous row's start colours the divider: light grey within the same day, black
			// where a new day begins.
			if (position != 0) {

				ScheduleData pData = list.get(position - 1);

				try {
					previousEventDate = Common.FORMAT1.parse(pData.getDat() + " " + pData.getTim());
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}

			// The colour is a hex RGB string with no alpha, so adding 0xFF000000 makes it opaque:
			// "FF8800" becomes 0xFFFF8800.
			viewHolder.leftView.setBackgroundColor(Integer.parseInt(data.getRgb(), 16) + 0xFF000000);
			viewHolder.classNameTextView.setText(data.getName());
			viewHolder.teacherNameTextView.setText(data.getTeacher());
			if (data.getNotespdf() != null && data.getNotespdf().length() > 0) {
				viewHolder.detailDisclosureTextView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.detailDisclosureTextView.setVisibility(View.INVISIBLE);
			}

			if (data.getTim().length() > 0) {

				eventStartTimeString = data.getDat() + " " + data.getTim();
				try {
					Date startDate = Common.FORMAT1.parse(eventStartTimeString);
					// Only the hour and minute of the length are added to the start: 10:00 with a
					// length of 1:30 ends at 11:30, so eventLength is 90 minutes.
					Date lengthDate = Common.FORMAT2.parse(data.getLength());
					if (previousEventDate != null) {
						if (startDate.getDate() == previousEventDate.getDate()) {
							viewHolder.dividerView.setBackgroundColor(getResources().getColor(R.color.LightGrey));
						} else {
							viewHolder.dividerView.setBackgroundColor(getResources().getColor(R.color.Black));
						}
					}
					Calendar todaysCal = Calendar.getInstance();
					Calendar lengthCal = Calendar.getInstance();
					lengthCal.setTime(lengthDate);

					Calendar endCal = Calendar.getInstance();
					endCal.setTime(startDate);
					endCal.add(Calendar.HOUR_OF_DAY, lengthCal.get(Calendar.HOUR_OF_DAY));
					endCal.add(Calendar.MINUTE, lengthCal.get(Calendar.MINUTE));
					timeDiff = todaysCal.getTime().getTime() - startDate.getTime();
					eventLength = endCal.getTime().getTime() - startDate.getTime();

					if (isMySchedule) {

						viewHolder.dateTimeTextView.setText(Common.FORMAT_TO_SHOW_DATE.format(startDate) + ", " + Common.FORMAT_TO_SHOW_TIME.format(startDate) + " - "
								+ Common.FORMAT_TO_SHOW_TIME.format(endCal.getTime()));

					} else {
						viewHolder.dateTimeTextView.setText(Common.FORMAT_TO_SHOW_DATE.format(startDate) + ", " + Common.FORMAT_TO_SHOW_TIME.format(startDate) + " - "
								+ Common.FORMAT_TO_SHOW_TIME.format(endCal.getTime()));
					}

					// The entry is in progress when now is after the start and before the end: at
					// 10:45, timeDiff is 45 minutes, which is below 90, so the row is bold with
					// the set icon.
					if (timeDiff > 0 && timeDiff < eventLength) {
						viewHolder.alarmToggleButton.setBackgroundResource(R.drawable.alarm_clock_set);
						viewHolder.classNameTextView.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						viewHolder.alarmToggleButton.setBackgroundResource(R.drawable.alarm_clock_notset);
						viewHolder.classNameTextView.setTypeface(Typeface.DEFAULT);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// The alarm button needs an alert string of more than one character.
			if (data.getAlert().length() > 1) {
				viewHolder.alarmToggleButton.setVisibility(View.VISIBLE);
			} else {
				viewHolder.alarmToggleButton.setVisibility(View.INVISIBLE);
			}

			// Every row in picked-list mode is a pick; in day mode, contains finds picks because
			// they are the same objects taken from mScheduleDataList.
			if (isMySchedule) {
				viewHolder.myScheduleToggleButton.setChecked(true);
			} else if (mMyScheduleDataList.contains(data)) {
				viewHolder.myScheduleToggleButton.setChecked(true);
			} else {
				viewHolder.myScheduleToggleButton.setChecked(false);
			}

			viewHolder.myScheduleToggleButton.setOnCheckedChangeListener(SchedulesFragment.this);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list shown in "My Schedule" mode is mMyScheduleDataList, otherwise the current day's page
		ScheduleData data = isMySchedule ? mMyScheduleDataList.get(position) : mSubScheduleDataList.get(currentPage).get(position);
		// Rows open a link only when they have a notes link.
		if (data.getNotespdf() != null && data.getNotespdf().length() > 0) {
			mActivity.openLink(data.getNotespdf(), data.getNotespw());
		}
	}

	/**
	 * Returns the index of the first stored ID that is greater than id, or -1 to append.
	 */
	public int getInsertIndex(int id) {

		for (int i = 0; i < mMyScheduleIdsDataList.size(); i++) {
			int id2 = mMyScheduleIdsDataList.get(i);
			if (id2 > id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Linear search for id; because the lists are parallel, the index found is also valid in
	 * mMyScheduleDataList.
	 */
	public int getIndex(int id) {

		for (int i = 0; i < mMyScheduleIdsDataList.size(); i++) {
			int id2 = mMyScheduleIdsDataList.get(i);
			if (id2 == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first entry with this ID, or null if the schedule no longer has it.
	 */
	public ScheduleData getDataForId(int id) {

		for (int i = 0; i < mScheduleDataList.size(); i++) {
			ScheduleData data = mScheduleDataList.get(i);
			if (data.getId() == id) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Compares the raw date strings, ignoring case, and returns the first pick whose date matches
	 * the current page's first entry, or 0 if none matches.
	 */
	public int getScrollToPosition() {

		if (mSubScheduleDataList.size() == 0) {
			return 0;
		}

		ScheduleData scheduleDateData = mSubScheduleDataList.get(currentPage).get(0);
		int position = 0;
		for (int i = 0; i < mMyScheduleDataList.size(); i++) {
			ScheduleData data = mMyScheduleDataList.get(i);
			if (scheduleDateData.getDat().equalsIgnoreCase(data.getDat())) {
				position = i;
				break;
			}
		}

		Common.LOG("scrollToPosition: " + position);

		return position;
	}

	/**
	 * Walks from the end so that removing an ID does not shift the ones not yet visited, and
	 * inserting at 0 keeps the ID order. IDs [4, 8, 15] with 8 missing leave [4, 15] and [e4,
	 * e15].
	 */
	void initMyScheduleList() {
		mMyScheduleDataList.clear();

		for (int i = mMyScheduleIdsDataList.size() - 1; i >= 0; i--) {
			int id = mMyScheduleIdsDataList.get(i);
			ScheduleData data = getDataForId(id);
			if (data != null) {
				mMyScheduleDataList.add(0, data);
			} else {
				mMyScheduleIdsDataList.remove(i);
			}
		}
	}

}
