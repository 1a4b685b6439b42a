/*
 * Offers three school-level choices (primary, junior middle and senior high) in a view that this
 * fragment supplies to PopTopFragment through getView. Each tap goes to the matching method of the
 * registered GradeSelectType; with no listener registered, taps do nothing.
 */
package com.velnovo.laoshibang.ui.activity.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnovo.laoshibang.R;
import com.velnovo.laoshibang.component.tracker.PageInfo;

public class GradeSelectFragment extends PopTopFragment implements View.OnClickListener{

    public static GradeSelectFragment newInstance(){
        return new GradeSelectFragment();
    }
    private TextView primary_tv;
    private TextView seniorHigh_tv;
    private TextView juniorMiddle_tv;

    /**
     * Holds one listener; registering again replaces it.
     */
    private GradeSelectType listener;
    public void registerCallback(GradeSelectType listener){
        this.listener=listener;
    }
    @Override
    protected PageInfo trackPage() {
        return null;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.primary_tv:
            if (listener!=null) {
                listener.selectPrimary();
            }
            break;
        case R.id.seniorHigh_tv:
            if (listener!=null) {
                listener.selectSeniorHigh();
            }
            break;
        case R.id.juniorMiddle_tv:
            if (listener!=null) {
                listener.selectJuniorMiddle();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Inflated with no parent, so the root element's layout parameters are not applied during
        // inflation.
        View v=inflater.inflate(R.layout.fragment_grade_select, null);
        initView(v);
        return v;
    }
    private void initView(View v){
        primary_tv = (TextView) v.findViewById(R.id.primary_tv);
        seniorHigh_tv = (TextView) v.findViewById(R.id.seniorHigh_tv);
        juniorMiddle_tv = (TextView) v.findViewById(R.id.juniorMiddle_tv);
        primary_tv.setOnClickListener(this);
        seniorHigh_tv.setOnClickListener(this);
        juniorMiddle_tv.setOnClickListener(this);
    }
    /**
     * Callback for the three levels; exactly one method runs for each tap.
     */
    public interface GradeSelectType{
        void selectPrimary();
        void selectSeniorHigh();
        void selectJuniorMiddle();
    }

}
