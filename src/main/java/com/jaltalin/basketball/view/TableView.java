/*
 * Pairs a ViewPager of fragments with a scrolling strip of clickable title TextViews and a sliding
 * indicator image. Index i of mFragmentList always goes with index i of mListTvTitle, and each add
 * or remove rebuilds the strip through RefreshTableButton before notifying the adapter. Strip
 * sizes depend on this view's measured width, so the first sizing waits for a global layout.
 * Scrolling moves the indicator and recolors the titles, selecting a page records curItemIndex,
 * and clicking a title switches pages. Only the two-argument constructor inflates the layout and
 * creates the lists.
 */
package com.jaltalin.basketball.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltalin.basketball.activity.CrossoverFragment;
import com.jaltalin.basketball.utils.Px2dp;

import java.util.ArrayList;
import java.util.List;

public class TableView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private Context mContext;
    private static final String TAG = "TableView";
    /**
     * Last selected page; AddPages returns to it, and RemoveAllPages resets it to 0.
     */
    private int curItemIndex;

	private ViewPager mViewPager;
	private PagerAdapter mPageAdapter;
	private List<Fragment> mFragmentList;
	private FragmentActivity mActivity;
	private ImageView mSlide;
	private LinearLayout mTitleHolderLinear;
	/**
	 * Number of titles shown at once before the strip scrolls; it is 3 unless SetMaxTitle changes
	 * it.
	 */
	private int mMaxTitleCount;

	private List<TextView> mListTvTitle;
	/**
	 * Pixel width of one title slot, which is also the distance the indicator moves per page.
	 */
	private int mSlideWidth;
	private int mSlideWidthScroll;
	/**
	 * Measured width of this view; it stays 0 until the first layout callback sets it.
	 */
	private int mSlideWidthSpace;
	
	private HorizontalScrollView mButtonScrollSlide;
	
	private int parentView;
	/**
	 * Indicator inset on each side of a slot, set to a quarter of the slot width whenever the
	 * strip is rebuilt.
	 */
	private int manualPadding;
	
	public TableView(Context context) {
		super(context);
        mContext = context;
	}
	 

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mContext = context;
        mMaxTitleCount = 3;
        manualPadding = 20;
		curItemIndex = 0;		
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(com.jaltalin.basketball.R.layout.table_view_layout, this);
		mViewPager = (ViewPager) findViewById(com.jaltalin.basketball.R.id.table_page);
		// The hosting context must be a FragmentActivity, otherwise this cast throws
		// ClassCastException.
		mActivity = (FragmentActivity) context;

		mFragmentList = new ArrayList<Fragment>();
		mListTvTitle = new ArrayList<TextView>();
		// title scroll view
		mButtonScrollSlide = (HorizontalScrollView) findViewById(com.jaltalin.basketball.R.id.table_title_scroll);
		// init view
		mSlide = (ImageView) findViewById(com.jaltalin.basketball.R.id.table_iv_title_slide);
		mTitleHolderLinear = (LinearLayout) findViewById(com.jaltalin.basketball.R.id.table_ll_title_holder);

		mPageAdapter = new FragmentPagerAdapter(
				mActivity.getSupportFragmentManager()) {

			// force pages to be rebuilt on every notifyDataSetChanged
			@Override
			public int getItemPosition(Object object) {
				return PagerAdapter.POSITION_NONE;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
                // Every page fragment must be a CrossoverFragment for this cast to succeed.
                CrossoverFragment aCrossoverFragment = (CrossoverFragment)super.instantiateItem(container, position);
                // The title at the same index names the category that the fragment reloads.
                String category = mListTvTitle.get(position).getText().toString();
                aCrossoverFragment.reloadCategory(category, parentView, true);
                // The manager may hand back the fragment it already holds under this position's
                // tag, so the list keeps the one that is shown.
                mFragmentList.set(position, aCrossoverFragment);
                return aCrossoverFragment;
			}

			@Override
			public Fragment getItem(int position) {				
				// FragmentPagerAdapter calls this only when its manager has no fragment under the
				// tag for this position.
				return mFragmentList.get(position);
			}

			@Override
			public int getCount() {
				return mFragmentList.size();
			}

		};
		

	}

	public void notifyDataSetChanged() {
		mPageAdapter.notifyDataSetChanged();
	}


	 
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mViewPager.setAdapter(mPageAdapter);
		// ViewPager raises any limit below 1 to 1, so neighbouring pages are still created.
		mViewPager.setOffscreenPageLimit(0);
		mViewPager.setOnPageChangeListener(this);
		
	}
	
	public void set_parentView(final int parentView) {
		this.parentView = parentView;
	}

	/**
	 * Both lists are appended in parallel and are expected to have the same length.
	 */
	public void AddPages(List<Fragment> list_fs, List<String> list_titles) {
		mFragmentList.addAll(list_fs);
		// Title
		for (int i = 0; i < list_titles.size(); i++) {
			TextView ntv = new TextView(mActivity);
			ntv.setGravity(Gravity.CENTER);
			ntv.setText(list_titles.get(i));
			ntv.setTextColor(mContext.getResources().getColor(com.jaltalin.basketball.R.color.qq_gray_txt_color));
			ntv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Px2dp.dip2px(mContext, 8));
			ntv.setOnClickListener(this);
			
			mListTvTitle.add(ntv);
		}
		RefreshTableButton();
		mPageAdapter.notifyDataSetChanged();
		// Jumps to the remembered page without animation, which is page 0 after RemoveAllPages.
		mViewPager.setCurrentItem(curItemIndex, false);
	}
	
	public Fragment getCurrentFragmentItem(){
		if(mFragmentList.size()<=0)
			return null;
		// curItemIndex is only updated on page selection and by RemoveAllPages, so after
		// RemoveOnePage it can point past the end.
		return mFragmentList.get(curItemIndex);
	}
	
	/**
	 * Returns the fragment whose title text is equal to the given title, or null if none matches;
	 * the first match wins.
	 */
	public Fragment getFragmentItemWithTitle(final String title){
		for(int i=0; i<mListTvTitle.size(); ++i){
			if(mListTvTitle.get(i).getText().toString().equals(title)){
				return mFragmentList.get(i);
			}
		}
		return null;
	}

	/**
	 * Unlike AddPages, this leaves the current page unchanged.
	 */
	public void AddOnePage(Fragment f, String title) {
		mFragmentList.add(f);		
		// Title
		TextView ntv = new TextView(mActivity);
		ntv.setGravity(Gravity.CENTER);
		ntv.setText(title);
		ntv.setTextColor(mContext.getResources().getColor(com.jaltalin.basketball.R.color.qq_gray_txt_color));
		ntv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Px2dp.dip2px(mContext, 8));
		ntv.setOnClickListener(this);		
		mListTvTitle.add(ntv);

		RefreshTableButton();

		mPageAdapter.notifyDataSetChanged();
	}

	public void SetMaxTitle(int count) {
		mMaxTitleCount = count;
	}

	public void RemoveOnePage(int index) {
		if (index < mFragmentList.size()) {
			mFragmentList.remove(index);
			mListTvTitle.remove(index);
			RefreshTableButton();
			mPageAdapter.notifyDataSetChanged();
		}
	}
	
	public void RemoveAllPages(){
		curItemIndex = 0;
		mFragmentList.clear();
		mListTvTitle.clear();
		RefreshTableButton();
		mPageAdapter.notifyDataSetChanged();
	}

	private void RefreshButton() {
		// Each title is re-added below, and adding a view that already has a parent throws, so the
		// old children are detached first.
		mTitleHolderLinear.removeAllViews();

		if (mFragmentList.size() == 0) {
			mSlide.setVisibility(View.INVISIBLE);
		} else if (mFragmentList.size() <= mMaxTitleCount) {
			// Example: a 720 px width with 2 pages gives 360 px slots, padding 90 and an indicator
			// 180 px wide starting at 90.
			mSlideWidth = mSlideWidthSpace / mFragmentList.size();
			// set slider
			manualPadding = mSlideWidth / 4;
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mSlide
					.getLayoutParams();
			relativeParams.leftMargin = manualPadding;
			relativeParams.width = mSlideWidth - manualPadding * 2;
			mSlide.setVisibility(View.VISIBLE);
			mSlide.setLayoutParams(relativeParams);

			// set linear
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					mSlideWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			// All the titles share one params object, so every slot has the same width.
			for (TextView tv : mListTvTitle) {
				mTitleHolderLinear.addView(tv, linearParams);
			}
		} else {
			// With more pages than mMaxTitleCount each title gets width / mMaxTitleCount and the strip
			// scrolls.
			mSlideWidth = mSlideWidthScroll;
			manualPadding = mSlideWidth / 4;
			RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mSlide
					.getLayoutParams();
			mSlide.setVisibility(View.VISIBLE);
			relativeParams.leftMargin = manualPadding;
			relativeParams.width = mSlideWidth - manualPadding * 2;
			mSlide.setLayoutParams(relativeParams);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
					mSlideWidthScroll, LinearLayout.LayoutParams.MATCH_PARENT);
			for (TextView tv : mListTvTitle) {
				mTitleHolderLinear.addView(tv, linearParams);
			}
		}
	}

	private void RefreshTableButton() {
		// Calls made before the first layout each register their own listener, and each listener
		// runs once.
		if (mSlideWidthSpace <= 0) {
			// width not known yet: wait for layout before sizing the titles
			final View view = this;
			ViewTreeObserver vto = getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					mSlideWidthSpace = view.getWidth();
					mSlideWidthScroll = mSlideWidthSpace / mMaxTitleCount;
					// The listener removes itself, so later layouts do not rebuild the strip
					// again.
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
					RefreshButton();
				}
			});
		} else {
			RefreshButton();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (mListTvTitle.size() == 0)
			return;

		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) mSlide
				.getLayoutParams();
        // During a drag, position is the left page and positionOffset is the fraction moved toward
        // the next page.
        float x = position + positionOffset;
        // Example: position 1, offset 0.5 and a 240 px slot put the indicator slot's left edge at
        // 360.
        x *= mSlideWidth;        
		relativeParams.leftMargin = (int) x;
		// Scrolls back when the slot's left edge is left of the visible part of the strip.
		if (mButtonScrollSlide.getScrollX() > relativeParams.leftMargin) {
			mButtonScrollSlide.scrollTo(relativeParams.leftMargin, 0);

		}
		// Example: left edge 720, slot 240, width 720 and scroll 0 give 960 > 720, so the strip
		// scrolls to 240 and the slot's right edge lines up.
		if (relativeParams.leftMargin + mSlideWidth > mSlideWidthSpace
				+ mButtonScrollSlide.getScrollX()) {

			mButtonScrollSlide.scrollTo(relativeParams.leftMargin + mSlideWidth
					- mSlideWidthSpace, 0);
		}

		// The padding is added only after the visibility checks, so those checks use the slot
		// edges and not the narrower indicator.
		relativeParams.leftMargin += manualPadding;
		mSlide.setLayoutParams(relativeParams);

		for (int i = 0; i < mListTvTitle.size(); i++) {
			mListTvTitle.get(i).setTextColor(mContext.getResources().getColor(com.jaltalin.basketball.R.color.qq_gray_txt_color));
		}
		// Only the title at position is red, so the highlight moves to the next title only once
		// the scroll reaches it.
		mListTvTitle.get(position).setTextColor(mContext.getResources().getColor(com.jaltalin.basketball.R.color.red));
	 
	}

	@Override
	public void onPageSelected(int position) {
        Log.v(TAG, "position:" + position);
        curItemIndex = position;
	}

	@Override
	public void onClick(View clickedView) {
		for (int i = 0; i < mListTvTitle.size(); i++) {
			// Matching is by object identity against the title views in the strip; the page change
			// is animated.
			if (clickedView == mListTvTitle.get(i)) {
				mViewPager.setCurrentItem(i);
			}
		}

	}

}
