/*
 * Follows a composed question from the compose screen into the teacher picker and checks the exits
 * the picker offers. The compose screen uploads its photo and starts the picker with a QA_TOKEN.
 * The picker's row, avatar and connect button each start a screen, read one at a time through
 * next, and the right menu button starts the arranging screen. Committing offline finishes the
 * picker with result 88. The server's question list records that question as OFFLINE, and the
 * compose screen finishes when the result is passed back to it.
 */
package com.velnovo.laoshibang.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.ui.activity.fragment.HomeFragmentTest;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Online from the compose screen: the teachers for its grade and subject, their screens, and the offline commit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskOnlineSelectTeacherTest {

    static String next(Activity a) {
        // Consumes the next started intent, so successive calls see each tap's screen in turn
        // rather than the first one again.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void pickTeacherOrCommit() throws Exception {
        HomeFragmentTest.login();
        Activity compose = AskContentActivityTest.compose(0, AskCameraActivityTest.jpeg("o1.jpg", 640, 480).getPath());
        AskContentActivityTest.pickGradeSubject(compose);
        compose.findViewById(R.id.btn_ask_teacher).performClick();
        // The picker starts only after the upload answers, so it is polled with peek, which does
        // not consume it.
        Stubs.await(() -> shadowOf(compose).peekNextStartedActivity() != null);
        Intent online = shadowOf(compose).getNextStartedActivity();
        QaToken token = (QaToken) online.getSerializableExtra("QA_TOKEN");
        assertTrue(token.getImages().get(0).getNetPath().contains("/oss/"));

        Activity pick = Robolectric.buildActivity(AskOnlineSelectTeacher.class, online).setup().get();
        ListView lv = ((PullToRefreshListView) pick.findViewById(R.id.rta_lv_select)).getRefreshableView();
        // Waits for at least three adapter rows before row 1 is read.
        Stubs.await(() -> lv.getAdapter().getCount() > 2);
        assertEquals("王明老师", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        com.velnovo.laoshibang.msg.Backend.tapRow(lv.getChildAt(1));
        Intent details = shadowOf(pick).getNextStartedActivity();
        assertEquals(TeacherDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("teacherId"));
        // A row tap must pass teacherId 1 and isFind 2 to the details screen.
        assertEquals(2, details.getIntExtra("isFind", 0));
        lv.getChildAt(1).findViewById(R.id.riv_avatar).performClick();
        assertEquals(TeacherDetailsActivity.class.getName(), next(pick));
        View connect = lv.getChildAt(1).findViewById(R.id.bt_connect);
        assertTrue(connect.isEnabled());
        connect.performClick();
        assertEquals(ConnectTeacherActivity.class.getName(), next(pick));
        ((BaseActivity) pick).getMenu().getMenu_right_btn().performClick();
        assertEquals(ArrangeTeacherActivity.class.getName(), next(pick));

        pick.findViewById(R.id.btn_commit).performClick();
        Stubs.await(pick::isFinishing);
        assertEquals(88, shadowOf(pick).getResultCode());
        // The newest question, the single row on page 1, must carry the offline answer type that
        // the commit set.
        assertEquals("OFFLINE", Stubs.call("GET", "/questions", PreferencesUtil.getAccessToken(pick), "rows", "1", "page", "1")
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0).getJSONObject("answerType").getString("name"));
        // Hands the picker's 88 result and result intent back to the compose screen, which must
        // finish in response.
        shadowOf(compose).receiveResult(online, 88, shadowOf(pick).getResultIntent());
        assertTrue(compose.isFinishing());
    }
}
