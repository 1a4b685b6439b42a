package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Sessions still to rate, and rating one: stars and text sent, the row marked, the session off the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class EvaluationTeacherActivityTest {

    @Test
    public void ratesASession() throws Exception {
        Qt.login();
        Activity screen = Robolectric.buildActivity(EvaluationTeacherActivity.class).setup().get();
        ListView rows = ((PullToRefreshListView) screen.findViewById(R.id.ev_listView)).getRefreshableView();
        // Four laid-out children, of which child 1 is the first session row.
        until(() -> rows.getChildCount() == 4);
        View first = rows.getChildAt(1);
        first.findViewById(R.id.evaluation_btn).performClick();
        // The rating screen is started for a result, so it is taken from the for-result queue, not
        // from the plain started-activity queue.
        ShadowActivity.IntentForResult toRating = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("A3001", toRating.intent.getStringExtra("tutorNumber"));
        // Built from the captured intent, so it gets the same tutorNumber extra.
        Activity rating = Robolectric.buildActivity(RatingTeacherActivity.class, toRating.intent).setup().get();
        ((RatingBar) rating.findViewById(R.id.accuracyt_ratingBar)).setRating(4.5f);
        ((RatingBar) rating.findViewById(R.id.service_attitude_ratingBar)).setRating(5f);
        ((RatingBar) rating.findViewById(R.id.ans_efficiency_ratingBar)).setRating(4f);
        ((RatingBar) rating.findViewById(R.id.recommended_index_RatingBar)).setRating(5f);
        ((EditText) rating.findViewById(R.id.edt_evluation)).setText("讲得很清楚");
        rating.findViewById(R.id.btn_commit).performClick();
        // Waits for the rating screen to finish, then reads the result code it set.
        until(rating::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        // Separately built activities are not linked, so the result is handed back by hand
        // together with the original request intent.
        shadowOf(screen).receiveResult(toRating.intent, Activity.RESULT_OK, shadowOf(rating).getResultIntent());
        // The rated row, still child 1, shows its evaluated marker once the list has reacted to
        // the result.
        until(() -> rows.getChildAt(1).findViewById(R.id.evaled_tv).getVisibility() == View.VISIBLE);
        JSONObject todo = Qt.get("/tutor/rank/todo?rows=10&page=1");
        assertEquals(1, todo.getInt("total"));
        assertEquals("A3002", todo.getJSONArray("rows").getJSONObject(0).getString("tutorNumber"));
        assertEquals("5", Qt.get("/teacher/ranking?teacherId=1").getString("rank2WeeklyAvg"));
    }

    @Test
    public void afterALiveSessionRatingGoesBackToTheMainScreen() throws Exception {
        Qt.login();
        // Opened with only a tutorNumber extra rather than for a result from the list.
        Activity rating = Robolectric.buildActivity(RatingTeacherActivity.class, new Intent().putExtra("tutorNumber", "A3002")).setup().get();
        // In this mode the left menu button is hidden.
        assertEquals(View.GONE, rating.findViewById(R.id.menu_left).getVisibility());
        // Commits without setting any rating or text.
        rating.findViewById(R.id.btn_commit).performClick();
        Intent main = Qt.nextIntent(rating);
        assertEquals(PrimaryActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.hasCategory(RatingTeacherActivity.QA_FINISH));
    }
}
