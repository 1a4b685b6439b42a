"""Live tutoring area of the backend stand-in: the queue of a question asked of a teacher (POST /question with
answerType=QUEUE_TUTOR, routes_ask.py, opens one), arranging a teacher, switching teacher, cancelling,
turning the question into an offline one; and the other side, which can't be had: the tutoring service and
the teachers' app, each a plain XMPP client (live_peer.py) logged in to Prosody as service@ and as every
teacher of the starting data. A queued question is accepted by its teacher: the teacher opens the room
(unlocked) under its user name, the service sends teacher_accept (the fields TutorExtensionProvider reads),
and begin_tutor once the student is in the room. Arranging sends the `responder` server message; the
student's <command type="responder"> to that teacher makes it accept. The student's end_tutor IQ is answered
with <tutor xmlns="tutor:iq"/> and the teacher leaves. teacher_accept carries the pupil's minutes (balance at the
tutoring price, plus what the packages have left) and the IM proxy's address on this machine. The IM proxy (TCP, STUB_IP:110,
lines) is what the app's voice engine (stubs/native/voiceengine.c) logs in to ("register <uid>" -> "login <uid> 0"); when the
teacher begins the tutoring, the teacher's engine calls the pupil's through it ("call <type> <from> <to> <sid>"), as soon as
the pupil's engine is logged in. No call comes otherwise.
Control for tests and runs (not called by the app), under /_test/live: POST mode (accept=0|1: teachers accept
queued calls, respond=0|1: the service finds a responder), POST accept/respond (for the newest waiting queue,
or tutorRequestId=), POST slide/path/leave/join/end (the teacher of the newest session, or of tutorNumber=),
GET state (queues and sessions)."""
import base64, itertools, json, secrets, socket, struct, threading, time
from xml.sax.saxutils import escape
import server
from server import route, ok, fail, need_user, xmpp_account, DATA, STATE, ROUTES
from live_peer import Peer, DOMAIN, local

LIVE = STATE.setdefault('live', {'queues': {}, 'sessions': {}, 'mode': {'accept': True, 'respond': True}})
SEQ = itertools.count(1)
TEACHERS = {t['user']['username']: t for t in DATA.get('teachers', [])}
NS = 'http://zalletix.net/protocol/zalletix#'


def later(delay, fn, *args):
    def run():
        with server.LOCK:
            fn(*args)
    threading.Timer(delay, run).start()


def bare(name):
    return '%s@%s' % (name.lower(), DOMAIN)


def queue_of(user, rid=None, qn=None):
    for q in LIVE['queues'].values():
        if q['student'] == user['username'] and (rid is None or q['id'] == rid) and (qn is None or q['questionNumber'] == qn):
            return q
    fail(400, '没有排队中的问题')


def add_queue(rid, qn, user, teacher):
    q = LIVE['queues'][rid] = {'id': rid, 'questionNumber': qn, 'student': user['username'], 'studentId': user.get('id'),
                               'teacher': teacher, 'state': 'waiting', 'responder': None}
    if teacher and LIVE['mode']['accept']:
        later(1.0, accept, rid, teacher)
    return q


def teacher_by_id(tid):
    return next((n for n, t in TEACHERS.items() if str(t.get('id')) == str(tid) or n == tid), None)   # the chat's calls name the user


# --- the app's endpoints ---------------------------------------------------------------------------------
def question_hook():
    """Wraps routes_ask's POST /question: a QUEUE_TUTOR question asked of a teacher joins that teacher's queue."""
    for i, (m, rx, fn) in enumerate(ROUTES):
        if m == 'POST' and rx.match('/question') and not getattr(fn, 'live', False):
            def asked(req, fn=fn, **kw):
                res = fn(req, **kw)
                if isinstance(res, dict) and res.get('tutorRequestId') and req.params.get('answerType') == 'QUEUE_TUTOR':
                    add_queue(res['tutorRequestId'], res['questionNumber'], need_user(req), teacher_by_id(req.params.get('teacherId')))
                return res
            asked.live = True
            ROUTES[i] = (m, rx, asked)
            return fn


@route('POST', '/queue/student/arrange')
def arrange(req):
    user = need_user(req)
    rid = req.params.get('tutorRequestId')
    if rid:
        q = queue_of(user, rid)
    else:
        res = ASK(req)
        q = add_queue(res['tutorRequestId'], res['questionNumber'], user, None)
    others = [n for n, t in TEACHERS.items() if n != q['teacher'] and (t.get('presence', 1) or 0) > 0]
    others = [n for n in others if req.params.get('subject') in TEACHERS[n].get('subjects', [])] or others
    if LIVE['mode']['respond']:
        later(1.0, respond, q['id'], others[0] if others else None)
    return ok(tutorRequestId=q['id'], questionNumber=q['questionNumber'])


@route('POST', '/queue/student/arrange/reject')
def reject_responder(req):
    user = need_user(req)
    rs = req.params.get('tutorResponderId')
    q = next((q for q in LIVE['queues'].values() if q['student'] == user['username'] and q['responder']
              and q['responder']['id'] == rs), None) or fail(400, '应答不存在')
    q['responder']['rejected'] = True
    return ok()


@route('POST', '/queue/change')
def change_teacher(req):
    user = need_user(req)
    q = queue_of(user, qn=req.params.get('questionNumber'))
    teacher = teacher_by_id(req.params.get('teacherId')) or fail(400, '老师不存在')
    del LIVE['queues'][q['id']]
    q = add_queue('%s-%d' % (q['questionNumber'], next(SEQ)), q['questionNumber'], user, teacher)
    return ok(tutorRequestId=q['id'], questionNumber=q['questionNumber'])


@route('DELETE', '/queue')
def cancel_queue(req):
    user = need_user(req)
    for q in [q for q in LIVE['queues'].values() if q['student'] == user['username'] and q['state'] != 'accepted']:
        del LIVE['queues'][q['id']]
    return ok()


@route('POST', '/question/offline/change')
def to_offline(req):
    q = queue_of(need_user(req))
    if q['questionNumber'] in STATE['questions']:
        STATE['questions'][q['questionNumber']]['answerType'] = 'OFFLINE'
    del LIVE['queues'][q['id']]
    return ok()


# --- the other side --------------------------------------------------------------------------------------
def respond(rid, teacher):
    q = LIVE['queues'].get(rid)
    if not q or q['state'] != 'waiting':
        return
    msg = {'tutorRequestId': rid, 'type': 'responderFail'}
    if teacher:
        q['responder'] = {'id': 'RS%d' % next(SEQ), 'teacher': teacher}
        msg.update(type='responder', tutorResponderId=q['responder']['id'], teacherUsername=teacher)
    PEERS['service'].message(bare(q['student']), '<server xmlns="http://www.velnovo.com#server_message">%s</server>'
                             % escape(json.dumps(msg)))


def accept(rid, teacher):
    q = LIVE['queues'].get(rid)
    if not q or q['state'] != 'waiting':
        return
    q['state'] = 'accepted'
    n = next(SEQ)
    s = LIVE['sessions']['T%06d' % n] = {
        'tutorNumber': 'T%06d' % n, 'room': 'tutor%d@conference.%s' % (n, DOMAIN), 'teacher': teacher, 'queue': rid,
        'student': q['student'], 'studentId': q['studentId'], 'state': 'opening', 'occupants': [], 'received': [],
        'begun': False, 'ended': None, 'time': int(time.time() * 1000)}
    PEERS[teacher].join(s['room'])    # the room is made by this join; Prosody's stand-in config leaves it unlocked


def session_of(room=None, number=None):
    ss = [s for s in LIVE['sessions'].values() if (room is None or s['room'] == room) and (number is None or s['tutorNumber'] == number)]
    return ss[-1] if ss else None


def teacher_stanza(peer, el):
    kind, frm = local(el.tag), el.get('from', '')
    room, _, nick = frm.partition('/')
    s = session_of(room=room)
    if kind == 'presence' and s and s['teacher'] == peer.user:
        gone = el.get('type') == 'unavailable'
        if nick == peer.user:
            if not gone and s['state'] == 'opening':
                s['state'] = 'open'
                q = LIVE['queues'][s['queue']]
                PEERS['service'].tutor(bare(s['student']), 'teacher_accept', tutor_request_id=s['queue'], room_jid=room,
                                       tutor_number=s['tutorNumber'], time=s['time'], yy_student_id=q['studentId'] or 1,
                                       linkin_ip='%s:110' % server.IP, balance_tutoring_minute=minutes(s['student']),
                                       teacher_username=peer.user)
            return
        if gone:
            s['occupants'] = [o for o in s['occupants'] if o != nick]
        elif nick not in s['occupants']:
            s['occupants'].append(nick)
            if not s['begun'] and not s['ended']:
                s['begun'] = True
                PEERS['service'].tutor(bare(s['student']), 'begin_tutor')
                uid = int(s['studentId'] or 1)
                CALLS[uid] = (0, int(TEACHERS[peer.user]['user']['id']), uid, int(s['tutorNumber'][1:]))
                ring(uid)
    elif kind == 'message' and el.get('type') == 'groupchat' and s and nick != peer.user:
        for c in el:
            if local(c.tag) in ('slide', 'path'):
                s['received'].append(dict(c.attrib, kind=local(c.tag), text=(c.text or '').strip(),
                                          **{local(x.tag): x.text for x in c}))
    elif kind == 'message' and el.get('type') == 'chat':
        cmd = el.find('{%scommand}command' % NS)     # the teacher's app reads the command in its namespace only
        if cmd is not None and cmd.get('type') == 'responder':
            rid = cmd.findtext('{%scommand}tutorRequestId' % NS)
            q = LIVE['queues'].get(rid)
            if q and q['responder'] and q['responder']['teacher'] == peer.user and LIVE['mode']['accept']:
                q['teacher'] = peer.user
                accept(rid, peer.user)


def service_stanza(peer, el):
    tutor = el.find('{tutor:iq}tutor')
    if local(el.tag) != 'iq' or el.get('type') != 'set' or tutor is None:
        return
    fields = {f.get('var'): f.findtext('{jabber:x:data}value') for f in tutor.iter('{jabber:x:data}field')}
    s = session_of(number=fields.get('tutor#tutor_number'))
    if fields.get('ACTION_TYPE') != 'end_tutor' or not s:
        return peer.send('<iq type="error" id="%s" to="%s"><tutor xmlns="tutor:iq"/><error type="cancel">'
                         '<item-not-found xmlns="urn:ietf:params:xml:ns:xmpp-stanzas"/></error></iq>' % (el.get('id'), el.get('from')))
    peer.send('<iq type="result" id="%s" to="%s"><tutor xmlns="tutor:iq"/></iq>' % (el.get('id'), el.get('from')))
    end(s, 'student')


def on_stanza(peer, el):
    with server.LOCK:
        (service_stanza if peer.user == 'service' else teacher_stanza)(peer, el)


def end(s, by):
    if not s['ended']:
        s['ended'] = by
        CALLS.pop(int(s['studentId'] or 1), None)
        PEERS[s['teacher']].leave(s['room'])


def minutes(student):
    """The tutoring minutes the pupil has: the balance at the tutoring price a minute, plus the live packages' minutes."""
    import routes_money
    u = routes_money.wallet(STATE['users'][student])
    return int(u['points'] // float(DATA['prices']['tutoringPrice'])) + \
        sum(p['availableTutoringQuantity'] for p in u['subscriptions'] if not routes_money.status(p))


# --- the IM proxy of the voice engines ---------------------------------------------------------------------
ENGINES, CALLS = {}, {}    # uid: the logged-in engine's connection; uid: the call waiting for that engine


def ring(uid):
    if uid in CALLS and uid in ENGINES:
        try:
            ENGINES[uid].sendall(('call %d %d %d %d\n' % CALLS.pop(uid)).encode())
        except OSError:
            ENGINES.pop(uid, None)


def engine(conn):
    with conn:
        for line in conn.makefile('r'):
            w = line.split()
            if len(w) == 2 and w[0] == 'register' and w[1].lstrip('-').isdigit():
                with server.LOCK:
                    ENGINES[int(w[1])] = conn
                    conn.sendall(b'login %d 0\n' % int(w[1]))
                    ring(int(w[1]))


def im_proxy():
    srv = socket.create_server((server.IP, 110))
    while True:
        threading.Thread(target=engine, args=(srv.accept()[0],), daemon=True).start()


threading.Thread(target=im_proxy, daemon=True, name='im-proxy').start()
PW = secrets.token_hex(12)
PEERS = {}
for name in ['service'] + list(TEACHERS):
    xmpp_account(name, PW)
    PEERS[name] = Peer(name, PW, on_stanza)
    PEERS[name].start()
ASK = question_hook()


# --- control for tests and runs --------------------------------------------------------------------------
def current(req):
    return session_of(number=req.params.get('tutorNumber')) or fail(404, 'no session')


@route('POST', '/_test/live/mode')
def set_mode(req):
    for k in LIVE['mode']:
        if k in req.params:
            LIVE['mode'][k] = req.params[k] in ('1', 'true')
    return ok(mode=LIVE['mode'])


def waiting(req):
    qs = [q for q in LIVE['queues'].values() if q['state'] == 'waiting' and req.params.get('tutorRequestId') in (None, q['id'])]
    return qs[-1] if qs else fail(404, 'no waiting queue')


@route('POST', '/_test/live/accept')
def teacher_accept(req):
    q = waiting(req)
    q['teacher'] = req.params.get('teacher') or q['teacher'] or next(iter(TEACHERS))
    accept(q['id'], q['teacher'])
    return ok()


@route('POST', '/_test/live/respond')
def service_respond(req):
    q = waiting(req)
    respond(q['id'], req.params.get('teacher') or next(n for n in TEACHERS if n != q['teacher']))
    return ok()


@route('POST', '/_test/live/slide')
def teacher_slide(req):
    s, p = current(req), req.params
    url = '<url>%s</url>' % escape(p['url']) if p.get('url') else ''
    PEERS[s['teacher']].message(s['room'], '<body>X</body><slide xmlns="%sslide" action="create" type="%s" page-id="%s">'
                                '<width>%s</width><height>%s</height>%s</slide>' % (NS, escape(p.get('type', 'whiteboard')),
                                escape(p['pageId']), int(p.get('width', 720)), int(p.get('height', 960)), url), 'groupchat')
    return ok()


@route('POST', '/_test/live/path')
def teacher_path(req):
    """A stroke: points "x,y;x,y;..." on a bitmapW x bitmapH page, sent as Base64 of big-endian floats."""
    s, p = current(req), req.params
    pts = [float(v) for xy in p['points'].split(';') for v in xy.split(',')]
    data = base64.b64encode(struct.pack('>%df' % (2 + len(pts)), float(p.get('w', 720)), float(p.get('h', 960)), *pts)).decode()
    PEERS[s['teacher']].message(s['room'], '<path xmlns="%spath" stroke-width="%d" stroke="%s" id="%s" page-id="%s">%s</path>'
                                % (NS, int(p.get('width', 3)), escape(p.get('color', '#ff0000')), escape(p.get('id', 't1')),
                                   escape(p['pageId']), data), 'groupchat')
    return ok()


@route('POST', '/_test/live/leave')
def teacher_leave(req):
    s = current(req)
    PEERS[s['teacher']].leave(s['room'])
    return ok()


@route('POST', '/_test/live/join')
def teacher_join(req):
    s = current(req)
    PEERS[s['teacher']].join(s['room'])
    return ok()


@route('POST', '/_test/live/end')
def teacher_end(req):
    s = current(req)
    PEERS['service'].tutor(bare(s['student']), 'end_tutor', tutor_number=s['tutorNumber'])
    end(s, 'teacher')
    return ok()


@route('GET', '/_test/live/state')
def live_state(req):
    return ok(queues=list(LIVE['queues'].values()), sessions=list(LIVE['sessions'].values()), mode=LIVE['mode'])
