"""Stand-in for the other side of live tutoring (the tutoring service and the teachers' app, which can't be
had): a plain XMPP client (standard library only: STARTTLS, SASL PLAIN, resource binding) that logs in to
the Prosody of stubs/ as one account and hands every stanza it gets to a callback. routes_live.py runs one
for service@im.tutoring.example and one for each teacher of the starting data."""
import base64, itertools, os, socket, ssl, threading, time
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape, quoteattr

DOMAIN, MUC = 'im.tutoring.example', 'conference.im.tutoring.example'
HOST = os.environ.get('STUB_IP', '127.0.0.1')     # Prosody's address (stubs/start)
IDS = itertools.count(1)


def local(tag):
    return tag.rsplit('}', 1)[-1]


class Peer(threading.Thread):
    def __init__(self, user, password, on_stanza, host=HOST):
        super().__init__(daemon=True, name='xmpp-' + user)
        self.user, self.password, self.on_stanza, self.host = user, password, on_stanza, host
        self.jid, self.sock, self.online = '%s@%s/peer' % (user, DOMAIN), None, threading.Event()
        self.send_lock = threading.Lock()

    def run(self):
        while True:
            try:
                self.session()
            except Exception as e:
                print('xmpp %s: %s' % (self.user, e), flush=True)
            self.online.clear()
            time.sleep(1)

    # --- stream plumbing -------------------------------------------------------------------------
    def _open(self):
        self.parser, self.root, self.depth = ET.XMLPullParser(events=('start', 'end')), None, 0
        self.pending = []
        self.raw('<?xml version="1.0"?><stream:stream to="%s" xmlns="jabber:client" '
                 'xmlns:stream="http://etherx.jabber.org/streams" version="1.0">' % DOMAIN)
        return self.next()                      # <stream:features>

    def next(self):
        """The next complete top-level element of the stream."""
        while not self.pending:
            data = self.sock.recv(65536)
            if not data:
                raise ConnectionError('stream closed')
            self.parser.feed(data)
            for ev, el in self.parser.read_events():
                if ev == 'start':
                    self.depth += 1
                    self.root = self.root if self.root is not None else el
                else:
                    self.depth -= 1
                    if self.depth == 1:
                        self.pending.append(el)
                        self.root.remove(el)
        return self.pending.pop(0)

    def raw(self, text):
        with self.send_lock:
            self.sock.sendall(text.encode('utf-8'))

    def session(self):
        self.sock = socket.create_connection((self.host, 5222), timeout=None)
        self._open()
        self.raw('<starttls xmlns="urn:ietf:params:xml:ns:xmpp-tls"/>')
        if local(self.next().tag) != 'proceed':
            raise ConnectionError('no starttls')
        ctx = ssl.create_default_context()
        ctx.check_hostname, ctx.verify_mode = False, ssl.CERT_NONE
        self.sock = ctx.wrap_socket(self.sock, server_hostname=DOMAIN)
        self._open()
        auth = base64.b64encode(('\0%s\0%s' % (self.user, self.password)).encode()).decode()
        self.raw('<auth xmlns="urn:ietf:params:xml:ns:xmpp-sasl" mechanism="PLAIN">%s</auth>' % auth)
        if local(self.next().tag) != 'success':
            raise ConnectionError('login refused')
        self._open()
        self.raw('<iq type="set" id="bind"><bind xmlns="urn:ietf:params:xml:ns:xmpp-bind"><resource>peer</resource></bind></iq>')
        self.jid = self.next().findtext('.//{urn:ietf:params:xml:ns:xmpp-bind}jid') or self.jid
        self.raw('<presence/>')
        self.online.set()
        print('xmpp %s online' % self.jid, flush=True)
        while True:
            el = self.next()
            try:
                self.on_stanza(self, el)
            except Exception:
                import traceback; traceback.print_exc()

    # --- what the other side sends ---------------------------------------------------------------
    def send(self, stanza):
        if not self.online.wait(15):
            raise ConnectionError('%s is not logged in' % self.user)
        self.raw(stanza)

    def message(self, to, inner, mtype='normal'):
        self.send('<message to=%s type="%s" id="p%d">%s</message>' % (quoteattr(to), mtype, next(IDS), inner))

    def tutor(self, to, action, **fields):
        """A tutor notify (TutorExtensionProvider): <instructions> names the action, one field a value."""
        f = ''.join('<field var=%s><value>%s</value></field>' % (quoteattr(k), escape(str(v))) for k, v in fields.items())
        self.message(to, '<tutor xmlns="tutor:iq"><x xmlns="jabber:x:data" type="result"><instructions>%s</instructions>'
                         '%s</x></tutor>' % (action, f))

    def join(self, room):
        self.send('<presence to=%s><x xmlns="http://jabber.org/protocol/muc"><history maxstanzas="0"/></x></presence>'
                  % quoteattr('%s/%s' % (room, self.user)))

    def leave(self, room):
        self.send('<presence type="unavailable" to=%s/>' % quoteattr('%s/%s' % (room, self.user)))
