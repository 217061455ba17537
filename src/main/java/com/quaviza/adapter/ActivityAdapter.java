/*
 * Supplies list rows for a list of ActivityModel entries, each row showing an image fetched by
 * URL, a title, a time and an address. getView inflates activity_list_item only when no recycled
 * view is offered, and keeps the four child views in a ViewHolder stored as the view's tag. On
 * every call it rebinds all four fields from the model at that position, so a reused row gets the
 * new entry's content.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.model.ActivityModel;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;

import java.util.ArrayList;

public class ActivityAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ActivityModel> activityModels;

	/**
	 * The list is kept by reference, and changes to it appear after the adapter is notified.
	 */
	public ActivityAdapter(Context _context, ArrayList<ActivityModel> _activityModels) {
		context = _context;
		activityModels = _activityModels;
	}

	@Override
	public int getCount() {
		return activityModels.size();
	}

	@Override
	public ActivityModel getItem(int position) {
		return activityModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when items are inserted, removed or
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.activityImg = (ImageView) convertView.findViewById(R.id.activity_img);
			viewHolder.titleTv = (TextView) convertView.findViewById(R.id.activity_title);
			viewHolder.timeTv = (TextView) convertView.findViewById(R.id.activity_time);
			viewHolder.addressTv = (TextView) convertView.findViewById(R.id.activity_address);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ActivityModel activityModel = getItem(position);
		// This runs on every bind, including for recycled rows, and passes image_loading as the
		// placeholder drawable along with the model's URL.
		NetworkUtils.getInstance(context).getImage(activityModel.getImgUrl(), viewHolder.activityImg, R.drawable.image_loading);
		viewHolder.titleTv.setText(activityModel.getTitle());
		viewHolder.timeTv.setText(activityModel.getTime());
		viewHolder.addressTv.setText(activityModel.getAddress());
		return convertView;
	}

	static class ViewHolder {
		ImageView activityImg;
		TextView titleTv, timeTv, addressTv;
	}

}
