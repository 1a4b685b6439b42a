/*
 * Turns a millisecond timestamp into a short Chinese label relative to now: just-now, minutes-ago
 * or hours-ago buckets, then yesterday or the day before with an HH:mm time, and otherwise a
 * year-month-day date.
 */
package com.zalletix.xmpp.util;

import java.util.Calendar;

public class DateUtil {

    /**
     * 根据long型时间戳，来解析出时间描述
     */
    public static String parserTime(long ltime) {
        long now = System.currentTimeMillis();

        long datetime = (now - ltime) / 1000;
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(now);
        int cDay = date.get(Calendar.DATE);
        date.setTimeInMillis(ltime);

        // Compares day-of-month numbers only, so under 24 hours can still count as the previous
        // calendar day.
        int dayOff = cDay - date.get(Calendar.DATE);
        int hours = date.get(Calendar.HOUR_OF_DAY);
        int minutes = date.get(Calendar.MINUTE);
        int year = date.get(Calendar.YEAR);
        String time;

            // Zero-pads to HH:mm: 7 hours and 5 minutes become 07:05.
            time = (hours > 9 ? "" : "0") + hours + ":" +
                    (minutes > 9 ? "" : "0") + minutes;

        String rep;

        // Calendar months start at zero, hence the +1. Month and day are not padded.
        rep = year + "-" + (date.get(Calendar.MONTH) + 1) + "-" + date.get(Calendar.DATE);

        String txt;

        if (datetime < 60) {
            txt = "刚刚";
        } else if (datetime < 3600) {
            // Example: 150 seconds gives 2, since long division already truncates.
            int min = (int) Math.floor(datetime / (60));
            txt = min + "分钟前";
        } else if (datetime < (86400)) {
            int h = (int) Math.floor(datetime / (3600));
            txt = h + "小时前";


            // A timestamp from the previous day reads as yesterday plus a time, not as hours ago.
            if (dayOff == 1) {
                txt = "昨天 " + time;
            }
        } else if (datetime < (172800)) {
            txt = "昨天 " + time;
            if (dayOff == 2) {
                txt = "前天 " + time;
            }
        } else if (datetime < (259200)) {
            txt = "前天 " + time;

            if (dayOff > 2) {

                txt = rep;
            }
        } else {
            txt = rep;
        }

        return txt;
    }

}
