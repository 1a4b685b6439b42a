/*
 * Funds the account through Money with eleven top-ups of card c1. It then checks the balance
 * screen and the spending-records screen against the server's bills. Both lists show ten rows on
 * the first page and eleven after Money.loadMore fetches the second page.
 */
package com.velnovo.laoshibang.ui.activity;

import static com.velnovo.laoshibang.ui.activity.Money.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The balance and the paged bills from the server; the right menu opens the top-up; the spending records. */
@RunWith(RobolectricTestRunner.class)
public class BalanceActivityTest {

	@Test
	public void showsBalanceAndPagesBills() throws Exception {
		Money m = new Money(RuntimeEnvironment.getApplication());
		// Eleven bills are one more than a page of ten, so a second page must load; the expected
		// 550.00 means each c1 top-up adds 50.
		for (int i = 0; i < 11; i++) m.topUp("c1");
		BalanceActivity act = Robolectric.setupActivity(BalanceActivity.class);
		TextView balance = act.findViewById(R.id.tv_balance);
		ListView list = ((PullToRefreshListView) act.findViewById(R.id.pl_balance)).getRefreshableView();
		// Waits for both the row count and a non-empty balance before the balance text is
		// compared.
		until(() -> Money.rows(list) == 10 && balance.getText().length() > 0);
		assertEquals("550.00", balance.getText().toString());
		Money.loadMore(list);
		until(() -> Money.rows(list) == 11);
		act.findViewById(R.id.bt_right).performClick();
		assertEquals(BalanceChargeActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		// the spending records read the same bills
		CumptionRecordsActivity records = Robolectric.setupActivity(CumptionRecordsActivity.class);
		ListView rows = ((PullToRefreshListView) records.findViewById(R.id.cp_listView)).getRefreshableView();
		until(() -> Money.rows(rows) == 10);
		Money.loadMore(rows);
		until(() -> Money.rows(rows) == 11);
	}
}
