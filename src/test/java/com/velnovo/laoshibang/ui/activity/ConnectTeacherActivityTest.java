/*
 * Builds the student's call screen from a QaToken that names a teacher, and checks the server-side
 * queue that LiveStubs exposes through state and waiting. Tests switch the queued teacher by
 * tapping a recommended one, cancel with back plus confirm, and wait for an accept that opens the
 * whiteboard. They also reach the same call screen from the teacher tab and from a chat tile.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.LiveStubs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.QaToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.zalletix.xmpp.XMPPService;

/** Calling a chosen teacher: the question queued, the ring, other teachers, switching, cancelling; the accept. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTeacherActivityTest {

    /**
     * Returns the controller so a test can drive the screen's later lifecycle; these tests only
     * use get.
     */
    static ActivityController<ConnectTeacherActivity> call(String teacherId, String teacherName) {
        Intent i = new Intent().putExtra("TOKEN", token(teacherId, teacherName));
        return Robolectric.buildActivity(ConnectTeacherActivity.class, i).setup();
    }

    @Test
    public void callSwitchAndCancel() throws Exception {
        student();
        mode("0", "0");
        ConnectTeacherActivity a = call("1", "t_wang").get();
        // The calling text is checked right after setup, before queued waits for the server queue.
        assertEquals("正在呼叫...", ((TextView) a.findViewById(R.id.tv_queen)).getText().toString());
        queued(a);
        assertEquals("t_wang", state("queues").getJSONObject(0).getString("teacher"));
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_teachers)).getRefreshableView();
        until(() -> rows(list).getCount() > 0);
        // switch to another recommended teacher
        int row = list.getHeaderViewsCount();
        String other = ((com.velnovo.laoshibang.datastructure.Teacher) rows(list).getItem(0)).getName();
        // The first recommendation must differ from the teacher being called, otherwise the switch
        // below would not be visible.
        assertNotEquals("t_wang", other);
        list.performItemClick(list.getChildAt(row), row, row);
        confirm();
        // Any exception from state counts as not yet, so polling goes on until the queue names the
        // new teacher.
        until(() -> { try { return other.equals(state("queues").getJSONObject(0).getString("teacher")); } catch (Exception e) { return false; } });
        // cancel: the queue is gone on the server and the screen closes
        a.onBackPressed();
        confirm();
        until(() -> { try { return state("queues").length() == 0 && a.isFinishing(); } catch (Exception e) { return false; } });
    }

    @Test
    public void otherTeachersNamedOnce() throws Exception {
        student();
        mode("0", "0");
        ConnectTeacherActivity a = call("1", "t_wang").get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.lv_teachers)).getRefreshableView();
        until(() -> rows(list).getCount() > 0);
        // The name is rendered straight from the adapter with the 老师 suffix, and the screen is
        // then cancelled so no queue is left.
        assertEquals("陈静老师", ((TextView) rows(list).getView(0, null, list).findViewById(R.id.tv_name)).getText().toString());
        a.onBackPressed();
        confirm();
        until(() -> waiting() == 0 && a.isFinishing());
    }

    @Test
    public void teacherAcceptsAndTheWhiteboardOpens() throws Exception {
        student();
        ServiceController<XMPPService> x = xmpp();
        // Unlike the other tests, no mode is set before calling teacher 8, and started then
        // returns the whiteboard screen.
        ConnectTeacherActivity a = call("8", "t_zhou").get();
        Intent wb = started(a);
        assertEquals(WhiteBoardActivity.class.getName(), wb.getComponent().getClassName());
        QaToken t = (QaToken) wb.getSerializableExtra("TOKEN");
        assertEquals("t_zhou", session().getString("teacher"));   // 周 is one of data.json's qtTeachers
        assertEquals(session().getString("room"), t.getRoom().getMucId());
        // The token's room and tutor number must both come from the same server session.
        assertEquals(session().getString("tutorNumber"), t.getTutorNum());
        assertTrue(a.isFinishing());
        x.destroy();
    }

    @Test
    public void teacherTabCallIsQueued() throws Exception {
        student();
        mode("0", "0");
        PrimaryActivity main = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        ((android.widget.RadioButton) main.findViewById(R.id.rb_tab_teacher)).setChecked(true);
        until(() -> main.findViewById(R.id.lv_teacher) != null);
        ListView rows = ((PullToRefreshListView) main.findViewById(R.id.lv_teacher)).getRefreshableView();
        until(() -> rows.getCount() > 3);
        rows.getAdapter().getView(3, null, rows).findViewById(R.id.bt_connect).performClick();   // 郑's row, one of data.json's qtTeachers
        ConnectTeacherActivity a = Robolectric.buildActivity(ConnectTeacherActivity.class, started(main)).setup().get();
        // Waits for either outcome and then requires the queued one, so a screen that gave up
        // fails quickly instead of timing out.
        until(() -> a.isFinishing() || waiting() == 1);
        assertFalse(a.isFinishing());
        assertEquals("t_zheng", state("queues").getJSONObject(0).getString("teacher"));
    }

    @Test
    public void chatCallTileCallsThatTeacher() throws Exception {
        student();
        mode("0", "0");
        com.velnovo.laoshibang.msg.Backend.xmppService();
        IDAYIP2PChatActivity chat = Robolectric.buildActivity(IDAYIP2PChatActivity.class, new Intent("com.zalletix.xmpp.message")
                .putExtra("CHATID", "t_wang@im.tutoring.example").putExtra("CHATN", "王老师").putExtra("CHATS", "pc")).setup().get();
        chat.findViewById(R.id.iv_extra).performClick();
        android.widget.GridView tiles = chat.findViewById(R.id.gv_extra);
        // Drains the main looper so the tile grid is laid out before its child is read.
        shadowOf(chat.getMainLooper()).idle();
        com.velnovo.laoshibang.msg.Backend.tapRow(tiles.getChildAt(2));   // 连线
        Intent call = shadowOf(chat).getNextStartedActivity();
        android.content.pm.PackageManager pm = chat.getPackageManager();
        // The call intent must resolve to the call screen alone, and the make-call action must
        // resolve to exactly one activity.
        assertEquals(1, pm.queryIntentActivities(call, 0).size());
        assertEquals(ConnectTeacherActivity.class.getName(), pm.queryIntentActivities(call, 0).get(0).activityInfo.name);
        assertEquals(1, pm.queryIntentActivities(new Intent(XMPPService.ACTION_MAKECALL), 0).size());   // the chat's call record
        ConnectTeacherActivity a = Robolectric.buildActivity(ConnectTeacherActivity.class, call).setup().get();
        queued(a);
        assertEquals("t_wang", state("queues").getJSONObject(0).getString("teacher"));
    }
}
