/*
 * Sends the trimmed keyword as a GET request and shows the parsed teachers in a
 * SearchTeacherAdapter, replacing the previous results on each success. A single onClick serves
 * both the search button and the title bar's left button; any view other than search closes the
 * screen. A row tap wraps the teacher in a newly allocated student-to-teacher call token. It
 * passes that token, with the teacher's id, to TeacherDetailsActivity.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.mj.ahttp.RequestParameter;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.TeacherParser;
import com.velnovo.laoshibang.ui.activity.adapter.SearchTeacherAdapter;
import com.velnovo.laoshibang.util.AlertUtil;

import java.util.List;

/**
 * 搜索老师: a name or subject typed, the matching teachers listed; a row opens the teacher.
 */
public class TeacherSearchActivity extends BaseActivity implements View.OnClickListener {
	private EditText keyword;
	private ListView listView;
	private SearchTeacherAdapter adapter;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_search);
		setMenuVisibility(View.VISIBLE);
		setMenuTitle(getString(R.string.teacher_search));
		setMenuLeftClickListener(this);
		keyword = (EditText) findViewById(R.id.et_keyword);
		findViewById(R.id.btn_search).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_teacher);
		// The adapter is kept in a field because both the row listener and the response handler
		// read from it.
		listView.setAdapter(adapter = new SearchTeacherAdapter(this, listView));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header view is added to this list, so position indexes the adapter directly.
				Teacher t = (Teacher) adapter.getItem(position);
				QaToken token = QaToken.allocate(); // the call token a connect from the profile needs, as the teacher list gives it
				token.setType(QaToken.QaType.CALL_S2T);
				token.setTeacher(t);
				startActivity(new Intent(TeacherSearchActivity.this, TeacherDetailsActivity.class).putExtra("teacherId", t.getId()).putExtra("TOKEN", token));
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the search button and the title bar's left button use this listener, so anything
		// other than search means back.
		if (v.getId() != R.id.btn_search) {
			finish();
			return;
		}
		String key = keyword.getText().toString().trim();
		// A blank or spaces-only keyword shows a toast, sends nothing and leaves the current
		// results in place.
		if (TextUtils.isEmpty(key)) {
			AlertUtil.showToast(this, getString(R.string.teacher_search_empty));
			return;
		}
		RequestParameter rp = RequestParameter.build("http://api.tutor.example/teachers/search");
		rp.put("keyword", key);
		NetCenter.Instance(this).get(rp, new ResponseHandler<List<Teacher>>(this) {
			@Override
			public List<Teacher> parser(String s) throws Exception {
				return new TeacherParser().parse(s);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter, List<Teacher> response) {
				// Clear, append, then notify: each successful search replaces the old rows instead
				// of adding to them.
				adapter.clear();
				adapter.appendData(response);
				adapter.notifyDataSetChanged();
				// An empty result still clears the old rows, so this toast appears over an empty
				// list.
				if (response.isEmpty()) AlertUtil.showToast(TeacherSearchActivity.this, getString(R.string.teacher_search_none));
			}

			@Override
			public void onFailure(RequestParameter requestParameter, Exception e) {
				super.onFailure(requestParameter, e);
				// On failure the previous results stay; the toast is shown only when isIntercept
				// is false.
				if (!isIntercept(e)) AlertUtil.showToast(TeacherSearchActivity.this, BaseParser.parseHTTPException(e));
			}
		});
	}
}
