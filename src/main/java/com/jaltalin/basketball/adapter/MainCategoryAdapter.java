/*
 * Binds a list of category names to popup rows, one TextView each, reusing recycled row views. The
 * caller's list is kept by reference.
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

/**
 * Rows of the main-category popup, one category name each.
 */
public class MainCategoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> mLists;

	public MainCategoryAdapter(Context pContext, List<String> lists) {
		this.mLists = lists;
		mInflater = LayoutInflater.from(pContext);
	}

	public int getCount() {
		// Precondition: lists is not null. An empty list shows no rows.
		return mLists.size();
	}

	public Object getItem(int position) {
		return mLists.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating against parent without attaching keeps the layout's params, and the list
			// attaches the row itself.
			convertView = mInflater.inflate(R.layout.item_main_category, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_category)).setText(mLists.get(position));
		return convertView;
	}
}
