/*
 * Lets the user pick a grade from a list fetched from the server and returns it to the caller. The
 * grade passed in as the "GRADE" extra is marked once the list arrives. Tapping a row marks it,
 * puts the adapter's item into the "VALUE" extra with RESULT_OK and closes the screen. The back
 * button closes it without setting a result.
 */
package com.velnovo.laoshibang.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.GradeParser;
import com.velnovo.laoshibang.ui.activity.adapter.GradeChoiceAdapter;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GradeChoiceActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView back;
	private TextView title_tv;
	private ListView grades;
	private GradeChoiceAdapter adapter;
	private String grade;

	@Override
	protected PageInfo trackPage() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grade_choice);
		initView();
		// Read before loadGrade starts the request, because onSuccess marks this value once the
		// list has loaded.
		grade = getIntent().getStringExtra("GRADE");
		grades.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row is marked, and the adapter item at that position is returned as
				// "VALUE".
				adapter.markItem(position);
				Intent intent = new Intent();
				intent.putExtra("VALUE", adapter.getItem(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		loadGrade();
	}

	private void initView() {
		title_tv = (TextView) findViewById(R.id.title);
		back = (ImageView) findViewById(R.id.menu_left);
		grades = (ListView) findViewById(R.id.lv_grade);
		title_tv.setText("选择年级");
		adapter = new GradeChoiceAdapter(this);
		grades.setAdapter(adapter);
		back.setOnClickListener(this);
	}

	private void loadGrade() {
		RequestParameter rp = RequestParameter.build("http://api.tutorapp.example/grades");
		NetCenter.Instance(getApplicationContext()).get(rp,
				new ResponseHandler<Map<Grade, List<Course>>>(this) {
					AlertUtil.ProgressWait pbV;

					@Override
					public Map<Grade, List<Course>> parser(String response)
							throws Exception {
						return new GradeParser().parse(response);
					}

					@Override
					public void onPreRequest(RequestParameter requestParameter) {
						pbV = AlertUtil.showProgressWait(GradeChoiceActivity.this);
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							Map<Grade, List<Course>> response) {
						try {
							if (response != null) {
								// Only the map's grades are shown; the course lists stored under
								// each grade are ignored here.
								adapter.setData(new ArrayList<Grade>(
										response.keySet()));
								adapter.notifyDataSetChanged();
							}
							// Runs even when the response is null, and any exception from filling
							// or marking is caught and printed rather than closing the screen.
							adapter.markItem(grade);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {
						try {
							// Hiding the dialog is wrapped so that an error there cannot stop pbV
							// from being cleared.
							AlertUtil.hideProgressView(pbV,GradeChoiceActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						pbV = null;
					}
				});

	}
	@Override
	public void onClick(View arg0) {
		// Only the back button is given this listener, so any click that reaches here closes the
		// screen.
		finish();
	}
}
