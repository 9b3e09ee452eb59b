/*
 * Stand-in (stubs/): a small local server in place of the app maker's content/API server, its file
 * server and the game vendor's package-list service, none of which can be had here. It is not part
 * of the app: the README's start command and the tests run it on 127.0.0.1, on a port chosen at start,
 * and the setting `preload.server` (a system property) points the app and the vendor SDK stand-in at it.
 *
 * GET  /android/box/game/v1.0/tianYa-shanhai.html    home data (data/home.json) in the envelope
 *                                                    {"code":100,"message":"","result":{...}}
 * POST /android/box/game/v1.0/tianYa-subscribe.html  form phone, game: recorded, code 100; a phone
 *                                                    already subscribed to the game gets code 99
 * GET  /android/box/game/v1.0/tianYa-trace.html      query action, game: recorded, code 100
 * GET  /img/<name>                                   placeholder images (data/*.png)
 * HEAD, GET /files/<name>                            files from filesDir, with Range (206)
 * GET  /vendorpd/version?channel=..&packages=a,b     package list for the vendor SDK stand-in: each
 *                                                    file in filesDir named <package>.* with md5, size, url
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalServer {

    private static final String API = "/android/box/game/v1.0/";
    public static final String HOME_PATH = API + "tianYa-shanhai.html";
    public static final String SUBSCRIBE_PATH = API + "tianYa-subscribe.html";
    public static final String TRACE_PATH = API + "tianYa-trace.html";
    public static final String VENDOR_PATH = "/vendorpd/version";
    public static final String FILES_PATH = "/files/";
    private static final String IMAGES_PATH = "/img/";

    public static final int CODE_OK = 100;
    public static final int CODE_REFUSED = 99;
    public static final String MESSAGE_ALREADY_SUBSCRIBED = "该手机号已预约";

    private final File filesDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Map<String, String>> subscriptions = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> traces = Collections.synchronizedList(new ArrayList<>());
    private volatile long bytesPerSecond;

    private LocalServer(File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Serves the files in filesDir (the download files) besides the API; the port is chosen here. */
    public static LocalServer start(File filesDir) throws IOException {
        LocalServer localServer = new LocalServer(filesDir);
        localServer.server.start();
        return localServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Files go out at most this fast on each connection, as over a real network; 0 is no limit. */
    public void throttle(long bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Accepted subscriptions, each the form that was posted (phone, game), oldest first. */
    public List<Map<String, String>> subscriptions() {
        synchronized (subscriptions) {
            return new ArrayList<>(subscriptions);
        }
    }

    /** Trace requests, each its parameters (action, game), oldest first. */
    public List<Map<String, String>> traces() {
        synchronized (traces) {
            return new ArrayList<>(traces);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(HOME_PATH)) {
                home(exchange);
            } else if (path.equals(SUBSCRIBE_PATH)) {
                subscribe(exchange);
            } else if (path.equals(TRACE_PATH)) {
                traces.add(params(exchange));
                sendEnvelope(exchange, CODE_OK, "", new JSONObject());
            } else if (path.equals(VENDOR_PATH)) {
                vendorPackageList(exchange);
            } else if (path.startsWith(FILES_PATH)) {
                file(exchange, new File(filesDir, path.substring(FILES_PATH.length())));
            } else if (path.startsWith(IMAGES_PATH) && path.endsWith(".png")) {
                image(exchange, path.substring(IMAGES_PATH.length()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private void home(HttpExchange exchange) throws IOException, JSONException {
        String data = new String(readResource("home.json"), StandardCharsets.UTF_8);
        sendEnvelope(exchange, CODE_OK, "", new JSONObject(data.replace("{server}", url())));
    }

    private void subscribe(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = params(exchange);
        synchronized (subscriptions) {
            for (Map<String, String> subscription : subscriptions) {
                if (String.valueOf(form.get("phone")).equals(subscription.get("phone"))
                        && String.valueOf(form.get("game")).equals(subscription.get("game"))) {
                    sendEnvelope(exchange, CODE_REFUSED, MESSAGE_ALREADY_SUBSCRIBED, new JSONObject());
                    return;
                }
            }
            subscriptions.add(form);
        }
        sendEnvelope(exchange, CODE_OK, "", new JSONObject());
    }

    private void vendorPackageList(HttpExchange exchange) throws IOException, JSONException {
        String packages = params(exchange).get("packages");
        JSONObject data = new JSONObject();
        for (String pkg : packages == null ? new String[0] : packages.split(",")) {
            JSONArray pkgList = new JSONArray();
            File[] files = filesDir.listFiles((dir, name) -> name.startsWith(pkg + "."));
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    JSONObject entry = new JSONObject();
                    entry.put("pkg", file.getName());
                    entry.put("md5", md5(file));
                    entry.put("index", pkgList.length());
                    entry.put("status", 0);
                    entry.put("url", url() + FILES_PATH + URLEncoder.encode(file.getName(), "UTF-8"));
                    entry.put("size", file.length());
                    pkgList.put(entry);
                }
            }
            data.put(pkg, new JSONObject().put("pkgList", pkgList));
        }
        JSONObject answer = new JSONObject().put("ret", 0).put("data", data);
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange, String name) throws IOException {
        byte[] image;
        try {
            image = readResource(name);
        } catch (IOException e) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", image);
    }

    /** HEAD and GET of a file, one byte range at most (bytes=a-b, a- or -n). */
    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String spec = range.substring("bytes=".length()).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                String first = spec.substring(0, dash).trim();
                String last = spec.substring(dash + 1).trim();
                if (first.isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(last));
                } else {
                    start = Long.parseLong(first);
                    if (!last.isEmpty()) {
                        end = Math.min(Long.parseLong(last), length - 1);
                    }
                }
                status = 206;
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                start = 0; // an unreadable Range is ignored: the whole file
            }
            if (status == 206 && (start >= length || start > end)) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
        }
        long count = end - start + 1;
        String md5 = md5(file);
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".apk")
                ? "application/vnd.android.package-archive" : "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
        exchange.getResponseHeaders().set("Content-MD5", md5);
        exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
        if (status == 206) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        if ("HEAD".equals(exchange.getRequestMethod()) || count == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                count -= read;
                if (bytesPerSecond > 0) {
                    try {
                        Thread.sleep(read * 1000L / bytesPerSecond);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }

    /** The query's parameters, then a POSTed form's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void sendEnvelope(HttpExchange exchange, int code, String message, JSONObject result)
            throws IOException, JSONException {
        JSONObject envelope = new JSONObject().put("code", code).put("message", message).put("result", result);
        send(exchange, 200, "application/json; charset=utf-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean noBody = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readResource(String name) throws IOException {
        InputStream in = LocalServer.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no data file " + name);
        }
        try (InputStream stream = in) {
            return readAll(stream);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
