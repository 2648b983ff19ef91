/*
 * Stand-in for the app's backend server (the PHP server behind /i_wxy/, which cannot be had).
 * This file: the circle (miniblog/*.php): posts with text, pictures, voice and the author's last
 * position, likes and comments; a like or comment notifies the post's owner from 10003.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import static backend.Api.body;
import static backend.Api.d;
import static backend.Api.fail;
import static backend.Api.i;
import static backend.Api.ok;
import static backend.Api.s;
import static backend.Api.with;

final class Circle {
    private static final int PER_PAGE = 10;
    private static final int LIKES_PER_PAGE = 30;
    private static final int COMMENTS_PER_PAGE = 50;
    private final Api api;
    private final Store store;

    Circle(Api api) {
        this.api = api;
        this.store = api.store;
    }

    void register(Map<String, Api.Handler> routes) {
        routes.put("miniblog/addblog.php", this::addBlog);
        routes.put("miniblog/removeBlog.php", this::removeBlog);
        routes.put("miniblog/nearBlogList_ex.php", r -> list(r, (b, me) -> true));
        routes.put("miniblog/getListByUid.php", r -> list(r, (b, me) -> s(b, "uid").equals(me)));
        routes.put("miniblog/getListByUid_eex.php", r -> list(r, (b, me) -> s(b, "uid").equals(me)));
        routes.put("miniblog/getListByUid_ex_ex.php", r -> list(r, (b, me) -> liked(s(b, "nid"), me)));
        routes.put("miniblog/getListByUid_ex2_ex.php", r -> list(r, (b, me) -> commented(s(b, "nid"), me)));
        routes.put("miniblog/getBlogInfo.php", this::blogInfo);
        routes.put("miniblog/getBlogFallowList.php", this::blogComments);
        routes.put("miniblog/getBlogLikeList.php", this::blogLikes);
        routes.put("miniblog/addLike.php", this::addLike);
        routes.put("miniblog/addLikeEx.php", this::addLike);
        routes.put("miniblog/removeLike.php", this::removeLike);
        routes.put("miniblog/addFallowEx.php", this::addComment);
    }

    private boolean liked(String nid, String uid) {
        return store.likes.containsKey(nid + ":" + uid);
    }

    private boolean commented(String nid, String uid) {
        for (JsonObject c : store.comments.values()) if (s(c, "nid").equals(nid) && s(c, "uid").equals(uid)) return true;
        return false;
    }

    private int count(Map<String, JsonObject> table, String nid) {
        int n = 0;
        for (JsonObject o : table.values()) if (s(o, "nid").equals(nid)) n++;
        return n;
    }

    /** One post: {personArry{…}, miniBlogImg[…], miniBlogVoice[…]}, seen by viewer at lat/lon. */
    JsonObject blogJson(JsonObject b, String viewer, double lat, double lon) {
        JsonObject u = store.users.get(s(b, "uid"));
        String nid = s(b, "nid");
        JsonObject p = new JsonObject();
        p.addProperty("nid", nid);
        p.addProperty("uid", s(b, "uid"));
        p.addProperty("username", api.username(u));
        p.addProperty("phosmall", api.headSmall(u));
        p.addProperty("usex", Api.sexInt(u));
        p.addProperty("ncontent", s(b, "ncontent"));
        p.addProperty("ngoodnum", count(store.likes, nid));
        p.addProperty("nfallownum", count(store.comments, nid));
        p.add("juli", Api.juli(b, lat, lon));
        p.addProperty("npubtime", s(b, "npubtime"));
        p.addProperty("likeFlag", liked(nid, viewer) ? "1" : "0");
        JsonObject o = new JsonObject();
        o.add("personArry", p);
        JsonArray imgs = new JsonArray();
        for (JsonObject att : store.storedAttachments(b.getAsJsonArray("imgs"))) imgs.add(Api.attJson(att));
        o.add("miniBlogImg", imgs);
        JsonArray voice = new JsonArray();
        JsonObject v = store.attachments.get(s(b, "voice"));
        if (v != null) voice.add(Api.attJson(v));
        o.add("miniBlogVoice", voice);
        return o;
    }

    private JsonObject addBlog(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        JsonObject a = body(r);
        JsonArray imgs = new JsonArray();
        String voice = "";
        for (String id : s(a, "attidstr").split(",")) {
            JsonObject att = store.attachments.get(id.trim());
            if (att == null) continue;
            String t = s(att, "typeid");
            boolean isVoice = t.equals("6") || t.equals("2") || t.equals("22")
                    || Api.extension(s(att, "file")).matches("amr|mp3|aac|m4a|wav|3gp");
            if (isVoice) voice = s(att, "attuid");
            else imgs.add(s(att, "attuid"));
        }
        String text = s(a, "ncontent").trim();
        if (text.isEmpty() && imgs.size() == 0 && voice.isEmpty()) return fail(202, "内容不能为空");
        String nid = store.nextId("nid", 1);
        JsonObject b = new JsonObject();
        b.addProperty("nid", nid);
        b.addProperty("uid", s(u, "uid"));
        b.addProperty("ncontent", text);
        b.add("imgs", imgs);
        b.addProperty("voice", voice);
        b.addProperty("lat", d(u, "lat"));
        b.addProperty("longitude", d(u, "longitude"));
        b.addProperty("npubtime", Api.now());
        store.blogs.put(nid, b);
        JsonObject out = new JsonObject();
        out.addProperty("nid", nid);
        return with(ok("发布成功"), "body", out);
    }

    private JsonObject removeBlog(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        String nid = s(body(r), "nid");
        JsonObject b = store.blogs.get(nid);
        if (b == null) return fail(202, "动态不存在");
        if (!s(b, "uid").equals(s(u, "uid"))) return fail(203, "只能删除自己的动态");
        store.blogs.remove(nid);
        store.likes.values().removeIf(l -> s(l, "nid").equals(nid));
        store.comments.values().removeIf(c -> s(c, "nid").equals(nid));
        return ok("删除成功");
    }

    /** The post lists, newest first, 10 a page; an empty first page is state 201. */
    private JsonObject list(BackendServer.Req r, BiPredicate<JsonObject, String> take) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        JsonObject a = body(r);
        api.touch(u, a);
        String me = s(u, "uid");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject b : store.blogs.values()) if (take.test(b, me)) found.add(b);
        Collections.reverse(found);
        int page = Math.max(1, i(a, "page", 1));
        List<JsonObject> pg = Api.page(found, page, PER_PAGE);
        JsonObject out = new JsonObject();
        out.addProperty("pagetotal", Api.pages(found.size(), PER_PAGE));
        JsonArray list = new JsonArray();
        for (JsonObject b : pg) list.add(blogJson(b, me, d(a, "lat"), d(a, "longitude")));
        out.add("miniBlogList", list);
        return with(found.isEmpty() ? fail(201, "还没有动态") : ok("获取成功"), "body", out);
    }

    private JsonObject commentJson(JsonObject c) {
        JsonObject u = store.users.get(s(c, "uid"));
        JsonObject o = new JsonObject();
        o.addProperty("id", s(c, "id"));
        o.addProperty("nid", s(c, "nid"));
        o.addProperty("uid", s(c, "uid"));
        o.addProperty("username", api.username(u));
        o.addProperty("phosmall", api.headSmall(u));
        o.addProperty("filesrc", api.headSmall(u));
        o.addProperty("usex", Api.sexInt(u));
        o.addProperty("fcontent", s(c, "fcontent"));
        o.addProperty("fpubtime", s(c, "fpubtime"));
        return o;
    }

    private List<JsonObject> comments(String nid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : store.comments.values()) if (s(c, "nid").equals(nid)) out.add(c);
        return out;
    }

    private JsonObject missing(String desc) {
        JsonObject b = new JsonObject();
        b.add("fallowMsgList", new JsonArray());
        b.add("LikeList", new JsonArray());
        b.addProperty("pagetotal", 0);
        return with(fail(201, desc), "body", b);
    }

    /** getBlogInfo.php: the post (Fallow) and all its comments in body.fallowMsgList. */
    private JsonObject blogInfo(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return missing(Api.AUTH_FAILED);
        JsonObject a = body(r);
        JsonObject b = store.blogs.get(s(a, "nid"));
        if (b == null) return missing("动态不存在");
        JsonArray list = new JsonArray();
        for (JsonObject c : comments(s(b, "nid"))) list.add(commentJson(c));
        JsonObject out = new JsonObject();
        out.addProperty("pagetotal", 1);
        out.add("fallowMsgList", list);
        JsonObject reply = with(ok("获取成功"), "body", out);
        reply.add("Fallow", blogJson(b, s(u, "uid"), d(a, "lat"), d(a, "longitude")));
        return reply;
    }

    /** getBlogFallowList.php: the post (Fallow) and a page of comments in body.LikeList. */
    private JsonObject blogComments(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return missing(Api.AUTH_FAILED);
        JsonObject a = body(r);
        JsonObject b = store.blogs.get(s(a, "nid"));
        if (b == null) return missing("动态不存在");
        List<JsonObject> all = comments(s(b, "nid"));
        JsonArray list = new JsonArray();
        for (JsonObject c : Api.page(all, i(a, "page", 1), COMMENTS_PER_PAGE)) list.add(commentJson(c));
        JsonObject out = new JsonObject();
        out.addProperty("pagetotal", Api.pages(all.size(), COMMENTS_PER_PAGE));
        out.add("LikeList", list);
        out.add("fallowMsgList", list.deepCopy());
        JsonObject reply = with(ok("获取成功"), "body", out);
        reply.add("Fallow", blogJson(b, s(u, "uid"), 0, 0));
        return reply;
    }

    /** getBlogLikeList.php: the post (Fallow) and a page of likers (page 0 = 1). */
    private JsonObject blogLikes(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return missing(Api.AUTH_FAILED);
        JsonObject a = body(r);
        JsonObject b = store.blogs.get(s(a, "nid"));
        if (b == null) return missing("动态不存在");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject l : store.likes.values()) if (s(l, "nid").equals(s(b, "nid"))) all.add(l);
        JsonArray list = new JsonArray();
        for (JsonObject l : Api.page(all, Math.max(1, i(a, "page", 1)), LIKES_PER_PAGE)) {
            JsonObject who = store.users.get(s(l, "uid"));
            JsonObject o = new JsonObject();
            o.addProperty("uid", s(l, "uid"));
            o.addProperty("username", api.username(who));
            o.addProperty("phosmall", api.headSmall(who));
            o.addProperty("usex", Api.sexInt(who));
            o.addProperty("likeTime", s(l, "likeTime"));
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("pagetotal", Api.pages(all.size(), LIKES_PER_PAGE));
        out.add("LikeList", list);
        JsonObject reply = with(ok("获取成功"), "body", out);
        reply.add("Fallow", blogJson(b, s(u, "uid"), 0, 0));
        return reply;
    }

    private JsonObject addLike(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        String nid = s(body(r), "nid");
        JsonObject b = store.blogs.get(nid);
        if (b == null) return fail(202, "动态不存在");
        String uid = s(u, "uid");
        if (liked(nid, uid)) return ok("已经赞过了");
        JsonObject l = new JsonObject();
        l.addProperty("nid", nid);
        l.addProperty("uid", uid);
        l.addProperty("likeTime", Api.now());
        store.likes.put(nid + ":" + uid, l);
        if (!s(b, "uid").equals(uid)) api.notice(r, "10003", s(b, "uid"), "0", u, "赞了你的动态", nid);
        return ok("点赞成功");
    }

    private JsonObject removeLike(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        if (store.likes.remove(s(body(r), "nid") + ":" + s(u, "uid")) == null) return fail(202, "还没有赞过");
        return ok("已取消赞");
    }

    private JsonObject addComment(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        JsonObject a = body(r);
        String nid = s(a, "nid");
        JsonObject b = store.blogs.get(nid);
        if (b == null) return fail(202, "动态不存在");
        String text = s(a, "fcontent").trim();
        if (text.isEmpty()) return fail(203, "评论内容不能为空");
        String id = store.nextId("comment", 1);
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("nid", nid);
        c.addProperty("uid", s(u, "uid"));
        c.addProperty("fcontent", text);
        c.addProperty("fpubtime", Api.now());
        store.comments.put(id, c);
        if (!s(b, "uid").equals(s(u, "uid"))) api.notice(r, "10003", s(b, "uid"), "1", u, text, nid);
        return ok("评论成功");
    }
}
