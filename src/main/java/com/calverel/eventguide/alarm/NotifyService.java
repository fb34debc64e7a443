/*
 * Runs when the alarms set in this package fire, posting a notification with the intent's title
 * and detail while the event is running and that alert type is not turned off. onCreate calls
 * shouldShowAlert once, which reads the two disable switches from default SharedPreferences and
 * checks that the current time falls inside the stored start and end days. onStartCommand combines
 * that cached result with the intent's alert type and notify flag. showNotification then posts the
 * alert and stops the service. ServiceBinder lets a bound client reach the instance.
 */
package com.calverel.eventguide.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.calverel.eventguide.FasFragmentActivity;
import com.calverel.eventguide.R;
import com.calverel.helperclasses.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotifyService extends Service {
    public static final String INTENT_NOTIFY = "com.calverel.eventguide.INTENT_NOTIFY";
    private static final int NOTIFICATION = 123;
    private final IBinder mBinder = new ServiceBinder();
    /**
     * Filled once in onCreate by shouldShowAlert, so preference or date changes made later are
     * seen only by a newly created instance.
     */
    private boolean shouldShowAlert, isScheduleAlertDisabled, isVendorAlertDisabled;
    private NotificationManager mNM;

    @Override
    public void onCreate() {
        Common.LOG("NotifyService onCreate()");
        shouldShowAlert = shouldShowAlert();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Common.LOG("LocalService Received start id " + startId + ": " + intent);
        // A disabled type holds back only this start; later starts of the same instance begin
        // again from the dates read in onCreate.
        boolean showAlert = shouldShowAlert;
        if (Common.ALERT_TYPE_SCHEDULE.equalsIgnoreCase(intent.getStringExtra(Common.ALERT_TYPE)) && isScheduleAlertDisabled) {
            showAlert = false;
            Common.LOG("Schedule Alert Disabled");
        }

        if (Common.ALERT_TYPE_VENDOR.equalsIgnoreCase(intent.getStringExtra(Common.ALERT_TYPE)) && isVendorAlertDisabled) {
            showAlert = false;
            Common.LOG("Vendor Alert Disabled");
        }

        // INTENT_NOTIFY must also be true; intents without it never post, whatever the date window
        // says.
        boolean startNotification = intent.getBooleanExtra(INTENT_NOTIFY, false);
        if (startNotification && showAlert) {
            showNotification(intent.getStringExtra(Common.TITLE), intent.getStringExtra(Common.DETAIL));
        }
        // The system does not recreate the service after killing it; the next alarm's intent
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class ServiceBinder extends Binder {
        NotifyService getService() {
            return NotifyService.this;
        }
    }

    /**
     * Besides returning the date check, it stores the two disable flags that onStartCommand reads.
     */
    public boolean shouldShowAlert() {
        Date currentDate = Calendar.getInstance().getTime();
        Date start;
        Date end;

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            isScheduleAlertDisabled = sharedPref.getBoolean(getResources().getString(R.string.key_scheduleAlert), false);
            isVendorAlertDisabled = sharedPref.getBoolean(getResources().getString(R.string.key_vendorAlert), false);

            // The window runs from midnight of the start day to 23:59 of the end day, and the
            // strict compareTo tests exclude both bounds. If either stored string fails to parse,
            // the catch leaves the result false.
            start = Common.FORMAT3.parse(sharedPref.getString(Common.START_DATE, "") + " 00:00");
            end = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US).parse(sharedPref.getString(Common.END_DATE, "") + " 23:59");
            if (currentDate.compareTo(start) > 0 && currentDate.compareTo(end) < 0) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showNotification(String title, String detail) {

        Intent notificationIntent = new Intent(this, FasFragmentActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with no flags makes every notification share one PendingIntent; a tap
        // opens FasFragmentActivity and clears activities above an existing instance.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentTitle(title)
                .setContentText(detail)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();

        // Sound and lights are added to the defaults after build; vibration is set separately
        // below.
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // In Android's vibrate format this means wait 0 ms, buzz 300 ms, pause 200 ms, then buzz
        // 300 ms.
        long[] pattern = {0, 300, 200, 300};
        notification.vibrate = pattern;

        NotificationManager nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new alert replace the previous one in the tray instead of
        // stacking.
        nManager.notify(0, notification);

        // stopSelf runs only on this path; a held-back start does not stop the service here.
        this.stopSelf();
    }
}
