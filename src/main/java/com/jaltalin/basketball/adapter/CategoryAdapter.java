/*
 * Backs a grid of category name strings and highlights one position as the current selection. The
 * selected index starts at 0 and changes only through setCurSelectedIndex, and a row shows it the
 * next time getView runs for that row. getView keeps each row's TextView in a holder stored as the
 * view's tag, so a recycled row skips findViewById.
 */
package com.jaltalin.basketball.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltalin.basketball.R;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<String> mLists;
	private int curSelectedIndex;
	
	public CategoryAdapter(Context pContext, List<String> lists) {
		this.mContext = pContext;
		this.mLists = lists;
		this.curSelectedIndex = 0;
		mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setCurSelectedIndex(int pos) {
		this.curSelectedIndex = pos;
	}
	
	public int getCurSelectedIndex() {
		return this.curSelectedIndex;
	}
	
	/**
	 * Replaces the list reference without copying it, and getCount and getView read the new list
	 * directly from then on.
	 */
	public void setList(List<String> lists) {
		mLists = lists;
	}
	
	public int getCount() {
		return mLists.size();
	}

	/**
	 * An out-of-range position is caught here and returns null instead of throwing.
	 */
	public Object getItem(int position) {
		Object object = null;
		try {
			object = mLists.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GridHolder holder;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.category_gridview_item, null);
			holder = new GridHolder();
			holder.tv_category = (TextView) convertView.findViewById(R.id.tv_category);
			convertView.setTag(holder);
		} else {
			holder = (GridHolder) convertView.getTag();	
		}
		
		holder.tv_category.setText(mLists.get(position));
		// Both branches set the background and the text colour, because a recycled row may still
		// carry the selected look from another position.
		if(curSelectedIndex == position){
			holder.tv_category.setBackgroundResource(R.drawable.bg_category_selected);
			holder.tv_category.setTextColor(mContext.getResources().getColor(R.color.white));
		} else {
			holder.tv_category.setBackgroundColor(mContext.getResources().getColor(R.color.grid_item_bg_color));
			holder.tv_category.setTextColor(mContext.getResources().getColor(R.color.txt_1_black));
		}
		return convertView;
	}
	
	private class GridHolder {
		public TextView tv_category;
	}

	
}
