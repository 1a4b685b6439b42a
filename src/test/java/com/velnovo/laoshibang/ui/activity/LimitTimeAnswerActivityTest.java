/*
 * Checks LimitTimeAnswerActivity's question list: the unfiltered list, then opening an answered
 * question into AskDetailsActivity. The server then marks that question's answer viewed, and the
 * resolved and unresolved filters in the title menu narrow the list. shown turns the laid-out rows
 * into one string, so each expected state is awaited as a single comparison.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.get;
import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** My limited-time questions: all, then only the resolved or unresolved ones; opening an answered one marks it read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LimitTimeAnswerActivityTest {

    /** The rows' subjects and states as shown. */
    static String shown(ListView rows) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Children without is_ans_tv, such as headers, are skipped; each kept row adds
            // subject, state and a space, as in 八年级数学已解答 followed by a space.
            if (row.findViewById(R.id.is_ans_tv) != null)
                b.append(((TextView) row.findViewById(R.id.class_sub)).getText()).append(((TextView) row.findViewById(R.id.is_ans_tv)).getText()).append(' ');
        }
        // trim drops the last space, so three rows read as three entries separated by single
        // spaces.
        return b.toString().trim();
    }

    @Test
    public void filtersAndMarksRead() throws Exception {
        Qt.login();
        Activity screen = Robolectric.buildActivity(LimitTimeAnswerActivity.class).setup().get();
        ListView rows = ((PullToRefreshListView) screen.findViewById(R.id.rta_lv_request)).getRefreshableView();
        until(() -> shown(rows).equals("八年级英语等待解答 八年级数学已解答 八年级语文无效"));
        // Position 2 counts the header at 0, so it is the second question, 八年级数学, the answered
        // one.
        rows.performItemClick(rows, 2, 0);
        Intent detail = Qt.nextIntent(screen);
        assertEquals(AskDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Q2001", detail.getStringExtra("msgid"));
        // The question's two pictures travel with the intent as a serializable list.
        assertEquals(2, ((List<?>) detail.getSerializableExtra("questionpics")).size());
        // Opening the answered question marks its answer viewed on the server, which happens
        // asynchronously and is polled.
        until(() -> get("/question/Q2001").getJSONArray("answers").getJSONObject(0).getBoolean("viewed"));
        // The right title button opens the filter menu, whose items exist only once it is shown,
        // hence the wait for them.
        screen.findViewById(R.id.title_right).performClick();
        until(() -> screen.findViewById(R.id.tv_haven_answer) != null);
        screen.findViewById(R.id.tv_haven_answer).performClick();
        until(() -> shown(rows).equals("八年级数学已解答"));
        screen.findViewById(R.id.title_right).performClick();
        until(() -> screen.findViewById(R.id.tv_no_answer) != null);
        screen.findViewById(R.id.tv_no_answer).performClick();
        // The unresolved filter keeps the waiting and the invalid questions.
        until(() -> shown(rows).equals("八年级英语等待解答 八年级语文无效"));
    }
}
