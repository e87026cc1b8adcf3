/*
 * Exposes toast, notification and installed-app helpers to uni-app JavaScript. Each method is a
 * @UniJSMethod that reads its options from a fastjson JSONObject and works through the Context of
 * the module's mWXSDKInstance. The three toast methods build a standard Toast and then adjust its
 * gravity, its duration or the LinearLayout returned by getView. showNotification posts through a
 * channel named after the package and may call clearNotification first. The app-list, launch and
 * icon methods query the PackageManager, and two of them return JSONObjects to JavaScript through
 * a UniJSCallback.
 */
package com.demo.show;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds no state of its own; every call rebuilds what it needs from its options and the instance
 * context.
 */
public class show extends UniModule {
    @UniJSMethod
    public void showToast(JSONObject options) {
        // Shows a plain text toast. gravity must match one of the five listed names exactly, case
        // included, or the system's default position is kept; every listed position uses zero
        // offsets.
        String[] gravityList = new String[]{"BOTTOM", "LEFT", "TOP", "RIGHT", "CENTER"};
        String message = options.getString("msg");
        String gravity = options.getString("gravity");
        String duration = options.getString("duration");
        Toast toast = Toast.makeText(mWXSDKInstance.getContext(),message,Toast.LENGTH_SHORT);

        // The loop only checks that gravity is one of the listed names; the switch then maps it to
        // the matching Gravity constant.
        for (String s : gravityList) {
            if(gravity != null && gravity.equals(s)){
                switch (gravity) {
                    case "BOTTOM":
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        break;
                    case "LEFT":
                        toast.setGravity(Gravity.LEFT, 0, 0);
                        break;
                    case "TOP":
                        toast.setGravity(Gravity.TOP, 0, 0);
                        break;
                    case "RIGHT":
                        toast.setGravity(Gravity.RIGHT, 0, 0);
                        break;
                    case "CENTER":
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        break;
                }
            }
        }

        // Only the exact string "L" lengthens the toast; any other value, or a missing one, leaves
        // LENGTH_SHORT.
        if(duration != null && duration.equals("L")){
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toast.show();
    }

    @UniJSMethod
    public void showToastImage(JSONObject options) {
        // Shows a toast with an image, read from a file path, above its text; gravity follows the
        // same five-name rule as showToast.
        String[] gravityList = new String[]{"BOTTOM", "LEFT", "TOP", "RIGHT", "CENTER"};
        String message = options.getString("msg");
        String gravity = options.getString("gravity");
        String imagePath = options.getString("image");
        // getIntValue gives 0 for a missing size, and below 0 means keep the bitmap's own size for
        // that side.
        int imageWidth = options.getIntValue("imageWidth");
        int imageHeight = options.getIntValue("imageHeight");

        Context context = mWXSDKInstance.getContext();
        Toast toast = Toast.makeText(context,message,Toast.LENGTH_SHORT);

        for (String s : gravityList) {
            if(gravity != null && gravity.equals(s)){
                switch (gravity) {
                    case "BOTTOM":
                        toast.setGravity(Gravity.BOTTOM, 0, 0);
                        break;
                    case "LEFT":
                        toast.setGravity(Gravity.LEFT, 0, 0);
                        break;
                    case "TOP":
                        toast.setGravity(Gravity.TOP, 0, 0);
                        break;
                    case "RIGHT":
                        toast.setGravity(Gravity.RIGHT, 0, 0);
                        break;
                    case "CENTER":
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        break;
                }
            }
        }

        // The toast's own root view is reused as a vertical, centred container so the image can be
        // stacked with the standard message view.
        LinearLayout toastView = (LinearLayout) toast.getView();

        toastView.setOrientation(LinearLayout.VERTICAL);
        toastView.setGravity(Gravity.CENTER);

        // With no message the text view is removed first, so the toast shows only the image, or an
        // empty toast if the image is missing too.
        if(message == null || message.isEmpty()){
            toastView.removeAllViews();
        }

        // An image that can't be read is left out like a missing one.
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath); // 从 imagePath 读取图片转换成bitmap
        if(bitmap != null){
            ImageView imageView = new ImageView(context);

            // Sizes start at the bitmap's pixel size, and a given width or height replaces just
            // that side: a 200x100 image with imageWidth 50 is drawn 50x100, stretched by FIT_XY.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            imageParams.weight = 1;
            if(imageWidth != 0)imageParams.width = imageWidth;
            if(imageHeight != 0)imageParams.height = imageHeight;

            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageBitmap(bitmap); // 显示图片

            // Index 0 puts the image before the message view, so it appears above the text.
            toastView.addView(imageView,0,imageParams);

        }

        toast.show();

    }


    @UniJSMethod
    public void showToastText(JSONObject options) {
        // Shows a text toast with a custom background colour and text colour on the toast_bg_lv
        // shape.
        String[] gravityList = new String[]{"BOTTOM", "LEFT", "TOP", "RIGHT", "CENTER"};
        String message = options.getString("msg");
        String gravity = options.getString("gravity");
        String textColor = options.getString("textColor");
        String bgColor = options.getString("bgColor");

        Toast toast = Toast.makeText(mWXSDKInstance.getContext(),message,Toast.LENGTH_SHORT);

        // Bottom with a 50 px offset is the default; a matching gravity overrides it, with LEFT
        // and RIGHT moving the offset to x and CENTER using none.
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        for (String s : gravityList) {
            if(gravity != null && gravity.equals(s)){
                switch (gravity) {
                    case "BOTTOM":
                        toast.setGravity(Gravity.BOTTOM, 0, 50);
                        break;
                    case "LEFT":
                        toast.setGravity(Gravity.LEFT, 50, 0);
                        break;
                    case "TOP":
                        toast.setGravity(Gravity.TOP, 0, 50);
                        break;
                    case "RIGHT":
                        toast.setGravity(Gravity.RIGHT, 50, 0);
                        break;
                    case "CENTER":
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        break;
                }
            }
        }

        LinearLayout toastView = (LinearLayout) toast.getView();

        // Padding and orientation are set on the toast's own root layout, whose background is then
        // replaced.
        toastView.setPadding(30,30,30,30);
        toastView.setOrientation(LinearLayout.VERTICAL);
        toastView.setBackgroundResource(R.drawable.toast_bg_lv);
        // The cast works only while toast_bg_lv inflates to a GradientDrawable; mutate keeps the colour
        // set here to this toast (the keyboard's layouts share toast_bg_lv).
        GradientDrawable drawable = (GradientDrawable)toastView.getBackground().mutate();
        // A missing bgColor or textColor keeps the default; Color.parseColor throws on a badly
        // formed one.
        if(bgColor != null)drawable.setColor(Color.parseColor(bgColor));

        TextView textView = toastView.findViewById(android.R.id.message); //获得原Toast 中版面的Textview 从而设置新的Textview属性。
        textView.setText(message);
        // Both colours accept any string Color.parseColor reads, such as "#FF0000" or "#80FF0000"
        // with alpha; the text shadow is fixed.
        if(textColor != null)textView.setTextColor(Color.parseColor(textColor));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(24,24,24,24);
        textView.setShadowLayer(2, 1, 1, Color.parseColor("#BB000000"));

        // Views are removed after the text is set, so a null or empty msg leaves only the coloured
        // background on screen.
        if(message == null || message.isEmpty()){
            toastView.removeAllViews();
        }

        toast.show();

    }

    @UniJSMethod
    public void showNotification(JSONObject options){


        // Posts a notification with a title, a short text and an expanded detaileMsg, on a channel
        // named after the app's package.
        String message = options.getString("msg");
        Boolean tag = options.getBoolean("tag"); // 如果为true，每次通知都将是独立的通知,如果为false，只会有一条
        String title = options.getString("title");
        String detaileMsg = options.getString("detaileMsg");

        Context context = mWXSDKInstance.getContext();
        NotificationManager mNotificationManager;
        String CHANNEL_ONE_ID;
        String CHANNEL_ONE_NAME;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 检查通知权限，未开启时跳转到应用通知设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isOpened = mNotificationManager.areNotificationsEnabled(); //areNotificationsEnabled  是否开启通知权限
            if (!isOpened) {
                Intent localIntent = new Intent();
                //直接跳转到应用通知设置的代码：
                localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                // The settings screen is opened without waiting for a result, and the method goes
                // on to post the notification either way.
                context.startActivity(localIntent);
            }
        }

        // Channel id and name are both the package name: package com.x gives channel com.x, or
        // com.x.tag when tag is true.
        CHANNEL_ONE_ID = context.getPackageName();
        CHANNEL_ONE_NAME = context.getPackageName();
        // A null tag counts as false.
        if(tag != null && tag){ // 如果为true，每次通知都将是独立的通知
            // With tag true, the notifications go to a second channel of their own, made once.
            CHANNEL_ONE_ID = CHANNEL_ONE_ID + ".tag";
            CHANNEL_ONE_NAME = CHANNEL_ONE_NAME + ".tag";
        }else {
            // clearNotification cancels all of this app's notifications, tagged ones included, so
            // with tag false only the new one remains.
            clearNotification(); // 否则，每次通知都会清除上次的通知
        }

        // Channels exist only from Android O. Creating one with an id that is already registered
        // makes no duplicate, so this can run on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ONE_ID)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.none)  // 设置在通知栏显示的小图标资源
                .setContentText(message)  //设置内容文本
                .setContentTitle(title)  //设置通知的标题（第一行大字体）
                .setStyle(new NotificationCompat.BigTextStyle().bigText(detaileMsg))  //设置大视图样式
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)  // 设置点击通知栏图标后通知是否消失，要使用setContentIntent后才有效
                .build();

        // A fresh random id keeps each notify from replacing an earlier notification that has the
        // same id.
        mNotificationManager.notify(new Random().nextInt(), //使其不能每次都只有一条通知
                notification);

    }

    @UniJSMethod
    public void clearNotification(){
        Context context = mWXSDKInstance.getContext();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }


    @UniJSMethod
    public void getApplist(UniJSCallback callback){
        // Collects the label and package name of each app without FLAG_SYSTEM into two lists kept
        // index-aligned.
        List<String> appLabels = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();
        PackageManager pm = mWXSDKInstance.getContext().getPackageManager();
        // GET_META_DATA only adds metadata to each ApplicationInfo; the flags tested below are
        // filled either way.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo info : packages) {
            // 判断非系统应用
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // 添加自己已经安装的应用程序
                appLabels.add(pm.getApplicationLabel(info).toString());
                packageNames.add(info.packageName);
                Log.w("packNameTAG","getApplist: "+info.packageName+"/");
            }
        }
        // Without a callback the list is built and logged but not returned.
        if (callback != null){
            JSONObject res = new JSONObject();
            for (int i = 0; i < appLabels.size(); i++) {
                // Keys are list positions as strings and each value is label/package, e.g.
                // {"0":"Notes/com.x.notes"}; package names hold no slash, so the last slash splits
                // a value back apart.
                res.put(String.valueOf(i),appLabels.get(i)+"/"+packageNames.get(i));
            }
            callback.invoke(res);
        }
    }

    @UniJSMethod
    public void gotoTheApp(String packName){
        // Launches the app with the given package name through its launch intent.
        Log.w("packNameTAG","gotoTheApp: "+packName);
        Context context = mWXSDKInstance.getContext();
        // getLaunchIntentForPackage returns null for a package with no launcher activity; nothing
        // is started then.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packName);//该应用的包名
        if(intent != null)context.startActivity(intent);
    }

    @UniJSMethod
    public void getAppIcon(String packName, UniJSCallback callback){
        // Answers {"icon": base64 PNG} for the package's icon, or an empty string when the package
        // is not found.
        PackageManager pm = mWXSDKInstance.getContext().getPackageManager();
        String icon_data ="";
        try{
            ApplicationInfo info=pm.getApplicationInfo(packName,0);
            Drawable icon = pm.getApplicationIcon(info);
            // The icon is drawn at its intrinsic size onto a new ARGB bitmap, which turns any
            // drawable type into plain pixels.
            Bitmap bitmap=Bitmap.createBitmap(icon.getIntrinsicWidth(),icon.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(bitmap);
            icon.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
            icon.draw(canvas);
            BitmapDrawable bmpDraw=new BitmapDrawable(Resources.getSystem(),bitmap);
            Bitmap bmp=bmpDraw.getBitmap();
            ByteArrayOutputStream stream=new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect; Base64.DEFAULT breaks the
            // encoded text into lines of 76 characters.
            bmp.compress(Bitmap.CompressFormat.PNG,100,stream);
            byte[] bytes=stream.toByteArray();
            icon_data=android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
        }catch (PackageManager.NameNotFoundException e){
            // An unknown package name answers an empty icon.
        }
        // With no callback the icon is encoded and then dropped.
        if (callback != null){
            JSONObject ret = new JSONObject();
            ret.put("icon", icon_data);
            callback.invoke(ret);
        }
    }



}
