/*
 * Page-by-page request state shared by the list models. postRefresh resets to page 1 and requests
 * it, postNext requests the current page, and responseOK advances the page or marks the list
 * finished. Each request writes rows and page into the shared params map before handing it to the
 * subclass's doRequest.
 */
package com.velnovo.laoshibang.ui.pagemodel;

import java.util.HashMap;
import java.util.Map;

public abstract class PageModel {
    /**
     * Public and non-final, so changing it alters the default ps only for models constructed
     * afterwards.
     */
    public static int PS = 10;
    protected int ps = PS; // this list's page size (the comment list asks for more)
    private int pgId = 1;
    private boolean isFinish = false;
    protected Map<String, String> params;

    public PageModel(Map<String, String> params) {
        //默认参数
        this.params = params == null ? new HashMap<>() : params;
    }

    public void clear() {
        pgId = 1;
        isFinish = false;
        params.remove("page");
    }

    public int getPgId() {
        return pgId;
    }

    public void postRefresh() {
        clear();
        postNext();
    }

    /**
     * Neither checks isFinish nor advances the page, so responseOK must run between calls or the
     * same page is fetched again.
     */
    public void postNext() {
        params.put("rows", ps + "");
        params.put("page", pgId + "");
        doRequest(params);
    }

    public void responseOK(int count, int total) {
        // With ps 10 and total 25, page 1 gives 10<25 so pgId becomes 2, page 2 gives 20<25 so it
        // becomes 3, and page 3 gives 30>=25 so isFinish is set. The count argument plays no part.
        if (pgId * ps < total) {
            pgId++;
        } else {
            isFinish = true;
        }
    }

    public boolean isFinish() {
        return isFinish;
    }

    protected abstract void doRequest(Map<String, String> params);
}
