package com.velnovo.laoshibang.msg;

import com.velnovo.laoshibang.Stubs;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.zalletix.xmpp.ClientConfig;
import com.zalletix.xmpp.XMPPService;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The message tests' side of the backend stand-in: a registered user, calls to its API, waiting on the app. */
public final class Backend {
    public static final String API = "http://api.service.example";
    /**
     * 10000000 plus nextInt(89999999) is always 8 digits, giving 11 in all. For example, nextInt
     * returning 5 gives "13710000005".
     */
    public final String name = "137" + (10000000 + new Random().nextInt(89999999));
    /**
     * Null until register; call sends Authorization only once it is set.
     */
    public String token;

    /** Idles the main looper (its clock moving on) until cond holds (requests run on background threads), at most 15 s. */
    public static void until(BooleanSupplier cond) {
        try {
            Stubs.await(cond::getAsBoolean);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The body of a call; params go in the query for GET and as a form otherwise. */
    public String call(String method, String path, String... kv) throws Exception {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            q.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        // Only GET uses the query. DELETE and PUT send a form body.
        boolean get = method.equals("GET");
        HttpURLConnection c = (HttpURLConnection) new URL(API + path + (get && q.length() > 0 ? "?" + q : "")).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (!get) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream o = c.getOutputStream()) { o.write(q.toString().getBytes("UTF-8")); }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The body is returned whatever the status; callers check its content.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) { in.transferTo(b); }
        return b.toString("UTF-8");
    }

    public JSONObject json(String method, String path, String... kv) throws Exception {
        return new JSONObject(call(method, path, kv));
    }

    /** Registers a new student (the SMS code read from the stand-in's test inbox); its token is its XMPP password. */
    public Backend register(String nickName) throws Exception {
        // This triggers the SMS that the next line reads, so the order is fixed.
        call("GET", "/app/register/checkCode", "phoneNumber", name);
        String code = json("GET", "/_test/sms/" + name).getString("code");
        token = json("POST", "/register/student", "username", name, "password", "secret12", "checkCode", code).getString("access_token");
        // Runs after the token is set, so the PUT is authorised.
        if (nickName != null) call("PUT", "/student", "user.nickName", nickName);
        return this;
    }

    /** Logs the app in as LoginActivity does on success. */
    public Backend loginApp() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferencesUtil.setUserName(name, ctx);
        PreferencesUtil.setAccessToken(token, ctx);
        NetCenter.Instance(ctx).initToken(token);
        ClientConfig cc = new ClientConfig();
        cc.setUserName(name);
        // The app's XMPP login uses the token as its password, as xmpp() below does.
        cc.setPwd(token);
        cc.save(ctx);
        return this;
    }

    /** This user on the stand-in's Prosody through Smack (the other side of a chat); incoming chat messages go to inbox. */
    public XMPPTCPConnection xmpp(List<Message> inbox) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost("im.tutoring.example")
                .setPort(5222).setServiceName("im.tutoring.example").setUsernameAndPassword(name, token).setResource("pc").build());
        // The listener is added before connect and login, so no chat message arriving right after
        // login is missed.
        c.addAsyncStanzaListener(s -> inbox.add((Message) s), MessageTypeFilter.CHAT);
        c.connect();
        c.login();
        return c;
    }

    /** A finger's tap on a list's row: the list takes the touch and clicks the row under it. */
    public static void tapRow(View row) {
        // row must be a direct child of an AbsListView. Its left and top are then in the list's
        // coordinates.
        AbsListView list = (AbsListView) row.getParent();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN at the same point: a click, not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The list posts the row click instead of running it at once, so the looper must idle.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the app's XMPPService, hands its binder to whoever binds it (Robolectric binds nothing itself), waits for its login. */
    public static XMPPService xmppService() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, XMPPService.class);
        // Only create runs; onStartCommand is left to the test.
        XMPPService s = Robolectric.buildService(XMPPService.class, intent).create().get();
        // Binds in the app now receive this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), s.onBind(intent));
        // isPrepared can throw NullPointerException before setup ends; that counts as not ready.
        until(() -> { try { return s.isPrepared(); } catch (NullPointerException e) { return false; } }); // still initialising
        return s;
    }
}
