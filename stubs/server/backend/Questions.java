/*
 * Stand-in for the app's backend server (the PHP server behind /i_wxy/, which cannot be had).
 * This file: questions, answers, the question-chat archive (fed by the Prosody module
 * mod_asf_archive) and the choice of schoolfellows a new question is pushed to.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Api.body;
import static backend.Api.fail;
import static backend.Api.i;
import static backend.Api.ok;
import static backend.Api.s;
import static backend.Api.with;

/**
 * An answer is anything a schoolfellow says about a question: an answer.php text, or a
 * question-chat message (a stanza carrying MyExtension/question_id, archived by Prosody) between
 * the asker and that schoolfellow. Pushed questions (isquestion_push 1) are archived but are not
 * answers and are not returned as chat history.
 */
final class Questions {
    private static final int PER_PAGE = 10;
    private static final int PUSH_PER_PAGE = 5;
    private final Api api;
    private final Store store;

    Questions(Api api) {
        this.api = api;
        this.store = api.store;
    }

    void register(Map<String, Api.Handler> routes) {
        routes.put("askQuestion_ex.php", this::ask);
        routes.put("askQuestion.php", this::ask);
        routes.put("questionList.php", this::list);
        routes.put("questionListByTagid.php", this::list);
        routes.put("getAskByQTID_ex.php", this::detail);
        routes.put("getAskListByUID.php", this::byUid);
        routes.put("getAnswerQuestionListByUID.php", this::answeredList);
        routes.put("delAskByQTID.php", this::delete);
        routes.put("answer.php", this::answer);
        routes.put("getChatInfo.php", this::chatInfo);
        routes.put("getChatInfo_ex.php", this::chatInfo);
        routes.put("getUIDByTidRand.php", this::pushTargets);
        routes.put("_archive", this::archive);
    }

    // ---- JSON of a question ----

    JsonObject questionJson(JsonObject q) {
        JsonObject u = store.users.get(s(q, "uid"));
        JsonObject o = new JsonObject();
        o.addProperty("qtID", s(q, "qtID"));
        o.addProperty("uid", s(q, "uid"));
        o.addProperty("username", api.username(u));
        o.addProperty("uhead", api.headSmall(u));
        o.addProperty("usex", Api.sexInt(u));
        o.addProperty("qtContent", s(q, "qtContent"));
        o.addProperty("qtDatetime", s(q, "qtDatetime"));
        JsonObject cnt = new JsonObject();
        cnt.addProperty("qtAnswer", answerers(q));
        o.add("qtAnswer", cnt);
        JsonArray imgs = new JsonArray();
        for (JsonObject att : store.storedAttachments(q.getAsJsonArray("imgs"))) imgs.add(Api.attJson(att));
        o.add("qtImgList", imgs);
        JsonArray tags = q.getAsJsonArray("tags");
        o.add("qtTags", tags.size() == 0 ? JsonNull.INSTANCE : tags.deepCopy());
        JsonObject voice = store.attachments.get(s(q, "voice"));
        if (voice == null) {
            o.add("qtVoice", JsonNull.INSTANCE);
        } else {
            JsonObject v = Api.attJson(voice);
            v.addProperty("videolong", i(voice, "videolong", 0));
            o.add("qtVoice", v);
        }
        o.addProperty("price", s(q, "price"));
        return o;
    }

    // ---- conversations ----

    /** All answer-like records of a question: {other, from, to, body, creationDate, order, stanza?}. */
    private List<JsonObject> messages(JsonObject q) {
        String qid = s(q, "qtID"), asker = s(q, "uid");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : store.chats.values()) {
            if (!s(c, "qid").equals(qid) || c.get("push").getAsBoolean()) continue;
            String from = s(c, "fuid"), to = s(c, "ruid");
            if (!from.equals(asker) && !to.equals(asker)) continue;
            JsonObject m = new JsonObject();
            m.addProperty("other", from.equals(asker) ? to : from);
            m.addProperty("from", from);
            m.addProperty("to", to);
            m.addProperty("body", s(c, "body"));
            m.addProperty("creationDate", s(c, "creationDate"));
            m.addProperty("order", Long.parseLong(s(c, "id")) * 2);
            m.addProperty("stanza", s(c, "stanza"));
            out.add(m);
        }
        for (JsonObject a : store.answers.values()) {
            if (!s(a, "qtID").equals(qid)) continue;
            JsonObject m = new JsonObject();
            m.addProperty("other", s(a, "uid"));
            m.addProperty("from", s(a, "uid"));
            m.addProperty("to", asker);
            m.addProperty("body", s(a, "asContent"));
            m.addProperty("creationDate", s(a, "asDateTime"));
            m.addProperty("order", Long.parseLong(s(a, "id")) * 2 + 1);
            m.addProperty("answerId", s(a, "id"));
            out.add(m);
        }
        out.sort((x, y) -> {
            int c = s(y, "creationDate").compareTo(s(x, "creationDate"));
            return c != 0 ? c : Long.compare(y.get("order").getAsLong(), x.get("order").getAsLong());
        });
        return out;
    }

    /** The latest message per schoolfellow (asker's own answer.php texts under the asker), newest first. */
    private Map<String, JsonObject> conversations(JsonObject q) {
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonObject m : messages(q)) latest.putIfAbsent(s(m, "other"), m);
        return latest;
    }

    private int answerers(JsonObject q) {
        Set<String> who = new HashSet<>(conversations(q).keySet());
        who.remove(s(q, "uid"));
        return who.size();
    }

    /** The questions uid answered (not their own), one entry each, newest first. */
    List<JsonObject> answered(String uid) {
        List<JsonObject> out = new ArrayList<>();
        // Newest question first, so answers given in the same second keep that order after the sort.
        for (JsonObject q : newestFirst()) {
            if (s(q, "uid").equals(uid)) continue;
            JsonObject last = null;
            for (JsonObject m : messages(q)) {
                if (s(m, "from").equals(uid)) {
                    last = m;
                    break;
                }
            }
            if (last == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("qtID", s(q, "qtID"));
            o.addProperty("asContent", s(last, "body"));
            o.addProperty("asDateTime", s(last, "creationDate"));
            out.add(o);
        }
        out.sort((x, y) -> s(y, "asDateTime").compareTo(s(x, "asDateTime")));
        return out;
    }

    // ---- endpoints ----

    private JsonObject ask(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        JsonObject a = r.args;
        String uid = s(u, "uid");
        JsonArray imgs = new JsonArray();
        JsonElement il = a.get("akImgList");
        if (il != null && il.isJsonArray()) {
            for (JsonElement e : il.getAsJsonArray()) {
                String id = e.isJsonObject() ? s(e.getAsJsonObject(), "attID") : e.getAsString();
                if (store.attachments.containsKey(id)) imgs.add(id);
            }
        }
        String voice = "";
        JsonElement av = a.get("askVoice");
        if (av != null && av.isJsonObject() && store.attachments.containsKey(s(av.getAsJsonObject(), "attID"))) {
            voice = s(av.getAsJsonObject(), "attID");
        }
        String content = s(a, "akContent").trim();
        if (content.isEmpty() && imgs.size() == 0 && voice.isEmpty()) return fail(202, "问题内容不能为空");
        JsonArray tags = new JsonArray();
        JsonElement at = a.get("askTags");
        if (at != null && at.isJsonArray()) {
            for (JsonElement e : at.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                String tid = s(e.getAsJsonObject(), "tagid");
                String name = Tags.name(store.seed, tid);
                if (name.isEmpty()) name = s(e.getAsJsonObject(), "tagname");
                JsonObject t = new JsonObject();
                t.addProperty("tagid", tid);
                t.addProperty("tagname", name);
                tags.add(t);
            }
        }
        String qtID = store.nextId("qtID", 1);
        JsonObject q = new JsonObject();
        q.addProperty("qtID", qtID);
        q.addProperty("uid", uid);
        q.addProperty("qtContent", content);
        q.addProperty("qtDatetime", Api.now());
        q.add("imgs", imgs);
        q.addProperty("voice", voice);
        q.add("tags", tags);
        q.addProperty("price", s(a, "price"));
        store.questions.put(qtID, q);
        JsonObject b = new JsonObject();
        b.add("question", questionJson(q));
        return with(ok("提问成功"), "body", b);
    }

    private List<JsonObject> newestFirst() {
        List<JsonObject> all = new ArrayList<>(store.questions.values());
        Collections.reverse(all);
        return all;
    }

    /** questionList.php (tid "": all) and questionListByTagid.php (tagged tid or a tag below it). */
    private JsonObject list(BackendServer.Req r) {
        if (api.auth(r) == null) return with(fail(201, Api.AUTH_FAILED), "body", new JsonArray());
        String tid = s(r.args, "tid");
        Set<String> want = tid.isEmpty() ? null : Tags.expand(store.seed, tid);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject q : newestFirst()) {
            if (want != null) {
                boolean hit = false;
                for (JsonElement t : q.getAsJsonArray("tags")) hit |= want.contains(s(t.getAsJsonObject(), "tagid"));
                if (!hit) continue;
            }
            found.add(q);
        }
        JsonArray out = new JsonArray();
        for (JsonObject q : Api.page(found, i(r.args, "page", 1), PER_PAGE)) out.add(questionJson(q));
        JsonObject reply = with(ok("获取成功"), "body", out);
        reply.addProperty("pagetotal", Api.pages(found.size(), PER_PAGE));
        return reply;
    }

    private JsonObject detail(BackendServer.Req r) {
        JsonObject q = store.questions.get(s(r.args, "qtID"));
        JsonObject b = new JsonObject();
        if (q == null) {
            b.add("question", JsonNull.INSTANCE);
            b.add("answerList", new JsonArray());
            return with(fail(201, "问题不存在"), "body", b);
        }
        b.add("question", questionJson(q));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : conversations(q).entrySet()) {
            JsonObject who = store.users.get(e.getKey());
            JsonObject m = e.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("uid", e.getKey());
            o.addProperty("fromusername", e.getKey());
            o.addProperty("username", api.username(who));
            o.addProperty("phosmall", api.headSmall(who));
            o.addProperty("usex", who == null ? "" : s(who, "usex"));
            o.addProperty("body", s(m, "body"));
            o.addProperty("asContent", s(m, "body"));
            o.addProperty("creationDate", s(m, "creationDate"));
            o.addProperty("qtID", s(q, "qtID"));
            list.add(o);
        }
        b.add("answerList", list);
        return with(ok("获取成功"), "body", b);
    }

    private JsonObject byUid(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return with(fail(201, Api.AUTH_FAILED), "body", new JsonArray());
        String person = s(r.args, "personUid").isEmpty() ? s(u, "uid") : s(r.args, "personUid");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject q : newestFirst()) if (s(q, "uid").equals(person)) found.add(q);
        JsonArray out = new JsonArray();
        for (JsonObject q : Api.page(found, i(r.args, "page", 1), PER_PAGE)) out.add(questionJson(q));
        return with(ok("获取成功"), "body", out);
    }

    private JsonObject answeredList(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return with(fail(201, Api.AUTH_FAILED), "body", new JsonArray());
        String person = s(r.args, "personUid").isEmpty() ? s(u, "uid") : s(r.args, "personUid");
        JsonArray out = new JsonArray();
        for (JsonObject a : Api.page(answered(person), i(r.args, "page", 1), PER_PAGE)) {
            JsonObject q = store.questions.get(s(a, "qtID"));
            JsonObject o = questionJson(q);
            o.addProperty("askUID", s(q, "uid"));
            o.addProperty("asDateTime", s(a, "asDateTime"));
            o.addProperty("asContent", s(a, "asContent"));
            out.add(o);
        }
        return with(ok("获取成功"), "body", out);
    }

    private JsonObject delete(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        String qtID = s(r.args, "qtID");
        JsonObject q = store.questions.get(qtID);
        if (q == null) return fail(202, "问题不存在");
        String uid = s(u, "uid");
        if (!s(q, "uid").equals(uid)) {
            // An answerer deletes the question from their answers: what they said on it goes.
            boolean had = store.answers.values().removeIf(a -> s(a, "qtID").equals(qtID) && s(a, "uid").equals(uid))
                    | store.chats.values().removeIf(c -> s(c, "qid").equals(qtID) && s(c, "fuid").equals(uid));
            return had ? ok("删除成功") : fail(203, "只能删除自己的问题");
        }
        store.questions.remove(qtID);
        store.answers.values().removeIf(a -> s(a, "qtID").equals(qtID));
        store.chats.values().removeIf(c -> s(c, "qid").equals(qtID));
        store.pushes.remove(qtID);
        return ok("删除成功");
    }

    private JsonObject answer(BackendServer.Req r) {
        JsonObject u = api.auth(r);
        if (u == null) return fail(201, Api.AUTH_FAILED);
        JsonObject q = store.questions.get(s(r.args, "qtid"));
        if (q == null) return fail(202, "问题不存在");
        String text = s(r.args, "asContent").trim();
        if (text.isEmpty()) return fail(203, "回答内容不能为空");
        String id = store.nextId("answer", 1);
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("qtID", s(q, "qtID"));
        a.addProperty("uid", s(u, "uid"));
        a.addProperty("asContent", text);
        a.addProperty("asDateTime", Api.now());
        store.answers.put(id, a);
        JsonObject b = new JsonObject();
        b.addProperty("id", id);
        b.addProperty("asDateTime", s(a, "asDateTime"));
        return with(ok("回答成功"), "body", b);
    }

    /** A stanza for an answer.php text, shaped like the app's own question text messages. */
    private String answerStanza(JsonObject q, String answerId, String from, String text) {
        return questionStanza(q, "answer-" + answerId, from, s(q, "uid"), text, s(q, "qtContent"), "");
    }

    /** A question-chat message as the app writes one: body, sender's names, extra elements, the question's fields. */
    private String questionStanza(JsonObject q, String id, String from, String to, String body, String content, String extra) {
        JsonObject u = store.users.get(from);
        String host = api.server.xmpp.service;
        return "<message id='" + Api.esc(id) + "' to='" + Api.esc(to) + "@" + Api.esc(host) + "' from='" + Api.esc(from)
                + "@" + Api.esc(host) + "/Android' type='chat'><body>" + Api.esc(body) + "</body><MyExtension><name>"
                + Api.esc(s(u, "uname")) + "</name><username>" + Api.esc(api.username(u)) + "</username><uhead>"
                + Api.esc(api.headSmall(u)) + "</uhead>" + extra + "<question_id>" + Api.esc(s(q, "qtID"))
                + "</question_id><question_content>" + Api.esc(content) + "</question_content><question_uid>"
                + Api.esc(s(q, "uid")) + "</question_uid></MyExtension></message>";
    }

    /**
     * The question as the app copies it into a chat before its history loads, from the asker to
     * other: its text, each picture, then its voice clip, all at the question's time; newest first.
     */
    private List<JsonObject> questionMessages(JsonObject q, String other) {
        List<JsonObject> out = new ArrayList<>();
        String content = s(q, "qtContent");
        if (!content.isEmpty()) out.add(questionMessage(q, other, "text", content, content, ""));
        for (JsonObject att : store.storedAttachments(q.getAsJsonArray("imgs"))) {
            out.add(questionMessage(q, other, "image-" + out.size(), "[图片]", "[图片]",
                    "<image>" + Api.esc(s(att, "attuid")) + "</image><local_image_path></local_image_path>"));
        }
        JsonObject voice = store.attachments.get(s(q, "voice"));
        if (voice != null) out.add(questionMessage(q, other, "voice", "[语音]", "[语音]",
                "<voice_length>" + i(voice, "videolong", 0) + "</voice_length><voice>" + Api.esc(s(voice, "attuid"))
                        + "</voice><local_voice_path></local_voice_path>"));
        Collections.reverse(out);
        return out;
    }

    private JsonObject questionMessage(JsonObject q, String other, String part, String body, String content, String extra) {
        JsonObject m = new JsonObject();
        m.addProperty("from", s(q, "uid"));
        m.addProperty("to", other);
        m.addProperty("creationDate", s(q, "qtDatetime"));
        m.addProperty("stanza", questionStanza(q, "question-" + s(q, "qtID") + "-" + part, s(q, "uid"), other, body, content, extra));
        return m;
    }

    /**
     * getChatInfo_ex.php: {fromuid (asker), receiveuid (answerer), page, qid}, newest page first;
     * the conversation begins with the question itself.
     */
    private JsonObject chatInfo(BackendServer.Req r) {
        JsonObject a = r.args;
        String qid = s(a, "qid"), one = s(a, "fromuid"), two = s(a, "receiveuid");
        JsonObject q = store.questions.get(qid);
        JsonArray out = new JsonArray();
        if (q == null) return with(fail(201, "问题不存在"), "body", out);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject m : messages(q)) {
            String from = s(m, "from"), to = s(m, "to");
            boolean between = (from.equals(one) && to.equals(two)) || (from.equals(two) && to.equals(one));
            if (between && !from.equals(to)) rows.add(m);
        }
        String asker = s(q, "uid");
        if (!one.equals(two) && (one.equals(asker) || two.equals(asker))) {
            rows.addAll(questionMessages(q, one.equals(asker) ? two : one));
        }
        for (JsonObject m : Api.page(rows, i(a, "page", 1), PER_PAGE)) {
            String from = s(m, "from"), to = s(m, "to");
            JsonObject fu = store.users.get(from), tu = store.users.get(to);
            JsonObject o = new JsonObject();
            o.addProperty("stanza", m.has("stanza") ? s(m, "stanza")
                    : answerStanza(q, s(m, "answerId"), from, s(m, "body")));
            o.addProperty("fuid", from);
            o.addProperty("ruid", to);
            o.addProperty("fromusername", api.username(fu));
            o.addProperty("receiveusername", api.username(tu));
            o.addProperty("fromphosmall", api.headSmall(fu));
            o.addProperty("receivephosmall", api.headSmall(tu));
            o.addProperty("creationDate", s(m, "creationDate"));
            o.addProperty("qid", qid);
            out.add(o);
        }
        JsonObject reply = with(ok("获取成功"), "body", out);
        reply.addProperty("pagetotal", Api.pages(rows.size(), PER_PAGE));
        return reply;
    }

    /**
     * getUIDByTidRand.php: {tagids, questionId}, no credentials. The first call picks the
     * recipients at random: users whose home tags or good-at names meet the question's tags (any
     * other user when none does), never the asker; each call hands out the next 5, and page is
     * the next page number, 0 with the last batch (and on every later call).
     */
    private JsonObject pushTargets(BackendServer.Req r) {
        String qid = s(r.args, "questionId");
        JsonObject q = store.questions.get(qid);
        if (q == null) {
            JsonObject reply = with(fail(201, "问题不存在"), "body", new JsonArray());
            reply.addProperty("page", 0);
            return reply;
        }
        JsonObject p = store.pushes.get(qid);
        if (p == null) {
            p = new JsonObject();
            p.addProperty("questionId", qid);
            p.add("uids", chooseRecipients(q, r.args.get("tagids")));
            p.addProperty("pos", 0);
            p.addProperty("time", Api.now());
            store.pushes.put(qid, p);
        }
        JsonArray uids = p.getAsJsonArray("uids");
        int pos = p.get("pos").getAsInt();
        JsonArray out = new JsonArray();
        while (pos < uids.size() && out.size() < PUSH_PER_PAGE) {
            JsonObject u = store.users.get(uids.get(pos++).getAsString());
            if (u == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("uid", s(u, "uid"));
            o.addProperty("username", api.username(u));
            o.addProperty("phosmall", api.headSmall(u));
            out.add(o);
        }
        p.addProperty("pos", pos);
        JsonObject reply = with(ok("获取成功"), "body", out);
        reply.addProperty("page", pos < uids.size() ? pos / PUSH_PER_PAGE + 1 : 0);
        return reply;
    }

    private JsonArray chooseRecipients(JsonObject q, JsonElement tagids) {
        Set<String> want = new HashSet<>();
        Set<String> names = new HashSet<>();
        List<JsonElement> given = new ArrayList<>();
        if (tagids != null && tagids.isJsonArray()) tagids.getAsJsonArray().forEach(given::add);
        for (JsonElement t : q.getAsJsonArray("tags")) given.add(t.getAsJsonObject().get("tagid"));
        for (JsonElement t : given) {
            if (t == null || t.isJsonNull()) continue;
            want.add(t.getAsString());
            names.add(Tags.name(store.seed, t.getAsString()));
        }
        names.remove("");
        List<String> match = new ArrayList<>(), rest = new ArrayList<>();
        for (JsonObject u : store.users.values()) {
            String uid = s(u, "uid");
            if (uid.equals(s(q, "uid"))) continue;
            boolean hit = false;
            JsonElement nav = u.get("navTags");
            if (nav != null && nav.isJsonArray()) for (JsonElement t : nav.getAsJsonArray()) hit |= want.contains(t.getAsString());
            for (String n : s(u, "goodAtNameList").split(",")) hit |= names.contains(n.trim());
            (hit ? match : rest).add(uid);
        }
        List<String> chosen = match.isEmpty() ? rest : match;
        Collections.shuffle(chosen);
        JsonArray out = new JsonArray();
        for (String uid : chosen.subList(0, Math.min(chosen.size(), 50))) out.add(uid);
        return out;
    }

    // ---- the archive fed by Prosody ----

    private static String node(String jid) {
        int at = jid.indexOf('@');
        if (at >= 0) return jid.substring(0, at);
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }

    private static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) return (Element) n;
        }
        return null;
    }

    /** _archive: form fields stanza (raw {@code <message>}), from and to, posted by mod_asf_archive. */
    private JsonObject archive(BackendServer.Req r) throws Exception {
        String xml = r.form.getOrDefault("stanza", "");
        if (xml.isEmpty()) return fail(201, "no stanza");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        Element msg = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        Element ext = child(msg, "MyExtension");
        Map<String, String> fields = new HashMap<>();
        if (ext != null) {
            for (Node n = ext.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) fields.put(((Element) n).getTagName(), n.getTextContent());
            }
        }
        String qid = fields.getOrDefault("question_id", "").trim();
        if (qid.isEmpty()) return ok("not a question chat");
        String from = r.form.getOrDefault("from", msg.getAttribute("from"));
        String to = r.form.getOrDefault("to", msg.getAttribute("to"));
        String fuid = node(from), ruid = node(to), msgid = msg.getAttribute("id");
        for (JsonObject c : store.chats.values()) {
            if (!msgid.isEmpty() && s(c, "msgid").equals(msgid) && s(c, "fuid").equals(fuid)) return ok("already archived");
        }
        Element body = child(msg, "body");
        String id = store.nextId("chat", 1);
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("qid", qid);
        c.addProperty("fuid", fuid);
        c.addProperty("ruid", ruid);
        c.addProperty("msgid", msgid);
        c.addProperty("body", body == null ? "" : body.getTextContent());
        c.addProperty("push", "1".equals(fields.getOrDefault("isquestion_push", "").trim()));
        c.addProperty("stanza", xml);
        c.addProperty("creationDate", Api.now());
        store.chats.put(id, c);
        return ok("archived");
    }
}
