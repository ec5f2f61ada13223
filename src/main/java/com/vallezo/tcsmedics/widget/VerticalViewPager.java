package com.vallezo.tcsmedics.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * ViewPager that pages vertically. A tap below the bar height reports which of the page's 3 rows
 * of 2 cells it hit: itemPosition = row * 2 + column.
 */
public class VerticalViewPager extends ViewPager {

	public interface OnItemClickListener {
		void onItemClicked(int itemPosition, int pagerPosition);
	}

	private OnItemClickListener mListener;
	private int mActionBarHeight;
	private float mDownX, mDownY;
	private int mTouchSlop;

	public VerticalViewPager(Context context) {
		super(context);
		init(context);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(position * page.getHeight());
			}
		});
	}

	public void setOnItemClickListener(OnItemClickListener listener, int actionBarHeight) {
		mListener = listener;
		mActionBarHeight = actionBarHeight;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP
				&& Math.abs(ev.getX() - mDownX) < mTouchSlop && Math.abs(ev.getY() - mDownY) < mTouchSlop) {
			notifyTap(ev.getX(), ev.getY());
		}
		return super.dispatchTouchEvent(ev);
	}

	private void notifyTap(float x, float y) {
		if (mListener == null || y < mActionBarHeight || getHeight() <= mActionBarHeight) {
			return;
		}
		float rowHeight = (getHeight() - mActionBarHeight) / 3f;
		int row = Math.min(2, (int) ((y - mActionBarHeight) / rowHeight));
		int column = x < getWidth() / 2f ? 0 : 1;
		mListener.onItemClicked(row * 2 + column, getCurrentItem());
	}

	/**
	 * Swaps the touch coordinates so that a vertical drag pages like a horizontal one.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}
}
