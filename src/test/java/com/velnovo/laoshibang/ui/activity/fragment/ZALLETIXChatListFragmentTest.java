/*
 * Checks the chat tab of PrimaryActivity with Backend users: a teacher with a nickname sends an
 * XMPP chat to a logged-in student, the app's XMPP service stores it in the DBHelper chat
 * database, and the row must show the nickname, an unread count of 1, the message and a loaded
 * avatar, then open IDAYIP2PChatActivity for the teacher's address. The second test logs a new
 * user in on the same device and expects an empty list. chatArrives returns the sender's
 * connection so each test can disconnect it.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import static com.velnovo.laoshibang.msg.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.msg.Backend;
import com.velnovo.laoshibang.ui.activity.IDAYIP2PChatActivity;
import com.velnovo.laoshibang.ui.activity.PrimaryActivity;
import com.zalletix.xmpp.sqlite.DBHelper;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The chat list, the main screen's 聊天 tab: a message from a peer lands in the local chat DB; the row shows the peer's nickname and avatar from UserCache and opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class ZALLETIXChatListFragmentTest {

    /** The chat DB is a process-wide single instance that keeps the first context given; each test starts as a new process does. */
    @Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field helper = DBHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        // set(null, null) writes the static field; Robolectric gives each test a new Application,
        // and without this getInstance would return the helper holding the previous test's one.
        helper.set(null, null);
    }

    /** The app's XMPP service runs and a chat from {@code from} to {@code to} lands in the chat DB; the sender stays connected. */
    private static XMPPTCPConnection chatArrives(Backend from, Backend to) throws Exception {
        Backend.xmppService();
        // The sender logs in on its own connection and stays connected, so the stanza goes out
        // from it.
        XMPPTCPConnection t = from.xmpp(new ArrayList<>());
        Message m = new Message(to.name + "@im.tutoring.example", Message.Type.chat);
        m.setBody("明天上课吗");
        t.sendStanza(m);
        DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
        // Polls the chat list until it has one row; each cursor is closed by try-with-resources
        // before the next poll.
        until(() -> { try (android.database.Cursor c = db.queryChatList()) { return c.getCount() == 1; } });
        return t;
    }

    @Test
    public void conversationWithNicknameAvatarAndUnreadBadge() throws Exception {
        // The teacher is registered with a nickname; the student gets none and is logged in to the
        // app.
        Backend teacher = new Backend().register("王老师"), me = new Backend().register(null).loginApp();
        teacher.call("PUT", "/student", "user.portraitUrl", "http://api.tutorapp.example/img/t_wang.png");
        XMPPTCPConnection t = chatArrives(teacher, me);

        PrimaryActivity host = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        host.findViewById(R.id.rb_tab_chat).performClick();
        // The list view exists only once the tab's fragment is shown, so it is waited for before
        // use.
        until(() -> host.findViewById(R.id.chatlist) != null);
        ListView list = host.findViewById(R.id.chatlist);
        until(() -> list.getChildCount() == 1 && "王老师".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString()));
        TextView hint = list.getChildAt(0).findViewById(R.id.tv_hint);
        // One unread message gives a badge of 1.
        assertEquals("1", hint.getText().toString());
        assertEquals("明天上课吗", ((TextView) list.getChildAt(0).findViewById(R.id.tv_history)).getText().toString());
        ImageView avatar = list.getChildAt(0).findViewById(R.id.riv_avatar);
        // The avatar loads from portraitUrl asynchronously; a BitmapDrawable means it arrived.
        until(() -> avatar.getDrawable() instanceof BitmapDrawable);

        Backend.tapRow(list.getChildAt(0));
        Intent open = shadowOf(host).getNextStartedActivity();
        // Exactly one activity must resolve the tap's intent, and it must be IDAYIP2PChatActivity.
        assertEquals(1, host.getPackageManager().queryIntentActivities(open, 0).size());
        assertEquals(IDAYIP2PChatActivity.class.getName(), host.getPackageManager().queryIntentActivities(open, 0).get(0).activityInfo.name);
        // CHATID is the teacher's full address, in the same form chatArrives sends to.
        assertEquals(teacher.name + "@im.tutoring.example", open.getStringExtra("CHATID"));
        t.disconnect();
    }

    @Test
    public void nextUserOnTheDeviceSeesNoneOfTheFirstUsersChats() throws Exception {
        Backend teacher = new Backend().register("王老师"), first = new Backend().register(null).loginApp();
        XMPPTCPConnection t = chatArrives(teacher, first);
        t.disconnect();

        // A second student logs in on the same device after the first one's chat was stored.
        new Backend().register(null).loginApp();
        PrimaryActivity host = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        host.findViewById(R.id.rb_tab_chat).performClick();
        until(() -> host.findViewById(R.id.chatlist) != null && ((ListView) host.findViewById(R.id.chatlist)).getAdapter() != null);
        // Zero rows: the first user's stored conversation is not listed for the new user.
        assertEquals(0, ((ListView) host.findViewById(R.id.chatlist)).getAdapter().getCount());
    }
}
