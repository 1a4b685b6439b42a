package com.velnovo.laoshibang.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static long getTime(String date, String pattern) {
		try {
			// A new formatter each call, as SimpleDateFormat is not thread-safe.
			return new SimpleDateFormat(pattern, Locale.CHINA).parse(date).getTime();
		} catch (ParseException e) {
			// Unparseable text gives 0, which parseTime takes as the current time.
			return 0;
		}
	}

	public static String formatTime(long ms, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
	}

	public static String parseSpaceTime(long ms) {
		return parseSpaceTime(ms, System.currentTimeMillis());
	}

	/** Relative time of ms as seen at now: 刚刚, n分钟前, n小时前, n天前, then the date. */
	public static String parseSpaceTime(long ms, long now) {
		// A time in the future gives a negative count and shows as 刚刚.
		long s = (now - ms) / 1000;
		if (s < 60) return "刚刚";
		if (s < 3600) return s / 60 + "分钟前";
		if (s < 86400) return s / 3600 + "小时前";
		// Under 30 days; older times show the date.
		if (s < 86400 * 30) return s / 86400 + "天前";
		return formatTime(ms, "yyyy-MM-dd");
	}

	/** Like parseSpaceTime; a time or now of 0 means the current time. */
	public static String parseTime(long ms, long now) {
		if (now <= 0) now = System.currentTimeMillis();
		// With ms at 0 the time is now, so it shows as 刚刚.
		return parseSpaceTime(ms <= 0 ? now : ms, now);
	}

	public static String parseTimeYYmmDD(long ms) {
		return formatTime(ms, "yyyy-MM-dd");
	}

	/** Duration text of ms: x小时y分z秒. */
	public static String AnsTime(long ms) {
		long s = ms / 1000;
		StringBuilder sb = new StringBuilder();
		if (s >= 3600) sb.append(s / 3600).append("小时");
		// 3725000ms gives 1小时2分5秒; 3600000ms gives 1小时0分0秒; 45000ms gives 45秒.
		if (s >= 60) sb.append(s % 3600 / 60).append("分");
		return sb.append(s % 60).append("秒").toString();
	}
}
