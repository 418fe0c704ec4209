package com.jaltalin.basketball.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.jaltalin.basketball.utils.Px2dp;

/**
 * A ListView that refreshes when it is pulled down from its top and released past the pull
 * distance. It adds no header row, so item positions stay those of the adapter.
 */
public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private boolean mRefreshing;
	/**
	 * -1 means the current gesture did not start at the top, so releasing it never refreshes.
	 */
	private float mDownY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	private boolean atTop() {
		// At the top means the first item is shown and its top is not above the padding. An empty
		// list counts as at the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && !mRefreshing && mListener != null
					&& ev.getY() - mDownY >= Px2dp.dip2px(getContext(), 60)) {
				// mRefreshing blocks further refreshes until onRefreshComplete is called.
				mRefreshing = true;
				mListener.onRefresh();
			}
			mDownY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		}
		// Every event still goes to ListView, so scrolling and clicks work as usual.
		return super.onTouchEvent(ev);
	}
}
