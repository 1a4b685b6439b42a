/*
 * General PageModel with the default page size that sends each page request by GET through
 * NetCenter to a host URL the caller can replace.
 */
package com.velnovo.laoshibang.ui.pagemodel;

import android.content.Context;

import com.velnovo.laoshibang.net.NetCenter;
import com.mj.ahttp.HTTPListener;
import com.mj.ahttp.RequestParameter;

import java.util.Map;

public class PageModelImp extends PageModel {
    private String hostUrl;
    private HTTPListener listener;
    private Context mContext;

    public PageModelImp(Map<String, String> params, String hostUrl, HTTPListener listener, Context mContext) {
        super(params);
        this.listener = listener;
        this.hostUrl = hostUrl;
        this.mContext = mContext;
    }

    /**
     * Only later requests use the new URL, and pgId is kept, so postRefresh is needed to begin
     * again at page 1.
     */
    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    @Override
    protected void doRequest(Map<String, String> params) {
        RequestParameter rp = RequestParameter.build(hostUrl, params);
        NetCenter.Instance(mContext).get(rp, listener);
    }
}
