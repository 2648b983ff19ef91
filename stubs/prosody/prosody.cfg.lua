-- Part of the stand-in for the app's backend server: the XMPP server (Prosody 0.12).
-- Start: prosody --config /absolute/path/to/stubs/prosody/prosody.cfg.lua
-- Data and pid file go to $ASF_PROSODY_DATA (default /tmp/asf-prosody), which must exist.
-- $ASF_XMPP_PORT overrides the client port (5222); $ASF_ARCHIVE_URL overrides where
-- mod_asf_archive posts the question-chat stanzas (http://127.0.0.1/i_wxy/_archive).

local data = ENV_ASF_PROSODY_DATA or "/tmp/asf-prosody";

data_path = data;
pidfile = data .. "/prosody.pid";
certificates = data;
run_as_root = true;
daemonize = false;

log = { info = "*console" };

-- This folder holds mod_asf_archive.lua (CFG_CONFIGDIR is the folder of this file).
plugin_paths = { CFG_CONFIGDIR };

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"register";
	"offline";
	"ping";
	"time";
	"version";
	"uptime";
	"asf_archive";
};
modules_disabled = { "s2s" };

c2s_interfaces = { "127.0.0.1" };
c2s_ports = { tonumber(ENV_ASF_XMPP_PORT) or 5222 };
c2s_require_encryption = false;
allow_unencrypted_plain_auth = true;
authentication = "internal_plain";
storage = "internal";
allow_registration = true;
asf_archive_url = ENV_ASF_ARCHIVE_URL or "http://127.0.0.1/i_wxy/_archive";

VirtualHost "127.0.0.1"
