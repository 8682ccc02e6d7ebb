/*
 * Keeps calls to newer notification and foreground-service APIs in one class. Each may run only on
 * a platform level that has the API, and MainService guards its calls with Build.VERSION checks.
 */
package com.cyrodor.weintekp2p;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class NotificationApiHelper {
    private NotificationApiHelper() {}

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void startForegroundWithType(
            MainService service,
            int id,
            Notification notification,
            int type) {
        // The three-argument startForeground exists from API 29. MainService calls it only on API
        // 34 and above.
        service.startForeground(id, notification, type);
    }
}
