/*
 * Stand-in for the magazine platform's server, which can't be had: a small HTTP server (the JDK's
 * own com.sun.net.httpserver) answering every endpoint NetworkManager and DownloadManager call
 * (app bundle and PIN preview bundles, manifest, issue packages, images, articles, readers,
 * coupons, purchases, logs, notes, the React Native bundle file) and Countly's /i requests, with
 * read-back endpoints under /debug/ for tests. Refusals answer a non-2xx status with
 * {"error": "<message>"}, as the app reads them.
 *
 * Usage: java -cp <classes>:gson-2.8.6.jar stubs.server.MagazineServer <port> <data dir>
 * (stubs/server/run.sh compiles and starts it on the port of settings.json's base_url).
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import stubs.server.Exchange.ApiError;

/**
 * Every request goes from handle to route, then to one Store call, then to a send method on
 * Exchange. The single Store is shared by all pool threads, and its synchronized methods make them
 * take turns.
 */
public final class MagazineServer {

    private final Store store;
    private final Path dataDir;
    private final int port;

    private MagazineServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.port = port;
        this.store = new Store(dataDir);
    }

    public static void main(String[] args) throws IOException {
        // Headless mode lets the AWT drawing in Placeholders run at load time without a display.
        System.setProperty("java.awt.headless", "true");
        // The defaults are port 18080 and a data folder relative to the working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        // The data folder is made absolute and normalized so that file()'s startsWith check
        // compares clean paths.
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data").toAbsolutePath().normalize();
        MagazineServer server = new MagazineServer(dataDir, port);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context for "/" sends every path to handle, and route does all the matching itself.
        http.createContext("/", server::handle);
        // Up to eight requests run at once, and each Store call waits for the Store's lock.
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("Magazine stand-in server listening on http://127.0.0.1:" + port + "/ (data " + dataDir + ")");
    }

    private void handle(HttpExchange http) throws IOException {
        Exchange ex = new Exchange(http, port);
        try {
            route(ex);
        } catch (ApiError e) {
            // A refusal answers its own status with {"error": message}, passed through withBase
            // like any other JSON answer.
            ex.sendJson(e.status, withBase(error(e.getMessage()), ex.base));
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendJson(500, error("Server error: " + e));
        } finally {
            // Every request is recorded, refused or not, with the status the send method set;
            // closing here ends the exchange even when a route threw.
            store.recordRequest(ex);
            http.close();
        }
    }

    //region Routing

    private void route(Exchange ex) throws IOException, ApiError {
        List<String> s = ex.segments;
        String[] p;

        // Bundles and manifest
        if ((p = match(s, "api/app/v1/bundle/auth/*")) != null) {
            only(ex, "GET");
            checkStore(ex);
            // The captured segment is the PIN typed in the app; Store answers with that app's id,
            // access token and bundle.
            json(ex, 200, store.bundleForPin(p[0]));
        } else if ((p = match(s, "api/app/v1/bundle/*")) != null) {
            only(ex, "GET");
            checkStore(ex);
            json(ex, 200, store.bundle(p[0]));
        } else if ((p = match(s, "manifest/*/*")) != null) {
            only(ex, "GET");
            checkStore(ex);
            // The captures are the app id and the device's user id; devicetype, platform, token
            // and the optional reader session come from the query.
            json(ex, 200, store.manifest(p[0], p[1], ex.query));

        // Articles
        } else if ((p = match(s, "api/app/v1/articles/*")) != null) {
            only(ex, "GET");
            json(ex, 200, store.articles(p[0], ex.query));

        // Readers
        } else if ((p = match(s, "api/app/v1/readers/*/signin")) != null) {
            only(ex, "POST");
            json(ex, 200, store.signIn(p[0], ex.jsonBody()));
        } else if ((p = match(s, "api/app/v1/readers/*/signup")) != null) {
            only(ex, "POST");
            json(ex, 201, store.signUp(p[0], ex.jsonBody()));
        } else if ((p = match(s, "api/app/v1/readers/*/passwords/new")) != null) {
            only(ex, "PATCH");
            json(ex, 200, store.forgotPassword(p[0], ex.jsonBody()));
        } else if ((p = match(s, "api/app/v1/readers/*/*/*/resend_confirmation_email")) != null) {
            only(ex, "POST");
            json(ex, 200, store.resendConfirmation(p[0], p[1], p[2]));
        } else if ((p = match(s, "api/app/v1/readers/*/*/*")) != null) {
            // The captures are app id, e-mail and reader token. PUT updates the profile; any other
            // method must be GET or HEAD and reads it.
            if ("PUT".equals(ex.method)) {
                json(ex, 200, store.updateProfile(p[0], p[1], p[2], ex.jsonBody()));
            } else {
                only(ex, "GET");
                json(ex, 200, store.profile(p[0], p[1], p[2]));
            }

        // Coupons and purchases
        } else if (match(s, "api/app/v1/purchases/coupon") != null) {
            only(ex, "POST");
            // Although this is a POST, the coupon fields come from the query, not the body.
            json(ex, 200, store.redeem(ex.query));
        } else if ((p = match(s, "api/app/v1/android/purchases/*/*")) != null) {
            only(ex, "GET");
            json(ex, 200, store.purchasesOf(p[0], p[1]));
        } else if ((p = match(s, "api/app/v1/android/verify_multi/*/*")) != null) {
            only(ex, "POST");
            json(ex, 200, store.verify(p[0], p[1], ex.jsonBody()));

        // Logs and notes
        } else if ((p = match(s, "api/app/v1/logs/*/*")) != null) {
            only(ex, "POST");
            json(ex, 200, store.addLogs(p[0], p[1], ex.jsonBody()));
        } else if ((p = match(s, "api/app/v1/note/*/*")) != null) {
            if ("PUT".equals(ex.method)) {
                json(ex, 200, store.saveNotes(p[0], p[1], ex.query, ex.jsonBody()));
            } else {
                only(ex, "GET");
                json(ex, 200, store.notesOf(p[0], p[1], ex.query));
            }

        // Files: images, issue packages and pages, articles' web pages, the RN bundle, web pages
        } else if ((p = match(s, "images/*")) != null) {
            only(ex, "GET");
            // Only ".png" names are served, and the suffix is cut for the lookup: "cover-12.png"
            // looks up image "cover-12".
            if (!p[0].endsWith(".png")) {
                throw new ApiError(404, "Unknown image " + p[0]);
            }
            ex.sendBytes(200, "image/png", store.image(p[0].substring(0, p[0].length() - 4)));
        } else if ((p = match(s, "issues/*/package.zip")) != null) {
            only(ex, "GET");
            ex.sendBytes(200, "application/zip", store.issuePackage(p[0]));
        } else if ((p = match(s, "articles/*/*")) != null) {
            only(ex, "GET");
            // The article id may come with or without ".html". "{base}" in the page is replaced
            // with this request's base, as withBase does for JSON.
            String id = p[1].endsWith(".html") ? p[1].substring(0, p[1].length() - 5) : p[1];
            ex.sendBytes(200, "text/html; charset=utf-8",
                    store.articlePage(p[0], id).replace("{base}", ex.base).getBytes(StandardCharsets.UTF_8));
        } else if ((p = match(s, "react/*")) != null) {
            only(ex, "GET");
            file(ex, dataDir.resolve("react"), p[0]);
        } else if ((p = match(s, "pages/*")) != null) {
            only(ex, "GET");
            file(ex, dataDir.resolve("pages"), p[0]);

        // Links of the mails the platform sends
        } else if ((p = match(s, "confirm/*")) != null) {
            only(ex, "GET");
            json(ex, 200, store.confirm(p[0]));

        // Countly
        } else if (match(s, "i") != null) {
            // Countly's SDK sends either GET with a query or POST with a form body. Body pairs are
            // put over the query copy, so a key in both takes the body's value.
            only(ex, "GET", "POST");
            Map<String, String> params = new LinkedHashMap<>(ex.query);
            if ("POST".equals(ex.method)) {
                Exchange.parseForm(ex.bodyText(), params);
            }
            try {
                store.countly(ex.method, params);
            } catch (ApiError e) {
                JsonObject refused = new JsonObject();
                refused.addProperty("result", e.getMessage());
                refused.addProperty("error", e.getMessage());
                ex.sendJson(e.status, refused);
                return;
            }
            JsonObject success = new JsonObject();
            success.addProperty("result", "Success");
            ex.sendJson(200, success);

        // Read-back for tests
        } else if (match(s, "debug/reset") != null) {
            only(ex, "POST");
            // Reloading clears all state, including the request log. handle then records this
            // reset request as the first entry of the new log.
            store.load();
            JsonObject answer = new JsonObject();
            answer.addProperty("reset", true);
            ex.sendJson(200, answer);
        } else if ((p = match(s, "debug/*")) != null) {
            only(ex, "GET");
            json(ex, 200, store.debug(p[0]));
        } else {
            // Any path that no pattern matched answers 404, naming the method and raw path.
            throw new ApiError(404, "No endpoint " + ex.method + " " + ex.path);
        }
    }

    /** The captured "*" segments when the path has exactly the pattern's segments, else null. */
    private static String[] match(List<String> segments, String pattern) {
        String[] parts = pattern.split("/");
        if (parts.length != segments.size()) {
            return null;
        }
        int wildcards = 0;
        for (String part : parts) {
            if (part.equals("*")) {
                wildcards++;
            }
        }
        String[] captured = new String[wildcards];
        int index = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) {
                captured[index++] = segments.get(i);
            } else if (!parts[i].equals(segments.get(i))) {
                return null;
            }
        }
        return captured;
    }

    private static void only(Exchange ex, String... methods) throws ApiError {
        for (String method : methods) {
            // HEAD is accepted wherever GET is, and sendBytes then leaves out the body. A method
            // not in the list answers 405.
            if (method.equals(ex.method) || ("GET".equals(method) && "HEAD".equals(ex.method))) {
                return;
            }
        }
        throw new ApiError(405, "Method " + ex.method + " not allowed on " + ex.path);
    }

    /** The app asks for the Google Play store's data; other stores are not served here. */
    private static void checkStore(Exchange ex) throws ApiError {
        // A missing store parameter passes; any other value than "google" is refused with 400.
        String storeName = ex.query.get("store");
        if (storeName != null && !storeName.equals("google")) {
            throw new ApiError(400, "Unsupported store " + storeName);
        }
    }

    //endregion

    //region Answers

    private static void json(Exchange ex, int status, JsonElement json) throws IOException {
        // Every JSON answer goes through withBase, so data written with "{base}" reaches the app
        // as absolute URLs for this request.
        ex.sendJson(status, withBase(json, ex.base));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    /** URLs in the data are written as "{base}..." and point at this server as the app reached it. */
    private static JsonElement withBase(JsonElement json, String base) {
        if (json.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), withBase(entry.getValue(), base));
            }
            return copy;
        }
        if (json.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement element : json.getAsJsonArray()) {
                copy.add(withBase(element, base));
            }
            return copy;
        }
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(json.getAsString().replace("{base}", base));
        }
        return json;
    }

    private static void file(Exchange ex, Path folder, String name) throws IOException, ApiError {
        // Segments are percent-decoded, so a name like "..%2Fsettings.json" arrives as
        // "../settings.json". After normalizing it lies outside the folder and gets the same 404
        // as a missing file.
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            throw new ApiError(404, "No file " + name);
        }
        // The content type is chosen by extension; ".bundle" files are served as JavaScript, and
        // unknown extensions as octet-stream.
        String type = "application/octet-stream";
        if (name.endsWith(".html")) {
            type = "text/html; charset=utf-8";
        } else if (name.endsWith(".json")) {
            type = "application/json; charset=utf-8";
        } else if (name.endsWith(".png")) {
            type = "image/png";
        } else if (name.endsWith(".js") || name.endsWith(".bundle")) {
            type = "application/javascript; charset=utf-8";
        }
        ex.sendBytes(200, type, Files.readAllBytes(file));
    }

    //endregion
}
