/*
 * PageModel that fetches each page with a GET to a fixed host URL through NetCenter, delivering
 * every response to the given listener.
 */
package com.velnovo.laoshibang.ui.pagemodel;

import android.content.Context;

import com.velnovo.laoshibang.net.NetCenter;
import com.mj.ahttp.HTTPListener;
import com.mj.ahttp.RequestParameter;

import java.util.Map;

public class CommentPageModel extends PageModel {
    private String hostUrl;
    private HTTPListener listener;
    private Context mContext;

    public CommentPageModel(Map<String, String> params, String hostUrl, HTTPListener listener, Context mContext) {
        super(params);
        // Raises the page size to 1000, so each request sends rows=1000; for a total of 300 the
        // first responseOK already marks the list finished.
        ps = 1000;
        this.listener = listener;
        this.hostUrl = hostUrl;
        this.mContext = mContext;
    }

    @Override
    protected void doRequest(Map<String, String> params) {
        RequestParameter rp = RequestParameter.build(hostUrl, params);
        NetCenter.Instance(mContext).get(rp, listener);
    }
}
