/*
 * Binds a list of SearchResultModel entries to rows of the search_list_item layout, each showing a
 * result name and its count, reusing rows through a ViewHolder kept in the view tag.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaviza.model.SearchResultModel;
import com.quaviza.sportsmanagementclient.R;

import java.util.ArrayList;

public class SearchResultAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<SearchResultModel> searchResultLst;

	public SearchResultAdapter(Context _context, ArrayList<SearchResultModel> _searchResultLst) {
		context = _context;
		searchResultLst = _searchResultLst;
	}

	@Override
	public int getCount() {
		return searchResultLst.size();
	}

	@Override
	public SearchResultModel getItem(int position) {
		return searchResultLst.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the slot rather than the result
		// when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means no recycled row is available: the new row's two text views are
		// looked up once and stored as its tag, so later reuses skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.search_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.searchResultTv = (TextView) convertView
					.findViewById(R.id.result_name);
			viewHolder.resultNumTv = (TextView) convertView
					.findViewById(R.id.result_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		SearchResultModel result = getItem(position);
		viewHolder.searchResultTv.setText(result.getName());
		viewHolder.resultNumTv.setText("约" + result.getNum() + "条结果");
		return convertView;
	}

	static class ViewHolder {
		TextView searchResultTv;
		TextView resultNumTv;
	}
}
