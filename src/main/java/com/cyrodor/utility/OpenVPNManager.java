/*
 * Binds to a remote VPN API service and forwards calls to it. The shared instance gets a Context
 * through setContext, which binds the service. When onServiceConnected stores the stub, the
 * forwarding methods (startVPN, prepare, disconnect, pause, resume, protect and others) pass calls
 * through, and remote errors are only logged. Status updates reach the mBinder stub after
 * registerCallBack and go, with service connect and disconnect events, to one weakly held
 * listener. A failed bind schedules start() again after 10 s, and a lost connection does so after
 * 1 s, both on the Handler.
 */
package com.cyrodor.utility;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.cyrodor.ovpn.api.IOpenVPNAPIService;
import com.cyrodor.ovpn.api.IOpenVPNStatusCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class OpenVPNManager extends Service {
	static OpenVPNManager mInstance;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static OpenVPNManager instance() {
		OpenVPNManager inst;

		if ((inst = mInstance) == null)
			mInstance = inst = new OpenVPNManager();

		return inst;
	}

	Context mContext = null;

	public IOpenVPNAPIService mOpenVPNAPIService = null;
	/**
	 * Holds at most one listener, weakly, so the manager does not keep it alive. Every callback
	 * checks get() for null before calling it.
	 */
	WeakReference<OpenVPNManagerListener> mListener = null;

	/**
	 * Set true in onServiceConnected and false in onServiceDisconnected.
	 */
	boolean mBinded = false;
	/**
	 * Cleared on each new connection, because a freshly bound service has no callback registered.
	 */
	boolean mRegisted = false;

	/**
	 * Uses the looper of the thread that constructs the instance, which must have one. The retry
	 * Runnables run on that thread.
	 */
	final Handler mHandler = new Handler();

	OpenVPNManager() {}

	/**
	 * Does nothing until setContext has supplied a Context. AndroidResource turns the implicit
	 * action intent into an explicit one before binding. Any exception, such as no matching
	 * service, schedules another attempt in 10 s, and each failure schedules the next one.
	 */
	public void start() {
		if (mContext == null)
			return;

		AndroidDebug.LogE("Start");

		try {
			Intent intent = new Intent(IOpenVPNAPIService.class.getName());
			intent = AndroidResource.getExplicitFromImplicitIntent(mContext, intent);

			AndroidDebug.LogE("Bind service...");
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch(Exception ex) {
			AndroidDebug.LogE(ex.getMessage());

			// retry binding later
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					start();
				}
			}, 10000);
		}
	}

	/**
	 * Passing the same Context again while bound does nothing. Otherwise the Context is stored and
	 * a bind is attempted.
	 */
	public void setContext(Context ctx) {
		// the connection was bound with the previous context, so unbind it there
		if (mContext != null && mContext != ctx && mOpenVPNAPIService != null) {
			mContext.unbindService(mServiceConnection);
			mOpenVPNAPIService = null;
		}

		if (mContext == ctx && mBinded)
			return;

		mContext = ctx;
		start();
	}

	/**
	 * Replaces any previous listener rather than adding to a list.
	 */
	public void addListener(OpenVPNManagerListener listener) {
		mListener = new WeakReference<>(listener);
	}

	/**
	 * Clears the listener only when the given object is the one currently held.
	 */
	public void removeListener(OpenVPNManagerListener listener) {
		if (mListener != null && mListener.get() == listener)
			mListener = null;
	}

	/**
	 * Registers mBinder at most once per connection. mOpenVPNAPIService is dereferenced without a
	 * check, so without a bound service the exception is only logged.
	 */
	public void registerCallBack() {
		if (!mRegisted) {
			AndroidDebug.LogE("not registed");

			try {
				mOpenVPNAPIService.registerStatusCallback(mBinder);
				mRegisted = true;
			} catch(Exception ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		} else
			AndroidDebug.LogE("already register callback!");
	}

	/**
	 * On success it unregisters mBinder and drops the service reference. A remote failure is
	 * logged and the reference kept.
	 */
	public void unregisterCallBack() {
		if (mRegisted) {
			try {
				mOpenVPNAPIService.unregisterStatusCallback(mBinder);
				mOpenVPNAPIService = null;
			} catch(Exception ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		} else
			AndroidDebug.LogE("not register callback!");
	}

	public void startProfile(String profileDir) {
		if (mOpenVPNAPIService != null) {
			try {
				mOpenVPNAPIService.startProfile(profileDir);
			} catch(Exception ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		}
	}

	public boolean addVPNProfile(String name, String config) {
		if (mOpenVPNAPIService != null) {
			try {
				return mOpenVPNAPIService.addVPNProfile(name, config);
			} catch(Exception ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		}

		return false;
	}

	/**
	 * Last config passed to startVPN, kept so tryStartVPNAgain can resend it.
	 */
	private String openvpn_inlineconfig_;

	/**
	 * When bound, it registers the status callback before starting, so the first updates reach the
	 * listener. When unbound it only starts a new bind, and the VPN starts later only if
	 * tryStartVPNAgain is called.
	 */
	public void startVPN(String inlineConfig) {
		openvpn_inlineconfig_ = inlineConfig;

		AndroidDebug.LogE("startVPN 1.0.0");

		if (mOpenVPNAPIService != null) {
			registerCallBack();

			AndroidDebug.LogE("ok now connect vpn.");

			try {
				mOpenVPNAPIService.startVPN(inlineConfig);
			} catch(RemoteException ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		} else {
			AndroidDebug.LogE("OpenVPNAPIService is null, retry bind it.");

			start();
		}
	}

	public void tryStartVPNAgain() {
		startVPN(openvpn_inlineconfig_);
	}

	/**
	 * Returns the remote intent, or null when unbound or when the call fails.
	 */
	public Intent prepare(String packageName) {
		AndroidDebug.LogE("prepare " + packageName);
		if (mOpenVPNAPIService != null) {
			try {
				return mOpenVPNAPIService.prepare(packageName);
			} catch(RemoteException ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		}

		return null;
	}

	public Intent prepareVPNService() {
		AndroidDebug.LogE("prepareVPNService");
		if (mOpenVPNAPIService != null) {
			try {
				return mOpenVPNAPIService.prepareVPNService();
			} catch(RemoteException ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		} 

		return null;
	}

	public void disconnect() {
		AndroidDebug.LogE("disconnect");
		if (mOpenVPNAPIService != null) {
			try {
				mOpenVPNAPIService.disconnect();
			} catch(RemoteException ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		}
	}

	public void pause() {
		if (mOpenVPNAPIService != null) {
			try {
				mOpenVPNAPIService.pause();
			} catch(RemoteException ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		}
	}

	public void resume() {
		if (mOpenVPNAPIService != null) {
			try {
				mOpenVPNAPIService.resume();
			} catch(RemoteException ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		}
	}

	/**
	 * Does nothing while unbound. Both IO and remote errors are logged and not rethrown.
	 */
	public void protect(int socketfd) {
		AndroidDebug.LogE("protect " + socketfd);

		if (mOpenVPNAPIService != null) {
			try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(socketfd)) {
				// fromFd wraps a duplicate of the descriptor, which the try closes, so socketfd
				// stays owned by the caller.
				mOpenVPNAPIService.protectSocket(pfd);
			} catch(IOException ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			} catch(RemoteException ex) {
				ex.printStackTrace();
				AndroidDebug.LogE(ex.getMessage());
			}
		}
	}

	/**
	 * Bind callbacks, run on the main thread of the process.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AndroidDebug.LogE("onServiceConnected " + name + " - " + service);
			mService = service;
			mOpenVPNAPIService = IOpenVPNAPIService.Stub.asInterface(service);
			mBinded = true;
			// The next startVPN will register the status callback with this new service.
			mRegisted = false;

			if (mListener != null && mListener.get() != null)
				mListener.get().onOpenVPNServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			AndroidDebug.LogE("onServiceDisconnected " + name);
			if (mListener != null && mListener.get() != null)
				mListener.get().onOpenVPNServiceDisconnected();

			// The listener hears of the loss before cleanup. A failing unregister call is only
			// logged, so the reference is still nulled below.
			unregisterCallBack();
			mOpenVPNAPIService = null;
			mBinded = false;

			// try to bind again shortly after losing the service
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					start();
				}
			}, 1000);
		}
	};

	IBinder mService = null;

	/**
	 * One stub serves both as the status callback given to the remote service and as the binder
	 * returned by onBind. Remote status calls arrive on a binder thread.
	 */
	private final IOpenVPNStatusCallback.Stub mBinder = new IOpenVPNStatusCallback.Stub() {
		@Override
		public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
			AndroidDebug.LogE("(%s)(%s) %s - %s", uuid, state, message, level);

			if (mListener != null && mListener.get() != null)
				mListener.get().onOpenVPNnewStatus(uuid, state, message, level);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * True between onServiceConnected and onServiceDisconnected.
	 */
	public boolean binded() {
		return mBinded;
	}

	public static final int GetOpenVPNPermission = 4096;
	public static final int GetOpenVPNConnectPermission = 4097;

	public interface OpenVPNManagerListener {
		void onOpenVPNServiceConnected();
		void onOpenVPNConnected(String mConfigFile);
		void onOpenVPNDisconnected();
		void onOpenVPNServiceDisconnected();

		void onOpenVPNnewStatus(String uuid, String state, String message, String level);
	}
}
