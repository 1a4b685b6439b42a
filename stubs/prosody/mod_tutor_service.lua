-- Stand-in part for the tutoring service (stubs/server/routes_live.py logs in as service@<host>): the app sends
-- its tutor IQs (<tutor xmlns="tutor:iq">) to the bare JID service@<host>; Prosody would answer those itself,
-- so this hands them to the account's connected resource, which answers them.
local jid_split = require "util.jid".split;
module:hook("iq/bare/tutor:iq:tutor", function(event)
	local node = jid_split(event.stanza.attr.to);
	local user = prosody.bare_sessions[node .. "@" .. module.host];
	if not user then return; end
	for _, session in pairs(user.sessions) do
		session.send(event.stanza);
		return true;
	end
end);
-- Smack matches the answer to an IQ sent to a bare JID only when it comes from that bare JID.
module:hook("pre-iq/full", function(event)
	local stanza, origin = event.stanza, event.origin;
	if origin.type == "c2s" and origin.username == "service" and (stanza.attr.type == "result" or stanza.attr.type == "error") then
		stanza.attr.from = origin.username .. "@" .. module.host;
	end
end, 10);
