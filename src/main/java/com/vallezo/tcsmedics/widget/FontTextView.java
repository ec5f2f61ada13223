package com.vallezo.tcsmedics.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vallezo.tcsmedics.data.Consts;

/**
 * TextView in the app's font: fonts/arial.ttf, or fonts/arial_bold.ttf for bold text.
 */
public class FontTextView extends TextView {

	private static Typeface sRegular;
	private static Typeface sBold;

	public FontTextView(Context context) {
		super(context);
		applyFont(context);
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont(context);
	}

	private void applyFont(Context context) {
		if (isInEditMode()) {
			return;
		}
		boolean bold = getTypeface() != null && getTypeface().isBold();
		if (bold) {
			if (sBold == null) {
				sBold = Typeface.createFromAsset(context.getAssets(), Consts.FONT_PATH_BOLD);
			}
			setTypeface(sBold);
		} else {
			if (sRegular == null) {
				sRegular = Typeface.createFromAsset(context.getAssets(), Consts.FONT_PATH);
			}
			setTypeface(sRegular);
		}
	}
}
