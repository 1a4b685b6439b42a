"""Ask area of the backend stand-in: the object store that component.oss uploads to, asking a
question, the recommended questions, teachers to pick, answer prices and the video QR codes.
Questions live in STATE['questions'] (newest first), each a row in QuestionRecommendParser's shape
plus the fields it was asked with; other route modules read the same list."""
import itertools, time
from server import route, ok, fail, need_user, DATA, STATE

QUESTIONS = STATE.setdefault('questions', [dict(q) for q in DATA.get('questions', [])])
OBJECTS = STATE.setdefault('oss', {})       # object key -> (bytes, content type)
SEQ = itertools.count(len(QUESTIONS) + 1)


def page(rows, req):
    rows_n, page_n = int(req.params.get('rows') or 10), int(req.params.get('page') or 1)
    return {'total': len(rows), 'rows': rows[(page_n - 1) * rows_n: page_n * rows_n]}


def find_type(gtype, stype):
    """(grade, subject) dicts {id, name, type} of the starting grades for these type keys."""
    for g in DATA.get('grades', []):
        if g.get('type') == gtype:
            for s in g.get('subjects', []):
                if s.get('type') == stype:
                    return ({k: g.get(k) for k in ('id', 'name', 'type')}, dict(s))
    fail(400, '年级或科目不存在')


@route('PUT', '/oss/{key*}')
def oss_put(req, key):
    if not req.body:
        fail(400, 'empty object')
    OBJECTS[key] = (req.body, req.headers.get('Content-Type') or 'application/octet-stream')
    return ok(key=key, url='%s/oss/%s' % (req.base_url(), key))


@route('GET', '/oss/{key*}')
def oss_get(req, key):
    if key not in OBJECTS:
        fail(404, 'no such object')
    return (200,) + OBJECTS[key]


@route('POST', '/question')
def ask(req):
    user = need_user(req)
    p = req.params
    grade, subject = find_type(p.get('grade'), p.get('subject'))
    photos = [u for u in [p.get('questionPhoto'), p.get('questionPhoto2'), p.get('thumbnail'), p.get('tutoringPhoto')]
              + (p.get('questionPhotos') or '').split(',') if u]
    atype = p.get('answerType') or 'OFFLINE'
    if atype not in ('OFFLINE', 'QUEUE_TUTOR'):
        fail(400, 'answerType 不正确')
    if not photos and not p.get('content') and not p.get('questionSoundRecord'):
        fail(400, '问题内容不能为空')
    n = next(SEQ)
    now = int(time.time() * 1000)
    q = {'id': str(n), 'questionNumber': 'Q%06d' % n, 'likeCount': 0, 'liked': False,
         'questionStatus': {'name': '待解答'}, 'content': p.get('content', ''),
         'thumbnail': photos[0] if photos else '', 'photos': photos,
         'soundRecord': p.get('questionSoundRecord'), 'soundSeconds': int(float(p.get('questionSoundSeconds') or 0)),
         'submittedTime': now, 'lastAnsweredTime': 0,
         'student': {'user': {'username': user.get('username'), 'portraitUrl': user.get('portraitUrl', '')}},
         'grade': grade, 'subject': subject, 'answerType': {'name': atype},
         'teacherId': p.get('teacherId'), 'tutorRequestId': 'R%06d' % n}
    QUESTIONS.insert(0, q)
    return ok(tutorRequestId=q['tutorRequestId'], questionNumber=q['questionNumber'])


@route('GET', '/question/recommendation')
def recommended(req):
    g, s = req.params.get('grade'), req.params.get('subject')
    rows = [q for q in QUESTIONS if (not g or q['grade'].get('type') == g) and (not s or q['subject'].get('type') == s)]
    return ok(data=page(rows, req))


@route('GET', '/tutor/teachers/recommendation')
def teachers(req):
    s = req.params.get('subject')
    rows = [t for t in DATA.get('teachers', []) if not s or s in (t.get('subjectTypes') or [s])]
    if 'rows' in req.params or 'page' in req.params:
        return ok(data=page(rows, req))
    return ok(data=rows)


@route('GET', '/m/price/json')
def prices(req):
    p = DATA.get('prices', {})
    return ok(data={'tutoringPrice': p.get('tutoringPrice'), 'questionPrice': p.get('questionPrice')})


@route('GET', '/Weixin/ClassUrl/shandong/id/{vid}/type/json')
def video_qr(req, vid):
    v = next((v for v in DATA.get('videos', []) if str(v.get('id')) == vid), None)
    return ok(ccid=v.get('ccid', '') if v else '')
