// Stand-in for the Umeng analytics SDK's internal date helper com.umeng.common.util.h (absent from the served jar).
package com.umeng.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class h_2 {
    /** The current date and time as "yyyy-MM-dd HH:mm:ss". */
    public static String a() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
