/*
 * Walks the ask screen through typed text plus dictation, a gallery photo passed through the
 * picture editor, and a grade and subject pick. It then follows both the online and the offline
 * submit paths and checks the question the backend stored. The dictating helper sets the common
 * starting point: draft preferences cleared, a speech service registered, text typed and dictation
 * started. Two shorter tests check that dictation appends to text holding a particular word, and
 * that cancelling a new pick removes a restored draft photo. Results from other screens are fed
 * back with receiveResult, because Robolectric only records activity starts.
 */
package com.velnovo.laoshibang.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.datastructure.AnswerBlock;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.ui.activity.fragment.HomeFragmentTest;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The text-and-photo ask: typed and dictated text, a gallery photo, grade and subject, then online or offline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskActivityTest {

    /**
     * Builds the results bundle a recogniser hands its listener, holding only this one candidate.
     */
    static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    /** The ask screen, with no draft and a speech recogniser on the device, the text typed in and dictation started. */
    private static FragmentActivity dictating(String typed) {
        Context app = RuntimeEnvironment.getApplication();
        // Clears any draft a previous test left, so the screen starts with no saved text or photo.
        app.getSharedPreferences("askActivity_pref", Context.MODE_PRIVATE).edit().clear().commit();
        ResolveInfo recogniser = new ResolveInfo();
        recogniser.serviceInfo = new ServiceInfo();
        recogniser.serviceInfo.packageName = "speech";
        recogniser.serviceInfo.name = "speech.Service";
        // Registers a service answering RecognitionService.SERVICE_INTERFACE so that speech
        // recognition counts as available on the device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recogniser);
        FragmentActivity a = Robolectric.buildActivity(AskActivity.class).setup().get();
        EditText text = a.findViewById(R.id.et_ask_text);
        text.setText(typed);
        // With the caret at the end, dictated text lands after the typed text, as the assertions
        // expect.
        text.setSelection(typed.length());
        a.findViewById(R.id.tv_recorder).performClick();
        // Idling lets dictation start, so getLatestSpeechRecognizer has a recogniser to return.
        shadowOf(a.getMainLooper()).idle();
        return a;
    }

    @Test
    public void askWithTextAndPhoto() throws Exception {
        HomeFragmentTest.login();
        FragmentActivity a = dictating("求解");
        EditText text = a.findViewById(R.id.et_ask_text);
        ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        speech.triggerOnPartialResults(heard("三角形"));
        speech.triggerOnResults(heard("三角形面积"));
        // Only the final result is kept; the partial result leaves no trace in the text.
        assertEquals("求解三角形面积", text.getText().toString());
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second, the recorder fragment must be gone.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("recorder"));

        a.findViewById(R.id.tv_photo).performClick();
        shadowOf(a.getMainLooper()).idle();
        a.findViewById(R.id.tv_local_album).performClick();
        Intent gallery = shadowOf(a).getNextStartedActivity();
        // Answers the gallery pick with a file Uri of a 640x480 JPEG.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(AskCameraActivityTest.jpeg("t1.jpg", 640, 480))));
        // The picked image is processed asynchronously before the editor starts, hence the wait.
        Stubs.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(PictureProcessActivity.class.getName(), edit.getComponent().getClassName());
        // The editor's own intent serves as its result data.
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, edit);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_ask_pic).getVisibility());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("choiceImage"));

        a.findViewById(R.id.ll_select_subject).performClick();
        shadowOf(a.getMainLooper()).idle();
        ListView grades = a.findViewById(R.id.lv_menu), courses = a.findViewById(R.id.lv_subject);
        // The grade list fills from the backend, and more than one item means it has loaded.
        Stubs.await(() -> grades.getCount() > 1);
        int g = 0, c = 0;
        while (!"Junior1".equals(((Grade) grades.getItemAtPosition(g)).getType())) g++;
        grades.performItemClick(null, g, 0);
        while (!"Math".equals(((Course) courses.getItemAtPosition(c)).getType())) c++;
        courses.performItemClick(null, c, 0);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) a.findViewById(R.id.tv_grade_subject)).getText().toString().contains("数学"));

        a.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AskTypeActivity.class.getName(), next.getComponent().getClassName());

        // A fresh AskTypeActivity from the same intent for each path keeps the two choices
        // independent.
        Activity online = Robolectric.buildActivity(AskTypeActivity.class, next).setup().get();
        online.findViewById(R.id.tv_online).performClick();
        shadowOf(online.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AskOnlineActivity.class.getName(), shadowOf(online).getNextStartedActivity().getComponent().getClassName());

        Activity offline = Robolectric.buildActivity(AskTypeActivity.class, next).setup().get();
        offline.findViewById(R.id.tv_offline).performClick();
        shadowOf(offline.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The offline path starts the success screen only after its work finishes, so the test
        // waits for that start.
        Stubs.await(() -> shadowOf(offline).peekNextStartedActivity() != null);
        Intent done = shadowOf(offline).getNextStartedActivity();
        assertEquals(AskOfflineSuccessActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("求解三角形面积", ((AnswerBlock) done.getParcelableExtra("ANSWER_BLOCK")).getContentTxt());
        // Reads the first row of the first page of questions, using the token the app stored, to
        // check what the server saved.
        JSONObject q = Stubs.call("GET", "/questions", PreferencesUtil.getAccessToken(a), "rows", "1", "page", "1")
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("求解三角形面积", q.getString("content"));
        // The stored photo must be a URL containing /oss/.
        assertTrue(q.getString("questionPhoto").contains("/oss/"));
        Activity success = Robolectric.buildActivity(AskOfflineSuccessActivity.class, done).setup().get();
        // The success screen labels the chosen grade and subject.
        assertEquals("七年级 数学", ((TextView) success.findViewById(R.id.tv_grade_subject)).getText().toString());
    }

    @Test
    public void dictationKeepsTextHoldingTheDeleteWord() throws Exception {
        FragmentActivity a = dictating("删除线");
        EditText text = a.findViewById(R.id.et_ask_text);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("怎么画"));
        // The typed text is kept whole and the result is appended after it.
        assertEquals("删除线怎么画", text.getText().toString());
    }

    @Test
    public void cancelledRetakeClearsTheOldPhoto() throws Exception {
        String photo = AskCameraActivityTest.jpeg("t2.jpg", 640, 480).getPath();
        // A saved A_PICTURE path makes the screen open with that photo shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("askActivity_pref", Context.MODE_PRIVATE).edit().clear()
                .putString("A_PICTURE", photo).commit();
        FragmentActivity a = Robolectric.buildActivity(AskActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_ask_pic).getVisibility());
        // another photo is picked in its place, then the pick is cancelled
        a.findViewById(R.id.tv_photo).performClick();
        shadowOf(a.getMainLooper()).idle();
        a.findViewById(R.id.tv_local_album).performClick();
        // A cancelled pick with no data must also drop the photo that was shown before.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, a.findViewById(R.id.rl_ask_pic).getVisibility());
    }
}
