/*
 * Short-lived activity that obtains VPN consent for MainService. A local start broadcast makes it
 * show the system consent dialog, or start the VPN service at once if consent already exists. On
 * approval it starts the VPN service, broadcasts terminate and finishes itself one second later.
 * On refusal it asks the controller to stop the VPN, which also stops MainService.
 */
package com.cyrodor.weintekp2p;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class PrepareVpnServiceActivity extends Activity {
	/**
	 * Local broadcasts are delivered on the main thread, so onControlIntent runs there.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
                 @Override
                 public void onReceive(Context context, Intent intent) {
                	 onControlIntent(intent);
                 }
         };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered here and removed in onDestroy, so a control broadcast sent outside that
		// window is lost.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
       		 	new IntentFilter("PrepareVpnServiceActivity_control"));
		
		VpnServiceController.nativeLogMessage(Log.DEBUG, "PrepareVpnServiceActivity.onCreate(): vpn service controller = " + VpnServiceController.getInstance());
	}
	
	@Override
	protected void onDestroy()
	{
		VpnServiceController.nativeLogMessage(Log.DEBUG, "PrepareVpnServiceActivity.onDestroy()");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}
	
	TimerTask lc_;
	Timer timer_;
	/**
	 * Calls finish after timeout_ms, from a Timer thread.
	 */
	private void start_self_terminate_timer(int timeout_ms) {
		timer_ = new Timer();
		lc_ = new LiveFinishTask();
        timer_.schedule(lc_, timeout_ms);
	}
	
    /**
     * Acts only on intents carrying the start extra. The request code 888 used here is the one
     * onActivityResult checks.
     */
    public void onControlIntent(Intent intent) {
            if (intent.hasExtra("start")) {
            	Intent vpn_intent = VpnService.prepare(this);
        		if (vpn_intent != null) {
        			VpnServiceController.nativeLogMessage(Log.DEBUG, "start new intent");
        			startActivityForResult(vpn_intent, 888);
        		} else {
        			VpnServiceController.nativeLogMessage(Log.DEBUG, "use existent intent");
        			VpnServiceController.getInstance().startVpnService();
        		}
            } 
    }
	
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		VpnServiceController.nativeLogMessage(Log.DEBUG, String.format("onActivityResult... request: %d, result: %d", request, result));
		// Results for any other request code are ignored.
		if (request == 888) {
			if (result == RESULT_OK) {
				VpnServiceController.getInstance().startVpnService();
				VpnServiceController.getInstance().stopPrepareVpnServiceActivity();
				start_self_terminate_timer(1000);
			} else {
				// Refused or cancelled consent stops the whole VPN path, including MainService.
				VpnServiceController.getInstance().stopVPN();
			}
		}
	}
	
	/**
	 * Finishes the activity and cancels its own Timer so that thread ends.
	 */
	class LiveFinishTask extends TimerTask {
		@Override
    	public void run() {
    		finish();
    		timer_.cancel();
    	}
	}

}
