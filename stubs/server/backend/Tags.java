/*
 * Stand-in for the app's backend server (the PHP server behind /i_wxy/, which cannot be had).
 * This file: look-ups in the tag tree of seed.json (first level with sons, leafs per second-level
 * tid).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class Tags {
    private Tags() {
    }

    private static JsonArray first(JsonObject seed) {
        JsonElement e = seed.get("tags");
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonObject leafMap(JsonObject seed) {
        JsonElement e = seed.get("leafs");
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** The leaf tags under a second-level tid ([] for any other tid). */
    static JsonArray leafs(JsonObject seed, String secondTid) {
        JsonElement e = leafMap(seed).get(secondTid);
        return e != null && e.isJsonArray() ? e.getAsJsonArray().deepCopy() : new JsonArray();
    }

    static JsonArray allLeafs(JsonObject seed) {
        JsonArray all = new JsonArray();
        for (Map.Entry<String, JsonElement> e : leafMap(seed).entrySet()) {
            if (e.getValue().isJsonArray()) all.addAll(e.getValue().getAsJsonArray().deepCopy());
        }
        return all;
    }

    /** The name of a tag of any level, "" if unknown. */
    static String name(JsonObject seed, String tid) {
        for (JsonElement f : first(seed)) {
            JsonObject o = f.getAsJsonObject();
            if (Api.s(o, "tid").equals(tid)) return Api.s(o, "tagName");
            JsonElement sons = o.get("sons");
            if (sons == null || !sons.isJsonArray()) continue;
            for (JsonElement s : sons.getAsJsonArray()) {
                if (Api.s(s.getAsJsonObject(), "tid").equals(tid)) return Api.s(s.getAsJsonObject(), "tagName");
            }
        }
        for (JsonElement l : allLeafs(seed)) {
            if (Api.s(l.getAsJsonObject(), "tid").equals(tid)) return Api.s(l.getAsJsonObject(), "tagName");
        }
        return "";
    }

    /** The tid itself plus every leaf below it (for a first- or second-level tid). */
    static Set<String> expand(JsonObject seed, String tid) {
        Set<String> out = new LinkedHashSet<>();
        out.add(tid);
        for (JsonElement l : leafs(seed, tid)) out.add(Api.s(l.getAsJsonObject(), "tid"));
        for (JsonElement f : first(seed)) {
            JsonObject o = f.getAsJsonObject();
            if (!Api.s(o, "tid").equals(tid) || !o.has("sons")) continue;
            for (JsonElement s : o.getAsJsonArray("sons")) {
                String second = Api.s(s.getAsJsonObject(), "tid");
                out.add(second);
                for (JsonElement l : leafs(seed, second)) out.add(Api.s(l.getAsJsonObject(), "tid"));
            }
        }
        return out;
    }
}
