"""Messages area of the backend stand-in: a user's system and Q&A messages (paged, mark read, delete) and
their unread counts. Each user's box starts from DATA['messages'] (pushTime = now - agoMinutes);
add_message() lets other route modules post a new one (e.g. when a teacher answers). Also the help
page that the 使用帮助 message opens (GET /help), and the teacher's side of an answer, which can't be
had: test-only POST /_test/answer (questionNumber, content, teacherId) answers a question in the
shared STATE['questions'] and gives its asker the Q&A message."""
import copy, itertools, time
from server import route, ok, fail, need_user, DATA, STATE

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


@route('GET', '/help')
def help_page(req):
    return 200, ('<html><head><meta charset="utf-8"><title>使用帮助</title></head><body><h3>如何向老师提问</h3>'
                 '<p>在提问页拍下题目或从相册选择照片，写下或说出你的问题，选好年级和科目。</p>'
                 '<p>选“在线答疑”会连线一位老师，在白板上边讲边画；选“离线答疑”，老师解答后会在消息的“答疑”里通知你。</p>'
                 '</body></html>').encode('utf-8'), 'text/html;charset=UTF-8'


@route('POST', '/_test/answer')
def teacher_answers(req):
    p = req.params
    q = STATE['questions'].get(p.get('questionNumber')) or fail(404, '问题不存在')
    t = next((t for t in DATA['teachers'] if t['id'] == (p.get('teacherId') or q.get('teacherId') or '1')), None) or fail(404, '老师不存在')
    q['answers'].append(dict(answerNumber='AM%d' % next(SEQ), teacher=t['id'], content=p.get('content', ''), photo='',
                             answerTime=int(time.time() * 1000), likes=set(), viewed=False))
    q['status'] = 5
    if q['student'] in STATE['users']:
        add_message(STATE['users'][q['student']], 'qa', content='%s老师回答了你的问题' % t['user']['firstName'],
                    questionNumber=q['questionNumber'], teacherName=t['user']['firstName'] + '老师', portraitUrl=t['user']['portraitUrl'])
    return ok()
