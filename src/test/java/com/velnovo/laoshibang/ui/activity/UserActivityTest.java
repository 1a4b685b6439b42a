/*
 * Tests the profile screen with a freshly registered Account. edit opens the InputActivity that a
 * row starts for a result, types text and confirms. If the editor finishes, edit hands its result
 * back to UserActivity by hand, since Robolectric does not connect separately built activities.
 * The tests check four things. Nickname, real name, address and grade edits must reach the server
 * and reappear in a new screen. Logout must empty the token and open login. The exit sheet must
 * fit the window and cancel. A picked and cropped avatar must be uploaded as a PNG.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Account.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mj.ahttp.HTTPException;
import com.mj.ahttp.RequestParameter;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.Stubs;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.util.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	/** Opens the editor UserActivity started from row, runs it and hands its result back. */
	private static Activity edit(UserActivity user, int row, String text) throws Exception {
		user.findViewById(row).performClick();
		IntentForResult req = shadowOf(user).getNextStartedActivityForResult();
		InputActivity in = Robolectric.buildActivity(InputActivity.class, req.intent).setup().get();
		((EditText) in.findViewById(R.id.et_input)).setText(text);
		// Cleared so that a toast left from an earlier edit cannot end the wait.
		ShadowToast.reset();
		in.findViewById(R.id.title_right_tv).performClick();
		// Either outcome ends the wait: the editor finishing on valid input, or a toast on refused
		// input such as an over-long name.
		until(() -> in.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		// Only a finished editor has a result to pass back. A refused edit leaves UserActivity
		// untouched, and the editor is returned for checks.
		if (in.isFinishing()) shadowOf(user).receiveResult(req.intent, shadowOf(in).getResultCode(), shadowOf(in).getResultIntent());
		return in;
	}

	@Test
	public void profileEditsAreSavedOnTheServerAndShownAgain() throws Exception {
		Account a = new Account().register().loginApp(RuntimeEnvironment.getApplication());
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		// Seventeen characters, one over the nickname limit, so the editor stays open and shows
		// the limit toast.
		assertFalse(edit(user, R.id.rl_nickname, "一二三四五六七八九十一二三四五六七").isFinishing());
		assertEquals("用户名字数不能超过16个字", ShadowToast.getTextOfLatestToast());
		edit(user, R.id.rl_nickname, "小明");
		edit(user, R.id.rl_real_name, "王小明");
		edit(user, R.id.rl_address, "北京市海淀区");

		user.findViewById(R.id.rl_grade).performClick();
		IntentForResult req = shadowOf(user).getNextStartedActivityForResult();
		GradeChoiceActivity gc = Robolectric.buildActivity(GradeChoiceActivity.class, req.intent).setup().get();
		ListView list = gc.findViewById(R.id.lv_grade);
		until(() -> list.getAdapter().getCount() > 2);
		// Clicking item 2 makes GradeChoiceActivity set its result, which is read back here as the
		// chosen Grade in VALUE.
		shadowOf(list).performItemClick(2);
		Grade g = (Grade) shadowOf(gc).getResultIntent().getSerializableExtra("VALUE");
		shadowOf(user).receiveResult(req.intent, shadowOf(gc).getResultCode(), shadowOf(gc).getResultIntent());
		// Waits until the profile shows the chosen grade's name, which also means the result was
		// handled.
		until(() -> g.getName().equals(((TextView) user.findViewById(R.id.tv_grade)).getText().toString()));

		// The server's user record must hold all four edits, each under its own JSON object.
		org.json.JSONObject u = a.user();
		assertEquals("小明", u.getJSONObject("user").getString("nickName"));
		assertEquals("王小明", u.getJSONObject("user").getString("firstName"));
		assertEquals("北京市海淀区", u.getJSONObject("address").getString("address"));
		assertEquals(g.getType(), u.getJSONObject("grade").getString("type"));

		// A newly built UserActivity must show the saved values, so they persist beyond the first
		// screen's views.
		UserActivity again = Robolectric.setupActivity(UserActivity.class);
		assertEquals("小明", ((TextView) again.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("王小明", ((TextView) again.findViewById(R.id.real_name)).getText().toString());
		assertEquals("北京市海淀区", ((TextView) again.findViewById(R.id.tv_address)).getText().toString());
		assertEquals(g.getName(), ((TextView) again.findViewById(R.id.tv_grade)).getText().toString());
	}

	@Test
	public void logoutClearsTheLoginAndOpensLogin() throws Exception {
		new Account().register().loginApp(RuntimeEnvironment.getApplication());
		// FirstStart is set to false beforehand, so the check after logout shows that logout keeps
		// it.
		PreferencesUtil.getSharedPreference(RuntimeEnvironment.getApplication()).edit().putBoolean("FirstStart", false).commit();
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		user.findViewById(R.id.btn_logout).performClick();
		// Idling lets the exit sheet's fragment transaction run, so sure_tv exists to be clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		user.findViewById(R.id.sure_tv).performClick();
		assertTrue(user.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", PreferencesUtil.getAccessToken(user));
		assertFalse(PreferencesUtil.getSharedPreference(user).getBoolean("FirstStart", true));
		// An app request after logout must be refused with 401; a success would mean the old token
		// still goes out.
		try {
			NetCenter.Instance(user).get(RequestParameter.build(Stubs.API + "/user"));
			fail("the token still goes out");
		} catch (HTTPException e) {
			assertEquals(401, e.getCode());
		}
	}

	@Test
	public void exitSheetShowsWholeAndCancels() throws Exception {
		new Account().register().loginApp(RuntimeEnvironment.getApplication());
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		user.findViewById(R.id.btn_logout).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.view.View cancel = user.findViewById(R.id.tv_cancel);
		int[] at = new int[2];
		cancel.getLocationInWindow(at);
		// The cancel item must have a height, and its bottom edge must lie within the decor view,
		// so the whole sheet is on screen.
		assertTrue(cancel.getHeight() > 0 && at[1] + cancel.getHeight() <= user.getWindow().getDecorView().getHeight());
		cancel.performClick();
		// One second of looper time lets the dismissal run, and after it the exitApp fragment must
		// be gone while the screen stays open.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(user.getSupportFragmentManager().findFragmentByTag("exitApp"));
		assertFalse(user.isFinishing());
	}

	@Test
	public void avatarIsCroppedUploadedAndSaved() throws Exception {
		Account a = new Account().register().loginApp(RuntimeEnvironment.getApplication());
		UserActivity user = Robolectric.setupActivity(UserActivity.class);
		user.findViewById(R.id.rl_avatar).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		user.findViewById(R.id.tv_local_album).performClick();
		IntentForResult req = shadowOf(user).getNextStartedActivityForResult();
		// Choosing the local album starts a pick request. After idling, the choice sheet's
		// fragment must be gone.
		assertEquals(Intent.ACTION_PICK, req.intent.getAction());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(user.getSupportFragmentManager().findFragmentByTag("uchoiceImage"));
		// A picked image's content URI is returned, and the screen answers by starting a crop
		// request.
		shadowOf(user).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/external/images/media/7")));
		req = shadowOf(user).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", req.intent.getAction());
		// The crop result carries an 80x80 bitmap in the data extra, which the screen uploads.
		shadowOf(user).receiveResult(req.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(80, 80, android.graphics.Bitmap.Config.ARGB_8888)));
		// UserHeadUrl is written only after the upload answers, so a non-empty value marks the
		// upload as done.
		until(() -> !PreferencesUtil.getString("UserHeadUrl", "", user).isEmpty());
		String head = PreferencesUtil.getString("UserHeadUrl", "", user);
		byte[] png = new java.net.URL(head).openStream().readAllBytes();
		// The downloaded bytes must start with the PNG signature, 0x89 followed by PNG.
		assertEquals((byte) 0x89, png[0]);
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		// The server's portraitUrl must equal the URL saved in preferences.
		assertEquals(head, a.user().getJSONObject("user").getString("portraitUrl"));
	}
}
