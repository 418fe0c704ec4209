/*
 * Binds a JSON array of comments to list rows, reusing recycled row views and filling each row's
 * content and time texts. The adapter keeps the caller's array reference, so changes to it show
 * after notifyDataSetChanged.
 */
package com.jaltalin.basketball.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaltalin.basketball.R;
import com.jaltalin.basketball.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of comments on a move, each a JSON object with "content" and "time".
 */
public class CommentsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private JSONArray mLists;

	public CommentsAdapter(Context pContext, JSONArray lists) {
		this.mLists = lists;
		mInflater = LayoutInflater.from(pContext);
	}

	public int getCount() {
		// Precondition: lists is not null. An empty array gives an empty list.
		return mLists.length();
	}

	public Object getItem(int position) {
		return JSONUtils.getJSONObject(mLists, position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_item_cmt_detail, parent, false);
		}
		// An item that is not an object gives null here, and getString then fills both texts with
		// "".
		JSONObject bbs = JSONUtils.getJSONObject(mLists, position);
		((TextView) convertView.findViewById(R.id.tv_content)).setText(JSONUtils.getString(bbs, "content", ""));
		((TextView) convertView.findViewById(R.id.tv_time)).setText(JSONUtils.getString(bbs, "time", ""));
		return convertView;
	}
}
