-- Stand-in for the app's XMPP server: Debian's Prosody serving the domains the code connects to.
-- Started by stubs/start with STUB_RUN=<abs path of stubs/run>: data, log and certificate live there.
-- Accounts are written by the backend stand-in (stubs/server) straight into the data dir
-- (internal_plain: name = user name, password = access token).
local run = ENV_STUB_RUN
run_as_root = true
data_path = run .. "/prosody"
log = { info = run .. "/prosody.log" }
interfaces = { ENV_STUB_IP or "127.0.0.1" }
c2s_ports = { 5222 }
authentication = "internal_plain"
c2s_require_encryption = true
certificates = run
ssl = { certificate = run .. "/stub.crt"; key = run .. "/stub.key" }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "carbons", "smacks" }
modules_disabled = { "s2s", "s2s_auth_certs" }
-- the app logs in here (serviceName im.tutoring.example); the other two are the peers' domains it names
-- live tutoring: the app's tutor IQs to service@ reach the service stand-in of routes_live.py (mod_tutor_service.lua)
plugin_paths = { run .. "/../prosody" }
VirtualHost "im.tutoring.example"
	modules_enabled = { "tutor_service" }
VirtualHost "im.chat.example"
VirtualHost "xmpp.service.example"
-- tutoring rooms; Smack 4.1 joins without configuring, so a new room must not be locked
Component "conference.im.tutoring.example" "muc"
	muc_room_locking = false
	restrict_room_creation = false
