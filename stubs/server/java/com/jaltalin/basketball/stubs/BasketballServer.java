/*
 * Stand-in for the app's own server ("basketball_server"), which is not available here. Written for
 * the tests and the start command: a small working HTTP server on a free loopback port, using only
 * the JDK's com.sun.net.httpserver and org.json. Its data (categories, moves, mixtapes) comes from
 * the classpath resource /basketball_server.json; users and comments live in memory.
 */
package com.jaltalin.basketball.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves POST /basketball_server/basketball/*.php (form field en = JSON object, JSON reply) and
 * GET /video/&lt;name&gt; (files from the video folder, with Range for resume).
 */
public class BasketballServer {
    private static final String API = "/basketball_server/basketball/";
    private static final String VIDEO = "/video/";
    private static final List<String> CALLS = Arrays.asList("getCrossoverCategory.php",
            "getPractiseCategory.php", "getUserId.php", "getCrossoverBbs.php",
            "submitCrossoverBbs.php", "getMixtape.php");

    private final File videoDir;
    private final JSONObject data;
    private final Map<String, Integer> users = new HashMap<>();
    private final Map<Integer, JSONArray> bbs = new HashMap<>();
    private int nextUserId = 1001;
    private HttpServer server;

    /** @param videoDir the folder /video/ serves from */
    public BasketballServer(File videoDir) {
        this.videoDir = videoDir;
        try (InputStream in = BasketballServer.class.getResourceAsStream("/basketball_server.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            tagKind(data.getJSONArray("dribble"), 1);
            tagKind(data.getJSONArray("crossover"), 2);
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("cannot load /basketball_server.json", e);
        }
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public BasketballServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "basketball-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if (path.startsWith(API)) {
                    handleApi(ex, path.substring(API.length()));
                } else if (path.startsWith(VIDEO)) {
                    handleVideo(ex, path.substring(VIDEO.length()));
                } else {
                    sendJson(ex, 404, fail("not found"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                ex.close();
            }
        });
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;", no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    private void handleApi(HttpExchange ex, String name) throws IOException, JSONException {
        if (!CALLS.contains(name)) {
            sendJson(ex, 404, fail("not found"));
            return;
        }
        JSONObject req = null;
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.startsWith("en=")) {
                try {
                    req = new JSONObject(URLDecoder.decode(pair.substring(3), "UTF-8"));
                } catch (JSONException | IllegalArgumentException e) {
                    req = null;
                }
            }
        }
        if (req == null) {
            sendJson(ex, 400, fail("bad request"));
            return;
        }
        JSONObject reply;
        synchronized (this) {
            reply = answer(name, req);
        }
        sendJson(ex, 200, reply);
    }

    /** The reply for one of the CALLS. */
    private JSONObject answer(String name, JSONObject req) throws JSONException {
        switch (name) {
            case "getCrossoverCategory.php":
                return category(data.getJSONArray("crossover"), req.optString("category", ""));
            case "getPractiseCategory.php":
                return category(data.getJSONArray("dribble"), req.optString("category", ""));
            case "getUserId.php": {
                String token = req.optString("device_token", "");
                if (token.isEmpty()) return fail("no device_token");
                Integer id = users.get(token);
                if (id == null) {
                    id = nextUserId++;
                    users.put(token, id);
                }
                return ok().put("user", new JSONObject().put("user_id", id).put("score", 0));
            }
            case "getCrossoverBbs.php": {
                JSONArray list = bbs.get(req.optInt("crossover_id"));
                return ok().put("bbsArr", list == null ? new JSONArray() : list);
            }
            case "submitCrossoverBbs.php": {
                if (req.optString("content", "").isEmpty()) return fail("empty content");
                int id = req.optInt("crossover_id");
                if (!bbs.containsKey(id)) bbs.put(id, new JSONArray());
                bbs.get(id).put(req);
                return ok();
            }
            case "getMixtape.php": {
                int from = req.optInt("page");
                JSONArray all = data.getJSONArray("mixtape");
                JSONArray page = new JSONArray();
                for (int i = Math.max(from, 0); i < all.length() && i < from + 10; i++) {
                    page.put(all.get(i));
                }
                return ok().put("page", from).put("mixtapeArr", page);
            }
            default:
                throw new IllegalArgumentException(name);
        }
    }

    /** The category reply for one kind's main categories. */
    private JSONObject category(JSONArray mains, String wanted) throws JSONException {
        JSONArray names = new JSONArray();
        for (int i = 0; i < mains.length(); i++) {
            names.put(mains.getJSONObject(i).getString("name"));
        }
        if (wanted.isEmpty()) wanted = names.getString(0);
        for (int i = 0; i < mains.length(); i++) {
            JSONObject main = mains.getJSONObject(i);
            JSONArray subs = main.optJSONArray("subs");
            if (subs == null) subs = new JSONArray();
            JSONArray subNames = new JSONArray();
            JSONObject found = main.getString("name").equals(wanted) ? main : null;
            for (int j = 0; j < subs.length(); j++) {
                subNames.put(subs.getJSONObject(j).getString("name"));
                if (subs.getJSONObject(j).getString("name").equals(wanted)) found = subs.getJSONObject(j);
            }
            if (found != null) {
                JSONArray moves = found.optJSONArray("moves");
                return ok().put("category", wanted).put("testMode", data.optInt("testMode"))
                        .put("categoryArr", names).put("subCategoryArr", subNames)
                        .put("bookArr", moves == null ? new JSONArray() : moves);
            }
        }
        return fail("unknown category");
    }

    private void handleVideo(HttpExchange ex, String name) throws IOException, JSONException {
        File file = new File(videoDir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            sendJson(ex, 404, fail("not found"));
            return;
        }
        long length = file.length();
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=") && range.endsWith("-");
        if (partial) {
            from = Long.parseLong(range.substring(6, range.length() - 1).trim());
            if (from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = length - from;
        ex.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        if (count == 0) return;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = raf.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Puts "kind" into every move of one kind's category tree. */
    private static void tagKind(JSONArray categories, int kind) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            JSONArray moves = c.optJSONArray("moves");
            for (int j = 0; moves != null && j < moves.length(); j++) {
                moves.getJSONObject(j).put("kind", kind);
            }
            if (c.has("subs")) tagKind(c.getJSONArray("subs"), kind);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("flag", "ok");
    }

    private static JSONObject fail(String info) throws JSONException {
        return new JSONObject().put("flag", "fail").put("info", info);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
