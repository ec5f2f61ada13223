package com.vallezo.tcsmedics.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Drawer whose first child is the handle, always shown, and whose other children are the content,
 * shown while the drawer is open.
 */
public class MultiDirectionSlidingDrawer extends LinearLayout {

	private boolean mOpened = true;

	public MultiDirectionSlidingDrawer(Context context) {
		super(context);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void open() {
		setContentVisibility(View.VISIBLE);
		mOpened = true;
	}

	public void close() {
		setContentVisibility(View.GONE);
		mOpened = false;
	}

	public boolean isOpened() {
		return mOpened;
	}

	private void setContentVisibility(int visibility) {
		for (int i = 1; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(visibility);
		}
	}
}
