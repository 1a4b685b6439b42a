/*
 * Covers the online-answer path that starts from an AnswerBlock. The screen lists teachers, a
 * tapped row picks one, and the online button posts the question and starts the call screen with a
 * QaToken. The test checks the server's queue state through LiveStubs against that token. It then
 * builds ConnectTeacherActivity from the same intent to see it name the picked teacher.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.LiveStubs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.AnswerBlock;
import com.velnovo.laoshibang.datastructure.QaToken;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The text-and-photo ask answered online: a teacher picked, the question posted, that teacher called. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskOnlineActivityTest {

    @Test
    public void pickedTeacherIsCalled() throws Exception {
        student();
        mode("0", "0");
        AnswerBlock block = AnswerBlock.allocate();
        QaToken t = token(null, null);
        // Grade and course are copied from a token built by LiveStubs.token with no teacher named.
        block.setParameter(t.getGrade(), t.getCourse());
        block.setContentTxt("求解");
        block.setContentPic(AskCameraActivityTest.jpeg("online.jpg", 640, 480).getPath());
        block.setType(AnswerBlock.AnswerType.CALL_S2T);
        AskOnlineActivity a = Robolectric.buildActivity(AskOnlineActivity.class, new Intent().putExtra("ANSWER_BLOCK", block)).setup().get();
        ListView list = a.findViewById(R.id.lv_teacher);
        until(() -> list.getChildCount() > 0);
        assertEquals("王明老师", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        com.velnovo.laoshibang.msg.Backend.tapRow(list.getChildAt(0));
        a.findViewById(R.id.btn_online).performClick();
        Intent call = started(a);
        QaToken token = (QaToken) call.getSerializableExtra("TOKEN");
        JSONObject q = state("queues").getJSONObject(0);
        assertEquals("t_wang", q.getString("teacher"));
        assertEquals(q.getString("questionNumber"), token.getQuestionNum());
        // The local photo path must have been uploaded before the call starts, so the token
        // carries a network path under /oss/.
        assertTrue(token.getImages().get(0).getNetPath().contains("/oss/"));
        assertEquals("求解", token.getContent());

        ConnectTeacherActivity screen = Robolectric.buildActivity(ConnectTeacherActivity.class, call).setup().get();
        assertEquals("王明", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        // Runs two seconds of delayed main-thread work; the queue count must still be one
        // afterwards, so the call screen has not queued the question a second time.
        shadowOf(screen.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(1, state("queues").length());
    }
}
