/*
 * Opens the About screen and checks its version line. It then follows the agreement link and
 * checks that the agreement screen shows its title and text and closes from its menu_left control.
 */
package com.velnovo.laoshibang.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutShowsVersionAndOpensAgreement() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		// Only the suffix is checked, so any version name passes.
		assertTrue(((TextView) about.findViewById(R.id.version_name_tv)).getText().toString().endsWith(" 版"));
		about.findViewById(R.id.use_agreement_tv).performClick();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(UseArgeementActivity.class.getName(), next.getComponent().getClassName());
		// The agreement screen is built from the recorded intent, because Robolectric only records
		// activity starts.
		UseArgeementActivity agreement = Robolectric.buildActivity(UseArgeementActivity.class, next).setup().get();
		assertEquals("用户使用协议", ((TextView) agreement.findViewById(R.id.title)).getText().toString());
		assertTrue(((TextView) agreement.findViewById(R.id.tv_content)).getText().toString().contains("老师帮"));
		// Clicking menu_left must finish the agreement screen.
		agreement.findViewById(R.id.menu_left).performClick();
		assertTrue(agreement.isFinishing());
	}
}
