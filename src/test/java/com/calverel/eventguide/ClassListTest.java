/*
 * Checks the class list screen against the served data: its four rows, the alarm a row's toggle
 * sets, the toggle on a reused row, and the two menu items.
 */
package com.calverel.eventguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.calverel.helperclasses.Common;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;

public class ClassListTest extends HostTest {

	@Test
	public void listsClassesSetsAlarmTenSecondsAheadAndMenuOpensEventScreenOrCloses() throws Exception {
		serve();
		ClassListActivity activity = Robolectric.buildActivity(ClassListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.classListView);
		// Row 1 is read only after all four classes of the served venue have arrived.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("Running Class", text(row(list, 1), R.id.classNameTextView));

		// The times taken before and after the click bracket the moment the alarm was set, so the
		// trigger must fall 10000 ms after some instant in that span.
		long before = System.currentTimeMillis();
		// The activity gives each row's toggle the id 100 + position.
		View running = row(list, 1);
		running.findViewById(100 + 1).performClick();
		long after = System.currentTimeMillis();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertTrue(alarms.get(0).triggerAtTime >= before + 10000 && alarms.get(0).triggerAtTime <= after + 10000);
		assertEquals("Running Class", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra(Common.DETAIL));
		// The row reused for another class shows that class's alarm off.
		assertFalse(((ToggleButton) list.getAdapter().getView(2, running, list).findViewById(100 + 2)).isChecked());

		// Menu items are handed in directly. More must start the event screen, and closeApp must
		// ask before closing.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.more));
		assertEquals(FasFragmentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.closeApp));
		assertEquals("Do you really want to close the app?", dialogMessage());
		// Pressing OK only posts the dialog's work, so idle runs it before finishing is checked.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}
}
