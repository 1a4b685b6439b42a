/*
 * Drives the login screen under Robolectric. Each test fills the name and password fields and taps
 * login through open, then checks the latest toast, whether the activity finishes, and what
 * PreferencesUtil stored. Server accounts come from Stubs.register with a new number from
 * Stubs.newPhone, so the tests share no user. Stubs.await waits for the login answer, which
 * arrives asynchronously.
 */
package com.velnovo.laoshibang.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.mj.ahttp.RequestParameter;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Builds and fully starts a new LoginActivity, types name and pwd, and clicks login. The
     * returned activity has therefore already sent or refused its request, and callers only wait
     * for the outcome.
     */
    private LoginActivity open(String name, String pwd) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.et_name)).setText(name);
        ((EditText) a.findViewById(R.id.et_pwd)).setText(pwd);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity a = open("", "secret1");
        // Runs the queued main-looper work so the toast posted by the click exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.login_empty_name), ShadowToast.getTextOfLatestToast());
        // A second, separate activity; its toast replaces the first as the latest one.
        open("13900000000", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.login_empty_pwd), ShadowToast.getTextOfLatestToast());
        // Checks the first activity: an empty field must leave the login button usable.
        assertTrue(a.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        String phone = Stubs.newPhone();
        Stubs.register(phone, "right-pw");
        LoginActivity a = open(phone, "wrong-pw");
        // Waits for the server's bad-credentials text; the test expects the screen to show the
        // server's own message.
        Stubs.await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // A refused login stores no token, so the saved value stays empty.
        assertEquals("", PreferencesUtil.getAccessToken(a));
    }

    @Test
    public void rightPasswordStoresTheLoginAndCloses() throws Exception {
        String phone = Stubs.newPhone();
        Stubs.register(phone, "right-pw");
        LoginActivity a = open(phone, "right-pw");
        // The activity finishing is the sign that the login succeeded and was saved.
        Stubs.await(a::isFinishing);
        assertEquals(phone, PreferencesUtil.getUserName(a));
        String token = PreferencesUtil.getAccessToken(a);
        assertFalse(token.isEmpty());
        // NetCenter now sends the token: the logged-in user's own record answers.
        JSONObject user = new JSONObject(NetCenter.Instance(a).get(RequestParameter.build(Stubs.API + "/user")));
        assertNull(user.optString("error", null));
        // Logging in again with the same credentials must return the same access_token as the one
        // stored, so the saved token is the server's current one.
        assertEquals(token, Stubs.call("POST", "/login", null, "username", phone, "password", "right-pw").getString("access_token"));
    }
}
