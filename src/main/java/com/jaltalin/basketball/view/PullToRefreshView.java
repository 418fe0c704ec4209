/*
 * The header sits above the first child with a negative top margin equal to its height, which
 * keeps it hidden. onInterceptTouchEvent takes a downward drag of more than 8 dp once the list is
 * at its top. onTouchEvent then moves the header by half the drag, and on release either pins it
 * at margin 0 and calls the listener, or hides it again. mRefreshing blocks further pulls until
 * onHeaderRefreshComplete resets the header.
 */
package com.jaltalin.basketball.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltalin.basketball.R;
import com.jaltalin.basketball.utils.Px2dp;

/**
 * A vertical layout around a list that shows a header when the list is pulled down from its top;
 * released with the header fully shown, it refreshes until onHeaderRefreshComplete.
 */
public class PullToRefreshView extends LinearLayout {
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	private OnHeaderRefreshListener mHeaderListener;
	private boolean mHeadRefresh = true;
	private boolean mRefreshing;
	private View mHeader;
	private TextView mHeaderText;
	private View mHeaderProgress;
	private int mHeaderHeight;
	private float mDownY;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderHeight = Px2dp.dip2px(context, 60);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		lp.topMargin = -mHeaderHeight;
		// Index 0 makes the header the first child, so the list declared in XML becomes child 1,
		// the child listAtTop inspects.
		addView(mHeader, 0, lp);
	}

	public void setHeadRefresh(boolean enable) {
		mHeadRefresh = enable;
	}

	/** No footer load is offered, so there is nothing to switch. */
	public void setFooterRefresh(boolean enable) {
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mHeaderListener = listener;
	}

	public void onHeaderRefreshComplete() {
		mRefreshing = false;
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText("下拉刷新");
		setHeaderTop(-mHeaderHeight);
	}

	private void setHeaderTop(int top) {
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		lp.topMargin = top;
		mHeader.setLayoutParams(lp);
	}

	private boolean listAtTop() {
		View child = getChildCount() > 1 ? getChildAt(1) : null;
		// A missing child, or one that is not an AdapterView, counts as being at the top, so any
		// content allows a pull.
		if (!(child instanceof AdapterView)) {
			return true;
		}
		AdapterView<?> list = (AdapterView<?>) child;
		return list.getFirstVisiblePosition() == 0
				&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Only a downward move of more than 8 dp from the down point is taken over, so taps
			// and small moves stay with the list.
			return mHeadRefresh && !mRefreshing && ev.getY() - mDownY > Px2dp.dip2px(getContext(), 8) && listAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// This is half the finger's travel. At density 2.0 the header is 120 px, so a 240 px drag
		// gives pulled 120 and margin 0, fully shown; a 100 px drag gives pulled 50 and margin
		// -70.
		int pulled = (int) (ev.getY() - mDownY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true on down keeps the following move and up events coming here when no
			// child took the down.
			return true;
		case MotionEvent.ACTION_MOVE:
			setHeaderTop(Math.min(0, pulled - mHeaderHeight));
			mHeaderText.setText(pulled >= mHeaderHeight ? "松开刷新" : "下拉刷新");
			return true;
		case MotionEvent.ACTION_UP:
			// Without a listener, the release only hides the header, so mRefreshing stays false.
			if (pulled >= mHeaderHeight && mHeaderListener != null) {
				mRefreshing = true;
				setHeaderTop(0);
				mHeaderProgress.setVisibility(View.VISIBLE);
				mHeaderText.setText("正在刷新...");
				mHeaderListener.onHeaderRefresh(this);
			} else {
				setHeaderTop(-mHeaderHeight);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
