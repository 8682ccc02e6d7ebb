/*
 * Checks IOpenVPNStatusCallback's binder classes: a newStatus call made through the proxy is
 * packed into a Parcel, carried by a binder to the Stub, and reaches the Stub's newStatus with its
 * four strings in the same order. It also checks that the Default implementation takes a newStatus
 * call and has no binder.
 */
package com.cyrodor.ovpn.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusCallbackTest {
    @Test
    public void proxyDeliversTheFourStringsInOrderToStub() throws Exception {
        List<String> received = new ArrayList<>();
        IOpenVPNStatusCallback.Stub stub = new IOpenVPNStatusCallback.Stub() {
            @Override
            public void newStatus(String uuid, String state, String message, String level) {
                received.addAll(Arrays.asList(uuid, state, message, level));
            }
        };
        // a binder of another process: no local interface, its calls go on to the Stub
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };

        // asInterface returns a proxy here; its call reaches remote.onTransact, which hands the
        // Parcel to stub.transact to unpack.
        IOpenVPNStatusCallback.Stub.asInterface(remote).newStatus("CONNECTED", "SUCCESS", "10.8.0.6", "tun0");

        // Equal lists show that the arguments keep their order through the Parcel.
        assertEquals(Arrays.asList("CONNECTED", "SUCCESS", "10.8.0.6", "tun0"), received);
        IOpenVPNStatusCallback.Default none = new IOpenVPNStatusCallback.Default();
        none.newStatus("CONNECTED", "SUCCESS", "10.8.0.6", "tun0");
        // Default's newStatus only has to return without error; its asBinder gives null.
        assertNull(none.asBinder());
    }
}
