/*
 * Stand-in for the app's backend server (the PHP server behind /i_wxy/, which cannot be had).
 * This file: the endpoints of accounts, profiles, tags, files, follows and groups, the helpers
 * all endpoints share, and the route table (questions are in Questions.java, the circle in
 * Circle.java).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Replies: {@code {state, desc, body}} (chkversion.php: {@code status}). A validator
 * {@code {uid, uname, pwd, uguid}} or the flat uid/uname/steganogram/guid is checked where the
 * app sends one: wrong credentials give state 201 (getPerson_ex.php: 203).
 */
final class Api {
    interface Handler {
        JsonObject handle(BackendServer.Req r) throws Exception;
    }

    final BackendServer server;
    final Store store;
    final Map<String, Handler> routes = new HashMap<>();
    private final Questions questions;
    private final Circle circle;

    Api(BackendServer server) {
        this.server = server;
        this.store = server.store;
        questions = new Questions(this);
        circle = new Circle(this);
        routes.put("userExists.php", this::userExists);
        routes.put("chkUserTel.php", this::chkUserTel);
        routes.put("reg.php", this::reg);
        routes.put("login.php", this::login);
        routes.put("updRegUser.php", this::updRegUser);
        routes.put("setNewPwd.php", this::setNewPwd);
        routes.put("updPwd.php", this::updPwd);
        routes.put("getPerson.php", this::getPerson);
        routes.put("getPerson_ex.php", this::getPersonEx);
        routes.put("updUserInfo.php", this::updUserInfo);
        routes.put("updUserInfo_ex.php", this::updUserInfo);
        routes.put("setHead.php", this::setHead);
        routes.put("delAttch.php", this::delAttch);
        routes.put("getAcademy.php", this::getAcademy);
        routes.put("goodAtList.php", this::goodAtList);
        routes.put("chkversion.php", this::chkversion);
        routes.put("upload.php", this::upload);
        routes.put("down.php", this::down);
        routes.put("getNavTags.php", this::getNavTags);
        routes.put("getNavTagsLeaf.php", this::getNavTagsLeaf);
        routes.put("getNavTagsHotLeaf.php", this::getNavTagsHotLeaf);
        routes.put("setNavTags.php", this::setNavTags);
        routes.put("nearPerson.php", this::nearPerson);
        routes.put("friend.php", r -> personList(r, "friend"));
        routes.put("fans.php", r -> personList(r, "fans"));
        routes.put("gzFans.php", r -> personList(r, "gz"));
        routes.put("commGz.php", this::commGz);
        routes.put("cancel_gz.php", this::cancelGz);
        routes.put("group/groupCommGz.php", this::groupCommGz);
        routes.put("group/userCancel.php", this::groupUserCancel);
        questions.register(routes);
        circle.register(routes);
    }

    // ---- shared helpers ----

    static String s(JsonObject o, String k) {
        if (o == null) return "";
        JsonElement e = o.get(k);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject o, String k) {
        try {
            return Double.parseDouble(s(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int i(JsonObject o, String k, int def) {
        try {
            return (int) Double.parseDouble(s(o, k));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static JsonObject ok(String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("state", 200);
        o.addProperty("desc", desc);
        return o;
    }

    static JsonObject fail(int state, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("state", state);
        o.addProperty("desc", desc);
        return o;
    }

    static JsonObject with(JsonObject o, String k, JsonElement v) {
        o.add(k, v == null ? JsonNull.INSTANCE : v);
        return o;
    }

    static JsonElement strOrNull(String v) {
        return v == null || v.isEmpty() ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(v);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The request's body object: args.body, or args itself for the flat form. */
    static JsonObject body(BackendServer.Req r) {
        JsonElement b = r.args.get("body");
        return b != null && b.isJsonObject() ? b.getAsJsonObject() : r.args;
    }

    static <T> List<T> page(List<T> all, int page, int per) {
        if (page < 1) page = 1;
        if (per < 1) per = 10;
        long from = (long) (page - 1) * per;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + per)));
    }

    static int pages(int n, int per) {
        return per < 1 ? 1 : (n + per - 1) / per;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** The user the request's credentials name, or null (wrong or missing credentials). */
    JsonObject auth(BackendServer.Req r) {
        JsonElement v = r.args.get("validator");
        JsonObject c = v != null && v.isJsonObject() ? v.getAsJsonObject() : r.args;
        JsonObject u = store.users.get(s(c, "uid"));
        if (u == null) return null;
        String pwd = c.has("pwd") ? s(c, "pwd") : s(c, "steganogram");
        String guid = c.has("uguid") ? s(c, "uguid") : s(c, "guid");
        if (!pwd.equals(s(u, "pwd")) || !guid.equals(s(u, "uguid"))) return null;
        if (c.has("uname") && !s(c, "uname").equals(s(u, "uname"))) return null;
        return u;
    }

    static final String AUTH_FAILED = "身份验证失败，请重新登录";

    JsonObject userByTel(String tel) {
        for (JsonObject u : store.users.values()) if (s(u, "uname").equals(tel)) return u;
        return null;
    }

    /** Stores a position the app sent (0/0 means none) and the time as last active. */
    void touch(JsonObject u, JsonObject body) {
        double lat = d(body, "lat"), lon = d(body, "longitude");
        if (u == null || (lat == 0 && lon == 0)) return;
        u.addProperty("lat", lat);
        u.addProperty("longitude", lon);
        u.addProperty("lastdatetime", now());
    }

    static Double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        if ((lat1 == 0 && lon1 == 0) || (lat2 == 0 && lon2 == 0)) return null;
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Distance in km with two decimals ("1.25"), or JSON null when a position is unknown. */
    static JsonElement juli(JsonObject o, double lat, double lon) {
        Double km = distanceKm(d(o, "lat"), d(o, "longitude"), lat, lon);
        return km == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(String.format("%.2f", km));
    }

    static int sexInt(JsonObject u) {
        String x = s(u, "usex");
        return x.equals("1") ? 1 : x.equals("2") ? 2 : 0;
    }

    static String fileSrc(JsonObject att) {
        return "files/" + s(att, "file");
    }

    static String fileSmall(JsonObject att) {
        return "files/" + (s(att, "small").isEmpty() ? s(att, "file") : s(att, "small"));
    }

    /** The small head path of a user, "" without head. */
    String headSmall(JsonObject u) {
        JsonObject att = u == null ? null : store.attachments.get(s(u, "head"));
        return att == null ? "" : fileSmall(att);
    }

    String username(JsonObject u) {
        return u == null ? "" : s(u, "username");
    }

    String schoolName(String id) {
        JsonObject m = store.seed.has("schools") ? store.seed.getAsJsonObject("schools") : new JsonObject();
        return s(m, id);
    }

    JsonArray academies(String schoolId) {
        JsonObject m = store.seed.has("academies") ? store.seed.getAsJsonObject("academies") : new JsonObject();
        JsonElement e = m.get(schoolId);
        if (e == null || !e.isJsonArray()) e = m.get("default");
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    String academyName(String schoolId, String academyId) {
        for (JsonElement e : academies(schoolId)) {
            if (s(e.getAsJsonObject(), "academyID").equals(academyId)) return s(e.getAsJsonObject(), "name");
        }
        JsonObject m = store.seed.has("academies") ? store.seed.getAsJsonObject("academies") : new JsonObject();
        for (Map.Entry<String, JsonElement> list : m.entrySet()) {
            if (!list.getValue().isJsonArray()) continue;
            for (JsonElement e : list.getValue().getAsJsonArray()) {
                if (s(e.getAsJsonObject(), "academyID").equals(academyId)) return s(e.getAsJsonObject(), "name");
            }
        }
        return "";
    }

    /** One entry of a person list (nearPerson, friend, fans, gzFans). */
    JsonObject person(JsonObject u, double lat, double lon) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", s(u, "uid"));
        o.addProperty("username", s(u, "username"));
        o.addProperty("userimg", headSmall(u));
        o.addProperty("lastdatetime", s(u, "lastdatetime"));
        o.add("juli", juli(u, lat, lon));
        o.addProperty("uedu", s(u, "uedu"));
        o.add("schoolName", strOrNull(schoolName(s(u, "schoolID"))));
        o.addProperty("sign", s(u, "sign"));
        o.addProperty("usex", s(u, "usex"));
        return o;
    }

    /** The profile fields getPerson.php and getPerson_ex.php share. */
    JsonObject profile(JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", s(u, "uid"));
        o.addProperty("username", s(u, "username"));
        o.addProperty("usex", s(u, "usex"));
        o.addProperty("sign", s(u, "sign"));
        o.addProperty("year", s(u, "year"));
        o.addProperty("uedu", s(u, "uedu"));
        o.addProperty("schoolID", s(u, "schoolID"));
        o.addProperty("academyID", s(u, "academyID"));
        o.add("goodAt", strOrNull(s(u, "goodAt")));
        o.add("goodAtNameList", strOrNull(s(u, "goodAtNameList")));
        o.addProperty("headSmall", headSmall(u));
        o.addProperty("headAttuid", s(u, "head"));
        o.addProperty("lastdatetime", s(u, "lastdatetime"));
        for (String k : new String[] {"uheight", "ubirthday", "ustar", "ubody", "uwork", "umoney"}) {
            o.addProperty(k, s(u, k));
        }
        return o;
    }

    boolean follows(String from, String to) {
        return store.follows.containsKey(from + ">" + to);
    }

    /**
     * Records a notice from system sender sys (10000 follows, 10003 circle) to user toUid and
     * sends it after the reply: {@code <Routing type='…' from='actor@host'><MyExtension>[blogid]
     * name username uhead</MyExtension></Routing>}, no whitespace between the elements.
     */
    void notice(BackendServer.Req r, String sys, String toUid, String type, JsonObject actor, String text,
            String blogid) {
        String id = store.nextId("notice", 1);
        String host = server.xmpp.service;
        StringBuilder x = new StringBuilder();
        x.append("<message id='asf").append(sys).append('-').append(id).append("' to='").append(esc(toUid))
                .append('@').append(esc(host)).append("' type='chat'><body>").append(esc(text))
                .append("</body><Routing type='").append(esc(type)).append("' from='").append(esc(s(actor, "uid")))
                .append('@').append(esc(host)).append("'><MyExtension>");
        if (blogid != null) x.append("<blogid>").append(esc(blogid)).append("</blogid>");
        x.append("<name>").append(esc(s(actor, "uname"))).append("</name><username>")
                .append(esc(s(actor, "username"))).append("</username><uhead>").append(esc(headSmall(actor)))
                .append("</uhead></MyExtension></Routing></message>");
        String xml = x.toString();
        JsonObject rec = new JsonObject();
        rec.addProperty("id", id);
        rec.addProperty("from", sys);
        rec.addProperty("to", toUid);
        rec.addProperty("type", type);
        rec.addProperty("actor", s(actor, "uid"));
        if (blogid != null) rec.addProperty("blogid", blogid);
        rec.addProperty("stanza", xml);
        rec.addProperty("sent", false);
        rec.addProperty("time", now());
        store.notices.put(id, rec);
        r.after.add(() -> {
            boolean sent = server.xmpp.sendAs(sys, xml);
            synchronized (store) {
                rec.addProperty("sent", sent);
            }
        });
    }

    // ---- accounts ----

    private JsonObject userExists(BackendServer.Req r) {
        String tel = s(r.args, "uname").trim();
        if (!tel.matches("\\d{11}")) return fail(202, "请输入正确的手机号");
        if (userByTel(tel) != null) return fail(201, "该手机号已注册");
        return ok("该手机号可以注册");
    }

    private JsonObject chkUserTel(BackendServer.Req r) {
        String tel = s(r.args, "uname").trim();
        if (userByTel(tel) == null) return fail(201, "该手机号未注册");
        return ok("该手机号已注册");
    }

    private static boolean pwdOk(String pwd) {
        return pwd.length() >= 6 && pwd.length() <= 20;
    }

    private JsonObject reg(BackendServer.Req r) {
        JsonObject a = r.args;
        String tel = s(a, "uname").trim(), pwd = s(a, "pwd");
        if (!tel.matches("\\d{11}")) return fail(202, "请输入正确的手机号");
        if (userByTel(tel) != null) return fail(201, "该手机号已注册");
        if (!pwdOk(pwd)) return fail(204, "密码长度为6-20个字符");
        String uid = store.nextId("uid", 1001);
        JsonObject u = new JsonObject();
        u.addProperty("uid", uid);
        u.addProperty("uname", tel);
        u.addProperty("pwd", pwd);
        u.addProperty("uguid", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("schoolID", s(a, "schoolID"));
        u.addProperty("academyID", s(a, "academyID"));
        u.addProperty("year", s(a, "year"));
        u.addProperty("uedu", s(a, "education"));
        u.addProperty("username", tel);
        u.addProperty("usex", "");
        u.addProperty("sign", "");
        u.addProperty("head", "");
        u.addProperty("cover", "");
        u.addProperty("goodAt", "");
        u.addProperty("goodAtNameList", "");
        u.add("navTags", new JsonArray());
        u.addProperty("lat", 0);
        u.addProperty("longitude", 0);
        u.addProperty("regtime", now());
        u.addProperty("lastdatetime", now());
        store.users.put(uid, u);
        r.after.add(() -> server.xmpp.createAccount(uid, pwd));
        JsonObject b = new JsonObject();
        for (String k : new String[] {"uid", "uname", "pwd", "uguid"}) b.addProperty(k, s(u, k));
        return with(ok("注册成功"), "body", b);
    }

    /** Comma-joined tids and names of the user's home tags. */
    String[] navTagStrings(JsonObject u) {
        StringBuilder ids = new StringBuilder(), names = new StringBuilder();
        JsonElement e = u.get("navTags");
        if (e != null && e.isJsonArray()) {
            for (JsonElement t : e.getAsJsonArray()) {
                String tid = t.getAsString();
                String name = Tags.name(store.seed, tid);
                if (name.isEmpty()) continue;
                if (ids.length() > 0) {
                    ids.append(',');
                    names.append(',');
                }
                ids.append(tid);
                names.append(name);
            }
        }
        return new String[] {ids.toString(), names.toString()};
    }

    private JsonObject login(BackendServer.Req r) {
        JsonObject a = r.args;
        String tel = s(a, "uname").trim(), pwd = s(a, "pwd");
        JsonObject u = userByTel(tel);
        if (u == null) return fail(202, "该手机号未注册");
        if (!pwd.equals(s(u, "pwd"))) return fail(201, "密码错误");
        u.addProperty("lastdatetime", now());
        JsonObject b = new JsonObject();
        for (String k : new String[] {"uid", "uname", "uguid", "pwd", "username", "usex"}) b.addProperty(k, s(u, k));
        b.addProperty("headSmall", headSmall(u));
        b.addProperty("headAttuid", s(u, "head"));
        JsonObject cover = store.attachments.get(s(u, "cover"));
        b.addProperty("ucover", cover == null ? "" : fileSrc(cover));
        String[] tags = navTagStrings(u);
        b.addProperty("tid", tags[0]);
        b.addProperty("tagName", tags[1]);
        String uid = s(u, "uid");
        r.after.add(() -> server.xmpp.ensureAccount(uid, pwd));
        return with(ok("登录成功"), "body", b);
    }

    private JsonObject updRegUser(BackendServer.Req r) {
        JsonObject u = auth(r);
        if (u == null) return fail(201, AUTH_FAILED);
        JsonObject b = body(r);
        String name = s(b, "username").trim();
        if (name.isEmpty()) return fail(202, "昵称不能为空");
        u.addProperty("username", name);
        if (s(b, "usex").equals("1") || s(b, "usex").equals("2")) u.addProperty("usex", s(b, "usex"));
        return ok("保存成功");
    }

    private JsonObject changePwd(BackendServer.Req r, JsonObject u) {
        String npwd = s(body(r), "npwd");
        if (!pwdOk(npwd)) return fail(202, "密码长度为6-20个字符");
        String old = s(u, "pwd"), uid = s(u, "uid");
        u.addProperty("pwd", npwd);
        r.after.add(() -> server.xmpp.changePassword(uid, old, npwd));
        return ok("修改密码成功");
    }

    private JsonObject setNewPwd(BackendServer.Req r) {
        JsonElement v = r.args.get("validator");
        String tel = v != null && v.isJsonObject() ? s(v.getAsJsonObject(), "uname") : s(r.args, "uname");
        JsonObject u = userByTel(tel.trim());
        if (u == null) return fail(201, "该手机号未注册");
        return changePwd(r, u);
    }

    private JsonObject updPwd(BackendServer.Req r) {
        JsonObject u = auth(r);
        if (u == null) return fail(201, "原密码错误");
        return changePwd(r, u);
    }

    // ---- profiles ----

    private JsonObject getPerson(BackendServer.Req r) {
        JsonObject me = auth(r);
        if (me == null) return with(fail(201, AUTH_FAILED), "body", new JsonObject());
        JsonObject b = body(r);
        touch(me, b);
        JsonObject u = store.users.get(s(b, "uid"));
        if (u == null) u = me;
        return with(ok("获取成功"), "body", profile(u));
    }

    /** Answers per question of a user: see Questions.answered. */
    private JsonObject getPersonEx(BackendServer.Req r) {
        JsonObject me = auth(r);
        JsonObject reply;
        JsonObject u = null;
        if (me == null) {
            reply = fail(203, AUTH_FAILED);
        } else {
            JsonObject b = body(r);
            touch(me, b);
            u = store.users.get(s(b, "uid"));
            reply = u == null ? fail(202, "用户不存在") : ok("获取成功");
        }
        if (u == null) {
            reply.add("body", new JsonObject());
            reply.add("userTag", new JsonArray());
            reply.add("uhead", new JsonArray());
            reply.add("uCover", new JsonArray());
            reply.addProperty("answerCnt", 0);
            reply.add("lastAnswer", JsonNull.INSTANCE);
            reply.addProperty("schoolName", "");
            reply.addProperty("academyName", "");
            return reply;
        }
        String uid = s(u, "uid"), myUid = s(me, "uid");
        JsonObject p = profile(u);
        boolean a = follows(myUid, uid), bk = follows(uid, myUid);
        p.addProperty("rstate", a && bk ? "3" : a ? "1" : bk ? "2" : "0");
        p.add("juli", uid.equals(myUid) ? JsonNull.INSTANCE : juli(u, d(body(r), "lat"), d(body(r), "longitude")));
        reply.add("body", p);
        List<JsonObject> answered = questions.answered(uid);
        reply.addProperty("answerCnt", answered.size());
        if (answered.isEmpty()) {
            reply.add("lastAnswer", JsonNull.INSTANCE);
        } else {
            JsonObject last = answered.get(0);
            JsonObject la = new JsonObject();
            la.addProperty("asContent", s(last, "asContent"));
            la.addProperty("qtID", s(last, "qtID"));
            la.addProperty("asDateTime", s(last, "asDateTime"));
            reply.add("lastAnswer", la);
        }
        reply.addProperty("schoolName", schoolName(s(u, "schoolID")));
        reply.addProperty("academyName", academyName(s(u, "schoolID"), s(u, "academyID")));
        JsonArray tags = new JsonArray();
        for (String n : s(u, "goodAtNameList").split(",")) {
            if (n.trim().isEmpty()) continue;
            JsonObject t = new JsonObject();
            t.addProperty("tagName", n.trim());
            tags.add(t);
        }
        reply.add("userTag", tags);
        JsonArray photos = new JsonArray();
        for (JsonObject att : store.attachments.values()) {
            if (!s(att, "uid").equals(uid) || !s(att, "typeid").equals("1")) continue;
            JsonObject ph = new JsonObject();
            ph.addProperty("attuid", s(att, "attuid"));
            ph.addProperty("phobig", fileSrc(att));
            ph.addProperty("phosmall", fileSmall(att));
            if (s(att, "attuid").equals(s(u, "head"))) {
                JsonArray first = new JsonArray();
                first.add(ph);
                first.addAll(photos);
                photos = first;
            } else {
                photos.add(ph);
            }
        }
        reply.add("uhead", photos);
        JsonArray covers = new JsonArray();
        JsonObject cover = store.attachments.get(s(u, "cover"));
        if (cover != null) {
            JsonObject c = new JsonObject();
            c.addProperty("attuid", s(cover, "attuid"));
            c.addProperty("filesrc", fileSrc(cover));
            covers.add(c);
        }
        reply.add("uCover", covers);
        return reply;
    }

    private JsonObject updUserInfo(BackendServer.Req r) {
        JsonObject u = auth(r);
        if (u == null) return fail(201, AUTH_FAILED);
        JsonObject b = body(r);
        for (String k : new String[] {"sign", "schoolID", "academyID", "year", "uedu", "uheight", "ubirthday",
                "ustar", "ubody", "uwork", "umoney", "goodAt", "goodAtNameList"}) {
            if (b.has(k)) u.addProperty(k, s(b, k));
        }
        if (!s(b, "username").trim().isEmpty()) u.addProperty("username", s(b, "username").trim());
        if (s(b, "usex").equals("1") || s(b, "usex").equals("2")) u.addProperty("usex", s(b, "usex"));
        return ok("保存成功");
    }

    private JsonObject setHead(BackendServer.Req r) {
        JsonObject u = auth(r);
        if (u == null) return fail(201, AUTH_FAILED);
        JsonObject att = store.attachments.get(s(body(r), "attuid"));
        if (att == null || !s(att, "uid").equals(s(u, "uid"))) return fail(202, "图片不存在");
        u.addProperty("head", s(att, "attuid"));
        return ok("设置头像成功");
    }

    private JsonObject delAttch(BackendServer.Req r) {
        JsonObject u = auth(r);
        if (u == null) return fail(201, AUTH_FAILED);
        String attuid = s(body(r), "attuid");
        JsonObject att = store.attachments.get(attuid);
        if (att == null || !s(att, "uid").equals(s(u, "uid"))) return fail(202, "图片不存在");
        store.attachments.remove(attuid);
        new File(store.filesDir(), s(att, "file")).delete();
        if (!s(att, "small").isEmpty()) new File(store.filesDir(), s(att, "small")).delete();
        if (s(u, "head").equals(attuid)) {
            String next = "";
            for (JsonObject a : store.attachments.values()) {
                if (s(a, "uid").equals(s(u, "uid")) && s(a, "typeid").equals("1")) next = s(a, "attuid");
            }
            u.addProperty("head", next);
        }
        if (s(u, "cover").equals(attuid)) u.addProperty("cover", "");
        return ok("删除成功");
    }

    private JsonObject getAcademy(BackendServer.Req r) {
        return with(ok("获取成功"), "body", academies(s(r.args, "schoolId")).deepCopy());
    }

    private JsonObject goodAtList(BackendServer.Req r) {
        JsonObject u = auth(r);
        if (u == null) return fail(201, AUTH_FAILED);
        touch(u, body(r));
        JsonElement list = store.seed.get("goodAt");
        return with(ok("获取成功"), "list", list == null ? new JsonArray() : list.deepCopy());
    }

    /** Compares dotted versions: positive when a is newer than b. */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int p = k < x.length ? num(x[k]) : 0, q = k < y.length ? num(y[k]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JsonObject chkversion(BackendServer.Req r) {
        String version = s(body(r), "version");
        boolean newer = !version.isEmpty() && compareVersions(server.appVersion, version) > 0;
        JsonObject o = new JsonObject();
        o.addProperty("status", newer ? 201 : 200);
        o.addProperty("desc", newer ? "有新版本" : "已是最新版本");
        JsonObject b = new JsonObject();
        b.addProperty("mustUpdate", newer ? server.mustUpdate : 0);
        b.addProperty("version", server.appVersion);
        o.add("body", b);
        return o;
    }

    // ---- files ----

    private static String md5(byte[] data) throws Exception {
        return new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16);
    }

    private static String normHex(String h) {
        return h.trim().toLowerCase().replaceFirst("^0+", "");
    }

    private static final Set<String> IMAGE_EXT = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final Set<String> IMAGE_TYPES = Set.of("1", "3", "4", "5", "21");

    static String extension(String name) {
        if (name == null) return "";
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(slash + 1);
        int dot = base.lastIndexOf('.');
        if (dot < 0) return "";
        String e = base.substring(dot + 1).toLowerCase();
        return e.matches("[a-z0-9]{1,5}") ? e : "";
    }

    /** A JPEG of at most 200 px a side, or false when the file is no readable image. */
    private static boolean thumbnail(File src, File dst) {
        try {
            BufferedImage img = ImageIO.read(src);
            if (img == null) return false;
            double scale = Math.min(1.0, 200.0 / Math.max(img.getWidth(), img.getHeight()));
            int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
            BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            return ImageIO.write(t, "jpg", dst);
        } catch (Exception | Error e) {
            return false;
        }
    }

    /** The reply fields of one attachment. */
    static JsonObject attJson(JsonObject att) {
        JsonObject o = new JsonObject();
        o.addProperty("attuid", s(att, "attuid"));
        o.addProperty("attid", s(att, "attuid"));
        o.addProperty("typeid", s(att, "typeid"));
        o.addProperty("filesrc", fileSrc(att));
        o.addProperty("phobig", fileSrc(att));
        o.addProperty("phosmall", fileSmall(att));
        o.add("videolong", att.get("videolong") == null ? JsonNull.INSTANCE : att.get("videolong"));
        return o;
    }

    private JsonObject upload(BackendServer.Req r) throws Exception {
        JsonObject u = auth(r);
        if (u == null) return with(fail(201, AUTH_FAILED), "body", new JsonObject());
        if (r.fileData == null) return with(fail(202, "没有收到文件"), "body", new JsonObject());
        JsonObject b = body(r);
        String md5id = s(b, "md5id");
        if (!md5id.isEmpty() && !normHex(md5id).equals(normHex(md5(r.fileData)))) {
            return with(fail(203, "文件校验失败"), "body", new JsonObject());
        }
        String typeid = s(b, "typeid");
        String ext = extension(r.fileName);
        if (ext.isEmpty()) ext = extension(s(b, "filedatasrc"));
        if (ext.isEmpty()) ext = IMAGE_TYPES.contains(typeid) ? "jpg" : "bin";
        String attuid = store.nextId("att", 1);
        String file = attuid + "." + ext;
        File f = new File(store.filesDir(), file);
        Files.write(f.toPath(), r.fileData);
        String small = "";
        if (IMAGE_EXT.contains(ext) || IMAGE_TYPES.contains(typeid)) {
            String sName = attuid + "_s.jpg";
            if (thumbnail(f, new File(store.filesDir(), sName))) small = sName;
        }
        JsonObject att = new JsonObject();
        att.addProperty("attuid", attuid);
        att.addProperty("uid", s(u, "uid"));
        att.addProperty("typeid", typeid);
        att.addProperty("file", file);
        att.addProperty("small", small);
        att.addProperty("md5", md5(r.fileData));
        att.addProperty("size", r.fileData.length);
        JsonElement vl = b.get("videolong");
        att.add("videolong", vl == null ? JsonNull.INSTANCE : vl);
        att.addProperty("name", s(b, "filedatasrc"));
        att.addProperty("time", now());
        store.attachments.put(attuid, att);
        if (typeid.equals("1") && s(u, "head").isEmpty()) u.addProperty("head", attuid);
        if (typeid.equals("4")) u.addProperty("cover", attuid);
        return with(ok("上传成功"), "body", attJson(att));
    }

    private JsonObject down(BackendServer.Req r) {
        JsonObject u = auth(r);
        if (u == null) return with(fail(201, AUTH_FAILED), "body", new JsonArray());
        JsonObject att = store.attachments.get(s(body(r), "attuid"));
        if (att == null) return with(fail(202, "文件不存在"), "body", new JsonArray());
        JsonArray a = new JsonArray();
        a.add(attJson(att));
        return with(ok("获取成功"), "body", a);
    }

    /** The stored file of an attachment, for download.php?attuid=. */
    File attachmentFile(String attuid) {
        JsonObject att = attuid == null ? null : store.attachments.get(attuid);
        return att == null ? null : new File(store.filesDir(), s(att, "file"));
    }

    // ---- tags ----

    private JsonObject getNavTags(BackendServer.Req r) {
        JsonElement t = store.seed.get("tags");
        return with(ok("获取成功"), "body", t == null ? new JsonArray() : t.deepCopy());
    }

    private JsonObject getNavTagsLeaf(BackendServer.Req r) {
        if (auth(r) == null) return with(fail(201, AUTH_FAILED), "body", new JsonArray());
        return with(ok("获取成功"), "body", Tags.leafs(store.seed, s(body(r), "tagid")));
    }

    /** All leaf tags, the ones most used by questions first. */
    private JsonObject getNavTagsHotLeaf(BackendServer.Req r) {
        JsonObject u = auth(r);
        if (u == null) return with(fail(201, AUTH_FAILED), "body", new JsonArray());
        touch(u, body(r));
        Map<String, Integer> use = new HashMap<>();
        for (JsonObject q : store.questions.values()) {
            for (JsonElement t : q.getAsJsonArray("tags")) use.merge(s(t.getAsJsonObject(), "tagid"), 1, Integer::sum);
        }
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : Tags.allLeafs(store.seed)) all.add(e.getAsJsonObject());
        all.sort((x, y) -> use.getOrDefault(s(y, "tid"), 0) - use.getOrDefault(s(x, "tid"), 0));
        JsonArray out = new JsonArray();
        for (JsonObject o : all) out.add(o);
        return with(ok("获取成功"), "body", out);
    }

    private JsonObject setNavTags(BackendServer.Req r) {
        JsonObject u = store.users.get(s(r.args, "setuid"));
        if (u == null) return fail(201, "用户不存在");
        Set<String> tids = new LinkedHashSet<>();
        JsonElement e = r.args.get("navtags");
        if (e != null && e.isJsonArray()) {
            for (JsonElement t : e.getAsJsonArray()) if (!t.isJsonNull()) tids.add(t.getAsString());
        }
        JsonArray a = new JsonArray();
        for (String t : tids) if (!Tags.name(store.seed, t).isEmpty()) a.add(t);
        u.add("navTags", a);
        return ok("保存成功");
    }

    // ---- people, follows, groups ----

    private JsonObject nearPerson(BackendServer.Req r) {
        JsonObject me = auth(r);
        if (me == null) return fail(201, AUTH_FAILED);
        JsonObject b = body(r);
        touch(me, b);
        double lat = d(b, "lat"), lon = d(b, "longitude");
        String sex = s(b, "usex");
        long minutes = (long) d(b, "qtime");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : store.users.values()) {
            if (u == me) continue;
            if ((sex.equals("1") || sex.equals("2")) && !sex.equals(s(u, "usex"))) continue;
            if (minutes > 0 && minutes < 99999999L && minutesSince(s(u, "lastdatetime")) > minutes) continue;
            found.add(u);
        }
        found.sort((x, y) -> {
            Double a = distanceKm(d(x, "lat"), d(x, "longitude"), lat, lon);
            Double c = distanceKm(d(y, "lat"), d(y, "longitude"), lat, lon);
            if (a == null || c == null) return a == null ? (c == null ? 0 : 1) : -1;
            return Double.compare(a, c);
        });
        int per = i(b, "percount", 10);
        List<JsonObject> pg = page(found, i(b, "page", 1), per);
        JsonObject body = new JsonObject();
        body.addProperty("pagetotal", pages(found.size(), per));
        JsonArray list = new JsonArray();
        for (JsonObject u : pg) list.add(person(u, lat, lon));
        body.add("personlist", list);
        return with(pg.isEmpty() ? fail(201, "附近暂时没有学友") : ok("获取成功"), "body", body);
    }

    private static long minutesSince(String time) {
        try {
            Date t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
            return (System.currentTimeMillis() - t.getTime()) / 60000;
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    /** friend.php (mutual), fans.php (following me), gzFans.php (I follow). */
    private JsonObject personList(BackendServer.Req r, String kind) {
        JsonObject me = auth(r);
        if (me == null) return fail(201, AUTH_FAILED);
        JsonObject b = body(r);
        touch(me, b);
        String uid = s(me, "uid");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject u : store.users.values()) {
            String other = s(u, "uid");
            if (other.equals(uid)) continue;
            boolean out = follows(uid, other), in = follows(other, uid);
            boolean take = kind.equals("friend") ? out && in : kind.equals("fans") ? in : out;
            if (take) found.add(u);
        }
        int per = i(b, "percount", 20);
        JsonObject body = new JsonObject();
        body.addProperty("pagetotal", pages(found.size(), per));
        JsonArray list = new JsonArray();
        for (JsonObject u : page(found, i(b, "page", 1), per)) list.add(person(u, d(b, "lat"), d(b, "longitude")));
        body.add("personlist", list);
        return with(ok("获取成功"), "body", body);
    }

    private JsonObject commGz(BackendServer.Req r) {
        JsonObject me = auth(r);
        if (me == null) return fail(201, AUTH_FAILED);
        JsonObject target = store.users.get(s(body(r), "uid"));
        if (target == null) return fail(202, "用户不存在");
        String uid = s(me, "uid"), to = s(target, "uid");
        if (uid.equals(to)) return fail(203, "不能关注自己");
        if (follows(uid, to)) return fail(208, "已经关注过了");
        JsonObject f = new JsonObject();
        f.addProperty("from", uid);
        f.addProperty("to", to);
        f.addProperty("time", now());
        store.follows.put(uid + ">" + to, f);
        notice(r, "10000", to, follows(to, uid) ? "1" : "0", me, username(me) + "关注了你", null);
        return ok("关注成功");
    }

    private JsonObject cancelGz(BackendServer.Req r) {
        JsonObject me = auth(r);
        if (me == null) return fail(201, AUTH_FAILED);
        String key = s(me, "uid") + ">" + s(body(r), "uid");
        if (store.follows.remove(key) == null) return fail(202, "还没有关注");
        return ok("取消关注成功");
    }

    /** Owner approving a request (memberUid = the requester) or a member accepting (memberUid = me). */
    private JsonObject groupCommGz(BackendServer.Req r) {
        JsonObject me = auth(r);
        if (me == null) return fail(201, AUTH_FAILED);
        JsonObject b = body(r);
        String guid = s(b, "groupUserName"), member = s(b, "memberUid");
        if (guid.isEmpty() || member.isEmpty()) return fail(202, "参数错误");
        String key = guid + ":" + member;
        JsonObject g = store.groups.get(key);
        if (g != null && s(g, "state").equals("member")) return fail(208, "已经在群里了");
        g = new JsonObject();
        g.addProperty("guid", guid);
        g.addProperty("gname", s(b, "groupName"));
        g.addProperty("uid", member);
        g.addProperty("state", "member");
        g.addProperty("by", s(me, "uid"));
        g.addProperty("time", now());
        store.groups.put(key, g);
        return ok("已加入群");
    }

    private JsonObject groupUserCancel(BackendServer.Req r) {
        JsonObject me = auth(r);
        if (me == null) return fail(201, AUTH_FAILED);
        String guid = s(body(r), "groupUid");
        JsonObject g = new JsonObject();
        g.addProperty("guid", guid);
        g.addProperty("uid", s(me, "uid"));
        g.addProperty("state", "refused");
        g.addProperty("time", now());
        store.groups.put(guid + ":" + s(me, "uid"), g);
        return ok("已拒绝入群邀请");
    }
}
