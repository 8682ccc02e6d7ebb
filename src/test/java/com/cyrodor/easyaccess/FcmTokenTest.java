/*
 * Checks under Robolectric that MyFirebaseInstanceIDService's onTokenRefresh sends a local
 * broadcast with action fcmToken carrying the token Firebase already holds in its extra, and that
 * getToken returns the same token afterwards. The token is written with Start.storeFcmToken before
 * Firebase starts. clearFirebase resets Firebase's static instances after the test so another test
 * can initialise it again.
 */
package com.cyrodor.easyaccess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyrodor.weintekp2p.Start;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest {
    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
    }

    @Test
    public void tokenRefreshBroadcastsTheTokenThatFirebaseHolds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the cached LocalBroadcastManager, which static state keeps across tests in one
        // sandbox, so the receiver registers on a manager of this test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Written before initializeApp so Firebase finds the token in its store when it starts.
        Start.storeFcmToken(app, "fcm-token-1");
        FirebaseApp.initializeApp(app);
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("fcmToken"));

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // Runs the main looper's queued work so the broadcast is delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast is expected, carrying the stored token.
        assertEquals(Arrays.asList("fcm-token-1"), received);
        assertEquals("fcm-token-1", MyFirebaseInstanceIDService.getToken());
    }
}
