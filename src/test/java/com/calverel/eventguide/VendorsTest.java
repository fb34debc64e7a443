/*
 * Drives the Vendors tab against the loopback EventServer. The tests cover row icons and bold
 * face, the product-page link, both sorts, the one-minute refresh, and late-answer caching. The
 * remaining tests follow raffle entry by barcode scan and by NFC tag from the preconditions (a
 * saved profile, the raffle setting, a matching code) through the upload to egSaveRaffle.
 * EventServer records each accepted entry in raffleEntries and, on the next FetchVendors, reports
 * isscanned "True" for that vendor. When the server or the network refuses an upload, a scanned
 * ticket is rolled back, while a starred NFC mark stays.
 */
package com.calverel.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calverel.fragments.ContactFragment;
import com.calverel.helperclasses.Common;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class VendorsTest extends HostTest {

	/**
	 * Set by openVendors and read by names and tapRaffle, so openVendors must run first.
	 */
	ListView list;

	ListView openVendors() throws Exception {
		serve();
		FasFragmentActivity event = openEventScreen();
		tab(event, R.id.tab_vendors);
		list = event.findViewById(R.id.vendorsListView);
		// The test waits until all three served vendors are in the adapter.
		waitFor(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(row(list, i), R.id.vendor_nameTextView));
		}
		return names;
	}

	static int image(View row, int id) {
		// Gives the resource id the row's drawable was made from, so icons can be compared as
		// R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Saves a completed contact profile for Ann Van Lee. The raffle flag goes under key_Raffle,
	 * and NFC entry needs it set to true.
	 */
	static void profile(boolean raffleSetting) {
		String raffleKey = RuntimeEnvironment.getApplication().getString(R.string.key_Raffle);
		prefs().edit().putBoolean(ContactFragment.TAG_CONTACT_SAVED, true).putString(ContactFragment.TAG_FIRST_NAME, "Ann")
				.putString(ContactFragment.TAG_LAST_NAME, "Van Lee").putBoolean(raffleKey, raffleSetting).commit();
	}

	@Test
	public void listsBoothProductsStarAndRunningGiftOpensProductPageAndSorts() throws Exception {
		openVendors();
		View zeta = row(list, 0);
		assertEquals("A1", text(zeta, R.id.vendor_boothTextView));
		assertEquals("Threads", text(zeta, R.id.vendor_productTextView));
		// The grey star means the vendor has not been NFC scanned. The gift icon and bold name
		// mean one of its gift alerts is running now.
		assertEquals(R.drawable.ic_star_grey, image(zeta, R.id.vendor_nfcScannedImageView));
		assertEquals("Free thimble", text(zeta, R.id.vendor_descriptionTextView));
		assertEquals(R.drawable.gift, image(zeta, R.id.vendor_alarmImageView));
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) zeta.findViewById(R.id.vendor_nameTextView)).getTypeface());
		// Beta's alert ran yesterday: no alert shows now.
		View beta = row(list, 1);
		assertEquals(View.GONE, beta.findViewById(R.id.vendor_nfcScannedImageView).getVisibility());
		assertEquals(View.GONE, beta.findViewById(R.id.vendor_alarmImageView).getVisibility());
		assertEquals(Typeface.DEFAULT, ((TextView) beta.findViewById(R.id.vendor_nameTextView)).getTypeface());

		// Tapping a row opens that vendor's product page in a browser.
		list.performItemClick(null, 1, 0);
		Activity event = eventController.get();
		assertEquals("http://beta.example", shadowOf(event).getNextStartedActivity().getDataString());

		event.findViewById(R.id.sortStarButton).performClick();
		// Star sorting and no-star sorting put the three vendors in two different orders.
		assertEquals(List.of("Alpha Sew", "Zeta Yarns", "Beta"), names());
		event.findViewById(R.id.sortNoStarButton).performClick();
		assertEquals(List.of("Beta", "Alpha Sew", "Zeta Yarns"), names());

		// However often the tab resumes, one minute refresh runs, and it stops when the tab is left.
		eventController.pause().resume();
		idle();
		assertEquals(1, pending());
		tab(eventController.get(), R.id.tab_contact);
		assertEquals(0, pending());

		// A fetch answered after its tab was left is kept for the next visit.
		prefs().edit().remove(Common.KEY_VENDOR_DATA + "V1").commit();
		openAndLeave(eventController.get(), R.id.tab_vendors, R.id.tab_contact);
		waitFor(() -> prefs().getString(Common.KEY_VENDOR_DATA + "V1", "").length() > 0);
		tab(eventController.get(), R.id.tab_vendors);
		assertEquals(3, ((ListView) eventController.get().findViewById(R.id.vendorsListView)).getCount());
	}

	@Test
	public void futureGiftAlertSlotsBecomeAlarms() throws Exception {
		openVendors();
		Context context = RuntimeEnvironment.getApplication();
		List<ShadowAlarmManager.ScheduledAlarm> vendorAlarms = new ArrayList<>();
		// Schedule alarms are scheduled too, so only alarms whose saved intent carries the vendor
		// alert type are kept.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (Common.ALERT_TYPE_VENDOR.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(Common.ALERT_TYPE))) {
				vendorAlarms.add(alarm);
			}
		}
		assertEquals(1, vendorAlarms.size());
		// Exactly one gift-alert slot lies in the future: tomorrow at 10:00, carrying the detail
		// "Batik sale".
		assertEquals(Common.FORMAT1.parse(ScheduleTest.day(1) + " 10:00").getTime(), vendorAlarms.get(0).triggerAtTime);
		assertEquals("Batik sale", shadowOf(vendorAlarms.get(0).operation).getSavedIntent().getStringExtra(Common.DETAIL));
	}

	Intent tapRaffle(int position) {
		// Switches to the raffle list, taps a row, and returns the scan intent that the tap
		// started for a result.
		eventController.get().findViewById(R.id.vendorsList_raffleTextView).performClick();
		list.performItemClick(null, position, 0);
		return shadowOf(eventController.get()).getNextStartedActivityForResult().intent;
	}

	void scanReply(Intent scan, String code) {
		// Answers the scan as the barcode scanner would, with the code in the SCAN_RESULT extra.
		shadowOf(eventController.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	@Test
	public void raffleScanOfMatchingCodeMarksTicketAndUploadsEntry() throws Exception {
		profile(false);
		openVendors();
		Intent scan = tapRaffle(0);
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		scanReply(scan, "TW-RAFFLE");
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.vendor_ticketImageView).getVisibility());
		// After the upload, the refetched vendor list is cached, and FetchVendors marks the vendor
		// as scanned because the entry is now in raffleEntries.
		waitFor(() -> prefs().getString(Common.KEY_VENDOR_DATA + "V1", "").contains("\"isscanned\":\"True\""));
		assertEquals(List.of("V1/AnnVan Lee///Zeta Yarns"), server.raffleEntries);
	}

	@Test
	public void raffleNeedsProfileAndMatchingCodeAndRollsBackRefusedUpload() throws Exception {
		openVendors();
		// Without a saved profile, the raffle list refuses to open and shows a dialog instead.
		eventController.get().findViewById(R.id.vendorsList_raffleTextView).performClick();
		assertEquals("Profile needs to be completed to use raffle", dialogMessage());

		profile(false);
		scanReply(tapRaffle(0), "WRONG");
		assertEquals("Scan does not matches raffel.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.vendor_ticketImageView).getVisibility());

		// Blanking this vendor's raffle value makes egSaveRaffle answer false, so the ticket is
		// rolled back and nothing is recorded.
		venue.getAsJsonArray("vendors").get(2).getAsJsonObject().addProperty("raffle", "");
		scanReply(tapRaffle(1), "NC-RAFFLE");
		waitFor(() -> dialog().isShowing() && dialogMessage().equals("Could not upload data, Please rescan."));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.vendor_ticketImageView).getVisibility());
		assertTrue(server.raffleEntries.isEmpty());

		// Offline, a scan from the Vendors tab is rolled back too.
		eventController.get().findViewById(R.id.vendorsList_vendorsTextView).performClick();
		// With no active network, the upload cannot start, and the scan is undone just the same.
		shadowOf((ConnectivityManager) eventController.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.performItemClick(null, 0, 0);
		scanReply(shadowOf(eventController.get()).getNextStartedActivityForResult().intent, "TW-RAFFLE");
		assertEquals("No Internet Connection", dialogMessage());
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.vendor_ticketImageView).getVisibility());
	}

	/** The host delivers a tag's text record to the running event screen. */
	void tag(String text) {
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
		// The text record travels inside EXTRA_NDEF_MESSAGES of an ACTION_NDEF_DISCOVERED intent.
		// idle then lets the screen handle it.
		eventController.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}));
		idle();
	}

	@Test
	public void nfcTagStarsVendorCachesListAndUploadsEntry() throws Exception {
		profile(true);
		openVendors();
		// The tag arrives while another tab is showing. The vendors list is looked up again
		// afterwards.
		tab(eventController.get(), R.id.tab_moreInfo);
		// Lower-case "tw11" stars the same vendor that "TW11" stars in the next test.
		tag("tw11");
		ListView vendors = eventController.get().findViewById(R.id.vendorsListView);
		assertEquals(R.drawable.ic_star, image(row(vendors, 0), R.id.vendor_nfcScannedImageView));
		assertEquals(R.drawable.ic_star_grey, image(row(vendors, 2), R.id.vendor_nfcScannedImageView));
		assertTrue(prefs().getString(Common.KEY_VENDOR_DATA + "V1", "").contains("\"isNFCScanned\":true"));
		waitFor(() -> server.raffleEntries.size() == 1);
		assertEquals(List.of("V1/AnnVan Lee///Zeta Yarns"), server.raffleEntries);
	}

	@Test
	public void nfcNeedsProfileAndRaffleSettingAndSurvivesRefusedUpload() throws Exception {
		openVendors();
		tag("TW11");
		assertEquals("Profile needs to be completed to use NFC", dialogMessage());
		profile(false);
		tag("TW11");
		assertEquals("Cash Card not enabled in profile", dialogMessage());

		profile(true);
		// The upload is refused here, yet the star set by the tag stays, unlike a rolled-back
		// raffle ticket.
		venue.getAsJsonArray("vendors").get(0).getAsJsonObject().addProperty("raffle", "");
		tag("TW11");
		ListView vendors = eventController.get().findViewById(R.id.vendorsListView);
		waitFor(() -> dialogMessage().equals("Could not upload data, Please rescan."));
		assertEquals(R.drawable.ic_star, image(row(vendors, 0), R.id.vendor_nfcScannedImageView));
	}
}
