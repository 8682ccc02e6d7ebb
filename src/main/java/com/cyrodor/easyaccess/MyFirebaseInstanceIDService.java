package com.cyrodor.easyaccess;

import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseInstanceIDService";
    private static final String FCM_TOKEN = "fcmToken";

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = getToken();
        //Log the refresh without exposing the token
        Log.d(TAG, "Refreshed token received");

         sendRegistrationToServer(refreshedToken);
    }

    /**
     * Static so callers can read the current token without the service running.
     */
    public static String getToken()
    {
        //Get hold of the registration token
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Broadcasts the token locally to receivers registered for FCM_TOKEN.
     */
    private void sendRegistrationToServer(final String token) {

        // The action is FCM_TOKEN, so only receivers registered for "fcmToken" get this;
        // LocalBroadcastManager keeps it inside this app's process.
        Intent intent = new Intent(FCM_TOKEN);
        intent.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }




}
