/*
 * Defines a cross-process Binder contract for delivering one status update made of four strings.
 * Stub receives incoming transactions and hands them to newStatus. asInterface gives callers
 * either the in-process object or a Proxy. The Proxy packs the strings in a fixed order and sends
 * them one-way, so the sender does not wait and gets no reply. Default is an implementation that
 * ignores every update.
 */
package com.cyrodor.ovpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback extends IInterface {
  static final String DESCRIPTOR = "com.cyrodor.ovpn.api.IOpenVPNStatusCallback";

  public void newStatus(String uuid, String state, String message, String level) throws RemoteException;

  public static abstract class Stub extends Binder implements IOpenVPNStatusCallback {
    static final int TRANSACTION_newStatus = 1;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IOpenVPNStatusCallback asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      // When the binder lives in this process, the lookup yields the Stub itself, so calls skip
      // parcel marshalling entirely.
      IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
      if (iInterface != null && iInterface instanceof IOpenVPNStatusCallback)
        return (IOpenVPNStatusCallback)iInterface; 
      return new Proxy(binder);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
        // Checks the token the Proxy wrote with writeInterfaceToken, so a caller using a different
        // interface fails before any string is read.
        data.enforceInterface(DESCRIPTOR);
      } else if (code == IBinder.INTERFACE_TRANSACTION) {
        // interface descriptor query
        reply.writeString(DESCRIPTOR);
        return true;
      } 
      if (code != TRANSACTION_newStatus)
        return super.onTransact(code, data, reply, flags); 
      // Reads must follow the Proxy's write order, which is uuid, state, message, then level.
      newStatus(data.readString(), data.readString(), data.readString(), data.readString());
      return true;
    }

    private static class Proxy implements IOpenVPNStatusCallback {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      public IBinder asBinder() {
        return this.mRemote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
          parcel.writeInterfaceToken(DESCRIPTOR);
          parcel.writeString(uuid);
          parcel.writeString(state);
          parcel.writeString(message);
          parcel.writeString(level);
          // one-way call, no reply parcel
          this.mRemote.transact(TRANSACTION_newStatus, parcel, null, IBinder.FLAG_ONEWAY);
          return;
        } finally {
          // Recycling in finally returns the parcel to the pool even when transact throws.
          parcel.recycle();
        }
      }
    }
  }

  public static class Default implements IOpenVPNStatusCallback {
    public IBinder asBinder() {
      return null;
    }

    /**
     * Does nothing, so every update passed here is dropped.
     */
    public void newStatus(String uuid, String state, String message, String level) throws RemoteException {}
  }
}
