"""Backend stand-in, accounts area: start-up settings, devices, SMS codes, register/login, passwords,
phone number, profile, grades, feedback, invite page, user lookup; plus the object-storage stand-in (/oss/<key>)
that component.oss uploads to, and the test-only SMS inbox GET /_test/sms/{phone}.

Login: POST /login with form fields username (user name or phone number) + password, answering
{"status":200,"access_token":…,"username":…} like /register/student and /app/changepsw (LoginParser).
A user keeps one access token; a new one is issued at register, at a login with no live token and at a
password change/reset (which kills the old one). Each token is also the user's XMPP password on
im.tutoring.example (account name = user name), as ClientConfig/XMPPService log in.
"""
import hashlib, re, secrets, time
from urllib.parse import quote
from server import route, ok, fail, need_user, new_token, DATA, STATE

STATE.update(sms={}, feedback=[], oss={}, ids=[100000, 0])
PHONE = re.compile(r'^1[3-9]\d{9}$')
CODE_TTL = 600


def hash_pw(pw, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + '$' + hashlib.sha256((salt + pw).encode()).hexdigest()


def check_pw(user, pw):
    return hash_pw(pw, user['pw'].split('$')[0]) == user['pw']


def valid_pw(pw):
    if not 6 <= len(pw) <= 16:
        fail(400, '密码长度为6~16位')


def by_phone(phone):
    return next((u for u in STATE['users'].values() if u['phoneNumber'] == phone), None)


def send_code(phone, purpose):
    if not PHONE.match(phone):
        fail(400, '请输入正确的手机号码')
    STATE['sms'][phone] = {'code': '%06d' % secrets.randbelow(10 ** 6), 'purpose': purpose, 'at': time.time()}
    return ok()


def use_code(phone, code, purpose):
    sms = STATE['sms'].get(phone)
    if not code:
        fail(400, '请输入验证码')
    if not sms or sms['purpose'] != purpose or sms['code'] != code:
        fail(400, '验证码错误')
    if time.time() - sms['at'] > CODE_TTL:
        fail(400, '验证码已过期，请重新获取')
    del STATE['sms'][phone]


def grade_of(gtype):
    return next((g for g in DATA['grades'] if g['type'] == gtype), None)


def user_json(u):
    g = grade_of(u['grade'])
    data = {'id': u['studentId'], 'user': {
        'id': u['id'], 'username': u['username'], 'portraitUrl': u['portraitUrl'], 'nickName': u['nickName'],
        'userLabelName': u['nickName'] or u['firstName'] or u['username'], 'firstName': u['firstName'],
        'phoneNumber': u['phoneNumber'], 'email': u['email']}}
    if u['birthday'] is not None:
        data['user']['birthday'] = u['birthday']
    if g:
        data['grade'] = {'name': g['name'], 'type': g['type']}
    if u['address']:
        data['address'] = {'address': u['address']}
    return ok(data=data)


def login_answer(u, token=None):
    token = token or next((t for t, n in STATE['tokens'].items() if n == u['username']), None) or new_token(u['username'])
    return ok(access_token=token, username=u['username'])


@route('GET', '/qa/settings')
def settings(req):
    return ok(data=DATA['settings'])


@route('GET', '/grades')
def grades(req):
    return ok(data=DATA['grades'])


@route('POST', '/user/device')
def bind_device(req):
    u = need_user(req)
    if not req.params.get('xingeToken'):
        fail(400, '缺少推送token')
    key = (req.params.get('deviceModel', ''), req.params.get('imei', ''))
    u['devices'][key] = {k: req.params.get(k, '') for k in ('imei', 'imsi', 'xingeToken', 'appName', 'osType', 'os-version', 'deviceModel')}
    return ok()


@route('DELETE', '/user/device')
def unbind_device(req):
    u = need_user(req)
    key = (req.params.get('deviceModel', ''), req.params.get('imei', ''))
    u['devices'] = {k: v for k, v in u['devices'].items() if k != key and not (not key[1] and k[0] == key[0])}
    return ok()


@route('GET', '/app/register/checkCode')
def register_code(req):
    phone = req.params.get('phoneNumber', '')
    if by_phone(phone) or phone in STATE['users']:
        fail(400, '该手机号已注册')
    return send_code(phone, 'register')


@route('GET', '/app/checkCode')
def reset_code(req):
    phone = req.params.get('phoneNumber', '')
    if PHONE.match(phone) and not by_phone(phone):
        fail(400, '该手机号未注册')
    return send_code(phone, 'reset')


@route('GET', '/_test/sms/{phone}')
def test_sms_inbox(req, phone):
    """TEST ONLY (SMS gateway stand-in): the last code sent to a phone and what it is for."""
    sms = STATE['sms'].get(phone) or fail(404, '没有发给该手机号的验证码')
    return ok(phoneNumber=phone, code=sms['code'], purpose=sms['purpose'])


@route('POST', '/register/student')
def register(req):
    p = req.params
    name, pw, inv = p.get('username', '').strip(), p.get('password', ''), p.get('invitationCode', '').strip()
    if not name:
        fail(400, '请输入手机号')
    if not PHONE.match(name):
        fail(400, '请输入正确的手机号码')
    if name in STATE['users'] or by_phone(name):
        fail(400, '该手机号已注册')
    valid_pw(pw)
    if inv and not (re.match(r'^\d{1,9}$', inv) and any(u['id'] == inv for u in STATE['users'].values())):
        fail(400, '邀请码不存在')
    use_code(name, p.get('checkCode', '').strip(), 'register')
    STATE['ids'][0] += 1
    STATE['ids'][1] += 1
    STATE['users'][name] = dict(username=name, pw=hash_pw(pw), phoneNumber=name, id=str(STATE['ids'][0]), studentId=str(STATE['ids'][1]),
                                nickName='', firstName='', portraitUrl='', birthday=None, email='', grade='', address='',
                                invitedBy=inv, devices={}, created=int(time.time() * 1000))
    return login_answer(STATE['users'][name], new_token(name))


@route('POST', '/login')
def login(req):
    name, pw = req.params.get('username', '').strip(), req.params.get('password', '')
    if not name or not pw:
        fail(400, '请输入用户名和密码')
    u = STATE['users'].get(name) or by_phone(name)
    if not u or not check_pw(u, pw):
        fail(400, '用户名或密码错误')
    return login_answer(u)


@route('POST', '/app/changepsw')
def reset_password(req):
    p = req.params
    phone, pw = p.get('phoneNumber', '').strip(), p.get('password', '')
    u = by_phone(phone) or fail(400, '该手机号未注册')
    valid_pw(pw)
    use_code(phone, p.get('checkCode', '').strip(), 'reset')
    u['pw'] = hash_pw(pw)
    return login_answer(u, new_token(u['username']))


@route('PUT', '/user/password')
def change_password(req):
    u = need_user(req)
    if not check_pw(u, req.params.get('password', '')):
        fail(400, '原密码错误')
    valid_pw(req.params.get('newPassword', ''))
    u['pw'] = hash_pw(req.params['newPassword'])
    new_token(u['username'])  # the old token stops working: the app logs in again
    return ok()


@route('PUT', '/user/phoneNumber')
def change_phone(req):
    u, p = need_user(req), req.params
    phone = p.get('phoneNumber', '').strip()
    if not PHONE.match(phone):
        fail(400, '请输入正确的手机号码')
    if not check_pw(u, p.get('password', '')):
        fail(400, '密码错误')
    if by_phone(phone) or (phone in STATE['users'] and phone != u['username']):
        fail(400, '该手机号已注册')
    use_code(phone, p.get('checkCode', '').strip(), 'register')
    u['phoneNumber'] = phone
    return ok()


@route('GET', '/user')
def current_user(req):
    return user_json(need_user(req))


@route('PUT', '/student')
@route('PUT', '/student/{sid}')
def update_student(req, sid=None):
    u, p = need_user(req), req.params
    if sid is not None and sid != u['studentId']:
        fail(404, '学生不存在')
    limits = {'user.nickName': ('nickName', 16), 'user.firstName': ('firstName', 16), 'address.address': ('address', 50),
              'user.portraitUrl': ('portraitUrl', 500)}
    keys = [k for k in p if k in limits or k in ('grade', 'user.birthday')]
    if not keys:
        fail(400, '没有要修改的内容')
    for k in keys:
        v = p[k].strip()
        if k == 'grade':
            u['grade'] = grade_of(v) and v or fail(400, '年级不存在')
        elif k == 'user.birthday':
            u['birthday'] = int(v) if re.match(r'^-?\d+$', v) else fail(400, '生日格式错误')
        elif not v or len(v) > limits[k][1]:
            fail(400, '内容不能为空' if not v else '内容不能超过%d个字' % limits[k][1])
        else:
            u[limits[k][0]] = v
    return ok()


@route('POST', '/user/feedback')
def feedback(req):
    u, content = need_user(req), req.params.get('content', '').strip()
    if not content:
        fail(400, '请输入反馈内容')
    if len(content) > 500:
        fail(400, '反馈内容不能超过500个字')
    STATE['feedback'].append({'username': u['username'], 'content': content, 'time': int(time.time() * 1000)})
    return ok()


@route('GET', '/app/invite')
def invite_page(req):
    """The page InviteFriendsActivity shows: the inviter's code, to be entered when a friend registers."""
    code = req.params.get('invitationCode', '')
    any(u['id'] == code for u in STATE['users'].values()) or fail(404, '邀请码不存在')
    html = '<html><head><meta charset="utf-8"><title>邀请好友</title></head><body><h3>邀请好友一起用老师帮</h3>' \
           '<p>注册时填写我的邀请码：<b>%s</b></p></body></html>' % code
    return 200, html.encode('utf-8'), 'text/html;charset=UTF-8'


@route('GET', '/app/version')
def app_version(req):
    """The newest version of the app (UpdateManager compares its versionCode with the installed one) and its package."""
    v = DATA['appVersion']
    return ok(data=dict(v, url='%s/app/apk/%s' % (req.base_url(), v['versionName'])))


@route('GET', '/app/apk/{name}')
def app_apk(req, name):
    """A version's package; the stand-in has no build of the app, so the body only names the version."""
    name == DATA['appVersion']['versionName'] or fail(404, '版本不存在')
    return 200, ('laoshibang %s' % name).encode(), 'application/vnd.android.package-archive'


@route('POST', '/_test/app/version')
def set_app_version(req):
    """Test-only: makes the given version the newest."""
    DATA['appVersion'] = {'versionCode': int(req.params['versionCode']), 'versionName': req.params['versionName']}
    return ok()


@route('GET', '/query/user/{username}')
def query_user(req, username):
    u = STATE['users'].get(username)
    if u:
        return user_json(u)
    t = next((t for t in DATA['teachers'] if t['user']['username'] == username), None) or fail(404, '用户不存在')
    return ok(data={'id': t['id'], 'user': t['user']})


@route('PUT', '/oss/{key*}')
@route('POST', '/oss/{key*}')
def oss_put(req, key):
    """Object storage: the body (or the first file part of a multipart body) is stored under key."""
    name, data, ctype = next(iter(req.files.values()), (None, req.body, req.headers.get('Content-Type') or 'application/octet-stream'))
    if not data:
        fail(400, '空文件')
    STATE['oss'][key] = (data, ctype)
    return ok(key=key, url='%s/oss/%s' % (req.base_url(), quote(key)))


@route('GET', '/oss/{key*}')
def oss_get(req, key):
    data, ctype = STATE['oss'].get(key) or fail(404, '文件不存在')
    return 200, data, ctype
