package com.velnovo.laoshibang.ui.activity.adapter;

import android.content.Context;
import android.widget.ListView;

/**
 * The question list of QuestionListActivity (solved or open questions): the rows of the
 * recommended questions.
 */
public class QuestionResolveAdapter extends QuestionRecommendAdapter {

	/**
	 * Same rows and behaviour as QuestionRecommendAdapter; only the type differs.
	 */
	public QuestionResolveAdapter(Context context, ListView listView) {
		super(context, listView);
	}
}
