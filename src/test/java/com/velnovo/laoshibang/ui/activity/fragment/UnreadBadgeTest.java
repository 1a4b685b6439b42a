package com.velnovo.laoshibang.ui.activity.fragment;

import static com.velnovo.laoshibang.msg.Backend.until;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.tencent.android.tpush.XGPushManager;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.msg.Backend;
import com.velnovo.laoshibang.ui.activity.PrimaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unread counts: a push makes the app fetch them; the deal_angle broadcast puts them on the ask tab's badge; the me tab shows the stored ones. */
@RunWith(RobolectricTestRunner.class)
public class UnreadBadgeTest {

    @Test
    public void pushedCountsOnAskAndMeTabs() throws Exception {
        Backend me = new Backend().register(null).loginApp();
        me.call("PUT", "/user/messages/system/" + me.json("GET", "/user/messages/system").getJSONObject("data").getJSONArray("rows").getJSONObject(0).getString("id"));
        PrimaryActivity main = Robolectric.buildActivity(PrimaryActivity.class).setup().get();
        main.findViewById(R.id.rb_tab_ask).performClick();
        until(() -> main.findViewById(R.id.tv_msg_num) != null);
        TextView askBadge = main.findViewById(R.id.tv_msg_num);
        XGPushManager.pushTextMessage(main, "通知", "{\"aps\":{\"alert\":\"新消息\"},\"zalletix\":{\"type\":\"promotion\",\"qn\":\"P1\"}}", null);
        until(() -> "11".equals(askBadge.getText().toString()));  // 10 system + 1 Q&A unread

        main.findViewById(R.id.rb_tab_user).performClick();
        until(() -> main.findViewById(R.id.tv_self_msg) != null);
        assertEquals("11", ((TextView) main.findViewById(R.id.tv_self_msg)).getText().toString());
    }
}
