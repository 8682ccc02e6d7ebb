/*
 * Drives MainService, CyrodorVpnService and VpnServiceController together under Robolectric. It
 * checks engine start, tunnel setup with its address, routes, DNS and MTU, and the consent flow
 * through PrepareVpnServiceActivity. It also covers stopping, a restart made while a worker is
 * starting, revocation by a binder transaction, and socket protection. startServices rebuilds the
 * services and resets static state before each test. Work that ends on other threads is polled
 * through the engine's log lines with Start.engineLogged and Start.awaitTunnel, while main-looper
 * work runs through idle.
 */
package com.cyrodor.weintekp2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {
    private Application app;
    private ServiceController<MainService> main;
    private ServiceController<CyrodorVpnService> vpn;
    /**
     * Registered below as the result of bindService; the revoke test also calls transact on it
     * directly.
     */
    private IBinder vpnBinder;

    @Before
    public void startServices() {
        // static state that outlives a test in the one sandbox
        ReflectionHelpers.setStaticField(VpnServiceController.class, "instance_", new VpnServiceController());
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so that awaitTunnel cannot return a tunnel built in an earlier test.
        ShadowVpnServiceBuilder.established = null;
        // Null means consent was given before, so the tunnel starts without the activity unless
        // answerConsent sets a request.
        ShadowVpnService.setPrepareResult(null);

        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate, which startInitialisesEngineWithCacheDir shows already
        // initialises the engine.
        main = Robolectric.buildService(MainService.class).create();
        Intent bind = new Intent(app, CyrodorVpnService.class);
        vpn = Robolectric.buildService(CyrodorVpnService.class, bind).create();
        vpnBinder = vpn.get().onBind(bind);
        // Without this, bindService from the controller would connect to nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CyrodorVpnService.class), vpnBinder);
    }

    @After
    public void stopTunnel() {
        // Only the VPN service is destroyed after every test; MainService is destroyed just in the
        // test that checks its shutdown.
        vpn.destroy();
    }

    private void startVPN(ArrayList<String> passIps, ArrayList<Integer> passMasks) {
        VpnServiceController.getInstance().startVPN("10.8.0.6", "255.255.255.0", passIps, passMasks, 24, 1380);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowVpnServiceBuilder startTunnel() throws InterruptedException {
        startVPN(new ArrayList<>(), new ArrayList<>());
        // Null when no tunnel fd is logged within the wait.
        return Start.awaitTunnel();
    }

    /** Starts the VPN without consent, and gives the user's answer when PrepareVpnServiceActivity asks. */
    private Activity answerConsent(int answer) throws InterruptedException {
        // A non-null prepare result makes the service ask the user through
        // PrepareVpnServiceActivity.
        ShadowVpnService.setPrepareResult(new Intent());
        startVPN(new ArrayList<>(), new ArrayList<>());
        // The activity is built from the intent the service started, as Android would launch it.
        Activity activity = Robolectric.buildActivity(PrepareVpnServiceActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult ask = Start.awaitConsentRequest(activity);
        // The consent request must use request code 888.
        assertEquals(888, ask.requestCode);
        // Delivers the user's answer as an activity result; idle then runs the work that answer
        // queued.
        shadowOf(activity).receiveResult(ask.intent, answer, null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startInitialisesEngineWithCacheDir() {
        // The engine log and toast come from MainService's creation in startServices; no VPN start
        // is needed.
        assertTrue(Start.engineLogged("engine initialised, temp dir: " + main.get().getCacheDir().getAbsolutePath()));
        assertEquals("cyrodor-vpn started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startVpnEstablishesTunnelAndHandsEngineItsFd() throws Exception {
        startVPN(new ArrayList<>(Arrays.asList("192.168.7.0", "172.16.0.0")), new ArrayList<>(Arrays.asList(24, 12)));
        ShadowVpnServiceBuilder tun = Start.awaitTunnel();

        assertEquals("cyrodor_vpn_channel", shadowOf(main.get()).getLastForegroundNotification().getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, main.get().getForegroundServiceType());
        // The local address keeps its host part under the prefix length.
        assertEquals(Arrays.asList("10.8.0.6/24"), tun.addresses);
        assertEquals(Arrays.asList("8.8.8.8", "2001:4860:4860::8888"), tun.dnsServers);
        assertEquals(1380, tun.getMtu());
        assertEquals(Arrays.asList("10.8.0.0/24", "192.168.7.0/24", "172.16.0.0/12"), tun.routes);
        // The fd the engine received is the one that establish opened.
        assertTrue(Start.engineLogged("engine tun fd: " + tun.tunnel.getFd()));
    }

    @Test
    public void passThroughListsOfUnequalLengthAddNoRoute() throws Exception {
        // Two addresses with one length are not paired, so only the subnet route is added.
        startVPN(new ArrayList<>(Arrays.asList("192.168.7.0", "172.16.0.0")), new ArrayList<>(Arrays.asList(24)));

        assertEquals(Arrays.asList("10.8.0.0/24"), Start.awaitTunnel().routes);
    }

    @Test
    public void grantedConsentEndsInTunnelAndActivityFinishing() throws Exception {
        Activity activity = answerConsent(Activity.RESULT_OK);

        assertNotNull(Start.awaitTunnel());
        // it finishes itself 1 s after the consent
        for (int i = 0; i < 60 && !activity.isFinishing(); i++)
            Thread.sleep(50);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedConsentStopsVpnAndMainService() throws Exception {
        answerConsent(Activity.RESULT_CANCELED);

        // A denied consent makes MainService stop itself, and no builder reaches establish.
        assertTrue(shadowOf(main.get()).isStoppedBySelf());
        assertNull(ShadowVpnServiceBuilder.established);
    }

    @Test
    public void stopVpnClosesTunnelAndMainServiceQuitsEngine() throws Exception {
        ShadowVpnServiceBuilder tun = startTunnel();

        // The asserts right after stopVPN, without idling, show the fd closed, the engine given
        // -1, the service unbound and MainService stopped.
        VpnServiceController.getInstance().stopVPN();
        assertFalse(tun.tunnel.getFileDescriptor().valid());
        assertTrue(Start.engineLogged("engine tun fd: -1"));
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertTrue(shadowOf(main.get()).isStoppedBySelf());

        // Destroying MainService makes the engine quit and kills the process; ShadowProcess only
        // records the kill, so the JVM keeps running.
        main.destroy();
        assertTrue(Start.engineLogged("engine quit"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void stopVpnEndsWorkerOfRestartMadeWhileFirstWorkerStarts() throws Exception {
        // No idle after this first start, so the second start follows while the first worker is
        // still setting up.
        VpnServiceController.getInstance().startVPN("10.8.0.6", "255.255.255.0", new ArrayList<>(), new ArrayList<>(), 24, 1380);
        startVPN(new ArrayList<>(), new ArrayList<>());
        // the first worker ends once it has set up, after the restart has started the second
        for (int i = 0; i < 100 && !Start.engineLogged("vpnservice thread stop"); i++)
            Thread.sleep(50);

        // After the stop, each thread named MyVpnRunnable gets 2 s to end and must then be dead.
        VpnServiceController.getInstance().stopVPN();
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getName().equals("MyVpnRunnable")) {
                worker.join(2000);
                assertFalse(worker.isAlive());
            }
        }
    }

    @Test
    public void revokeTransactionClosesTunnelAndOtherCodeLeavesItOpen() throws Exception {
        ShadowVpnServiceBuilder tun = startTunnel();

        // A code other than the revoke code returns false and leaves the fd open; the revoke code
        // returns true and closes it.
        assertFalse(vpnBinder.transact(0xfffffe, Parcel.obtain(), null, 0));
        assertTrue(tun.tunnel.getFileDescriptor().valid());
        assertTrue(vpnBinder.transact(0xffffff, Parcel.obtain(), null, 0));
        assertFalse(tun.tunnel.getFileDescriptor().valid());
    }

    @Test
    public void protectSocket() {
        // The fd number goes to the engine, which logs it as protected.
        vpn.get().protectSocket(42);

        assertTrue(Start.engineLogged("socket 42 protected"));
    }
}
