package com.calverel.eventguide.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.calverel.helperclasses.Common;

import java.util.Calendar;

/**
 * Bound service that only hands dates to AlarmTask. The alarm lives in AlarmManager, so it still
 * fires after this service stops.
 */
public class ScheduleService extends Service {

    // Binder given to clients
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Class used for the client Binder.
     */
    public class ServiceBinder extends Binder {
        ScheduleService getService() {
            // Return this instance so clients can call public methods
            return ScheduleService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Common.LOG("ScheduleService Received start id " + startId + ": " + intent);
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setAlarm(Calendar c) {
        // Runs synchronously on the caller's thread.
        new AlarmTask(ScheduleService.this,c).run();
    }

}
