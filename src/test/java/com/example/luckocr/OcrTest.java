/*
 * Runs the OCR module and TesseractOCRUtil against real Tesseract language data from the system
 * tessdata folder, on images drawn with Java2D. It covers several cases. Language data is copied
 * again when an earlier copy broke midway. ocr, ocr2 and ocr222 must read the same text. The
 * newest screenshot inside a time window is found through a content provider registered at the
 * media authority. Storage permissions are checked. Sideways text is read symbol by symbol with
 * coordinates. Callback results collect in host.events in call order.
 */
package com.example.luckocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;
import com.privalix.inputmethod.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    /**
     * The module's copies are checked against the sizes of these source files.
     */
    private static final String TESSDATA = "/usr/share/tesseract-ocr/5/tessdata/";
    private final TestHost host = new TestHost();
    private final Main main = host.module(new Main());

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * A PNG with the text in black on white (Java2D and Debian's WenQuanYi font: Robolectric's
     * legacy Canvas draws no glyphs). sideways: the glyphs lie on their side, as a column of
     * vertical text turned 90° counter-clockwise, which is the line chi_sim_vert reads.
     */
    private static String render(String text, boolean sideways) throws Exception {
        // Each character gets 60 px plus an 80 px margin, so four characters make a 320×120 image.
        BufferedImage img = new BufferedImage(60 * text.length() + 80, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(java.awt.Color.BLACK);
        g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc")).deriveFont(48f));
        if (sideways) {
            // After translate(0, 120) and a −90° rotation, a drawing point (x, y) lands at (y, 120
            // − x). A glyph drawn at (36, 80 + 60i) therefore sits at (80 + 60i, 84), so the
            // characters still advance left to right, each lying on its side.
            g.translate(0, img.getHeight());
            g.rotate(-Math.PI / 2);
        }
        for (int i = 0; i < text.length(); i++) {
            // Upright text is drawn with its baseline at y 78, and glyph i starts at x 40 + 60i.
            g.drawString(text.substring(i, i + 1), sideways ? 36 : 40 + 60 * i, sideways ? 80 + 60 * i : 78);
        }
        File f = File.createTempFile("ocr", ".png");
        ImageIO.write(img, "png", f);
        return f.getPath();
    }

    private static String text(JSONObject res) {
        assertEquals(res.toJSONString(), "success", res.getString("code"));
        // The success code is checked first, with the whole answer as the message, and whitespace
        // is stripped because Tesseract may space CJK characters apart.
        return res.getString("data").replaceAll("\\s", "");
    }

    @Test
    public void initCopiesTessdataThenAnswersSuccess() throws Exception {
        File dir = new File(host.activity.getExternalFilesDir(""), "tessdata");
        // Writes into /dev/full fail with no space left, so the symlink leaves a file that an
        // interrupted copy would leave.
        dir.mkdirs(); // storage full: a copy that fails midway is made again
        Files.createSymbolicLink(new File(dir, "chi_sim.traineddata").toPath(), Paths.get("/dev/full"));
        // This copy fails while writing chi_sim, so init next answers "init" and copies again;
        // idling the main looper lets that copy finish.
        main.deepFile(host.activity, "tessdata");
        assertEquals("init", main.init(new JSONObject()).getString("data"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        for (String name : new String[]{"chi_sim.traineddata", "chi_sim_vert.traineddata"}) {
            File copied = new File(host.activity.getExternalFilesDir(""), "tessdata/" + name);
            // Each copy must match its source's length, so the broken file has been rewritten in
            // full.
            assertEquals(name, new File(TESSDATA + name).length(), copied.length());
        }
        assertEquals("success", main.init(new JSONObject()).getString("data"));
    }

    @Test
    public void ocrOcr2AndOcr222ReadTheText() throws Exception {
        JSONObject options = new JSONObject();
        options.put("path", render("你好世界", false));
        // The same options go to all three entry points, and all three must agree on the text.
        options.put("mode", 3);
        assertEquals("你好世界", text(main.ocr(options)));
        main.ocr2(options, host.callback);
        assertEquals("你好世界", text((JSONObject) host.events.get(0)));
        assertEquals("你好世界", text(main.ocr222(options)));

        options.remove("mode");
        // Without mode the call answers fail.
        assertEquals("fail", main.ocr(options).getString("code"));
        options.put("mode", 3);
        // With invalid data refused, a missing file decodes to null, and ocr must answer fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on Android: no file, no bitmap
        options.put("path", "/nonexistent/shot.png");
        assertEquals("fail", main.ocr(options).getString("code"));
    }

    @Test
    public void getScreenshotFindsTheNewestScreenshotInTheWindow() {
        // Registers MediaProvider under MediaStore.AUTHORITY, so the module's content queries
        // reach its table.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        long now = System.currentTimeMillis() / 1000;
        // Three rows are inserted: a screenshot two hours old, a screenshot one minute old, and a
        // newer camera photo. With min 5 only the one-minute screenshot is picked, and the photo
        // is not picked even though it is newest. With min 0 nothing qualifies, so the answer is
        // fail with "not found".
        insertImage("/storage/emulated/0/Pictures/Screenshots/Screenshot_old.png", 1080, 2400, now - 7200);
        insertImage("/storage/emulated/0/Pictures/Screenshots/Screenshot_new.png", 1080, 2400, now - 60);
        insertImage("/storage/emulated/0/DCIM/Camera/photo.jpg", 100, 100, now);

        JSONObject options = new JSONObject();
        options.put("min", 5);
        main.getScreenshot(options, host.callback);
        options.put("min", 0);
        main.getScreenshot(options, host.callback);

        assertEquals("/storage/emulated/0/Pictures/Screenshots/Screenshot_new.png", ((JSONObject) host.events.get(0)).getString("data"));
        assertEquals("fail", ((JSONObject) host.events.get(1)).getString("code"));
        assertEquals("not found", ((JSONObject) host.events.get(1)).getString("data"));
    }

    /**
     * DATE_ADDED is stored in seconds, the same unit used for now above.
     */
    private void insertImage(String path, int width, int height, long added) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        host.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void hasGalleryPermissionNeedsReadAndWrite() {
        // Only read granted is still false; the answer turns true once write is also granted.
        assertFalse(main.hasGalleryPermission(new JSONObject()));
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(main.hasGalleryPermission(new JSONObject()));
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(main.hasGalleryPermission(new JSONObject()));
    }

    @Test
    public void tesseractOCRUtilReadsEverySymbolWithChiSimVert() throws Exception {
        String path = render("你好世界", true);
        File dir = new File(host.activity.getFilesDir(), "tesseract/tessdata");
        // With an empty tessdata folder both calls return empty results instead of throwing.
        dir.mkdirs(); // no language data: nothing is read, and nothing crashes
        TesseractOCRUtil.initializeTesseract(host.activity);
        assertEquals("", TesseractOCRUtil.recognizeText(BitmapFactory.decodeFile(path)));
        assertTrue(TesseractOCRUtil.recognizeTextWithCoords(BitmapFactory.decodeFile(path)).isEmpty());
        // storage full: a copy that fails midway is made again on the next start
        Files.createSymbolicLink(new File(dir, "chi_sim_vert.traineddata").toPath(), Paths.get("/dev/full"));
        // The path is the tesseract folder, the parent of tessdata, which is the form Tesseract
        // takes as its data path.
        TesseractOCRUtil.copyTesseractFiles(host.activity, dir.getParent() + "/");
        // Initializing again after the copy makes the vertical language data usable, so the
        // sideways text is now read.
        TesseractOCRUtil.initializeTesseract(host.activity);
        assertEquals("你好世界", TesseractOCRUtil.recognizeText(BitmapFactory.decodeFile(path)).replaceAll("\\s", ""));

        List<Map<String, Object>> symbols = TesseractOCRUtil.recognizeTextWithCoords(BitmapFactory.decodeFile(path));
        StringBuilder read = new StringBuilder();
        float lastLeft = -1;
        for (Map<String, Object> symbol : symbols) {
            read.append(symbol.get("text"));
            float left = (Float) ((Map<?, ?>) symbol.get("coords")).get("left");
            // Each symbol's left edge must be greater than the one before it, so the symbols come
            // back in reading order along the line.
            assertTrue(symbols.toString(), left > lastLeft);
            lastLeft = left;
        }
        assertEquals("你好世界", read.toString());
    }

    /** Plays Android's media store: image rows in an SQLite table, queried as MediaStore is. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            // The column names match MediaStore's, so the module's projection, selection and sort
            // order run unchanged.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, width INTEGER, height INTEGER, date_added INTEGER)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the table URI with the new row id appended, as a media store insert does.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI is ignored, and every query goes to the single images table with the
            // caller's selection and sortOrder passed through.
            return db.query("images", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing, since the tests only insert and query.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
