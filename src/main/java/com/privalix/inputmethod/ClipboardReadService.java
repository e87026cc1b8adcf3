/*
 * Foreground service that reads the clipboard once per start command and leaves the result in
 * shared preferences. onCreate creates a low-priority notification and enters the foreground.
 * onStartCommand removes any earlier result, reads the clipboard 100 ms later and stops itself at
 * 200 ms. readClipboard stores "error" itself when it fails, while the posted Runnable stores text
 * and empty results.
 */
package com.privalix.inputmethod;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

/**
 * One-shot foreground service that reads the clipboard once. It passes the result to
 * ClipboardServiceHelper through KEY_CLIPBOARD in PREF_NAME. The stored value is the clip text, or
 * "error", or "" when nothing readable was found.
 */
public class ClipboardReadService extends Service {

    /**
     * ClipboardServiceHelper clears and checks this same file and key. Changing either constant
     * here changes the hand-off with it.
     */
    public static final String PREF_NAME = "clipboard_pref";
    public static final String KEY_CLIPBOARD = "clipboard_content";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 清除之前的剪贴板数据
        clearClipboardInSharedPreferences();

        // 延迟读取剪贴板内容
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // ClipboardServiceHelper.readClipboard looks for the result until it is stored.
                String clipboardContent = readClipboard();
                // null means readClipboard has already stored "error", so nothing more is written
                // here.
                if (clipboardContent != null) {
                    saveClipboardToSharedPreferences(clipboardContent);
                }
            }
        }, 100); // 延迟100毫秒
        // 延迟停止服务
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 停止服务
                stopForeground(true);
                // Runs after the read, because both Runnables go to the same Looper and this one
                // has the longer delay.
                stopSelf();
            }
        }, 200); // 延迟200毫秒
        // START_STICKY lets the system restart the service after it is killed. The intent is not
        // read, so a restart with a null intent simply clears the key and reads again.
        return START_STICKY;
    }


    /**
     * Returns the first item's text, or "" when there is none. A null ClipData or any exception
     * stores "error" and returns null.
     */
    private String readClipboard() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                // With no primary clip nothing is stored here. The method falls through to return
                // "", which the caller then stores as an empty result.
                if (clipboardManager.hasPrimaryClip()) {

                    ClipData clipData = clipboardManager.getPrimaryClip();
                    if (clipData != null) {
                        if (clipData.getItemCount() > 0) {
                            // A non-text item has no text and counts as empty.
                            String query = Objects.toString(clipboardManager.getPrimaryClip().getItemAt(0).getText(), "");
                            // Logs only the length of the text, never the text itself.
                            Log.e("readClipboard", "length " + query.length());
                            if (!TextUtils.isEmpty(query)) {
                                return query;
                            }
                        }

                    } else {
                        Log.e("clipData", "clipData is null");
                        saveClipboardToSharedPreferences("error");
                        return null;
                    }
                } else {
                    Log.e("hasPrimaryClip", "hasPrimaryClip is false");
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            saveClipboardToSharedPreferences("error");
            return null;
        }
        // Also reached with a null ClipboardManager, an empty item list or empty item text.
        return "";
    }

    private void saveClipboardToSharedPreferences(String content) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_CLIPBOARD, content);
        // Writes to disk in the background. The in-memory value can be seen at once by readers in
        // the same process.
        editor.apply();
    }

    private void clearClipboardInSharedPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key is removed rather than set to "", because the helper treats any present key,
        // including "", as a finished read.
        editor.remove(KEY_CLIPBOARD);
        editor.apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 创建前台服务的通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "read_service_channel",
                    "Clipboard Read",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, "read_service_channel")
                .setContentTitle("正在读取剪贴板")
                .setContentText("请稍候...")
                .setSmallIcon(android.R.drawable.ic_menu_edit)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // startForeground has to run soon after the helper's startForegroundService call.
        // Notification id 1 is also used by ClipboardWriteService.
        startForeground(1, notification); // 启动前台服务
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, not bound.
        return null;
    }
}
