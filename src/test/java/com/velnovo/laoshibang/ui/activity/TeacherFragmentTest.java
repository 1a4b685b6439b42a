/*
 * Tests the main screen's teachers tab against the seeded data. openTab builds PrimaryActivity,
 * checks the teacher tab and keeps the pull-to-refresh list in rows. names joins the first names
 * of every Teacher item, so one string comparison checks both which teachers are shown and their
 * order. position finds a grade or course by name in a filter grid. When logged in, the test pages
 * the online list, filters it, then switches to the followed and recent lists. When logged out,
 * choosing followed opens login and the tab stays on online.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The teachers tab of the main screen: online (paged, filtered by grade and subject), followed and recent teachers. */
@RunWith(RobolectricTestRunner.class)
public class TeacherFragmentTest {
    /**
     * Set by openTab and read by names and the tests, so openTab must run before either.
     */
    PrimaryActivity main;
    ListView rows;

    void openTab() throws Exception {
        main = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.rb_tab_teacher)).setChecked(true);
        // The teacher list view appears only once the tab's content has been created.
        until(() -> main.findViewById(R.id.lv_teacher) != null);
        rows = ((PullToRefreshListView) main.findViewById(R.id.lv_teacher)).getRefreshableView();
    }

    String names() {
        StringBuilder b = new StringBuilder();
        // Header and footer items are not Teacher objects, so they are skipped.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) instanceof Teacher) b.append(((Teacher) rows.getItemAtPosition(i)).getFirstName());
        return b.toString();
    }

    static int position(AdapterView<?> grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            Object o = grid.getItemAtPosition(i);
            // Any item that is not a Grade is cast to Course. Returning -1 for no match lets the
            // grade wait treat the grid as not yet loaded.
            if (name.equals(o instanceof Grade ? ((Grade) o).getName() : ((Course) o).getName())) return i;
        }
        return -1;
    }

    @Test
    public void onlinePagedFilteredFollowedAndRecent() throws Exception {
        Qt.login();
        // Follows teacher 3 before the tab opens, so the followed list later shows that teacher
        // alone.
        Qt.call("POST", "/follow", "follow=true&teacher_id=3");
        openTab();
        until(() -> names().length() == 2 * 10);   // ten two-character names
        ((ViewGroup) rows.getAdapter().getView(rows.getCount() - 1, null, rows)).getChildAt(0).performClick(); // "more"
        // The "more" footer loads the next page, which adds one teacher: 11 names, or 22
        // characters.
        until(() -> names().length() == 2 * 11);
        main.ivLeft.performClick();
        GridView grades = (GridView) main.findViewById(R.id.gv_grade);
        until(() -> position(grades, "一年级") >= 0);
        grades.performItemClick(grades, position(grades, "一年级"), 0);
        GridView subjects = (GridView) main.findViewById(R.id.gv_subject);
        subjects.performItemClick(subjects, position(subjects, "语文"), 0);
        // The confirm button applies grade and subject together. Only one teacher matches, and the
        // left button shows the filter as grade-subject.
        main.findViewById(R.id.btn_comment).performClick();
        until(() -> names().equals("李红"));
        assertEquals("一年级-语文", main.btLeft.getText().toString());
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_teacher_attention);
        until(() -> names().equals("张伟"));
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_teacher_history);
        // Besides the names, the first row must be on screen as a child, so its avatar can be
        // clicked.
        until(() -> names().equals("王明陈静张伟") && rows.getFirstVisiblePosition() <= 1 && rows.getChildCount() > 1);
        rows.getChildAt(1 - rows.getFirstVisiblePosition()).findViewById(R.id.riv_avatar).performClick(); // the first row's avatar opens its teacher
        assertEquals("1", Qt.nextIntent(main).getStringExtra("teacherId"));
    }

    @Test
    public void loggedOutFollowedTabAsksToLogIn() throws Exception {
        // Logging out first means the followed tab needs a login.
        PreferencesUtil.logout(RuntimeEnvironment.getApplication());
        openTab();
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_teacher_attention);
        Intent login = Qt.nextIntent(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // After sending the user to login, the tab group is back on online.
        assertTrue(((RadioButton) main.findViewById(R.id.rb_teacher_online)).isChecked());
    }
}
