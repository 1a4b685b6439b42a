/*
 * Shows a teacher's four rating lines and an overall score, first from the TeacherDetails passed
 * in the arguments and then from a network ranking request keyed by the teacher id. onCreate reads
 * the arguments, onCreateView binds the five TextViews, and onViewCreated calls loadLocalData,
 * which fills the views and then calls loadData. Both paths end in setTextColor, which recolours
 * the value part of each rating line after its label.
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
import com.mj.ahttp.RequestParameter;

import java.util.List;

public class TeacherStuEvaluation extends Fragment {
    /**
     * Bound in initView; the four rating views hold text of the form label plus value, and
     * setTextColor relies on that layout.
     */
    private TextView accuracy_tv, efficiency_tv,
            service_attitude_tv, recommended_index_tv,
            comprehensive_score_tv;
    private TeacherDetails td;
    private String id;
    public static TeacherStuEvaluation newInstance() {
        return new TeacherStuEvaluation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing arguments leave td null, so loadLocalData skips the local fill and only the
        // network response can populate the views.
        td = args != null ? (TeacherDetails) args.getSerializable("TeacherDetails") : null;
        // An empty id stops loadData from sending the ranking request.
        id=args!= null ? args.getString("id") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_t_stu_evaluation, container, false);
        initView(view);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the TextViews bound in initView are already set when
        // loadLocalData writes to them.
        loadLocalData();
    }
    private void initView(View view) {
        accuracy_tv = (TextView) view.findViewById(R.id.accuracy_tv);
        efficiency_tv = (TextView) view.findViewById(R.id.efficiency_tv);
        service_attitude_tv = (TextView) view.findViewById(R.id.service_attitude_tv);
        recommended_index_tv = (TextView) view.findViewById(R.id.recommended_index_tv);
        comprehensive_score_tv = (TextView) view.findViewById(R.id.comprehensive_score_tv);
    }
    private void loadLocalData() {

        if (td != null) {
            comprehensive_score_tv.setText(td.getComprehensiveScore());
            accuracy_tv.setText("准确程度：" + td.getAccuracy());
            efficiency_tv.setText("答疑效率：" + td.getEfficiency());
            service_attitude_tv.setText("服务态度：" + td.getAttitude());
            recommended_index_tv.setText("推荐指数：" + td.getIndex());
            // This second write replaces the text set from getComprehensiveScore just above, so
            // the weekly average is what the score view ends up showing.
            comprehensive_score_tv.setText(td.getAllRankWeeklyAvg());
            // Must come after the setText calls, since it rebuilds each span from the view's
            // current text.
            setTextColor();
        }
        // Runs whether or not local data existed, so server values overwrite the argument values
        // when the request succeeds.
        loadData();
    }

    /**
     * Called from the request callback; writes the same labelled text as loadLocalData and then
     * colours it.
     */
    public void showRatings(String rank1, String rank2, String rank3, String rank4, String allRank) {
        accuracy_tv.setText("准确程度：" + rank1);
        efficiency_tv.setText("答疑效率：" + rank2);
        service_attitude_tv.setText("服务态度：" + rank3);
        recommended_index_tv.setText("推荐指数：" + rank4);
        comprehensive_score_tv.setText(allRank);
        setTextColor();
    }

    private void loadData() {
        if (!id.equals("")) {
            RequestParameter rp = RequestParameter.build("http://api.tutoring.example/teacher/ranking");
            rp.put("teacherId", id);
            NetCenter.Instance(getActivity()).get(rp, new ResponseHandler<List<Teacher>>(getActivity()) {
                TeacherAnsStatisticsParser p = new TeacherAnsStatisticsParser();

                @Override
                public List<Teacher> parser(String response) throws Exception {
                    return p.parse(response);
                }

                @Override
                public void onSuccess(RequestParameter requestParameter, List<Teacher> response) {
                    // The response can arrive after the fragment is detached, when views and
                    // resources are no longer usable, so the result is dropped.
                    if (!TeacherStuEvaluation.this.isAdded()) {
                        return;
                    }
                    // Only the first Teacher in the list is used; concatenating the weekly average
                    // with an empty string turns it into the String that showRatings expects.
                    TeacherStuEvaluation.this.showRatings(response.get(0).getTd().getAccuracy(),
                            response.get(0).getTd().getCharacteristic(),
                            response.get(0).getTd().getAttitude(),
                            response.get(0).getTd().getIndex(),
                            response.get(0).getTd().getAllRankWeeklyAvg()+"");
                }

                @Override
                public void onFailure(RequestParameter requestParameter, Exception e) {
                    super.onFailure(requestParameter, e);
                    // No toast when the fragment has lost its activity or when isIntercept from
                    // the base handler claims the error.
                    if (TeacherStuEvaluation.this.getActivity() == null || isIntercept(e)) {
                        return;
                    }
                    AlertUtil.showToast(TeacherStuEvaluation.this.getActivity(), BaseParser.parseHTTPException(e));
                }

                @Override
                public void onPostRequest(RequestParameter requestParameter) {
                    super.onPostRequest(requestParameter);
                }
            });
        }
    }
    /**
     * Colours everything from index 5 to the end of each rating line, which skips the
     * four-character label and the full-width colon. For example "准确程度：4.8" has length 8, so the
     * span covers indices 5 to 8, the value "4.8". The score view keeps its plain text.
     */
    private void setTextColor() {
        SpannableString ss=new SpannableString(accuracy_tv.getText().toString());
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_x)),5,accuracy_tv.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString ss1=new SpannableString(efficiency_tv.getText().toString());
        ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_x)),5,efficiency_tv.getText().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        SpannableString ss2=new SpannableString(service_attitude_tv.getText().toString());
        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_x)),5,service_attitude_tv.getText().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        SpannableString ss22=new SpannableString(recommended_index_tv.getText().toString());
        ss22.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange_x)),5,recommended_index_tv.getText().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        accuracy_tv.setText(ss);
        efficiency_tv.setText(ss1);
        service_attitude_tv.setText(ss2);
        recommended_index_tv.setText(ss22);

    }
}
