-- Part of the stand-in for the app's backend server (Prosody 0.12 module).
--
-- 1. Question-chat archive: every message a client sends that carries MyExtension/question_id
--    is POSTed, as the raw stanza plus its from and to, to the backend stand-in
--    (form fields stanza, from, to; option asf_archive_url, default
--    http://127.0.0.1/i_wxy/_archive), which answers getChatInfo_ex.php from it.
-- 2. The app's IQ <query xmlns='jabber:iq:welcome_sight'/> of type set gets an empty result.
-- 3. Accounts belong to the backend: it registers them by in-band registration, and a
--    registration from this machine of a name that exists sets that account's password (so a
--    backend started with fresh data takes over uids left from an earlier run); the account it
--    takes over starts empty, without the offline messages and roster of the earlier run's user.

local http = require "net.http";
local st = require "util.stanza";

local archive_url = module:get_option_string("asf_archive_url", "http://127.0.0.1/i_wxy/_archive");

local function child(el, name)
	for _, c in ipairs(el.tags) do
		if c.name == name then return c; end
	end
	return nil;
end

local function archive(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" then return; end
	local ext = child(stanza, "MyExtension");
	if not ext then return; end
	local qid = child(ext, "question_id");
	if not qid or (qid:get_text() or "") == "" then return; end
	local body = http.formencode({
		stanza = tostring(stanza);
		from = stanza.attr.from or origin.full_jid or "";
		to = stanza.attr.to or "";
	});
	http.request(archive_url, { method = "POST"; body = body }, function (response, code)
		if code ~= 200 then
			module:log("warn", "archiving to %s failed: %s %s", archive_url, tostring(code), tostring(response));
		end
	end);
end

module:hook("pre-message/bare", archive, 10);
module:hook("pre-message/full", archive, 10);

local function welcome(event)
	event.origin.send(st.reply(event.stanza));
	return true;
end

module:hook("iq-set/self/jabber:iq:welcome_sight:query", welcome);
module:hook("iq-set/bare/jabber:iq:welcome_sight:query", welcome);
module:hook("iq-set/host/jabber:iq:welcome_sight:query", welcome);

local loopback = { ["127.0.0.1"] = true; ["::1"] = true; ["::ffff:127.0.0.1"] = true };

module:hook("user-registering", function (user)
	if loopback[user.ip or ""] then
		user.allow_reset = user.username;
	end
end);

local offline_store = module:open_store("offline", "archive");
local roster_store = module:open_store("roster");

module:hook("user-password-reset", function (user)
	offline_store:delete(user.username);
	roster_store:set(user.username, nil);
end);
