package com.calverel.eventguide.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Schedules one NotifyService start at the given date. Request code 0 with no flags means every
 * AlarmTask shares one PendingIntent, so a new alarm replaces the previous one.
 */
public class AlarmTask implements Runnable{
    	// The date selected for the alarm
    	private final Calendar date;
    	// The android system alarm manager
    	private final AlarmManager am;
    	// Your context to retrieve the alarm manager from
    	private final Context context;
 
    	public AlarmTask(Context context, Calendar date) {
    		this.context = context;
    		this.am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
    		this.date = date;
    	}
 
    	@Override
    	public void run() {
    		// Request to start are service when the alarm date is upon us
    		// We don't start an activity as we just want to pop up a notification into the system bar not a full activity
    		Intent intent = new Intent(context, NotifyService.class);
    		intent.putExtra(NotifyService.INTENT_NOTIFY, true);
    		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
    		// RTC does not wake the device; an alarm due while asleep fires at the next wake.
    		am.set(AlarmManager.RTC, date.getTimeInMillis(), pendingIntent);
    	}
}
