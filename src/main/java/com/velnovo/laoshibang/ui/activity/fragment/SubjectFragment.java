/*
 * Shows a drop-down panel for picking a grade and then a course, with its title bar placed at the
 * screen position passed to newInstance. onCreate reads the arguments, onCreateView wires both
 * lists, and onResume either replays the enter animation when grades is already loaded or hides
 * the panel and fetches it. The fetched map feeds both adapters, and enterAnim reads it, so it
 * runs only once the map is non-null. Picking a course stores the new keys and title, tells the
 * registered GradeChoice, and exitAnim slides the panel out and hides the fragment.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.GradeParser;
import com.velnovo.laoshibang.ui.activity.adapter.CourseAdapter;
import com.velnovo.laoshibang.ui.activity.adapter.GradeAdapter;
import com.mj.ahttp.RequestParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SubjectFragment extends BaseFragment implements
		View.OnClickListener {

	private ListView menuLv;
	private ListView subjectLv;
	private View pb;

	private View lamp;
	protected View foldBtn;
	private View foldContent;
	private TextView gsLabel;

	private GradeAdapter menuAdapter;
	private CourseAdapter subjectAdapter;
	private RequestParameter rp;
	/**
	 * Filled by the grade request; each grade key maps to the courses for the right-hand list, and
	 * null means nothing has loaded yet, which onResume uses to decide whether to fetch.
	 */
	private Map<Grade, List<Course>> grades;

	/**
	 * Left and top margin of the title bar; only a two-element array from the arguments is kept,
	 * and initView reads both entries.
	 */
	private int[] location;
	/**
	 * The current choice starts from the arguments and is overwritten when the user picks a
	 * course, so the next enterAnim checks the last choice again.
	 */
	private String initGK;
	private String initCK;
	private String initTitle;

	public static SubjectFragment newInstance(int[] location, String gK,
			String cK, String title) {
		SubjectFragment fg = new SubjectFragment();
		Bundle bundle = new Bundle();
		bundle.putIntArray("LOCATION", location);
		bundle.putString("GRADE_KEY", gK);
		bundle.putString("COURSE_KEY", cK);
		bundle.putString("TITLE", title);
		fg.setArguments(bundle);
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			int[] l = args.getIntArray("LOCATION");
			if (l != null && l.length == 2) {
				location = l;
			}
			initGK = args.getString("GRADE_KEY");
			initCK = args.getString("COURSE_KEY");
			initTitle = args.getString("TITLE");
		}
		rp = RequestParameter
				.build("http://api.tutorapp.example/grades");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.pop_subject_choice, container,
				false);
		initView(layout);
		return layout;
	}

	private void initView(View layout) {
		gsLabel = (TextView) layout.findViewById(R.id.tv_gs);
		pb = layout.findViewById(R.id.pb_loading);
		lamp = layout.findViewById(R.id.v_lamp);
		menuLv = (ListView) layout.findViewById(R.id.lv_menu);
		subjectLv = (ListView) layout.findViewById(R.id.lv_subject);
		foldBtn = layout.findViewById(R.id.ll_title_sp);
		foldContent = layout.findViewById(R.id.ll_lv_sp);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) foldBtn
				.getLayoutParams();
		lp.leftMargin = location[0];
		lp.topMargin = location[1];
		foldBtn.setLayoutParams(lp);
		foldBtn.setOnClickListener(this);
		lamp.setOnClickListener(this);

		menuAdapter = new GradeAdapter(getActivity().getBaseContext());
		menuLv.setAdapter(menuAdapter);
		menuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// Marking the grade is what lets the course click handler read it back through
				// getChecked; the right list is then swapped to that grade's courses.
				menuAdapter.checked(i);
				subjectAdapter.setData(grades.get((Grade) adapterView
						.getItemAtPosition(i)));
				subjectAdapter.notifyDataSetChanged();
			}
		});

		subjectAdapter = new CourseAdapter(getActivity().getBaseContext());
		subjectLv.setAdapter(subjectAdapter);
		subjectLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				subjectAdapter.checked(i);
				Grade g = menuAdapter.getChecked();
				Course c = (Course) adapterView.getItemAtPosition(i);
				// Saving the keys and title here makes the next enterAnim re-check this grade and
				// course; a grade named A with a course named B shows "A B" in the label.
				initTitle = g.getName() + " " + c.getName();
				gsLabel.setText(initTitle);
				initGK = g.getType();
				initCK = c.getType();
				if (gradeChoice != null) {
					gradeChoice.choose(g, c);
				}
				exitAnim();
			}
		});
		if (!TextUtils.isEmpty(initTitle)) {
			gsLabel.setText(initTitle);
		}
	}

	public interface GradeChoice {
		public void choose(Grade g, Course c);
	}

	private GradeChoice gradeChoice;

	/**
	 * Holds a single listener, so a later call replaces the earlier one; with none registered, a
	 * course pick only updates the label and closes the panel.
	 */
	public void registerListener(GradeChoice gc) {
		gradeChoice = gc;
	}

	private void loadGrade() {
		NetCenter.Instance(getActivity().getApplicationContext()).get(
				rp,
				new ResponseHandler<Map<Grade, List<Course>>>(getActivity()) {
					@Override
					public Map<Grade, List<Course>> parser(String response)
							throws Exception {
						return new GradeParser().parse(response);
					}

					@Override
					public void onPreRequest(RequestParameter requestParameter) {
						try {
							// The progress bar's visibility doubles as an in-flight flag: onResume
							// starts a fetch only while it is GONE, and onPostRequest sets it
							// back.
							pb.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onSuccess(RequestParameter requestParameter,
							Map<Grade, List<Course>> response) {
						try {
							grades = response;
							if (grades != null) {
								menuAdapter.setData(new ArrayList<Grade>(grades
										.keySet()));
								// Shows the courses of whichever key the map's iterator returns
								// first, or looks up null for an empty map; enterAnim then
								// rebuilds the list from the grade matched by initGK.
								subjectAdapter.setData(grades
										.get(grades.keySet().isEmpty() ? null
												: grades.keySet().iterator()
														.next()));
								enterAnim();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onPostRequest(RequestParameter requestParameter) {
						try {
							pb.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ll_title_sp:
		case R.id.v_lamp:
			exitAnim();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A loaded map only needs the panel shown again; otherwise the panel stays hidden while
		// grades load, and a visible progress bar means a request is already running, so none is
		// started.
		if (grades != null) {
			enterAnim();
		} else {
			if (pb.getVisibility() == View.GONE) {
				lamp.setVisibility(View.GONE);
				foldContent.setVisibility(View.GONE);
				loadGrade();
			}
		}
	}

	public boolean onBackPressed() {
		exitAnim();
		return true;
	}

	private void enterAnim() {
		// checked(initGK) marks the grade with that key and returns its position for scrolling;
		// the course list is then rebuilt from the checked grade before the course with initCK is
		// marked and scrolled to.
		menuLv.setSelection(menuAdapter.checked(initGK));
		subjectAdapter.setData(grades.get(menuAdapter.getChecked()));
		subjectLv.setSelection(subjectAdapter.checked(initCK));
		lamp.setVisibility(View.VISIBLE);
		foldContent.setVisibility(View.VISIBLE);
		Animation turnOff = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(), R.anim.fade_in);
		lamp.startAnimation(turnOff);

		Animation in = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(),
				R.anim.popupwindow_slide_in_from_top);
		foldContent.startAnimation(in);
	}

	/**
	 * Fades the lamp and slides the panel up; only when the slide ends are both views made
	 * invisible and the fragment hidden, so the panel stays visible for the whole animation.
	 * Hiding instead of removing keeps grades and the current keys for the next show.
	 */
	private void exitAnim() {
		Animation turnOn = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(), R.anim.fade_out);
		lamp.startAnimation(turnOn);

		Animation out = AnimationUtils.loadAnimation(
				getActivity().getBaseContext(),
				R.anim.popupwindow_slide_out_to_top);
		out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lamp.setVisibility(View.INVISIBLE);
				foldContent.setVisibility(View.INVISIBLE);

				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.hide(SubjectFragment.this);
				ft.commit();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		foldContent.startAnimation(out);
	}

	@Override
	protected PageInfo trackPage() {
		return null;
	}
}
