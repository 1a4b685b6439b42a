/*
 * Shows a two-column picker of grades and their courses that drops in from the top over a dimmed
 * overlay, and reports the pair the user taps. On first resume it fetches the grade-to-course map,
 * adds an "all" grade and an "all" course, fills the grade list and runs the enter animation,
 * which rechecks the types held in initGK and initCK. A course tap updates the label, stores both
 * types, calls the registered GradeChoice and runs the exit animation, which hides the fragment
 * rather than removing it, so the map and choices stay for the next showing.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GradCourseFragment extends BaseFragment implements View.OnClickListener {
    private RequestParameter rp;
    /**
     * Maps each grade to its course list; null until the first successful load, and onResume uses
     * that nullness to tell loaded from not loaded.
     */
    private Map<Grade, List<Course>> grades;
    private View pb;
    private GradeAdapter menuAdapter;
    private CourseAdapter subjectAdapter;
    private ListView menuLv;
    private ListView subjectLv;
    /**
     * Grade type and course type to recheck when the picker opens, plus the label text; they start
     * from the arguments and are overwritten by each course tap.
     */
    private String initGK, initCK, initTitle;

    private View lamp;
    private View foldBtn;
    private View foldContent;
    private TextView gsLabel;

    /**
     * Stores the values under the keys that onCreate reads back; onCreate reads the bundle without
     * a null check, so the fragment must be built here and not with the bare constructor.
     */
    public static GradCourseFragment newInstance(String gK, String cK, String title) {
        GradCourseFragment fg = new GradCourseFragment();
        Bundle bundle = new Bundle();
        bundle.putString("GRADE_KEY", gK);
        bundle.putString("COURSE_KEY", cK);
        bundle.putString("TITLE", title);
        fg.setArguments(bundle);
        return fg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rp = RequestParameter.build("http://api.example/grades");
        Bundle arg = getArguments();
        initGK = arg.getString("GRADE_KEY");
        initCK = arg.getString("COURSE_KEY");
        initTitle = arg.getString("TITLE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pop_grade_course, container, false);
        initView(v);
        return v;
    }

    /**
     * Tapping the title bar or the overlay (lamp) closes the picker through onClick.
     */
    private void initView(View v) {
        gsLabel = (TextView) v.findViewById(R.id.tv_gs);
        pb = v.findViewById(R.id.pb_loading);
        lamp = v.findViewById(R.id.v_lamp);
        menuLv = (ListView) v.findViewById(R.id.lv_menu);
        subjectLv = (ListView) v.findViewById(R.id.lv_subject);
        foldBtn = v.findViewById(R.id.ll_title_sp);
        foldContent = v.findViewById(R.id.ll_lv_sp);
        foldBtn.setOnClickListener(this);
        lamp.setOnClickListener(this);

        // 初始化年级选择
        menuAdapter = new GradeAdapter(getActivity().getBaseContext());
        menuLv.setAdapter(menuAdapter);
        menuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menuAdapter.checked(position);
                // Shows the tapped grade's courses and clears the course check with -1, so no
                // course from the previous grade stays marked.
                subjectAdapter.setData(grades.get((Grade) parent.getItemAtPosition(position)));
                subjectAdapter.checked(-1);
                subjectAdapter.notifyDataSetChanged();
            }
        });

        // 初始化科目选择
        subjectAdapter = new CourseAdapter(getActivity().getBaseContext());
        subjectLv.setAdapter(subjectAdapter);
        subjectLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                subjectAdapter.checked(position);
                Grade g = menuAdapter.getChecked();
                Course c = (Course) parent.getItemAtPosition(position);
                // The label is the grade name, plus a space and the course name unless both ids
                // are "-99", the id given to the added all entries. For example, grade A with
                // course B gives "A B", and the all grade with the all course gives only the all
                // name.
                gsLabel.setText(initTitle = g.getName() +
                        ("-99".equals(g.getId()) && "-99".equals(c.getId()) ? "" : (" " + c.getName())));
                // Storing the types makes the next enterAnim reopen with this grade and course
                // checked.
                initGK = g.getType();
                initCK = c.getType();
                if (gradeChoice != null) {
                    gradeChoice.choose(g, c);
                }
                exitAnim();
            }
        });
        if (!TextUtils.isEmpty(initTitle))
            gsLabel.setText(initTitle);
    }

    /**
     * Holds a single listener; registering again replaces the old one, and with none set a course
     * tap only updates the label and closes the picker.
     */
    private GradeChoice gradeChoice;

    public void registerListener(GradeChoice gc) {
        gradeChoice = gc;
    }

    public interface GradeChoice {
        void choose(Grade g, Course c);
    }

    private void loadGrade() {
        NetCenter.Instance(getActivity().getApplicationContext())
                .get(rp, new ResponseHandler<Map<Grade, List<Course>>>(getActivity()) {
                    @Override
                    public Map<Grade, List<Course>> parser(String resp) throws Exception {
                        Map<Grade, List<Course>> uncheck = new GradeParser().parse(resp);
                        // 加个全部选项到map!
                        Map<Grade, List<Course>> check = new LinkedHashMap<Grade, List<Course>>();
                        Grade allGrade = new Grade("-99", "全部", "ALL");
                        Course allCourse = new Course("-99", "全部", "ALL");
                        List<Course> allListCourse = new ArrayList<Course>();
                        Set<Course> allCourseSet = new HashSet<Course>();
                        // Each grade's courses go into the set before the all course is inserted
                        // at index 0 of that same list. The set therefore holds only parsed
                        // courses, while every grade's list now starts with the all course.
                        for (Map.Entry<Grade, List<Course>> e : uncheck.entrySet()) {
                            for (Course c : e.getValue()) {
                                allCourseSet.add(c);
                            }
                            uncheck.get(e.getKey()).add(0, allCourse);
                        }
                        allListCourse.add(allCourse);
                        // The all grade's list is the all course followed by the union of every
                        // grade's courses. The set merges courses that Course's equals and
                        // hashCode treat as equal, and HashSet gives the rest no fixed order. For
                        // example, [Math, English] and [Math, Physics] give all first, then Math,
                        // English and Physics in any order, if the two Math entries are equal.
                        allListCourse.addAll(allCourseSet);
                        check.put(allGrade, allListCourse);
                        check.putAll(uncheck);
                        return check;
                    }

                    @Override
                    public void onPreRequest(RequestParameter rp) {
                        // View updates in these callbacks are wrapped, so a failure is printed and
                        // does not reach the network handler.
                        try {
                            pb.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(RequestParameter rp, Map<Grade, List<Course>> resp) {
                        try {
                            grades = resp;
                            if (grades != null) {
                                menuAdapter.setData(new ArrayList<Grade>(grades.keySet()));
                                // The first key, here the all grade, supplies the first course
                                // list; an empty key set would pass null to get. enterAnim then
                                // replaces this list with the courses of the grade matched by
                                // initGK.
                                subjectAdapter.setData(grades.get(grades.keySet().isEmpty() ?
                                        null : grades.keySet().iterator().next()));
                                enterAnim();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostRequest(RequestParameter rp) {
                        try {
                            // Setting the spinner back to GONE after each request is what lets
                            // onResume start a new load while the map is still null.
                            pb.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Both the overlay and the title bar close the picker; other views are ignored.
        switch (v.getId()) {
            case R.id.v_lamp:
            case R.id.ll_title_sp:
                exitAnim();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //如果数据准备好了，popwindow回来的话直接动画进场
        if (grades != null) {
            enterAnim();
            //如果不在加载中，开始加载
        } else if (pb.getVisibility() == View.GONE) {
            lamp.setVisibility(View.GONE);
            foldContent.setVisibility(View.GONE);
            loadGrade();
        }
    }

    /**
     * Always consumes the back press and closes the picker with the exit animation.
     */
    public boolean onBackPressed() {
        exitAnim();
        return true;
    }

    /**
     * Needs grades to be non-null, which both callers check. Each checked(type) returns the row
     * position used to scroll that row into view. The course list is refilled from the checked
     * grade before its course is matched.
     */
    private void enterAnim() {
        menuLv.setSelection(menuAdapter.checked(initGK));
        subjectAdapter.setData(grades.get(menuAdapter.getChecked()));
        subjectLv.setSelection(subjectAdapter.checked(initCK));
        lamp.setVisibility(View.VISIBLE);
        foldContent.setVisibility(View.VISIBLE);
        Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity()
                .getBaseContext(), R.anim.fade_in);
        lamp.startAnimation(fadeInAnim);
        Animation slideInAnim = AnimationUtils.loadAnimation(getActivity()
                .getBaseContext(), R.anim.popupwindow_slide_in_from_top);
        foldContent.startAnimation(slideInAnim);
    }

    /**
     * Fades the overlay and slides the panel up. Only the panel animation has a listener; when it
     * ends, both views become INVISIBLE and the fragment is hidden in a new transaction.
     */
    private void exitAnim() {
        Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity()
                .getBaseContext(), R.anim.fade_out);
        lamp.startAnimation(fadeOutAnim);
        Animation slideToTop = AnimationUtils.loadAnimation(getActivity()
                .getBaseContext(), R.anim.popupwindow_slide_out_to_top);
        slideToTop.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                lamp.setVisibility(View.INVISIBLE);
                foldContent.setVisibility(View.INVISIBLE);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(GradCourseFragment.this);
                ft.commit();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        foldContent.startAnimation(slideToTop);
    }

    /**
     * No page info is reported for tracking.
     */
    @Override
    protected PageInfo trackPage() {
        return null;
    }
}
