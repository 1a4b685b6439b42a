/*
 * Puts a student's call screen in its queue and then in the background, uses test endpoints to
 * make the other side accept or respond, and checks the dialogs the app opens. opened posts the
 * control call and polls the application for the next started activity that has a component.
 * waitingInBackground builds a call screen, waits for it to queue, pauses and stops it, and drains
 * the main looper. A dialog's confirm or cancel sends an action intent that must resolve to one
 * call screen, and the test delivers it to the backgrounded controller with newIntent. Each test
 * starts an XMPP service first and destroys it at the end.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.LiveStubs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.zalletix.xmpp.XMPPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** Answers that arrive while the call screen is in the background (ui.receiver.BackgroundConnect). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundConnectActivityTest {

    /** The screen the receiver opens once the other side did what is asked. */
    static Intent opened(String control) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        call("POST", control);
        // A one-slot array lets the polling lambda keep the intent it found, because a lambda
        // cannot assign a local variable.
        Intent[] i = new Intent[1];
        // Each poll consumes one started intent; intents without a component are dropped until an
        // explicit screen start arrives.
        until(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null && i[0].getComponent() != null);
        return i[0];
    }

    /** A call screen waiting in its queue, then sent to the background. */
    static <T extends android.app.Activity> ActivityController<T> waitingInBackground(Class<T> screen, QaToken token) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(screen, new Intent().putExtra("TOKEN", token)).setup();
        queued(c.get());
        // Stopping the screen puts it in the background; the looper is then drained so pending
        // stop work finishes before the control call is posted.
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void acceptAndDecline() throws Exception {
        student();
        mode("0", "0");
        ServiceController<XMPPService> x = xmpp();
        ActivityController<ConnectTeacherActivity> c = waitingInBackground(ConnectTeacherActivity.class, token("1", "t_wang"));
        Intent bg = opened("/_test/live/accept");
        assertEquals(BackgroundConnectActivity.class.getName(), bg.getComponent().getClassName());
        BackgroundConnectActivity b = Robolectric.buildActivity(BackgroundConnectActivity.class, bg).setup().get();
        assertEquals("t_wang", ((TextView) b.findViewById(R.id.tv_name)).getText().toString());
        // Lets one second of delayed main-thread work run before the dialog buttons are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        b.findViewById(R.id.dialog_confirm).performClick();
        Intent ok = shadowOf(b).getNextStartedActivity();
        assertEquals("com.velnovo.laoshibang.background.ok", ok.getAction());
        java.util.List<android.content.pm.ResolveInfo> to = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(ok, 0);
        // Exactly one activity must answer the action, and it must be the call screen.
        assertEquals(1, to.size());
        assertEquals(ConnectTeacherActivity.class.getName(), to.get(0).activityInfo.name);
        // The action intent goes to the existing backgrounded controller, which then starts the
        // whiteboard.
        c.newIntent(ok);
        Intent wb = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(WhiteBoardActivity.class.getName(), wb.getComponent().getClassName());
        // The whiteboard token's room must match the session the server opened.
        assertEquals(session().getString("room"), ((QaToken) wb.getSerializableExtra("TOKEN")).getRoom().getMucId());

        // declined: the calling screen cancels its queue on the server
        ActivityController<ConnectTeacherActivity> c2 = waitingInBackground(ConnectTeacherActivity.class, token("1", "t_wang"));
        b = Robolectric.buildActivity(BackgroundConnectActivity.class, opened("/_test/live/accept")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        b.findViewById(R.id.dialog_cancel).performClick();
        Intent no = shadowOf(b).getNextStartedActivity();
        assertEquals("com.velnovo.laoshibang.background.no", no.getAction());
        c2.newIntent(no);
        // Declining must leave no waiting queue on the server and must close the second call
        // screen.
        until(() -> waiting() == 0 && c2.get().isFinishing());
        x.destroy();
    }

    @Test
    public void arrangedTeacherMessage() throws Exception {
        student();
        mode("0", "0");
        ServiceController<XMPPService> x = xmpp();
        // The arranging screen waits with no teacher chosen in its token.
        waitingInBackground(ArrangeTeacherActivity.class, token(null, null));
        Intent msg = opened("/_test/live/respond");
        assertEquals(BackgroundMessageActivity.class.getName(), msg.getComponent().getClassName());
        BackgroundMessageActivity m = Robolectric.buildActivity(BackgroundMessageActivity.class, msg).setup().get();
        assertTrue(((TextView) m.findViewById(R.id.tv_tip)).getText().toString().endsWith("老师接受了你的答疑"));
        m.findViewById(R.id.dialog_confirm).performClick();
        Intent cmd = shadowOf(m).getNextStartedActivity();
        assertEquals("com.velnovo.laoshibang.background.cmd", cmd.getAction());
        java.util.List<android.content.pm.ResolveInfo> to = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(cmd, 0);
        assertEquals(1, to.size());
        assertEquals(ArrangeTeacherActivity.class.getName(), to.get(0).activityInfo.name);
        // the screen the platform starts for it sends the teacher the command, and the teacher accepts
        mode("1", "0");
        // Clears earlier service starts, so the next started service read below is the one this
        // screen sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The screen built from the command intent must finish during create.
        assertTrue(Robolectric.buildActivity(ArrangeTeacherActivity.class, cmd).create().get().isFinishing());
        // Robolectric does not run a started service by itself, so the started intent is passed by
        // hand to the running XMPP service.
        x.get().onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        // session throws until the server has a session, so any exception counts as not yet.
        until(() -> { try { return session() != null; } catch (Exception e) { return false; } });
        // the accept that follows shows the arranged teacher and goes back to the arranging screen
        Intent[] bg = new Intent[1];
        // Other started intents are consumed until the accept dialog's start appears.
        until(() -> (bg[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && BackgroundConnectActivity.class.getName().equals(bg[0].getComponent().getClassName()));
        BackgroundConnectActivity b = Robolectric.buildActivity(BackgroundConnectActivity.class, bg[0]).setup().get();
        assertEquals(session().getString("teacher"), ((TextView) b.findViewById(R.id.tv_name)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        b.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(ArrangeTeacherActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        x.destroy();
    }
}
