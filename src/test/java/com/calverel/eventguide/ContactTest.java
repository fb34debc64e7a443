/*
 * Tests the Contact tab: saving the profile, a failed save, the feedback mail, and turning on
 * bidding with a badge scan. No scanner app runs. checkAuctionBox takes the intent that
 * FasFragmentActivity started for a result, and scanReply answers it through that activity's
 * onActivityResult.
 */
package com.calverel.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calverel.fragments.ContactFragment;
import com.calverel.helperclasses.Common;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ContactTest extends HostTest {

	Activity event;

	void openContact() throws Exception {
		serve();
		event = openEventScreen();
		tab(eventController.get(), R.id.tab_contact);
	}

	void type(int id, String text) {
		((EditText) event.findViewById(id)).setText(text);
	}

	CheckBox box(int id) {
		return event.findViewById(id);
	}

	/**
	 * Preference keys are string resources, and this resolves one by its id.
	 */
	static String key(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void profileIsSavedToServerAndKeptWithSettingsAndFeedbackMails() throws Exception {
		openContact();
		type(R.id.contact_firstNameEditText, "Ann");
		type(R.id.contact_lastNameEditText, "Lee");
		type(R.id.contact_emailEditText, "ann@mail.example");
		type(R.id.contact_phoneEditText, "555 0100");
		box(R.id.contact_scheduleCheckBox).performClick();
		event.findViewById(R.id.contact_saveButton).performClick();
		// The saved flag is waited on first, so the dialog and the sent fields are only checked
		// after the server has answered.
		waitFor(() -> prefs().getBoolean(ContactFragment.TAG_CONTACT_SAVED, false));
		assertEquals("Contact Saved Sucessfully.", dialogMessage());
		// Only one save has been made so far, so the first profile the server holds is this one.
		Map<String, String> sent = server.profiles.values().iterator().next();
		assertEquals("ann@mail.example", sent.get("email"));
		assertEquals("555 0100", sent.get("phone"));
		assertEquals("true", sent.get("scheduleflag"));
		assertTrue(prefs().getBoolean(key(R.string.key_scheduleAlert), false));
		// Another install on a device of the same model saves under a code of its own.
		prefs().edit().remove(Common.UNIQUE_CODE).commit();
		event.findViewById(R.id.contact_saveButton).performClick();
		waitFor(() -> server.profiles.size() == 2);

		// Switching away and back makes a new ContactFragment, so the fields and boxes it shows
		// come from what was stored, not from the old views.
		tab(eventController.get(), R.id.tab_schedule);
		tab(eventController.get(), R.id.tab_contact);
		assertEquals("Lee", ((EditText) event.findViewById(R.id.contact_lastNameEditText)).getText().toString());
		assertTrue(box(R.id.contact_scheduleCheckBox).isChecked());
		assertFalse(box(R.id.contact_vendorCheckBox).isChecked());

		// Feedback starts a chooser around a mail intent, and the recipient is read from the
		// wrapped intent.
		event.findViewById(R.id.contact_feedbackButton).performClick();
		Intent chooser = shadowOf(event).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("sales@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void failedSaveAlertsAndLeavesProfileUnsaved() throws Exception {
		openContact();
		// The server is stopped before the save, so the save must end in the error dialog with the
		// saved flag still false.
		server.stop();
		server = null;
		event.findViewById(R.id.contact_saveButton).performClick();
		waitFor(() -> dialog().isShowing() && dialogMessage().startsWith("Could not Save data"));
		assertFalse(prefs().getBoolean(ContactFragment.TAG_CONTACT_SAVED, false));
	}

	/**
	 * Ticks the box, accepts its confirmation and runs the looper. It then returns the scan intent
	 * started for a result, and fails if none was started.
	 */
	Intent checkAuctionBox() {
		box(R.id.contact_auctionCheckBox).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(event).getNextStartedActivityForResult().intent;
	}

	void scanReply(Intent scan, String badge) {
		// receiveResult matches the scan intent to its request, so the badge reaches
		// onActivityResult as SCAN_RESULT with RESULT_OK.
		shadowOf(event).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", badge));
	}

	@Test
	public void auctionBoxScansBadgeAndKeepsItWhenServerAccepts() throws Exception {
		openContact();
		type(R.id.contact_firstNameEditText, "Ann");
		type(R.id.contact_lastNameEditText, "Lee");
		type(R.id.contact_emailEditText, "ann@mail.example");
		Intent scan = checkAuctionBox();
		assertEquals("Scan Event Badge to Activate Bidding", scan.getStringExtra("PROMPT_MESSAGE"));
		// BADGE-1 is the only badge the served venue lists, so the server accepts it.
		scanReply(scan, "BADGE-1");
		waitFor(() -> dialogMessage().equals("Bidding Enabled - Thank You"));
		assertTrue(prefs().getBoolean(key(R.string.key_Auction), false));
		assertEquals("BADGE-1", prefs().getString(key(R.string.key_Auction_Code), ""));
		assertTrue(box(R.id.contact_auctionCheckBox).isChecked());
	}

	@Test
	public void auctionBoxChecksFieldsInOrderAndClearsOnEmptyOrRefusedBadge() throws Exception {
		openContact();
		// Each tick stops at the first missing field, in the order first name, last name, email,
		// and leaves the box unticked.
		box(R.id.contact_auctionCheckBox).performClick();
		assertEquals("Please enter first name!", ShadowToast.getTextOfLatestToast());
		assertFalse(box(R.id.contact_auctionCheckBox).isChecked());
		type(R.id.contact_firstNameEditText, "Ann");
		box(R.id.contact_auctionCheckBox).performClick();
		assertEquals("Please enter last name!", ShadowToast.getTextOfLatestToast());
		type(R.id.contact_lastNameEditText, "Lee");
		box(R.id.contact_auctionCheckBox).performClick();
		assertEquals("Please enter email address!", ShadowToast.getTextOfLatestToast());

		type(R.id.contact_emailEditText, "ann@mail.example");
		// Empty text is also what FasFragmentActivity hands on after a cancelled scan, so this
		// covers that case too.
		scanReply(checkAuctionBox(), "");
		assertEquals("Please scan code.", dialogMessage());
		assertFalse(box(R.id.contact_auctionCheckBox).isChecked());

		scanReply(checkAuctionBox(), "BADGE-9");
		waitFor(() -> dialogMessage().equals("Could not validate, not ok to bid."));
		assertFalse(box(R.id.contact_auctionCheckBox).isChecked());
		// The defaults are the opposite of the expected values, so these checks pass only if false
		// and an empty code were really written.
		assertFalse(prefs().getBoolean(key(R.string.key_Auction), true));
		assertEquals("", prefs().getString(key(R.string.key_Auction_Code), null));

		// Refused after the tab was left, the badge is cleared all the same.
		scanReply(checkAuctionBox(), "BADGE-9");
		// Leaving for Schedule before the looper runs means the refusal arrives after the Contact
		// fragment is gone.
		eventController.get().findViewById(R.id.tab_schedule).performClick();
		eventController.get().getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> !prefs().getBoolean(key(R.string.key_Auction), true));
		assertEquals("", prefs().getString(key(R.string.key_Auction_Code), null));
	}
}
