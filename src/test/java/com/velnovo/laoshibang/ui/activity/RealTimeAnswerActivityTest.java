/*
 * Checks the real-time sessions list after Qt.login. The first session row's avatar starts
 * TeacherDetailsActivity for a result. Its rating button starts RatingTeacherActivity with request
 * code 109. After the rating is committed, its result is handed back by hand, and the list then
 * hides that row's rating button.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** My real-time sessions: a row opens its teacher, and its rating marks the row rated. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RealTimeAnswerActivityTest {

    @Test
    public void rowsOpenTeacherAndRating() throws Exception {
        Qt.login();
        Activity screen = Robolectric.buildActivity(RealTimeAnswerActivity.class).setup().get();
        ListView rows = ((PullToRefreshListView) screen.findViewById(R.id.rta_lv_request)).getRefreshableView();
        // The first session row is child 1, so the test waits until four children exist before
        // using it.
        until(() -> rows.getChildCount() == 4);
        View first = rows.getChildAt(1);
        first.findViewById(R.id.teach_riv_avatar).performClick();
        ShadowActivity.IntentForResult teacher = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(TeacherDetailsActivity.class.getName(), teacher.intent.getComponent().getClassName());
        assertEquals("1", teacher.intent.getStringExtra("teacherId"));
        first.findViewById(R.id.evaluation_btn).performClick();
        ShadowActivity.IntentForResult rating = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(109, rating.requestCode);
        assertEquals("A3001", rating.intent.getStringExtra("tutorNumber"));
        // The default is true, so reading false shows the extra was set to false.
        assertFalse(rating.intent.getBooleanExtra("isAnsOver", true));
        Activity rate = Robolectric.buildActivity(RatingTeacherActivity.class, rating.intent).setup().get();
        rate.findViewById(R.id.btn_commit).performClick();
        until(rate::isFinishing);
        // Robolectric does not deliver results between separately built activities, so the rating
        // result is passed back to the list by hand.
        shadowOf(screen).receiveResult(rating.intent, Activity.RESULT_OK, shadowOf(rate).getResultIntent());
        // Child 1 is fetched again on each check because the list may rebind its views after the
        // result.
        until(() -> rows.getChildAt(1).findViewById(R.id.evaluation_btn).getVisibility() == View.GONE);
    }
}
