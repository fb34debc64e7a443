/*
 * Drives the Schedule tab and the alert service under Robolectric. The tests check which classes
 * each day's page lists, where paging stops, which row is bold, and the JSON cached under
 * KEY_SCHEDULE_DATA plus the venue id. They also cover the password-gated notes link, the My
 * Schedule selection, and the one-minute refresh. The last two tests follow class alerts into
 * AlarmManager alarms, then into NotifyService notifications, including the date and setting
 * checks that hold a notification back.
 */
package com.calverel.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calverel.eventguide.alarm.NotifyService;
import com.calverel.helperclasses.Common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class ScheduleTest extends HostTest {

	/**
	 * Gives the date offset days from the current clock in FORMAT1_DATE. Adding " 10:45" and
	 * parsing with FORMAT1 then yields, for day(1), tomorrow at 10:45. Expected times therefore
	 * follow the run date, just as the served "@+N" dates do.
	 */
	static String day(int offset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, offset);
		return Common.FORMAT1_DATE.format(cal.getTime());
	}

	/**
	 * Reads the class name of every adapter row in adapter order, so an assertion on the result
	 * checks both content and order.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(row(list, i), R.id.classNameTextView));
		}
		return names;
	}

	/** Logs in and waits for the Schedule tab's first page. */
	ListView openSchedule() throws Exception {
		// The server has to be up before the event screen opens, because that screen fetches the
		// schedule as soon as it starts.
		serve();
		ListView list = openEventScreen().findViewById(R.id.scheduleListView);
		// The adapter appears only once the fetched schedule reaches the list. Reading rows before
		// that would find nothing.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void showsTodaysPageWithRunningClassBoldAndPagesByDay() throws Exception {
		ListView list = openSchedule();
		FasFragmentActivity event = eventController.get();
		assertEquals(List.of("Running Class"), names(list));
		// Bold marks the class running now. The first row of tomorrow's page is checked below for
		// the plain face.
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row(list, 0).findViewById(R.id.classNameTextView)).getTypeface());
		TextView heading = event.findViewById(R.id.scheduleList_dateTextView);
		assertEquals(Common.FORMAT_TO_SHOW2.format(Calendar.getInstance().getTime()), heading.getText().toString());
		// The fetched schedule is cached in prefs under the schedule key with the venue id "V1"
		// appended.
		assertTrue(prefs().getString(Common.KEY_SCHEDULE_DATA + "V1", "").contains("Running Class"));

		event.findViewById(R.id.scheduleList_arrowRightButton).performClick();
		assertEquals(List.of("Late Class", "Last Class"), names(list));
		assertEquals(Typeface.DEFAULT, ((TextView) row(list, 0).findViewById(R.id.classNameTextView)).getTypeface());
		// Tomorrow is the last page, so the right arrow hides there.
		assertEquals(View.INVISIBLE, event.findViewById(R.id.scheduleList_arrowRightButton).getVisibility());
		event.findViewById(R.id.scheduleList_arrowLeftButton).performClick();
		// The first click returns to today and the second reaches the previous day. That is the
		// first page, so the left arrow hides.
		event.findViewById(R.id.scheduleList_arrowLeftButton).performClick();
		assertEquals(List.of("Early Class"), names(list));
		assertEquals(View.INVISIBLE, event.findViewById(R.id.scheduleList_arrowLeftButton).getVisibility());

		// However often the tab resumes, one minute refresh runs, and it stops when the tab is left.
		eventController.pause().resume();
		// Runs the work that the resume posted before pending() counts the queued refreshes.
		idle();
		assertEquals(1, pending());
		tab(event, R.id.tab_contact);
		assertEquals(0, pending());

		// A fetch answered after its tab was left is kept for the next visit.
		prefs().edit().remove(Common.KEY_SCHEDULE_DATA + "V1").commit();
		openAndLeave(event, R.id.tab_schedule, R.id.tab_contact);
		waitFor(() -> prefs().getString(Common.KEY_SCHEDULE_DATA + "V1", "").length() > 0);
		tab(event, R.id.tab_schedule);
		// The list is looked up again because returning to the tab builds a new view.
		assertEquals(List.of("Running Class"), names(event.findViewById(R.id.scheduleListView)));
	}

	@Test
	public void rowWithNotesOpensLinkAfterShowingPassword() throws Exception {
		ListView list = openSchedule();
		FasFragmentActivity event = eventController.get();
		// The disclosure mark shows only on a row that has notes.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.scheduleList_detailDisclosureTextView).getVisibility());
		list.performItemClick(null, 0, 0);
		assertEquals("secret", dialogMessage());
		// Nothing opens until the password dialog is confirmed.
		assertEquals(null, shadowOf(event).getNextStartedActivity());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("http://notes.example/a.pdf", shadowOf(event).getNextStartedActivity().getDataString());
	}

	@Test
	public void noPageOfTodayShowsLastPage() throws Exception {
		// With the second classList entry of the served venue removed before the fetch, today has
		// no page, and the screen falls back to the last day's page.
		venue.getAsJsonArray("classList").remove(1);
		ListView list = openSchedule();
		assertEquals(List.of("Late Class", "Last Class"), names(list));
	}

	@Test
	public void myScheduleListsToggledRowsInIdOrderAndSurvivesLeaving() throws Exception {
		ListView list = openSchedule();
		FasFragmentActivity event = eventController.get();
		event.findViewById(R.id.scheduleList_arrowRightButton).performClick();
		// Tomorrow's two classes are toggled here, then today's Running Class after paging back.
		row(list, 0).findViewById(R.id.scheduleToggleButton).performClick();
		row(list, 1).findViewById(R.id.scheduleToggleButton).performClick();
		event.findViewById(R.id.scheduleList_arrowLeftButton).performClick();
		row(list, 0).findViewById(R.id.scheduleToggleButton).performClick();
		event.findViewById(R.id.scheduleList_myScheduleTextView).performClick();
		// My Schedule does not follow click order (Late Class was toggled before Last Class); the
		// rows come in id order.
		assertEquals(List.of("Running Class", "Last Class", "Late Class"), names(list));

		// Unchecking a row in My Schedule removes it.
		row(list, 0).findViewById(R.id.scheduleToggleButton).performClick();
		assertEquals(List.of("Last Class", "Late Class"), names(list));

		// Leaving for another tab and returning checks that the selection outlives the fragment's
		// view.
		tab(event, R.id.tab_moreInfo);
		tab(event, R.id.tab_schedule);
		ListView again = event.findViewById(R.id.scheduleListView);
		waitFor(() -> again.getAdapter() != null);
		event.findViewById(R.id.scheduleList_myScheduleTextView).performClick();
		assertEquals(List.of("Last Class", "Late Class"), names(again));
	}

	@Test
	public void futureAlertsBecomeAlarmsThatNotifyAndOpenEventScreen() throws Exception {
		serve();
		openEventScreen();
		// Alarms are set from the fetched schedule, so the test waits until that schedule has been
		// cached.
		waitFor(() -> prefs().getString(Common.KEY_SCHEDULE_DATA + "V1", "").length() > 0);
		Context context = RuntimeEnvironment.getApplication();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Two alerts lie in the future and become alarms. The first is Late Class, which triggers
		// tomorrow at 10:45.
		assertEquals(2, alarms.size());
		ShadowAlarmManager.ScheduledAlarm late = alarms.get(0);
		assertEquals(Common.FORMAT1.parse(day(1) + " 10:45").getTime(), late.triggerAtTime);
		Intent fired = shadowOf(late.operation).getSavedIntent();
		assertEquals("Late Class", fired.getStringExtra(Common.DETAIL));

		// Handing the alarm's saved intent to NotifyService should post exactly one notification.
		Robolectric.buildService(NotifyService.class, fired).create().startCommand(0, 1);
		List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("FAS Schedule Alert", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Late Class", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(FasFragmentActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * Builds an intent shaped like a scheduled alarm's, with INTENT_NOTIFY set and the chosen
	 * alert type.
	 */
	static Intent alarm(String alertType) {
		return new Intent(RuntimeEnvironment.getApplication(), NotifyService.class).putExtra(NotifyService.INTENT_NOTIFY, true)
				.putExtra(Common.TITLE, "Title").putExtra(Common.DETAIL, "Detail").putExtra(Common.ALERT_TYPE, alertType);
	}

	/** Starts one service with an alarm of each type in turn and counts what it posted. */
	static int notifications(String... alertTypes) {
		Context context = RuntimeEnvironment.getApplication();
		// A single service instance is created and then fed each intent in turn, as repeated
		// starts of one running service would be.
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class, alarm(alertTypes[0])).create();
		for (String alertType : alertTypes) {
			service.withIntent(alarm(alertType)).startCommand(0, 1);
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int count = shadowOf(manager).getAllNotifications().size();
		// Cancelling clears the posted notifications, so each call counts only its own.
		manager.cancelAll();
		return count;
	}

	@Test
	public void notifyServiceHoldsBackOutsideEventDatesAndForTypeTurnedOff() {
		Calendar cal = Calendar.getInstance();
		String today = Common.FORMAT3.format(cal.getTime());
		cal.add(Calendar.DAY_OF_MONTH, -2);
		String past = Common.FORMAT3.format(cal.getTime());
		// START_DATE and END_DATE are written in FORMAT3. With both set two days back, today lies
		// outside the event and nothing is posted.
		prefs().edit().putString(Common.START_DATE, past).putString(Common.END_DATE, past).commit();
		assertEquals(0, notifications(Common.ALERT_TYPE_SCHEDULE));

		prefs().edit().putString(Common.END_DATE, today).commit();
		assertEquals(1, notifications(Common.ALERT_TYPE_SCHEDULE));
		String scheduleOff = RuntimeEnvironment.getApplication().getString(R.string.key_scheduleAlert);
		// The pref stored under key_scheduleAlert holds schedule alerts back when set to true.
		prefs().edit().putBoolean(scheduleOff, true).commit();
		assertEquals(0, notifications(Common.ALERT_TYPE_SCHEDULE));
		// With schedule alerts off, a schedule alert followed by a vendor alert posts only the
		// vendor one.
		assertEquals(1, notifications(Common.ALERT_TYPE_SCHEDULE, Common.ALERT_TYPE_VENDOR));
		String vendorOff = RuntimeEnvironment.getApplication().getString(R.string.key_vendorAlert);
		prefs().edit().putBoolean(vendorOff, true).commit();
		assertEquals(0, notifications(Common.ALERT_TYPE_VENDOR));
	}
}
