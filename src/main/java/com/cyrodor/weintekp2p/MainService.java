/*
 * Hosts the native P2P library for the life of the process. On creation it hands itself to
 * VpnServiceController, which initialises native code. When the controller asks it to prepare a
 * VPN, it enters the foreground and then either starts the VPN service directly or, if consent is
 * still needed, opens PrepareVpnServiceActivity and signals it by local broadcast. Destroying it
 * closes that activity, shuts native code down and kills the process.
 */
package com.cyrodor.weintekp2p;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {
	static {
		// Loads the native library when the class initialises, before onCreate reaches any native
		// call.
		System.loadLibrary("cyrodor_p2p");
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding clients get no interface.
        return null;
    }

	@Override
	public void onCreate() {
		VpnServiceController.getInstance().setMainService(this);
		Toast.makeText(this, "cyrodor-vpn started", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroy() {
		VpnServiceController.nativeLogMessage(Log.DEBUG, "MainService.onDestroy");
		stopPrepareVpnServiceActivity();
		VpnServiceController.getInstance().nativeQuitApp();
		Toast.makeText(this, "cyrodor-vpn MainService destroyed", Toast.LENGTH_SHORT).show();

		super.onDestroy();
		// Ends the whole process, native threads included, so nothing else runs after onDestroy.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Timer for the single delayed start broadcast. The task itself cancels and clears it after
	 * firing.
	 */
	Timer timer_;
	TimerTask bct_;

	/**
	 * First enters the foreground with notification id 777, by one of three paths depending on API
	 * level: a plain builder below 26, a low-importance channel from 26, and an explicit
	 * special-use service type from 34.
	 */
	public void startPrepareVpnService() {
		VpnServiceController.nativeLogMessage(Log.WARN, "MainService.startPrepareVpnService");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
                    .setOngoing(true).setContentTitle("CyrodorVPN").setTicker("cyrodor-vpn");
            startForeground(777, noti.build());
        } else {
            final String CHANNEL_ID = "cyrodor_vpn_channel";
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notiChannel = NotificationApiHelper.createChannel(CHANNEL_ID,
                    "cyrodor-vpn", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(notiChannel);

            NotificationCompat.Builder noti = new NotificationCompat
                    .Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setContentTitle("CyrodorVPN")
                    .setTicker("cyrodor-vpn");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationApiHelper.startForegroundWithType(this, 777, noti.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(777, noti.build());
            }
        }

        // Returns null once the user has already granted VPN consent to this app.
        Intent intent = VpnService.prepare(this);
		if (intent != null) {
			// intent is not null if the VpnService wasn't prepared yet.
			VpnServiceController.nativeLogMessage(Log.WARN, "new prepare intent");
			
			// NEW_TASK is required because the activity is started from a service context, not
			// from an activity.
			int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;

			Intent intent_activity = new Intent(this, PrepareVpnServiceActivity.class);
			intent_activity.setFlags(flags);
			startActivity(intent_activity);

			// tell the activity to start preparing once it is up
			timer_ = new Timer();
			bct_ = new BroadcastStartTask();
			// The 1200 ms delay gives the activity time to register its receiver.
			// LocalBroadcastManager delivers only to receivers that are already registered.
			timer_.schedule(bct_, 1200);
		} else {
			VpnServiceController.nativeLogMessage(Log.WARN, "use existent prepare intent");
			// Consent already exists, so the controller binds the VPN service at once.
			VpnServiceController.getInstance().startVpnService();
		}
    }
	
	/**
	 * The terminate broadcast reaches the activity only while its receiver is registered.
	 */
	public void stopPrepareVpnServiceActivity() {
		VpnServiceController.nativeLogMessage(Log.DEBUG, "MainService.stopPrepareVpnServiceActivity");
		Intent intent = new Intent("PrepareVpnServiceActivity_control");
		intent.putExtra("terminate", "");
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Runs on the Timer thread. It sends the start control extra once, then stops the timer.
	 */
	class BroadcastStartTask extends TimerTask {
		@Override
		public void run() {
			Intent intent = new Intent("PrepareVpnServiceActivity_control");
			intent.putExtra("start", "");
			LocalBroadcastManager.getInstance(MainService.this).sendBroadcast(intent);
			timer_.cancel();
			timer_ = null;
		}
	}
	
	/**
	 * App cache directory; VpnServiceController passes it to native initialisation.
	 */
	public String tempDir() {
		return getCacheDir().getAbsolutePath();
	}

}
