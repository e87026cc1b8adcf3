/*
 * Short-lived activity that asks the user for screen capture consent and passes the grant to
 * ScreenCaptureService. onCreate launches the system capture prompt at once and listens for the
 * package's ACTION_CAPTURE_STOPPED broadcast, which closes the activity. On refusal it sends that
 * broadcast and shows the floating keyboard again. On approval it removes its task and, 350 ms
 * later, starts the service with the result code and data, as a foreground service from API 26.
 */
package com.privalix.inputmethod;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lzf.easyfloat.EasyFloat;

public class ProjectionPermissionActivity extends Activity {
    private MediaProjectionManager projectionManager;
    private static final int SCREEN_CAPTURE_REQUEST_CODE = 1000;
    private BroadcastReceiver receiver;
    /**
     * Holds the application context rather than the activity; it is used to build the broadcast
     * action name.
     */
    private static Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The prompt is launched before the receiver is registered, and its result returns through
        // onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_CODE);
        mContext = getApplicationContext();
        // The action is prefixed with the package name, so package p gives
        // "p.ACTION_CAPTURE_STOPPED", the same name onActivityResult broadcasts.
        String b_name = mContext.getPackageName() + ".ACTION_CAPTURE_STOPPED";
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (b_name.equals(intent.getAction())) {
                    Log.d("BroadcastReceiver", b_name + " receiver....");
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter(b_name);
        try{
            // A failure to register is swallowed.
            registerReceiver(receiver, filter);
        }catch (Exception err){

        }

    }

    private void startProjection() {
        //设置requestcode为1000  在onActivityResult中区分
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, SCREEN_CAPTURE_REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SCREEN_CAPTURE_REQUEST", "requestCode" + SCREEN_CAPTURE_REQUEST_CODE);
        Log.d("SCREEN_CAPTURE_REQUEST RESULTCODE", "RESULTCODE" + resultCode);
        // Any other request code takes the else branch, which is handled like a refusal.
        if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
            // Refusal: the broadcast is also caught by this activity's own receiver, and the
            // floating window with FloatKeyboard.TAG is shown again. Failures in either step are
            // ignored.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "您拒绝了截屏权限申请，无法截屏。", Toast.LENGTH_SHORT).show();
                String b_name = this.getPackageName() + ".ACTION_CAPTURE_STOPPED";
                Intent intent = new Intent(b_name);
                Log.d(this.getPackageName(), "ACTION_CAPTURE_STOPPED1");
                try{
                    sendBroadcast(intent);
                }catch (Exception err){

                }
                try {
                    EasyFloat.show(FloatKeyboard.TAG);
                }catch (Exception err){

                }
            }
            // A grant without data is not forwarded; both values travel to the service as intent
            // extras.
            if (resultCode == RESULT_OK&& data != null) {
                Intent serviceIntent = new Intent(this, ScreenCaptureService.class);
                Log.e("resultCode",""+resultCode);
                serviceIntent.putExtra("resultCode", resultCode);
                serviceIntent.putExtra("data", data);

                // The task is removed first. new Handler() binds to the current thread's looper,
                // here the main thread running onActivityResult, and the service starts 350 ms
                // later.
                finishAndRemoveTask();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From API 26 a background start must go through
                            // startForegroundService, after which the service has to call
                            // startForeground promptly.
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                    }
                }, 350);
            }

        } else {
            Toast.makeText(this, "未获取到截屏权限", Toast.LENGTH_SHORT).show();
            String b_name = this.getPackageName() + ".ACTION_CAPTURE_STOPPED";
            Intent intent = new Intent(b_name);
            Log.d(this.getPackageName(), "ACTION_CAPTURE_STOPPED1");
            try{
                sendBroadcast(intent);
            }catch (Exception err){

            }
            try {
                EasyFloat.show(FloatKeyboard.TAG);
            }catch (Exception err){

            }
        }
        // Every path ends by finishing the activity, including the path that already called
        // finishAndRemoveTask.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            // The receiver registered in onCreate is released here so it does not outlive the
            // activity.
            unregisterReceiver(receiver);
        }
    }
}
