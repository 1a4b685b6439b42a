/*
 * Robolectric tests drive AskContentActivity through composing a question and sending it. Each
 * test logs in with HomeFragmentTest.login before compose opens the screen. The helpers then pick
 * the grade and subject from a popup, answer the camera request for the second photo, and record a
 * voice clip by writing the record view's file directly. The first test posts the question and
 * reads it back from the server with Stubs.call. The other two check the QaToken handed to the
 * teacher list and the refusal of a question with no photo.
 */
package com.velnovo.laoshibang.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.ui.activity.fragment.HomeFragmentTest;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

/** Compose a question (photos, voice, grade and subject), its checks, and the offline post with uploads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskContentActivityTest {

    /**
     * Opens the screen with the flag and photo path extras, as the camera screen would send them.
     */
    static Activity compose(int flag, String path) throws Exception {
        // Clears the preferences file so no value saved by an earlier test prefills this screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("askActivity_pref", Context.MODE_PRIVATE).edit().clear().commit();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AskContentActivity.class).putExtra("flag", flag).putExtra("path", path);
        Activity a = Robolectric.buildActivity(AskContentActivity.class, in).setup().get();
        // Runs work posted to the main thread during setup, so views are filled before the caller
        // asserts.
        shadowOf(a.getMainLooper()).idle();
        return a;
    }

    static void pickGradeSubject(Activity a) throws Exception {
        a.findViewById(R.id.rl_ask_grade2subject).performClick();
        // The click opens the popup at once, so the latest popup window is the grade and subject
        // chooser.
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView grades = pop.findViewById(R.id.gv_grade), subjects = pop.findViewById(R.id.gv_subject);
        // The grade grid gets its adapter later, so this waits before reading items.
        Stubs.await(() -> grades.getAdapter() != null);
        int g = 0, c = 0;
        while (!"Junior1".equals(((Grade) grades.getItemAtPosition(g)).getType())) g++;
        grades.performItemClick(null, g, 0);
        while (!"Math".equals(((Course) subjects.getItemAtPosition(c)).getType())) c++;
        subjects.performItemClick(null, c, 0);
        pop.findViewById(R.id.btn_ask_subject_complete).performClick();
        // The label joins the display names of the chosen grade and subject with a space.
        assertEquals("七年级 数学", ((TextView) a.findViewById(R.id.tv_gc)).getText().toString());
    }

    /** The camera screen's answer for the add button: a new picture for slot 2. */
    static void addSecondPhoto(Activity a) throws Exception {
        a.findViewById(R.id.iv_ask_conten_add).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        // The add button asks the camera for slot 2 through the flag extra.
        assertEquals(2, camera.getIntExtra("flag", 0));
        String p2 = AskCameraActivityTest.jpeg("c2.jpg", 480, 640).getPath();
        // Delivers result code 2 with the new picture's path, which fills the second image view.
        shadowOf(a).receiveResult(camera, 2, new Intent().putExtra("flag", 2).putExtra("path", p2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_ask_content2).getVisibility());
    }

    /** Holds the record button for two seconds; the bytes stand in for the microphone's. */
    static void record(Activity a) throws Exception {
        View speak = a.findViewById(R.id.iv_speek);
        speak.performLongClick();
        // Reads the private filePath field declared on the record view's own class to learn where
        // the recording goes.
        java.lang.reflect.Field file = speak.getClass().getDeclaredField("filePath");
        file.setAccessible(true);
        // Writes an AMR header and 320 zero bytes so the recorded file exists and is not empty.
        try (FileOutputStream out = new FileOutputStream((String) file.get(speak))) { out.write("#!AMR\n".getBytes()); out.write(new byte[320]); }
        // Advances the main looper's clock by two seconds, which sets the measured length of the
        // recording.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Lifting the finger ends the long press and the recording.
        speak.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void composeAndPostOffline() throws Exception {
        HomeFragmentTest.login();
        Activity a = compose(0, AskCameraActivityTest.jpeg("c1.jpg", 640, 480).getPath());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_ask_content1).getVisibility());
        // Sending before a grade is chosen is refused with a toast.
        a.findViewById(R.id.btn_ask_limit).performClick();
        assertEquals("请选择学段", ShadowToast.getTextOfLatestToast());
        pickGradeSubject(a);

        addSecondPhoto(a);
        a.findViewById(R.id.iv_ask_content2).performClick();
        // Tapping a photo opens a popup whose delete row removes that photo.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_ask_delete).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.iv_ask_content2).getVisibility());
        // Adds the photo again, so two pictures are uploaded with the question.
        addSecondPhoto(a);

        record(a);
        TextView time = a.findViewById(R.id.tv_askcontent_voice_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Two seconds of looper time show as a length starting with "2."; the text is also the
        // failure message.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("2."));
        a.findViewById(R.id.iv_askcontent_delete).performClick();
        // Deleting the voice hides its length and enables the record button again.
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertTrue(a.findViewById(R.id.iv_speek).isEnabled());
        record(a);

        a.findViewById(R.id.btn_ask_limit).performClick();
        // A successful post finishes the screen, so the test waits for that before reading the
        // toast.
        Stubs.await(a::isFinishing);
        assertEquals("问题提交成功", ShadowToast.getTextOfLatestToast());
        // the question is the newest of the user's questions, with the uploaded files' URLs
        JSONObject q = Stubs.call("GET", "/questions", PreferencesUtil.getAccessToken(a), "rows", "1", "page", "1")
                .getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("Junior1", q.getJSONObject("grade").getString("type"));
        // The btn_ask_limit path posts with the OFFLINE answer type.
        assertEquals("OFFLINE", q.getJSONObject("answerType").getString("name"));
        // The two seconds of looper time reach the server as the sound length.
        assertEquals(2, q.getInt("questionSoundSeconds"));
        // Each stored URL must serve a non-empty file, which shows that the uploads took place.
        for (String key : new String[]{"questionPhoto", "questionPhoto1", "questionSoundRecord"}) {
            try (InputStream in = new URL(q.getString(key)).openStream()) { assertTrue(key, in.readAllBytes().length > 0); }
        }
    }

    @Test
    public void voiceDeletedAfterChoosingATeacherIsNotSentAgain() throws Exception {
        HomeFragmentTest.login();
        Activity a = compose(0, AskCameraActivityTest.jpeg("c1.jpg", 640, 480).getPath());
        pickGradeSubject(a);
        record(a);
        a.findViewById(R.id.btn_ask_teacher).performClick();
        // A non-null net path means the voice was uploaded before the teacher list opened.
        assertNotNull(((QaToken) Qt.nextIntent(a).getSerializableExtra("QA_TOKEN")).getAudio().getNetPath());
        // back from the teacher list, the voice is deleted and the question sent on
        a.findViewById(R.id.iv_askcontent_delete).performClick();
        a.findViewById(R.id.btn_ask_teacher).performClick();
        // After the voice is deleted, the token carries no audio path.
        assertNull(((QaToken) Qt.nextIntent(a).getSerializableExtra("QA_TOKEN")).getAudio().getNetPath());
    }

    @Test
    public void refusesAQuestionWithoutPhoto() throws Exception {
        HomeFragmentTest.login();
        // Flag 4 with a null path opens the screen with no photo.
        Activity a = compose(4, null);
        pickGradeSubject(a);
        record(a);
        a.findViewById(R.id.btn_ask_teacher).performClick();
        assertEquals("请拍照后答疑", ShadowToast.getTextOfLatestToast());
        // The refusal neither finishes the screen nor starts another one.
        assertTrue(!a.isFinishing() && shadowOf(a).getNextStartedActivity() == null);
    }
}
