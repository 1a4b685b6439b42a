"""Messages area of the backend stand-in: a user's system and Q&A messages (paged, mark read, delete) and
their unread counts. Each user's box starts from DATA['messages'] (pushTime = now - agoMinutes);
add_message() lets other route modules post a new one (e.g. when a teacher answers)."""
import copy, itertools, time
from server import route, ok, fail, need_user, DATA

SEQ = itertools.count(1)
KINDS = ('system', 'qa')


def box(u):
    if 'messages' not in u:
        u['messages'] = {k: [] for k in KINDS}
        for k in KINDS:
            for m in DATA['messages'][k]:
                add_message(u, k, **{f: v for f, v in m.items() if f != 'agoMinutes'},
                            pushTime=int(time.time() * 1000) - m.get('agoMinutes', 0) * 60000)
    return u['messages']


def add_message(u, kind, **fields):
    m = dict(copy.deepcopy(fields), id='%s%d' % (kind[0], next(SEQ)), viewed=False)
    m.setdefault('pushTime', int(time.time() * 1000))
    box(u)[kind].insert(0, m)
    return m


def find(u, kind, mid):
    if kind not in KINDS:
        fail(404, '没有这类消息')
    return next((m for m in box(u)[kind] if m['id'] == mid), None) or fail(404, '消息不存在')


@route('GET', '/user/messages/{kind}')
def messages(req, kind):
    u = need_user(req)
    if kind not in KINDS:
        fail(404, '没有这类消息')
    rows = sorted(box(u)[kind], key=lambda m: -m['pushTime'])
    n, p = int(req.params.get('rows') or 10), int(req.params.get('page') or 1)
    return ok(data={'total': len(rows), 'rows': rows[(p - 1) * n: p * n]})


@route('PUT', '/user/messages/{kind}/{mid}')
def read(req, kind, mid):
    find(need_user(req), kind, mid)['viewed'] = True
    return ok()


@route('DELETE', '/user/messages/{kind}/{mid}')
def delete(req, kind, mid):
    u = need_user(req)
    box(u)[kind].remove(find(u, kind, mid))
    return ok()


@route('GET', '/user/messages/unread/count')
def unread(req):
    b = box(need_user(req))
    return ok(data={'unreadSystemMessageCount': sum(not m['viewed'] for m in b['system']),
                    'unreadQAMessageCount': sum(not m['viewed'] for m in b['qa'])})
