/*
 * Runs an Android VPN service that builds a TUN interface on a worker thread and hands its file
 * descriptor to native code through nativeSetTunFd, sending -1 whenever the interface is closed or
 * could not be built. startVPN stores the address, prefix length, MTU and pass-through networks in
 * fields, then starts a thread that reads those fields, builds the interface with routes for the
 * VPN range and each pass-through network, and sleeps until interrupted. stopVPN, onRevoke,
 * onDestroy and a restart share one teardown: interrupt the worker, close the interface, clear
 * mThread. protectSocket lets a given socket bypass the tunnel.
 */
package com.cyrodor.weintekp2p;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class CyrodorVpnService extends VpnService {
    private Thread mThread;
    /**
     * The established TUN interface; closeInterface closes it, tells native code -1 and sets it
     * back to null.
     */
    private ParcelFileDescriptor mInterface;
    private int tunfd_;
    private String vpn_ip_;
    private String vpn_subnet_;
    private int vpn_subnet_len_;
    private int mtu_;
    /**
     * Parallel to pass_through_masks_: entry i of each list together makes one pass-through
     * network.
     */
    private ArrayList<String> pass_through_ips_;
    private ArrayList<Integer> pass_through_masks_;

    private native void nativeSetTunFd(int fd);
    /**
     * Route set for the VPN range; the worker clears it before each build so routes from an
     * earlier start do not carry over.
     */
    private final NetworkSpace mRoutes = new NetworkSpace();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        /**
         * Gives an in-process client direct access to this service, so it can call startVPN,
         * stopVPN and protectSocket.
         */
        public CyrodorVpnService getService() {
            return CyrodorVpnService.this;
        }

        /**
         * Every code other than the revoke code returns false without delegating to
         * Binder.onTransact.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) {
            // the last call transaction code revokes the VPN
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                return true;
            } else
                return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every intent.
        VpnServiceController.nativeLogMessage(Log.DEBUG, "onBind called");
        return mBinder;
    }

    @Override
    public void onRevoke() {
        VpnServiceController.nativeLogMessage(Log.DEBUG, "vpn service revoked");
        // Teardown runs only when a worker exists; super.onRevoke runs either way.
        if (mThread!=null) {
            mThread.interrupt();
            closeInterface();
            mThread=null;
        }
        super.onRevoke();
    }

    public void setTUNFD(int fd){
        VpnServiceController.nativeLogMessage(Log.DEBUG, String.format("set tunfd: %d", fd));
        tunfd_ = fd;
        nativeSetTunFd(fd);
    }

    public void protectSocket(int fd){
        // Exempts the socket from the VPN's routing so its traffic goes out directly instead of
        // back into the tunnel.
        protect(fd);
        VpnServiceController.nativeLogMessage(Log.DEBUG, String.format("socket %d protected", fd));
    }

    protected void closeInterface()
    {
        try {
            if (mInterface != null){
                // Native code is told -1 before the descriptor is closed, so it stops using a
                // descriptor that is about to become invalid.
                nativeSetTunFd(-1);
                mInterface.close();
                mInterface=null;
            }
        }
        catch (Exception e) {}
    }

    public void stopVPN(){
        // Interrupting ends the worker's sleep loop; its finally block then leaves mThread alone
        // because it is already null here.
        if (mThread!=null) {
            mThread.interrupt();
            closeInterface();
            mThread=null;
        }
    }

    /**
     * Returns a flat array with three entries per interface: name, address and prefix length.
     */
    private native String[] getIfconfig();

    private void addLocalNetworksToRoutes()
    {
        VpnServiceController.nativeLogMessage(Log.DEBUG, "addLocalNetworksToRoutes");
        boolean sdk_ge_kitkat = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
        boolean sdk_ge_lollipop = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        VpnServiceController.nativeLogMessage(Log.DEBUG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT = " + sdk_ge_kitkat);
        VpnServiceController.nativeLogMessage(Log.DEBUG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP = " + sdk_ge_lollipop);
        String[] ifstrs = getIfconfig();
        VpnServiceController.nativeLogMessage(Log.DEBUG, "number of interfaces: " + ifstrs.length /3);
        // Steps through the array three entries at a time; for example, six entries give two
        // interfaces, read at indices 0 and 3.
        for(int i=0;i<ifstrs.length;i+=3) {
            String interfaceName = ifstrs[i];
            String ip = ifstrs[i+1];
            String maskLen = ifstrs[i+2];
            // Loopback, tunnel, mobile-data and wlan interfaces are skipped, so only other local
            // networks reach mRoutes.
            if (interfaceName == null || interfaceName.equals("lo")
                    || interfaceName.startsWith("tun") || interfaceName.startsWith("rmnet")
                    || interfaceName.startsWith("v4-rmnet") || interfaceName.startsWith("v4-ccmni")
                    || interfaceName.startsWith("wlan")
                    ) {
                VpnServiceController.nativeLogMessage(Log.DEBUG, "(skip) " + interfaceName + ","
                        + ip + "," + maskLen);
                continue;
            }
            VpnServiceController.nativeLogMessage(Log.DEBUG, interfaceName + "," + ip + "," + maskLen);
            if (ip != null && maskLen != null) {
                // The VPN's own address is never added as a local network.
                if (ip.equals(vpn_ip_))
                    continue;
                CIDRIP addr = new CIDRIP(ip, maskLen);
                mRoutes.addIPSplit(addr, true);
            } else {
                Log.e("CyrodorP2P", "Local routes are broken?! (Report to author) " + TextUtils.join("|", ifstrs));
            }
        }
    }

    /**
     * Returns as soon as the worker starts; success or failure reaches native code only through
     * nativeSetTunFd. Any running worker is stopped first, so at most one interface is open at a
     * time.
     */
    public void startVPN(final String vpn_ip, final String vpn_subnet, ArrayList<String> pass_through_ips, ArrayList<Integer> pass_through_masks, int vpn_subnet_len, int mtu){
        if (mThread!=null) {
            mThread.interrupt();
            closeInterface();
            mThread=null;
        }
        vpn_ip_ = vpn_ip;
        vpn_subnet_ = vpn_subnet;
        vpn_subnet_len_ = vpn_subnet_len;
        mtu_ = mtu;
        pass_through_ips_ = pass_through_ips;
        pass_through_masks_ = pass_through_masks;
        //establish tunnel interface
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // With no address the thread ends without building an interface and
                        // without telling native code anything.
                        if(vpn_ip_ == null) return;
                        VpnServiceController.nativeLogMessage(Log.DEBUG, String.format("vpnservice thread, vpn_ip: %s/%d, mtu: %d", vpn_ip_, vpn_subnet_len_, mtu_));
                        Builder builder = new Builder();
                        builder.setSession("CyrodorVPNService")
                                .addAddress(vpn_ip_,vpn_subnet_len_)
                                .addDnsServer("8.8.8.8")
                                .addDnsServer("2001:4860:4860::8888")
                                .setMtu(mtu_);
                        try {
                            // A still-open previous interface is closed here directly, so native
                            // code is not sent -1 at this point.
                            if(mInterface!=null)
                                mInterface.close();
                        }catch (Exception e){
                        }
                        VpnServiceController.nativeLogMessage(Log.DEBUG, "build vpnservice interface");
                        CIDRIP vpnrange = new CIDRIP(vpn_ip_, vpn_subnet_len_);
                        vpnrange.normalise();

                        //only vpn ip address is added to vpn's route table
                        mRoutes.clear();
                        mRoutes.addIP(vpnrange, true);

                        // A route the Builder rejects is logged and skipped, so establish still
                        // runs with the remaining routes.
                        for (NetworkSpace.ipAddress route : mRoutes.getPositiveIPList()) {
                            VpnServiceController.nativeLogMessage(Log.DEBUG, "to add route: " + route);
                            try {
                                builder.addRoute(route.getIPv4Address(), route.networkMask);
                                Log.d("CyrodorP2P", "route added: " + route.getIPv4Address() + " " + route.networkMask);
                                VpnServiceController.nativeLogMessage(Log.DEBUG, "route added: " + route.getIPv4Address() + " " + route.networkMask);
                            } catch (IllegalArgumentException ex) {
                                Log.e("CyrodorP2P", "add route rejected: " + route + " " + ex.getLocalizedMessage());
                                VpnServiceController.nativeLogMessage(Log.DEBUG, "add route rejected: " + route + " " + ex.getLocalizedMessage());
                            }
                        }

                        // Pairs are matched by index; if the two lists differ in size, no
                        // pass-through route is added at all.
                        if (pass_through_ips_.size() == pass_through_masks_.size()) {
                            for (int i = 0; i < pass_through_ips_.size(); ++i) {
                                NetworkSpace.ipAddress pt = new NetworkSpace.ipAddress(new CIDRIP(pass_through_ips_.get(i), pass_through_masks_.get(i)), true);
                                VpnServiceController.nativeLogMessage(Log.DEBUG, "try to add pt: " + pt.getIPv4Address() + " " + pt.networkMask);
                                // This call is not guarded locally, so a rejected pass-through
                                // route reaches the outer catch, which sends -1 and ends the
                                // thread.
                                builder.addRoute(pt.getIPv4Address(), pt.networkMask);
                            }
                        }

                        try {
                            // Builder.establish returns null if the app is not prepared as the
                            // VPN, which the null check below covers along with the caught
                            // exceptions.
                            mInterface = builder.establish();
                        } catch (IllegalArgumentException e) {
                            VpnServiceController.nativeLogMessage(Log.DEBUG, "vpnservice IllegalArgumentException");
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            VpnServiceController.nativeLogMessage(Log.DEBUG, "vpnservice IllegalStateException");
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            VpnServiceController.nativeLogMessage(Log.DEBUG, "vpnservice SecurityException");
                            e.printStackTrace();
                        }
                        if (mInterface == null) {
                            VpnServiceController.nativeLogMessage(Log.DEBUG, "establish interface failed.");
                            nativeSetTunFd(-1);
                            return;
                        }
                        VpnServiceController.nativeLogMessage(Log.DEBUG,
                                String.format("VPNService start, the tunfd is: %d, ip: %s, mtu: %d",
                                        mInterface.getFd(), vpn_ip_, mtu_));
                        // Only the raw descriptor is shared; mInterface keeps ownership, so the
                        // number stays valid until closeInterface runs.
                        setTUNFD(mInterface.getFd());
                    } catch (Exception e) {
                        e.printStackTrace();
                        nativeSetTunFd(-1);
                        return;
                    }
                    // keep the thread alive until it is interrupted
                    try {
                        // The interface stays open while this loop sleeps; an interrupt from a
                        // teardown throws InterruptedException, which ends the loop and the
                        // thread.
                        while(true)
                            Thread.sleep(33);
                    } catch (Exception e) {}
                } finally {
                    // This runs on the worker thread; after a restart mThread is the new worker,
                    // which stays.
                    if (mThread == Thread.currentThread())
                        mThread = null;
                    VpnServiceController.nativeLogMessage(Log.DEBUG, "vpnservice thread stop");
                }
            }
        }, "MyVpnRunnable");

        //start the thread
        mThread.start();
    }

    @Override
    public void onDestroy(){
        VpnServiceController.nativeLogMessage(Log.DEBUG, "CyrodorVpnService destroyed");
        // Same teardown as stopVPN, so native code is told -1 and the interface is closed before
        // the service goes away.
        if (mThread!=null) {
            mThread.interrupt();
            closeInterface();
            mThread=null;
        }
        super.onDestroy();
    }
}
