/*
 * Stand-in for the magazine platform's server (see MagazineServer): its data and state. The data
 * files in data/ are read at start (and again on POST /debug/reset); everything the app changes
 * (readers, coupons, purchases, logs, notes, Countly requests) is kept in memory.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubs.server.Exchange.ApiError;

/**
 * Each method the server calls is synchronized on the Store, so the pool threads never see a
 * change half done. The data maps are filled by load, and the state maps change through the
 * endpoint methods. Keys are joined strings: "app|user" for purchases, "app|user|<id>" and
 * "app|reader|<id>" for grants, and "app|<reader id>" for notes.
 */
final class Store {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The cap on each recorded list (verifications, logs, Countly requests, mails and requests);
     * record drops the oldest entry beyond it.
     */
    private static final int MAX_RECORDED = 2000;

    private final Path dataDir;

    // Read from data/ at start.
    private final Map<String, JsonObject> apps = new LinkedHashMap<>();
    /**
     * Maps PIN to app id, only for apps whose "pin" is present and not null.
     */
    private final Map<String, String> pins = new HashMap<>();
    /**
     * Maps app id to the properties of data/bundles/<id>.json; these also give the subscription
     * ids and Countly keys.
     */
    private final Map<String, JsonObject> bundles = new HashMap<>();
    private final Map<String, JsonObject> issues = new LinkedHashMap<>();
    /**
     * Maps issue id to zip bytes, made once per load, so the manifest's size is the exact length
     * that is served.
     */
    private final Map<String, byte[]> packages = new HashMap<>();
    private final Map<String, JsonObject> articleSets = new HashMap<>();
    /**
     * Not final because load replaces the whole map with the newly drawn images.
     */
    private Map<String, byte[]> images = new HashMap<>();

    // State the app changes.
    private final List<ReaderRecord> readers = new ArrayList<>();
    /**
     * Keyed by the upper-cased code, so redeeming ignores case; a redemption writes used_by into
     * the coupon object itself.
     */
    private final Map<String, JsonObject> coupons = new LinkedHashMap<>();
    /**
     * Maps "app|user" to a second map from sku to the last verified purchase record.
     */
    private final Map<String, Map<String, JsonObject>> purchases = new HashMap<>();
    /**
     * Coupon grants, kept per device under "app|user|<user id>" and per reader under
     * "app|reader|<reader id>".
     */
    private final Map<String, Set<String>> grants = new HashMap<>();
    private final Map<String, JsonArray> notes = new HashMap<>();
    /**
     * Maps confirmation code to reader id; confirm removes the code, so each code works once.
     */
    private final Map<String, Long> confirmCodes = new HashMap<>();
    private final JsonArray verifications = new JsonArray();
    private final JsonArray logs = new JsonArray();
    private final JsonArray countly = new JsonArray();
    private final JsonArray mails = new JsonArray();
    private final JsonArray requests = new JsonArray();

    Store(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        load();
    }

    //region Loading

    synchronized void load() throws IOException {
        // Everything is cleared first, so a reload drops every change the app made. An IOException
        // from any data file stops loading at that point and reaches the caller.
        apps.clear();
        pins.clear();
        bundles.clear();
        issues.clear();
        packages.clear();
        articleSets.clear();
        readers.clear();
        coupons.clear();
        purchases.clear();
        grants.clear();
        notes.clear();
        confirmCodes.clear();
        // The JsonArray fields are final, so they are emptied in place rather than replaced.
        clear(verifications);
        clear(logs);
        clear(countly);
        clear(mails);
        clear(requests);

        for (JsonElement element : readJson("apps.json").getAsJsonArray()) {
            JsonObject app = element.getAsJsonObject();
            String appId = app.get("app_id").getAsString();
            apps.put(appId, app);
            if (app.has("pin") && !app.get("pin").isJsonNull()) {
                pins.put(app.get("pin").getAsString(), appId);
            }
            // Every app in apps.json needs its bundles/<app id>.json, or load fails here.
            bundles.put(appId, readJson("bundles/" + appId + ".json").getAsJsonObject());
        }

        for (JsonElement element : readJson("issues.json").getAsJsonArray()) {
            JsonObject issue = element.getAsJsonObject();
            String id = issue.get("id").getAsString();
            issues.put(id, issue);
            // Each issue needs a folder data/issues/<id>/ with a book.json, or IssuePackager
            // throws and load fails.
            packages.put(id, IssuePackager.zip(dataDir.resolve("issues").resolve(id)));
        }

        JsonObject articles = readJson("articles.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : articles.entrySet()) {
            articleSets.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }

        for (JsonElement element : readJson("readers.json").getAsJsonArray()) {
            readers.add(ReaderRecord.fromJson(element.getAsJsonObject()));
        }

        for (JsonElement element : readJson("coupons.json").getAsJsonArray()) {
            JsonObject coupon = element.getAsJsonObject();
            // Locale.ROOT gives the same key whatever the machine's default locale; a Turkish
            // default would otherwise upper-case "i" differently.
            coupons.put(coupon.get("code").getAsString().toUpperCase(Locale.ROOT), coupon);
        }

        images = Placeholders.draw(readJson("images.json").getAsJsonArray());
    }

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8));
    }

    private static void clear(JsonArray array) {
        // Removing from the end means no element has to shift.
        while (array.size() > 0) {
            array.remove(array.size() - 1);
        }
    }

    //endregion

    //region Apps, bundles, manifest

    private JsonObject app(String appId) throws ApiError {
        // The shared 404 for an unknown app id, called by most endpoint methods before any other
        // check.
        JsonObject app = apps.get(appId);
        if (app == null) {
            throw new ApiError(404, "Unknown app " + appId);
        }
        return app;
    }

    /**
     * The hash is the SHA-1 hex of Gson's compact text of the properties. Any change to their
     * values or key order gives a new hash, while whitespace in the file does not. The answer
     * carries a deep copy, so the stored bundle stays unchanged.
     */
    synchronized JsonObject bundle(String appId) throws ApiError {
        app(appId);
        JsonObject properties = bundles.get(appId);
        JsonObject answer = new JsonObject();
        answer.addProperty("hash", sha1(properties.toString()));
        answer.add("properties", properties.deepCopy());
        return answer;
    }

    /**
     * An unknown PIN is 404. The nested call to bundle re-enters this object's lock, which Java
     * allows for the same thread.
     */
    synchronized JsonObject bundleForPin(String pin) throws ApiError {
        String appId = pins.get(pin);
        if (appId == null) {
            throw new ApiError(404, "Invalid PIN");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("app_id", appId);
        answer.addProperty("access_token", apps.get(appId).get("access_token").getAsString());
        JsonObject bundle = bundle(appId);
        answer.add("hash", bundle.get("hash"));
        answer.add("properties", bundle.get("properties"));
        return answer;
    }

    /**
     * The checks run in order: unknown app 404, devicetype not phone or tablet 400, platform other
     * than android 400, then a wrong token 401.
     */
    synchronized JsonArray manifest(String appId, String userId, Map<String, String> query) throws ApiError {
        JsonObject app = app(appId);
        String deviceType = query.get("devicetype");
        if (deviceType == null || !(deviceType.equals("phone") || deviceType.equals("tablet"))) {
            throw new ApiError(400, "devicetype must be phone or tablet");
        }
        String platform = query.get("platform");
        if (platform != null && !platform.equals("android")) {
            throw new ApiError(400, "Unsupported platform " + platform);
        }
        String accessToken = app.get("access_token").getAsString();
        // An empty access_token in apps.json turns the token check off for that app. Otherwise the
        // query's token must equal it exactly, and a missing token is 401.
        if (!accessToken.isEmpty() && !accessToken.equals(query.get("token"))) {
            throw new ApiError(401, "Invalid access token");
        }

        // A reader session sent along links this device's user id to the reader, so what the
        // reader redeemed is listed for this device too. Stale sessions are ignored.
        String readerEmail = query.get("reader_email");
        String readerToken = query.get("reader_token");
        if (readerEmail != null && readerToken != null) {
            ReaderRecord reader = readerBySession(appId, readerEmail, readerToken);
            if (reader != null) {
                // userIds is a set, so the same device linked twice stays one entry.
                reader.userIds.add(userId);
            }
        }

        List<JsonObject> list = new ArrayList<>();
        for (JsonObject issue : issues.values()) {
            if (issue.get("app_id").getAsString().equals(appId)) {
                list.add(issue);
            }
        }
        // Newest first, comparing date strings as text. This is chronological only for fixed-width
        // forms such as ISO year-month-day.
        list.sort(Comparator.comparing((JsonObject issue) -> issue.get("date").getAsString()).reversed());

        JsonArray manifest = new JsonArray();
        for (JsonObject issue : list) {
            String id = issue.get("id").getAsString();
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("name", issue.get("name").getAsString());
            item.addProperty("title", issue.get("title").getAsString());
            item.addProperty("info", issue.get("info").getAsString());
            item.addProperty("date", issue.get("date").getAsString());
            // Cover and package URLs are derived from the id, so the data must provide image
            // "cover-<id>" and the issue's folder.
            item.addProperty("cover", "{base}images/cover-" + id + ".png");
            item.addProperty("url", "{base}issues/" + id + "/package.zip");
            item.addProperty("size", packages.get(id).length);
            if (issue.has("product_id")) {
                item.addProperty("product_id", issue.get("product_id").getAsString());
            }
            item.addProperty("unlock_type", issue.get("unlock_type").getAsString());
            item.addProperty("updated_at", issue.get("updated_at").getAsLong());
            item.add("categories", issue.get("categories").deepCopy());
            JsonArray screenshots = new JsonArray();
            for (JsonElement shot : issue.getAsJsonArray("screenshots")) {
                screenshots.add("{base}images/" + shot.getAsString() + ".png");
            }
            item.add("screenshots", screenshots);
            JsonArray previews = new JsonArray();
            for (JsonElement image : issue.getAsJsonArray("preview_images")) {
                previews.add("{base}images/" + image.getAsString() + ".png");
            }
            item.add("preview_urls", previews);
            manifest.add(item);
        }
        return manifest;
    }

    synchronized byte[] issuePackage(String issueId) throws ApiError {
        byte[] zip = packages.get(issueId);
        if (zip == null) {
            throw new ApiError(404, "Unknown issue " + issueId);
        }
        return zip;
    }

    synchronized byte[] image(String name) throws ApiError {
        byte[] png = images.get(name);
        if (png == null) {
            throw new ApiError(404, "Unknown image " + name);
        }
        return png;
    }

    /** Every product id the app sells: its issues' products and its subscriptions. */
    private Set<String> products(String appId) {
        // Issues without a product_id add nothing; the set keeps insertion order and drops
        // repeats.
        Set<String> products = new LinkedHashSet<>();
        for (JsonObject issue : issues.values()) {
            if (issue.get("app_id").getAsString().equals(appId) && issue.has("product_id")) {
                products.add(issue.get("product_id").getAsString());
            }
        }
        products.addAll(subscriptions(appId));
        return products;
    }

    private Set<String> subscriptions(String appId) {
        Set<String> subscriptions = new LinkedHashSet<>();
        JsonObject properties = bundles.get(appId);
        // An app without a bundle or without "app_subscriptions" has no subscriptions.
        if (properties != null && properties.has("app_subscriptions")) {
            for (JsonElement id : properties.getAsJsonArray("app_subscriptions")) {
                subscriptions.add(id.getAsString());
            }
        }
        return subscriptions;
    }

    //endregion

    //region Articles

    synchronized JsonArray articles(String appId, Map<String, String> query) throws ApiError {
        // Example: offset 20 with limit 20 gives the 21st to 40th newest articles. A missing or
        // empty category_id means all categories.
        app(appId);
        int offset = intParam(query, "offset", 0);
        int limit = intParam(query, "limit", 20);
        // category_id goes through intParam, so a negative or non-numeric value is 400; it is
        // widened to long to compare with the articles' ids.
        Long categoryId = query.containsKey("category_id") && !query.get("category_id").isEmpty()
                ? (long) intParam(query, "category_id", 0) : null;

        JsonObject set = articleSets.get(appId);
        JsonArray answer = new JsonArray();
        // An app that exists but has no article set gets an empty array rather than 404.
        if (set == null) {
            return answer;
        }
        Map<Long, JsonObject> categories = new HashMap<>();
        for (JsonElement element : set.getAsJsonArray("categories")) {
            categories.put(element.getAsJsonObject().get("id").getAsLong(), element.getAsJsonObject());
        }

        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : set.getAsJsonArray("articles")) {
            JsonObject article = element.getAsJsonObject();
            // Without a filter every article counts; with one, the id must be among the article's
            // categories.
            boolean inCategory = categoryId == null;
            for (JsonElement id : article.getAsJsonArray("categories")) {
                if (categoryId != null && id.getAsLong() == categoryId) {
                    inCategory = true;
                }
            }
            if (inCategory) {
                list.add(article);
            }
        }
        // Sorted newest first by the numeric date field.
        list.sort(Comparator.comparingLong((JsonObject article) -> article.get("date").getAsLong()).reversed());

        // An offset past the end or a limit of 0 gives an empty array.
        for (int i = offset; i < list.size() && i < offset + limit; i++) {
            JsonObject article = list.get(i);
            long id = article.get("id").getAsLong();
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("title", article.get("title").getAsString());
            item.addProperty("info", article.get("info").getAsString());
            item.addProperty("date", article.get("date").getAsLong());
            item.addProperty("updated_at", article.get("updated_at").getAsLong());
            item.addProperty("unlock_type", article.get("unlock_type").getAsString());
            item.addProperty("cover", "{base}images/" + article.get("cover").getAsString() + ".png");
            item.addProperty("thumb", "{base}images/" + article.get("thumb").getAsString() + ".png");
            item.addProperty("url", "{base}articles/" + appId + "/" + id + ".html");
            item.addProperty("html", article.get("html").getAsString());
            JsonObject assets = new JsonObject();
            for (Map.Entry<String, JsonElement> asset : article.getAsJsonObject("assets").entrySet()) {
                JsonObject file = new JsonObject();
                file.addProperty("extension", "png");
                file.addProperty("url", "{base}images/" + asset.getValue().getAsString() + ".png");
                assets.add(asset.getKey(), file);
            }
            item.add("assets", assets);
            JsonArray itemCategories = new JsonArray();
            for (JsonElement categoryRef : article.getAsJsonArray("categories")) {
                // Category ids missing from the set's category list are left out instead of
                // failing.
                JsonObject category = categories.get(categoryRef.getAsLong());
                if (category != null) {
                    itemCategories.add(category.deepCopy());
                }
            }
            item.add("categories", itemCategories);
            answer.add(item);
        }
        return answer;
    }

    /** The article's web page, with its asset references pointing at the served files. */
    synchronized String articlePage(String appId, String articleId) throws ApiError {
        JsonObject set = articleSets.get(appId);
        if (set != null) {
            for (JsonElement element : set.getAsJsonArray("articles")) {
                JsonObject article = element.getAsJsonObject();
                if (article.get("id").getAsString().equals(articleId)) {
                    String html = article.get("html").getAsString();
                    for (Map.Entry<String, JsonElement> asset : article.getAsJsonObject("assets").entrySet()) {
                        html = html.replace("asset://" + asset.getKey(), "{base}images/" + asset.getValue().getAsString() + ".png");
                    }
                    return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>"
                            + article.get("title").getAsString() + "</title>\n</head>\n<body>\n" + html + "\n</body>\n</html>\n";
                }
            }
        }
        throw new ApiError(404, "Unknown article " + articleId);
    }

    private static int intParam(Map<String, String> query, String name, int fallback) throws ApiError {
        // Missing or empty gives the fallback. "-1" is 400, and so are "abc" and "3000000000",
        // which overflows int.
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            return fallback;
        }
        try {
            int number = Integer.parseInt(value);
            if (number < 0) {
                throw new ApiError(400, name + " must not be negative");
            }
            return number;
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " must be a whole number");
        }
    }

    //endregion

    //region Readers

    private ReaderRecord readerByEmail(String appId, String email) {
        // E-mail is compared ignoring case within one app, so the same address can be registered
        // in two apps.
        for (ReaderRecord reader : readers) {
            if (reader.appId.equals(appId) && reader.email.equalsIgnoreCase(email)) {
                return reader;
            }
        }
        return null;
    }

    private ReaderRecord readerBySession(String appId, String email, String token) {
        ReaderRecord reader = readerByEmail(appId, email);
        // A reader without a token, such as one from readers.json that never signed in, never
        // matches a session.
        if (reader != null && reader.token != null && reader.token.equals(token)) {
            return reader;
        }
        return null;
    }

    private ReaderRecord requireSession(String appId, String email, String token) throws ApiError {
        ReaderRecord reader = readerBySession(appId, email, token);
        if (reader == null) {
            throw new ApiError(401, "Invalid reader session");
        }
        return reader;
    }

    private ReaderRecord readerById(String appId, String readerId) throws ApiError {
        for (ReaderRecord reader : readers) {
            // The id is compared as decimal text, so "07" does not find reader 7.
            if (reader.appId.equals(appId) && String.valueOf(reader.id).equals(readerId)) {
                return reader;
            }
        }
        throw new ApiError(404, "Unknown reader " + readerId);
    }

    synchronized JsonObject signUp(String appId, JsonObject body) throws ApiError {
        // The checks run in order: app 404, name 422, e-mail 422, password 422, then an already
        // registered e-mail 409.
        app(appId);
        String name = text(body, "name");
        String lastname = text(body, "lastname");
        String email = text(body, "email");
        String password = text(body, "password");
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(422, "Name is required");
        }
        checkEmail(email);
        checkPassword(password);
        if (readerByEmail(appId, email) != null) {
            throw new ApiError(409, "This e-mail is already registered");
        }
        ReaderRecord reader = new ReaderRecord();
        // The next id is one above the highest id of any reader in any app, starting at 1. Readers
        // 3 and 8 give 9.
        long nextId = 1;
        for (ReaderRecord other : readers) {
            nextId = Math.max(nextId, other.id + 1);
        }
        reader.id = nextId;
        reader.appId = appId;
        reader.name = name.trim();
        reader.lastname = lastname == null ? "" : lastname.trim();
        reader.email = email.trim();
        reader.password = password;
        reader.newsletter = body.has("newsletter") && body.get("newsletter").getAsBoolean();
        reader.source = text(body, "source") == null ? "signup" : text(body, "source");
        reader.createdAt = now();
        reader.updatedAt = reader.createdAt;
        // A new reader is signed in at once with a fresh token, and sendConfirmation records a
        // mail with a one-time link.
        reader.token = newToken();
        addUserId(reader, body);
        readers.add(reader);
        sendConfirmation(reader);
        return reader.toJson();
    }

    synchronized JsonObject signIn(String appId, JsonObject body) throws ApiError {
        app(appId);
        String email = text(body, "email");
        String password = text(body, "password");
        if (email == null || password == null) {
            throw new ApiError(422, "E-mail and password are required");
        }
        ReaderRecord reader = readerByEmail(appId, email);
        if (reader == null) {
            // An unknown e-mail (404) is answered differently from a wrong password (401).
            throw new ApiError(404, "No reader with this e-mail");
        }
        if (!reader.password.equals(password)) {
            throw new ApiError(401, "Invalid password");
        }
        // An existing token is kept, so signing in on another device leaves earlier sessions
        // valid.
        if (reader.token == null) {
            reader.token = newToken();
        }
        reader.signInCount++;
        reader.lastSignInAt = now();
        // Links the device's user_id to the reader, which purchasesOf uses to share the reader's
        // grants.
        addUserId(reader, body);
        return reader.toJson();
    }

    synchronized JsonObject profile(String appId, String email, String token) throws ApiError {
        app(appId);
        // app() is called first so an unknown app is 404 before the session check's 401.
        return requireSession(appId, email, token).toJson();
    }

    synchronized JsonObject updateProfile(String appId, String email, String token, JsonObject body) throws ApiError {
        app(appId);
        // Every check runs before any field changes, so a refused update leaves the reader as it
        // was.
        ReaderRecord reader = requireSession(appId, email, token);
        String newEmail = text(body, "new_email");
        String password = text(body, "password");
        if (password != null) {
            checkPassword(password);
        }
        // A new_email equal to the current one, ignoring case and surrounding spaces, counts as no
        // change.
        boolean emailChanged = newEmail != null && !newEmail.trim().equalsIgnoreCase(reader.email);
        if (emailChanged) {
            checkEmail(newEmail);
            if (readerByEmail(appId, newEmail.trim()) != null) {
                throw new ApiError(409, "This e-mail is already registered");
            }
        }
        // text() treats "" as absent, so an empty name is ignored.
        if (text(body, "name") != null) {
            reader.name = text(body, "name").trim();
        }
        // Unlike name, lastname is read directly, so "" clears it.
        if (body.has("lastname") && !body.get("lastname").isJsonNull()) {
            reader.lastname = body.get("lastname").getAsString().trim();
        }
        if (body.has("newsletter") && !body.get("newsletter").isJsonNull()) {
            reader.newsletter = body.get("newsletter").getAsBoolean();
        }
        if (password != null) {
            reader.password = password;
        }
        if (emailChanged) {
            reader.email = newEmail.trim();
            // A changed e-mail is unconfirmed again and gets a new confirmation mail to the new
            // address.
            reader.emailConfirmed = false;
            sendConfirmation(reader);
        }
        reader.updatedAt = now();
        addUserId(reader, body);
        return reader.toJson();
    }

    synchronized JsonObject resendConfirmation(String appId, String email, String token) throws ApiError {
        app(appId);
        ReaderRecord reader = requireSession(appId, email, token);
        // A reader whose e-mail is already confirmed gets 409 and no mail is recorded.
        if (reader.emailConfirmed) {
            throw new ApiError(409, "This e-mail is already confirmed");
        }
        JsonObject mail = sendConfirmation(reader);
        JsonObject answer = new JsonObject();
        answer.addProperty("sent", mail.get("to").getAsString());
        return answer;
    }

    synchronized JsonObject forgotPassword(String appId, JsonObject body) throws ApiError {
        app(appId);
        String email = text(body, "email");
        ReaderRecord reader = email == null ? null : readerByEmail(appId, email);
        if (reader == null) {
            throw new ApiError(404, "No reader with this e-mail");
        }
        // Only a reset_password mail with a null link is recorded; the password itself stays
        // unchanged.
        JsonObject mail = mail(reader, "reset_password", null);
        JsonObject answer = new JsonObject();
        answer.addProperty("sent", mail.get("to").getAsString());
        return answer;
    }

    synchronized JsonObject confirm(String code) throws ApiError {
        // The code is removed before the reader lookup, so it cannot be used twice, even when the
        // reader is gone.
        Long readerId = confirmCodes.remove(code);
        if (readerId == null) {
            throw new ApiError(404, "Unknown or used confirmation code");
        }
        for (ReaderRecord reader : readers) {
            if (reader.id == readerId) {
                reader.emailConfirmed = true;
                reader.updatedAt = now();
                JsonObject answer = new JsonObject();
                answer.addProperty("email", reader.email);
                answer.addProperty("email_confirmed", true);
                return answer;
            }
        }
        throw new ApiError(404, "Reader no longer exists");
    }

    private JsonObject sendConfirmation(ReaderRecord reader) {
        // Each call makes a new code, and earlier codes stay in confirmCodes until used.
        String code = newToken();
        confirmCodes.put(code, reader.id);
        return mail(reader, "confirm_email", "{base}confirm/" + code);
    }

    private JsonObject mail(ReaderRecord reader, String type, String link) {
        JsonObject mail = new JsonObject();
        mail.addProperty("app_id", reader.appId);
        mail.addProperty("to", reader.email);
        mail.addProperty("type", type);
        mail.addProperty("link", link);
        mail.addProperty("sent_at", now());
        // Nothing is delivered; the mail is only recorded for GET /debug/mails.
        record(mails, mail);
        return mail;
    }

    private static void addUserId(ReaderRecord reader, JsonObject body) {
        // text() returns null for a missing, empty or non-primitive user_id, and then no device is
        // linked.
        String userId = text(body, "user_id");
        if (userId != null) {
            reader.userIds.add(userId);
        }
    }

    private static void checkEmail(String email) throws ApiError {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(422, "A valid e-mail is required");
        }
    }

    private static void checkPassword(String password) throws ApiError {
        // The length counts UTF-16 chars, so "12345" fails and "123456" passes.
        if (password == null || password.length() < 6) {
            throw new ApiError(422, "The password needs at least 6 characters");
        }
    }

    //endregion

    //region Coupons and purchases

    synchronized JsonObject redeem(Map<String, String> query) throws ApiError {
        // The checks run in order: missing fields 422, app 404, a code unknown or from another app
        // 404, already used 409, then a bad reader session 401.
        String code = query.get("code");
        String appId = query.get("app_id");
        String userId = query.get("user_id");
        if (code == null || code.isEmpty() || appId == null || userId == null || userId.isEmpty()) {
            throw new ApiError(422, "code, app_id and user_id are required");
        }
        app(appId);
        JsonObject coupon = coupons.get(code.toUpperCase(Locale.ROOT));
        if (coupon == null || !coupon.get("app_id").getAsString().equals(appId)) {
            throw new ApiError(404, "Invalid code");
        }
        if (coupon.has("used_by") && !coupon.get("used_by").isJsonNull()) {
            throw new ApiError(409, "This code has already been redeemed");
        }
        ReaderRecord reader = null;
        String readerId = query.get("reader_id");
        if (readerId != null && !readerId.isEmpty()) {
            reader = readerById(appId, readerId);
            // A reader_id requires a matching reader_token, and a reader with no token is always
            // refused.
            if (reader.token == null || !reader.token.equals(query.get("reader_token"))) {
                throw new ApiError(401, "Invalid reader session");
            }
        }

        Set<String> products = new LinkedHashSet<>();
        for (JsonElement product : coupon.getAsJsonArray("products")) {
            products.add(product.getAsString());
        }
        // Products go to the device's key and, with a reader, also to the reader's key, so
        // purchasesOf finds them on any device linked to that reader.
        grants.computeIfAbsent(appId + "|user|" + userId, k -> new LinkedHashSet<>()).addAll(products);
        if (reader != null) {
            grants.computeIfAbsent(appId + "|reader|" + reader.id, k -> new LinkedHashSet<>()).addAll(products);
        }
        JsonObject usedBy = new JsonObject();
        usedBy.addProperty("user_id", userId);
        usedBy.add("reader_id", reader == null ? JsonNull.INSTANCE : new JsonPrimitive(reader.id));
        usedBy.addProperty("redeemed_at", now());
        // Writing used_by into the stored coupon makes it single-use until the next load.
        coupon.add("used_by", usedBy);

        JsonObject answer = new JsonObject();
        answer.addProperty("code", coupon.get("code").getAsString());
        answer.add("products", coupon.get("products").deepCopy());
        answer.add("redeemed_at", usedBy.get("redeemed_at"));
        return answer;
    }

    synchronized JsonObject verify(String appId, String userId, JsonObject body) throws ApiError {
        // Each purchase gets its own result. Accepted ones take effect even when others in the
        // same body are rejected, and the whole request is recorded. Any rejection then turns the
        // answer into 422 with the problems joined by "; ". Example: one known sku and one unknown
        // sku store the first and answer 422 "unknown product <sku>".
        app(appId);
        if (!body.has("purchases") || !body.get("purchases").isJsonArray()) {
            throw new ApiError(400, "purchases must be an array");
        }
        Set<String> known = products(appId);
        Map<String, JsonObject> owned = purchases.computeIfAbsent(appId + "|" + userId, k -> new LinkedHashMap<>());
        JsonArray results = new JsonArray();
        List<String> rejected = new ArrayList<>();
        List<String> verified = new ArrayList<>();
        for (JsonElement element : body.getAsJsonArray("purchases")) {
            JsonObject result = new JsonObject();
            String problem = null;
            // A non-object element is treated as an empty object, so it is rejected as "purchase
            // without sku".
            JsonObject purchase = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            String sku = text(purchase, "sku");
            String state = text(purchase, "state");
            result.addProperty("sku", sku);
            if (sku == null) {
                problem = "purchase without sku";
            } else if (!known.contains(sku)) {
                problem = "unknown product " + sku;
            } else if (!dataMatches(purchase, sku)) {
                problem = "purchase data does not match " + sku;
            } else if ("PurchasedSuccessfully".equals(state)) {
                JsonObject record = purchase.deepCopy();
                record.addProperty("verified_at", now());
                owned.put(sku, record);
                verified.add(sku);
            } else if ("Canceled".equals(state) || "Refunded".equals(state) || "SubscriptionExpired".equals(state)) {
                owned.remove(sku);
                verified.add(sku);
            } else {
                problem = "unknown purchase state " + state;
            }
            result.addProperty("result", problem == null ? "verified" : problem);
            if (problem != null) {
                rejected.add(problem);
            }
            results.add(result);
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("app_id", appId);
        entry.addProperty("user_id", userId);
        entry.addProperty("received_at", now());
        entry.add("request", body.deepCopy());
        entry.add("results", results);
        record(verifications, entry);

        if (!rejected.isEmpty()) {
            throw new ApiError(422, String.join("; ", rejected));
        }
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        verified.forEach(list::add);
        answer.add("verified", list);
        return answer;
    }

    /** When the signed purchase data names a product, it must be the sku sent with it. */
    private static boolean dataMatches(JsonObject purchase, String sku) {
        // Example: data {"productId":"issue_2"} sent with sku "issue_1" is false. Data that Gson
        // cannot parse is false. Data with no productId, or that is not an object, passes.
        String data = text(purchase, "data");
        if (data == null || data.isEmpty()) {
            return true;
        }
        try {
            JsonElement parsed = JsonParser.parseString(data);
            if (parsed.isJsonObject() && parsed.getAsJsonObject().has("productId")) {
                return sku.equals(parsed.getAsJsonObject().get("productId").getAsString());
            }
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    synchronized JsonObject purchasesOf(String appId, String userId) throws ApiError {
        app(appId);
        // Owned products combine verified purchases, the device's coupon grants and the grants of
        // each linked reader that has a token. The TreeSet sorts them alphabetically and drops
        // repeats.
        Set<String> owned = new TreeSet<>();
        Map<String, JsonObject> bought = purchases.get(appId + "|" + userId);
        if (bought != null) {
            owned.addAll(bought.keySet());
        }
        owned.addAll(grants.getOrDefault(appId + "|user|" + userId, Collections.emptySet()));

        boolean registered = false;
        boolean validated = false;
        for (ReaderRecord reader : readers) {
            if (reader.appId.equals(appId) && reader.userIds.contains(userId)) {
                registered = true;
                // Any linked reader with a confirmed e-mail sets optinValidated.
                validated |= reader.emailConfirmed;
                if (reader.token != null) {
                    owned.addAll(grants.getOrDefault(appId + "|reader|" + reader.id, Collections.emptySet()));
                }
            }
        }

        Set<String> subscriptions = subscriptions(appId);
        boolean subscribed = false;
        JsonArray issueProducts = new JsonArray();
        for (String product : owned) {
            // Owning any subscription id sets subscribed; every other product is listed under
            // issues.
            if (subscriptions.contains(product)) {
                subscribed = true;
            } else {
                issueProducts.add(product);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("subscribed", subscribed);
        answer.add("issues", issueProducts);
        answer.addProperty("optinRegistered", registered);
        answer.addProperty("optinValidated", validated);
        return answer;
    }

    //endregion

    //region Logs, notes, Countly

    synchronized JsonObject addLogs(String appId, String userId, JsonObject body) throws ApiError {
        // A missing meta is stored as null; the answer counts the received entries.
        app(appId);
        if (!body.has("log_entries") || !body.get("log_entries").isJsonArray()) {
            throw new ApiError(400, "log_entries must be an array");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("app_id", appId);
        entry.addProperty("user_id", userId);
        entry.addProperty("received_at", now());
        entry.add("meta", body.has("meta") ? body.get("meta").deepCopy() : JsonNull.INSTANCE);
        entry.add("log_entries", body.get("log_entries").deepCopy());
        record(logs, entry);
        JsonObject answer = new JsonObject();
        answer.addProperty("received", body.getAsJsonArray("log_entries").size());
        return answer;
    }

    synchronized JsonObject notesOf(String appId, String readerId, Map<String, String> query) throws ApiError {
        app(appId);
        ReaderRecord reader = noteReader(appId, readerId, query);
        String issueId = query.get("issue_id");
        JsonArray list = new JsonArray();
        // A missing issue_id, or an empty one, returns every note. Otherwise a note matches only
        // when its issue_id text is equal. getOrDefault stores nothing for readers without notes.
        for (JsonElement note : notes.getOrDefault(appId + "|" + reader.id, new JsonArray())) {
            if (issueId == null || issueId.isEmpty() || issueId.equals(noteIssue(note))) {
                list.add(note.deepCopy());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("notes", list);
        return answer;
    }

    /** Replaces the reader's notes, or only those of issue_id when the query names one. */
    synchronized JsonObject saveNotes(String appId, String readerId, Map<String, String> query, JsonObject body) throws ApiError {
        // With issue_id, notes of other issues and notes without an issue_id are kept, and the
        // body's notes are appended with issue_id filled in where absent. Without issue_id, all
        // notes are replaced. Example: stored notes for A and B, then PUT issue_id=A with 2 notes,
        // keeps B's notes plus the 2 new ones. A non-object note refuses the request before
        // anything is stored.
        app(appId);
        ReaderRecord reader = noteReader(appId, readerId, query);
        if (!body.has("notes") || !body.get("notes").isJsonArray()) {
            throw new ApiError(400, "notes must be an array");
        }
        String issueId = query.get("issue_id");
        JsonArray stored = new JsonArray();
        if (issueId != null && !issueId.isEmpty()) {
            for (JsonElement note : notes.getOrDefault(appId + "|" + reader.id, new JsonArray())) {
                if (!issueId.equals(noteIssue(note))) {
                    stored.add(note);
                }
            }
        }
        for (JsonElement note : body.getAsJsonArray("notes")) {
            if (!note.isJsonObject()) {
                throw new ApiError(400, "each note must be an object");
            }
            JsonObject copy = note.getAsJsonObject().deepCopy();
            if (issueId != null && !issueId.isEmpty() && !copy.has("issue_id")) {
                copy.addProperty("issue_id", issueId);
            }
            stored.add(copy);
        }
        notes.put(appId + "|" + reader.id, stored);
        JsonObject answer = new JsonObject();
        answer.addProperty("saved", body.getAsJsonArray("notes").size());
        answer.addProperty("total", stored.size());
        return answer;
    }

    private ReaderRecord noteReader(String appId, String readerId, Map<String, String> query) throws ApiError {
        ReaderRecord reader = readerById(appId, readerId);
        String token = query.get("reader_token");
        // The token is checked only when the query has one; then it must equal the reader's
        // current token.
        if (token != null && (reader.token == null || !reader.token.equals(token))) {
            throw new ApiError(401, "Invalid reader session");
        }
        return reader;
    }

    private static String noteIssue(JsonElement note) {
        if (note.isJsonObject() && note.getAsJsonObject().has("issue_id") && !note.getAsJsonObject().get("issue_id").isJsonNull()) {
            return note.getAsJsonObject().get("issue_id").getAsString();
        }
        return null;
    }

    /** One Countly SDK request: app_key must be a Countly key one of the bundles names. */
    synchronized void countly(String method, Map<String, String> params) throws ApiError {
        // Example: events=[{"key":"open"}] is stored as a JSON array, while a value that starts
        // with "{" but does not parse is kept as a string.
        String appKey = params.get("app_key");
        if (appKey == null || params.get("device_id") == null) {
            throw new ApiError(400, "Missing parameter \"app_key\" or \"device_id\"");
        }
        boolean known = false;
        for (JsonObject properties : bundles.values()) {
            if (properties.has("countly_app_key") && properties.get("countly_app_key").getAsString().equals(appKey)) {
                known = true;
            }
        }
        if (!known) {
            throw new ApiError(400, "App does not exist");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("method", method);
        entry.addProperty("received_at", now());
        JsonObject values = new JsonObject();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Countly sends events, metrics and user details as JSON inside the parameters.
            String value = param.getValue();
            JsonElement parsed = null;
            if (value.startsWith("{") || value.startsWith("[")) {
                try {
                    parsed = JsonParser.parseString(value);
                } catch (RuntimeException e) {
                    parsed = null;
                }
            }
            values.add(param.getKey(), parsed != null ? parsed : new JsonPrimitive(value));
        }
        entry.add("params", values);
        record(countly, entry);
    }

    //endregion

    //region Debug read-back

    synchronized void recordRequest(Exchange exchange) {
        // Called from handle's finally for every request, refused ones included; status stays 0
        // when nothing was sent.
        JsonObject entry = new JsonObject();
        entry.addProperty("method", exchange.method);
        entry.addProperty("path", exchange.path);
        JsonObject query = new JsonObject();
        exchange.query.forEach(query::addProperty);
        entry.add("query", query);
        entry.addProperty("status", exchange.status);
        entry.addProperty("at", now());
        record(requests, entry);
    }

    /**
     * Deep copies are taken under the lock, so each answer is a snapshot that later requests
     * cannot change. An unknown name is 404.
     */
    synchronized JsonElement debug(String what) throws ApiError {
        switch (what) {
            case "requests":
                return requests.deepCopy();
            case "logs":
                return logs.deepCopy();
            case "countly":
                return countly.deepCopy();
            case "mails":
                return mails.deepCopy();
            case "notes": {
                JsonObject all = new JsonObject();
                notes.forEach((key, list) -> all.add(key, list.deepCopy()));
                return all;
            }
            case "coupons": {
                JsonArray all = new JsonArray();
                coupons.values().forEach(coupon -> all.add(coupon.deepCopy()));
                return all;
            }
            case "readers": {
                JsonArray all = new JsonArray();
                for (ReaderRecord reader : readers) {
                    // Adds app_id and user_ids, which toJson leaves out, to each reader.
                    JsonObject json = reader.toJson();
                    json.addProperty("app_id", reader.appId);
                    JsonArray userIds = new JsonArray();
                    reader.userIds.forEach(userIds::add);
                    json.add("user_ids", userIds);
                    all.add(json);
                }
                return all;
            }
            case "purchases": {
                JsonObject all = new JsonObject();
                all.add("verifications", verifications.deepCopy());
                JsonObject ownedAll = new JsonObject();
                purchases.forEach((key, owned) -> {
                    JsonArray skus = new JsonArray();
                    owned.keySet().forEach(skus::add);
                    ownedAll.add(key, skus);
                });
                all.add("owned", ownedAll);
                JsonObject grantsAll = new JsonObject();
                grants.forEach((key, products) -> {
                    JsonArray list = new JsonArray();
                    products.forEach(list::add);
                    grantsAll.add(key, list);
                });
                all.add("grants", grantsAll);
                return all;
            }
            default:
                throw new ApiError(404, "Nothing to read back under " + what);
        }
    }

    //endregion

    //region Helpers

    private static void record(JsonArray list, JsonObject entry) {
        // Once the cap is passed, each add drops the oldest entry, so the list keeps the latest
        // 2000.
        list.add(entry);
        if (list.size() > MAX_RECORDED) {
            list.remove(0);
        }
    }

    private static String text(JsonObject json, String name) {
        // Gives null for a missing field, a JSON null, an object, an array or "". Numbers and
        // booleans become text, so 42 gives "42".
        if (json.has(name) && json.get(name).isJsonPrimitive()) {
            String value = json.get(name).getAsString();
            return value.isEmpty() ? null : value;
        }
        return null;
    }

    private static String now() {
        // ISO-8601 text in UTC.
        return Instant.now().toString();
    }

    private static String newToken() {
        // 16 random bytes written as 32 lowercase hex characters, used for reader tokens and
        // confirmation codes.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private static String sha1(String text) {
        try {
            // SHA-1 is an algorithm every Java platform must provide, so the catch only wraps the
            // checked exception.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    //endregion

    /** A reader account as the platform keeps it; toJson is what the app's Reader reads. */
    static final class ReaderRecord {
        /**
         * Shared across apps by signUp's numbering, and matched as text by readerById.
         */
        long id;
        String appId;
        String name;
        String lastname;
        String email;
        String password;
        boolean emailConfirmed;
        boolean newsletter;
        /**
         * Stays JSON null unless readers.json provides custom_data; nothing shown changes it
         * later.
         */
        JsonElement customData = JsonNull.INSTANCE;
        String source;
        String createdAt;
        String updatedAt;
        String lastSignInAt;
        int signInCount;
        String token;
        /**
         * The device user ids linked to this reader, in the order they were added and without
         * repeats.
         */
        final Set<String> userIds = new LinkedHashSet<>();

        /**
         * Every field read with get() must be present, or loading throws. Token and lastSignInAt
         * stay null and signInCount stays 0.
         */
        static ReaderRecord fromJson(JsonObject json) {
            ReaderRecord reader = new ReaderRecord();
            reader.id = json.get("id").getAsLong();
            reader.appId = json.get("app_id").getAsString();
            reader.name = json.get("name").getAsString();
            reader.lastname = json.get("lastname").getAsString();
            reader.email = json.get("email").getAsString();
            reader.password = json.get("password").getAsString();
            reader.emailConfirmed = json.get("email_confirmed").getAsBoolean();
            reader.newsletter = json.get("newsletter").getAsBoolean();
            if (json.has("custom_data")) {
                reader.customData = json.get("custom_data").deepCopy();
            }
            reader.source = json.has("source") ? json.get("source").getAsString() : "signup";
            reader.createdAt = json.has("created_at") ? json.get("created_at").getAsString() : Instant.now().toString();
            reader.updatedAt = reader.createdAt;
            // Accounts from the data file start signed out; signing in gives them a token.
            return reader;
        }

        /**
         * The password, app id and user ids are left out; token and last_sign_in_at appear as null
         * when unset, because Exchange.GSON serializes nulls.
         */
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("name", name);
            json.addProperty("lastname", lastname);
            json.addProperty("email", email);
            json.addProperty("token", token);
            json.addProperty("email_confirmed", emailConfirmed);
            json.addProperty("newsletter", newsletter);
            json.add("custom_data", customData.deepCopy());
            json.addProperty("source", source);
            json.addProperty("created_at", createdAt);
            json.addProperty("updated_at", updatedAt);
            json.addProperty("last_sign_in_at", lastSignInAt);
            json.addProperty("sign_in_count", signInCount);
            return json;
        }
    }
}
