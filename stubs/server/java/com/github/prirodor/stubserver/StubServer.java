/*
 * Stand-in for the app's own servers (servers.example, config.example, updates.example and the
 * parser servers they list), which are not reachable here. It answers from the files in its data
 * folder: serverinfo_v2.json, config.json, update.json, av<aid>.json and media/. In those files
 * {base} becomes this server's URL as the request's Host header names it, and {host} that host as
 * a pattern.
 */
package com.github.prirodor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern AID = Pattern.compile("name=\"aid\"\r\n(?:[^\r\n]+\r\n)*\r\n(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final File dataDir;
    private final Map<String, String> replies = new HashMap<>();
    private Integer updateVersionCode = null;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 takes any free one) and returns the base URL, the
     * value for the system property bilisound.server.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The version code /s/update announces instead of the one in update.json: above the app's
     * for "found", equal or below for "latest".
     */
    public void setUpdateVersionCode(int versionCode) {
        updateVersionCode = versionCode;
    }

    /**
     * Serves text in place of the data file of that name (e.g. "config.json", "update.json");
     * null goes back to the file.
     */
    public void setReply(String fileName, String text) {
        replies.put(fileName, text);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/serverinfo_v2.json") || path.equals("/s/server_info_proxy")) {
                sendJson(ex, 200, data(ex, "serverinfo_v2.json"));
            } else if (path.equals("/s/config")) {
                sendJson(ex, 200, data(ex, "config.json"));
            } else if (path.equals("/s/update")) {
                String json = data(ex, "update.json");
                if (updateVersionCode != null) {
                    json = json.replaceAll("\"version_code\"\\s*:\\s*-?\\d+", "\"version_code\": " + updateVersionCode);
                }
                sendJson(ex, 200, json);
            } else if (path.endsWith("/getbilibili") && ex.getRequestMethod().equals("POST")) {
                Matcher m = AID.matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                String json = m.find() ? data(ex, "av" + m.group(1) + ".json") : null;
                sendJson(ex, 200, json != null ? json : "{\"code\":-404,\"message\":\"no such video\"}");
            } else if (path.startsWith("/media/") && !path.contains("..") && new File(dataDir, path).isFile()) {
                sendFile(ex, new File(dataDir, path));
            } else {
                sendJson(ex, 404, "{\"code\":404}");
            }
        } finally {
            ex.close();
        }
    }

    private String data(HttpExchange ex, String name) throws IOException {
        String text = replies.get(name);
        File file = new File(dataDir, name);
        if (text == null && !file.isFile()) return null;
        if (text == null) text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + server.getAddress().getPort();
        return text.replace("{base}", "http://" + host)
                .replace("{host}", host.replaceFirst(":\\d+$", "").replace(".", "\\\\."));
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * Whole file, or the part a "Range: bytes=a-b" header asks for (206); an end past the file is
     * cut to it, a start past it gets 416.
     */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        int from = 0, to = bytes.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        }
        String name = file.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp4") ? "video/mp4" : "image/png");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes, from, length);
    }

    /**
     * Usage: StubServer [port [dataDir]]; port 0 (the default) takes any free one. Prints the base
     * URL and serves until stopped.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        System.out.println(new StubServer(dir).start(port));
    }
}
