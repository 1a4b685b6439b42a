/*
 * Shows a pull-to-refresh list of teachers under three tabs (online, followed, recent), with a
 * grade/subject filter panel and a search button placed in the host activity's menu bar. The tab
 * handler and the filter callback edit the param map and the page model's host URL, then post a
 * delayed setRefreshing; that triggers onPullDownToRefresh, which asks the page model to reload.
 * The "more data" control asks for the next page. The page model's response handler parses the
 * teachers, clears the adapter on a fresh load and appends the new rows. It then updates the
 * no-more-data marker and the empty-list image, which depends on the tab and, for the online tab,
 * on the hour of day. Tapping a row requires a login token and opens the details screen with a
 * QaToken that carries the active filter.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.datastructure.Course;
import com.velnovo.laoshibang.datastructure.Grade;
import com.velnovo.laoshibang.datastructure.QaToken;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.TeacherParser;
import com.velnovo.laoshibang.ui.activity.BaseActivity;
import com.velnovo.laoshibang.ui.activity.LoginActivity;
import com.velnovo.laoshibang.ui.activity.TeacherDetailsActivity;
import com.velnovo.laoshibang.ui.activity.TeacherSearchActivity;
import com.velnovo.laoshibang.ui.activity.adapter.TeacherAdapter;
import com.velnovo.laoshibang.ui.pagemodel.TeacherPageModel;
import com.velnovo.laoshibang.util.DensityUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherFragment extends BaseFragment {

    private TeacherPageModel pageModel;
    private ImageView emptyView;
    private RadioGroup rg;
    /**
     * Current grade filter, or null when everything is shown; together with selectedCourse it
     * feeds the menu label, the filter panel's starting state and getQaToken.
     */
    private Grade selectedGrade;
    private Course selectedCourse;
    /**
     * Tag used to find the filter panel again, both when toggling it and when removing it.
     */
    private final String filterTag = "filter.gradesubject";
    private PullToRefreshListView teacherList;

    private TeacherAdapter teacherAdapter;
    /**
     * Request parameters "grade" and "subject", handed to the page model's constructor; the filter
     * and tab handlers edit this map in place before each refresh, and getQaToken reads it to
     * decide whether to attach the selection.
     */
    private Map<String, String> param = new HashMap<>();

    /**
     * Called by the filter panel with the picked grade and course; an id of "-99" on either one
     * clears that filter by storing a null value in the map and nulling the selection.
     */
    private GradeSubjectFilterFragment.GradeChoice gradeListener = new GradeSubjectFilterFragment.GradeChoice() {
        @Override
        public void choose(Grade g, Course c) {
            if (getActivity() == null) {
                return;
            }
            if ("-99".equals(g.getId())) {
                param.put("grade", null);
                selectedGrade = null;
            } else {
                param.put("grade", g.getType());
                selectedGrade = g;
            }
            if ("-99".equals(c.getId())) {
                param.put("subject", null);
                selectedCourse = null;
            } else {
                param.put("subject", c.getType());
                selectedCourse = c;
            }
            ((BaseActivity) getActivity()).setMenuLeftText(getFilterName());
            teacherList.getRefreshableView().setSelection(0);
            teacherList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    teacherList.setRefreshing();
                }
            }, 300L);
        }
    };

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    public static TeacherFragment newInstance() {
        return new TeacherFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_teacher, null);
        initView(layout);
        return layout;
    }

    /**
     * Sets up the host activity's menu bar, then wires tabs, list, adapter and page model; the
     * handlers read teacherList and pageModel as fields when they run, and the delayed first
     * refresh at the end runs only after both are assigned.
     */
    private void initView(View layout) {
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.setMenuVisibility(View.VISIBLE);
        baseActivity.setMenuTitle(getString(R.string.teacher_label));
        baseActivity.setMenuLeftImageResource(R.drawable.menu_ic_filter_selector);
        baseActivity.setMenuRightImageResource(R.drawable.menu_ic_search_selector);
        baseActivity.btLeft.setTextSize(14);
        baseActivity.btLeft.setPadding(0, 0, 0, 0);
        baseActivity.btLeft.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) baseActivity.btLeft.getLayoutParams();
        // Shift the left button 8 dp to the left of its layout position, converted to pixels for
        // the device density.
        lp.leftMargin = -DensityUtil.dip2px(getActivity(), 8);
        baseActivity.btLeft.setLayoutParams(lp);
        baseActivity.setMenuRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), TeacherSearchActivity.class));
            }
        });
        baseActivity.setMenuLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the filter panel: adds a new one seeded with the current selection when
                // none exists, reattaches a detached one, or collapses a visible one without any
                // transaction.
                FragmentManager fm = getFragmentManager();
                GradeSubjectFilterFragment sf = (GradeSubjectFilterFragment) fm.findFragmentByTag(filterTag);
                FragmentTransaction ft = fm.beginTransaction();
                if (sf == null) {
                    sf = GradeSubjectFilterFragment.newInstance(selectedGrade == null ? null : selectedGrade.getType(), selectedCourse == null ? null : selectedCourse.getType());
                    sf.registerListener(gradeListener);
                    ft.add(R.id.fl_subject_fragment, sf, filterTag);
                } else if (sf.isDetached()) {
                    ft.attach(sf);
                } else {
                    // 收缩
                    sf.shrinkFragment();
                    return;
                }
                // Commit even after state is saved, and execute at once so the panel is in place
                // before the click returns.
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        });

        rg = (RadioGroup) layout.findViewById(R.id.rg_tab);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The followed and recent tabs need a stored access token; without one the login
                // screen opens and the check goes back to the online tab.
                if (checkedId == R.id.rb_teacher_attention || checkedId == R.id.rb_teacher_history) {
                    //如果token为空，则跳到登录页面
                    if (TextUtils.isEmpty(PreferencesUtil.getAccessToken(getActivity().getBaseContext()))) {
                        startActivity(new Intent(getActivity().getBaseContext(), LoginActivity.class));
                        //恢复原值
                        group.setOnCheckedChangeListener(null);
                        group.check(R.id.rb_teacher_online);
                        group.setOnCheckedChangeListener(this);
                        return;
                    } else {
                        ((BaseActivity) getActivity()).btLeft.setVisibility(View.GONE);
                        ((BaseActivity) getActivity()).ivLeft.setVisibility(View.GONE);
                    }
                } else {
                    ((BaseActivity) getActivity()).btLeft.setVisibility(View.VISIBLE);
                    ((BaseActivity) getActivity()).ivLeft.setVisibility(View.VISIBLE);
                }
                // Drop the filter for every tab, then restore it only for the online tab, so
                // followed and recent requests carry no grade or subject; the filter panel is
                // closed as well.
                param.remove("grade");
                param.remove("subject");
                hideSubjectF();
                switch (checkedId) {
                    case R.id.rb_teacher_online:
                        pageModel.setHostUrl("http://api.tutor.example/teachers");
                        if (selectedGrade != null) {
                            param.put("grade", selectedGrade.getType());
                        }
                        if (selectedCourse != null) {
                            param.put("subject", selectedCourse.getType());
                        }
                        break;
                    case R.id.rb_teacher_attention:
                        pageModel.setHostUrl("http://api.tutor.example/teachers/following");
                        break;
                    case R.id.rb_teacher_history:
                        pageModel.setHostUrl("http://api.tutor.example/teachers/recent");
                        break;
                }
                // Same delayed refresh as the filter callback; the reload runs through
                // onPullDownToRefresh against the newly set host URL.
                teacherList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        teacherList.setRefreshing();
                    }
                }, 300L);
            }
        });

        teacherList = (PullToRefreshListView) layout.findViewById(R.id.lv_teacher);
        teacherList.getRefreshableView().setHeaderDividersEnabled(false);
        teacherList.getRefreshableView().setFooterDividersEnabled(false);
        teacherAdapter = new TeacherAdapter(getActivity(), teacherList.getRefreshableView());
        // The adapter obtains QaTokens through this bridge, each one built fresh from the current
        // filter.
        teacherAdapter.setBridge(new TeacherAdapter.QaTokenBridge() {
            @Override
            public QaToken getToken() {
                return getQaToken();
            }
        });
        teacherList.setAdapter(teacherAdapter);
        // Paging goes only through the list's "more data" control, since the pull-up callback
        // below does nothing.
        teacherList.registerMoreData(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageModel.postNext();
            }
        });
        teacherList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageModel.postRefresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        // Empty-list image, 300 dp tall; its picture is chosen later by calculatorEmpty and
        // calculatorTime.
        emptyView = (ImageView) LayoutInflater.from(getActivity())
                .inflate(R.layout.empty_teacher, null);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(getActivity(), 300)));
        teacherList.setCustomerEmpty(emptyView);
        teacherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a valid token the tap only opens login; with one, the details screen
                // receives the teacher id, a QaToken carrying this teacher plus the filter, and
                // isFind set to 1.
                if (PreferencesUtil.checkToken(getActivity())) {
                    MobclickAgent.onEvent(getActivity(), "1010");
                    Teacher teacher = (Teacher) parent.getItemAtPosition(position);
                    Intent intent = new Intent(getActivity(), TeacherDetailsActivity.class);
                    intent.putExtra("teacherId", teacher.getId());
                    QaToken block = getQaToken();
                    block.setTeacher(teacher);
                    intent.putExtra("TOKEN",block);
                    intent.putExtra("isFind",1);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }

            }
        });
        // Page model that starts on the online endpoint with the shared param map; its response
        // handler below fills the list.
        pageModel = new TeacherPageModel(param,
                "http://api.tutor.example/teachers",
                new ResponseHandler<List<Teacher>>(getActivity().getBaseContext()) {
                    private TeacherParser p = new TeacherParser();

                    @Override
                    public List<Teacher> parser(String response) throws Exception {
                        return p.parse(response);
                    }

                    @Override
                    public void onSuccess(RequestParameter requestParameter,
                                          List<Teacher> response) {
                        // A page id of 1 marks a fresh load, so the old rows are cleared before
                        // the new ones are appended.
                        if (pageModel.getPgId() == 1) {
                            teacherAdapter.clear();
                        }
                        // Row count before appending, so the list lands on the last row that was
                        // already shown; for example, 20 old rows plus 20 new ones put the
                        // selection at position 19.
                        int index = teacherAdapter.getCount();
                        teacherAdapter.appendData(response);
                        teacherAdapter.notifyDataSetChanged();
                        teacherList.getRefreshableView().setSelection(index - 1);
                        // Reports how many rows arrived and the parser's total; isFinish then
                        // drives the list's no-more-data state.
                        pageModel.responseOK(response.size(), p.total);
                        calculatorEmpty();
                        teacherList.noData(pageModel.isFinish());
                        teacherAdapter.asyncPicture();
                    }

                    @Override
                    public void onFailure(RequestParameter requestParameter, Exception e) {
                        super.onFailure(requestParameter, e);
                        if (getActivity() == null) {
                            return;
                        }

                        if (!isIntercept(e)) {
                            BaseParser.startLogin(getActivity(), e);
                        }
                    }

                    @Override
                    public void onPostRequest(RequestParameter arg0) {

                        if (getActivity() == null) {
                            return;
                        }
                        // The pull header is finished only while the page id is at most 2, stamped
                        // with the current abbreviated date and time.
                        if (pageModel.getPgId() <= 2) {
                            String label = DateUtils.formatDateTime(getActivity(),
                                    System.currentTimeMillis(),
                                    DateUtils.FORMAT_SHOW_TIME
                                            | DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                            teacherList.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                            teacherList.onRefreshComplete();
                        }

                    }
                }, getActivity().getBaseContext());
        // First load: start the pull-down refresh 300 ms after setup, then label the menu from the
        // still-empty filter, which gives "全部".
        teacherList.postDelayed(new Runnable() {
            @Override
            public void run() {
                teacherList.setRefreshing();
            }
        }, 300L);
        ((BaseActivity) getActivity()).setMenuLeftText(getFilterName());
    }

    /**
     * 创建答疑标识，附带当前筛选的年级和科目
     */
    public QaToken getQaToken() {
        // The token always has type CALL_S2T; grade and course are attached only when the map
        // holds them, which after a tab change happens only on the online tab with a filter set.
        QaToken block = QaToken.allocate();
        block.setType(QaToken.QaType.CALL_S2T);
        if (param.get("grade") != null) {
            block.setGrade(selectedGrade);
        }
        if (param.get("subject") != null) {
            block.setCourse(selectedCourse);
        }
        return block;
    }

    /**
     * Menu label: "全部" when nothing is selected, the single name when only one filter is set,
     * otherwise "grade-course"; for example, names A and B give "A-B".
     */
    private String getFilterName() {
        if (selectedGrade == null && selectedCourse == null) {
            return "全部";
        } else if (selectedGrade == null) {
            return selectedCourse.getName();
        } else if (selectedCourse == null) {
            return selectedGrade.getName();
        } else if ("-99".equals(selectedCourse.getId()) && "-99".equals(selectedGrade.getId())) {
            return "全部";
        } else {
            return selectedGrade.getName() + "-" + selectedCourse.getName();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideSubjectF();
    }

    /**
     * Removes the filter panel if one is present; called on every tab change and when the view is
     * destroyed, and any exception is printed rather than thrown.
     */
    private void hideSubjectF() {
        try {
            FragmentManager fm = getFragmentManager();
            GradeSubjectFilterFragment sf = (GradeSubjectFilterFragment) fm.findFragmentByTag(filterTag);
            if (sf != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(sf);
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The online tab's empty image depends on the clock, so it is picked again on every
        // resume.
        calculatorTime();
    }

    private void calculatorEmpty() {
        // Chooses the empty image for the checked tab; the history tab also logs an analytics
        // event each time a response arrives.
        switch (rg.getCheckedRadioButtonId()) {
            case R.id.rb_teacher_online:
                calculatorTime();
                break;
            case R.id.rb_teacher_attention:
                emptyView.setImageResource(R.drawable.empty_attention_teacher);
                break;
            case R.id.rb_teacher_history:
                MobclickAgent.onEvent(getActivity(), "1012");
                emptyView.setImageResource(R.drawable.empty_qa_history);
                break;
        }
    }

    /**
     * Online tab only; uses the local hour of day. For example, hour 14 gives ask_9_am, hour 1
     * gives ask_2_am, and hours 0 and 2 through 9 give ask_offline.
     */
    private void calculatorTime() {
        if (rg.getCheckedRadioButtonId() != R.id.rb_teacher_online) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        // 按当前小时选择在线答疑的空列表图片
        if ((hours > 9 && hours < 24)) {
            emptyView.setImageResource(R.drawable.ask_9_am);
        } else if (hours > 0 && hours < 2) {
            emptyView.setImageResource(R.drawable.ask_2_am);
        } else {
            emptyView.setImageResource(R.drawable.ask_offline);
        }
    }
}
