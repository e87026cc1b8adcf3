package com.privalix.inputmethod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

/**
 * Starts the one-shot services and collects their results from shared preferences after a delay,
 * looking again every 100 ms until the service has stored one. No binding or broadcast is involved.
 */
public class ClipboardServiceHelper {

    // 定义读取回调接口
    public interface ClipboardReadCallback {
        void onClipboardReadSuccess(String content);

        void onClipboardReadError();
    }

    // 定义写入回调接口
    public interface ClipboardWriteCallback {
        void onClipboardWriteSuccess();

        void onClipboardWriteError();
    }

    // 写入剪贴板的方法
    public static void writeClipboard(final Context context, final String textToCopy, final ClipboardWriteCallback callback) {
        Intent intent = new Intent(context, ClipboardWriteService.class);
        intent.putExtra(ClipboardWriteService.EXTRA_TEXT, textToCopy);
        // A flag left by an earlier write must not be taken for this one.
        context.getSharedPreferences(ClipboardWriteService.PREF_NAME, Context.MODE_PRIVATE).edit().remove(ClipboardWriteService.KEY_CLIPBOARD).apply();
        ContextCompat.startForegroundService(context, intent);
        // Empty text sets no flag, and then neither callback fires. The Handler needs a Looper on
        // the calling thread.
        if (callback != null) {
            // 延迟读取写入结果
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(ClipboardWriteService.PREF_NAME, Context.MODE_PRIVATE);
                    String writeFlag = sharedPreferences.getString(ClipboardWriteService.KEY_CLIPBOARD, null);
                    if (writeFlag == null && !TextUtils.isEmpty(textToCopy)) {
                        new Handler().postDelayed(this, 100);
                    }
                    if ("error".equals(writeFlag)) {
                        callback.onClipboardWriteError();
                    }
                    if ("success".equals(writeFlag)) {
                        callback.onClipboardWriteSuccess();
                    }
                }
            }, 100); // 延迟100毫秒
        }
    }

    // 读取剪贴板的方法
    public static void readClipboard(final Context context, final ClipboardReadCallback callback) {
        Intent intent = new Intent(context, ClipboardReadService.class);
        // A result left by an earlier read must not be taken for this one.
        context.getSharedPreferences(ClipboardReadService.PREF_NAME, Context.MODE_PRIVATE).edit().remove(ClipboardReadService.KEY_CLIPBOARD).apply();
        ContextCompat.startForegroundService(context, intent);

        // 延迟读取服务保存的结果
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = context.getSharedPreferences(ClipboardReadService.PREF_NAME, Context.MODE_PRIVATE);
                if (!sharedPreferences.contains(ClipboardReadService.KEY_CLIPBOARD)) {
                    new Handler().postDelayed(this, 100);
                    return;
                }
                String clipboardContent = sharedPreferences.getString(ClipboardReadService.KEY_CLIPBOARD, "");
                if ("error".equals(clipboardContent)) {
                    callback.onClipboardReadError();
                } else {
                    callback.onClipboardReadSuccess(clipboardContent);
                }
            }
        }, 200); // 延迟200毫秒
    }
}
