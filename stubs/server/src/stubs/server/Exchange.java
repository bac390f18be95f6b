/*
 * Stand-in for the magazine platform's server (see MagazineServer): one HTTP request as the
 * routes read it (decoded path segments, query, body) and the answers they send back.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one exchange of the JDK's HttpServer: the constructor reads the whole request up front
 * (method, decoded segments, query, body and base URL), and the routes read these fields. The send
 * methods write the answer and set status, which Store.recordRequest logs once handling ends.
 */
final class Exchange {

    /**
     * serializeNulls keeps unset fields, such as a reader's token, in answers as explicit nulls
     * rather than dropping them; disableHtmlEscaping leaves characters like < and = as they are
     * inside strings.
     */
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final HttpExchange http;
    final String method;
    final String path;
    final List<String> segments = new ArrayList<>();
    final Map<String, String> query = new LinkedHashMap<>();
    final byte[] body;
    final String base;
    /**
     * The status last sent, or 0 when no send method ran.
     */
    int status;

    Exchange(HttpExchange http, int port) throws IOException {
        this.http = http;
        // Upper-cased so the routes' comparisons with "GET", "POST" and the other methods hold
        // whatever case the client sent.
        this.method = http.getRequestMethod().toUpperCase();
        String rawPath = http.getRequestURI().getRawPath();
        this.path = rawPath;
        // The raw path is split before decoding, so an encoded %2F stays inside its segment. Empty
        // parts from leading, trailing or doubled slashes are dropped, so "/a//b/" gives ["a",
        // "b"].
        for (String part : rawPath.split("/")) {
            if (!part.isEmpty()) {
                segments.add(percentDecode(part));
            }
        }
        // Query pairs go through form decoding, unlike path segments, so a "+" there becomes a
        // space.
        parseForm(http.getRequestURI().getRawQuery(), query);
        // The body is read whole before routing, so a route can read it more than once; an empty
        // body gives a zero-length array.
        this.body = readAll(http.getRequestBody());
        String host = http.getRequestHeaders().getFirst("Host");
        this.base = "http://" + (host != null && !host.isEmpty() ? host : "127.0.0.1:" + port) + "/";
    }

    /** Path segments are percent-decoded only: a '+' in an e-mail address stays a '+'. */
    static String percentDecode(String s) {
        // Bytes are collected first and decoded as UTF-8 at the end, so a character written as
        // several escapes, such as "%C3%A9", comes out as one character.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A "%" is decoded only when two hex digits follow it; otherwise it is copied as is,
            // so "100%" and "%zz" stay unchanged.
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Plain characters are re-encoded as UTF-8 so they can join the decoded escape
                // bytes in one buffer.
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // Each pair is split at its first "=", so "a=b=c" gives key "a" with value "b=c", and a
        // bare "flag" gives value "". A later duplicate key overwrites an earlier one.
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // URLDecoder throws IllegalArgumentException on a bad escape such as "%zz"; the
                // pair is then kept undecoded rather than failing the request.
                into.put(key, value);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object, or a 400 answer when it is not one. */
    JsonObject jsonBody() throws ApiError {
        // Gson parses an empty body to JsonNull, and "[1]" or "5" are not objects, so all of these
        // get the same 400 as malformed JSON.
        try {
            JsonElement element = JsonParser.parseString(bodyText());
            if (element != null && element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // answered below
        }
        throw new ApiError(400, "Request body must be a JSON object");
    }

    void sendJson(int status, JsonElement json) throws IOException {
        sendBytes(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    void sendError(int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        sendJson(status, error);
    }

    void sendBytes(int status, String contentType, byte[] bytes) throws IOException {
        this.status = status;
        http.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(method);
        // A length of -1 tells HttpServer there is no body. It is used for empty content and for
        // HEAD, which gets the headers without the bytes.
        http.sendResponseHeaders(status, bytes.length == 0 || head ? -1 : bytes.length);
        // Closing the response stream finishes the answer for this exchange.
        try (OutputStream out = http.getResponseBody()) {
            if (!head) {
                out.write(bytes);
            }
        }
    }

    /** A refusal that answers with a non-2xx status and {"error": message}. */
    static final class ApiError extends Exception {
        /**
         * The HTTP status the refusal answers with, such as 404 or 422; MagazineServer.handle
         * sends it together with the message.
         */
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
