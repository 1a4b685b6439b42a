"""Ask area of the backend stand-in: asking a question, the recommended questions, teachers to pick,
answer prices and the video QR codes (files are uploaded to routes_account's /oss/ object store).
Questions live in STATE['questions'], the records routes_qt describes; the recommendation list shows
them in QuestionRecommendParser's shape."""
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


STATE.setdefault('questions', {})
SEQ = itertools.count(1)


def row(q, me):
    """A question record (routes_qt's shape, shared by the areas) as QuestionRecommendParser reads it."""
    g, s = grade_subject(q['grade'], q['subject'])
    asker = STATE['users'].get(q['student'], {})
    best = next((a for a in q['answers'] if a.get('accepted')), None)
    r = {'id': q['questionNumber'], 'questionNumber': q['questionNumber'], 'likeCount': len(q['likes']),
         'liked': me in q['likes'], 'questionStatus': {'name': '已解答' if q['status'] == 5 else '待解答'},
         'content': q.get('content') or '', 'thumbnail': (q['photos'] or [''])[0], 'photos': q['photos'],
         'submittedTime': q['submittedTime'], 'lastAnsweredTime': max([a['answerTime'] for a in q['answers']] or [0]),
         'student': {'user': {'username': q['student'], 'portraitUrl': asker.get('portraitUrl') or IMG + q['student'] + '.png'}},
         'grade': g, 'subject': s, 'answerType': {'name': q['answerType']}, 'tutorRequestId': q['questionNumber']}
    teacher = best and next((t for t in DATA['teachers'] if t['id'] == best['teacher']), None)
    if teacher:
        r['acceptAnswer'] = {'teacher': {'user': {'username': teacher['user']['username']}}}
    return r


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
    grade_subject(p.get('grade'), p.get('subject'))
    n = 'Q%06d' % next(SEQ)
    while n in STATE['questions']:
        n = 'Q%06d' % next(SEQ)
    STATE['questions'][n] = {'questionNumber': n, 'student': user['username'], 'grade': p.get('grade'),
                             'subject': p.get('subject'), 'content': p.get('content') or '', 'photos': photos,
                             'sound': p.get('questionSoundRecord') or '',
                             'soundSeconds': str(int(float(p.get('questionSoundSeconds') or 0))), 'answerType': atype,
                             'status': 1, 'submittedTime': int(time.time() * 1000), 'likes': set(), 'answers': [],
                             'comments': [], 'teacherId': p.get('teacherId')}
    return ok(tutorRequestId=n, questionNumber=n)


@route('GET', '/question/recommendation')
def recommended(req):
    g, s = req.params.get('grade'), req.params.get('subject')
    try:
        me = need_user(req)['username']
    except Exception:
        me = None
    qs = sorted(STATE['questions'].values(), key=lambda q: -q['submittedTime'])
    return ok(data=page([row(q, me) for q in qs if g in (None, q['grade']) and s in (None, q['subject'])], req))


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
