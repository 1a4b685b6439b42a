package com.velnovo.laoshibang.ui.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.component.qrscan.CaptureActivity;
import com.velnovo.laoshibang.ui.activity.AskCameraActivity;
import com.velnovo.laoshibang.ui.activity.AskContentActivity;
import com.velnovo.laoshibang.ui.activity.AskVideoPlayActivity;
import com.velnovo.laoshibang.ui.activity.LoginActivity;
import com.velnovo.laoshibang.ui.activity.MessageActivity;
import com.velnovo.laoshibang.ui.activity.PrimaryActivity;
import com.velnovo.laoshibang.ui.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The ask tab: the ask button (login first), long press, messages, the unread badge and the QR scan's results. */
@RunWith(RobolectricTestRunner.class)
public class AskFragmentTest {

    static Activity askTab() {
        Activity a = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        ((RadioGroup) a.findViewById(R.id.rg_primary_tab)).check(R.id.rb_tab_ask);
        shadowOf(a.getMainLooper()).idle();
        return a;
    }

    static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Scans text: the tap on QR opens the scanner, whose result comes back to the tab. */
    static void scan(Activity a, String text) {
        a.findViewById(R.id.tv_qrcode).performClick();
        Intent scanner = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(a).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
    }

    @Test
    public void askButtonsBadgeAndScan() throws Exception {
        Activity out = askTab();
        out.findViewById(R.id.iv_ask).performClick();
        assertEquals(LoginActivity.class.getName(), next(out));

        HomeFragmentTest.login();
        out.getSharedPreferences("push_pref", Context.MODE_PRIVATE).edit().putString("unreadsystem", "3").putString("unreadqa", "4").commit();
        Activity a = askTab();
        TextView badge = a.findViewById(R.id.tv_msg_num);
        assertEquals("7", badge.getText().toString());
        Bundle counts = new Bundle();
        counts.putInt("system", 120);
        a.sendBroadcast(new Intent(AskFragment.DEAL_ANGLE).putExtra("msg", counts));
        shadowOf(a.getMainLooper()).idle();
        assertEquals("99+", badge.getText().toString());
        counts.putInt("system", 0);
        a.sendBroadcast(new Intent(AskFragment.DEAL_ANGLE).putExtra("msg", counts));
        shadowOf(a.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());

        a.findViewById(R.id.iv_ask).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(AskCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(0, camera.getIntExtra("flag", -1));
        a.findViewById(R.id.iv_ask).performLongClick();
        Intent voice = shadowOf(a).getNextStartedActivity();
        assertEquals(AskContentActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals(4, voice.getIntExtra("flag", -1));
        a.findViewById(R.id.tv_msg).performClick();
        assertEquals(MessageActivity.class.getName(), next(a));

        scan(a, "http://www.school-video.example/Weixin/ClassUrl/shandong/id/v1");
        Stubs.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent video = shadowOf(a).getNextStartedActivity();
        assertEquals(AskVideoPlayActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("000000000000000000000000C0FFEE01", video.getStringExtra("ccid"));
        scan(a, "https://www.example.org/a");
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.org/a", web.getStringExtra("URL"));
        scan(a, "ABC-123");
        assertEquals("扫码结果:ABC-123", ShadowToast.getTextOfLatestToast());
    }
}
