/*
 * Robolectric tests of TeacherDetailsActivity as reached from TeacherSearchActivity. searchAndOpen
 * logs in, turns on rank display, checks that an empty search is refused, searches a keyword,
 * waits for four results and opens the chosen row, storing the new activity in profile. The tests
 * then read the profile's three ViewPager pages, follow and unfollow the teacher against the
 * server, start the connect screen, check a rank rise, and destroy a profile while its ratings
 * request is still pending.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Searching a teacher, the teacher's profile with its three pages, follow and unfollow, connect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TeacherDetailsActivityTest {
    /**
     * The opened profile, set by searchAndOpen at the start of each test.
     */
    Activity profile;

    String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void searchAndOpen(int row, String name) throws Exception {
        Qt.login();
        PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("isShowRank", true).commit(); // as the start leaves it (/qa/settings)
        Activity search = Robolectric.buildActivity(TeacherSearchActivity.class).setup().get();
        search.findViewById(R.id.btn_search).performClick();
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.et_keyword)).setText("英语");
        search.findViewById(R.id.btn_search).performClick();
        ListView rows = (ListView) search.findViewById(R.id.lv_teacher);
        until(() -> rows.getCount() == 4);
        assertEquals(name, ((com.velnovo.laoshibang.datastructure.Teacher) rows.getItemAtPosition(row)).getFirstName());
        // Subtracting the first visible position turns the adapter position into the index of the
        // child view.
        com.velnovo.laoshibang.msg.Backend.tapRow(rows.getChildAt(row - rows.getFirstVisiblePosition()));
        profile = Qt.next(search);
        // The profile fills in the name only after its data arrives.
        until(() -> text(profile, R.id.teach_name_tv).contains(name));
    }

    @Test
    public void profilePagesFollowAndConnect() throws Exception {
        searchAndOpen(1, "张伟");
        ViewPager pager = (ViewPager) profile.findViewById(R.id.mViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        until(() -> text(profile, R.id.teaching_experience).contains("十二年英语教学"));
        pager.setCurrentItem(1);
        // A page's views exist only once the pager has created that page, so the lookup can return
        // null at first.
        until(() -> profile.findViewById(R.id.total_rank_tv) != null && text(profile, R.id.total_rank_tv).matches("总排名：\\d+名"));
        pager.setCurrentItem(2);
        until(() -> profile.findViewById(R.id.accuracy_tv) != null && text(profile, R.id.accuracy_tv).contains("5"));
        profile.findViewById(R.id.care_tv).performClick();
        until(() -> text(profile, R.id.care_tv).equals("已关注"));
        // The follower count shown after following the teacher.
        assertEquals("关注 34", text(profile, R.id.care_num_tv));
        assertEquals("3", Qt.get("/teachers/following?rows=10&page=1").getJSONArray("rows").getJSONObject(0).getString("id"));
        profile.findViewById(R.id.care_tv).performClick();
        until(() -> text(profile, R.id.care_tv).equals("+ 关注"));
        // Unfollowing leaves the user's following list empty.
        assertEquals(0, Qt.get("/teachers/following?rows=10&page=1").getInt("total"));
        profile.findViewById(R.id.line_t_btn).performClick();
        Intent connect = Qt.nextIntent(profile);
        assertEquals(ConnectTeacherActivity.class.getName(), connect.getComponent().getClassName());
        QaToken token = (QaToken) connect.getSerializableExtra("TOKEN");
        assertNotNull(token);
        // The token names the same teacher, id 3, that appeared in the following list.
        assertEquals("3", token.getTeacher().getId());
    }

    @Test
    public void aTeacherWhoMovedUpShowsARise() throws Exception {
        searchAndOpen(0, "李红"); // rated 5 this week after 4.6 last week: first among English teachers, up from fourth
        ((ViewPager) profile.findViewById(R.id.mViewPager)).setCurrentItem(1);
        until(() -> profile.findViewById(R.id.rank_tv) != null && text(profile, R.id.rank_tv).equals("学科排名：1名"));
        // Moving from fourth to first is a rise of 4 − 1 = 3 places.
        assertEquals("学科排名上涨：比上周上升3名", text(profile, R.id.rise_rank_tv));
    }

    @Test
    public void leavingBeforeTheRatingsArrive() throws Exception {
        searchAndOpen(1, "张伟");
        // Builds a second profile from the same intent, so it can be destroyed without touching
        // profile.
        ActivityController<TeacherDetailsActivity> page = Robolectric.buildActivity(TeacherDetailsActivity.class, profile.getIntent()).setup();
        ((ViewPager) page.get().findViewById(R.id.mViewPager)).setCurrentItem(2); // asks the ratings
        // The page is destroyed before the ratings it asked for arrive.
        page.pause().stop().destroy();
        long end = System.currentTimeMillis() + 2000;
        // The test has no assertion: it passes if nothing throws while the late answer is handled
        // during these two seconds.
        until(() -> System.currentTimeMillis() > end); // the answer comes to a page no longer shown
    }
}
