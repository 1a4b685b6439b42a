package com.velnovo.laoshibang.ui.widget.emoji;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Comment input that shows the emoji picked from EmojiAdapter as pictures (see ParseMsgUtil).
 */
public class EmojiEditText extends EditText {

	public EmojiEditText(Context context) {
		super(context);
	}

	public EmojiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Puts the emoji of the code (e.g. "ue415") in place of the selection. */
	public void insertIcon(String code) {
		Editable text = getText();
		// Selection ends are -1 when there is none, hence the clamp; a backward selection has
		// start after end.
		int start = Math.max(getSelectionStart(), 0), end = Math.max(getSelectionEnd(), 0);
		text.replace(Math.min(start, end), Math.max(start, end),
				ParseMsgUtil.convetToHtml(String.valueOf(ParseMsgUtil.toChar(code)), getContext()));
	}

	/** Deletes the selection, or the emoji or character before the cursor. */
	public void deleteIcon() {
		Editable text = getText();
		int start = getSelectionStart(), end = getSelectionEnd();
		if (start != end) {
			text.delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			// A character outside the BMP is a surrogate pair, so both chars go; start > 1 keeps
			// start - 2 in range.
			text.delete(Character.isLowSurrogate(text.charAt(start - 1)) && start > 1 ? start - 2 : start - 1, start);
		}
	}
}
