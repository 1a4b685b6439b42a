#!/usr/bin/env python3
"""Stand-in for the app's backend (which can't be had): one HTTP API on 127.0.0.1:80 and :443 (TLS).

Routes by path only (the app names many placeholder hosts for one API). State is in memory; the
starting data comes from data.json beside this file. Every stubs/server/routes_*.py module is loaded
at start and registers its own endpoints with `@route(method, pattern)` from this module:
    from server import route, ok, fail, need_user, new_token, xmpp_account, DATA, STATE
A pattern is a path with `{name}` (one segment) or `{name*}` (the rest of the path) parts; the handler
gets (req, **parts) and returns a JSON-able object (sent with HTTP 200) or `(status, obj)` or raw
`(status, bytes, content_type)`, or `(status, generator, content_type, headers)` whose byte parts are sent
as it makes them (headers then give the Content-Length); raising Fail(status, message) answers {"status":…,"message":…}.
Bodies follow BaseParser: success bodies carry "status":200; a missing/unknown bearer token answers
401 {"error":"invalid_token"}. Paths are normalised ("//" → "/", no trailing "/").
Usage: server.py [--http PORT] [--https PORT] [--cert PEM --key PEM]   (logs to stdout)
"""
import glob, importlib.util, json, os, re, secrets, ssl, struct, sys, threading, time, types, zlib
from email.parser import BytesParser
from email.policy import HTTP as HTTP_POLICY
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit, unquote

sys.modules.setdefault('server', sys.modules[__name__])
HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.environ.get('STUB_RUN', os.path.join(os.path.dirname(HERE), 'run'))
XMPP_DOMAIN = 'im.tutoring.example'
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)
DATA['teachers'] += [t for t in DATA.get('qtTeachers', []) if t['id'] not in {x['id'] for x in DATA['teachers']}]
STATE = {'users': {}, 'tokens': {}}   # username -> account dict; token -> username
LOCK = threading.RLock()              # handlers run under this lock: state needs no further locking
ROUTES = []


class Fail(Exception):
    def __init__(self, status, message, body=None):
        super().__init__(message)
        self.status, self.body = status, body or {'status': status, 'message': message}


def fail(status, message):
    raise Fail(status, message)


def ok(**fields):
    return dict(status=200, **fields)


def route(method, pattern):
    rx = re.compile('^' + re.sub(r'\\\{(\w+)(\\\*)?\\\}', lambda m: '(?P<%s>%s)' % (m.group(1), '.+' if m.group(2) else '[^/]+'),
                                 re.escape(pattern.rstrip('/') or '/')) + '$')

    def deco(fn):
        ROUTES.append((method, rx, fn))
        return fn
    return deco


def new_token(username):
    """Issues a fresh access token (the old ones die) and makes it the user's XMPP password."""
    for t in [t for t, u in STATE['tokens'].items() if u == username]:
        del STATE['tokens'][t]
    token = secrets.token_hex(16)
    STATE['tokens'][token] = username
    xmpp_account(username, token)
    return token


def need_user(req):
    user = STATE['users'].get(STATE['tokens'].get(req.token or ''))
    if not user:
        raise Fail(401, 'invalid_token', {'error': 'invalid_token'})
    return user


def xmpp_account(name, password, host=XMPP_DOMAIN):
    """Creates or re-passwords an XMPP account in Prosody's data dir (internal_plain file storage)."""
    enc = lambda s: ''.join(chr(b) if chr(b).isalnum() and b < 128 else '%%%02x' % b for b in s.encode())
    d = os.path.join(RUN, 'prosody', enc(host), 'accounts')
    os.makedirs(d, exist_ok=True)
    lua = password.replace('\\', '\\\\').replace('"', '\\"').replace('\n', '\\n')
    path = os.path.join(d, enc(name.lower()) + '.dat')
    with open(path + '.tmp', 'w', encoding='utf-8') as f:
        f.write('return {\n\t["password"] = "%s";\n};\n' % lua)
    os.replace(path + '.tmp', path)


class Request:
    def __init__(self, h, method, body):
        u = urlsplit(h.path)
        self.method, self.headers, self.body = method, h.headers, body
        self.host = (h.headers.get('Host') or XMPP_DOMAIN).split(':')[0]
        self.scheme = 'https' if isinstance(h.connection, ssl.SSLSocket) else 'http'
        self.path = re.sub('/+', '/', unquote(u.path)).rstrip('/') or '/'
        self.params, self.files = dict(parse_qsl(u.query, keep_blank_values=True)), {}
        ctype = h.headers.get('Content-Type', '')
        if ctype.startswith('application/x-www-form-urlencoded'):
            self.params.update(parse_qsl(body.decode('utf-8'), keep_blank_values=True))
        elif ctype.startswith('multipart/form-data'):
            msg = BytesParser(policy=HTTP_POLICY).parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
            for part in msg.iter_parts():
                name, data = part.get_param('name', header='content-disposition'), part.get_payload(decode=True) or b''
                if part.get_filename():
                    self.files[name] = (part.get_filename(), data, part.get_content_type())
                else:
                    self.params[name] = data.decode('utf-8')
        auth = h.headers.get('Authorization', '')
        self.token = auth[7:].strip() if auth.lower().startswith('bearer ') else self.params.get('access_token')

    def base_url(self):
        return '%s://%s' % (self.scheme, self.host)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def _body(self):
        if self.headers.get('Transfer-Encoding', '').lower() == 'chunked':
            out = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                out += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    return out
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def handle_one(self):
        method = self.command
        try:
            req = Request(self, method, self._body())
        except Exception as e:
            return self.reply(400, {'status': 400, 'message': 'bad request: %s' % e})
        allowed = False
        for m, rx, fn in ROUTES:
            hit = rx.match(req.path)
            if hit and m == method:
                try:
                    with LOCK:
                        res = fn(req, **hit.groupdict())
                except Fail as e:
                    res = (e.status, e.body)
                except Exception as e:  # a slip in a handler must still answer with a body
                    import traceback; traceback.print_exc()
                    res = (500, {'status': 500, 'message': 'server error: %s' % e})
                return self.reply(*(res if isinstance(res, tuple) else (200, res)))
            allowed = allowed or bool(hit)
        self.reply(405 if allowed else 404, {'status': 405 if allowed else 404, 'message': 'no such endpoint: %s %s' % (method, req.path)})

    do_GET = do_POST = do_PUT = do_DELETE = do_HEAD = do_PATCH = handle_one

    def reply(self, status, obj, ctype='application/json;charset=UTF-8', headers=None):
        parts = obj if isinstance(obj, types.GeneratorType) else None
        data = b'' if parts else obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False, separators=(',', ':')).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        for k, v in (headers or {'Content-Length': str(len(data))}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            try:
                for part in parts or [data]:
                    self.wfile.write(part)
            except (BrokenPipeError, ConnectionResetError):  # the client stopped reading (a paused download)
                self.close_connection = True

    def log_message(self, fmt, *args):
        sys.stdout.write('%s %s %s\n' % (time.strftime('%H:%M:%S'), self.headers.get('Host', '-') if hasattr(self, 'headers') else '-', fmt % args))
        sys.stdout.flush()


@route('GET', '/img/{name}')
def placeholder_image(req, name):
    """A small solid-colour PNG for every image URL of the starting data (colour from the name)."""
    rgb = zlib.crc32(name.encode()).to_bytes(4, 'big')[:3]
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 64, 64, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress((b'\0' + rgb * 64) * 64)) + chunk(b'IEND', b'')
    return 200, png, 'image/png'


def load_routes():
    for path in sorted(glob.glob(os.path.join(HERE, 'routes_*.py'))):
        name = os.path.splitext(os.path.basename(path))[0]
        spec = importlib.util.spec_from_file_location(name, path)
        mod = importlib.util.module_from_spec(spec)
        sys.modules[name] = mod
        spec.loader.exec_module(mod)


IP = os.environ.get('STUB_IP', '127.0.0.1')


def main(argv):
    opts = dict(zip(argv[::2], argv[1::2]))
    load_routes()
    servers = [ThreadingHTTPServer((IP, int(opts.get('--http', 80))), Handler)]
    if opts.get('--cert'):
        s = ThreadingHTTPServer((IP, int(opts.get('--https', 443))), Handler)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(opts['--cert'], opts.get('--key'))
        s.socket = ctx.wrap_socket(s.socket, server_side=True)
        servers.append(s)
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print('serving %d routes on %s' % (len(ROUTES), ', '.join('%s:%d' % s.server_address for s in servers)), flush=True)
    servers[0].serve_forever()


if __name__ == '__main__':
    main(sys.argv[1:])
