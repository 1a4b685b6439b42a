/*
 * Collects four star ratings and a text comment for one tutoring session and posts them to the
 * rank endpoint. onCreate requires the tutorNumber extra and reads isAnsOver and index, which
 * decide how the screen can be left and where it goes after a successful submit. The rating-bar
 * listener keeps four float fields in step with the bars, and loadData sends those fields as rank1
 * to rank4 while a progress dialog is shown. When isAnsOver is true, both the back button and the
 * back key are held back, so submitting is the way off the screen.
 */
package com.velnovo.laoshibang.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;
import com.velnovo.laoshibang.net.NetCenter;
import com.velnovo.laoshibang.net.ResponseHandler;
import com.velnovo.laoshibang.net.parser.BaseParser;
import com.velnovo.laoshibang.util.AlertUtil;
import com.mj.ahttp.RequestParameter;

public class RatingTeacherActivity extends BaseActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    private TextView title;
    private ImageView back;

    private Context context;
    private RatingBar accuracyt_ratingBar;
    private RatingBar recommended_index_RatingBar;
    private RatingBar service_attitude_ratingBar;
    private RatingBar ans_efficiency_ratingBar;
    private Button commit;
    /**
     * These four values mirror the rating bars; initView seeds them from the bars and
     * onRatingChanged overwrites them, so loadData never reads the bars directly.
     */
    private float accuracyt_rating_value;
    private float index_rating_value;
    private float service_rating_value;
    private float efficiency_rating_value;
    private EditText edt_evluation;
    private String tutorNumber;
    private boolean isAnsOver;
    /**
     * Position handed back to the caller in the result intent; stays -1 when the index extra is
     * absent.
     */
    private int index = -1;

    /**
     * Added as a category on the intent that starts PrimaryActivity after a finished session is
     * rated.
     */
    public static final String QA_FINISH = "com.velnovo.laoshibang.qa.finish";

    @Override
    protected PageInfo trackPage() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t_evaluation);
        context = this;
        index = getIntent().getIntExtra("index", -1);
        tutorNumber = getIntent().getStringExtra("tutorNumber");
        // Defaults to true, so a caller that omits the extra gets the screen without a back route.
        isAnsOver = getIntent().getBooleanExtra("isAnsOver", true);
        // The screen cannot submit without a tutor number, so a null or empty value stops creation
        // with an exception.
        if (TextUtils.isEmpty(tutorNumber)) {
            throw new NullPointerException("调用该activity请在intent里面传入答疑号(tutorNumber)");
        }
        initView();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.menu_left);
        commit = (Button) findViewById(R.id.btn_commit);

        edt_evluation = (EditText) findViewById(R.id.edt_evluation);
        accuracyt_ratingBar = (RatingBar) findViewById(R.id.accuracyt_ratingBar);
        service_attitude_ratingBar = (RatingBar) findViewById(R.id.service_attitude_ratingBar);
        ans_efficiency_ratingBar = (RatingBar) findViewById(R.id.ans_efficiency_ratingBar);
        recommended_index_RatingBar = (RatingBar) findViewById(R.id.recommended_index_RatingBar);
        title.setText("评价");
        // With the session finished the back arrow is hidden; onKeyDown blocks the hardware back
        // key for the same case.
        if (isAnsOver) {
            back.setVisibility(View.GONE);
        } else {
            back.setVisibility(View.VISIBLE);
        }
        back.setOnClickListener(this);
        commit.setOnClickListener(this);

        accuracyt_ratingBar.setOnRatingBarChangeListener(this);
        service_attitude_ratingBar.setOnRatingBarChangeListener(this);
        ans_efficiency_ratingBar.setOnRatingBarChangeListener(this);
        recommended_index_RatingBar.setOnRatingBarChangeListener(this);

        // Seeding from the bars means a bar the user never touches is still sent with its layout's
        // initial rating.
        accuracyt_rating_value = accuracyt_ratingBar.getRating();
        service_rating_value = service_attitude_ratingBar.getRating();
        efficiency_rating_value = ans_efficiency_ratingBar.getRating();
        index_rating_value = recommended_index_RatingBar.getRating();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_commit:
                if (tutorNumber != null) {
                    loadData();
                }
                break;
            case R.id.menu_left:
                finish();
                break;
        }
    }

    private void loadData() {
        RequestParameter rp = RequestParameter.build("http://api.tutorapp.example/tutor/rank");
        rp.put("tutorNumber", tutorNumber);
        // Ratings are sent as float strings, e.g. 4.5 becomes "4.5" and 3 becomes "3.0"; rank1 is
        // accuracy, rank2 service attitude, rank3 efficiency and rank4 the recommendation index.
        rp.put("rank1", String.valueOf(accuracyt_rating_value));
        rp.put("rank2", String.valueOf(service_rating_value));
        rp.put("rank3", String.valueOf(efficiency_rating_value));
        rp.put("rank4", String.valueOf(index_rating_value));
        rp.put("comment", edt_evluation.getText().toString());
        NetCenter.Instance(context).post(rp, new ResponseHandler<Boolean>(context){
            // Set in onPreRequest and cleared in onPostRequest, so it only holds a dialog while a
            // request is running.
            AlertUtil.ProgressWait progressWait;

            @Override
            public void onPreRequest(RequestParameter requestParameter) {
                progressWait = AlertUtil.showProgressWait(RatingTeacherActivity.this);
            }

            @Override
            public Boolean parser(String response) throws Exception {
                // Boolean.parseBoolean returns true only for "true" in any letter case; any other
                // body, including null, gives false.
                return Boolean.parseBoolean(response);
            }

            @Override
            public void onSuccess(RequestParameter requestParameter, Boolean response) {
                super.onSuccess(requestParameter, response);
                if (!response) {
                    AlertUtil.showToast(RatingTeacherActivity.this.context, "评分成功");
                    // A finished session returns to PrimaryActivity with the QA_FINISH category;
                    // otherwise the stored index is returned with RESULT_OK so the caller can mark
                    // that item.
                    if (isAnsOver) {
                        Intent intent = new Intent(RatingTeacherActivity.this, PrimaryActivity.class);
                        intent.addCategory(QA_FINISH);
                        startActivity(intent);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("index", RatingTeacherActivity.this.index);
                        setResult(Activity.RESULT_OK, i);
                    }


                    finish();
                }
            }

            @Override
            public void onFailure(RequestParameter requestParameter, Exception e) {
                super.onFailure(requestParameter, e);
                // No toast appears when isIntercept reports that the base handler has dealt with
                // the exception.
                if (getBaseContext() != null && !isIntercept(e)) {
                    AlertUtil.showToast(RatingTeacherActivity.this, BaseParser.parseHTTPException(e));
                }
            }

            @Override
            public void onPostRequest(RequestParameter requestParameter) {
                // Hiding the dialog may throw if the activity is going away, so the error is only
                // printed and the field is still cleared.
                try {
                    AlertUtil.hideProgressView(progressWait, RatingTeacherActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressWait = null;
            }
        });
    }



    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Each bar is matched by view id; a bar with any other id is ignored.
        switch (ratingBar.getId()) {
            case R.id.accuracyt_ratingBar:
                accuracyt_rating_value = rating;
                break;
            case R.id.service_attitude_ratingBar:
                service_rating_value = rating;
                break;
            case R.id.ans_efficiency_ratingBar:
                efficiency_rating_value = rating;
                break;
            case R.id.recommended_index_RatingBar:
                index_rating_value = rating;
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super leaves the back key to the base handling
        // unprocessed while the session is over.
        if(isAnsOver&&keyCode==KeyEvent.KEYCODE_BACK){
            return false;
        }else
            return super.onKeyDown(keyCode, event);
    }
}
