"""Backend stand-in, courses area: subjects of a grade, a subject's videos, knowledge-point search,
recommended videos, video comments (list, add), a video's recommended question, and the CC video
service's files (/ccvideo/{ccid}: a tiny generated video per ccid, sent in parts at a limited rate
like a video CDN; a Range request gets the rest, 206). Videos are DATA['videos'] plus this area's DATA['courseVideos'];
starting comments DATA['videoComments'], questions DATA['videoQuestions'].

Shapes as the app reads them: subjects {"data":[{"name"}]}; videos {"video":[...]}; search and
recommendations {"code":200,"video":[...]}, HTTP 403 when there are none; comments {"code":0,
"count":"N","data":[...]} 5 a page, newest first; add answers {"code":201,"commentId":N}.
"""
import json, re, time
from server import route, fail, DATA, STATE

VIDEOS = DATA['videos'] + DATA.get('courseVideos', [])
STATE['videoComments'] = [dict(c) for c in DATA.get('videoComments', [])]
SEARCH_PS, COMMENT_PS, RATE = 4, 5, 256 * 1024


def video_json(v):
    return {k: v[k] for k in ('id', 'videoname', 'tcname', 'ccid', 'imageurl', 'type', 'subject')}


def none(message='没有数据'):
    return 403, {'status': 403, 'message': message}


def grade_subjects(grade):
    g = next((g for g in DATA['grades'] if g['id'] == grade), None)
    return [s['name'] for s in g['subjects']] if g else []


@route('GET', '/Classes/subject/{uid}/{grade}')
def subjects(req, uid, grade):
    return {'data': [{'name': n} for n in grade_subjects(grade)]}


@route('GET', '/Classes/Sixvideo/{uid}/{grade}/{subject}')
def six_videos(req, uid, grade, subject):
    return {'video': [video_json(v) for v in VIDEOS if v['grade'] == grade and v['subject'] == subject][:6]}


@route('GET', '/Classes/search/{grade}/{subject}/{term}/{page}')
def search(req, grade, subject, term, page):
    hits = [v for v in VIDEOS if v['grade'] == grade and v['subject'] == subject and term.strip().lower() in v['videoname'].lower()]
    p = int(page) if page.isdigit() and int(page) > 0 else 1
    rows = hits[(p - 1) * SEARCH_PS:p * SEARCH_PS]
    return {'code': 200, 'video': [video_json(v) for v in rows]} if rows else none()


@route('GET', '/Classes/onesixvideo/{vid}')
def recommend(req, vid):
    v = next((v for v in VIDEOS if v['id'] == vid), None)
    if not v:
        return none()
    same = [o for o in VIDEOS if o['id'] != vid and o['grade'] == v['grade']]
    same.sort(key=lambda o: o['subject'] != v['subject'])
    return {'code': 200, 'video': [video_json(o) for o in same[:6]]}


@route('GET', '/Comments/getComments/{vid}/{page}')
def comments(req, vid, page):
    rows = sorted((c for c in STATE['videoComments'] if c['vid'] == vid), key=lambda c: -int(c['id']))
    p = int(page) if page.isdigit() and int(page) > 0 else 1
    return {'code': 0, 'count': str(len(rows)), 'data': rows[(p - 1) * COMMENT_PS:p * COMMENT_PS]}


@route('POST', '/Comments/Comment_add')
def comment_add(req):
    try:
        p = json.loads(req.body.decode('utf-8'))
    except ValueError:
        fail(400, '请求格式错误')
    content = str(p.get('content') or '').strip()
    if not content:
        fail(400, '评论内容不能为空')
    if len(content) > 2000:
        fail(400, '评论内容过长')
    if not any(v['id'] == p.get('vid') for v in VIDEOS):
        fail(404, '视频不存在')
    uid = str(p.get('uid') or '')
    u = next((u for u in STATE['users'].values() if u['studentId'] == uid), None)
    cid = max([int(c['id']) for c in STATE['videoComments']] + [0]) + 1
    STATE['videoComments'].append({'id': str(cid), 'vid': p['vid'], 'uid': uid, 'content': content, 'ctime': str(int(time.time())),
                                   'userName': u and (u['firstName'] or u['nickName'] or u['username']) or '游客',
                                   'faceImg': u and u['portraitUrl'] or ''})
    return 201, {'code': 201, 'commentId': cid}


@route('GET', '/Video/getVideo/{item}')
def video_question(req, item):
    q = DATA.get('videoQuestions', {}).get(item)
    return {'video': {'question': q}} if q else (404, {'status': 404, 'message': '题目不存在'})


def video_file(ccid):
    """A tiny MP4 (ftyp box, then an mdat box of bytes that follow from the ccid), 512 KB."""
    size, seed = 512 * 1024, ccid.encode()
    head = b'\x00\x00\x00\x18ftypmp42\x00\x00\x00\x00mp42isom' + (size - 24).to_bytes(4, 'big') + b'mdat'
    body = (seed * (size // len(seed) + 1))[:size - len(head)]
    return head + body


@route('GET', '/ccvideo/{ccid}')
def cc_video(req, ccid):
    if not any(v['ccid'] == ccid for v in VIDEOS):
        return 404, {'status': 404, 'message': '视频不存在'}
    data = video_file(ccid)
    m = re.match(r'bytes=(\d+)-', req.headers.get('Range') or '')
    start = min(int(m.group(1)), len(data)) if m else 0
    headers = {'Content-Length': str(len(data) - start)}
    if m:
        headers['Content-Range'] = 'bytes %d-%d/%d' % (start, len(data) - 1, len(data))
    return (206 if m else 200), parts(data[start:]), 'video/mp4', headers


def parts(data, size=16 * 1024):
    """The body part by part at the limited rate (the reply sends each part as it comes)."""
    for i in range(0, len(data), size):
        time.sleep(min(size, len(data) - i) / RATE)
        yield data[i:i + size]
