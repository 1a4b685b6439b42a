/*
 * Bridge object exposed to a WebView's JavaScript, whose annotated methods forward page messages
 * to the IODispatcher given at construction. Action messages are parsed as JSON and mapped to an
 * ACTION by name, while SVG text passes through unparsed.
 */
package com.velnovo.laoshibang.ui.js;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class WhiteBoardJS {
    private IODispatcher dispatcher;

    public WhiteBoardJS(IODispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * WebView calls this on its own background thread rather than the main thread, so dispatcher
     * implementations must switch threads before touching views.
     */
    @JavascriptInterface
    public void sendActionToAndroid(String actionStr) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(actionStr);
            String type = jsonObject.optString("action");
            // optString returns an empty string when action is absent, so such messages are
            // dropped with no callback at all.
            if(!TextUtils.isEmpty(type)) {
                dispatcher.dispatchAction(IODispatcher.ACTION.valueOf(type));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON or an unknown action name reaches dispatchError.
            dispatcher.dispatchError("error format action data!");
        } catch (IllegalArgumentException e) {
            // valueOf throws for any name that is not an ACTION constant, including one that
            // differs only in letter case.
            e.printStackTrace();
            dispatcher.dispatchError("error format action data!");
        }
    }

    @JavascriptInterface
    public void sendSVGToAndroid(String actionStr) {
        dispatcher.dispatchString(actionStr);
    }
}
