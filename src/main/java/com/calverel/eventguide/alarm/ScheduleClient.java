/*
 * Binds to ScheduleService so callers can schedule a notification alarm through it. doBindService
 * requests the binding with BIND_AUTO_CREATE, the connection callback later stores the service
 * instance, setAlarmForNotification forwards a Calendar to its setAlarm, and doUnbindService
 * releases the binding once.
 */
package com.calverel.eventguide.alarm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calverel.helperclasses.Common;

import java.util.Calendar;

public class ScheduleClient {
    private Context mContext;
    private boolean mIsBound;
    private ScheduleService mBoundService;
    private ServiceConnection mConnection = new ServiceConnection() {


        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Common.LOG("Service Connected");
            mBoundService = ((ScheduleService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    public ScheduleClient(Context context) {
        this.mContext = context;
    }

    public void doBindService() {
        mContext.bindService(new Intent(mContext, ScheduleService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    public void setAlarmForNotification(Calendar c) {
        // mBoundService is set only in onServiceConnected, which arrives asynchronously after
        // doBindService, and is cleared on disconnect, so call this only while connected.
        mBoundService.setAlarm(c);
    }

    public void doUnbindService() {
        if (mIsBound) {
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }
}
