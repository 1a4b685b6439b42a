/*
 * Implements a drop-down picker for a grade and a course, anchored at a screen position passed in
 * the arguments, over a dimming view that closes it when tapped. On resume it fetches a
 * grade-to-courses map once, adds an all grade and an all course, and fills two lists. Tapping a
 * grade swaps the course list; tapping a course updates the label, records both keys and reports
 * the pair to the registered GradeChoice. initGK and initCK carry the current choice between
 * showings so enterAnim can recheck it. Closing plays a slide-out and then hides the fragment, so
 * the loaded map is kept for the next resume.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TeacherSubjectFragment extends BaseFragment implements View.OnClickListener {
    private TextView gsLabel;
    private View foldBtn;
    private View foldContent;
    private ListView menuLv;
    private ListView subjectLv;
    private View pb;
    private View lamp;
    private RequestParameter rp;
    /**
     * Null until the first successful load; onResume uses null to decide between fetching and just
     * replaying the entry animation.
     */
    private Map<Grade, List<Course>> grades;
    private GradeAdapter menuAdapter;
    private CourseAdapter subjectAdapter;
    private GradeChoice gradeChoice;
    /**
     * Left null unless the argument holds exactly two values, yet initView reads both entries, so
     * callers must pass a two-element array.
     */
    private int[] location;
    /**
     * Type keys of the chosen grade and course; seeded from the arguments, updated on each course
     * tap, and used by enterAnim to recheck the rows.
     */
    private String initGK;
    private String initCK;
    private String initTitle;

    /**
     * The two location values become the left and top margins, in pixels, of the title button.
     */
    public static TeacherSubjectFragment newInstance(int[] location, String gK, String cK, String title) {
        TeacherSubjectFragment fg = new TeacherSubjectFragment();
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
        rp = RequestParameter.build("http://api.tutoring.example/grades");
        Bundle args = getArguments();
        initGK = args.getString("GRADE_KEY");
        initCK = args.getString("COURSE_KEY");
        initTitle = args.getString("TITLE");
        int[] l = args.getIntArray("LOCATION");
        if(l != null && l.length == 2){
            location = l;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.pop_grade_course_t, container, false);
        initView(layout);
        return layout;
    }

    private void initView(View layout){
        gsLabel = (TextView) layout.findViewById(R.id.tv_gs);
        pb = layout.findViewById(R.id.pb_loading);
        lamp = layout.findViewById(R.id.v_lamp);
        menuLv = (ListView) layout.findViewById(R.id.lv_menu);
        subjectLv = (ListView) layout.findViewById(R.id.lv_subject);
        foldBtn = layout.findViewById(R.id.ll_title_sp);
        // Places the title button at the given offsets; the cast requires its parent to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) foldBtn.getLayoutParams();
        lp.leftMargin = location[0];
        lp.topMargin = location[1];
        foldBtn.setLayoutParams(lp);
        foldContent = layout.findViewById(R.id.ll_lv_sp);
        foldBtn.setOnClickListener(this);
        lamp.setOnClickListener(this);
        menuAdapter = new GradeAdapter(getActivity().getBaseContext());
        menuLv.setAdapter(menuAdapter);
        menuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                menuAdapter.checked(i);
                // Swaps in the courses of the tapped grade and clears the course check, so no
                // choice is reported until a course is tapped again.
                subjectAdapter.setData(grades.get((Grade) adapterView.getItemAtPosition(i)));
                subjectAdapter.checked(-1);
                subjectAdapter.notifyDataSetChanged();
            }
        });
        subjectAdapter = new CourseAdapter(getActivity().getBaseContext());
        subjectLv.setAdapter(subjectAdapter);
        subjectLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                subjectAdapter.checked(i);
                Grade g = menuAdapter.getChecked();
                Course c = (Course) adapterView.getItemAtPosition(i);
                // The label is the grade name plus a space and the course name, except that the
                // course is dropped when both ids are "-99", the all entries built in loadGrade.
                // For example grade A with course B gives "A B", while the all grade with the all
                // course gives only the grade name. The text is also kept in initTitle.
                gsLabel.setText(initTitle = g.getName() + ("-99".equals(g.getId()) && "-99".equals(c.getId()) ? "" : (" " + c.getName())));
                initGK = g.getType();
                initCK = c.getType();
                if(gradeChoice != null){
                    gradeChoice.choose(g, c);
                }
                // Closing ends in hide rather than removal, so the next showing reuses the stored
                // keys and the loaded map.
                exitAnim();
            }
        });

        // A title from the arguments is shown before any data loads.
        if(!TextUtils.isEmpty(initTitle)){
            gsLabel.setText(initTitle);
        }
    }

    public void registerListener(GradeChoice gc){
        gradeChoice = gc;
    }

    /**
     * Fetches the grade map; the callbacks toggle the progress bar that onResume reads to avoid a
     * duplicate request.
     */
    private void loadGrade(){
        NetCenter.Instance(getActivity().getApplicationContext())
                .get(rp, new ResponseHandler<Map<Grade, List<Course>>>(getActivity()) {
                    @Override
                    public Map<Grade, List<Course>> parser(String response) throws Exception {
                        Map<Grade, List<Course>> map = new GradeParser().parse(response);
                        // prepend an "all" grade and an "all" course to every grade
                        Map<Grade, List<Course>> mapTransform = new LinkedHashMap<Grade, List<Course>>();
                        Grade allGrade = new Grade("-99", "全部", "ALL");
                        Course allCourse = new Course("-99", "全部", "ALL");
                        List<Course> allListCourse = new ArrayList<Course>();
                        // Gathers courses from every grade so a course shared by several grades
                        // appears once in the all list, as far as Course equality treats them as
                        // equal; their order is the set's iteration order.
                        Set<Course> allCourseSet = new HashSet<Course>();
                        for(Map.Entry<Grade, List<Course>> entry : map.entrySet()){
                            for(Course course : entry.getValue()){
                                allCourseSet.add(course);
                            }
                            // Inserts the all course at the head of each grade's parsed list in
                            // place; the inner loop has already run, so the set never receives it.
                            map.get(entry.getKey()).add(0, allCourse);
                        }
                        allListCourse.add(allCourse);
                        allListCourse.addAll(allCourseSet);
                        // The all grade goes in first and the LinkedHashMap keeps it first,
                        // followed by the parsed grades in the parsed map's iteration order.
                        mapTransform.put(allGrade, allListCourse);
                        mapTransform.putAll(map);
                        return mapTransform;
                    }

                    @Override
                    public void onPreRequest(RequestParameter requestParameter) {
                        // Exceptions in these callbacks are printed and swallowed, so a failed
                        // view update does not escape into the response handler.
                        try{
                            pb.setVisibility(View.VISIBLE);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(RequestParameter requestParameter, Map<Grade, List<Course>> response) {
                        try{
                            TeacherSubjectFragment.this.grades = response;
                            if(grades != null){
                                menuAdapter.setData(new ArrayList<Grade>(grades.keySet()));
                                // Shows the courses of the first key, which after the parser is
                                // the all grade; an empty map makes this a lookup of null.
                                subjectAdapter.setData(grades.get(grades.keySet().isEmpty() ? null : grades.keySet().iterator().next()));
                                // Only played for a non-null map, so the panels stay hidden after
                                // a null response.
                                enterAnim();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onPostRequest(RequestParameter requestParameter) {
                        try{
                            pb.setVisibility(View.GONE);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.v_lamp:
            // Both the dimming view and the title button close the picker.
            case R.id.ll_title_sp:
                exitAnim();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (grades != null) {
            enterAnim();
        } else if (pb.getVisibility() == View.GONE) {
            lamp.setVisibility(View.GONE);
            foldContent.setVisibility(View.GONE);
            loadGrade();
        }
    }

    /**
     * Always consumes the back press and closes the picker through the exit animation.
     */
    public boolean onBackPressed() {
        exitAnim();
        return true;
    }

    private void enterAnim(){
        // Rechecks the remembered grade and scrolls to the position the adapter returns, then
        // loads that grade's courses and rechecks the remembered course, so reopening shows the
        // last choice.
        int pos = menuAdapter.checked(initGK);
        menuLv.setSelection(pos);
        subjectAdapter.setData(grades.get(menuAdapter.getChecked()));
        pos = subjectAdapter.checked(initCK);
        subjectLv.setSelection(pos);
        lamp.setVisibility(View.VISIBLE);
        foldContent.setVisibility(View.VISIBLE);
        Animation turnOff = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_in);
        lamp.startAnimation(turnOff);
        Animation in = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.popupwindow_slide_in_from_top);
        foldContent.startAnimation(in);
    }

    private void exitAnim(){
        Animation turnOn = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.fade_out);
        lamp.startAnimation(turnOn);
        Animation out = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.popupwindow_slide_out_to_top);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the slide-out to finish, so the animation plays in full before
                // the fragment is hidden.
                lamp.setVisibility(View.INVISIBLE);
                foldContent.setVisibility(View.INVISIBLE);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.hide(TeacherSubjectFragment.this);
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

    /**
     * Receives the checked grade and the tapped course, which can be the "-99" all entries.
     */
    public static interface GradeChoice {
        public void choose(Grade g, Course c);
    }
}
