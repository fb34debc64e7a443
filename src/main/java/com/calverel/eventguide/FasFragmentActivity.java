package com.calverel.eventguide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.calverel.fragments.AuctionListFragment;
import com.calverel.fragments.BaseFragment;
import com.calverel.fragments.ContactFragment;
import com.calverel.fragments.MoreInfoFragment;
import com.calverel.fragments.SchedulesFragment;
import com.calverel.fragments.VendorsFragment;
import com.calverel.interfaces.QRCodeScannerListener;

import java.nio.charset.Charset;

/**
 * The event screen: a row of tab buttons swaps the five fragments in one container, Schedule
 * first. It runs the barcode scanner app for ContactFragment and VendorsFragment and hands NFC tags
 * to VendorsFragment.
 */
public class FasFragmentActivity extends AppCompatActivity implements QRCodeScannerListener, View.OnClickListener {

	private static final int SCAN_REQUEST = 1;
	public boolean isAlertAllowed = true;
	private String scanResult = "";
	private String pendingNFCData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fas_fragment);
		findViewById(R.id.tab_schedule).setOnClickListener(this);
		findViewById(R.id.tab_vendors).setOnClickListener(this);
		findViewById(R.id.tab_auction).setOnClickListener(this);
		findViewById(R.id.tab_moreInfo).setOnClickListener(this);
		findViewById(R.id.tab_contact).setOnClickListener(this);
		if (savedInstanceState == null) {
			showTab(R.id.tab_schedule);
		}
		readNFCIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		readNFCIntent(intent);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Also reached for fragments restored after a restart, so the scanner is always handed on.
		if (fragment instanceof ContactFragment) {
			((ContactFragment) fragment).setQRCodeScannerListener(this);
		}
		if (fragment instanceof VendorsFragment) {
			((VendorsFragment) fragment).setQRCodeScannerListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		showTab(view.getId());
	}

	private void showTab(int tabId) {
		Fragment fragment;
		if (tabId == R.id.tab_vendors) {
			fragment = new VendorsFragment();
		} else if (tabId == R.id.tab_auction) {
			fragment = new AuctionListFragment();
		} else if (tabId == R.id.tab_moreInfo) {
			fragment = new MoreInfoFragment();
		} else if (tabId == R.id.tab_contact) {
			fragment = new ContactFragment();
		} else {
			fragment = new SchedulesFragment();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
	}

	/**
	 * Keeps the text record of an NDEF tag and opens the Vendors tab; the text reaches the
	 * fragment once it has resumed with its list.
	 */
	private void readNFCIntent(Intent intent) {
		if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			return;
		}
		Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (messages == null || messages.length == 0) {
			return;
		}
		// A text record's payload is a status byte (bit 7: UTF-16, bits 0 to 5: length of the
		// language code), the language code and then the text.
		byte[] payload = ((NdefMessage) messages[0]).getRecords()[0].getPayload();
		int languageLength = payload[0] & 0x3F;
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		pendingNFCData = new String(payload, languageLength + 1, payload.length - languageLength - 1, charset);
		showTab(R.id.tab_vendors);
		getSupportFragmentManager().executePendingTransactions();
		// A new intent can reach a screen that is already resumed.
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
			handOnNFCData();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		handOnNFCData();
	}

	private void handOnNFCData() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (pendingNFCData != null && fragment instanceof VendorsFragment) {
			((VendorsFragment) fragment).foundNFCData(pendingNFCData);
			pendingNFCData = null;
		}
	}

	/**
	 * Opens the notes link in a browser; a password is shown first, and its OK opens the link.
	 */
	public void openLink(final String url, String password) {
		if (password == null || password.length() == 0) {
			openUrl(url);
			return;
		}
		new AlertDialog.Builder(this).setTitle("Password").setMessage(password)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openUrl(url);
					}
				}).show();
	}

	private void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.indexOf("http") >= 0 ? url : "http://" + url)));
	}

	private Intent scanIntent() {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		return intent;
	}

	@Override
	public void startScanningQRCode() {
		startActivityForResult(scanIntent(), SCAN_REQUEST);
	}

	@Override
	public void startScanningQRCodeWithTitle(String confirmationTitle) {
		startActivityForResult(scanIntent().putExtra("PROMPT_MESSAGE", confirmationTitle), SCAN_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SCAN_REQUEST) {
			// A cancelled scan hands on "" to the fragment.
			scanResult = resultCode == RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : "";
			finishedScanningQRCode();
		}
	}

	@Override
	public void finishedScanningQRCode() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (fragment instanceof BaseFragment) {
			((BaseFragment) fragment).finishedScanningQRCode(scanResult);
		}
	}
}
