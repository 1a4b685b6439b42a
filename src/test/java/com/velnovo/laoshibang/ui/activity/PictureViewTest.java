/*
 * Checks the picture viewers opened from question screens, against data the test backend serves
 * after Qt.login resets it. In the question screen, a row's picture and an answerer's avatar each
 * start PictureViewActivity with a URL, and a tap on the viewer's content finishes it. From an
 * asked question's details, the second photo opens ImagePagerActivity with both URLs, positioned
 * on the tapped one. The h2000dp screen height gives every list row its own child view.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.RecommendQ;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** A question's picture and an answerer's avatar full screen; an asked question's photos in the swipe pager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PictureViewTest {

    @Test
    public void questionPictureAndAvatar() throws Exception {
        Qt.login();
        RecommendQ q = new RecommendQ(); // as the home list hands a row over
        q.setNum("Q1001");
        q.setAsker(Qt.STUDENT);
        q.setPic("http://api.tutorapp.example/img/q1001.png");
        Activity screen = Robolectric.buildActivity(QuestionActivity.class, new Intent().putExtra("QUESTION", q)).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_listview);
        // Child 0 carries the question's picture and child 1 an answerer's avatar, so the wait
        // needs all three children.
        until(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.v_pic_select).performClick();
        Intent picture = Qt.nextIntent(screen);
        assertEquals("http://api.tutorapp.example/img/q1001.png", picture.getStringExtra("URL"));
        // Besides the URL, a Parcelable BOUND extra must be present for the viewer.
        assertNotNull(picture.getParcelableExtra("BOUND"));
        Activity viewer = Robolectric.buildActivity(PictureViewActivity.class, picture).setup().get();
        ((android.view.ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
        list.getChildAt(1).findViewById(R.id.riv_avatar).performClick();
        assertEquals("http://api.tutorapp.example/img/t_wang.png", Qt.nextIntent(screen).getStringExtra("URL"));
    }

    @Test
    public void askedQuestionPhotosInThePager() throws Exception {
        Qt.login();
        Activity detail = Robolectric.buildActivity(AskDetailsActivity.class, new Intent().putExtra("msgid", "Q2001")).setup().get();
        // A non-empty teacher answer shows that the details, including the photo URLs, have
        // arrived.
        until(() -> ((android.widget.TextView) detail.findViewById(R.id.tv_teacher_answer)).length() > 0);
        detail.findViewById(R.id.iv_detail_pic2).performClick();
        Intent pager = Qt.nextIntent(detail);
        // The list carries both photos. Tapping the second one makes index 1 the pager's current
        // item.
        assertEquals(2, ((List<?>) pager.getSerializableExtra("image_urls")).size());
        Activity images = Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get();
        ViewPager vp = (ViewPager) ((android.view.ViewGroup) images.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, vp.getAdapter().getCount());
        assertEquals(1, vp.getCurrentItem());
    }
}
