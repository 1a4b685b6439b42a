/*
 * Opens QuestionListActivity with TYPE 1 after Qt.login. It checks that the four listed questions
 * are all resolved and that the footer's load-more view is hidden, since one page holds them all.
 * Tapping a row must open that same question.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.datastructure.RecommendQ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My resolved questions (TYPE 1, as the user screen opens it): only resolved rows, all on one page, a row opens its question. */
@RunWith(RobolectricTestRunner.class)
public class QuestionListActivityTest {

    @Test
    public void resolvedQuestions() throws Exception {
        Qt.login();
        Activity screen = Robolectric.buildActivity(QuestionListActivity.class, new Intent().putExtra("TYPE", 1)).setup().get();
        ListView rows = ((PullToRefreshListView) screen.findViewById(R.id.lv_request)).getRefreshableView();
        until(() -> rows.getCount() == 6); // header, four rows, footer
        for (int i = 1; i <= 4; i++) assertEquals("已解答", ((RecommendQ) rows.getItemAtPosition(i)).getAnswerStatus());
        // The footer sits at the last adapter position, and its first child is the load-more view,
        // which must be GONE.
        View more = ((ViewGroup) rows.getAdapter().getView(rows.getCount() - 1, null, rows)).getChildAt(0);
        assertEquals(View.GONE, more.getVisibility());
        Stubs.tapRow(rows, 2, R.id.rl_item);
        RecommendQ opened = (RecommendQ) Qt.nextIntent(screen).getSerializableExtra("QUESTION");
        // Position 2 is the second question after the header. The intent the tap started must
        // carry that question's number.
        assertEquals(((RecommendQ) rows.getItemAtPosition(2)).getNum(), opened.getNum());
    }
}
