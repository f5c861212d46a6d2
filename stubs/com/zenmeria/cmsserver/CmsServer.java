/*
 * Stand-in for the venue's CMS server, for runs and tests on this machine (127.0.0.1). It serves one
 * small venue from a data folder (stubs/cms-data): the version info, the map and Sands JSON with
 * Last-Modified / 304, the proximity push check, the saved flight and location, and the image.
 */
package com.zenmeria.cmsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CmsServer {
    /** Written in the data files where the server's own address goes ("{{SERVER}}/pin.png"). */
    public static final String PLACEHOLDER = "{{SERVER}}";

    private final HttpServer server;
    private final File dir;
    private final String base;

    private CmsServer(HttpServer server, File dir) {
        this.server = server;
        this.dir = dir;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts serving dir on 127.0.0.1:port (0 picks a free port). */
    public static CmsServer start(int port, File dir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        CmsServer cms = new CmsServer(http, dir);
        http.createContext("/", cms::handle);
        http.start();
        return cms;
    }

    /** Base address ending with "/", for PMPMapSDK.SERVER_URL_PREFIX. */
    public String getUrlPrefix() {
        return base + "/";
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(1);
            if (name.equals("getJsonVersion.do")) {
                File map = new File(dir, "map.json");
                File sands = new File(dir, "sands.json");
                JsonObject info = new JsonObject();
                info.addProperty("mapJsonDownloadPath", base + "/map.json");
                info.addProperty("sandsJsonDownloadPath", base + "/sands.json");
                info.addProperty("mapJsonFileTime", map.lastModified());
                info.addProperty("sandsJsonFileTime", sands.lastModified());
                JsonObject version = new JsonObject();
                version.add("result", info);
                send(ex, 200, version.toString(), "application/json; charset=utf-8", null);
            } else if (name.equals("checkSignalAction.do")) {
                send(ex, 200, checkSignal(readForm(ex)).toString(), "application/json; charset=utf-8", null);
            } else if (name.equals("getUserFlightAction.do")) {
                sendFile(ex, new File(dir, "flight.json"));
            } else if (name.equals("getUserLocationAction.do")) {
                sendFile(ex, new File(dir, "location.json"));
            } else if (!name.contains("/") && !name.startsWith(".") && new File(dir, name).isFile()) {
                sendFile(ex, new File(dir, name));
            } else {
                send(ex, 404, "", "text/plain", null);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * The push messages the data (push.json) assigns to the posted majors, in langCode (en_US,
     * zh_HK or zh_cn; en_US when absent). No majorNos, or one that is not a number, is an error.
     */
    private JsonObject checkSignal(Map<String, String> form) throws IOException {
        JsonObject answer = new JsonObject();
        JsonArray result = new JsonArray();
        answer.add("result", result);
        String majorNos = form.get("majorNos");
        try {
            if (majorNos == null) {
                throw new NumberFormatException("no majorNos");
            }
            String lang = form.containsKey("langCode") ? form.get("langCode") : "en_US";
            JsonArray pushes = JsonParser.parseString(read(new File(dir, "push.json")).replace(PLACEHOLDER, base)).getAsJsonArray();
            for (String major : majorNos.split(",")) {
                if (major.trim().isEmpty()) {
                    continue;
                }
                int majorNo = Integer.parseInt(major.trim());
                for (JsonElement push : pushes) {
                    if (push.getAsJsonObject().get("majorNo").getAsInt() == majorNo) {
                        JsonObject item = push.getAsJsonObject().getAsJsonObject("result").deepCopy();
                        for (String key : new String[]{"title", "message"}) {
                            JsonObject texts = item.getAsJsonObject(key);
                            item.addProperty(key, (texts.has(lang) ? texts.get(lang) : texts.get("en_US")).getAsString());
                        }
                        result.add(item);
                    }
                }
            }
            answer.addProperty("errorCode", 0);
            answer.addProperty("errorMessage", "");
        } catch (NumberFormatException e) {
            answer.addProperty("errorCode", 1);
            answer.addProperty("errorMessage", "unreadable majorNos: " + majorNos);
        }
        return answer;
    }

    /** A data file, the JSON with this server's address in place of PLACEHOLDER; 304 when unchanged. */
    private void sendFile(HttpExchange ex, File file) throws IOException {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        long modified = file.lastModified() / 1000 * 1000;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (modified <= http.parse(since).getTime()) {
                    ex.getResponseHeaders().set("Last-Modified", http.format(new Date(modified)));
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (java.text.ParseException e) {
                // an unreadable date: answer in full
            }
        }
        String lastModified = http.format(new Date(modified));
        if (file.getName().endsWith(".png")) {
            send(ex, 200, Files.readAllBytes(file.toPath()), "image/png", lastModified);
        } else {
            send(ex, 200, read(file).replace(PLACEHOLDER, base), "application/json; charset=utf-8", lastModified);
        }
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int status, String body, String type, String lastModified) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8), type, lastModified);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type, String lastModified) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (lastModified != null) {
            ex.getResponseHeaders().set("Last-Modified", lastModified);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** java com.zenmeria.cmsserver.CmsServer [port [data folder]] (defaults 8080, stubs/cms-data). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/cms-data");
        CmsServer cms = start(port, dir);
        System.out.println("CMS stand-in serving " + dir + " at " + cms.getUrlPrefix());
    }
}
