"""Ask area of the backend stand-in: asking a question, the recommended questions, teachers to pick,
answer prices and the video QR codes (files are uploaded to routes_account's /oss/ object store).
Questions live in STATE['questions'] (newest first), each a row in QuestionRecommendParser's shape
plus what it was asked with; other route modules read the same list."""
import itertools, time
from server import route, ok, fail, need_user, DATA, STATE

IMG = 'http://api.tutorapp.example/img/'


def grade_subject(gtype, stype):
    """({name, type} of the grade, {id, name, type} of its subject) for these type keys."""
    for g in DATA['grades']:
        for s in g['subjects'] if g['type'] == gtype else []:
            if s['type'] == stype:
                return {'id': g['id'], 'name': g['name'], 'type': g['type']}, dict(s)
    fail(400, '年级或科目不存在')


def question(n, username, portrait, grade, subject, content, photos, atype, submitted, **extra):
    g, s = grade_subject(grade, subject)
    q = {'id': str(n), 'questionNumber': 'Q%06d' % n, 'likeCount': 0, 'liked': False,
         'questionStatus': {'name': '待解答'}, 'content': content or '', 'thumbnail': photos[0] if photos else '',
         'photos': photos, 'submittedTime': submitted, 'lastAnsweredTime': 0,
         'student': {'user': {'username': username, 'portraitUrl': portrait}},
         'grade': g, 'subject': s, 'answerType': {'name': atype}, 'tutorRequestId': 'R%06d' % n}
    q.update(extra)
    return q


def seed(i, d):
    q = question(i, d['student'], IMG + d['student'] + '.png', d['grade'], d['subject'], d['content'],
                 [IMG + 'q%d.png' % i], 'OFFLINE', d['submitted'], likeCount=d['likes'])
    if d.get('teacher'):
        q.update(questionStatus={'name': '已解答'}, lastAnsweredTime=d['submitted'] + 600000,
                 acceptAnswer={'teacher': {'user': {'username': d['teacher']}}})
    return q


QUESTIONS = STATE.setdefault('questions', [seed(i + 1, d) for i, d in enumerate(DATA.get('questions', []))])
SEQ = itertools.count(len(QUESTIONS) + 1)


def page(rows, req):
    size, n = int(req.params.get('rows') or 10), int(req.params.get('page') or 1)
    return {'total': len(rows), 'rows': rows[(n - 1) * size: n * size]}


@route('POST', '/question')
def ask(req):
    user, p = need_user(req), req.params
    photos = [u for u in [p.get('questionPhoto'), p.get('questionPhoto2'), p.get('thumbnail'), p.get('tutoringPhoto')]
              + (p.get('questionPhotos') or '').split(',') if u]
    atype = p.get('answerType') or 'OFFLINE'
    if atype not in ('OFFLINE', 'QUEUE_TUTOR'):
        fail(400, '答疑类型不正确')
    if not photos and not p.get('content') and not p.get('questionSoundRecord'):
        fail(400, '问题内容不能为空')
    q = question(next(SEQ), user['username'], user.get('portraitUrl') or '', p.get('grade'), p.get('subject'),
                 p.get('content'), photos, atype, int(time.time() * 1000), soundRecord=p.get('questionSoundRecord'),
                 soundSeconds=int(float(p.get('questionSoundSeconds') or 0)), teacherId=p.get('teacherId'))
    QUESTIONS.insert(0, q)
    return ok(tutorRequestId=q['tutorRequestId'], questionNumber=q['questionNumber'])


@route('GET', '/question/recommendation')
def recommended(req):
    g, s = req.params.get('grade'), req.params.get('subject')
    return ok(data=page([q for q in QUESTIONS if g in (None, q['grade']['type']) and s in (None, q['subject']['type'])], req))


def teacher_row(t):
    user = dict(t['user'], userStatus={'presence': {'value': t.get('presence', 0)}})
    return {'id': t['id'], 'user': user, 'queueCount': t.get('queueCount', 0), 'schoolName': t.get('schoolName'),
            'teachSubjects': t.get('teachSubjects'), 'followed': False, 'avgRanking': t.get('avgRanking', 0)}


@route('GET', '/tutor/teachers/recommendation')
def teachers(req):
    g, s = req.params.get('grade'), req.params.get('subject')
    rows = [teacher_row(t) for t in DATA['teachers'] if g in (None, *t.get('grades', [])) and s in (None, *t.get('subjects', []))]
    return ok(data=page(rows, req)) if 'page' in req.params else ok(data=rows)


@route('GET', '/m/price/json')
def prices(req):
    return ok(data={k: DATA['prices'][k] for k in ('tutoringPrice', 'questionPrice')})


@route('GET', '/Weixin/ClassUrl/shandong/id/{vid}/type/json')
def video_qr(req, vid):
    return ok(ccid=next((v['ccid'] for v in DATA['videos'] if v['id'] == vid), ''))
