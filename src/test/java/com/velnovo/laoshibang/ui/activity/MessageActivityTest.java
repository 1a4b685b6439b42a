/*
 * Exercises the messages screen against a Backend user. System messages load ten to a page with a
 * load-more footer; a tap marks a message read and opens its gift or detail screen; a long press
 * deletes after a dialog; the Q&A tab lists answers. rows and text read the ListView adapter
 * directly, and until polls the main looper until a condition holds. Other tests cover the Q&A tab
 * when logged out, a promotion push tapped while logged out, and a teacher's answer arriving as a
 * Q&A message.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.msg.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.android.tpush.XGPushManager;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.msg.Backend;
import com.velnovo.laoshibang.net.NetCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The messages screen: system messages paged, opened (marked read, to their detail screens), deleted; the Q&A tab. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    /**
     * Counts data rows only. The adapter's count includes the pull-to-refresh header and the
     * load-more footer, so both are subtracted. With no adapter set yet, the result is zero.
     */
    static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Inflates a fresh view for the adapter position and reads the TextView with the given id. The
     * header counts as a position, so position 1 is the first message.
     */
    static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void systemMessagesPagedOpenedDeletedThenQa() throws Exception {
        // The paging checks below expect a newly registered user to hold eleven system messages:
        // ten on the first page and one more after load more.
        Backend me = new Backend().register(null).loginApp();
        MessageActivity act = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) act.findViewById(R.id.lv_msg)).getRefreshableView();
        until(() -> rows(list) == 10);
        // The last adapter position is the footer, and its first child is the load-more control,
        // which must hide once nothing more remains.
        View more = ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
        more.performClick();
        until(() -> rows(list) == 11);
        assertEquals(View.GONE, more.getVisibility());
        assertEquals("新用户礼包", text(list, 1, R.id.tv_sys_title));

        // Opening the first message marks it read. The unread count kept in push_pref then drops
        // to 10, and the server's own count must agree.
        list.performItemClick(null, 1, 1);
        Intent gift = shadowOf(act).getNextStartedActivity();
        until(() -> "10".equals(act.getSharedPreferences("push_pref", 0).getString("unreadsystem", "")));
        assertEquals(10, me.json("GET", "/user/messages/unread/count").getJSONObject("data").getInt("unreadSystemMessageCount"));
        // Starts the gift screen from the captured intent, as the system would.
        SystemGiftActivity giftAct = Robolectric.buildActivity(SystemGiftActivity.class, gift).setup().get();
        assertEquals("新用户礼包", ((TextView) giftAct.findViewById(R.id.title)).getText().toString());
        assertEquals("30分钟", ((TextView) giftAct.findViewById(R.id.tv_sysgift_time)).getText().toString());
        giftAct.findViewById(R.id.btn_sysgift_back).performClick();
        assertTrue(giftAct.isFinishing());

        // The second message opens the plain detail screen, whose body is loaded into a WebView as
        // data.
        list.performItemClick(null, 2, 2);
        SystemDetailActivity detail = Robolectric.buildActivity(SystemDetailActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        assertEquals("欢迎使用老师帮", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.tv_sys_content)).getLastLoadData().data.contains("名师在线解答"));

        // Asking for page 2 with one row per page yields the second message, the one at list
        // position 2. Its id must vanish after the delete.
        String deleted = me.json("GET", "/user/messages/system", "rows", "1", "page", "2").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("id");
        // Calls the long-click listener directly, because the list items are not laid out. The
        // dialog's positive button confirms the delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Eleven rows minus the deleted one leave ten, and the server total must also say 10.
        until(() -> rows(list) == 10);
        String left = me.call("GET", "/user/messages/system", "rows", "20", "page", "1");
        assertTrue(left.contains("\"total\":10") && !left.contains("\"" + deleted + "\""));

        // Switching tabs reloads the same ListView with question messages.
        act.findViewById(R.id.rb_msg_qa).performClick();
        until(() -> rows(list) == 1 && text(list, 1, R.id.tv_teacher_name).equals("王明老师"));
        list.performItemClick(null, 1, 1);
        Intent ask = shadowOf(act).getNextStartedActivity();
        assertEquals(AskDetailsActivity.class.getName(), ask.getComponent().getClassName());
        // The question's id travels to the details screen as the msgid extra.
        assertEquals("Q2001", ask.getStringExtra("msgid"));
        // Opening the Q&A message clears the unread Q&A counter to "0".
        until(() -> "0".equals(act.getSharedPreferences("push_pref", 0).getString("unreadqa", "")));
    }

    @Test
    public void qaTabAsksLoggedOutUserToLogIn() {
        // No user is logged in, so choosing the Q&A tab starts LoginActivity instead, and the
        // radio group stays on system messages.
        MessageActivity act = Robolectric.buildActivity(MessageActivity.class).setup().get();
        act.findViewById(R.id.rb_msg_qa).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((RadioButton) act.findViewById(R.id.rb_msg_system)).isChecked());
        assertFalse(((RadioButton) act.findViewById(R.id.rb_msg_qa)).isChecked());
    }

    @Test
    public void loggedOutPromotionPushOpensLoginNotRawJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetCenter.Instance(app).clearToken();  // logged out: no token kept from an earlier test
        // Delivers a push whose payload marks it as a promotion with qn P9. The notification is
        // then looked up by tag "P9" and by the hashCode of "P9" as its id.
        XGPushManager.pushTextMessage(app, "通知", "{\"aps\":{\"alert\":\"新课上线\"},\"zalletix\":{\"type\":\"promotion\",\"qn\":\"P9\"}}", null);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        until(() -> shadowOf(nm).getNotification("P9", "P9".hashCode()) != null);
        // Firing the notification's PendingIntent records a started activity on the application,
        // and MessageActivity is built from that intent.
        shadowOf(nm).getNotification("P9", "P9".hashCode()).contentIntent.send();
        MessageActivity act = Robolectric.buildActivity(MessageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // MessageActivity is expected to start login by itself. String.valueOf below keeps the
        // check valid when no toast was shown.
        until(() -> shadowOf(act).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("invalid_token"));
    }

    @Test
    public void teachersAnswerArrivesAsQaMessageThatOpensItsQuestion() throws Exception {
        Backend me = new Backend().register(null).loginApp();
        // Posts an offline question, and the server answers with its questionNumber.
        String qn = me.json("POST", "/question", "grade", "Junior2", "subject", "Math", "content", "3x+5=20 怎么解？", "answerType", "OFFLINE").getString("questionNumber");
        // The _test route answers the question as teacher 1, which should produce a Q&A message
        // for this user.
        me.call("POST", "/_test/answer", "questionNumber", qn, "teacherId", "1", "content", "先移项得3x=15，再除以3，x=5。");
        MessageActivity act = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) act.findViewById(R.id.lv_msg)).getRefreshableView();
        act.findViewById(R.id.rb_msg_qa).performClick();
        // Waits for laid-out children as well as adapter rows, because tapRow needs a real child
        // view. Child 1 is the first item after the header.
        until(() -> rows(list) == 2 && list.getChildCount() > 2 && text(list, 1, R.id.tv_content_qa).equals("王明老师回答了你的问题"));
        Backend.tapRow(list.getChildAt(1));
        AskDetailsActivity details = Robolectric.buildActivity(AskDetailsActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
        // The details screen loads the teacher's answer asynchronously, so the test waits for the
        // text instead of reading it at once.
        until(() -> ((TextView) details.findViewById(R.id.tv_teacher_answer)).getText().toString().equals("先移项得3x=15，再除以3，x=5。"));
    }
}
