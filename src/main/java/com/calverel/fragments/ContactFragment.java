/*
 * Shows a contact form whose text fields and alert checkboxes are filled from values kept by
 * commonObj, and sends the profile to the server as a GET request with URL-encoded query values.
 * The save button sends the request and stores the trimmed fields locally, and the feedback button
 * opens an email. Checking the auction box starts the bidding flow: isValidate must pass, a dialog
 * asks the scanner listener for a badge scan, and finishedScanningQRCode stores the code and
 * checks it with the server through saveAuctionCode. hasAskedForCodeScan ties each scan result to
 * a request from this fragment, and auctionCodeSetting keeps the box, the stored flag and the
 * stored code in step.
 */
package com.calverel.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calverel.eventguide.R;
import com.calverel.helperclasses.Common;
import com.calverel.helperclasses.FasRetryPolicy;
import com.calverel.helperclasses.LoadingView;
import com.calverel.interfaces.QRCodeScannerListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ContactFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Keys under which commonObj stores the saved flag and the four contact fields. onCreateView
     * reads them back into the form and onClick writes them.
     */
    public static String TAG_CONTACT_SAVED="ContactSaved",TAG_FIRST_NAME="ContactFirstName", TAG_LAST_NAME="ContactLastName",
            TAG_PHONE="ContactPhone", TAG_EMAIL="ContactEmail";
    private LoadingView loadingView;

    /**
     * Stays null until setQRCodeScannerListener is called; while it is null, the dialog's Ok
     * button starts no scan.
     */
    private QRCodeScannerListener mCodeScannerListener;

    /**
     * Set only when this fragment asks for a scan, and cleared when the result arrives, so
     * finishedScanningQRCode ignores scans it did not request.
     */
    private boolean hasAskedForCodeScan = false;
    /**
     * Kept so that onClick, isValidate and the save methods can read the form fields after
     * onCreateView returns.
     */
    View view;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public ContactFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_contact, container, false);
        loadingView = (LoadingView)view.findViewById(R.id.loadingView);

        ((EditText)view.findViewById(R.id.contact_firstNameEditText)).setText(commonObj.getStringValue(TAG_FIRST_NAME));
        ((EditText)view.findViewById(R.id.contact_lastNameEditText)).setText(commonObj.getStringValue(TAG_LAST_NAME));
        ((EditText)view.findViewById(R.id.contact_emailEditText)).setText(commonObj.getStringValue(TAG_EMAIL));
        ((EditText)view.findViewById(R.id.contact_phoneEditText)).setText(commonObj.getStringValue(TAG_PHONE));

        // Both buttons share onClick, which tells them apart by view id.
        view.findViewById(R.id.contact_saveButton).setOnClickListener(this);
        view.findViewById(R.id.contact_feedbackButton).setOnClickListener(this);
        ((CheckBox)view.findViewById(R.id.contact_scheduleCheckBox)).
                setOnCheckedChangeListener(this);
        ((CheckBox)view.findViewById(R.id.contact_vendorCheckBox)).
                setOnCheckedChangeListener(this);
        ((CheckBox)view.findViewById(R.id.contact_raffleCheckBox)).
                setOnCheckedChangeListener(this);
        ((CheckBox)view.findViewById(R.id.contact_auctionCheckBox)).
                setOnCheckedChangeListener(this);

        ((CheckBox)view.findViewById(R.id.contact_scheduleCheckBox)).
                setChecked(commonObj.getBooleanValue(getResources().getString(R.string.key_scheduleAlert)));
        ((CheckBox)view.findViewById(R.id.contact_vendorCheckBox)).
                setChecked(commonObj.getBooleanValue(getResources().getString(R.string.key_vendorAlert)));
        ((CheckBox)view.findViewById(R.id.contact_raffleCheckBox)).
                setChecked(commonObj.getBooleanValue(getResources().getString(R.string.key_Raffle)));
        ((CheckBox)view.findViewById(R.id.contact_auctionCheckBox)).
                setChecked(commonObj.getBooleanValue(getResources().getString(R.string.key_Auction)));

        // The listeners are attached before the boxes are restored, so any box whose state changes
        // here runs onCheckedChanged, which writes the same stored value back. For the auction
        // box, a stored true skips that branch entirely.
        return view;
    }

    public void setQRCodeScannerListener(QRCodeScannerListener mCodeScannerListener) {
        this.mCodeScannerListener = mCodeScannerListener;
    }

    @Override
    public void onClick(View view) {
        if(view.getId()== R.id.contact_feedbackButton){
            // Any click that is not the feedback button is treated as the save button.
            commonObj.sendEmail("sales@vendor.example","Feedback","");
        }
        else {
            // The request only reads the form, so the fields below are stored locally whether or
            // not it is sent or succeeds. No isValidate check is made on this path.
            saveData();
            // The parameter named view is the clicked button, so this.view is needed to reach the
            // form.
            commonObj.setStringValue(TAG_FIRST_NAME,((EditText)this.view.findViewById(R.id.contact_firstNameEditText)).getText().toString().trim());
            commonObj.setStringValue(TAG_LAST_NAME,((EditText)this.view.findViewById(R.id.contact_lastNameEditText)).getText().toString().trim());
            commonObj.setStringValue(TAG_EMAIL,((EditText)this.view.findViewById(R.id.contact_emailEditText)).getText().toString().trim());
            commonObj.setStringValue(TAG_PHONE,((EditText)this.view.findViewById(R.id.contact_phoneEditText)).getText().toString().trim());
        }
    }

    /**
     * Checks first name, last name and email in that order, and stops at the first one that is
     * empty after trimming, so only one toast is shown. Phone is optional. For example, with a
     * blank first name it shows "Please enter first name!" and returns false.
     */
    Boolean isValidate(){
        if(((EditText)view.findViewById(R.id.contact_firstNameEditText)).getText().toString().trim().length()==0){
            commonObj.showLongToast("Please enter first name!");
            return false;
        }
        if(((EditText)view.findViewById(R.id.contact_lastNameEditText)).getText().toString().trim().length()==0){
            commonObj.showLongToast("Please enter last name!");
            return false;
        }
        if(((EditText)view.findViewById(R.id.contact_emailEditText)).getText().toString().trim().length()==0){
            commonObj.showLongToast("Please enter email address!");
            return false;
        }
        return true;
    }

    // URL-encodes a query parameter value so user input cannot alter the request.
    static String encode(String value) {
        // A null value is passed through rather than encoded.
        if (value == null) {
            return null;
        }
        try {
            // Spaces become '+' and reserved characters are percent-escaped, so "Ann Lee & Co"
            // becomes "Ann+Lee+%26+Co". UTF-8 is a charset every Java platform must support, so
            // the catch below returns the raw value only in theory.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public void saveData() {
        // Runs before getUniqueCode is read for the machineid parameter.
        commonObj.checkUniqueCode();
        StringBuilder builder=new StringBuilder(Common.BASE_URL +"egSaveProfile?");
        // The venue and machine id are appended as stored, without encode.
        builder.append("venue=" + commonObj.getStringValue(Common.ID));
        builder.append("&machineid=" +  commonObj.getUniqueCode());
        builder.append("&first=" + encode(((EditText) view.findViewById(R.id.contact_firstNameEditText)).getText().toString().trim()));
        builder.append("&last=" + encode(((EditText) view.findViewById(R.id.contact_lastNameEditText)).getText().toString().trim()));
        builder.append("&phone=" + encode(((EditText) view.findViewById(R.id.contact_phoneEditText)).getText().toString().trim()));
        builder.append("&email=" + encode(((EditText) view.findViewById(R.id.contact_emailEditText)).getText().toString().trim()));
        // Only the schedule, vendor and raffle flags are sent; the auction state goes through
        // saveAuctionCode instead.
        builder.append("&scheduleflag=" + (((CheckBox) view.findViewById(R.id.contact_scheduleCheckBox)).isChecked()?"true":"false"));
        builder.append("&vendorflag=" + (((CheckBox) view.findViewById(R.id.contact_vendorCheckBox)).isChecked()?"true":"false"));
        builder.append("&raffleshareemail=" + (((CheckBox) view.findViewById(R.id.contact_raffleCheckBox)).isChecked()?"true":"false"));
        builder.append("&devicetype=Android");
        try {
            // If the package lookup fails, the version parameter is simply left out.
            builder.append("&version=" + mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Common.LOG(builder.toString());
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a result of "true", in any letter case, shows the success alert and
                    // sets TAG_CONTACT_SAVED. Any other value shows nothing. A missing key throws
                    // a JSONException, which is caught so the loader is still hidden.
                    if(response.getString("egSaveProfileResult").equalsIgnoreCase("true")){
                        commonObj.showAlertDialog(Common.ALERT_HEADING,"Contact Saved Sucessfully.");
                        commonObj.setBooleanValue(TAG_CONTACT_SAVED,true);
                    }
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
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Could not Save data, Please check your internet connection.");
            }
        });

// Add the request to the RequestQueue.

        jsObjectRequest.setRetryPolicy(new FasRetryPolicy());
        // Without a network the request is never queued, so the loader is not shown and neither
        // listener runs.
        if (commonObj.isNetworkAvailable()) {
            loadingView.showWithText("Saving data...");
            requestQueue.add(jsObjectRequest);
        } else {
            commonObj.showLongToast("Internet not available");
        }
    }

    /**
     * Asks the server to accept the scanned badge. The badge value is read from storage, where
     * finishedScanningQRCode has just placed it through auctionCodeSetting. A reply other than
     * "true", or a network error, turns bidding back off and clears the stored code.
     */
    public void saveAuctionCode() {
        commonObj.checkUniqueCode();
        StringBuilder builder=new StringBuilder(Common.BASE_URL +"egBadgeOK?");
        builder.append("venue=" + commonObj.getStringValue(Common.ID));
        builder.append("&machineid=" +  commonObj.getUniqueCode());
        builder.append("&first=" + encode(((EditText) view.findViewById(R.id.contact_firstNameEditText)).getText().toString().trim()));
        builder.append("&last=" + encode(((EditText) view.findViewById(R.id.contact_lastNameEditText)).getText().toString().trim()));
        // Reads the stored code rather than a parameter, so it must be written before this method
        // is called.
        builder.append("&badge=" + encode(commonObj.getStringValue(getString(R.string.key_Auction_Code))));
        Common.LOG(builder.toString());
         JsonObjectRequest jsObjectRequest = new JsonObjectRequest(Request.Method.GET, builder.toString(), new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getString("egBadgeOKResult").equalsIgnoreCase("true")) {
                        commonObj.showAlertDialog(Common.ALERT_HEADING, "Bidding Enabled - Thank You");
                    } else {
                        commonObj.showAlertDialog(Common.ALERT_HEADING, "Could not validate, not ok to bid.");
                        // Unchecks the box and clears both stored values, so the user has to scan
                        // again.
                        auctionCodeSetting(false,"");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loadingView.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                auctionCodeSetting(false,"");
                 loadingView.hide();
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Could not validate, not ok to bid.");
            }
        });

// Add the request to the RequestQueue.

        jsObjectRequest.setRetryPolicy(new FasRetryPolicy());
        if (commonObj.isNetworkAvailable()) {
            loadingView.showWithText("Checking badge...");
            requestQueue.add(jsObjectRequest);
        } else {
            commonObj.showLongToast("Internet not available");
        }
    }

    /**
     * Explains the badge requirement and offers two ways out. Ok hands off to the scanner and
     * marks the scan as requested. Cancel turns bidding off, which also unchecks the box the user
     * just ticked.
     */
    private void showAlertForAuction(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(Common.ALERT_HEADING);
        alertDialog.setMessage("In order to bid at this event, you need to be registered. "+
                "Please scan your badge at the next screen to enable bidding.");
        alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                if (mCodeScannerListener != null) {
                    hasAskedForCodeScan = true;
                    mCodeScannerListener.startScanningQRCodeWithTitle("Scan Event Badge to Activate Bidding");
                }
            }
        });

        alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               auctionCodeSetting(false,"");
            }
        });
        alertDialog.create().show();
    }

    void showScanScreen(){

    }

    /**
     * Turns bidding on or off and stores the code, which becomes empty when off.
     */
    void auctionCodeSetting(boolean isOn, String code){
        // A badge check answered after the tab was left finds no box, and the keys are then read
        // through the activity.
        if (getView() != null) {
            ((CheckBox) getView().findViewById(R.id.contact_auctionCheckBox)).setChecked(isOn);
        }
        // The box is set before this flag is written, so the onCheckedChanged it triggers still
        // sees the old flag. When turning off from a stored false, that callback calls this method
        // again once, and the inner setChecked causes no further callback. When the stored flag is
        // true, the callback does nothing.
        commonObj.setBooleanValue(mActivity.getString(R.string.key_Auction), isOn);
        if(!isOn){
            commonObj.setStringValue(mActivity.getString(R.string.key_Auction_Code), "");
        }
        else {
            commonObj.setStringValue(mActivity.getString(R.string.key_Auction_Code), code);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Each of the first three boxes mirrors its checked state straight into its stored key.
        if (compoundButton.getId() == R.id.contact_scheduleCheckBox) {
            commonObj.setBooleanValue(getResources().getString(R.string.key_scheduleAlert), isChecked);
        }
        if (compoundButton.getId() == R.id.contact_vendorCheckBox) {
            commonObj.setBooleanValue(getResources().getString(R.string.key_vendorAlert), isChecked);
        }
        if (compoundButton.getId() == R.id.contact_raffleCheckBox) {
            commonObj.setBooleanValue(getResources().getString(R.string.key_Raffle), isChecked);
        }
        if (compoundButton.getId() == R.id.contact_auctionCheckBox) {
            // Once the stored auction flag is true, toggling the box changes nothing stored;
            // bidding is only turned off through auctionCodeSetting.
            if (!commonObj.getBooleanValue(getResources().getString(R.string.key_Auction))) {
                // Checking a box with a valid form opens the dialog. Unchecking it, or a failed
                // isValidate that has already shown its toast, turns bidding off, which unchecks
                // the box again.
                if(isChecked&&isValidate()){
                    showAlertForAuction();
                }
                else {
                    auctionCodeSetting(false,"");
                }
            }
        }
    }

    @Override
    public void finishedScanningQRCode(String code){
        super.finishedScanningQRCode(code);
        if (hasAskedForCodeScan) {
            // Cleared first, so a second result for the same request is ignored.
            hasAskedForCodeScan = false;
            if (code.length() == 0) {
                auctionCodeSetting(false,"");
                commonObj.showAlertDialog(Common.ALERT_HEADING, "Please scan code.");
            } else {
                // The code has to be stored before saveAuctionCode runs, because that method reads
                // the badge from storage.
                auctionCodeSetting(true,code);
                saveAuctionCode();
            }
        }
    }
}
