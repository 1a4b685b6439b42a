package com.velnovo.laoshibang.ui.widget.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

/**
 * An emoji is kept in text as its own character: code "ue415" is U+E415 (the codes of
 * EmojiAdapter.emojiIcon). convetToHtml shows each such character as its drawable emoji_ue415;
 * the result's toString() is the text unchanged, so it can be sent and stored as it is.
 */
public class ParseMsgUtil {

	static char toChar(String code) {
		// Drops the leading "u" and reads the rest as hex: "ue415" gives 0xE415. Other forms throw
		// NumberFormatException.
		return (char) Integer.parseInt(code.substring(1), 16);
	}

	public static CharSequence convetToHtml(String text, Context context) {
		// A null text shows as an empty string.
		if (text == null) return "";
		SpannableString s = new SpannableString(text);
		// 20dp square, e.g. 60px at density 3.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0xE000 || c > 0xF8FF) continue; // emoji codes lie in the private use area
			// toHexString gives lowercase hex, matching names such as emoji_ue415.
			int resId = context.getResources().getIdentifier("emoji_u" + Integer.toHexString(c), "drawable", context.getPackageName());
			// A character with no such drawable stays plain text.
			if (resId != 0) {
				Drawable d = context.getResources().getDrawable(resId);
				d.setBounds(0, 0, size, size);
				s.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return s;
	}
}
