/*
 * Shows a teacher's rank and answering statistics in six labels. onCreate takes a TeacherDetails
 * object and a teacher id from the arguments; once the view exists, loadLocalData fills the labels
 * from those details and then requests the ranking for the id. On success the counts come from
 * stored preferences and the ranks from the first returned teacher, through loadCount and
 * loadRankData. Each fill ends in setTextColor, which recolours the value part of every label
 * after its fixed prefix.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.datastructure.Teacher;
import com.velnovo.laoshibang.datastructure.TeacherDetails;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.net.parser.TeacherAnsStatisticsParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.velnovo.laoshibang.util.PreferencesUtil;
import com.mj.ahttp.RequestParameter;

import java.util.List;

public class TeacherAnsDataFragment extends Fragment {

    private TextView total_rank_tv;
    private TextView rank_tv;
    private TextView rise_rank_tv;
    private TextView total_ans_times;
    private TextView high_praise_rate;
    private TextView recommendation_tv;


    private TeacherDetails td;
    private String id;

    public static TeacherAnsDataFragment newInstance() {
        return new TeacherAnsDataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments leave td null and id empty, so loadLocalData skips the local fill and
        // loadRemoteData skips the request.
        td = args != null ? (TeacherDetails) args.getSerializable("TeacherDetails") : null;
        id = args != null ? args.getString("id") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_t_ans_data, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound the labels, which loadLocalData and the later
        // callbacks write to.
        loadLocalData();

    }

    private void initView(View view) {
        total_rank_tv = (TextView) view.findViewById(R.id.total_rank_tv);
        rank_tv = (TextView) view.findViewById(R.id.rank_tv);
        rise_rank_tv = (TextView) view.findViewById(R.id.rise_rank_tv);
        total_ans_times = (TextView) view.findViewById(R.id.total_ans_times);
        high_praise_rate = (TextView) view.findViewById(R.id.high_praise_rate);
        recommendation_tv = (TextView) view.findViewById(R.id.recommendation_tv);

    }

    private void loadLocalData() {
        if (td != null) {
            total_rank_tv.setText("总排名：" + td.getTotalRank());
            rank_tv.setText("学科排名：" + td.getSubRank());
            rise_rank_tv.setText("学科排名上涨：" + td.getUpRank());
            // A smaller rank is better, so the rise is last rank minus total rank. For example,
            // 15 - 12 = 3 shows "上升3名", and 0 counts as "上升0名". Integer.valueOf throws
            // NumberFormatException on non-numeric rank strings.
            int rank = Integer.valueOf(td.getLastRank()) - Integer.valueOf(td.getTotalRank());
            if (rank >= 0) {
                rise_rank_tv.setText("学科排名上涨：" + "比上周上升" + rank + "名");
            } else {
                rise_rank_tv.setText("学科排名上涨：" + "比上周下降" + Math.abs(rank) + "名");
            }

            total_ans_times.setText("总答疑次数：" + td.getExperience() + "次");
            recommendation_tv.setText("学生实名推荐：" + td.getHonor() + "次");

            // The good counts from tutoring and from answered questions are summed, and integer
            // division truncates, so 18 good out of 24 gives 75 and 2 out of 3 gives 66.
            int highPraise = td.getTutorGoodCount() + td.getAnswerGoodCount(),
                    total = Integer.valueOf(td.getTutorCount()) + Integer.valueOf(td.getAnsweredCount());
            // percentage of good ratings; no answers yet gives 0
            int highPraiseRate = total > 0 ? highPraise * 100 / total : 0;
            high_praise_rate.setText("好评率：" + highPraiseRate + "%");
            setTextColor();
        }
        loadRemoteData();
    }

    /**
     * Sets the three count labels from the strings exactly as given; onSuccess passes preference
     * values that default to "0".
     */
    public void loadCount(String allCount, String recommenedCount, String highPraiseRate) {
        total_ans_times.setText("总答疑次数：" + allCount + "次");
        high_praise_rate.setText("好评率：" + highPraiseRate + "%");
        recommendation_tv.setText("学生实名推荐：" + recommenedCount + "次");
        setTextColor();
    }

    private void loadRemoteData() {
        // An empty id skips the request, leaving only what the local details showed.
        if (!id.equals("")) {
            RequestParameter rp = RequestParameter.build("http://api.tutorapp.example/teacher/ranking");
            rp.put("teacherId", id);
            NetCenter.Instance(getActivity()).get(rp, new ResponseHandler<List<Teacher>>(getActivity()) {
                TeacherAnsStatisticsParser p = new TeacherAnsStatisticsParser();

                @Override
                public List<Teacher> parser(String response) throws Exception {
                    return p.parse(response);
                }

                @Override
                public void onSuccess(RequestParameter requestParameter, List<Teacher> response) {
                    // The response can arrive after the fragment has left its activity; returning
                    // early avoids reading preferences and resources with no context.
                    if (getActivity() == null) return;
                    // Counts are read from preferences under totalNum, recommend and
                    // HighPraiseRate rather than from the response; only the ranks come from the
                    // response, and only when its first teacher carries details.
                    loadCount(PreferencesUtil.getString("totalNum", "0", getActivity()), PreferencesUtil.getString("recommend", "0", getActivity()), PreferencesUtil.getString("HighPraiseRate", "0", getActivity()));
                    if(response!=null&&response.size()>0){
                    TeacherDetails td=response.get(0).getTd();
                      if(td!=null){
                          loadRankData(td.getTotalRank(),td.getSubRank(),td.getLastRank());
                      }
                    }
                }

                @Override
                public void onFailure(RequestParameter requestParameter, Exception e) {
                    super.onFailure(requestParameter, e);
                    // After the base handling, a toast with the parsed HTTP message appears only
                    // when the fragment is still attached and isIntercept returns false for the
                    // error.
                    if (getActivity() != null && !isIntercept(e))
                        AlertUtil.showToast(getActivity(), BaseParser.parseHTTPException(e));
                }
            });

        }
    }

    public void loadRankData(String allRank, String subRank, String upRank) {
        total_rank_tv.setText("总排名：" + allRank + "名");
        rank_tv.setText("学科排名：" + subRank + "名");
        // Here the rise is the third argument less the subject rank. onSuccess passes
        // getLastRank() as upRank.
        int rank = Integer.valueOf(upRank) - Integer.valueOf(subRank);
        // With upRank 15 and subRank 12 the label reads "比上周上升3名"; 10 and 12 give -2 and
        // "比上周下降2名".
        if (rank >= 0) {
            rise_rank_tv.setText("学科排名上涨：" + "比上周上升" + rank + "名");
        } else {
            rise_rank_tv.setText("学科排名上涨：" + "比上周下降" + Math.abs(rank) + "名");
        }
        setTextColor();
    }

    /**
     * Each span starts right after the label's fixed prefix: 4 characters for "总排名：" and "好评率：", 5
     * for "学科排名：", 6 for "总答疑次数：", 7 for "学科排名上涨：" and "学生实名推荐：". The text must still begin with
     * those prefixes when this runs, or the offsets colour the wrong characters.
     */
    private void setTextColor() {
        SpannableString ss = new SpannableString(total_rank_tv.getText().toString());
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_1)), 4, total_rank_tv.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
        SpannableString ss1 = new SpannableString(rank_tv.getText().toString());
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_1)), 5, rank_tv.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
        SpannableString ss2 = new SpannableString(rise_rank_tv.getText().toString());
        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_1)), 7, rise_rank_tv.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
        // Index 10 skips "学科排名上涨：比上周", so the orange span covers only the rise or fall and its
        // count, such as "上升3名".
        SpannableString ss22 = new SpannableString(ss2.toString());
        ss22.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_x)), 10, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
        SpannableString ss5 = new SpannableString(total_ans_times.getText().toString());
        ss5.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_1)), 6, total_ans_times.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
        SpannableString ss3 = new SpannableString(high_praise_rate.getText().toString());
        ss3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_1)), 4, high_praise_rate.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
        SpannableString ss4 = new SpannableString(recommendation_tv.getText().toString());
        ss4.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_1)), 7, recommendation_tv.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
        total_rank_tv.setText(ss);
        rank_tv.setText(ss1);
        rise_rank_tv.setText(ss22);
        total_ans_times.setText(ss5);
        high_praise_rate.setText(ss3);
        recommendation_tv.setText(ss4);
    }
}
