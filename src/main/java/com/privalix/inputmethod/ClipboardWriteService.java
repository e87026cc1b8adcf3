/*
 * Foreground service that copies the EXTRA_TEXT string to the clipboard, reads it back with
 * ClipBoardUtil.paste, and stores "success" or "error" under KEY_CLIPBOARD for
 * ClipboardServiceHelper to check. All the work runs synchronously in onStartCommand, and the
 * service stops before that method returns. Null or empty text stores no flag.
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
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class ClipboardWriteService extends Service {

    public static final String PREF_NAME = "clipboard_write_pref";
    public static final String KEY_CLIPBOARD = "clipboard_write_flag";
    public static final String EXTRA_TEXT = "text_to_copy";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 从 Intent 中获取要复制的文本
        String textToCopy = intent.getStringExtra(EXTRA_TEXT);

        // 清除之前的剪贴板写入标志
        clearClipboardInSharedPreferences();

        // Null or empty text skips the copy and leaves the key absent, so a reader waiting for a
        // flag finds none.
        if (textToCopy != null && !textToCopy.isEmpty()) {
            copyToClipboard(textToCopy);
        }

        // 停止服务
        stopForeground(true);
        stopSelf();

        return START_NOT_STICKY; // 不需要重新启动
    }

    // 复制文本到剪贴板
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        try {

            // The write counts only if the read-back equals the text exactly. If paste throws for
            // lack of access, or returns "" because the clip couldn't be read, "error" is stored.
            if (ClipBoardUtil.paste(getBaseContext()).equals(text)) {
                // The toast appears only for a copy that was checked by reading it back.
                Toast.makeText(getBaseContext(), "复制成功", Toast.LENGTH_SHORT).show();
                saveClipboardToSharedPreferences("success");
            } else {
                saveClipboardToSharedPreferences("error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            saveClipboardToSharedPreferences("error");
        }
    }

    // 保存剪贴板写入标志到 SharedPreferences
    private void saveClipboardToSharedPreferences(String flag) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_CLIPBOARD, flag);
        editor.apply();
    }

    // 清除 SharedPreferences 中的剪贴板写入标志
    private void clearClipboardInSharedPreferences() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(KEY_CLIPBOARD);
        editor.apply();
    }

    /**
     * Stores "error" only, and the same reader treats it as a failed write.
     */
    public void goClipboardSetting() {
        saveClipboardToSharedPreferences("error");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 创建前台服务的通知
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "copy_service_channel",
                    "Clipboard Copy",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, "copy_service_channel")
                .setContentTitle("正在复制文本")
                .setContentText("请稍候...")
                .setSmallIcon(android.R.drawable.ic_menu_edit)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        // Uses the same notification id, 1, as ClipboardReadService.
        startForeground(1, notification); // 启动前台服务
    }
}
