/*
 * Shows a grid picker of grades and subjects, optionally placed at a given screen offset, and
 * returns the pair when the complete button is pressed. Once the activity is created it fetches
 * the grade-to-subject map, unless one is cached or a request is running, then checks the rows
 * matching initGK and initCK. Taps on either grid only move the check marks. The button reads both
 * checks, stores their types, notifies the registered GradeChoice and closes the picker, whose
 * exit animation ends by hiding the fragment.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import java.util.List;
import java.util.Map;

public class Grade2SubjectFragment extends BaseFragment implements View.OnClickListener{
	private RequestParameter rp;
	/**
	 * Null until a load succeeds; initView and onActivityCreated reuse it when it is set.
	 */
	private Map<Grade, List<Course>> grades;
	private View pb;
	private GradeFilterAdapter menuAdapter;
	private SubjectFilterAdapter subjectAdapter;
	private GridView gv_grade;
	private GridView gv_subject;
	private String initGK, initCK;
	private View lamp;
	private LinearLayout foldContent;
	/**
	 * Left and top margins in pixels for the panel. They are kept only when exactly two values
	 * were passed; otherwise the layout's own position stays.
	 */
	private int[] location;
	private Button btn_ask_subject_complete;

	@Override
	protected PageInfo trackPage() {
		return null;
	}
	
	/**
	 * Location goes under LOCATION, and onCreate checks its length before using it.
	 */
	public static Grade2SubjectFragment newInstance(int[] location,String gK, String cK, String title) {
		Grade2SubjectFragment gf = new Grade2SubjectFragment();
		Bundle bundle = new Bundle();
		bundle.putIntArray("LOCATION", location);
		bundle.putString("GRADE_KEY", gK);
		bundle.putString("COURSE_KEY", cK);
		gf.setArguments(bundle);
		return gf;
	}
	
	public static Grade2SubjectFragment newInstance(String gK, String cK, String title) {
        Grade2SubjectFragment gf = new Grade2SubjectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("GRADE_KEY", gK);
        bundle.putString("COURSE_KEY", cK);
        gf.setArguments(bundle);
        return gf;
    }
	
	/**
	 * With no arguments, onCreate finds a null bundle, so both keys and the location stay null.
	 */
	public static Grade2SubjectFragment newInstance() {
		return new Grade2SubjectFragment();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments();
		// The bundle may be absent when the fragment is built by the no-argument factory.
		if (arg != null) {
			int[] l = arg.getIntArray("LOCATION");
			if (l != null && l.length == 2) {
				location = l;
			}
			initGK = arg.getString("GRADE_KEY");
			initCK = arg.getString("COURSE_KEY");
		}
		
		rp = RequestParameter.build("http://api.example/grades");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragmet_grade_subject, container, false);
		initView(v);
		return v;
	}
	private void initView(View v) {
		lamp = v.findViewById(R.id.v_lamp);
		pb = v.findViewById(R.id.pb_loading);
		foldContent = (LinearLayout) v.findViewById(R.id.ll_lv_sp);
		btn_ask_subject_complete = (Button) v.findViewById(R.id.btn_ask_subject_complete);
		btn_ask_subject_complete.setOnClickListener(this);

		// 没有传入位置时保持布局默认位置
		if (location != null) {
			// The cast requires foldContent to sit in a RelativeLayout; its left and top margins
			// place the panel at the given point.
			RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) foldContent.getLayoutParams();
	        lp.leftMargin=location[0];
	        lp.topMargin=location[1];
	        foldContent.setLayoutParams(lp);
	        
	        Log.e("devtag", location[0]+"::"+location[1]);
		}
		gv_grade = (GridView) v.findViewById(R.id.gv_grade);
		gv_subject = (GridView) v.findViewById(R.id.gv_subject);

		// 初始化年级选择
		menuAdapter = new GradeFilterAdapter(getActivity().getBaseContext());
		gv_grade.setAdapter(menuAdapter);
		gv_grade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				menuAdapter.checked(position);
				// Switching grade replaces the subject grid's data. Both adapters are notified so
				// the grids redraw their check marks.
				subjectAdapter.setData(grades.get((Grade) parent.getItemAtPosition(position)));
				subjectAdapter.notifyDataSetChanged();
				menuAdapter.notifyDataSetChanged();
			}
		});

		// 初始化科目选择
		subjectAdapter = new SubjectFilterAdapter(getActivity().getBaseContext());
		gv_subject.setAdapter(subjectAdapter);
		gv_subject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				subjectAdapter.checked(position);
				subjectAdapter.notifyDataSetChanged();
			}
		});
		
		// When the view is rebuilt after a load, both grids are refilled from the cached map,
		// using the first grade's subjects.
		if (grades != null) {
			menuAdapter.setData(new ArrayList<Grade>(grades.keySet()));
			subjectAdapter	.setData(grades.get(grades.keySet().isEmpty() ?null :grades.keySet().iterator().next()));
		}
	}
	
	private GradeChoice gradeChoice;
	public void registerListener(GradeChoice gc) {
		gradeChoice = gc;
	}
	public interface GradeChoice {
		void choose(Grade g, Course c);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ask_subject_complete:
			// Stores both checked types so the next enterAnim checks them again. The listener is
			// notified before the activity's back handling and the exit animation run.
			Grade g = menuAdapter.getChecked();
			Course c = subjectAdapter.getChecked();
			initGK = g.getType();
			initCK = c.getType();
			if (gradeChoice != null) {
				gradeChoice.choose(g,c);
			}
			getActivity().onBackPressed();
			onDestroy();
			exitAnim();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Cached data only replays the entrance. Otherwise a load starts unless the spinner is
		// visible, since onPreRequest sets it visible while a request runs.
		super.onActivityCreated(savedInstanceState);
		// 如果数据准备好了，popwindow回来的话直接动画进场
		if (grades != null) {
			enterAnim();
		} 
		// 如果不在加载中，开始加载
		else if (pb.getVisibility() == View.GONE) {
			loadGrade();
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The parsed map is used as it is, with no entries added. Before the request the overlay shows
	 * and the panel is INVISIBLE, which keeps its space in the layout. On success the panel is
	 * shown and the grids are filled.
	 */
	private void loadGrade() {
		NetCenter.Instance(getActivity().getApplicationContext()).get(rp, new ResponseHandler<Map<Grade, List<Course>>>(getActivity()) {
			@Override
			public Map<Grade, List<Course>> parser(String resp) throws Exception {
				Map<Grade, List<Course>> uncheck = new GradeParser().parse(resp);
				return uncheck;
			}
			@Override
			public void onPreRequest(RequestParameter rp) {
				try {
					pb.setVisibility(View.VISIBLE);
					lamp.setVisibility(View.VISIBLE);
					foldContent.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onSuccess(RequestParameter rp, Map<Grade, List<Course>> resp) {
				try {
				    pb.setVisibility(View.INVISIBLE);
				    foldContent.setVisibility(View.VISIBLE);
				    grades = resp;
					if (grades != null) {
						menuAdapter.setData(new ArrayList<Grade>(grades.keySet()));
						subjectAdapter.setData(grades.get(grades.keySet().isEmpty() ? null : grades.keySet().iterator().next()));
						enterAnim();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onPostRequest(RequestParameter rp) {
				try {
					// Returning the spinner to GONE is what allows a later onActivityCreated to
					// start a new load.
					pb.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * Consumes every back press and runs the exit animation.
	 */
	public boolean onBackPressed() {
		exitAnim();
		return true;
	}
	/**
	 * Needs grades to be non-null, which both callers check. Each checked(key) returns the
	 * matching position, used to scroll it into view. The subject grid is refilled from the
	 * checked grade before its subject is matched.
	 */
	private void enterAnim() {
		gv_grade.setSelection(menuAdapter.checked(initGK));
		subjectAdapter.setData(grades.get(menuAdapter.getChecked()));
		gv_subject.setSelection(subjectAdapter.checked(initCK));
		lamp.setVisibility(View.VISIBLE);
		foldContent.setVisibility(View.VISIBLE);
		Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_out);
		Animation slideInAnim = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.pop_up);
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(fadeOutAnim);
		as.addAnimation(slideInAnim);
		// Only lamp is animated in; the panel is just made visible.
		lamp.startAnimation(slideInAnim);
	}
	/**
	 * Plays pop_down on lamp. When it ends, the fragment is hidden in a new transaction rather
	 * than removed, so the cached map remains.
	 */
	private void exitAnim() {
		AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_in);
		Animation slideToTop = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.pop_down);
		slideToTop.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				FragmentManager fm = getFragmentManager();
		        FragmentTransaction ft = fm.beginTransaction();
		        ft.hide(Grade2SubjectFragment.this);
		        ft.commit();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		lamp.startAnimation(slideToTop);
	}
}
