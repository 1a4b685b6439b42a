// Stand-in for the Umeng analytics SDK's internal log helper com.umeng.common.Log (absent from the served jar).
package com.umeng.common;

public class Log {
    public static void b(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
