/*
 * Drives the XG push receiver end to end through the push library's own entry points, and checks
 * what it leaves in the push_pref preferences and in posted notifications. The first test
 * registers and waits for the bind flags and token. It then pushes several message types plus a
 * non-JSON body, and finally unregisters. The second test checks that two question notifications
 * each open their own question. Notifications are found by a tag equal to the qn value and an id
 * equal to that value's hashCode, and each test first registers and logs in a fresh backend user.
 */
package com.velnovo.laoshibang.component.push;

import static com.velnovo.laoshibang.msg.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.android.tpush.XGPushManager;
import com.velnovo.laoshibang.msg.Backend;
import com.velnovo.laoshibang.ui.activity.AskDetailsActivity;
import com.velnovo.laoshibang.ui.activity.MessageActivity;
import com.velnovo.laoshibang.ui.activity.PrimaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XG push, fed by the XG stand-in: registration binds the device; text pushes become notifications; unregister clears. */
@RunWith(RobolectricTestRunner.class)
public class XGPushMessageReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences push = app.getSharedPreferences("push_pref", 0);

    /**
     * Finds the notification posted with tag qn and id qn.hashCode() and returns the Intent
     * wrapped in its content PendingIntent, which is what a tap would launch; if no such
     * notification exists it fails on the null.
     */
    Intent tapOf(String qn) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(qn, qn.hashCode());
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Builds a payload with the alert text under aps and the type and qn under zalletix; the
     * values are pasted in unescaped, so they must not contain quotes or backslashes.
     */
    static String push(String type, String qn) {
        return "{\"aps\":{\"alert\":\"王老师回答了你的问题\"},\"zalletix\":{\"type\":\"" + type + "\",\"qn\":\"" + qn + "\"}}";
    }

    @Test
    public void registerBindsThenPushesNotifyAndCountUnread() throws Exception {
        new Backend().register(null).loginApp();
        XGPushManager.registerPush(app);
        // Registration completes asynchronously; once BINDDEVICES turns true, BIND and a
        // 32-character token must also be stored.
        until(() -> push.getBoolean("BINDDEVICES", false));
        assertTrue(push.getBoolean("BIND", false));
        assertEquals(32, push.getString("PUSHTOKEN", "").length());

        XGPushManager.pushTextMessage(app, "通知", push("comment", "Q10001"), null);
        // Both unread counters are stored as strings, and the wait ends only when each holds the
        // value this comment push should leave.
        until(() -> "11".equals(push.getString("unreadsystem", "")) && "1".equals(push.getString("unreadqa", "")));
        Notification n = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification("Q10001", "Q10001".hashCode());
        assertEquals("王老师回答了你的问题", shadowOf(n).getContentText().toString());
        assertEquals(AskDetailsActivity.class.getName(), tapOf("Q10001").getComponent().getClassName());
        assertEquals("Q10001", tapOf("Q10001").getStringExtra("msgid"));

        XGPushManager.pushTextMessage(app, "通知", push("promotion", "P1"), null);
        XGPushManager.pushTextMessage(app, "通知", push("system", "S1"), null);
        // A body that is not JSON still yields a notification, so four are expected in all; it is
        // posted under tag "0", which tapOf("0") reads.
        XGPushManager.pushTextMessage(app, "通知", "不是JSON", null);
        until(() -> shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().size() == 4);
        assertEquals(MessageActivity.class.getName(), tapOf("P1").getComponent().getClassName());
        assertEquals(PrimaryActivity.class.getName(), tapOf("S1").getComponent().getClassName());
        // The default is true, so this passes only if the key is stored as false.
        assertFalse(push.getBoolean("BINDDEVICES", true));
        assertEquals(PrimaryActivity.class.getName(), tapOf("0").getComponent().getClassName());

        // Unregistering with result code 0 must wipe every key in push_pref.
        new XGPushMessageReceiver().onUnregisterResult(app, 0);
        assertTrue(push.getAll().isEmpty());
    }

    @Test
    public void eachQuestionNotificationOpensItsOwnQuestion() throws Exception {
        new Backend().register(null).loginApp();
        XGPushManager.pushTextMessage(app, "通知", push("offline", "Q1001"), null);
        XGPushManager.pushTextMessage(app, "通知", push("like", "Q2001"), null);
        until(() -> shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().size() == 2);
        for (String qn : new String[]{"Q1001", "Q2001"}) {
            // Sending the PendingIntent records the launch on the application, where
            // getNextStartedActivity picks the launches up in order.
            shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(qn, qn.hashCode()).contentIntent.send();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(AskDetailsActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(qn, opened.getStringExtra("msgid"));
        }
    }
}
