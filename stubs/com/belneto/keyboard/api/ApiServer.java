package com.belneto.keyboard.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's HTTP API (search_url, ai_url, prologue_url, ai_huashu_url,
 * ai_huashu_gen_url and ai_domain + /Api/TalkAi/...), served on 127.0.0.1 from api-data.json.
 * Every request needs headers key = md5(time + salt) and a known token; AI uses count down for
 * non-members. The AI texts are plain stand-ins built from the request, not a language model.
 */
public class ApiServer {

    private static final String DATA = "/com/belneto/keyboard/api/api-data.json";
    private static final int PAGE_SIZE = 10;
    private static final String NO_USES = "体验次数已用完，请升级VIP享无限次数";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String salt;
    private final JSONObject data;
    private final Map<String, JSONObject> users = new HashMap<>();
    /** Regions found by bubbles, by the md5 it was sent with. */
    private final Map<String, JSONArray> seen = new ConcurrentHashMap<>();

    private interface Endpoint {
        void serve(HttpExchange ex, Map<String, String> form, JSONObject user) throws Exception;
    }

    public ApiServer(int port) throws IOException {
        this(port, System.getProperty("api.salt", "salt"));
    }

    public ApiServer(int port, String salt) throws IOException {
        this.salt = salt;
        try (InputStream in = ApiServer.class.getResourceAsStream(DATA)) {
            if (in == null) throw new IOException("missing resource " + DATA);
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            users.put(u.getString("token"), u);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        route("/search", false, (ex, f, u) -> json(ex, ok(search(f.get("keyword"), parseInt(f.get("gender"), 1)))));
        route("/prologue", false, (ex, f, u) -> json(ex, ok(prologue(parseInt(f.get("page"), 1), parseInt(f.get("type_id"), 0)))));
        route("/huashu", false, (ex, f, u) -> {
            JSONObject d = new JSONObject();
            d.put("type_list", data.getJSONArray("huashu_types"));
            d.put("item", data.getJSONArray("huashu_items"));
            json(ex, ok(d));
        });
        route("/ai", true, (ex, f, u) -> {
            if (!takeUse(u)) send(ex, 522, NO_USES);
            else stream(ex, aiText(f));
        });
        route("/huashu_gen", true, (ex, f, u) -> {
            if (!takeUse(u)) send(ex, 522, NO_USES);
            else stream(ex, huashuText(f));
        });
        route("/Api/TalkAi/bubbles", false, this::bubbles);
        route("/Api/TalkAi/balance", false, (ex, f, u) -> {
            JSONObject d = new JSONObject();
            d.put("balance_num", u.getIntValue("uses"));
            d.put("member", u.getBooleanValue("member"));
            json(ex, ok(d));
        });
        route("/Api/TalkAi/shitu_chat", false, (ex, f, u) -> {
            JSONArray regions = seen.get(String.valueOf(f.get("file_md5")));
            if (regions == null) json(ex, error(-1, "截图已失效，请重新识图"));
            else json(ex, ok(shituReply(f.getOrDefault("style", ""), parseRegions(f.get("region"), regions))));
        });
        route("/Api/TalkAi/chat_for_shitu", true, (ex, f, u) -> {
            if (!takeUse(u)) send(ex, 522, NO_USES);
            else deep(ex, f.getOrDefault("prompt", ""));
        });
        server.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("api.port", 8089);
        ApiServer s = start(port);
        System.out.println("ApiServer on http://127.0.0.1:" + s.getPort());
    }

    /** Checks key and token (answering the error itself), then hands the form to the endpoint. */
    private void route(String path, boolean streamed, Endpoint endpoint) {
        server.createContext(path, ex -> {
            try {
                Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Headers h = ex.getRequestHeaders();
                String time = h.getFirst("time");
                JSONObject user = users.get(String.valueOf(h.getFirst("token")));
                if (time == null || !md5(time + salt).equals(h.getFirst("key"))) {
                    if (streamed) send(ex, 519, "签名错误");
                    else json(ex, error(-1, "签名错误"));
                } else if (user == null) {
                    if (streamed) send(ex, 519, "还未登录");
                    else json(ex, error(-100, "还未登录，请重新登录App"));
                } else {
                    endpoint.serve(ex, form, user);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    ex.sendResponseHeaders(500, -1);
                } catch (Exception ignored) {
                }
            } finally {
                ex.close();
            }
        });
    }

    // ---- look-ups in the data ----

    /** Phrases whose keywords occur in the text, most hits first; none: the phrases of that gender. */
    private JSONArray search(String keyword, int gender) {
        String text = keyword == null ? "" : keyword.toLowerCase();
        List<JSONObject> hits = new ArrayList<>();
        Map<JSONObject, Integer> score = new HashMap<>();
        for (Object o : data.getJSONArray("phrases")) {
            JSONObject p = (JSONObject) o;
            int n = 0;
            for (Object k : p.getJSONArray("keywords")) {
                if (text.contains(k.toString().toLowerCase())) n++;
            }
            if (n > 0) {
                hits.add(p);
                score.put(p, n * 2 + (p.getIntValue("gender") == gender ? 1 : 0));
            }
        }
        if (hits.isEmpty()) {
            for (Object o : data.getJSONArray("phrases")) {
                if (((JSONObject) o).getIntValue("gender") == gender) hits.add((JSONObject) o);
            }
        } else {
            hits.sort((a, b) -> score.get(b) - score.get(a));
        }
        JSONArray list = new JSONArray();
        for (JSONObject p : hits) {
            list.add(pick(p, "id", "content", "gender"));
        }
        return list;
    }

    /** Page (from 1) of the openers of one type. */
    private JSONArray prologue(int page, int typeId) {
        JSONArray all = new JSONArray();
        for (Object o : data.getJSONArray("openers")) {
            if (((JSONObject) o).getIntValue("type_id") == typeId) all.add(pick((JSONObject) o, "id", "content"));
        }
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        JSONArray list = new JSONArray();
        if (from < all.size()) list.addAll(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
        return list;
    }

    private boolean takeUse(JSONObject user) {
        synchronized (user) {
            if (user.getBooleanValue("member")) return true;
            int uses = user.getIntValue("uses");
            if (uses <= 0) return false;
            user.put("uses", uses - 1);
            return true;
        }
    }

    // ---- screenshot analysis ----

    /** Decodes the image, finds its text bands and remembers them under the md5 sent. */
    private void bubbles(HttpExchange ex, Map<String, String> f, JSONObject user) throws IOException {
        synchronized (user) {
            if (!user.getBooleanValue("member") && user.getIntValue("uses") <= 0) {
                json(ex, error(-10, NO_USES));
                return;
            }
        }
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(f.getOrDefault("base64", ""))));
        } catch (Exception e) {
            img = null;
        }
        if (img == null) {
            json(ex, error(-1, "图片无法识别，请重新截图"));
            return;
        }
        JSONArray regions = bands(img);
        JSONObject d = new JSONObject();
        // No text bands: not a chat; answered without regions or deep_prompt, and no use taken.
        if (regions.isEmpty()) {
            json(ex, ok(d));
            return;
        }
        takeUse(user);
        seen.put(String.valueOf(f.get("md5")), regions);
        d.put("regions", regions);
        d.put("deep_prompt", describe(regions));
        json(ex, ok(d));
    }

    /**
     * Rows with enough pixels that differ from the background (the commonest grey level) form
     * horizontal bands; small gaps join rows into one band. Each band is a region with its box and
     * a side taken from the box's horizontal centre.
     */
    static JSONArray bands(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        int[] lum = new int[rgb.length];
        int[] hist = new int[32];
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            lum[i] = (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
            hist[lum[i] / 8]++;
        }
        int bg = 0;
        for (int i = 1; i < 32; i++) if (hist[i] > hist[bg]) bg = i;
        int bgLum = bg * 8 + 4, minInk = Math.max(2, w / 100), maxGap = Math.max(2, h / 150);
        JSONArray regions = new JSONArray();
        int start = -1, last = -1, left = w, right = -1;
        for (int y = 0; y <= h; y++) {
            int count = 0, l = w, r = -1;
            for (int x = 0; y < h && x < w; x++) {
                if (Math.abs(lum[y * w + x] - bgLum) > 14) {
                    count++;
                    l = Math.min(l, x);
                    r = x;
                }
            }
            if (count >= minInk) {
                if (start < 0) start = y;
                last = y;
                left = Math.min(left, l);
                right = Math.max(right, r);
            } else if (start >= 0 && (y - last > maxGap || y == h)) {
                if (last - start + 1 >= Math.max(3, h / 200)) {
                    JSONObject region = new JSONObject(true);
                    region.put("id", regions.size() + 1);
                    region.put("side", (left + right) / 2 < w / 2 ? "left" : "right");
                    region.put("x", left);
                    region.put("y", start);
                    region.put("width", right - left + 1);
                    region.put("height", last - start + 1);
                    regions.add(region);
                }
                start = -1;
                left = w;
                right = -1;
            }
        }
        return regions;
    }

    /** The deep prompt: a summary of the regions. */
    private static String describe(JSONArray regions) {
        int l = 0;
        for (Object o : regions) if ("left".equals(((JSONObject) o).getString("side"))) l++;
        String lastSide = regions.isEmpty() ? "" : regions.getJSONObject(regions.size() - 1).getString("side");
        return "聊天截图共" + regions.size() + "段文字，对方（左侧）" + l + "段+我（右侧）" + (regions.size() - l) + "段"
                + (lastSide.isEmpty() ? "" : "，最后一段在" + ("left".equals(lastSide) ? "左侧，轮到我回复" : "右侧，等待对方回复"));
    }

    private static JSONArray parseRegions(String region, JSONArray fallback) {
        try {
            JSONArray a = JSON.parseArray(region);
            return a == null ? fallback : a;
        } catch (Exception e) {
            return fallback;
        }
    }

    // ---- plain stand-ins for the language model ----

    private static String aiText(Map<String, String> f) {
        String prompt = f.getOrDefault("prompt", "").trim();
        String style = f.getOrDefault("style", "");
        if ("1".equals(f.get("mode"))) {
            String polished = prompt.replaceAll("\\s+", "，").replaceAll("[。.!！~～，,]+$", "");
            return "【" + style + "·润色】" + polished + "～";
        }
        String[] parts = prompt.replaceAll("[。.!！~～，,\\s]+$", "").split("[。.!！~～，,\\s]+");
        String last = parts[parts.length - 1];
        boolean ask = last.matches(".*[吗呢么?？]$");
        return "【" + style + "】" + (ask ? "你问“" + last + "”，当然啦，" : "你说“" + last + "”，我都记下了，")
                + "用" + style + "的口吻回你：" + ("2".equals(f.get("gender")) ? "那你呢？换你说说今天吧。" : "那我们接着聊，今天过得怎么样？");
    }

    private String huashuText(Map<String, String> f) {
        String prompt = f.getOrDefault("prompt", "").trim();
        int id = parseInt(f.get("style_id"), 0);
        String type = "";
        for (Object o : data.getJSONArray("huashu_items")) {
            JSONObject item = (JSONObject) o;
            if (item.getIntValue("id") != id) continue;
            for (Object t : data.getJSONArray("huashu_types")) {
                if (((JSONObject) t).getIntValue("id") == item.getIntValue("type_id")) type = ((JSONObject) t).getString("title");
            }
        }
        return (type.isEmpty() ? "" : "【" + type + "】") + "关于“" + prompt + "”，想对你说：" + "认识你之后，" + prompt + "这件事我一直放在心上。";
    }

    private static String shituReply(String style, JSONArray regions) {
        int l = 0;
        for (Object o : regions) if (o instanceof JSONObject && "left".equals(((JSONObject) o).getString("side"))) l++;
        boolean myTurn = !regions.isEmpty() && regions.get(regions.size() - 1) instanceof JSONObject
                && "left".equals(regions.getJSONObject(regions.size() - 1).getString("side"));
        return "【" + style + "】对方发了" + l + "条，你回了" + (regions.size() - l) + "条，"
                + (myTurn ? "现在轮到你，" : "先等等对方，") + "用" + style + "的语气说：刚看到消息，我们继续聊～";
    }

    /** Lines of {event, word, is_reason}: connect, reasoning, a markdown answer, done. */
    private static void deep(HttpExchange ex, String prompt) throws Exception {
        List<String> lines = new ArrayList<>();
        lines.add(event("connect", "", false));
        for (String w : chunks("先看截图：" + prompt + "。再想对话走向，给出建议。", 6)) lines.add(event("msg", w, true));
        String answer = "## 深度分析\n\n- **截图概况**：" + prompt + "\n- **建议**：先回应对方最后一条消息，再抛出一个新话题。\n\n"
                + "**推荐回复**：看到你的消息很开心，我们接着聊吧～";
        for (String w : chunks(answer, 8)) lines.add(event("msg", w, false));
        lines.add(event("done", "", false));
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (String line : lines) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(20);
        }
    }

    private static String event(String event, String word, boolean isReason) {
        JSONObject o = new JSONObject(true);
        o.put("event", event);
        o.put("word", word);
        o.put("is_reason", isReason);
        return o.toJSONString();
    }

    private static List<String> chunks(String text, int size) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < text.length(); i += size) list.add(text.substring(i, Math.min(text.length(), i + size)));
        return list;
    }

    // ---- plumbing ----

    /** The text as a chunked UTF-8 stream, one character at a time, flushed as written. */
    private static void stream(HttpExchange ex, String text) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        for (int i = 0; i < text.length(); ) {
            int n = Character.charCount(text.codePointAt(i));
            out.write(text.substring(i, i + n).getBytes(StandardCharsets.UTF_8));
            out.flush();
            i += n;
            Thread.sleep(10);
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        byte[] b = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    private static JSONObject ok(Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", 0);
        o.put("data", data);
        return o;
    }

    private static JSONObject error(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("code", code);
        o.put("data", msg);
        return o;
    }

    private static JSONObject pick(JSONObject src, String... keys) {
        JSONObject o = new JSONObject(true);
        for (String k : keys) o.put(k, src.get(k));
        return o;
    }

    /** A url-encoded form; a value that is not valid url-encoding (e.g. an unencoded '%') is kept raw. */
    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception ignored) {
            }
            map.put(k, v);
        }
        return map;
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
