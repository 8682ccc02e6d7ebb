package com.cyrodor.weintekp2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {
    private MainService main;
    private ServiceController<CyrodorVpnService> vpn;

    @Before
    public void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVpnServiceBuilder.established = null;
        ShadowVpnService.setPrepareResult(null);
        main = Robolectric.buildService(MainService.class).create().get();
        Intent bind = new Intent(app, CyrodorVpnService.class);
        vpn = Robolectric.buildService(CyrodorVpnService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CyrodorVpnService.class), vpn.get().onBind(bind));
    }

    @After
    public void stopTunnel() {
        vpn.destroy();
    }

    private ShadowVpnServiceBuilder startVPN(ArrayList<String> passIps, ArrayList<Integer> passMasks)
            throws InterruptedException {
        VpnServiceController.getInstance().startVPN("10.8.0.6", "255.255.255.0", passIps, passMasks, 24, 1380);
        shadowOf(Looper.getMainLooper()).idle();
        return Start.awaitTunnel();
    }

    @Test
    public void startInitialisesEngineWithCacheDir() {
        assertTrue(Start.engineLogged("engine initialised, temp dir: " + main.getCacheDir().getAbsolutePath()));
        assertEquals("cyrodor-vpn started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startVpnEstablishesTunnelAndHandsEngineItsFd() throws Exception {
        ShadowVpnServiceBuilder tun = startVPN(new ArrayList<>(Arrays.asList("192.168.7.0", "172.16.0.0")),
                new ArrayList<>(Arrays.asList(24, 12)));

        assertEquals("cyrodor_vpn_channel", shadowOf(main).getLastForegroundNotification().getChannelId());
        assertEquals(Arrays.asList("10.8.0.6/24"), tun.addresses);
        assertEquals(Arrays.asList("8.8.8.8", "2001:4860:4860::8888"), tun.dnsServers);
        assertEquals(1380, tun.getMtu());
        assertEquals(Arrays.asList("10.8.0.0/24", "192.168.7.0/24", "172.16.0.0/12"), tun.routes);
        assertTrue(Start.engineLogged("engine tun fd: " + tun.tunnel.getFd()));
    }

    @Test
    public void passThroughListsOfUnequalLengthAddNoRoute() throws Exception {
        ShadowVpnServiceBuilder tun = startVPN(new ArrayList<>(Arrays.asList("192.168.7.0", "172.16.0.0")),
                new ArrayList<>(Arrays.asList(24)));

        assertEquals(Arrays.asList("10.8.0.0/24"), tun.routes);
    }

    @Test
    public void protectSocket() {
        vpn.get().protectSocket(42);

        assertTrue(Start.engineLogged("socket 42 protected"));
    }
}
