/*
 * Exercises the venue launcher. Fetched venues appear in a Select Venue dialog, and the pick is
 * shown, linked and cached. A later launch reuses that cached pick without a dialog, and
 * refreshing fetches again. Login leads to the event screen on its Schedule tab, but after a
 * failed fetch the login button appears only when a schedule for the cached venue id is stored.
 */
package com.calverel.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calverel.fragments.SchedulesFragment;
import com.calverel.helperclasses.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class VenueListTest extends HostTest {

	@Test
	public void picksVenueShowsAndCachesItAndRefreshFetchesAgain() throws Exception {
		serve();
		VenueListActivity activity = Robolectric.buildActivity(VenueListActivity.class).setup().get();
		// The dialog appears only after FetchVenue has answered, hence the wait.
		waitFor(() -> dialog() != null);
		assertEquals("Select Venue", shadowOf(dialog()).getTitle());
		assertEquals("Test Expo", shadowOf(dialog()).getItems()[0]);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("Test Expo", text(activity.getWindow().getDecorView(), R.id.eventDescTextView));
		assertEquals("Springfield", text(activity.getWindow().getDecorView(), R.id.eventCityTextView));
		activity.findViewById(R.id.eventWebsiteTextView).performClick();
		assertEquals("http://expo.example", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.privacy_policy_btn).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

		// A later launch shows the cached pick with no fetch.
		server.stop();
		server = null;
		ShadowAlertDialog.reset();
		VenueListActivity later = Robolectric.buildActivity(VenueListActivity.class).setup().get();
		idle();
		assertNull(dialog());
		assertEquals("Hall 1", text(later.getWindow().getDecorView(), R.id.eventLocationTextView));
		assertEquals(View.VISIBLE, later.findViewById(R.id.loginButton).getVisibility());

		serve();
		// Refresh fetches from a freshly started server, and the single served venue is offered
		// again.
		later.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFor(() -> dialog() != null);
		assertEquals(1, shadowOf(dialog()).getItems().length);
	}

	@Test
	public void loginOpensEventScreenWithScheduleTab() throws Exception {
		serve();
		FasFragmentActivity event = openEventScreen();
		assertTrue(event.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SchedulesFragment);
		assertEquals(View.VISIBLE, event.findViewById(R.id.tab_contact).getVisibility());
	}

	@Test
	public void failedFetchOffersEventScreenOnlyWithThisVenuesScheduleCached() throws Exception {
		serve();
		server.stop();
		server = null;
		// The cached venue id is "V1", but the only stored schedule belongs to "V2", so the failed
		// fetch leaves the login button hidden.
		prefs().edit().putString(Common.ID, "V1").putString(Common.KEY_SCHEDULE_DATA + "V2", "[{}]").commit();
		ActivityController<VenueListActivity> controller = Robolectric.buildActivity(VenueListActivity.class).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Some error occured!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, controller.get().findViewById(R.id.loginButton).getVisibility());

		// Once a schedule for "V1" is cached, the next launch offers login despite the failed
		// fetch.
		prefs().edit().putString(Common.KEY_SCHEDULE_DATA + "V1", "[{}]").commit();
		VenueListActivity activity = Robolectric.buildActivity(VenueListActivity.class).setup().get();
		waitFor(() -> activity.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.loginButton).performClick();
		assertEquals(FasFragmentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The launcher finishes itself after starting the event screen.
		assertTrue(activity.isFinishing());
	}
}
