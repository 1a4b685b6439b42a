/*
 * PageModel with the default page size that requests each page by GET from a fixed host URL
 * through NetCenter.
 */
package com.velnovo.laoshibang.ui.pagemodel;

import android.content.Context;

import com.velnovo.laoshibang.net.NetCenter;
import com.mj.ahttp.HTTPListener;
import com.mj.ahttp.RequestParameter;

import java.util.Map;

public class QuestionRecommendationPageModel extends PageModel {
    private HTTPListener listener;
    private String hostUrl;
    private Context mContext;

    public QuestionRecommendationPageModel(Map<String, String> params, String hostUrl, HTTPListener listener, Context mContext) {
        super(params);
        this.listener = listener;
        this.hostUrl = hostUrl;
        this.mContext = mContext;
    }

    @Override
    protected void doRequest(Map<String, String> params) {
        // The map already carries rows and page from postNext, and responses go to the listener
        // passed at construction.
        RequestParameter rp = RequestParameter.build(hostUrl, params);
        NetCenter.Instance(mContext).get(rp, listener);
    }
}
