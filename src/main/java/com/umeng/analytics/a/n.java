/*
 * Holds a date part and a time part and moves them to and from a JSONObject under the keys "date"
 * and "time".
 */
package com.umeng.analytics.a;

import com.umeng.common.Log;
import com.umeng.common.util.h_2;

import org.json.JSONObject;

/**
 * 
 * 保存日期和时间
 * 
 */
public class n {
    public String g_2;

    public String h;

    protected final String i = "date";
    protected final String j_2 = "time";

    public n() {
        String datetime = h_2.a();
        // The string from h_2.a() must contain a space, or index 1 throws; "X Y" gives date X and
        // time Y.
        g_2 = datetime.split(" ")[0];
        h = datetime.split(" ")[1];
    }

    public boolean a() {
        if (g_2 == null || h == null) {
            Log.b("MobclickAgent", "Date or Time is not initialized");
            return false;
        } else {
            return true;
        }
    }

    public void b(JSONObject object) throws Exception {
        object.put(i, g_2);
        object.put(j_2, h);
    }

    public void a(JSONObject object) throws Exception {
        // getString throws if either key is missing.
        g_2 = object.getString(i);
        h = object.getString(j_2);
    }
}
