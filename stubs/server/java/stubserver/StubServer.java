// Stand-in for the content server and the Passeport portal the app talks to; serves both from the
// data files in stubs/server/data, computing every answer from them at request time.
// Data layout: content.json (customization; resources [{id, path, mimeType}]; themes; subthemes
// with "theme"; exerciseSets with "subtheme"; exercises with "set" and their "content" array),
// portal.json (versions, accounts, centres keyed by ref, sessions keyed by centre ref with a day
// offset "inDays"), files/ (each resource's file, named by its path).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StubServer {

    public static final int PORT = 18080;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final DateTimeFormatter CHECK_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SESSION_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** The answers field each exercise type carries, as the app reads it. */
    private static final Map<String, String> ANSWERS_FIELD = Map.of(
            "YES_NO", "yesNoQuestionAnswers",
            "MULTIPLE_CHOICES", "multipleChoiceQuestionAnswers",
            "DRAG_N_DROP", "dragNDropOrLinkQuestionAnswers",
            "LINK", "dragNDropOrLinkQuestionAnswers");
    /** Fields of content.json that link an object to its parent; never sent as they are. */
    private static final List<String> LINK_FIELDS = List.of("theme", "subtheme", "set", "content");

    private final Path dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    /** Portal tokens handed out by connexion, mapped to the account's username. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private StubServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> reply(ex, 404, "text/plain", bytes("not found\n")));
        server.createContext("/api", this::guarded);
        server.createContext("/portail/", this::guarded);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port, see {@link #port()}). */
    public static StubServer start(Path dataDir, int port) {
        try {
            return new StubServer(dataDir, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** stubs/server/data under the current directory (the project root when Maven runs tests). */
    public static Path defaultDataDir() {
        return Paths.get("stubs", "server", "data").toAbsolutePath();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(defaultDataDir(), PORT);
        System.out.println("Stub server on http://127.0.0.1:" + s.port() + "/api and /portail/, data "
                + defaultDataDir());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private void guarded(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring("/api/".length()).split("/"));
            } else if (path.startsWith("/portail/")) {
                portal(ex, path.substring("/portail/".length()));
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            try {
                reply(ex, 500, "text/plain", bytes(e + "\n"));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent: the client sees a cut answer
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String[] p) throws IOException {
        if (!ex.getRequestMethod().equals("GET")) {
            reply(ex, 405, "text/plain", bytes("GET only\n"));
            return;
        }
        JsonObject content = readJson("content.json");
        // The route is the path with its id segment replaced by "*", e.g. "exerciseset/*/all".
        String id = p.length > 1 ? p[1] : null;
        if (p.length > 1) p[1] = "*";
        String route = String.join("/", p);
        switch (route) {
            case "customization" -> sendJson(ex, content.get("customization"));
            case "check" -> sendCheck(ex, content, collectRefs(content.get("themes")));
            case "all" -> sendZip(ex, allData(content));
            case "resource/*" -> sendResource(ex, content, id);
            case "theme/*/subtheme" -> {
                JsonObject theme = byId(content, "themes", id);
                if (theme == null) { notFound(ex); return; }
                JsonArray list = new JsonArray();
                for (JsonObject s : children(content, "subthemes", "theme", theme)) list.add(subthemeFull(content, s));
                sendJson(ex, wrap("content", list));
            }
            case "exerciseset/*/check", "exerciseset/*/all", "exerciseset/*/exercise" -> {
                JsonObject set = byId(content, "exerciseSets", id);
                if (set == null) { notFound(ex); return; }
                List<JsonObject> exercises = children(content, "exercises", "set", set);
                switch (p[2]) {
                    case "check" -> sendCheck(ex, content, collectRefs(toArray(exercises)));
                    case "all" -> sendZip(ex, setData(content, set, exercises));
                    default -> {
                        JsonArray list = new JsonArray();
                        for (JsonObject e : exercises) list.add(exerciseFull(content, e));
                        sendJson(ex, wrap("content", list));
                    }
                }
            }
            case "exercise/*" -> {
                JsonObject exercise = byId(content, "exercises", id);
                if (exercise == null) { notFound(ex); return; }
                sendJson(ex, withAnswers(exerciseFull(content, exercise), exercise));
            }
            default -> notFound(ex);
        }
    }

    // ---------------------------------------------------------------- content server

    /** data.json of /all: the theme logos, and every theme, subtheme and set with its parent's id. */
    private JsonObject allData(JsonObject content) {
        JsonObject data = new JsonObject();
        data.add("resources", resources(content, collectRefs(content.get("themes"))));
        JsonArray themes = new JsonArray(), subthemes = new JsonArray(), sets = new JsonArray();
        for (JsonElement t : content.getAsJsonArray("themes")) themes.add(plain(t.getAsJsonObject()));
        for (JsonElement s : content.getAsJsonArray("subthemes")) {
            subthemes.add(withParentId(s.getAsJsonObject(), "parentTheme", "theme"));
        }
        for (JsonElement s : content.getAsJsonArray("exerciseSets")) {
            sets.add(withParentId(s.getAsJsonObject(), "parentSubtheme", "subtheme"));
        }
        data.add("themes", themes);
        data.add("subthemes", subthemes);
        data.add("exerciseSets", sets);
        return data;
    }

    /** data.json of /exerciseset/{id}/all: the set, its exercises with answers, their resources. */
    private JsonObject setData(JsonObject content, JsonObject set, List<JsonObject> exercises) {
        JsonObject data = new JsonObject();
        data.add("exerciseSet", withParentId(set, "parentSubtheme", "subtheme"));
        data.add("resources", resources(content, collectRefs(toArray(exercises))));
        JsonArray list = new JsonArray();
        for (JsonObject e : exercises) list.add(withAnswers(plain(e), e));
        data.add("exercisesWithQuestionAnswers", list);
        return data;
    }

    /** {"exercise": exerciseOut, plus the one answers field of the exercise's type}. */
    private static JsonObject withAnswers(JsonObject exerciseOut, JsonObject exercise) {
        JsonObject o = wrap("exercise", exerciseOut);
        o.add(ANSWERS_FIELD.get(exercise.get("type").getAsString()), exercise.get("content").deepCopy());
        return o;
    }

    private JsonObject subthemeFull(JsonObject content, JsonObject subtheme) {
        JsonObject o = plain(subtheme);
        o.add("parentTheme", plain(byId(content, "themes", subtheme.get("theme").getAsString())));
        return o;
    }

    private JsonObject exerciseFull(JsonObject content, JsonObject exercise) {
        JsonObject set = byId(content, "exerciseSets", exercise.get("set").getAsString());
        JsonObject setOut = plain(set);
        setOut.add("parentSubtheme", subthemeFull(content, byId(content, "subthemes", set.get("subtheme").getAsString())));
        JsonObject o = plain(exercise);
        o.add("parentExerciseSet", setOut);
        return o;
    }

    private void sendCheck(HttpExchange ex, JsonObject content, Set<String> refs) throws IOException {
        long newest = Files.getLastModifiedTime(dataDir.resolve("content.json")).toMillis();
        for (JsonElement r : resources(content, refs)) {
            newest = Math.max(newest, Files.getLastModifiedTime(resourceFile(r.getAsJsonObject())).toMillis());
        }
        boolean changed;
        try {
            String date = queryParams(ex).getOrDefault("date", "");
            changed = newest > Instant.from(CHECK_DATE.parse(date)).toEpochMilli();
        } catch (DateTimeParseException e) {
            changed = true;
        }
        reply(ex, 200, "text/plain; charset=utf-8", bytes(changed + "\n"));
    }

    /** A zip of data.json followed by each listed resource's file under its path. */
    private void sendZip(HttpExchange ex, JsonObject data) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buffer)) {
            zip.putNextEntry(new ZipEntry("data.json"));
            zip.write(bytes(json(data)));
            for (JsonElement r : data.getAsJsonArray("resources")) {
                zip.putNextEntry(new ZipEntry(r.getAsJsonObject().get("path").getAsString()));
                zip.write(Files.readAllBytes(resourceFile(r.getAsJsonObject())));
            }
        }
        reply(ex, 200, "application/zip", buffer.toByteArray());
    }

    private void sendResource(HttpExchange ex, JsonObject content, String id) throws IOException {
        JsonObject r = byId(content, "resources", id);
        if (r == null) { notFound(ex); return; }
        reply(ex, 200, r.get("mimeType").getAsString(), Files.readAllBytes(resourceFile(r)));
    }

    private Path resourceFile(JsonObject resource) {
        return dataDir.resolve("files").resolve(Paths.get(resource.get("path").getAsString()).getFileName());
    }

    /** The resource entries named by the given refs, in content.json order. */
    private static JsonArray resources(JsonObject content, Set<String> refs) {
        JsonArray list = new JsonArray();
        for (JsonElement r : content.getAsJsonArray("resources")) {
            if (refs.contains(r.getAsJsonObject().get("id").getAsString())) list.add(r.deepCopy());
        }
        return list;
    }

    /** Every logoRef, triggerRef, choiceRef and answerRef found anywhere in the tree. */
    private static Set<String> collectRefs(JsonElement tree) {
        Set<String> refs = new LinkedHashSet<>();
        collectRefs(tree, refs);
        return refs;
    }

    private static void collectRefs(JsonElement tree, Set<String> refs) {
        if (tree.isJsonArray()) {
            for (JsonElement e : tree.getAsJsonArray()) collectRefs(e, refs);
        } else if (tree.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : tree.getAsJsonObject().entrySet()) {
                if (e.getKey().endsWith("Ref") && e.getValue().isJsonPrimitive()) refs.add(e.getValue().getAsString());
                else collectRefs(e.getValue(), refs);
            }
        }
    }

    private static JsonObject byId(JsonObject content, String list, String id) {
        for (JsonElement e : content.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The objects of a list whose link field names the parent's id, in data order. */
    private static List<JsonObject> children(JsonObject content, String list, String link, JsonObject parent) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : content.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(link).equals(parent.get("id"))) found.add(e.getAsJsonObject());
        }
        return found;
    }

    private static JsonArray toArray(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }

    /** A copy without the link fields. */
    private static JsonObject plain(JsonObject o) {
        JsonObject copy = o.deepCopy();
        LINK_FIELDS.forEach(copy::remove);
        return copy;
    }

    private static JsonObject withParentId(JsonObject o, String parentField, String link) {
        JsonObject copy = plain(o);
        copy.add(parentField, wrap("id", o.get(link)));
        return copy;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---------------------------------------------------------------- portal

    private void portal(HttpExchange ex, String service) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            reply(ex, 405, "text/plain", bytes("POST only\n"));
            return;
        }
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject portal = readJson("portal.json");
        JsonObject answer = switch (service) {
            case "connexion" -> connexion(portal, form);
            case "liste_centres" -> knownToken(form) ? centres(portal, form.get("code_pays")) : status(-4, "Token invalide");
            case "liste_sessions" -> knownToken(form) ? sessions(portal, form.get("centre_nid")) : status(-4, "Token invalide");
            default -> null;
        };
        if (answer == null) notFound(ex);
        else sendJson(ex, answer);
    }

    private JsonObject connexion(JsonObject portal, Map<String, String> form) {
        JsonArray versions = portal.getAsJsonArray("versions");
        String current = versions.get(versions.size() - 1).getAsString();
        JsonObject answer;
        JsonObject account = null;
        for (JsonElement a : portal.getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("username").getAsString().equals(form.get("username"))) account = a.getAsJsonObject();
        }
        if (!versions.contains(new JsonPrimitive(form.getOrDefault("version", "")))) {
            answer = status(-22, "Cette version de Passeport n'est plus compatible avec le portail (versions acceptées : "
                    + String.join(", ", versions.asList().stream().map(JsonElement::getAsString).toList()) + ").");
        } else if (account == null || !account.get("password").getAsString().equals(form.get("password"))) {
            answer = status(-3, "Email / mot de passe non valide");
        } else {
            byte[] seed = new byte[16];
            random.nextBytes(seed);
            String token = HexFormat.of().formatHex(seed);
            tokens.put(token, form.get("username"));
            answer = status(0, "Connexion réussie");
            answer.addProperty("token", token);
            answer.addProperty("center", account.get("center").getAsString());
            answer.addProperty("user", account.get("user").getAsString());
            answer.addProperty("role", account.get("role").getAsString());
        }
        answer.addProperty("version", current);
        return answer;
    }

    private boolean knownToken(Map<String, String> form) {
        String token = form.get("token");
        return token != null && tokens.containsKey(token);
    }

    private static JsonObject centres(JsonObject portal, String country) {
        JsonObject found = new JsonObject();
        for (Map.Entry<String, JsonElement> c : portal.getAsJsonObject("centres").entrySet()) {
            if (c.getValue().getAsJsonObject().get("Pays").getAsString().equalsIgnoreCase(String.valueOf(country))) {
                found.add(c.getKey(), c.getValue().deepCopy());
            }
        }
        if (found.size() == 0) return status(-2, "Aucun centre n'a été trouvé");
        JsonObject answer = status(0, "");
        answer.add("centres", found);
        return answer;
    }

    /** The sessions of one centre, each dated today + its "inDays". */
    private static JsonObject sessions(JsonObject portal, String centreRef) {
        if (centreRef == null || !portal.getAsJsonObject("centres").has(centreRef)) {
            return status(-2, "Aucun centre n'a été trouvé");
        }
        JsonObject list = new JsonObject();
        JsonObject stored = portal.getAsJsonObject("sessions").getAsJsonObject(centreRef);
        if (stored != null) {
            for (Map.Entry<String, JsonElement> s : stored.entrySet()) {
                JsonObject session = s.getValue().getAsJsonObject().deepCopy();
                int inDays = session.remove("inDays").getAsInt();
                session.addProperty("Date", LocalDate.now().plusDays(inDays).format(SESSION_DATE));
                list.add(s.getKey(), session);
            }
        }
        JsonObject answer = status(0, "");
        answer.add("sessions", list);
        return answer;
    }

    private static JsonObject status(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    // ---------------------------------------------------------------- plumbing

    private JsonObject readJson(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> queryParams(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        return parseForm(query == null ? "" : query);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", bytes(json(json)));
    }

    /** JSON text with every non-ASCII character escaped, so readers decode it whatever their charset. */
    private static String json(JsonElement element) {
        StringBuilder out = new StringBuilder();
        for (char c : GSON.toJson(element).toCharArray()) {
            out.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static void notFound(HttpExchange ex) throws IOException {
        reply(ex, 404, "text/plain", bytes("not found\n"));
    }

    private static void reply(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
