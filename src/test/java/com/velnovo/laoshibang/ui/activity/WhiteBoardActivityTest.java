/*
 * Drives a whole tutoring session under Robolectric, with the test acting as the teacher through
 * POSTs to /_test/live/ paths and reading what the teacher's side saw (occupants, received slides
 * and paths, who ended) from LiveStubs.session(). board() binds the XMPP service into the
 * application's shadow, places a call through ConnectTeacherActivityTest.call, and opens
 * WhiteBoardActivity with the intent the connect screen started. The tests then poll with until(),
 * find the WhiteBoard in the view tree and reach its drawing helper by reflection. Each test
 * destroys the service controller kept in x at its end.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.LiveStubs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mj.notebook.NBPath;
import com.mj.notebook.WhiteBoard;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.zalletix.xmpp.XMPPService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The session: room, boards and strokes both ways, modes, the teacher away and back, the end and the rating. */
@RunWith(RobolectricTestRunner.class)
public class WhiteBoardActivityTest {
    /**
     * Controller of the XMPP service that board() builds and binds; the test that called board()
     * destroys it once it is done with the activity.
     */
    ServiceController<XMPPService> x;

    /** A call accepted by the teacher, and the whiteboard it opens, bound to the XMPP service. */
    WhiteBoardActivity session() throws Exception {
        // student() has to run before board(), which builds the XMPP service and places the call;
        // the last test calls the two itself so it can buy a card in between.
        student();
        return board();
    }

    WhiteBoardActivity board() throws Exception {
        x = xmpp();
        Application app = RuntimeEnvironment.getApplication();
        // bindService under Robolectric does not create the service; this hands every bind to
        // XMPPService the binder of the one instance in x, so the activity talks to the same
        // service the test later destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), x.get().onBind(null));
        // With false, unbindService gives the unbinding connection no onServiceDisconnected, so
        // tearing down the connect screen below sends it no disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);   // as on a device
        org.robolectric.android.controller.ActivityController<ConnectTeacherActivity> c = ConnectTeacherActivityTest.call("1", "t_wang");
        // started() returns the intent the connect screen launched; it carries the TOKEN extra
        // that page() and the last test read.
        Intent i = started(c.get());
        // The connect screen is paused, stopped and destroyed before the board is built, so its
        // unbind happens first.
        c.pause().stop().destroy();
        return Robolectric.buildActivity(WhiteBoardActivity.class, i).setup().get();
    }

    static String page(WhiteBoardActivity w) {
        // The first board's page id is the room's start time as text; the first test checks that
        // the first slide sent carries it.
        return String.valueOf(((QaToken) w.getIntent().getSerializableExtra("TOKEN")).getRoom().getStartTime());
    }

    /** What the teacher got from the room: slides or paths. */
    static int got(String kind) {
        // A missing received array or kind field is rethrown as an AssertionError, never read as a
        // count of zero.
        try {
            // Qualified because an unqualified session() here would resolve to this class's
            // instance method, not the static import.
            JSONArray r = LiveStubs.session().getJSONArray("received");
            int n = 0;
            // With received holding kinds [slide, path, slide], got("slide") gives 2 and
            // got("path") gives 1.
            for (int i = 0; i < r.length(); i++) if (kind.equals(r.getJSONObject(i).getString("kind"))) n++;
            return n;
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static WhiteBoard board(View v) {
        // Depth-first with children in order: the first WhiteBoard found wins, and null means the
        // tree has none.
        if (v instanceof WhiteBoard) return (WhiteBoard) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WhiteBoard b = board(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        return null;
    }

    static Object field(Object o, String name) throws Exception {
        // Walks up from the runtime class to the nearest class that declares the name, so a
        // superclass field is found and a same-named field lower down hides it; if none declares
        // it, the walk stops at Object and getDeclaredField throws NoSuchFieldException.
        Class<?> c = o.getClass();
        while (c.getSuperclass() != null && java.util.Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) c = c.getSuperclass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void strokesBoardsModesAndStudentEnds() throws Exception {
        WhiteBoardActivity w = session();
        String page = page(w);
        // in the room, the first board sent as a slide; begin_tutor starts the timer
        until(() -> { try { return LiveStubs.session().getJSONArray("occupants").toString().contains(user) && got("slide") == 1; } catch (Exception e) { return false; } });
        // Entry 0 of received is that first slide, and its page-id must be the room start time
        // taken above.
        assertEquals(page, LiveStubs.session().getJSONArray("received").getJSONObject(0).getString("page-id"));
        until(() -> "老师开始了答疑.".equals(ShadowToast.getTextOfLatestToast()));
        // the teacher's stroke is drawn on the board with its page id
        WhiteBoard b = board(w.findViewById(R.id.vp_container));
        // Robolectric gives the TextureView no surface, so availability is signalled by hand with
        // a null texture and a 720×960 size before any stroke is drawn or received.
        b.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 720, 960);
        Object helper = field(b, "helper");
        // The teacher's stroke is three points given as x,y pairs split by semicolons, on the
        // board whose page id was taken above.
        call("POST", "/_test/live/path", "pageId", page, "points", "10,10;100,100;200,50");
        until(() -> { try { return ((List<?>) field(helper, "mDatas")).size() == 1; } catch (Exception e) { return false; } });
        // a stroke drawn here goes out as a path
        NBPath p = (NBPath) helper.getClass().getMethod("buildPath").invoke(helper);
        // Setting the board id to the first page ties the path to the board the teacher already
        // holds.
        p.setBoardId(page);
        p.addPoint(20, 20);
        p.addPoint(60, 80);
        helper.getClass().getMethod("process", NBPath.class).invoke(helper, p);
        // Only this stroke is counted: the teacher's stroke above came from the teacher, not to
        // it.
        until(() -> got("path") == 1);
        // a new blank board
        w.findViewById(R.id.iv_new).performClick();
        until(() -> got("slide") == 2);
        // a photo board: picked from the album, uploaded to the object store, sent as a photo slide
        w.findViewById(R.id.iv_camera).performClick();
        // Idling runs the pending fragment transaction, so the choice sheet has a view to click.
        shadowOf(Looper.getMainLooper()).idle();
        w.getSupportFragmentManager().findFragmentByTag("w.choicefragment").getView().findViewById(R.id.tv_local_album).performClick();
        // A real 64×48 PNG on disk gives the upload an actual file behind the Uri returned below.
        java.io.File pic = java.io.File.createTempFile("board", ".png");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(pic)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
        shadowOf(w).getNextStartedActivity();   // the same album request
        // receiveResult routes RESULT_OK with the file Uri back to the activity's onActivityResult
        // for the album request taken above.
        shadowOf(w).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(pic)));
        until(() -> got("slide") == 3);
        assertNull(w.getSupportFragmentManager().findFragmentByTag("w.choicefragment"));   // the sheet is gone from the board
        // Index 3 holds because received is, in order, the first slide, the student's path, the
        // blank board and this photo.
        JSONObject photo = LiveStubs.session().getJSONArray("received").getJSONObject(3);
        assertEquals("photo", photo.getString("type"));
        // A URL starting with http shows the slide points at the uploaded copy, not the local
        // file.
        assertTrue(photo.getString("url").startsWith("http"));
        // view mode, then draw mode
        w.findViewById(R.id.iv_edit_lock).performClick();
        // The two mode buttons are exclusive: after view mode only iv_edit_lock is selected.
        assertTrue(w.findViewById(R.id.iv_edit_lock).isSelected() && !w.findViewById(R.id.iv_edit).isSelected());
        w.findViewById(R.id.iv_edit).performClick();
        assertTrue(w.findViewById(R.id.iv_edit).isSelected());
        // the teacher leaves (a countdown runs) and comes back
        TextView info = w.findViewById(R.id.tv_server_info);
        call("POST", "/_test/live/leave");
        // Only a four-character prefix of the leave string is compared, so the countdown part of
        // the shown text need not match.
        until(() -> info.getText().toString().startsWith(w.getString(R.string.string_x_teacher_leave).substring(0, 4)));
        call("POST", "/_test/live/join");
        until(() -> w.getString(R.string.string_x_teacher_come).equals(info.getText().toString()));
        // the student ends: the service gets end_tutor, then the rating
        w.onBackPressed();
        confirm();
        Intent r = started(w);
        assertEquals(RatingTeacherActivity.class.getName(), r.getComponent().getClassName());
        // The rating screen gets the tutorNumber the session holds, and ended records the student
        // as the one who ended.
        assertEquals(LiveStubs.session().getString("tutorNumber"), r.getStringExtra("tutorNumber"));
        assertEquals("student", LiveStubs.session().getString("ended"));
        x.destroy();
    }

    @Test
    public void timeLimit() throws Exception {
        // The limit is written with commit() before session(), so the value is stored when the
        // board starts.
        com.velnovo.laoshibang.util.PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putInt("maxTutorTime", 3).commit();
        WhiteBoardActivity w = session();
        until(() -> "老师开始了答疑.".equals(ShadowToast.getTextOfLatestToast()));
        // the chronometer's ticks (Robolectric does not pass the window's visibility on to it, so they are made here)
        android.widget.Chronometer cm = w.findViewById(R.id.cm_timer);
        // Advances the looper and SystemClock by exactly what remains to 60 s after the
        // chronometer's base: if 4 s have already passed, it idles 56 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000 - (android.os.SystemClock.elapsedRealtime() - cm.getBase())));
        cm.getOnChronometerTickListener().onChronometerTick(cm);
        assertEquals("本次答疑即将结束", ShadowToast.getTextOfLatestToast());
        // 120 s more brings the clock to 180 s after the base, which is 3 × 60 for the stored
        // limit of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        for (int i = 0; i < 3; i++) {
            cm.getOnChronometerTickListener().onChronometerTick(cm);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        Intent r = started(w);
        assertEquals(RatingTeacherActivity.class.getName(), r.getComponent().getClassName());
        until(() -> { try { return "student".equals(LiveStubs.session().getString("ended")); } catch (Exception e) { return false; } });
        // After three more seconds no second activity may have started, so the limit ends the
        // session only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("one rating only", shadowOf(w).getNextStartedActivity());
        x.destroy();
    }

    @Test
    public void teacherEnds() throws Exception {
        WhiteBoardActivity w = session();
        until(() -> "老师开始了答疑.".equals(ShadowToast.getTextOfLatestToast()));
        // a board from the teacher
        call("POST", "/_test/live/slide", "pageId", "P2");
        // Two pages in the pager: the first board and P2.
        until(() -> ((android.support.v4.view.ViewPager) w.findViewById(R.id.vp_container)).getAdapter().getCount() == 2);
        call("POST", "/_test/live/end");
        Intent r = started(w);
        // showedToast matches any toast shown so far, not only the latest one.
        assertTrue(ShadowToast.showedToast("老师结束了答疑."));
        assertEquals(RatingTeacherActivity.class.getName(), r.getComponent().getClassName());
        x.destroy();
    }

    @Test
    public void teachersEngineCallsWhenTheTutoringBegins() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent yy = new Intent(app, com.lorlator.mobile.mediasdk.YYMediaService.class);
        // Gives binds to YYMediaService with this intent the binder of a freshly created instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(yy, yy.getComponent(),
                Robolectric.buildService(com.lorlator.mobile.mediasdk.YYMediaService.class).create().get().onBind(yy));
        student();
        // Buys card c1: the order number from POST /order is posted to the payment notify path, so
        // the token below carries the card's minutes.
        call("POST", "/_test/pay/notify", "order_number", call("POST", "/order", "cardId", "c1").getJSONObject("data").getString("orderNumber"));
        WhiteBoardActivity w = board();
        QaToken t = (QaToken) w.getIntent().getSerializableExtra("TOKEN");
        assertEquals(50, t.getLeftMinute());   // a 50 yuan card at 1 yuan a minute
        // the voice service the board starts, as the platform runs it: its commands delivered
        ServiceController<com.velnovo.mediaservice.MediaService> m = Robolectric.buildService(com.velnovo.mediaservice.MediaService.class).create();
        until(() -> {
            // Drains every recorded start and passes those carrying a COMMAND extra to
            // onStartCommand, each with flags 0 and startId 1.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
                if (i.hasExtra(com.velnovo.mediaservice.MediaService.COMMAND)) m.get().onStartCommand(i, 0, 1);
            return org.robolectric.shadows.ShadowLog.getLogsForTag("mediastatus").stream().anyMatch(l -> l.msg.equals("MEDIA_SERVER_CONNECTED"));
        });
        // The trailing space after the voice id stops a longer id from matching: for voice id 12,
        // a line with to:123 fails.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("JniBridge").stream()
                .anyMatch(l -> l.msg.startsWith("Enter onStartIMCall") && l.msg.contains("to:" + t.getVConfig().getVoiceId() + " ")));
        m.destroy();
        x.destroy();
    }
}
