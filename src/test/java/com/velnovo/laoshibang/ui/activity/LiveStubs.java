package com.velnovo.laoshibang.ui.activity;

import com.velnovo.laoshibang.Stubs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.zalletix.xmpp.ClientConfig;
import com.zalletix.xmpp.XMPPService;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** The live tests' side of the stand-ins: a registered student logged in, the XMPP service, the other side's control. */
public class LiveStubs {
    public static String user, token;

    /** Backend call (a JSON answer); params are name, value pairs. */
    public static JSONObject call(String method, String path, String... params) throws Exception {
        return Stubs.call(method, path, token, params);
    }

    /** A new student, logged in as LoginActivity leaves one (token, user name, XMPP login). */
    public static void student() throws Exception {
        // Cleared first, so a failing registration leaves no earlier test's token behind.
        token = null;
        // "139" and eight digits from the microsecond clock: 123456789012345 ns gives 123456789012
        // µs, then mod 10^8 gives 56789012, so "13956789012". floorMod keeps the number
        // non-negative.
        user = String.format("139%08d", Math.floorMod(System.nanoTime() / 1000, 100000000L));
        token = Stubs.register(user, "secret1");
        android.content.Context c = RuntimeEnvironment.getApplication();
        PreferencesUtil.setUserName(user, c);
        PreferencesUtil.setAccessToken(token, c);
        NetCenter.Instance(c).initToken(token);
        // The XMPP login uses the access token as its password.
        ClientConfig cc = new ClientConfig();
        cc.setUserName(user);
        cc.setPwd(token);
        cc.save(c);
        // Every new student starts with the other side's mode set to "1", "1".
        mode("1", "1");
    }

    public static void mode(String accept, String respond) throws Exception {
        call("POST", "/_test/live/mode", "accept", accept, "respond", respond);
    }

    /** The XMPP service, created as the program starts it, once it is logged in. */
    public static ServiceController<XMPPService> xmpp() throws Exception {
        ServiceController<XMPPService> sc = Robolectric.buildService(XMPPService.class).create();
        // The connection is a private field, read by reflection; this name must match the field in
        // XMPPService.
        java.lang.reflect.Field f = XMPPService.class.getDeclaredField("connection");
        f.setAccessible(true);
        // Returns only once the connection is authenticated. A null connection counts as not yet.
        until(() -> {
            try {
                AbstractXMPPConnection con = (AbstractXMPPConnection) f.get(sc.get());
                return con != null && con.isAuthenticated();
            } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        return sc;
    }

    public static QaToken token(String teacherId, String teacherName) {
        QaToken t = QaToken.allocate();
        t.setType(QaToken.QaType.CALL_S2T);
        t.setGrade(new Grade("4", "高一", "High1"));
        t.setCourse(new Course("1", "数学", "Math"));
        t.setContent("一元二次方程怎么解");
        // With a null teacherId the token has no teacher.
        if (teacherId != null) {
            Teacher teacher = new Teacher();
            teacher.setId(teacherId);
            teacher.setName(teacherName);
            teacher.setNickName(teacherName);
            teacher.setAvatar("http://api.tutorapp.example/img/" + teacherName + ".png");
            t.setTeacher(teacher);
        }
        return t;
    }

    /** Idles the main looper (and lets the network threads run) until the condition holds; 20 s at most. */
    public static void until(BooleanSupplier done) throws Exception {
        Stubs.await(done::getAsBoolean);
    }

    /** Waits until the call screen has its queue (the answer of the queue request reached it). */
    public static void queued(android.app.Activity screen) throws Exception {
        // getDeclaredField looks only at the screen's own class, not its superclasses, so "token"
        // must be declared there.
        java.lang.reflect.Field f = screen.getClass().getDeclaredField("token");
        f.setAccessible(true);
        until(() -> { try { return ((QaToken) f.get(screen)).getQueueNum() != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
    }

    /** The student's queues (or sessions) on the server. */
    public static JSONArray state(String what) throws Exception {
        // The server's state holds every student's entries; only this user's are kept.
        JSONArray all = call("GET", "/_test/live/state").getJSONArray(what), mine = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (user.equals(all.getJSONObject(i).getString("student"))) mine.put(all.getJSONObject(i));
        return mine;
    }

    /**
     * Counts only queues in the "waiting" state. It throws no checked exception, so it can run
     * inside until conditions.
     */
    public static int waiting() {
        try {
            JSONArray q = state("queues");
            int n = 0;
            for (int i = 0; i < q.length(); i++) if ("waiting".equals(q.getJSONObject(i).getString("state"))) n++;
            return n;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    public static JSONObject session() throws Exception {
        JSONArray s = state("sessions");
        // The last session in the server's list, or null when there is none.
        return s.length() == 0 ? null : s.getJSONObject(s.length() - 1);
    }

    /** Confirms the confirm dialog shown last. */
    public static void confirm() {
        // The latest popup must be a confirm dialog with dialog_confirm, or this throws.
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        p.getContentView().findViewById(R.id.dialog_confirm).performClick();
    }

    /** The list's own adapter (without the pull-to-refresh headers). */
    public static android.widget.ListAdapter rows(android.widget.ListView l) {
        android.widget.ListAdapter a = l.getAdapter();
        // The list's adapter is wrapped in a HeaderViewListAdapter once headers or footers are
        // added.
        return a instanceof android.widget.HeaderViewListAdapter ? ((android.widget.HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    public static Intent started(Activity a) throws Exception {
        Intent[] out = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is kept in the array, which the lambda
        // may assign into.
        until(() -> (out[0] = shadowOf(a).getNextStartedActivity()) != null);
        return out[0];
    }
}
