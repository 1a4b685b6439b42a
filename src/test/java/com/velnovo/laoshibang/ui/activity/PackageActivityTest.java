/*
 * Checks the packages list and a package's usage history for a user set up through Money. Two
 * top-ups with card c3 fund subscription p2, and ten recorded uses of 30 minutes each draw it
 * down. The list row shows what remains of the total. The row's detail opens
 * PackageConsumeActivity with the package id, and its usage list loads ten rows, then one more.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Money.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** My packages (minutes left of all), and a package's usage paged, opened from the row's detail. */
@RunWith(RobolectricTestRunner.class)
public class PackageActivityTest {

	@Test
	public void listsPackagesAndPagesTheirUsage() throws Exception {
		Money m = new Money(RuntimeEnvironment.getApplication());
		m.topUp("c3");
		m.topUp("c3");
		// After the two top-ups the balance covers p2, so the server reports the order as already
		// paid.
		assertEquals(true, m.call("POST", "/order/subscription", "subscriptionId", "p2").getJSONObject("data").getBoolean("paid"));
		String id = m.call("GET", "/user/subscriptions").getJSONArray("data").getJSONObject(0).getString("id");
		// 10 × 30 = 300 of the 600 minutes are used, which leaves the 300 the row must show.
		for (int i = 0; i < 10; i++) m.call("POST", "/_test/subscription/" + id + "/use", "minutes", "30");

		PackageActivity act = Robolectric.setupActivity(PackageActivity.class);
		ListView list = ((PullToRefreshListView) act.findViewById(R.id.pl_package)).getRefreshableView();
		// Waits for the laid-out row view as well as the adapter, because the row's child views
		// are read directly.
		until(() -> Money.rows(list) == 1 && list.getChildCount() > list.getHeaderViewsCount());
		View row = list.getChildAt(list.getHeaderViewsCount());
		assertEquals("300", ((TextView) row.findViewById(R.id.tv_available_quantity)).getText().toString());
		assertEquals("共600分钟", ((TextView) row.findViewById(R.id.tv_quantity)).getText().toString());
		assertEquals("600分钟答疑", ((TextView) row.findViewById(R.id.tv_sub_name)).getText().toString());
		Money.tap(row.findViewById(R.id.ll_detail));
		Intent usage = shadowOf(act).getNextStartedActivity();
		assertEquals(id, usage.getStringExtra("package"));

		PackageConsumeActivity consume = Robolectric.buildActivity(PackageConsumeActivity.class, usage).setup().get();
		ListView bills = ((PullToRefreshListView) consume.findViewById(R.id.pl_consume)).getRefreshableView();
		// The first page holds ten records, and the footer loads one more.
		until(() -> Money.rows(bills) == 10);
		Money.loadMore(bills);
		until(() -> Money.rows(bills) == 11);
	}
}
