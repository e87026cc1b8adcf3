/*
 * Exercises the utility module's file, media, package, identifier, store-link and image helpers
 * under Robolectric. Each test drives either Main or a static helper and checks the JSON or result
 * object it returns. The field initialisers build a fresh host and module for every test, and
 * tearDown stops the host. Some helpers answer with a "code" of "success" or "fail" strings while
 * others use integer 0, so each assertion reads the field with the type that method uses.
 */
package com.example.luckutil;

import static com.privalix.inputmethod.TestHost.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.example.luckocr.OcrTest;
import com.privalix.inputmethod.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilModuleTest {
    private final TestHost host = new TestHost();
    private final Main main = host.module(new Main());

    @After
    public void tearDown() {
        // Runs after every test, failing ones included, so each test starts against a fresh host.
        host.stop();
    }

    @Test
    public void moveFileCopiesIntoDownloadsAndDeletesTheSource() throws Exception {
        // The source sits in the app cache and holds UTF-8 Chinese text, so the copy is checked
        // byte for byte rather than only by existence.
        File src = new File(host.activity.getCacheDir(), "tmp_123.txt");
        Files.write(src.toPath(), "聊天记录".getBytes(StandardCharsets.UTF_8));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The title becomes the destination name and the source's .txt extension is kept: title 记录
        // with tmp_123.txt expects Downloads/记录.txt.
        JSONObject res = main.moveFile(json("path", src.getPath(), "title", "记录"));

        File dst = new File(downloads, "记录.txt");
        assertEquals("success", res.getString("code"));
        assertEquals(dst.getPath(), res.getString("file_path"));
        assertEquals("聊天记录", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
        // This is a move, not a copy, so the source must be gone after success.
        assertFalse(src.exists());

        // The source is recreated because the first move deleted it.
        Files.write(src.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // A title with parent-directory segments would resolve outside Downloads, so it must
        // answer fail and leave the source in place.
        assertEquals("fail", main.moveFile(json("path", src.getPath(), "title", "../../escaped")).getString("code"));
        assertTrue(src.exists());
        // A source path that does not exist must answer fail as well.
        assertEquals("fail", main.moveFile(json("path", "/nonexistent/a.txt", "title", "b")).getString("code"));
    }

    @Test
    public void refreshMediaSendsTheScanBroadcast() {
        // Only the broadcast is checked, so the path need not exist. The first recorded broadcast
        // must be the scanner request carrying a file Uri of the same path.
        assertEquals("success", main.refreshMedia(json("path", "/sdcard/Download/a.jpg")).getString("code"));
        Intent scan = shadowOf(host.activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/Download/a.jpg")), scan.getData());
    }

    /**
     * Registers a package with Robolectric's package manager. flags decide whether getAppList
     * treats it as a system app, and nonLocalizedLabel is the name the list is expected to report.
     */
    private static void install(String pkg, String label, int flags, long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(version);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void getAppListListsInstalledAppsButNotSystemOnes() {
        // One user app, one with FLAG_SYSTEM and one with FLAG_UPDATED_SYSTEM_APP: only the first
        // may appear, so both system flags must be filtered out.
        install("com.example.notes", "Notes", 0, 1);
        install("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, 1);
        install("com.android.chrome", "Chrome", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, 1);

        // getAppList answers through the callback, so the result is read as the first event the
        // host recorded.
        main.getAppList(host.callback);

        JSONObject res = (JSONObject) host.events.get(0);
        assertEquals("success", res.getString("code"));
        String apps = res.getJSONArray("data").toJSONString();
        // Each entry is expected to be exactly a name and package pair; the serialised list is the
        // failure message.
        assertTrue(apps, res.getJSONArray("data").contains(json("name", "Notes", "package", "com.example.notes")));
        assertFalse(apps, apps.contains("com.android.settings") || apps.contains("com.android.chrome"));
    }

    @Test
    public void getAndroidIdIsCachedInPreferences() {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", main.getAndroidId(new JSONObject()).getString("msg"));
        // Changing the secure setting after the first call must not change the answer. The second
        // call returns the first value with code 0, and that value is also kept under
        // KEY_ANDROID_ID in the "cache" preferences.
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "ffffffffffffffff");
        JSONObject again = main.getAndroidId(new JSONObject());
        assertEquals(0, (int) again.getInteger("code"));
        assertEquals("a1b2c3d4e5f60718", again.getString("msg"));
        assertEquals("a1b2c3d4e5f60718", host.activity.getSharedPreferences("cache", Context.MODE_PRIVATE).getString("KEY_ANDROID_ID", null));
    }

    @Test
    public void goToMarketOpensTheMakersStore() {
        install("com.heytap.market", "App Market", 0, 90000);
        String details = "market://details?id=com.belneto.keyboard";
        // Each row is: manufacturer, hw_appid, expected intent package, expected data. For the
        // first maker, a non-empty app id gives an appId link with no package, while a null id
        // falls back to the details page aimed at its store. Every other maker is given an empty
        // id; the last one expects the details page with no package.
        String[][] cases = {
                // manufacturer, hw_appid, store package, page
                {"HUAWEI", "C10086", null, "market://com.huawei.appmarket.applink?appId=C10086"},
                {"HUAWEI", null, "com.huawei.appmarket", details},
                {"HONOR", "", "com.hihonor.appmarket", details},
                {"Xiaomi", "", "com.xiaomi.market", details},
                {"OPPO", "", "com.heytap.market", "oaps://mk/developer/comment?pkg=com.belneto.keyboard"},
                {"vivo", "", "com.bbk.appstore", details + "&th_name=need_comment"},
                {"samsung", "", "com.sec.android.app.samsungapps", details},
                {"Google", "", null, details},
        };
        for (String[] c : cases) {
            // The manufacturer is the only thing that changes between rows; the same Main is
            // reused.
            ShadowBuild.setManufacturer(c[0]);
            JSONObject res = main.goToMarket(json("hw_appid", c[1]));
            assertEquals(c[0], 0, (int) res.getInteger("code"));
            Intent started = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(c[0], Intent.ACTION_VIEW, started.getAction());
            assertEquals(c[0], c[2], started.getPackage());
            assertEquals(c[0], c[3], started.getDataString());
            // Exactly one activity must be started per call; a second start would still be queued
            // and fail here.
            assertNull(c[0], shadowOf(host.activity).getNextStartedActivity());
        }
        // With checkActivities(true), startActivity throws when no activity resolves the intent.
        // Both direct store helpers must then answer false.
        shadowOf(host.activity.getApplication()).checkActivities(true); // no store installed
        assertFalse(AppStore.toHWMarketByPkgname(host.activity, "com.belneto.keyboard"));
        assertFalse(AppStore.toHWMarketByAppId(host.activity, "C10086"));
    }

    @Test
    public void convertWebpToJpgWritesAJpgBesideTheSource() throws Exception {
        // A 40×30 solid red bitmap; its size is checked again on the converted file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // Robolectric's legacy graphics store compress(WEBP) as PNG bytes; BitmapFactory reads by content.
        File webp = new File(host.activity.getCacheDir(), "sticker.webp");
        try (FileOutputStream out = new FileOutputStream(webp)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out));
        }

        // The result object reports success, error, path, width, height and fileSize, so failures
        // are read from it rather than caught.
        ConvertResult res = ImageConverter.convertWebpToJpg(webp.getPath(), 85);

        assertTrue(res.error, res.success);
        File jpg = new File(res.path);
        // The JPG must be written in the source's directory under a .jpg name.
        assertEquals(webp.getParentFile(), jpg.getParentFile());
        assertTrue(jpg.getName().endsWith(".jpg"));
        assertEquals(40, res.width);
        assertEquals(30, res.height);
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        // fileSize must match the number of bytes actually written.
        assertEquals(bytes.length, res.fileSize);
        // FF D8 is the JPEG start-of-image marker, so the output is really JPEG and not the PNG
        // bytes it was decoded from.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        // An unreadable path reports success false.
        assertFalse(ImageConverter.convertWebpToJpg("/nonexistent/a.webp", 85).success);
    }

    @Test
    public void utilsAnswers() {
        // Registers the test media provider under the MediaStore authority so
        // checkPhotoAccessStatus has an image table to query.
        Robolectric.buildContentProvider(OcrTest.MediaProvider.class).create(MediaStore.AUTHORITY);
        // With no permission and no images, the answer is none.
        assertEquals("none", Utils.checkPhotoAccessStatus(host.activity));
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals("full", Utils.checkPhotoAccessStatus(host.activity)); // however few photos
        // With READ_MEDIA_IMAGES denied again, images that can still be read through the provider
        // count as partial. The check already says partial at the third insert.
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        for (int i = 0; i < 12; i++) {
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DATA, "/sdcard/DCIM/" + i + ".jpg");
            host.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            if (i == 2) assertEquals("partial", Utils.checkPhotoAccessStatus(host.activity));
        }
        assertEquals("partial", Utils.checkPhotoAccessStatus(host.activity)); // only the photos the user picked

        // The standard MD5 test vector for "abc", as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5("abc"));
        // The extension comes from the last path segment, lower-cased, with the query dropped. A
        // dot in a directory name does not count, so a last segment without a dot gives an empty
        // string.
        assertEquals("jpg", Utils.getFileExtensionFromUrl("https://cdn.example.com/a/b/photo.JPG?x=1"));
        assertEquals("", Utils.getFileExtensionFromUrl("https://cdn.example.com/a.b/photo"));
        // The target SDK is read from the app's info; 29 is the value this test environment
        // reports.
        assertEquals(29, Utils.getTargetSdkVersion(host.activity));
    }
}
