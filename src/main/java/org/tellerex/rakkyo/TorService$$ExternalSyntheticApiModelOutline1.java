/*
 * Static helpers that wrap API-26+ calls for TorService: notification builders on a channel, the
 * two channels whose ids match TorService's, channel setting tweaks, a foreground-service
 * PendingIntent, and startForegroundService.
 */
package org.tellerex.rakkyo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public abstract class TorService$$ExternalSyntheticApiModelOutline1 {
    public static Notification.Builder m(TorService torService, String channelId) {
        return new Notification.Builder(torService, channelId);
    }

    public static NotificationChannel m$1(String name) {
        // The importance is passed as a raw number, and the name is the caller's text.
        return new NotificationChannel("alerts", name, 3);
    }

    public static NotificationChannel m(String name) {
        return new NotificationChannel("status", name, 2);
    }

    public static void m$1(NotificationChannel notificationChannel) {
        notificationChannel.setLockscreenVisibility(-1);
    }

    public static PendingIntent m(TorService torService, int requestCode, Intent intent) {
        return PendingIntent.getForegroundService(torService, requestCode, intent, 67108864);
    }

    /**
     * Does nothing and returns at once.
     */
    public static void m() {
    }

    public static void m(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }

    public static void m(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
