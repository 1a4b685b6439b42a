"""Backend stand-in, questions and teachers area: a question with its answers, comments and likes,
best answer, follow-ups, complaints, marks read; my questions and sessions by type; teacher lists
(online / followed / recent), search, profile, statistics, follows, the to-rate list and ratings.

Questions live in STATE['questions'] (number -> record; other areas may add records of this shape):
  {questionNumber, student (user name), grade, subject (type keys), content, photos [urls], sound,
   soundSeconds, answerType (OFFLINE | QUEUE_TUTOR | ...), status (value, see STATUS), submittedTime,
   likes {user names}, rejectReason, answers [{answerNumber, teacher (teacher id), content, photo,
   answerTime, tutorTime, accepted, viewed, ranked, likes, complaint {reason, confirmed?, remark}}],
   comments [{id, username, content, replyTo, commentTime, likes}]}
A real-time session is a QUEUE_TUTOR question; its tutor number is its answer's answerNumber.
Bodies of /follow, /tutor/rank and /answer/complaint: the text `true` means "already so" (nothing
done), as the screens read them with Boolean.parseBoolean; a done request answers {"status":200}.
Starting data: data.json "questions" and "teacherRatings" (teacher id -> [[rank1..rank4], ...]);
the asker of the seeded questions, data.json "qtStudent", gets an account (log in with it);
data.json "qtTeachers" join the teachers (server.py, on load, before any route module reads them).
"""
import copy, time
from server import route, ok, fail, need_user, DATA, STATE
from routes_account import hash_pw

STATUS = {1: '待解答', 2: '解答中', 4: '无效', 5: '已解答'}
LEVELS = {'Primary': '小学', 'Junior': '初中', 'High': '高中'}
STATE.setdefault('questions', {})


def seed():
    for q in copy.deepcopy(DATA.get('questions', [])):
        for o in [q] + q['answers'] + q['comments']:
            o['likes'] = set(o.get('likes', []))
        STATE['questions'][q['questionNumber']] = q
    STATE.update(follows={}, ratings={k: [list(map(float, r)) for r in v] for k, v in DATA.get('teacherRatings', {}).items()},
                 qt_ids=[1000])


seed()
s = DATA.get('qtStudent')
if s and s['username'] not in STATE['users']:
    STATE['users'][s['username']] = dict(username=s['username'], pw=hash_pw(s['password']), phoneNumber=s['username'], id='9001',
                                         studentId='8001', nickName=s['nickName'], firstName='', portraitUrl=s['portraitUrl'],
                                         birthday=None, email='', grade=s['grade'], address='', invitedBy='', devices={}, created=0)


def now():
    return int(time.time() * 1000)


def new_id(prefix):
    STATE['qt_ids'][0] += 1
    return '%s%d' % (prefix, STATE['qt_ids'][0])


def me(req):
    """The caller, or None when there is no live token (public screens)."""
    try:
        return need_user(req)['username']
    except Exception:
        return None


def page(items, req):
    rows, pg = int(req.params.get('rows') or 10), int(req.params.get('page') or 1)
    return ok(data={'total': len(items), 'rows': items[(pg - 1) * rows:pg * rows]})


def flag(req, name):
    return req.params.get(name, '').lower() == 'true'


def teacher(tid):
    return next((t for t in DATA['teachers'] if t['id'] == str(tid)), None)


def person(name):
    """The user part of a student or teacher by user name."""
    u = STATE['users'].get(name)
    if u:
        return {'username': name, 'portraitUrl': u['portraitUrl'], 'userLabelName': u['nickName'] or name, 'firstName': u['firstName']}
    t = next((t for t in DATA['teachers'] if t['user']['username'] == name), None)
    return dict(t['user'], username=name) if t else {'username': name, 'portraitUrl': '', 'userLabelName': name, 'firstName': ''}


def grade_json(gtype, stype):
    g = next((g for g in DATA['grades'] if g['type'] == gtype), {'name': '', 'subjects': []})
    sub = next((x for x in g['subjects'] if x['type'] == stype), None) or \
        next((x for g2 in DATA['grades'] for x in g2['subjects'] if x['type'] == stype), {'name': stype or ''})
    level = next((v for k, v in LEVELS.items() if (gtype or '').startswith(k)), g['name'])
    return {'name': g['name'], 'type': gtype or '', 'schoolLevel': {'name': level}}, {'name': sub['name'], 'type': stype or ''}


def question(num):
    return STATE['questions'].get(num) or fail(404, '问题不存在')


def answer(num):
    for q in STATE['questions'].values():
        for a in q['answers']:
            if a['answerNumber'] == num:
                return q, a
    fail(404, '回答不存在')


def teacher_user(tid):
    t = teacher(tid) or {'user': {'username': '', 'portraitUrl': '', 'userLabelName': '', 'firstName': ''}}
    return {'id': int(tid) if str(tid).isdigit() else tid, 'user': t['user']}


def answer_json(a, user):
    d = {'answerNumber': a['answerNumber'], 'content': a['content'], 'thumbnail': a.get('photo', ''), 'answerPhoto': a.get('photo', ''),
         'likeCount': len(a['likes']), 'liked': user in a['likes'], 'accepted': a.get('accepted', False),
         'answerTime': a['answerTime'], 'teacher': teacher_user(a['teacher']), 'viewed': a.get('viewed', False),
         'ranked': a.get('ranked', False), 'tutorTime': a.get('tutorTime', 0), 'initialTime': a['answerTime'],
         'startTime': a['answerTime'] - a.get('tutorTime', 0), 'endTime': a['answerTime'], 'complained': bool(a.get('complaint'))}
    c = a.get('complaint')
    if c:
        d.update(complaintReason=c['reason'], complaintConfirmRemark=c.get('remark', ''))
        if 'confirmed' in c:
            d['complaintConfirmed'] = c['confirmed']
    return d


def question_json(q, user, detail):
    g, s = grade_json(q['grade'], q['subject'])
    p = q.get('photos', [])
    d = {'questionNumber': q['questionNumber'], 'id': q['questionNumber'], 'content': q['content'], 'likeCount': len(q['likes']),
         'liked': user in q['likes'], 'questionStatus': {'name': STATUS.get(q['status'], ''), 'value': q['status']},
         'thumbnail': p[0] if p else '', 'submittedTime': q['submittedTime'], 'student': {'user': person(q['student'])},
         'grade': g, 'subject': s, 'answerType': {'name': q['answerType']}, 'questionSoundRecord': q.get('sound', ''),
         'questionSoundSeconds': q.get('soundSeconds', ''),
         'lastAnsweredTime': max([a['answerTime'] for a in q['answers']] or [0])}
    for i, url in enumerate(p[:3]):   # the detail reads questionPhoto/2/3, the lists questionPhoto/1/2
        d[('questionPhoto', 'questionPhoto2', 'questionPhoto3')[i] if detail else ('questionPhoto', 'questionPhoto1', 'questionPhoto2')[i]] = url
    if detail:
        d['answers'] = [answer_json(a, user) for a in q['answers']]
        if q['status'] == 4:
            d['rejectReasonType'] = {'longMessage': q.get('rejectReason', '')}
    best = next((a for a in q['answers'] if a.get('accepted')), None) or (q['answers'][0] if q['answers'] and q['answerType'] in ('OFFLINE', 'QUEUE_TUTOR') else None)
    if best:
        d['acceptAnswer'] = answer_json(best, user)
    return d


def comment_json(c, user):
    return {'id': c['id'], 'content': c['content'], 'replyTo': c.get('replyTo', ''), 'commentTime': c['commentTime'],
            'likeCount': len(c['likes']), 'liked': user in c['likes'], 'user': person(c['username'])}


def newest(qs):
    return sorted(qs, key=lambda q: -q['submittedTime'])


# ---- questions, answers, comments

@route('POST', '/_test/qt/reset')
def reset(req):
    """Test-only: the seeded questions, follows and ratings as at start."""
    seed()
    return ok()


@route('GET', '/question/recommendation')
def recommendation(req):
    user, g, s = me(req), req.params.get('grade'), req.params.get('subject')   # the home list's filter (type keys)
    return page([question_json(q, user, False) for q in newest(STATE['questions'].values()) if q['status'] == 5 and q['answerType'] != 'QUEUE_TUTOR'
                 and g in (None, q['grade']) and s in (None, q['subject'])], req)


@route('GET', '/questions')
def my_questions(req):
    user = need_user(req)['username']
    qs = [q for q in newest(STATE['questions'].values()) if q['student'] == user]
    if req.params.get('answerType'):
        qs = [q for q in qs if q['answerType'] == req.params['answerType']]
    if req.params.get('resolved'):
        qs = [q for q in qs if (q['status'] == 5) == flag(req, 'resolved')]
    return page([question_json(q, user, False) for q in qs], req)


@route('GET', '/question/{num}')
def question_detail(req, num):
    return ok(data=question_json(question(num), me(req), True))


@route('GET', '/voice/{name}')
def voice_clip(req, name):
    """A seeded question's voice clip (its "sound" URL), made here as AMR-NB audio of its stated length:
    the AMR file header, then one NO_DATA frame (silence, 20 ms) after another."""
    q = next((q for q in STATE['questions'].values() if q.get('sound', '').endswith('/voice/' + name)), None) or fail(404, '文件不存在')
    return 200, b'#!AMR\n' + b'\x7c' * (int(q['soundSeconds']) * 50), 'audio/amr'


@route('POST', '/question/like')
def like_question(req):
    q = question(req.params.get('questionNumber'))
    (q['likes'].add if flag(req, 'like') else q['likes'].discard)(need_user(req)['username'])
    return ok(data=True)


@route('POST', '/answer/like')
def like_or_accept_answer(req):
    """With `like`: like or unlike. Without it (the asker's "accept as best"): the best answer."""
    user = need_user(req)['username']
    q, a = answer(req.params.get('answerNumber'))
    if 'like' in req.params:
        (a['likes'].add if flag(req, 'like') else a['likes'].discard)(user)
        return ok(data=True)
    if q['student'] != user:
        fail(403, '只有提问者可以采纳答案')
    if any(x.get('accepted') for x in q['answers']):
        fail(400, '已经采纳过最佳答案')
    a['accepted'], q['status'] = True, 5
    return ok(data=True)


@route('POST', '/comment/like')
def like_comment(req):
    user = need_user(req)['username']
    c = next((c for q in STATE['questions'].values() for c in q['comments'] if c['id'] == req.params.get('commentId')), None) or fail(404, '评论不存在')
    (c['likes'].add if flag(req, 'like') else c['likes'].discard)(user)
    return ok(data=True)


@route('GET', '/question/{num}/comment')
def comments(req, num):
    cs = [comment_json(c, me(req)) for c in question(num)['comments']]
    return page(cs, req) if req.params.get('rows') else ok(data={'total': len(cs), 'rows': cs})


@route('POST', '/question/{num}/comment')
def add_comment(req, num):
    user = need_user(req)['username']
    content = req.params.get('content', '').strip() or fail(400, '请输入内容')
    c = {'id': new_id('C'), 'username': user, 'content': content, 'replyTo': req.params.get('replyTo', ''), 'commentTime': now(), 'likes': set()}
    question(num)['comments'].append(c)
    return ok(data=c['id'])


@route('PUT', '/answer/markread')
def mark_read(req):
    q, a = answer(req.params.get('answerNumber'))
    if q['student'] != need_user(req)['username']:
        fail(403, '不是你的问题')
    a['viewed'] = req.params.get('viewed', 'true').lower() == 'true'
    return ok(data=True)


@route('POST', '/answer/complaint')
def complain(req):
    q, a = answer(req.params.get('answerNumber'))
    if q['student'] != need_user(req)['username']:
        fail(403, '不是你的问题')
    reason = req.params.get('complaintReason', '').strip()
    if not 5 <= len(reason) <= 140:
        fail(400, '投诉原因为5~140个字')
    if a.get('complaint'):
        return 200, b'true', 'text/plain'
    a['complaint'] = {'reason': reason}
    return ok()


# ---- teachers

def avg(tid):
    r = STATE['ratings'].get(str(tid))
    return round(sum(sum(x) / 4 for x in r) / len(r), 1) if r else teacher(tid)['avgRanking']


def teacher_json(t, user, detail=False):
    d = {'id': t['id'], 'user': dict(t['user'], userStatus={'presence': {'value': t.get('presence', 4)}}),
         'queueCount': t.get('queueCount', 0), 'schoolName': t['schoolName'], 'teachSubjects': t['teachSubjects'],
         'followed': t['id'] in STATE['follows'].get(user, set()), 'avgRanking': avg(t['id'])}
    if detail:
        for k in ('tutorGoodCount', 'answerGoodCount', 'answeredCount', 'tutorCount', 'recommendedCount',
                  'teachingExperience', 'teachingCharacteristics', 'teachingHonors'):
            d[k] = t.get(k, 0 if k.endswith('Count') else '')
        d['followedCount'] = t.get('followedCount', 0) + sum(t['id'] in f for f in STATE['follows'].values())
    return d


@route('GET', '/teachers')
def online_teachers(req):
    g, s = req.params.get('grade'), req.params.get('subject')
    ts = [t for t in DATA['teachers'] if t.get('presence', 4) < 4 and (not g or g == 'ALL' or g in t.get('grades', []))
          and (not s or s == 'ALL' or s in t.get('subjects', []))]
    return page([teacher_json(t, me(req)) for t in sorted(ts, key=lambda t: t.get('presence', 4))], req)


@route('GET', '/teachers/following')
def following(req):
    user = need_user(req)['username']
    return page([teacher_json(t, user) for t in DATA['teachers'] if t['id'] in STATE['follows'].get(user, set())], req)


@route('GET', '/teachers/recent')
def recent(req):
    user = need_user(req)['username']
    ids = []
    for q in newest(STATE['questions'].values()):
        for a in q['answers']:
            if q['student'] == user and str(a['teacher']) not in ids:
                ids.append(str(a['teacher']))
    return page([teacher_json(teacher(i), user) for i in ids if teacher(i)], req)


@route('GET', '/teachers/search')
def search(req):
    key = req.params.get('keyword', '').strip() or fail(400, '请输入搜索内容')
    names = lambda t: [t['user'].get(k, '') for k in ('firstName', 'nickName', 'userLabelName')] + [t['teachSubjects'], t['schoolName']]
    return ok(data=[teacher_json(t, me(req)) for t in DATA['teachers'] if any(key in n for n in names(t))])


@route('GET', '/teacher/ranking')
def ranking(req):
    tid = req.params.get('teacherId', '')
    t = teacher(tid) or fail(404, '老师不存在')
    r = STATE['ratings'].get(tid, [])
    col = lambda i: str(int(round(sum(x[i] for x in r) / len(r)))) if r else '0'
    order = lambda key, pool: str(1 + sum(key(o) > key(t) for o in pool))
    same = [o for o in DATA['teachers'] if set(o.get('subjects', [])) & set(t.get('subjects', []))]
    return ok(data={'rank1WeeklyAvg': col(0), 'rank2WeeklyAvg': col(1), 'rank3WeeklyAvg': col(2), 'rank4WeeklyAvg': col(3),
                    'allRankWeeklyAvg': int(round(avg(tid))), 'weeklyRanking': order(lambda o: avg(o['id']), DATA['teachers']),
                    'weeklySubjectRanking': order(lambda o: avg(o['id']), same),
                    'lastWeeklySubjectRanking': order(lambda o: o['avgRanking'], same)})


@route('GET', '/teacher/{tid}')
def teacher_detail(req, tid):
    return ok(data=teacher_json(teacher(tid) or fail(404, '老师不存在'), me(req), True))


@route('POST', '/follow')
def follow(req):
    mine = STATE['follows'].setdefault(need_user(req)['username'], set())
    tid = (teacher(req.params.get('teacher_id')) or fail(404, '老师不存在'))['id']
    if flag(req, 'follow') == (tid in mine):
        return 200, b'true', 'text/plain'
    (mine.add if flag(req, 'follow') else mine.discard)(tid)
    return ok()


# ---- sessions to rate

def sessions(user):
    return [(q, a) for q in newest(STATE['questions'].values()) if q['student'] == user and q['answerType'] == 'QUEUE_TUTOR' for a in q['answers']]


@route('GET', '/tutor/rank/todo')
def to_rate(req):
    rows = []
    for q, a in sessions(need_user(req)['username']):
        if not a.get('ranked'):
            u = teacher_user(a['teacher'])['user']
            rows.append({'tutorNumber': a['answerNumber'], 'firstName': u['firstName'] or u['userLabelName'], 'tutorTime': a['answerTime'],
                         'portraitUrl': u['portraitUrl'], 'ranked': False})
    return page(rows, req)


@route('GET', '/tutor/rank/todo/count')
def counts(req):
    user = need_user(req)['username']
    off = [q for q in STATE['questions'].values() if q['student'] == user and q['answerType'] == 'OFFLINE']
    ss = sessions(user)
    return ok(data={'rankTodoCount': str(sum(not a.get('ranked') for q, a in ss)), 'offlineQuestionCount': str(len(off)),
                    'offlineUnreadCount': str(sum(not a.get('viewed') for q in off for a in q['answers'])), 'tutorCount': str(len(ss))})


@route('POST', '/tutor/rank')
def rate(req):
    user = need_user(req)['username']
    a = next((a for q, a in sessions(user) if a['answerNumber'] == req.params.get('tutorNumber')), None) or fail(404, '答疑不存在')
    try:
        ranks = [float(req.params['rank%d' % i]) for i in range(1, 5)]
    except (KeyError, ValueError):
        fail(400, '请评分')
    if not all(0 <= x <= 5 for x in ranks):
        fail(400, '评分为0~5分')
    if a.get('ranked'):
        return 200, b'true', 'text/plain'
    a.update(ranked=True, rank=ranks, rankComment=req.params.get('comment', ''))
    STATE['ratings'].setdefault(str(a['teacher']), []).append(ranks)
    return ok()
