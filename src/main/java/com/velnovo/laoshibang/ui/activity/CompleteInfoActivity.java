/*
 * Registration step that asks the user to pick a grade before going on. It shows the base menu bar
 * with a title and no back icon, fills a grade grid from the grades request, and marks the grade
 * that was tapped. The OK button sends the checked grade's type with a PUT. On a true reply it
 * stores that type in preferences under UserGradeType and closes with RESULT_OK.
 */
package com.velnovo.laoshibang.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.BooleanParser;
import com.velnovo.laoshibang.net.parser.GradeParser;
import com.velnovo.laoshibang.ui.activity.adapter.GradeFilterAdapter;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CompleteInfoActivity extends BaseActivity {

	private GradeFilterAdapter gradeAdapter;

	private GridView gradeGv;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_info);
		initView();
	}

	private void initView() {
		setMenuVisibility(View.VISIBLE);
		setMenuTitle(getString(R.string.string_register_complete));
		// -1 hides the left icon, so the menu bar offers no back action on this screen.
		setMenuLeftImageResource(-1);
		gradeGv = (GridView) findViewById(R.id.gv_grade);
		gradeAdapter = new GradeFilterAdapter(this);
		gradeGv.setAdapter(gradeAdapter);
		gradeGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The adapter records the checked position, and notifyDataSetChanged redraws the
				// grid so the new mark shows.
				gradeAdapter.checked(position);
				gradeAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Grade g = gradeAdapter.getChecked();
				// With no grade checked, the tap does nothing and no request is sent.
				if (g != null) {
					update(g.getType());
				}
			}
		});

		loadGrade();
	}

	private void update(final String gradeType) {
		RequestParameter rp = RequestParameter.build("http://api.tutor-app.example/student");
		rp.put("grade", gradeType);
		NetCenter.Instance(this).put(rp, new ResponseHandler<Boolean>(this) {

			@Override
			public Boolean parser(String response) throws Exception {
				return new BooleanParser().parse(response);
			}

			@Override
			public void onSuccess(RequestParameter requestParameter,
								  Boolean response) {
				if (response) {
					PreferencesUtil.putString("UserGradeType",
							gradeType, CompleteInfoActivity.this);
					// The screen closes only once the grade is saved; after a failure it stays for
					// another try.
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void failureWithoutSystemException(
					RequestParameter requestParameter, Exception e) {
				// Returns early when the activity context is gone, so no toast is attempted then.
				if (getBaseContext() == null) {
					return;
				}
				// Errors that isIntercept claims are left without a message here; all others show
				// the text that BaseParser.parseHTTPException derives.
				if (isIntercept(e)) {

				} else {
					AlertUtil.showToast(CompleteInfoActivity.this,
							BaseParser.parseHTTPException(e));
				}
			}
		});
	}

	private void loadGrade() {
		RequestParameter rp = RequestParameter.build("http://api.tutor-app.example/grades");
		NetCenter.Instance(this).get(rp,
				new ResponseHandler<Map<Grade, List<Course>>>(this) {

					@Override
					public Map<Grade, List<Course>> parser(String response)
							throws Exception {
						// GradeParser maps each grade to its courses, but only the grades (the
						// map's keys) are used on this screen.
						Map<Grade, List<Course>> map = new GradeParser()
								.parse(response);
						return map;
					}

					// These overrides have empty bodies and do not call super, so the superclass's
					// pre- and post-request steps do not run for this request.
					@Override
					public void onPreRequest(RequestParameter requestParameter) {

					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
										  Map<Grade, List<Course>> response) {
						// A null result leaves the grid as it was, which on first load means
						// empty.
						if (response == null) {

						} else {
							// Any exception thrown while filling the adapter is printed and
							// swallowed, leaving the grid as it was.
							try {
								gradeAdapter.setData(new ArrayList<Grade>(response
										.keySet()));
								gradeAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {

					}
				});
	}
}
