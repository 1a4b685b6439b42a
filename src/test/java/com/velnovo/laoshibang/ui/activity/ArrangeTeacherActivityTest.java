/*
 * Covers the teacher-arranging screen in two runs built on the LiveStubs helpers. In the first, a
 * responding teacher is accepted and the screen moves to the whiteboard with that teacher's
 * session. In the second, nobody answers, the screen times out and the queue empties. Both tests
 * start from student() and build the screen through arrange().
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.LiveStubs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velnovo.laoshibang.datastructure.QaToken;
import com.zalletix.xmpp.XMPPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Letting the program arrange a teacher: the request, the responder, its accept; the timeout when nobody answers. */
@RunWith(RobolectricTestRunner.class)
public class ArrangeTeacherActivityTest {

    static ArrangeTeacherActivity arrange() {
        return Robolectric.buildActivity(ArrangeTeacherActivity.class, new Intent().putExtra("TOKEN", token(null, null))).setup().get();
    }

    @Test
    public void responderAccepts() throws Exception {
        student();
        ServiceController<XMPPService> x = xmpp();
        ArrangeTeacherActivity a = arrange();
        // the responder message makes the screen send its command to that teacher through the XMPP service
        Intent[] cmd = new Intent[1];
        // The command shows up as a started service, and the one-slot array lets the lambda hand
        // it out.
        until(() -> (cmd[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        // Robolectric only records startService, so the command is delivered to the service by
        // hand.
        x.get().onStartCommand(cmd[0], 0, 1);
        Intent wb = started(a);
        assertEquals(WhiteBoardActivity.class.getName(), wb.getComponent().getClassName());
        QaToken t = (QaToken) wb.getSerializableExtra("TOKEN");
        // The token passed to the whiteboard must carry the teacher and room that session()
        // reports.
        assertEquals(session().getString("teacher"), t.getTeacher().getName());
        assertEquals(session().getString("room"), t.getRoom().getMucId());
        x.destroy();
    }

    @Test
    public void nobodyAnswers() throws Exception {
        student();
        mode("1", "0");
        ArrangeTeacherActivity a = arrange();
        queued(a);
        // Moves the main looper's clock on 61 s so the screen's pending timeout runs without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("安排老师超时", ShadowToast.getTextOfLatestToast());
        // An exception from state() while the request is in flight counts as not yet; the wait
        // ends once the queue list is empty and the screen is finishing.
        until(() -> { try { return state("queues").length() == 0 && a.isFinishing(); } catch (Exception e) { return false; } });
    }
}
