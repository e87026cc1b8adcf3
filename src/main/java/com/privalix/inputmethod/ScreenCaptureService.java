/*
 * The fields keep the projection, virtual display and image reader alive from onStartCommand until
 * the first frame arrives. The image listener, the projection callback and the display callbacks
 * all run on one handler, so onCaptured and stopCapture never run at the same time as a frame
 * callback. A mirroring VirtualDisplay draws into an RGBA ImageReader sized to the display
 * metrics. The first non-null frame is cropped to the screen size, and onCaptured releases the
 * whole pipeline before the slower JPEG and file work. The broadcast, the return of the side
 * button and the service stop follow even when saving or showing fails.
 */
package com.privalix.inputmethod;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lzf.easyfloat.EasyFloat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * Foreground service started by ProjectionPermissionActivity with the granted projection
 * (extras resultCode and data). It captures one screen frame through an ImageReader and a
 * VirtualDisplay, saves it as a JPEG, hands ShituFloat the bitmap, path, base64 and size and
 * opens the analysis float; then it stops the projection, tells ProjectionPermissionActivity to
 * finish, shows the side button again and stops itself.
 */
public class ScreenCaptureService extends Service {
    /**
     * Kept so stopCapture can stop it; null once stopped.
     */
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * Built while the service is constructed, which happens on the main thread, so every posted
     * callback below runs on the main looper.
     */
    private Handler handler = new Handler();
    private int width;
    private int height;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service must be in the foreground before asking for the projection, as recent
        // Android versions require.
        startForeground(1, NotificationUtils.createNotification(this));
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The extras must carry the user's consent result; without that grant no projection can be
        // obtained.
        mediaProjection = projectionManager.getMediaProjection(intent.getIntExtra("resultCode", 0), intent.getParcelableExtra("data"));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // Up to two buffers let the next frame arrive while one is held, and acquireLatestImage
        // skips any older one.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(reader -> {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            // Rows can be wider than the visible pixels. For example, width 1080, pixel stride 4
            // and row stride 4352 give 4352 − 4320 = 32 bytes of padding, which is 8 extra pixels,
            // so the padded bitmap is 1088 wide. The createBitmap below then crops it back to
            // 1080.
            int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
            Bitmap padded = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            // The pixels were already copied into the bitmap, so the image can go back to the
            // reader before the slow work begins.
            image.close();
            onCaptured(Bitmap.createBitmap(padded, 0, 0, width, height));
        }, handler);
        // Android 14 (for apps targeting 34+) refuses createVirtualDisplay without a callback.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, handler);
        // AUTO_MIRROR makes the virtual display show the main screen, and using the display's own
        // size and density gives a one-to-one frame.
        virtualDisplay = mediaProjection.createVirtualDisplay("screen_capture", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
        // The service is not restarted after being killed, because a redelivered start would have
        // no fresh consent to build a projection from.
        return START_NOT_STICKY;
    }

    /**
     * Runs on the handler thread with the cropped bitmap; the order inside it matters.
     */
    void onCaptured(Bitmap bitmap) {
        // Tearing the pipeline down first stops further frames from calling onCaptured again.
        stopCapture();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The JPEG is encoded once, in memory, so the saved file and the base64 string hold
            // the same bytes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screen_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fileOut = new FileOutputStream(file);
            fileOut.write(out.toByteArray());
            fileOut.close();
            ShituFloat shituFloat = ShituFloat.getInstance(getApplicationContext(), null);
            shituFloat.setPicBitmap(bitmap);
            shituFloat.setPicPath(file.getAbsolutePath());
            shituFloat.setPicBase64(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            shituFloat.setWidth(bitmap.getWidth());
            shituFloat.setHeight(bitmap.getHeight());
            shituFloat.show();
        } catch (Exception e) {
            Log.e("ScreenCaptureService", "capture failed", e);
        }
        sendBroadcast(new Intent(getPackageName() + ".ACTION_CAPTURE_STOPPED"));
        EasyFloat.show(FloatKeyboard.TAG);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Each resource is released once and set to null, so a repeated call does nothing. The
     * listener is cleared before the reader closes, so no frame callback can reach a closed
     * reader.
     */
    private void stopCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }
}
