/*
 * Stand-in for the company's backend (the stub server), for tests and the start only: an HTTPS server
 * on stub.ip:443 answering https://<host>/mercury.php/<action>, the merchant lookup and image hosts,
 * plus a TCP receipt printer on stub.ip:9100. State lives in memory, seeded from stubs/data.json.
 */
package mn.btgt.manager.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    /** One server action: returns a String (sent as is), a JSONArray or a JSONObject. */
    public interface Action { Object handle(Req r) throws Exception; }

    /** Thrown by an action to answer with one of the code's bare error numbers, e.g. -11. */
    public static class Fail extends RuntimeException {
        public final int code;
        public Fail(int code) { super(String.valueOf(code)); this.code = code; }
    }

    /** One request as it arrived. */
    public static class Req {
        public final String action, method, host, path;
        public final Headers headers;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final byte[] body;

        Req(String action, HttpExchange ex, byte[] body) {
            this.action = action;
            this.method = ex.getRequestMethod();
            this.headers = ex.getRequestHeaders();
            this.host = headers.getFirst("Host");
            this.path = ex.getRequestURI().getPath();
            this.body = body;
            form(ex.getRequestURI().getRawQuery());
            String type = headers.getFirst("Content-Type");
            if (type != null && type.contains("urlencoded")) form(new String(body, StandardCharsets.UTF_8));
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                params.put(dec(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : dec(pair.substring(i + 1)));
            }
        }

        private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

        public String header(String name) { return headers.getFirst(name); }
        public String param(String name) { return params.get(name); }
        public String param(String name, String def) { return params.getOrDefault(name, def); }
    }

    // Robolectric loads this class once per sandbox; the running copy is kept JVM-wide under this key
    // so that another sandbox's copy can take the ports over.
    private static final String ACTIVE = "mn.btgt.manager.stub.active";
    private static StubServer instance;

    public final Map<String, Action> actions = new ConcurrentHashMap<>();
    public final List<Req> requests = new CopyOnWriteArrayList<>();
    public JSONObject data;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final AutoCloseable stopper = this::stop;
    private HttpsServer https;
    private ServerSocket printer;

    public static synchronized StubServer start() {
        if (instance != null && System.getProperties().get(ACTIVE) == instance.stopper) return instance;
        try {
            Object old = System.getProperties().get(ACTIVE);
            if (old instanceof AutoCloseable) ((AutoCloseable) old).close();
            StubServer s = new StubServer();
            s.reset();
            LoginActions.register(s);
            SellActions.register(s);
            MoneyActions.register(s);
            ShopActions.register(s);
            InfoActions.register(s);
            ProductActions.register(s);
            s.listen(System.getProperty("stub.ip", "127.0.0.1"));
            System.getProperties().put(ACTIVE, s.stopper);
            return instance = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** Reloads the seed data and forgets the logged requests and printed bytes. */
    public synchronized void reset() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data.json"))),
                StandardCharsets.UTF_8));
        requests.clear();
        clearPrinted();
    }

    private void listen(String ip) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub-server.jks")), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.start();
        printer = new ServerSocket();
        printer.setReuseAddress(true);
        printer.bind(new InetSocketAddress(ip, 9100));
        daemon(() -> {
            while (!printer.isClosed()) {
                try {
                    Socket c = printer.accept();
                    daemon(() -> keep(c));
                } catch (IOException ignored) { }
            }
        });
    }

    private void keep(Socket c) {
        try (Socket s = c; InputStream in = s.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) synchronized (printed) { printed.write(buf, 0, n); }
        } catch (IOException ignored) { }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-printer");
        t.setDaemon(true);
        t.start();
    }

    private void stop() throws IOException {
        https.stop(0);
        printer.close();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            int i = path.indexOf("/mercury.php/");
            boolean image = "GET".equals(ex.getRequestMethod()) && (path.contains("/upload/") || path.matches("(?i).*\\.(png|jpe?g)$"));
            String action = image ? "image" : i >= 0 ? path.substring(i + 13).replaceAll("/+$", "")
                    : path.startsWith("/rest/merchant/info") ? "merchant_info" : path;
            Req r = new Req(action, ex, body);
            requests.add(r);
            if (image) { send(ex, 200, "image/png", placeholder()); return; }
            Action a = actions.get(action);
            if (a == null) { send(ex, 404, "text/plain", ("no action " + action).getBytes(StandardCharsets.UTF_8)); return; }
            Object out;
            try { out = a.handle(r); } catch (Fail f) { out = String.valueOf(f.code); }
            boolean json = out instanceof JSONArray || out instanceof JSONObject;
            send(ex, 200, json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
                    String.valueOf(out == null ? "" : out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
    }

    private static byte[] placeholder() throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(0x3F, 0x7F, 0xBF).getRGB();
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The registered device that sent r (Imei, devId and Code headers), or null. */
    public JSONObject device(Req r) {
        JSONArray ds = data.optJSONArray("devices");
        for (int i = 0; ds != null && i < ds.length(); i++) {
            JSONObject d = ds.optJSONObject(i);
            if (d.optString("imei").equals(r.header("Imei")) && d.optString("devId").equals(r.header("devId"))
                    && d.optString("password").equals(r.header("Code"))) return d;
        }
        return null;
    }

    /** The sending device, or the code's "not registered" answer -11. */
    public JSONObject auth(Req r) {
        JSONObject d = device(r);
        if (d == null) throw new Fail(-11);
        return d;
    }

    /** The settings of the device's company (data.companies[asp]). */
    public JSONObject company(JSONObject device) {
        JSONObject cs = data.optJSONObject("companies");
        return cs == null ? null : cs.optJSONObject(device.optString("asp"));
    }

    /** The data's list under key, made empty when the data has none yet (uploads, receipts, …). */
    public JSONArray list(String key) throws org.json.JSONException {
        JSONArray all = data.optJSONArray(key);
        if (all == null) data.put(key, all = new JSONArray());
        return all;
    }

    /** The rows of the data's list under key that belong to the company asp (their "asp"). */
    public JSONArray companyRows(String key, String asp) {
        JSONArray all = data.optJSONArray(key), out = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) if (all.optJSONObject(i).optString("asp").equals(asp)) out.put(all.opt(i));
        return out;
    }

    /** The error row the code reads as [0].success / [0].error. */
    public static JSONArray error(int code) throws org.json.JSONException {
        return new JSONArray().put(new JSONObject().put("success", 0).put("error", code));
    }

    /** The most recent request for an action, or null. */
    public Req last(String action) {
        for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).action.equals(action)) return requests.get(i);
        return null;
    }

    public byte[] printed() { synchronized (printed) { return printed.toByteArray(); } }

    public void clearPrinted() { synchronized (printed) { printed.reset(); } }
}
