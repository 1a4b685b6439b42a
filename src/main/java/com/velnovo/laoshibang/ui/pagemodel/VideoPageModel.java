/*
 * Pages through results for one video by putting the video id and page number in the URL path
 * instead of query parameters. Unlike the PageModel subclasses it has no page size or finished
 * flag. postRefresh requests page 1 and postNext increments the page before requesting, so the
 * caller decides when to stop.
 */
package com.velnovo.laoshibang.ui.pagemodel;

import android.content.Context;
import android.util.Log;

import com.velnovo.laoshibang.net.NetCenter;
import com.mj.ahttp.HTTPListener;
import com.mj.ahttp.RequestParameter;

public class VideoPageModel {
    private int pageId = 1;
    private String videoId;

    private HTTPListener listener;
    private String hostUrl;
    private Context mContext;

    /**
     * The pageId given here is taken as already loaded, so a following postNext asks for pageId
     * plus one.
     */
    public VideoPageModel(int pageId, String videoId, String hostUrl, Context mContext, HTTPListener listener) {
        this.listener = listener;
        this.hostUrl = hostUrl;
        this.mContext = mContext;
        this.pageId = pageId;
        this.videoId = videoId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getPageId() {
        return pageId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public void clear() {
        pageId = 1;
    }

    public void postRefresh() {
        clear();
        doRequest(hostUrl, pageId, videoId);
    }

    /**
     * Increments before sending, so from page 1 this requests page 2 and the counter stays
     * advanced even if that request fails.
     */
    public void postNext() {
        pageId++;
        doRequest(hostUrl, pageId, videoId);
    }

    protected void doRequest(String hostUrl, int pageId, String videoId) {
        // Logs the full URL at error level on every request.
        Log.e("url", hostUrl + "/" + videoId + "/" + pageId);
        // hostUrl "h", videoId "v" and page 3 give "h/v/3"; a null videoId appears in the path as
        // the text "null".
        RequestParameter rp = RequestParameter.build(hostUrl + "/" + videoId + "/" + pageId);
        NetCenter.Instance(mContext).get(rp, listener);
    }
}
