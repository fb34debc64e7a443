/*
 * Shared helpers built around one Activity: the constructor reads the screen size once, and later
 * calls scale design coordinates against it, read and write default shared preferences, show
 * toasts and dialogs, move the soft keyboard and open an email chooser. Static fields hold
 * preference keys, extra names, date formats and the logging switch used across the app.
 * getUniqueCode calls checkUniqueCode first, which creates and saves the install code when none is
 * stored, so later calls return that same stored value.
 */
package com.calverel.helperclasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public class Common {

	/**
	 * LOG writes only while this is true.
	 */
	public static boolean debug = true;
	/**
	 * Timeout in milliseconds that FasRetryPolicy's no-argument constructor hands to Volley.
	 */
	public static int MY_SOCKET_TIMEOUT_MS = 10000;
	public static String TAG = "FAS Planner";
	public static String ALERT_HEADING = "Fas Event Guide";
	public static String NO_INTERNET_MESSAGE = "No Internet Connectivity";
	public static String NOT_AVAILABLE = "N/A";
	public static String NOTIFICATION = "throughNotification";
	public static String BASE_URL = "http://api.service.example/restful/RestServiceImpl.svc/json/";
	public static String ALERT_TYPE_VENDOR = "alert_type_vendor";
	public static String ALERT_TYPE_SCHEDULE = "alert_type_schedule";
	public static String ALERT_TYPE = "alert_type";
	public static String TITLE = "title";
	public static String KEY_SCHEDULE_DATA = "ScheduleData";
	public static String KEY_AUCTION_LIST = "AuctionList";
	public static String KEY_MORE_INFO_DATA = "MoreInfoData";
	public static String KEY_VENUE_DATA = "VenueData";
	public static String KEY_VENDOR_DATA = "VendorData";
	public static String MYSCHEDULE_IDS = "MyScheduleIds";
	public static String RATING_LAST_CHECK_DATE = "LastDate";
	public static String RATING_COUNT_REMAINING = "Remaining";
	public static String MYRAFFLES_IDS = "MyRaffles";
	/**
	 * Preference key under which checkUniqueCode saves the generated install code.
	 */
	public static String UNIQUE_CODE = "UniqueCode";
	// Message Constants
	public static String FOUND = "Found";
	public static String ID = "id";
	public static String MSG = "msg";
	public static String DETAIL = "detail";
	public static String FIRST_TIME = "FirstTime";
	public static String START_DATE = "StartDay";
	public static String END_DATE = "EndDate";
	public static String CODE = "code";
	public static String TITLE_FOR_WEBVIEW = "titleWebview";
	public static String WEBSITE_FOR_WEBVIEW = "weblink";

	/**
	 * Every format is fixed to Locale.US, so day names, month names and AM/PM markers stay English
	 * whatever the device language; FORMAT_TO_SHOW_TIME, for example, renders a quarter past two
	 * in the afternoon as "02:15PM".
	 */
	public static SimpleDateFormat FORMAT1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	public static SimpleDateFormat FORMAT1_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static SimpleDateFormat FORMAT2 = new SimpleDateFormat("HH:mm", Locale.US);
	public static SimpleDateFormat FORMAT3 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	public static SimpleDateFormat FORMAT_TO_SHOW = new SimpleDateFormat("MM/dd/yyyy hh:mmaa", Locale.US);
	public static SimpleDateFormat FORMAT_TO_SHOW_DATE = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	public static SimpleDateFormat FORMAT_TO_SHOW_TIME = new SimpleDateFormat("hh:mmaa", Locale.US);
	public static SimpleDateFormat FORMAT_TO_SHOW2 = new SimpleDateFormat("EEEE, d LLLL yyyy", Locale.US);
	/**
	 * Parsing expects seconds and a space before the marker, as in "02:15:09 PM".
	 */
	public static SimpleDateFormat FORMAT_TO_PARSE = new SimpleDateFormat(
			"MM/dd/yyyy hh:mm:ss aa", Locale.US);
	
	public static final String BASE64_PUBLIC_KEY = "";

	/**
	 * Needed by the resource, system service, toast, dialog and activity launch helpers below.
	 */
	private Context mcontext;
	/**
	 * Screen size divided by a 1024 by 768 design size, set once in the constructor.
	 */
	float heightRatio,widthRatio;
	float displayWidthPx;
	float displayHeightPx;
	private SharedPreferences.Editor editor;

	private SharedPreferences settings;
	
	private static String FILENAME = "FasPlanner";
	
	/**
	 * The context must be an Activity, or the cast below throws ClassCastException; settings and
	 * editor are fetched once and reused by every preference helper.
	 */
	public Common(Context mcontext) {
		settings = PreferenceManager.getDefaultSharedPreferences(mcontext);
		editor = settings.edit();
		this.mcontext = mcontext;
		Display display = ((Activity) mcontext).getWindowManager()
				.getDefaultDisplay();
		displayWidthPx = display.getWidth();
		displayHeightPx = display.getHeight();
		// For a 1280 by 960 screen, both ratios come out as 1.25.
		widthRatio = displayWidthPx / 1024;
		heightRatio = displayHeightPx / 768;
	}
	
	public float getDisplayWidthPx() {
		return displayWidthPx;
	}

	public float getDisplayHeightPx() {
		return displayHeightPx;
	}


	/**
	 * Rounds to the nearest whole pixel: with widthRatio 1.25, a design value of 100 becomes 125.
	 */
	public int resizedX(float xvalue) {
		return Math.round((xvalue * widthRatio));
	}

	public int resizedY(float yvalue) {
		return Math.round((yvalue * heightRatio));
	}

	public int resizedAspectRatioY(float xvalue) {
		return Math.round((xvalue * widthRatio));
	}

	public int resizedAspectRatioX(float yvalue) {
		return Math.round((yvalue * heightRatio));
	}

	// SHARED PREFERENCES METHOD AND GETTERS

	public void setStringValue(String key, String value) {
		editor.putString(key, value);
		// commit writes before returning, so a read straight after sees the new value.
		editor.commit();
	}

	public void setIntValue(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}


	public void setBooleanValue(String key, Boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public String getStringValue(String key) {
		// A missing key yields "", which is what checkUniqueCode treats as no code yet.
		return settings.getString(key, "");
	}

	public int getIntValue(String key) {
		// A missing key yields -1, so a stored -1 looks the same as no value.
		return settings.getInt(key, -1);
	}


	public Boolean getBooleanValue(String key) {
		return settings.getBoolean(key, false);
	}

	public void checkUniqueCode() {
		// An empty stored string counts as missing too, so a fresh code is generated and saved in
		// that case as well.
		if (getStringValue(UNIQUE_CODE).equalsIgnoreCase("")) {
			String generatedUniqueCode = generateUniqueCode();
			setStringValue(UNIQUE_CODE, generatedUniqueCode);
		}
	}
	
	public String getUniqueCode(){
		checkUniqueCode();
		return getStringValue(UNIQUE_CODE);
	}

	// Generate unique Code

	public String generateUniqueCode() {
		// Because the chain starts with the string "AND", each term appends one digit (a length
		// modulo 10) rather than being added: twelve digits follow "AND", e.g. a BRAND of "google"
		// contributes 6.
		String m_szDevIDShort = "AND" + Build.BRAND.length() % 10

		+ Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10

		+ Build.DISPLAY.length() % 10 + Build.HOST.length() % 10

		+ Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
		+ Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10
		+ Build.TAGS.length() % 10 + Build.TYPE.length() % 10
		+ Build.USER.length() % 10;

		// Devices of one model give the same digits, so a random part, stored once per install
		// by checkUniqueCode, tells them apart.
		return m_szDevIDShort + UUID.randomUUID();
	}
	
	// Customised log method
	public static void LOG(String msg){
		if(debug)
		Log.d(TAG, msg);
	}
	
	
	// Converting dp to pixels
	public float convertDpToPixel(float dp){
	    Resources resources =  mcontext.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // 160 dpi is the baseline density: at 480 dpi the factor is 3, so 10 dp becomes 30 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	// Convert pixels to dp
	public float convertPixelsToDp(float px){
	    Resources resources = mcontext.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	
	//Method to check internet connectivity

		public boolean isNetworkAvailable() {
			ConnectivityManager connectivityManager = (ConnectivityManager) mcontext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// True whenever the system reports an active network; no request is made to check that
			// a server can be reached.
			if (connectivityManager.getActiveNetworkInfo() != null)
				return true;
			else
				return false;
		}

	// Show Toast method
		public void showShortToast(String msg){
			Toast.makeText(mcontext, msg, Toast.LENGTH_SHORT).show();
		}
		
		public void showToast(String msg, int duration) {
			Toast.makeText(mcontext, msg, duration).show();
		}
		
		// Show Toast method
		public void showLongToast(String msg){
			Toast.makeText(mcontext, msg, Toast.LENGTH_LONG).show();
		}
		
		// Show Toast method
		public void showShortToast(int resid){
			// getString throws Resources.NotFoundException if the id is unknown.
			Toast.makeText(mcontext, getStringFromResource(resid), Toast.LENGTH_SHORT).show();
		}
		
		// Show Toast method
				public void showLongToast(int resid){
					Toast.makeText(mcontext, getStringFromResource(resid), Toast.LENGTH_LONG).show();
				}
				
				public String getStringFromResource(int res){
					return mcontext.getResources().getString(res);
				}
		
		// Show Alert method
		
		public void showAlertDialog(String title, String msg){
			
			// Any exception while building or showing the dialog, for example once the activity's
			// window is gone, is logged with the title and message instead of being thrown to the
			// caller.
			try{
				AlertDialog alertDialog = new AlertDialog.Builder(mcontext).create();
				 
		        // Setting Dialog Title
		        alertDialog.setTitle(title);
		        alertDialog.setMessage(msg);
		        // The only button just closes the dialog; nothing is reported back to the caller.
		        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

					
				});
		        
		        alertDialog.show();
			}catch(Exception e){
				LOG("Not able to show alert dialog \n Title: "+title+" : Message: "+msg);
				e.printStackTrace();
			}
		}
		
		//  Method to hide keyboard
		
		public void hideKeyboard(EditText editText){
			 ((InputMethodManager) mcontext.getSystemService(Context.INPUT_METHOD_SERVICE))
			          .hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}

		//  Method to show keyboard
		
		public void showKeyboard(EditText editText){
			 ((InputMethodManager)mcontext.getSystemService(Context.INPUT_METHOD_SERVICE))
			          .showSoftInput(editText, 0);
		}

//Send email

		public void sendEmail(String email, String subject, String body){
			// ACTION_SEND with text/plain and the address as a one-element EXTRA_EMAIL array; the
			// chooser lets the user pick which app sends it.
			Intent Email = new Intent(Intent.ACTION_SEND);
		    Email.setType("text/plain");
		    Email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
		    Email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		    Email.putExtra(android.content.Intent.EXTRA_TEXT, body);
		    mcontext.startActivity(Intent.createChooser(Email, "Send mail..."));
		}
}
