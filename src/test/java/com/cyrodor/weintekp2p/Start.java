package com.cyrodor.weintekp2p;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;

import stubs.ShadowVpnServiceBuilder;

/**
 * The start: runs the program under Robolectric, its host. Android's part (creating the services,
 * handing CyrodorVpnService's binder to bindService) is done here; the engine's call to startVPN
 * is made as the engine makes it. Options, as -D on the mvn command line: ip, subnet, prefix, mtu,
 * pass (pass-through networks as address/length, comma-separated).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> passIps = new ArrayList<>();
        ArrayList<Integer> passMasks = new ArrayList<>();
        for (String network : System.getProperty("pass", "192.168.10.0/24").split(",")) {
            if (network.isEmpty())
                continue;
            passIps.add(network.split("/")[0]);
            passMasks.add(Integer.parseInt(network.split("/")[1]));
        }

        // Consent given before: VpnService.prepare returns null.
        ShadowVpnService.setPrepareResult(null);
        MainService main = Robolectric.buildService(MainService.class).create().get();
        Intent bind = new Intent(app, CyrodorVpnService.class);
        CyrodorVpnService vpn = Robolectric.buildService(CyrodorVpnService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CyrodorVpnService.class), vpn.onBind(bind));

        VpnServiceController.getInstance().startVPN(System.getProperty("ip", "10.8.0.6"),
                System.getProperty("subnet", "255.255.255.0"), passIps, passMasks,
                Integer.getInteger("prefix", 24), Integer.getInteger("mtu", 1400));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVpnServiceBuilder tun = awaitTunnel();

        Notification notification = shadowOf(main).getLastForegroundNotification();
        System.out.println("notification: " + (notification == null ? "none" : "channel "
                + notification.getChannelId() + ", title "
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        if (tun == null) {
            System.out.println("tunnel: none");
        } else {
            System.out.println("tunnel: session " + tun.getSession() + ", address " + tun.addresses
                    + ", routes " + tun.routes + ", dns " + tun.dnsServers + ", mtu " + tun.getMtu()
                    + ", fd " + tun.tunnel.getFd());
        }
        System.out.println("log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println("  " + item.tag + ": " + item.msg);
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
