"""Money area of the backend stand-in: balance and its bills, point cards, packages (subscriptions) and
their usage, orders and payments.
An order is paid only (a) from the balance, when it covers a package at POST /order/subscription, or
(b) by the test-only provider notify POST /_test/pay/notify. POST /payment only hands out what the
Alipay/WeChat SDKs take; it pays nothing. Per user: u['points'] (balance), u['bills'] (newest first),
u['subscriptions']; consume() books tutoring minutes off a package (other route modules may call it)."""
import datetime, hashlib, itertools, secrets, time
from html import escape
from server import route, ok, fail, need_user, DATA, STATE

ORDERS = STATE.setdefault('orders', {})
SEQ = itertools.count(1)


def wallet(u):
    for k, v in (('points', 0.0), ('bills', []), ('subscriptions', [])):
        u.setdefault(k, v)
    return u


def now_ms():
    return int(time.time() * 1000)


def bill(u, points, remark):
    wallet(u)
    u['points'] = round(u['points'] + points, 2)
    u['bills'].insert(0, {'id': 'b%d' % next(SEQ), 'txTime': now_ms(), 'remark': remark, 'points': abs(points),
                          'cashFlowType': {'value': 1 if points > 0 else -1}})


def page(rows, req):
    n, p = int(req.params.get('rows') or 10), int(req.params.get('page') or 1)
    return {'total': len(rows), 'rows': rows[(p - 1) * n: p * n]}


def status(s):
    if datetime.date.today().isoformat() > s['expirationDate']:
        return 1
    return 2 if s['availableTutoringQuantity'] <= 0 else 0


def own_sub(u, sid):
    return next((s for s in wallet(u)['subscriptions'] if s['id'] == sid), None) or fail(404, '套餐不存在')


def consume(u, sid, minutes, remark):
    s = own_sub(u, sid)
    if status(s) or minutes > s['availableTutoringQuantity']:
        fail(400, '套餐已过期或剩余时间不足')
    s['availableTutoringQuantity'] -= minutes
    s['usage'].insert(0, {'id': 'u%d' % next(SEQ), 'txTime': now_ms(), 'remark': remark, 'usedTutoringQuantity': minutes,
                          'cashFlowType': {'value': -1}})


def own_order(u, number):
    o = ORDERS.get(number or '')
    if not o or o['user'] != u['username']:
        fail(404, '订单不存在')
    return o


def order_json(o):
    return {k: o[k] for k in ('orderNumber', 'orderName', 'soldPrice', 'sellingPrice', 'paid')}


def new_order(u, kind, item, name, sold, selling):
    o = dict(orderNumber='%s%06d' % (time.strftime('%Y%m%d'), next(SEQ)), orderName=name, soldPrice=round(max(sold, 0), 2),
             sellingPrice=selling, paid=False, user=u['username'], kind=kind, item=item)
    ORDERS[o['orderNumber']] = o
    return o


def fulfil(o):
    """Books a paid order: a card's par value into the balance; a package bought with what was paid plus the balance."""
    u, it = STATE['users'][o['user']], o['item']
    if o['kind'] == 'card':
        bill(u, it['cardParValue'], o['orderName'])
    else:
        if o['soldPrice']:
            bill(u, o['soldPrice'], '支付: ' + o['orderName'])
        bill(u, -it['salePrice'], '购买套餐: ' + o['orderName'])
        today, q = datetime.date.today(), it['tutoringQuantity']
        wallet(u)['subscriptions'].insert(0, {
            'id': 's%d' % next(SEQ), 'description': it['description'], 'startDate': today.isoformat(),
            'expirationDate': (today + datetime.timedelta(days=it['days'])).isoformat(), 'tutoringQuantity': q,
            'availableTutoringQuantity': q, 'usage': [{'id': 'u%d' % next(SEQ), 'txTime': now_ms(), 'remark': '购买套餐',
                                                       'usedTutoringQuantity': q, 'cashFlowType': {'value': 1}}]})
    o['paid'] = True


@route('GET', '/user/balance')
def balance(req):
    return ok(data={'points': wallet(need_user(req))['points']})


@route('GET', '/user/balance/consumptions')
def balance_bills(req):
    return ok(data=page(wallet(need_user(req))['bills'], req))


@route('GET', '/point-cards')
def point_cards(req):
    return ok(data=DATA['pointCards'])


@route('GET', '/subscriptions/{level}')
def packages(req, level):
    return ok(data=[{k: p[k] for k in ('id', 'name', 'parValue', 'salePrice', 'tutoringQuantity')}
                    for p in DATA['packages'] if p['schoolLevel'] == level])


@route('GET', '/user/subscriptions')
def my_packages(req):
    return ok(data=[dict({k: v for k, v in s.items() if k != 'usage'}, status={'value': status(s)})
                    for s in wallet(need_user(req))['subscriptions']])


@route('GET', '/user/subscription/{sid}/consumptions')
def package_usage(req, sid):
    return ok(data=page(own_sub(need_user(req), sid)['usage'], req))


@route('POST', '/order')
def card_order(req):
    u = need_user(req)
    c = next((c for c in DATA['pointCards'] if c['id'] == req.params.get('cardId')), None) or fail(400, '充值卡不存在')
    return ok(data=order_json(new_order(u, 'card', c, '充值卡%.2f元' % c['cardParValue'], c['cardSalePrice'], c['cardParValue'])))


@route('POST', '/order/subscription')
def package_order(req):
    u = wallet(need_user(req))
    p = next((p for p in DATA['packages'] if p['id'] == req.params.get('subscriptionId')), None) or fail(400, '该套餐不可以购买')
    o = new_order(u, 'subscription', p, p['name'], p['salePrice'] - u['points'], p['parValue'])
    if not o['soldPrice']:
        fulfil(o)  # the balance covers it
    return ok(data=order_json(o))


@route('POST', '/payment')
def payment(req):
    o = own_order(need_user(req), req.params.get('order_number'))
    if o['paid']:
        fail(400, '订单已支付')
    m, fee = req.params.get('payment_method'), '%.2f' % o['soldPrice']
    if m == 'alipayMobile':  # unsigned: the app's ResultChecker does not take it as checked
        return ok(info='partner="2088000000000000"&seller_id="pay@tutor.example"&out_trade_no="%s"&subject="%s"&body="%s"'
                       '&total_fee="%s"&notify_url="%s/_test/pay/notify"&service="mobile.securitypay.pay"&payment_type="1"'
                       '&_input_charset="utf-8"&it_b_pay="30m"' % (o['orderNumber'], o['orderName'], o['orderName'], fee, req.base_url()))
    if m == 'wechat':
        d = {'appid': 'YOUR_WEIXIN_APP_ID', 'partnerid': '1230000000', 'prepayid': 'wx' + o['orderNumber'],
             'noncestr': secrets.token_hex(16), 'timestamp': str(int(time.time())), 'package': 'Sign=WXPay'}
        d['sign'] = hashlib.md5(('&'.join('%s=%s' % kv for kv in sorted(d.items())) + '&key=stub').encode()).hexdigest().upper()
        return ok(data=d)
    if m == 'wechatQRCode':
        return ok(data={'code_url': 'weixin://wxpay/bizpayurl?pr=' + o['orderNumber']})
    fail(400, '不支持的支付方式')


@route('GET', '/payment/{number}')
def pay_status(req, number):
    return ok(data=order_json(own_order(need_user(req), number)))


@route('POST', '/_test/pay/notify')
def test_pay_notify(req):
    """TEST ONLY (payment provider stand-in): what Alipay's/WeChat's notify does once the buyer paid."""
    o = ORDERS.get(req.params.get('order_number') or '') or fail(404, '订单不存在')
    if o['paid']:
        fail(400, '订单已支付')
    fulfil(o)
    return ok(data=order_json(o))


@route('POST', '/_test/subscription/{sid}/use')
def test_use_package(req, sid):
    """TEST ONLY (tutoring stand-in): books minutes of tutoring off one of the user's packages."""
    consume(need_user(req), sid, int(req.params.get('minutes') or 0), req.params.get('remark') or '实时答疑')
    return ok()


@route('GET', '/parent/order')
def parent_page(req):
    """The page a parent opens from the link shared through WeChat: what the child asks them to pay for."""
    p, t, i = req.params.get('username', ''), req.params.get('type'), req.params.get('itemId')
    it = next((c for c in DATA['pointCards'] if t == 'point-card' and c['id'] == i), None) or \
        next((c for c in DATA['packages'] if t == 'subscription' and c['id'] == i), None) or fail(404, '商品不存在')
    name, price = it.get('name') or '充值卡%.2f元' % it['cardParValue'], it.get('salePrice', it.get('cardSalePrice'))
    html = '<html><meta charset="utf-8"><body><h3>%s 请您代付</h3><p>%s：%.2f元</p></body></html>' % (escape(p), escape(name), price)
    return 200, html.encode('utf-8'), 'text/html;charset=UTF-8'
