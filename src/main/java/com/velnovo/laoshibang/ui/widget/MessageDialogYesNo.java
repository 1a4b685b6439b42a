/*
 * Full-screen confirm/cancel popup. build inflates the layout, caches the text views and wires the
 * buttons; only after that can setYes, setNo and setContent be used, since they write to views
 * that build assigns. Each button click first calls the current listener, if any, and then
 * dismisses the popup. setListener may swap the listener at any time, because the click handlers
 * read the field when clicked.
 */
package com.velnovo.laoshibang.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnovo.laoshibang.R;

/**
 * 
 * Name: MessageDialogYesNo.java Description: 确认取消弹窗口
 * 
 */
public class MessageDialogYesNo extends PopupWindow {
	
	private Context mContext;
	private TextView content;
	private TextView tvDialogCancel;
	private TextView tvDialogConfirm;
	private MessageDialogListener listener;

	public MessageDialogYesNo(Context context){
		super(context);
		this.mContext = context;
	}
	
	/**
	 * Empty or null yes keeps the layout's confirm label, while empty or null no hides the cancel
	 * button entirely and attaches no handler to it.
	 */
	public MessageDialogYesNo build(MessageDialogListener listener, String yes, String no) {
		this.listener = listener;
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_msg_config_y_n, null);
		content = (TextView) contentView.findViewById(R.id.dialog_content);
		tvDialogConfirm = (Button) contentView.findViewById(R.id.dialog_confirm);
		if (!TextUtils.isEmpty(yes)) {
			tvDialogConfirm.setText(yes);
		}
		tvDialogConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MessageDialogYesNo.this.listener != null) {
					MessageDialogYesNo.this.listener.confirm();
				}
				dismiss();
			}
		});
		
		tvDialogCancel = (Button) contentView.findViewById(R.id.dialog_cancel);
		if (!TextUtils.isEmpty(no)) {
			tvDialogCancel.setText(no);
			tvDialogCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MessageDialogYesNo.this.listener != null) {
						MessageDialogYesNo.this.listener.cancel();
					}
					dismiss();
				}
			});
			// Cancel is shown only when a label was supplied, so a one-button notice is built by
			// passing null for no.
			tvDialogCancel.setVisibility(View.VISIBLE);
		} else {
			tvDialogCancel.setVisibility(View.GONE);
		}
		
		setContentView(contentView);
		// Both dimensions fill the parent and the background is fully transparent, so the popup
		// covers the whole window.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw);
		setOutsideTouchable(true);
		return this;
	}

	public interface MessageDialogListener {
		void confirm();

		void cancel();
	}

	/**
	 * Calls setText on the button view cached by build, so build must run first.
	 */
	public MessageDialogYesNo setYes(CharSequence text) {
		tvDialogConfirm.setText(text);
		return this;
	}
	
	public MessageDialogYesNo setNo(CharSequence text) {
		tvDialogCancel.setText(text);
		return this;
	}
	
	public MessageDialogYesNo setContent(CharSequence text) {
		content.setText(text);
		return this;
	}
	

	public void setListener(MessageDialogListener listener) {
		this.listener = listener;
	}
}
