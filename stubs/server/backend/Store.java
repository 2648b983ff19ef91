/*
 * Stand-in for the app's backend server (the PHP server behind /i_wxy/, which cannot be had).
 * This file: the stored state. Everything the app sends is kept in memory in the tables below,
 * written as one JSON file (store.json in the data dir) after each change and read back at start.
 */
package backend;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored state. Each table maps an id to one JSON record, in insertion order:
 * <ul>
 * <li>{@code users} by uid ("1001", "1002", …): uid, uname (the telephone), pwd, uguid, schoolID,
 * academyID, year, uedu, username, usex ("", "1", "2"), sign, head (attuid of the head photo),
 * cover (attuid), goodAt, goodAtNameList (comma-joined), navTags (array of leaf tids), lat,
 * longitude, lastdatetime, regtime, and the other profile strings updUserInfo sends.</li>
 * <li>{@code attachments} by attuid: attuid, uid, typeid, file and small (names under files/),
 * md5, videolong, name (the path on the device), time.</li>
 * <li>{@code questions} by qtID: qtID, uid, qtContent, qtDatetime, imgs (attuids), voice (attuid or
 * ""), tags ([{tagid, tagname}]), price.</li>
 * <li>{@code answers} by id: id, qtID, uid, asContent, asDateTime (answer.php).</li>
 * <li>{@code chats} by id: archived question-chat stanzas: id, qid, fuid, ruid, msgid, stanza (the
 * raw {@code <message>}), body, push (true for a question pushed to a schoolfellow),
 * creationDate.</li>
 * <li>{@code pushes} by questionId: recipients chosen by getUIDByTidRand.php (uids) and how many
 * were handed out (pos).</li>
 * <li>{@code follows} by "from>to": from, to, time.</li>
 * <li>{@code blogs} by nid: nid, uid, ncontent, imgs, voice, lat, longitude, npubtime.</li>
 * <li>{@code likes} by "nid:uid": nid, uid, likeTime.</li>
 * <li>{@code comments} by id: id, nid, uid, fcontent, fpubtime.</li>
 * <li>{@code notices} by id: XMPP notices the server sent: id, from (10000 or 10003), to, type,
 * stanza, sent (whether Prosody took it), time.</li>
 * <li>{@code groups} by "guid:uid": group memberships the app confirmed (guid, uid, state).</li>
 * </ul>
 * {@code seed} is the fixed data file (stubs/server/data/seed.json): tags, good-at fields,
 * academies, school names, app version.
 */
public final class Store {
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, JsonObject> attachments = new LinkedHashMap<>();
    public final Map<String, JsonObject> questions = new LinkedHashMap<>();
    public final Map<String, JsonObject> answers = new LinkedHashMap<>();
    public final Map<String, JsonObject> chats = new LinkedHashMap<>();
    public final Map<String, JsonObject> pushes = new LinkedHashMap<>();
    public final Map<String, JsonObject> follows = new LinkedHashMap<>();
    public final Map<String, JsonObject> blogs = new LinkedHashMap<>();
    public final Map<String, JsonObject> likes = new LinkedHashMap<>();
    public final Map<String, JsonObject> comments = new LinkedHashMap<>();
    public final Map<String, JsonObject> notices = new LinkedHashMap<>();
    public final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** Last id handed out per kind. */
    public final Map<String, Long> counters = new LinkedHashMap<>();
    public final JsonObject seed;
    public final File dataDir;
    private final File file;
    private String lastSaved = "";

    Store(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.file = new File(dataDir, "store.json");
        filesDir().mkdirs();
        seed = loadSeed();
        load();
    }

    /** The attachments of these attuids that are still stored, in their order. */
    List<JsonObject> storedAttachments(JsonArray attuids) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : attuids) {
            JsonObject att = attachments.get(e.getAsString());
            if (att != null) out.add(att);
        }
        return out;
    }

    /** Names of the tables as saved in store.json. */
    Map<String, Map<String, JsonObject>> tables() {
        Map<String, Map<String, JsonObject>> t = new LinkedHashMap<>();
        t.put("users", users);
        t.put("attachments", attachments);
        t.put("questions", questions);
        t.put("answers", answers);
        t.put("chats", chats);
        t.put("pushes", pushes);
        t.put("follows", follows);
        t.put("blogs", blogs);
        t.put("likes", likes);
        t.put("comments", comments);
        t.put("notices", notices);
        t.put("groups", groups);
        return t;
    }

    /** Where uploaded files live; served as /i_wxy/files/&lt;name&gt;. */
    public File filesDir() {
        return new File(dataDir, "files");
    }

    /** The next id of a kind, as a string; the first is {@code first}. */
    public synchronized String nextId(String kind, long first) {
        Long last = counters.get(kind);
        long next = last == null ? first : Math.max(last + 1, first);
        counters.put(kind, next);
        return String.valueOf(next);
    }

    private void load() throws IOException {
        if (!file.isFile()) return;
        JsonObject all = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, Map<String, JsonObject>> t : tables().entrySet()) {
            JsonElement e = all.get(t.getKey());
            if (e == null || !e.isJsonObject()) continue;
            for (Map.Entry<String, JsonElement> r : e.getAsJsonObject().entrySet()) {
                t.getValue().put(r.getKey(), r.getValue().getAsJsonObject());
            }
        }
        JsonElement c = all.get("counters");
        if (c != null && c.isJsonObject()) {
            for (Map.Entry<String, JsonElement> r : c.getAsJsonObject().entrySet()) {
                counters.put(r.getKey(), r.getValue().getAsLong());
            }
        }
        lastSaved = toJson();
    }

    private String toJson() {
        JsonObject all = new JsonObject();
        for (Map.Entry<String, Map<String, JsonObject>> t : tables().entrySet()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonObject> r : t.getValue().entrySet()) o.add(r.getKey(), r.getValue());
            all.add(t.getKey(), o);
        }
        JsonObject c = new JsonObject();
        for (Map.Entry<String, Long> r : counters.entrySet()) c.addProperty(r.getKey(), r.getValue());
        all.add("counters", c);
        return new GsonBuilder().serializeNulls().setPrettyPrinting().disableHtmlEscaping().create().toJson(all);
    }

    /** Writes store.json if anything changed since the last write. */
    public synchronized void save() {
        String json = toJson();
        if (json.equals(lastSaved)) return;
        try {
            File tmp = new File(dataDir, "store.json.tmp");
            Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            lastSaved = json;
        } catch (IOException e) {
            System.err.println("backend: could not save " + file + ": " + e);
        }
    }

    /**
     * The seed file: the system property backend.seed, else stubs/server/data/seed.json under the
     * working directory or a parent of the class files (target/test-classes lies two levels
     * below the project), else empty data.
     */
    private static JsonObject loadSeed() throws IOException {
        File f = null;
        String prop = System.getProperty("backend.seed");
        if (prop != null) f = new File(prop);
        if (f == null || !f.isFile()) f = findUp(new File(".").getAbsoluteFile());
        if (f == null) {
            try {
                File classes = new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                f = findUp(classes);
            } catch (URISyntaxException | RuntimeException e) {
                f = null;
            }
        }
        if (f == null) {
            System.err.println("backend: no seed.json found; tags, academies and good-at fields are empty");
            return new JsonObject();
        }
        return new JsonParser().parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static File findUp(File dir) {
        for (File d = dir; d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/server/data/seed.json");
            if (f.isFile()) return f;
        }
        return null;
    }
}
