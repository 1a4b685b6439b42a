"""Ask area of the backend stand-in: asking a question (a record in routes_qt's STATE['questions']
shape), teachers to pick for it, answer prices and the video QR codes. Files are uploaded to
routes_account's /oss/ object store; the recommended and the user's questions are routes_qt's.
Starting data: data.json "askQuestions", answered questions for the home list."""
import itertools, time
from server import route, ok, fail, need_user, DATA, STATE

QUESTIONS = STATE.setdefault('questions', {})
SEQ = itertools.count(1)
for i, d in enumerate(DATA.get('askQuestions', []), 1):
    QUESTIONS['QA%03d' % i] = dict(
        questionNumber='QA%03d' % i, student=d['student'], grade=d['grade'], subject=d['subject'], content=d['content'],
        photos=['http://api.tutorapp.example/img/qa%d.png' % i], answerType='OFFLINE', status=5, submittedTime=d['submitted'],
        likes=set(), comments=[], answers=[dict(answerNumber='AA%03d' % i, teacher=d['teacher'], content=d['answer'], photo='',
                                                answerTime=d['submitted'] + 600000, likes=set(), accepted=True)])


@route('POST', '/question')
def ask(req):
    user, p = need_user(req), req.params
    # a teacher called by name (the teacher tab's 连线): grade, subject and content are optional, the question is asked live
    call = bool(p.get('teacherId')) and p.get('answerType') == 'QUEUE_TUTOR'
    g = next((g for g in DATA['grades'] if g['type'] == p.get('grade')), None)
    if (not g and (p.get('grade') or not call) or (p.get('subject') or not call)
            and p.get('subject') not in [s['type'] for x in ([g] if g else DATA['grades']) for s in x['subjects']]):
        fail(400, '年级或科目不存在')
    photos = [u for u in [p.get('questionPhoto'), p.get('questionPhoto2'), p.get('thumbnail'), p.get('tutoringPhoto')]
              + (p.get('questionPhotos') or '').split(',') if u]
    atype = p.get('answerType') or 'OFFLINE'
    if atype not in ('OFFLINE', 'QUEUE_TUTOR'):
        fail(400, '答疑类型不正确')
    if not photos and not p.get('content') and not p.get('questionSoundRecord') and not call:
        fail(400, '问题内容不能为空')
    n = next(SEQ)
    num = 'QS%04d' % n
    QUESTIONS[num] = dict(questionNumber=num, student=user['username'], grade=p.get('grade'), subject=p.get('subject'),
                          content=p.get('content', ''), photos=photos, sound=p.get('questionSoundRecord', ''),
                          soundSeconds=int(float(p.get('questionSoundSeconds') or 0)), answerType=atype, status=1,
                          submittedTime=int(time.time() * 1000), likes=set(), answers=[], comments=[], teacherId=p.get('teacherId'))
    return ok(tutorRequestId='R%04d' % n, questionNumber=num)


def page(rows, req):
    size, n = int(req.params.get('rows') or 10), int(req.params.get('page') or 1)
    return {'total': len(rows), 'rows': rows[(n - 1) * size: n * size]}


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
