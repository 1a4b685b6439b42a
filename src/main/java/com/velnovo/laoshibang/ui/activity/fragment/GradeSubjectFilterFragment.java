/*
 * Shows a drop-down panel where the user picks a grade and a course, then hands the pair to a
 * registered GradeChoice and detaches itself. The grade list is fetched once through NetCenter,
 * reshaped so that an "all" grade and "all" courses come first, and kept in the grades field for
 * later showings. onResume either replays the enter animation over the kept data or starts the
 * request. The initial grade and course keys come from the arguments and are replaced by each
 * confirmed choice, so the next showing preselects them.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.GradeParser;
import com.velnovo.laoshibang.ui.activity.adapter.GradeFilterAdapter;
import com.velnovo.laoshibang.ui.activity.adapter.SubjectFilterAdapter;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GradeSubjectFilterFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Stores both keys in the arguments so that onCreate can read them back into initGK and
	 * initCK.
	 */
	public static GradeSubjectFilterFragment newInstance(String gK, String cK) {
		GradeSubjectFilterFragment fg = new GradeSubjectFilterFragment();
		Bundle bundle = new Bundle();
		bundle.putString("GRADE_KEY", gK);
		bundle.putString("COURSE_KEY", cK);
		fg.setArguments(bundle);
		return fg;
	}

	/**
	 * Callback for the confirm button, which passes the checked grade and course.
	 */
	public interface GradeChoice {

		public void choose(Grade grade, Course course);

	}

	private GradeFilterAdapter gradeAdapter;
	private SubjectFilterAdapter subjectAdapter;
	private GradeChoice gradeChoice;
	private GridView gradeGv;
	private GridView subjectGv;

	/**
	 * Null until the first successful load. Its key order is the grade grid's order, with the
	 * "all" grade first.
	 */
	private Map<Grade, List<Course>> grades;
	private View lamp;
	private View pb;
	private View content;

	private RequestParameter rp;

	private String initGK;
	private String initCK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rp = RequestParameter.build("http://api.example/grades");
		Bundle args = getArguments();
		initGK = args.getString("GRADE_KEY");
		initCK = args.getString("COURSE_KEY");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_grade_subject_filter, container, false);
		this.initView(layout);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 加载年级科目
		if (grades != null)
			enterAnim(true);
		else if (pb.getVisibility() == View.GONE) {
			loadGrade();
		}
	}

	private void initView(View layout) {
		this.lamp = layout.findViewById(R.id.v_lamp);
		this.pb = layout.findViewById(R.id.pb_loading);
		this.content = layout.findViewById(R.id.ll_filter);

		this.gradeGv = (GridView) layout.findViewById(R.id.gv_grade);
		this.subjectGv = (GridView) layout.findViewById(R.id.gv_subject);
		layout.findViewById(R.id.btn_comment).setOnClickListener(this);
		this.lamp.setOnClickListener(this);
		this.gradeAdapter = new GradeFilterAdapter(getActivity().getBaseContext());
		this.subjectAdapter = new SubjectFilterAdapter(getActivity().getBaseContext());
		this.gradeGv.setAdapter(gradeAdapter);
		this.subjectGv.setAdapter(subjectAdapter);
		this.gradeGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gradeAdapter.checked(position);
				// The clicked item is the Grade key itself, so its course list replaces the
				// subject grid's contents.
				subjectAdapter.setData(grades.get(parent.getItemAtPosition(position)));
				subjectAdapter.notifyDataSetChanged();
				gradeAdapter.notifyDataSetChanged();
			}
		});
		this.subjectGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				subjectAdapter.checked(position);
				subjectAdapter.notifyDataSetChanged();
			}
		});
		// Refills both grids from the kept map when the view is rebuilt. If the map is empty, the
		// subject list comes from grades.get(null).
		if (grades != null) {
			this.gradeAdapter.setData(new ArrayList<>(grades.keySet()));
			this.subjectAdapter
					.setData(grades.get(grades.keySet().isEmpty() ? null : grades.keySet().iterator().next()));
		}
	}

	// 注册事件
	public void registerListener(GradeChoice gc) {
		this.gradeChoice = gc;
	}

	private void loadGrade() {
		NetCenter.Instance(getActivity().getApplicationContext()).get(rp,
				new ResponseHandler<Map<Grade, List<Course>>>(getActivity()) {
					@Override
					public Map<Grade, List<Course>> parser(String rsp) throws Exception {
						// Example: A=[math, english] and B=[math] become ALL=[ALL, math, english],
						// A=[ALL, math, english] and B=[ALL, math]. The order after ALL in the
						// first list follows the HashSet.
						Map<Grade, List<Course>> map = (new GradeParser()).parse(rsp);
						// A LinkedHashMap keeps the "all" grade ahead of the parsed grades, which
						// follow in the parsed map's own order.
						Map<Grade, List<Course>> mapTransform = new LinkedHashMap<>();
						Grade allGrade = new Grade("-99", "全部", "ALL");
						Course allCourse = new Course("-99", "全部", "ALL");
						List<Course> allListCourse = new ArrayList<>();
						Set<Course> allCourseSet = new HashSet<>();
						for (Map.Entry<Grade, List<Course>> entry : map.entrySet()) {
							for (Course course : entry.getValue()) {
								// The set drops duplicate courses across grades, according to
								// Course's equality. It never holds allCourse, because that is
								// added to each list only after the list's courses were collected.
								allCourseSet.add(course);
							}
							// Changes the parsed lists in place, which alters only the values and
							// not the map being iterated.
							map.get(entry.getKey()).add(0, allCourse);
						}
						allListCourse.add(allCourse);
						allListCourse.addAll(allCourseSet);
						mapTransform.put(allGrade, allListCourse);
						mapTransform.putAll(map);
						return mapTransform;
					}

					@Override
					public void onPreRequest(RequestParameter rp) {
						// Dims the screen and shows the spinner in place of the panel while the
						// request runs. Any exception is printed and swallowed.
						try {
							lamp.setVisibility(View.VISIBLE);
							content.setVisibility(View.GONE);
							pb.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onPostRequest(RequestParameter rp) {
					}

					@Override
					public void onSuccess(RequestParameter rp, Map<Grade, List<Course>> map) {
						try {
							grades = map;
							if (grades != null) {
								gradeAdapter.setData(new ArrayList<>(grades.keySet()));
								subjectAdapter.setData(
										grades.get(grades.keySet().isEmpty() ? null : grades.keySet().iterator().next()));
								// Passes false because onPreRequest already made the lamp visible.
								enterAnim(false);
							}
							pb.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_title_sp:
		case R.id.v_lamp:
			exitAnim();
			break;
		case R.id.btn_comment:
			Grade g = this.gradeAdapter.getChecked();
			Course c = this.subjectAdapter.getChecked();
			// Remembered so that the next enterAnim preselects this choice.
			this.initGK = g.getType();
			this.initCK = c.getType();
			if (this.gradeChoice != null) {
				gradeChoice.choose(g, c);
			}
			exitAnim();
			break;
		default:
			break;
		}
	}

	/**
	 * Always returns true after starting the closing animation.
	 */
	public boolean onBackPressed() {
		exitAnim();
		return true;
	}

	private void enterAnim(boolean lampAnimation) {
		// The grade must be checked before the course, because the course list is taken from
		// whichever grade ends up checked.
		gradeGv.setSelection(gradeAdapter.checked(initGK));
		// Requires grades to be non-null; both callers check this first.
		subjectAdapter.setData(grades.get(gradeAdapter.getChecked()));
		subjectGv.setSelection(subjectAdapter.checked(initCK));
		gradeAdapter.notifyDataSetChanged();
		subjectAdapter.notifyDataSetChanged();
		content.setVisibility(View.VISIBLE);
		if (lampAnimation) {
			lamp.setVisibility(View.VISIBLE);
			Animation turnOff = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_in);
			lamp.startAnimation(turnOff);
		}
		Animation in = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
				R.anim.popupwindow_slide_in_from_top);
		content.startAnimation(in);
	}

	private void exitAnim() {
		Animation turnOn = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_out);
		lamp.startAnimation(turnOn);
		Animation out = AnimationUtils.loadAnimation(getActivity().getBaseContext(),
				R.anim.popupwindow_slide_out_to_top);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the views and detaches the fragment only after the slide-out finishes, so
				// the animation is seen.
				lamp.setVisibility(View.GONE);
				content.setVisibility(View.GONE);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.detach(GradeSubjectFilterFragment.this);
				ft.commitAllowingStateLoss();// 异步提交，把fragment压入消息队列尾
				// Runs the detach at once instead of waiting for the queued transaction.
				fm.executePendingTransactions();// 立即执行FragmentManager中的挂起任务。
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		content.startAnimation(out);
	}

	@Override
	protected PageInfo trackPage() {
		// Returns null, so there is no page information for the tracker.
		return null;
	}

	/**
	 * Public way to close the panel with the same animation as the lamp and back button.
	 */
	public void shrinkFragment() {
		this.exitAnim();
	}
}
