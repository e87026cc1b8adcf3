/*
 * Static helpers for notifications: checking whether this app may post them, opening its
 * notification settings, and building the screen-capture notification on the "capture" channel.
 * The check picks a path by API level. Every exception in it comes back as a boolean rather than
 * being thrown.
 */
package com.privalix.inputmethod;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Method;

public class NotificationUtils {
    public  static boolean isNotifyEnabled(Context context) {
        try {
            // API 26 and higher use the reflective per-package query. Older versions ask the
            // notification manager directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return isEnabledV26(context);
            } else {
                return isEnabledV19(context);
            }
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Reached only below API 26, and a missing manager gives false. From API 24 the framework's
     * areNotificationsEnabled is used; below that, NotificationManagerCompat supplies the answer.
     */
    private static boolean isEnabledV19(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return notificationManager.areNotificationsEnabled();
        } else {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }
    }
    /**
     * Calls the hidden getService and then areNotificationsEnabledForPackage(pkg, uid) by
     * reflection. Any failure, such as a method being absent or inaccessible, or a null manager,
     * returns true, so an unknown state counts as enabled.
     */
    private static boolean isEnabledV26(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = applicationInfo.uid;
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Method sService = notificationManager.getClass().getDeclaredMethod("getService");
            sService.setAccessible(true);
            Object iNotificationManager = sService.invoke(notificationManager);
            Method areNotificationsEnabledForPackage = iNotificationManager.getClass().getDeclaredMethod("areNotificationsEnabledForPackage", String.class, Integer.TYPE);
            areNotificationsEnabledForPackage.setAccessible(true);
            return (boolean) areNotificationsEnabledForPackage.invoke(iNotificationManager, pkg, uid);
        } catch (Exception e) {
            return true;
        }
    }
    public static void openNoticeSetting(Context context) {
        try {
            Intent intent = new Intent();
            // Both branches use ACTION_APP_NOTIFICATION_SETTINGS. From API 26 the package goes in
            // EXTRA_APP_PACKAGE; below that it goes in the "app_package" and "app_uid" extras. A
            // failure to start the page is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            }else{
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }
    public static Notification createNotification(Context context) {
        // The channel is created only on API 26 and higher. Calling this again with the same id
        // updates the existing channel's name and description rather than adding a new one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String myChannelId = "capture";
            String myChannelName = "capture_channel";

            {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(myChannelId, myChannelName, importance);
                channel.setDescription("截屏通知");
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                // Vibration timings in milliseconds: no delay, vibrate for 500, then pause for
                // 1000.
                channel.setVibrationPattern(new long[]{0, 500, 1000});

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }
            }

        }

        // The channel id must match myChannelId above so that the notification lands on that
        // channel on API 26 and higher; older versions ignore it.
        Notification notification =
                new NotificationCompat.Builder(context, "capture")
                        .setContentTitle("截屏通知")
                        .setContentText("")
                        .setSmallIcon(R.drawable.key_logo)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .build();
        return notification;
    }
}
