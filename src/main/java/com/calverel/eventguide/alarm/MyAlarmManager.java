package com.calverel.eventguide.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calverel.helperclasses.Common;

/**
 * Schedules titled notifications through NotifyService, one alarm per request code.
 */
public class MyAlarmManager {
    // The android system alarm manager
    private final AlarmManager am;
    // Your context to retrieve the alarm manager from
    private final Context context;

    public MyAlarmManager(Context context) {
        this.context = context;
        this.am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    }

    public void setAlarm(Long dateInLong, String title, String detail, int num, String alertType) {
        // Request to start are service when the alarm date is upon us
        // We don't start an activity as we just want to pop up a notification into the system bar not a full activity
        Intent intent = new Intent(context, NotifyService.class);
        intent.putExtra(NotifyService.INTENT_NOTIFY, true);
        intent.putExtra(Common.TITLE, title);
        intent.putExtra(Common.DETAIL, detail);
        intent.putExtra(Common.ALERT_TYPE, alertType);
        // num is the request code: alarms with different num coexist, while a repeated num
        // replaces the earlier alarm. FLAG_UPDATE_CURRENT puts the new title, detail and alert
        // type into it.
        PendingIntent pendingIntent = PendingIntent.getService(context, num, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // dateInLong is wall-clock epoch milliseconds; RTC_WAKEUP wakes the device to deliver it.
        am.set(AlarmManager.RTC_WAKEUP, dateInLong, pendingIntent);
    }
}
