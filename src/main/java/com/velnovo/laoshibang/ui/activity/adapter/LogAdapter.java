/*
 * Starts loading the user's consumption records as soon as it is constructed: one GET asks for
 * page 1 with rows set to 50, and the parsed BalanceBill list replaces whatever rows the adapter
 * held.
 */
package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;

import com.mj.ahttp.RequestParameter;
import com.velnovo.laoshibang.datastructure.BalanceBill;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BalanceBillParser;

import java.util.List;

/** Usage history: the user's latest consumptions, loaded by the adapter itself. */
public class LogAdapter extends BalanceBillAdapter {

	public LogAdapter(Context context) {
		super(context);
		RequestParameter rp = RequestParameter.build("http://api.helper.learnsite.example/user/balance/consumptions");
		rp.put("page", "1");
		rp.put("rows", "50");
		NetCenter.Instance(context).get(rp, new ResponseHandler<List<BalanceBill>>(context) {
			@Override
			public List<BalanceBill> parser(String response) throws Exception {
				return new BalanceBillParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, List<BalanceBill> response) {
				// Clearing before appending makes each successful response replace the rows rather
				// than add to them, so a repeated success never duplicates entries.
				clear();
				appendData(response);
				notifyDataSetChanged();
			}
		});
	}
}
