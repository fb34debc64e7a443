/*
 * Tests the More Info and Auction tabs and the auction details screen against the EventServer that
 * HostTest serves. Each test edits the shared venue JSON to shape the server's answers, then opens
 * a tab through openTab. Bids go through an AuctionDetailsActivity built from the intent the list
 * recorded. The tests check the dialogs and toasts, and the venue JSON the server changed.
 */
package com.calverel.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calverel.fragments.ContactFragment;
import com.calverel.helperclasses.Common;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AuctionTest extends HostTest {

	FasFragmentActivity event;

	/**
	 * Serves the data, logs in and taps the tab, then runs the looper until the list holds the
	 * expected number of rows, so callers never read a list still waiting for its fetch.
	 */
	ListView openTab(int tabId, int listId, int rows) throws Exception {
		serve();
		event = openEventScreen();
		tab(event, tabId);
		ListView list = event.findViewById(listId);
		waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void moreInfoListsCachedPagesAndOpensUrl() throws Exception {
		ListView list = openTab(R.id.tab_moreInfo, R.id.moreInfoListView, 2);
		assertEquals("Floor Map", text(row(list, 0), R.id.moreinfo_headingTextView));
		assertEquals("Lot C", text(row(list, 1), R.id.moreinfo_detailTextView));
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.moreinfo_detailDisclosureTextView).getVisibility());
		list.performItemClick(null, 1, 0);
		assertNull(shadowOf(event).getNextStartedActivity());
		list.performItemClick(null, 0, 0);
		assertEquals("http://expo.example/map", shadowOf(event).getNextStartedActivity().getDataString());

		// With the server stopped, and the field cleared so stopServer skips it, reopening the tab
		// must still show both pages from what the first fetch left behind.
		server.stop();
		server = null;
		tab(event, R.id.tab_schedule);
		tab(event, R.id.tab_moreInfo);
		assertEquals(2, ((ListView) event.findViewById(R.id.moreInfoListView)).getAdapter().getCount());
	}

	@Test
	public void auctionListShowsBidderBidAndTimeLeftAndOpensDetails() throws Exception {
		Calendar end = Calendar.getInstance();
		// The end is ((24 + 2) * 60 + 3) * 60 + 30 = 93810 seconds ahead. The spare 30 seconds
		// cover the time the test takes before the row is drawn, so three whole minutes still
		// remain.
		end.add(Calendar.SECOND, ((24 + 2) * 60 + 3) * 60 + 30);
		venue.getAsJsonArray("auctionList").get(0).getAsJsonObject().addProperty("bidenddt", Common.FORMAT_TO_PARSE.format(end.getTime()));
		// The stored name matches the third auction's bidder, Gus Hale, only when case is ignored.
		// That row expects plain High Bidder, while the first row expects Eve Stone masked.
		prefs().edit().putString(ContactFragment.TAG_FIRST_NAME, "gus").putString(ContactFragment.TAG_LAST_NAME, "HALE").commit();
		ListView list = openTab(R.id.tab_auction, R.id.auctionListView, 3);
		View quilt = row(list, 0);
		assertEquals("High Bidder: E*S*", text(quilt, R.id.auction_highBidderTextView));
		assertEquals("Current bid: $150", text(quilt, R.id.auction_currentBidTextView));
		assertEquals("1 days, 2 hours, 3 minutes left", text(quilt, R.id.auction_timeLeftTextView));
		assertEquals("No Bids", text(row(list, 1), R.id.auction_highBidderTextView));
		assertEquals("High Bidder", text(row(list, 2), R.id.auction_highBidderTextView));
		assertEquals("Auction Ended", text(row(list, 2), R.id.auction_timeLeftTextView));

		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(event).getNextStartedActivity();
		assertEquals(AuctionDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertTrue(details.getStringExtra(AuctionDetailsActivity.TAG_AUCTION_DATA).contains("Quilt"));

		// A refresh that finds no auctions empties the list.
		venue.add("auctionList", new JsonArray());
		eventController.pause().resume();
		// The cached list is stored under the key with the venue id V1 appended. Waiting for []
		// makes sure the empty answer was handled before the list is counted.
		waitFor(() -> prefs().getString(Common.KEY_AUCTION_LIST + "V1", "").equals("[]"));
		assertEquals(0, list.getCount());
	}

	ActivityController<AuctionDetailsActivity> detailsController;

	/**
	 * Robolectric only records the intent that the click starts, so the details screen is built
	 * from it here. Its controller is kept for tests that destroy the screen.
	 */
	AuctionDetailsActivity details(int position) throws Exception {
		ListView list = openTab(R.id.tab_auction, R.id.auctionListView, 3);
		list.performItemClick(null, position, 0);
		detailsController = Robolectric.buildActivity(AuctionDetailsActivity.class, shadowOf(event).getNextStartedActivity()).setup();
		return detailsController.get();
	}

	/**
	 * Sets agree-to-pay and the name that a bid sends. The server then records Ann as the high
	 * bidder.
	 */
	static void agreeToPay(boolean agreed) {
		String key = RuntimeEnvironment.getApplication().getString(R.string.key_Auction);
		prefs().edit().putBoolean(key, agreed).putString(ContactFragment.TAG_FIRST_NAME, "Ann").putString(ContactFragment.TAG_LAST_NAME, "Lee").commit();
	}

	static void bid(AuctionDetailsActivity details, String amount) {
		((EditText) details.findViewById(R.id.auctionDetail_yourBidEditText)).setText(amount);
		details.findViewById(R.id.auctionDetail_bidButton).performClick();
	}

	@Test
	public void detailsShowAuctionAndValidBidIsSentThenScreenCloses() throws Exception {
		agreeToPay(true);
		AuctionDetailsActivity details = details(1);
		View screen = details.getWindow().getDecorView();
		assertEquals("Machine", text(screen, R.id.auctionDetail_titleTextView));
		assertEquals("$200", text(screen, R.id.auctionDetail_startingBidTextView));
		assertEquals("No Bids", text(screen, R.id.auctionDetail_highBidderTextView));
		// Machine starts at 200 with a current bid of 0, so 250 passes both checks. The server
		// then raises the bid count from 0 to 1.
		bid(details, "250");
		waitFor(details::isFinishing);
		assertEquals("Bid Successfull.", ShadowToast.getTextOfLatestToast());
		JsonObject machine = venue.getAsJsonArray("auctionList").get(1).getAsJsonObject();
		assertEquals("250", machine.get("currentbid").getAsString());
		assertEquals("Ann", machine.get("first").getAsString());
		assertEquals("1", machine.get("bidcount").getAsString());
	}

	@Test
	public void bidAnsweredAfterScreenIsLeftIsStillReported() throws Exception {
		agreeToPay(true);
		bid(details(1), "250");
		// The screen is destroyed before the looper delivers the answer, yet the toast must still
		// appear.
		detailsController.pause().stop().destroy();
		waitFor(() -> "Bid Successfull.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bidNeedsAgreeToPayAndPassesStartAndCurrentChecksThenServerMayRefuse() throws Exception {
		agreeToPay(false);
		AuctionDetailsActivity details = details(0);
		bid(details, "200");
		assertEquals("Please go to settings and check agree to pay.", dialogMessage());
		agreeToPay(true);
		// Quilt starts at 100 with 150 bid. 50 fails the starting check, and 120 passes it but
		// fails the current one. Text that is no number gets the current-bid message too.
		bid(details, "50");
		assertEquals("Please enter number more than starting bid.", dialogMessage());
		bid(details, "120");
		assertEquals("Please enter number more than current bid.", dialogMessage());
		bid(details, "lots");
		assertEquals("Please enter number more than current bid.", dialogMessage());

		// Someone else has bid meanwhile, so the server refuses.
		venue.getAsJsonArray("auctionList").get(0).getAsJsonObject().addProperty("currentbid", "300");
		// The screen still holds 150, so 200 passes both local checks, and only the server, now at
		// 300, refuses it.
		bid(details, "200");
		waitFor(() -> dialogMessage().equals("Bid Unsuccessfull."));
		assertEquals("300", venue.getAsJsonArray("auctionList").get(0).getAsJsonObject().get("currentbid").getAsString());
	}

	@Test
	public void endedAuctionHidesBidControls() throws Exception {
		AuctionDetailsActivity details = details(2);
		assertEquals(View.GONE, details.findViewById(R.id.auctionDetail_bidButton).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.auctionDetail_bidLayout).getVisibility());
	}
}
