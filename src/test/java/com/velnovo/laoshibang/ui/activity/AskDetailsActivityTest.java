/*
 * Drives the question-detail screen for question Q2001 under Robolectric and checks what it shows
 * against the server's own JSON, read through Qt.get. Each test starts from open, which logs in
 * and calls show. show builds the screen from a msgid extra and polls until both the answer text
 * and one follow-up row have loaded, so no test reads a half-filled screen. The voice test
 * measures the clip's length from its AMR bytes and compares it with the shown seconds. The
 * follow-up test posts through the input box, and the complaint test hands the complaint screen's
 * result back before reopening the detail.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Qt.get;
import static com.velnovo.laoshibang.ui.activity.Qt.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.ui.widget.recoder.MediaManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** An asked question's detail as the message list opens it: answer, follow-ups, voice, complaint. */
@RunWith(RobolectricTestRunner.class)
public class AskDetailsActivityTest {
    /**
     * Set by show and replaced whenever show runs again, so text and again always read the most
     * recently built screen.
     */
    Activity screen;

    @Before
    public void open() throws Exception {
        Qt.login();
        show();
    }

    void show() throws Exception {
        screen = Robolectric.buildActivity(AskDetailsActivity.class, new Intent().putExtra("msgid", "Q2001")).setup().get();
        // Both conditions are awaited because the answer and the follow-up rows may fill at
        // different times; one child row is the single follow-up the data holds before any test
        // adds another.
        until(() -> text(R.id.tv_teacher_answer).equals("连接AC，构造全等三角形。") && again().getChildCount() == 1);
    }

    LinearLayout again() {
        return (LinearLayout) screen.findViewById(R.id.ll_detail_again);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Length in ms of the clip at url as a device's player reads it: audio/amr, "#!AMR\n", then AMR-NB frames of 20 ms. */
    static int amrMillis(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("audio/amr", c.getContentType());
        byte[] b = c.getInputStream().readAllBytes();
        assertEquals("#!AMR\n", new String(b, 0, 6, StandardCharsets.US_ASCII));
        int[] size = {13, 14, 16, 18, 20, 21, 27, 32, 6, 0, 0, 0, 0, 0, 0, 1}; // bytes a frame by its type, header included
        // i starts just past the six-byte magic checked above. Each pass reads a frame header
        // byte, takes bits 3 to 6 as the frame type, skips that type's size and adds 20 ms. For
        // example, a header whose type bits give 7 skips 32 bytes.
        int i = 6, ms = 0;
        for (; i < b.length; ms += 20) {
            // A zero size marks a type with no frame length, so a clip using one fails here
            // instead of looping forever on i += 0.
            assertTrue(size[(b[i] >> 3) & 15] > 0);
            i += size[(b[i] >> 3) & 15];
        }
        // i landing exactly on the end proves the last frame was not cut short.
        assertEquals(b.length, i);
        return ms;
    }

    @Test
    public void voicePlaysTheClip() throws Exception {
        String url = get("/question/Q2001").getString("questionSoundRecord");
        int ms = amrMillis(url);
        // The screen shows whole seconds, so this holds only when the clip is an exact multiple of
        // 1000 ms.
        assertEquals(Integer.parseInt(text(R.id.iv_detail_voice_len)) * 1000, ms);
        // Registers the clip's duration with the shadow player for this URL so the player can
        // prepare that data source when the icon is tapped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
        screen.findViewById(R.id.iv_detail_voice).performClick();
        until(MediaManager::isPlay);
        // A second tap on the same icon stops playback, and this is checked without waiting.
        screen.findViewById(R.id.iv_detail_voice).performClick();
        assertFalse(MediaManager.isPlay());
    }

    @Test
    public void followUps() throws Exception {
        assertEquals("追问： 为什么要连接AC？", ((TextView) again().getChildAt(0)).getText().toString());
        screen.findViewById(R.id.btn_add_answer).performClick();
        // A tap with an empty box is refused with a toast, and the row count stays at one.
        assertEquals("请输入追问内容", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_answer)).setText("辅助线还有别的画法吗？");
        screen.findViewById(R.id.btn_add_answer).performClick();
        until(() -> again().getChildCount() == 2);
        // Index 0 is the original follow-up and index 1 is the one just added; replyTo must name
        // the answering teacher.
        JSONArray rows = get("/question/Q2001/comment").getJSONArray("rows");
        assertEquals("辅助线还有别的画法吗？", rows.getJSONObject(1).getString("content"));
        assertEquals("t_wang", rows.getJSONObject(1).getString("replyTo"));
    }

    @Test
    public void complaint() throws Exception {
        screen.findViewById(R.id.btn_ts_teacher).performClick();
        // The complaint screen is started for a result, so its intent is reused below to deliver
        // that result back.
        Intent toComplaint = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity complaint = Robolectric.buildActivity(ComplaintActivity.class, toComplaint).setup().get();
        complaint.findViewById(R.id.title_right_tv).performClick();
        assertEquals("请输入投诉理由！", ShadowToast.getTextOfLatestToast());
        ((EditText) complaint.findViewById(R.id.edt_complaint)).setText("答案没有解释清楚辅助线");
        complaint.findViewById(R.id.title_right_tv).performClick();
        until(() -> complaint.findViewById(R.id.complaint_ll).getVisibility() == View.VISIBLE);
        assertEquals(Activity.RESULT_OK, shadowOf(complaint).getResultCode());
        // Results are not routed between separately built activities, so the OK result is handed
        // to the detail screen by hand.
        shadowOf(screen).receiveResult(toComplaint, Activity.RESULT_OK, null);
        assertEquals("投诉处理中", text(R.id.complaint_state));
        assertTrue(get("/question/Q2001").getJSONArray("answers").getJSONObject(0).getBoolean("complained"));
        // Rebuilding the screen shows that the complaint reason was stored on the server, not only
        // on the local screen.
        show();
        until(() -> screen.findViewById(R.id.ll_complaint).getVisibility() == View.VISIBLE);
        assertEquals("答案没有解释清楚辅助线", text(R.id.complaint_reason));
    }
}
