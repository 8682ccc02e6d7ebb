/*
 * Native code starts and stops the VPN through this class. MainService registers at creation,
 * which initialises native P2P with the cache directory. A startVPN call from native code stores
 * the tunnel settings and asks MainService to prepare. Once consent exists, startVpnService binds
 * CyrodorVpnService and the connection callback hands the stored settings over. stopVPN undoes
 * these steps and stops MainService.
 */
package com.cyrodor.weintekp2p;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

/**
 * Process-wide singleton between native code and the Android services. It keeps the VPN parameters
 * until CyrodorVpnService is bound.
 */
public class VpnServiceController {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static VpnServiceController instance_ = new VpnServiceController();
	public static VpnServiceController getInstance() {
		return instance_;
	}
	
	private MainService main_service_;
	/**
	 * Must run before startVPN or stopVPN, which use main_service_ without a null check.
	 */
	public void setMainService(MainService main_service) {
		main_service_ = main_service;
		String tempdir = main_service.tempDir();
		VpnServiceController.nativeLogMessage(Log.DEBUG, "new VpnServiceController instance, cache dir: " + tempdir);
		VpnServiceController.nativeLogMessage(Log.DEBUG, "context_: " + main_service_.getApplicationContext());
		nativeInitP2P(tempdir);
	}
	
	/**
	 * Tunnel settings saved by startVPN and read later in the bind callback. A later startVPN
	 * replaces them.
	 */
	private String vpn_ip_;
	private String vpn_subnet_;
	private ArrayList<String> pass_through_ips_;
	private ArrayList<Integer> pass_through_masks_;
	private int vpn_subnet_len_;
	private int mtu_;
	/**
	 * The fields are set before startPrepareVpnService, because that call may bind the service at
	 * once and the callback reads them. Both lists must be non-null, since the log line calls
	 * size() on each.
	 */
	public void startVPN(String vpn_ip, String vpn_subnet, ArrayList<String> pass_through_ips, ArrayList<Integer> pass_through_masks, int vpn_subnet_len, int mtu) {
		nativeLogMessage(Log.WARN, "wololo startVPN invoked from jni");

		vpn_ip_ = vpn_ip;
		vpn_subnet_ = vpn_subnet;
		pass_through_ips_ = pass_through_ips;
		pass_through_masks_ = pass_through_masks;
		vpn_subnet_len_ = vpn_subnet_len;
		mtu_ = mtu;
		VpnServiceController.nativeLogMessage(Log.DEBUG, String.format("VpnServiceController.startVPN with ip: %s, %s/%d mtu: %d, wololo  %d  %d", vpn_ip, vpn_subnet, vpn_subnet_len, mtu, pass_through_ips.size(), pass_through_masks.size()));
    	main_service_.startPrepareVpnService();
	}

	private ServiceConnection mConnection_startVPN;
	private CyrodorVpnService mService;
	
	/**
	 * Returns silently before MainService exists. Each call builds a new connection object and
	 * binds again.
	 */
	public void startVpnService() {
		if (main_service_ == null)
			return;
		
    	VpnServiceController.nativeLogMessage(Log.DEBUG,  "bounding cyrodor-p2p service to startVPN");
    	prepareConnectionObject_startVPN();
		Intent intent = new Intent(main_service_, CyrodorVpnService.class);
    	main_service_.bindService(intent, mConnection_startVPN, Context.BIND_AUTO_CREATE);
	}
	
	public void stopPrepareVpnServiceActivity() {
		main_service_.stopPrepareVpnServiceActivity();
	}

	/**
	 * Stops the tunnel, unbinds, closes the consent activity, then stops MainService, whose
	 * onDestroy kills the process.
	 */
	public void stopVPN() {
    	VpnServiceController.nativeLogMessage(Log.DEBUG,  "VpnServiceController.stopVPN.");

		if (mService != null)
			mService.stopVPN();

		if (mConnection_startVPN != null) {
			VpnServiceController.nativeLogMessage(Log.DEBUG,  "VpnServiceController unbind service to stopVPN");
			main_service_.unbindService(mConnection_startVPN);
			mConnection_startVPN = null;
		}

		main_service_.stopPrepareVpnServiceActivity();
		main_service_.stopSelf();
	}
	
	private void prepareConnectionObject_startVPN() {
		mConnection_startVPN = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The cast holds because this connection only binds CyrodorVpnService in this
				// process.
				CyrodorVpnService.LocalBinder b = (CyrodorVpnService.LocalBinder) service;
				mService = b.getService();
				VpnServiceController.nativeLogMessage(Log.DEBUG,  "bound cyrodor-p2p service done, startVPN");
				// Runs on the main thread with the settings most recently saved by startVPN.
				mService.startVPN(vpn_ip_, vpn_subnet_, pass_through_ips_, pass_through_masks_, vpn_subnet_len_, mtu_);
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
			}
		};
	}

    /**
     * Implemented in the native library that MainService loads.
     */
    public native void nativeQuitApp();
	private native void nativeSetTempDir(String tempdir);
	private native void nativeInitP2P(String tempdir);
	public static native void nativeLogMessage(final int lv, final String message);
}
