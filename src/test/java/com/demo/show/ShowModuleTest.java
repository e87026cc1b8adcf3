/*
 * Drives the show module through TestHost, covering several features. Toasts carry text, gravity,
 * duration, colours and an optional image. Notifications are posted and cleared. Installed apps
 * are listed, launched and have their icons fetched. A Toast shadow subclass gives text toasts a
 * real view, so colour and child checks can look inside them. Installed-app state is built with
 * ShadowPackageManager. Callback results pile up in host.events in call order, and the assertions
 * index into that list. host.stop runs after every test.
 */
package com.demo.show;

import static com.privalix.inputmethod.TestHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import com.alibaba.fastjson.JSONObject;
import com.privalix.inputmethod.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowModuleTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own host, with the module
     * attached at field setup.
     */
    private final TestHost host = new TestHost();
    private final show module = host.module(new show());

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Android gives a text toast its own view (ToastPresenter's) for an app targeting SDK 29, as
     * this manifest does; Robolectric's ShadowToast.makeText leaves it out, so this adds it back.
     */
    @Implements(Toast.class)
    public static class TextToastWithView extends ShadowToast {
        /**
         * Calls the shadow's own makeText so the toast is still recorded, then attaches the
         * platform's text-toast view so android.R.id.message can be found.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    @Test
    @Config(shadows = TextToastWithView.class)
    public void toastsCarryTextGravityDurationColoursAndImage() throws Exception {
        // The gravity is given by name, and "L" selects the long duration.
        module.showToast(json("msg", "已复制", "gravity", "TOP", "duration", "L"));
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, toast.getGravity());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());

        module.showToastText(json("msg", "保存成功", "gravity", "LEFT", "textColor", "#FF0000", "bgColor", "#00FF00"));
        toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.LEFT, toast.getGravity());
        // With LEFT gravity the toast also gets an x offset of 50.
        assertEquals(50, toast.getXOffset());
        TextView text = toast.getView().findViewById(android.R.id.message);
        assertEquals("保存成功", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // The bgColor reaches the view as the colour of a GradientDrawable background.
        assertEquals(Color.GREEN, ((GradientDrawable) toast.getView().getBackground()).getColor().getDefaultColor());

        // A 30×20 bitmap is saved as a PNG, so the module has to decode it from a path.
        Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        File png = new File(host.activity.getCacheDir(), "ok.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The empty msg leaves only the image child. A width of 60 is used as given, while a
        // height of 0 falls back to the bitmap's own 20 pixels.
        module.showToastImage(json("msg", "", "image", png.getPath(), "imageWidth", 60, "imageHeight", 0));
        LinearLayout view = (LinearLayout) ShadowToast.getLatestToast().getView();
        assertEquals(1, view.getChildCount());
        ImageView shown = (ImageView) view.getChildAt(0);
        assertEquals(60, shown.getLayoutParams().width);
        assertEquals(20, shown.getLayoutParams().height);
        assertEquals(30, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // Sizes and colours left out keep their defaults; an unreadable image is left out.
        module.showToastImage(json("msg", "图片", "image", png.getPath()));
        view = (LinearLayout) ShadowToast.getLatestToast().getView();
        assertEquals(2, view.getChildCount());
        assertEquals(20, view.getChildAt(0).getLayoutParams().height);
        // Robolectric otherwise returns a bitmap for any path, and the module's null check would
        // never be reached.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a missing file decodes to null
        // The path decodes to null, so the toast holds only its text child.
        module.showToastImage(json("msg", "无图", "image", "/nonexistent/a.png", "imageWidth", 0, "imageHeight", 0));
        assertEquals("无图", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((LinearLayout) ShadowToast.getLatestToast().getView()).getChildCount());
        module.showToastText(json("msg", "默认色"));
        assertEquals("默认色", ShadowToast.getTextOfLatestToast());
        // With no colours given, the background falls back to 0xCC333333.
        assertEquals(0xCC333333, ((GradientDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void showNotificationPostsAndClearNotificationClears() {
        NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With tag true, each call adds a notification, so two calls leave two.
        module.showNotification(json("msg", "有新消息", "tag", true, "title", "帮撩", "detaileMsg", "对方回复了你"));
        module.showNotification(json("msg", "第二条", "tag", true, "title", "帮撩", "detaileMsg", "详情"));
        assertEquals(2, shadowOf(nm).getAllNotifications().size());

        // With tag false, the earlier notifications are replaced, leaving one.
        module.showNotification(json("msg", "只留这条", "tag", false, "title", "帮撩", "detaileMsg", "详情"));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The title, msg and detaileMsg fields land in the title, text and big-text extras.
        assertEquals("帮撩", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("只留这条", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("详情", posted.get(0).extras.getString(Notification.EXTRA_BIG_TEXT));

        module.clearNotification();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void appListLaunchIntentAndIcon() {
        PackageManager pm = host.activity.getPackageManager();
        ShadowPackageManager spm = shadowOf(pm);
        // Builds an installed package labelled Notes that has one launcher activity and a solid
        // blue 16×16 icon.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.notes";
        info.applicationInfo.nonLocalizedLabel = "Notes";
        spm.installPackage(info);
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.MainActivity");
        spm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, launcher);
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        spm.setApplicationIcon("com.example.notes", new BitmapDrawable(host.activity.getResources(), icon));

        module.getApplist(host.callback);
        // Each listed app appears as label/package.
        assertTrue(host.events.toString(), ((JSONObject) host.events.get(0)).containsValue("Notes/com.example.notes"));

        module.gotoTheApp("com.example.notes");
        assertEquals(main, shadowOf(host.activity).getNextStartedActivity().getComponent());

        // Events now run in order: the list at 0, the Notes icon at 1 and the missing package's
        // icon at 2.
        module.getAppIcon("com.example.notes", host.callback);
        module.gotoTheApp("com.example.missing");
        module.getAppIcon("com.example.missing", host.callback);
        assertEquals("", ((JSONObject) host.events.get(2)).getString("icon"));
        // The icon comes back as base64 PNG bytes; decoding them gives back the 16×16 blue image.
        byte[] png = Base64.decode(((JSONObject) host.events.get(1)).getString("icon"), Base64.DEFAULT);
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(16, decoded.getWidth());
        assertEquals(Color.BLUE, decoded.getPixel(8, 8));
        // The Notes launch was already taken from the queue above, so null here shows that the
        // missing package started nothing.
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
