/*
 * Pen size and colour picker popup. build inflates four size swatches and four colour swatches,
 * routes all their clicks to this class and highlights the starting selections. A click keeps at
 * most one swatch per group selected, reports a single code to the listener and then dismisses the
 * popup. The listener therefore receives exactly one choice per opening.
 */
package com.velnovo.laoshibang.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velnovo.laoshibang.R;

/**
 * 
 * Name: PaletteDialog.java Description: 颜色画笔对话框
 * 
 */
public class PaletteDialog extends PopupWindow implements View.OnClickListener {

	private Context mContext;
	private PaletteDialogListener listener;
	private View size1;
	private View size2;
	private View size3;
	private View size4;
	private View color1;
	private View color2;
	private View color3;
	private View color4;

	public PaletteDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * chooseColor and chooseSize are zero-based indices from 0 to 3 that pick the swatch to
	 * pre-select; any other value leaves that group with no selection.
	 */
	public PaletteDialog build(PaletteDialogListener listener, int chooseColor, int chooseSize) {
		this.listener = listener;
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.palette, null);
		size1 = contentView.findViewById(R.id.size_1);
		size2 = contentView.findViewById(R.id.size_2);
		size3 = contentView.findViewById(R.id.size_3);
		size4 = contentView.findViewById(R.id.size_4);
		color1 = contentView.findViewById(R.id.color_1);
		color2 = contentView.findViewById(R.id.color_2);
		color3 = contentView.findViewById(R.id.color_3);
		color4 = contentView.findViewById(R.id.color_4);
		size1.setOnClickListener(this);
		size2.setOnClickListener(this);
		size3.setOnClickListener(this);
		size4.setOnClickListener(this);
		color1.setOnClickListener(this);
		color2.setOnClickListener(this);
		color3.setOnClickListener(this);
		color4.setOnClickListener(this);
		
		switch (chooseSize) {
		case 0:
			size1.setSelected(true);
			break;
		case 1:
			size2.setSelected(true);
			break;
		case 2:
			size3.setSelected(true);
			break;
		case 3:
			size4.setSelected(true);
			break;
		}
		
		switch (chooseColor) {
			case 0:
				color1.setSelected(true);
				break;
			case 1:
				color2.setSelected(true);
				break;
			case 2:
				color3.setSelected(true);
				break;
			case 3:
				color4.setSelected(true);
				break;
		}

		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with outside touches disabled, so the popup closes only through a swatch click
		// or the back key.
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw);
		// Outside touches are not delivered to the popup, so tapping outside does not close it.
		setOutsideTouchable(false);
		return this;
	}
	
	/**
	 * choose receives a single code that covers both groups, as encoded in onClick.
	 */
	public interface PaletteDialogListener {
		void choose(int i);
	}

	/**
	 * Clears the whole group before selecting v, so the group acts like a radio group.
	 */
	private void selectSize(View v) {
		size1.setSelected(false);
		size2.setSelected(false);
		size3.setSelected(false);
		size4.setSelected(false);
		v.setSelected(true);
	}
	
	private void selectColor(View v) {
		color1.setSelected(false);
		color2.setSelected(false);
		color3.setSelected(false);
		color4.setSelected(false);
		v.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		// Codes 1 to 4 mean size swatches one to four and 5 to 8 mean colour swatches one to four,
		// so colour index c from build is reported as c + 5, for example index 2 as 7.
		switch (v.getId()) {
		case R.id.size_1:
			selectSize(v);
			listener.choose(1);
			break;
		case R.id.size_2:
			selectSize(v);
			listener.choose(2);
			break;
		case R.id.size_3:
			selectSize(v);
			listener.choose(3);
			break;
		case R.id.size_4:
			selectSize(v);
			listener.choose(4);
			break;
		case R.id.color_1:
			selectColor(v);
			listener.choose(5);
			break;
		case R.id.color_2:
			selectColor(v);
			listener.choose(6);
			break;
		case R.id.color_3:
			selectColor(v);
			listener.choose(7);
			break;
		case R.id.color_4:
			selectColor(v);
			listener.choose(8);
			break;
		}
		dismiss();
	}
}
