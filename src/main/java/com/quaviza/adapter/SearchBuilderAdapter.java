/*
 * Adapts builder entries to rows with name, address and a repair button. Rows with status 3 get a
 * disabled grey button with different text. Other rows get an enabled white-text button wired to
 * the shared InternalClick. The row position goes into the button's tag, and InternalClick reads
 * it back on a click and hands it to myOnClick, so one listener serves every row.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.quaviza.model.SearchBuilderModel;
import com.quaviza.sportsmanagementclient.R;

import java.util.ArrayList;

public class SearchBuilderAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<SearchBuilderModel> searchBuilderModels;
	private InternalClick internalClick;

	/**
	 * Subclasses implement myOnClick. onClick casts the clicked view's tag to Integer as the
	 * position, so it works only on views whose tag holds one.
	 */
	public static abstract class InternalClick implements View.OnClickListener {
		@Override
		public void onClick(final View arg0) {
			myOnClick((Integer) arg0.getTag(), arg0);
		}

		public abstract void myOnClick(int position, View v);
	}

	public SearchBuilderAdapter(Context context, ArrayList<SearchBuilderModel> searchBuilderModels,
			InternalClick _internalClick) {
		this.context = context;
		this.searchBuilderModels = searchBuilderModels;
		this.internalClick = _internalClick;
	}

	@Override
	public int getCount() {
		return searchBuilderModels.size();
	}

	@Override
	public SearchBuilderModel getItem(int position) {
		return searchBuilderModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.searchbuilder_list_item,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.builderNameView = (TextView) convertView.findViewById(R.id.builder_name);
			viewHolder.addressView = (TextView) convertView.findViewById(R.id.builder_address);
			viewHolder.repairBtn = (Button) convertView.findViewById(R.id.repair_btn);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		SearchBuilderModel searchBuilderModel = getItem(position);
		viewHolder.builderNameView.setText(searchBuilderModel.getName());
		viewHolder.addressView.setText(searchBuilderModel.getAddress());
		// Status 3 is the only value that disables the button; every other value enables it.
		if (searchBuilderModel.getStatus() == 3) {
			// This branch sets text, color, background and enabled state, so a recycled button
			// left enabled by an earlier bind is fully switched off.
			viewHolder.repairBtn.setText("报修中");
			viewHolder.repairBtn.setTextColor(Color.rgb(0x99,0x99,0x99));
			viewHolder.repairBtn.setBackgroundResource(R.drawable.repair_btn_disable_bg);
			viewHolder.repairBtn.setEnabled(false);
		} else {
			viewHolder.repairBtn.setText("报修");
			viewHolder.repairBtn.setTextColor(Color.rgb(0xff,0xff,0xff));
			viewHolder.repairBtn.setBackgroundResource(R.drawable.repair_btn_bg);
			viewHolder.repairBtn.setEnabled(true);
			// One listener instance is shared; the tag set next tells it which row was clicked.
			viewHolder.repairBtn.setOnClickListener(internalClick);
			// Autoboxed to Integer, matching the cast in InternalClick.onClick.
			viewHolder.repairBtn.setTag(position);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView builderNameView;
		TextView addressView;
		Button repairBtn;
	}

}
