/*
 * Base of the Robolectric tests. Each test gets a fresh copy of the venue data, serves it from
 * EventServer on loopback, and drives the app with helpers that run the main looper. waitFor polls
 * until a server answer has been handled. openEventScreen walks from the venue list into
 * FasFragmentActivity, and tab, row and text read the screen. Tests change the venue JSON to shape
 * later answers and read it back to see what requests changed.
 */
package com.calverel.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calverel.helperclasses.Common;
import com.calverel.stubs.EventServer;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;

/**
 * Plays the host for the tests: the event server stand-in on loopback with data made here (dates
 * relative to today), and the user's way into the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	/**
	 * Written with single quotes to avoid escaping; makeData swaps them for double quotes. It
	 * holds one venue, V1, with four classes, three vendors, two info pages, three auctions and
	 * one accepted badge.
	 */
	static final String DATA = "{'venues':[{'desc':'Test Expo','descshort':'V1','location':'Hall 1','city':'Springfield',"
			+ "'dat':'Three days','website':'expo.example','background':'','sponsor':'','startdate':'@-1','enddate':'@+1',"
			+ "'classList':["
			+ "{'id':1,'Name':'Early Class','dat':'@-1','tim':'10:00','alert':'09:45','length':'01:00','rgb':'4CAF50','teacher':'Ann','notespdf':'','notespw':''},"
			+ "{'id':2,'Name':'Running Class','dat':'@+0','tim':'00:00','alert':'','length':'23:59','rgb':'2196F3','teacher':'Bo','notespdf':'notes.example/a.pdf','notespw':'secret'},"
			+ "{'id':4,'Name':'Late Class','dat':'@+1','tim':'11:00','alert':'10:45','length':'02:00','rgb':'FF9800','teacher':'Cy','notespdf':'','notespw':''},"
			+ "{'id':3,'Name':'Last Class','dat':'@+1','tim':'15:00','alert':'14:45','length':'01:00','rgb':'9C27B0','teacher':'Di','notespdf':'','notespw':''}],"
			+ "'vendors':["
			+ "{'id':11,'name':'Zeta Yarns','booth':'A1^TW11','products':'Threads','productpage':'','raffle':'TW-RAFFLE',"
			+ "'giftalertdate1':'@+0','giftalerttime1':'00:00','giftalertdesc1':'Free thimble','giftalerttype1':'Gift','giftalertlength1':'23:59',"
			+ "'giftalertdate2':'@+1','giftalerttime2':'10:00','giftalertdesc2':'Batik sale','giftalerttype2':'Discount','giftalertlength2':''},"
			+ "{'id':12,'name':'Beta','booth':'B4','products':'Cottons','productpage':'beta.example','raffle':'',"
			+ "'giftalertdate1':'@-1','giftalerttime1':'00:00','giftalertdesc1':'Gone','giftalerttype1':'Gift','giftalertlength1':'01:00'},"
			+ "{'id':13,'name':'Alpha Sew','booth':'C2^NC13','products':'Machines','productpage':'','raffle':'NC-RAFFLE'}],"
			+ "'infoList':[{'title':'Floor Map','description':'Halls','thumbnail':'','url':'expo.example/map'},"
			+ "{'title':'Parking','description':'Lot C','thumbnail':'','url':''}],"
			+ "'auctionList':[{'id':21,'title':'Quilt','description':'Old','company':'Museum','thumbnail':'','startbid':'100','currentbid':'150','bidcount':'3','first':'Eve','last':'Stone','bidenddt':'@+2 06:00:00 PM'},"
			+ "{'id':22,'title':'Machine','description':'New','company':'Shop','thumbnail':'','startbid':'200','currentbid':'0','bidcount':'0','first':'','last':'','bidenddt':'@+2 05:00:00 PM'},"
			+ "{'id':23,'title':'Bundle','description':'Fabric','company':'Shop','thumbnail':'','startbid':'40','currentbid':'65','bidcount':'5','first':'Gus','last':'Hale','bidenddt':'@-1 05:00:00 PM'}],"
			+ "'badges':['BADGE-1']}]}";

	protected EventServer server;
	protected ActivityController<FasFragmentActivity> eventController;
	/**
	 * The venue object inside the data the server is given. Edits made after serve change the
	 * server's next answers, and bids show up in it.
	 */
	protected JsonObject venue;
	private JsonObject data;

	@Before
	public void makeData() {
		data = EventServer.parse(DATA.replace('\'', '"'));
		venue = data.getAsJsonArray("venues").get(0).getAsJsonObject();
	}

	@After
	public void stopServer() {
		// Null when serve was never called, or when a test stopped the server itself and cleared
		// the field.
		if (server != null) {
			server.stop();
		}
	}

	protected void serve() throws Exception {
		// Every request the app makes after this goes to the test server, so call it before any
		// screen starts fetching.
		server = new EventServer(data);
		Common.BASE_URL = server.start();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many messages wait on the main looper; a tab's minute refresh is one. */
	protected static int pending() {
		return ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
	}

	/** Runs the main looper until the server's answer has reached the app. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms for up to 10 s, running the looper each time because answers reach the
		// app as posted main-thread work.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogMessage() {
		// This reads the latest dialog, which can be an older one if the expected dialog never
		// showed. A null message becomes the text null.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Starts the app, picks the first venue and taps login, as the user does. */
	protected FasFragmentActivity openEventScreen() throws Exception {
		// The venue picker dialog only opens once the served venue list arrives. The login intent
		// is only recorded, so the event screen is built from it here.
		VenueListActivity venues = Robolectric.buildActivity(VenueListActivity.class).setup().get();
		waitFor(() -> dialog() != null);
		shadowOf(dialog()).clickOnItem(0);
		venues.findViewById(R.id.loginButton).performClick();
		Intent login = shadowOf(venues).getNextStartedActivity();
		assertEquals(FasFragmentActivity.class.getName(), login.getComponent().getClassName());
		eventController = Robolectric.buildActivity(FasFragmentActivity.class, login).setup();
		idle();
		return eventController.get();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T tab(FasFragmentActivity event, int tabId) {
		// idle lets the fragment swap commit, so the new tab's fragment is returned. The cast is
		// unchecked, so the caller's type must match the tab.
		event.findViewById(tabId).performClick();
		idle();
		return (T) event.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** Opens a tab and leaves it for another before the main looper runs, so the tab's fetch answers late. */
	protected static void openAndLeave(FasFragmentActivity event, int tabId, int nextTabId) {
		event.findViewById(tabId).performClick();
		// executePendingTransactions swaps the fragments without running the looper, so the first
		// tab's answer is still queued when it is replaced.
		event.getSupportFragmentManager().executePendingTransactions();
		event.findViewById(nextTabId).performClick();
		event.getSupportFragmentManager().executePendingTransactions();
	}

	/** The row the list's adapter makes for a position. */
	protected static View row(ListView list, int position) {
		// Passing no view to reuse asks the adapter for a new row on each call.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
