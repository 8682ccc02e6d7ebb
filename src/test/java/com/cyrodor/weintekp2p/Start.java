package com.cyrodor.weintekp2p;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrodor.easyaccess.MyFirebaseInstanceIDService;
import com.cyrodor.easyaccess.R;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;

import stubs.ShadowVpnServiceBuilder;

/**
 * The start: runs the program under Robolectric, its host. Android's and the user's part
 * (creating the services and the activity that was started, handing CyrodorVpnService's binder to
 * bindService, answering the consent dialog, revoking the VPN) is done here; the engine's calls to
 * startVPN and stopVPN are made as the engine makes them. Options, as -D on the mvn command line:
 * ip, subnet, prefix, mtu, pass (pass-through networks as address/length, comma-separated),
 * consent (grant or deny; without it consent was given before), stop, revoke; fcm=TOKEN runs the
 * FCM token refresh alone instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("fcm") != null) {
            refreshFcmToken(app, System.getProperty("fcm"));
            return;
        }
        ArrayList<String> passIps = new ArrayList<>();
        ArrayList<Integer> passMasks = new ArrayList<>();
        for (String network : System.getProperty("pass", "192.168.10.0/24").split(",")) {
            if (network.isEmpty())
                continue;
            passIps.add(network.split("/")[0]);
            passMasks.add(Integer.parseInt(network.split("/")[1]));
        }
        String consent = System.getProperty("consent");

        // VpnService.prepare returns null once the user has given consent.
        ShadowVpnService.setPrepareResult(consent == null ? null : new Intent());
        ServiceController<MainService> mainController = Robolectric.buildService(MainService.class).create();
        MainService main = mainController.get();
        Intent bind = new Intent(app, CyrodorVpnService.class);
        CyrodorVpnService vpn = Robolectric.buildService(CyrodorVpnService.class, bind).create().get();
        IBinder binder = vpn.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CyrodorVpnService.class), binder);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + ": " + String.join(", ", intent.getExtras().keySet()));
            }
        }, new IntentFilter("PrepareVpnServiceActivity_control"));

        VpnServiceController.getInstance().startVPN(System.getProperty("ip", "10.8.0.6"),
                System.getProperty("subnet", "255.255.255.0"), passIps, passMasks,
                Integer.getInteger("prefix", 24), Integer.getInteger("mtu", 1400));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(main).getLastForegroundNotification();
        System.out.println("notification: " + (notification == null ? "none" : "channel "
                + notification.getChannelId() + ", title "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

        Activity activity = null;
        if (consent != null) {
            activity = Robolectric.buildActivity(PrepareVpnServiceActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            System.out.println("PrepareVpnServiceActivity created");
            ShadowActivity.IntentForResult ask = awaitConsentRequest(activity);
            System.out.println("consent asked, request " + ask.requestCode + "; the user answers " + consent);
            shadowOf(activity).receiveResult(ask.intent,
                    consent.equals("grant") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowVpnServiceBuilder tun = "deny".equals(consent) ? null : awaitTunnel();
        if (tun == null) {
            System.out.println("tunnel: none");
        } else {
            System.out.println("tunnel: session " + tun.getSession() + ", address " + tun.addresses
                    + ", routes " + tun.routes + ", dns " + tun.dnsServers + ", mtu " + tun.getMtu()
                    + ", fd " + tun.tunnel.getFd());
        }
        if (activity != null) {
            // the activity finishes itself 1 s after consent was granted
            Thread.sleep(1100);
            System.out.println("PrepareVpnServiceActivity finishing: " + activity.isFinishing());
        }

        if (System.getProperty("stop") != null) {
            VpnServiceController.getInstance().stopVPN();
            // Android destroys a service that stopped itself and has no bound client
            mainController.destroy();
        }
        if (System.getProperty("revoke") != null) {
            // the system revokes a VPN with this transaction on the service's binder
            binder.transact(0xffffff, Parcel.obtain(), null, 0);
        }
        if (tun != null && tun.tunnel.getFileDescriptor().valid() == false)
            System.out.println("tunnel: closed");
        System.out.println("CyrodorVpnService unbound: " + !shadowOf(app).getUnboundServiceConnections().isEmpty()
                + "; MainService stopped itself: " + shadowOf(main).isStoppedBySelf());

        System.out.println("log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println("  " + item.tag + ": " + item.msg);
    }

    /**
     * Lets MainService's "start" broadcast, sent 1.2 s after it started the activity, arrive, and
     * returns the consent request that the activity made then (null after 5 s without one).
     */
    static ShadowActivity.IntentForResult awaitConsentRequest(Activity activity) throws InterruptedException {
        ShadowActivity.IntentForResult ask = null;
        for (int i = 0; i < 50 && ask == null; i++) {
            Thread.sleep(i == 0 ? 1300 : 100);
            shadowOf(Looper.getMainLooper()).idle();
            ask = shadowOf(activity).getNextStartedActivityForResult();
        }
        return ask;
    }

    /**
     * Starts Firebase as FirebaseInitProvider does on Android, with the token (if not empty) in its
     * store, and calls MyFirebaseInstanceIDService's onTokenRefresh as Firebase does.
     */
    private static void refreshFcmToken(Application app, String token) throws Exception {
        if (!token.isEmpty())
            storeFcmToken(app, token);
        FirebaseApp.initializeApp(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + ": token " + intent.getStringExtra("token"));
            }
        }, new IntentFilter("fcmToken"));
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts a token where Firebase keeps one that FCM issued earlier; FCM's servers are not
     * reachable here. Runs before Firebase starts, which clears its store where the no-backup
     * marker file is missing.
     */
    public static void storeFcmToken(Context context, String token) throws Exception {
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*", new JSONObject()
                        .put("token", token)
                        .put("appVersion", String.valueOf(versionCode))
                        .put("timestamp", System.currentTimeMillis()).toString())
                .commit();
    }

    /**
     * Waits at most 5 s for CyrodorVpnService's thread to hand the engine a tun fd, and returns
     * the tunnel that it established, or null.
     */
    static ShadowVpnServiceBuilder awaitTunnel() throws InterruptedException {
        for (int i = 0; i < 100 && !engineLogged("engine tun fd: "); i++)
            Thread.sleep(50);
        return ShadowVpnServiceBuilder.established;
    }

    /** Whether the engine stand-in logged a line that starts with the given text. */
    static boolean engineLogged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cyrodor_p2p")) {
            if (item.msg.startsWith(start))
                return true;
        }
        return false;
    }
}
