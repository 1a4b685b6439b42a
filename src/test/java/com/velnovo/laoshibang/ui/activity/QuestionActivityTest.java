/*
 * Robolectric tests of QuestionActivity as reached from the user's question list. Before each
 * test, open logs in, waits for question Q1001 in QuestionListActivity, taps its row and waits
 * until three rows are both loaded and laid out: the question head and two answers. The tests then
 * tap views inside the list's children and check both the screen and the server state through
 * Qt.get. The h2000dp qualifier gives a screen tall enough that every row exists as a child view,
 * which getChildAt depends on.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.get;
import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.datastructure.RecommendQ;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A question and its answers and comments, opened from the user's question list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class QuestionActivityTest {
    /**
     * The question screen, set by open before each test.
     */
    Activity screen;
    /**
     * The screen's list; child 0 is the question and the children after it are answers or
     * comments, depending on the tab.
     */
    ListView list;

    @Before
    public void open() throws Exception {
        Qt.login();
        Activity mine = Robolectric.buildActivity(QuestionListActivity.class, new Intent().putExtra("TYPE", 0)).setup().get();
        ListView rows = ((PullToRefreshListView) mine.findViewById(R.id.lv_request)).getRefreshableView();
        // The list loads its rows later, so the test waits until the question appears before
        // tapping it.
        until(() -> position(rows, "Q1001") >= 0);
        Stubs.tapRow(rows, position(rows, "Q1001"), R.id.rl_item);
        screen = Qt.next(mine);
        list = (ListView) screen.findViewById(R.id.lv_listview);
        // Both counts are checked because getCount only shows what the adapter holds, while
        // getChildAt needs rows that have been laid out.
        until(() -> list.getCount() == 3 && list.getChildCount() == 3);
    }

    /**
     * Returns the first position holding a RecommendQ with the given number, or -1; items of any
     * other type are skipped.
     */
    static int position(ListView rows, String num) {
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) instanceof RecommendQ && num.equals(((RecommendQ) rows.getItemAtPosition(i)).getNum())) return i;
        return -1;
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsQuestionAndAnswers() {
        View head = list.getChildAt(0);
        assertEquals(Qt.STUDENT, text(head, R.id.tv_name));
        assertEquals("一元一次方程 3x+5=20 怎么解？", text(head, R.id.tv_content));
        assertEquals("t_wang", text(list.getChildAt(1), R.id.tv_name));
        assertEquals("移项得 3x=15，所以 x=5。", text(list.getChildAt(1), R.id.tv_content));
        // No answer carries the best mark before one is accepted.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_bestmark).getVisibility());
    }

    @Test
    public void likesQuestionAnswerAndComment() throws Exception {
        list.getChildAt(0).findViewById(R.id.iv_praise).performClick();
        until(() -> text(list.getChildAt(0), R.id.tv_praise).equals("2"));
        list.getChildAt(1).findViewById(R.id.iv_praise).performClick();
        until(() -> text(list.getChildAt(1), R.id.tv_praise).equals("2"));
        // The server records the like on the question and on the first answer.
        assertTrue(get("/question/Q1001").getBoolean("liked"));
        assertTrue(get("/question/Q1001").getJSONArray("answers").getJSONObject(0).getBoolean("liked"));
        ((RadioButton) screen.findViewById(R.id.rb_comment)).setChecked(true);
        until(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.tv_content).equals("注意移项要变号。"));
        list.getChildAt(1).findViewById(R.id.iv_praise).performClick();
        until(() -> text(list.getChildAt(1), R.id.tv_praise).equals("1"));
        assertTrue(get("/question/Q1001/comment").getJSONArray("rows").getJSONObject(0).getBoolean("liked"));
    }

    @Test
    public void acceptsBestAnswer() throws Exception {
        // Child 2 is the second answer, which is index 1 in the server's answers array.
        list.getChildAt(2).findViewById(R.id.bt_accept).performClick();
        PopupWindow confirm = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The accept button asks for confirmation in a popup first.
        Money.tap(confirm.getContentView().findViewById(R.id.dialog_confirm));
        until(() -> list.getChildAt(2).findViewById(R.id.tv_bestmark).getVisibility() == View.VISIBLE);
        assertTrue(get("/question/Q1001").getJSONArray("answers").getJSONObject(1).getBoolean("accepted"));
    }

    @Test
    public void commentsAndReplies() throws Exception {
        list.getChildAt(0).findViewById(R.id.tv_comment).performClick();
        ((EditText) screen.findViewById(R.id.et_text)).setText("我明白了");
        screen.findViewById(R.id.btn_send).performClick();
        until(() -> list.getChildCount() == 3);
        // Tapping the first comment makes the next message a reply to its author, as the hint
        // shows.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("回复t_wang", ((EditText) screen.findViewById(R.id.et_text)).getHint().toString());
        ((EditText) screen.findViewById(R.id.et_text)).setText("谢谢老师");
        screen.findViewById(R.id.btn_send).performClick();
        until(() -> list.getCount() == 4 && list.getChildCount() == 4); // the reply laid out, not only in the adapter
        JSONArray rows = get("/question/Q1001/comment").getJSONArray("rows");
        assertEquals("我明白了", rows.getJSONObject(1).getString("content"));
        // A comment sent from the head's comment button replies to the question's author.
        assertEquals(Qt.STUDENT, rows.getJSONObject(1).getString("replyTo"));
        assertEquals("t_wang", rows.getJSONObject(2).getString("replyTo"));
        assertEquals("谢谢老师", text(list.getChildAt(2), R.id.tv_content)); // threaded under the comment it answers
    }

    @Test
    public void commentSentFromAnswersTabShows() throws Exception {
        screen.findViewById(R.id.rb_comment).performClick();
        until(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.tv_content).equals("注意移项要变号。"));
        screen.findViewById(R.id.rb_answer).performClick();
        until(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.tv_comment).performClick();
        ((EditText) screen.findViewById(R.id.et_text)).setText("我明白了");
        screen.findViewById(R.id.btn_send).performClick();
        // Sending from the answers tab switches to the comments tab, where the new comment is
        // shown above the older one.
        until(() -> ((RadioButton) screen.findViewById(R.id.rb_comment)).isChecked() && list.getChildCount() == 3);
        assertEquals("我明白了", text(list.getChildAt(1), R.id.tv_content));
    }
}
