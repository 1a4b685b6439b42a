package com.velnovo.laoshibang.ui.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.datastructure.RecommendQ;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.ui.activity.AskActivity;
import com.velnovo.laoshibang.ui.activity.BaseActivity;
import com.velnovo.laoshibang.ui.activity.PrimaryActivity;
import com.velnovo.laoshibang.ui.activity.QuestionActivity;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home tab: recommended questions paged, filtered by grade and course (remembered), a row and the ask button. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    public static void login() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String phone = Stubs.newPhone(), token = Stubs.register(phone, "secret12");
        PreferencesUtil.setAccessToken(token, app);
        PreferencesUtil.setUserName(phone, app);
        NetCenter.Instance(app).initToken(token);
    }

    static int total(String... filter) throws Exception {
        return Stubs.call("GET", "/question/recommendation", null, filter).getJSONObject("data").getInt("total");
    }

    /** Rows shown: the list's items less the pull-to-refresh header and the footer. */
    static int rows(ListView lv) {
        return lv.getAdapter().getCount() - 2;
    }

    @Test
    public void recommendedQuestions() throws Exception {
        login();
        Activity home = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        ListView lv = ((PullToRefreshListView) home.findViewById(R.id.lv_request)).getRefreshableView();
        int all = total();
        Stubs.await(() -> rows(lv) == Math.min(10, all));
        // the "more" footer loads the next page until the list is whole, then gives way to the end
        View more = ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0);
        while (rows(lv) < all) {
            int before = rows(lv);
            assertEquals(View.VISIBLE, more.getVisibility());
            more.performClick();
            Stubs.await(() -> rows(lv) > before);
        }
        assertEquals(all, rows(lv));
        assertEquals(View.GONE, more.getVisibility());

        // the title's pop-down filters by grade and course
        ((BaseActivity) home).getMenu().getMenu_title().performClick();
        Stubs.await(() -> home.findViewById(R.id.lv_menu) != null && ((ListView) home.findViewById(R.id.lv_menu)).getCount() > 1);
        ListView grades = home.findViewById(R.id.lv_menu), courses = home.findViewById(R.id.lv_subject);
        int g = 0;
        while (!"Junior1".equals(((Grade) grades.getItemAtPosition(g)).getType())) g++;
        grades.performItemClick(null, g, 0);
        int c = 0;
        while (!"Math".equals(((Course) courses.getItemAtPosition(c)).getType())) c++;
        courses.performItemClick(null, c, 0);
        int math7 = total("grade", "Junior1", "subject", "Math");
        Stubs.await(() -> rows(lv) == math7);
        for (int i = 1; i <= math7; i++) assertEquals("七年级", ((RecommendQ) lv.getItemAtPosition(i)).getGrade());
        assertEquals("Junior1", home.getSharedPreferences("homefragment", Context.MODE_PRIVATE).getString("GRADE_KEY", ""));

        // a row opens that question; the right button opens the ask screen
        Stubs.tapRow(lv, 1, R.id.rl_item);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(((RecommendQ) lv.getItemAtPosition(1)).getId(), ((RecommendQ) open.getSerializableExtra("QUESTION")).getId());
        ((BaseActivity) home).getMenu().getMenu_right_btn().performClick();
        assertEquals(AskActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the filter is remembered by the next home screen
        Activity again = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        ListView lv2 = ((PullToRefreshListView) again.findViewById(R.id.lv_request)).getRefreshableView();
        Stubs.await(() -> rows(lv2) == math7);
        assertEquals("七年级 数学", ((TextView) ((BaseActivity) again).getMenu().getMenu_title().getCurrentView()).getText().toString());
    }

    @Test
    public void theRememberedGradeShowsItsOwnCourses() throws Exception {
        login();
        RuntimeEnvironment.getApplication().getSharedPreferences("homefragment", Context.MODE_PRIVATE).edit() // as a pick leaves them
                .putString("GRADE_KEY", "Junior1").putString("GRADE_NAME", "七年级").putString("COURSE_KEY", "Math").putString("COURSE_NAME", "数学").commit();
        Activity home = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        ((BaseActivity) home).getMenu().getMenu_title().performClick();
        Stubs.await(() -> home.findViewById(R.id.lv_subject) != null && ((ListView) home.findViewById(R.id.lv_subject)).getCount() > 1);
        assertEquals(5, ((ListView) home.findViewById(R.id.lv_subject)).getCount()); // 全部 and 七年级's four, not every grade's
    }
}
