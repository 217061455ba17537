/*
 * Adapts orders to rows showing venue and block names, booking date and time, an amount, a status
 * text and a network-loaded venue picture. Rows are recycled through a holder in the view tag, and
 * each bind rewrites every field.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.model.OrderModel;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * 
 * 订单Adapter
 *
 */
public class OrderAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<OrderModel> orderModels;

	public OrderAdapter(Context context, ArrayList<OrderModel> orderModels) {
		this.context = context;
		this.orderModels = orderModels;
	}

	@Override
	public int getCount() {
		return orderModels.size();
	}

	@Override
	public OrderModel getItem(int position) {
		return orderModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.order_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.venueImageView = (ImageView) convertView.findViewById(R.id.venue_image);
			viewHolder.venueNameView = (TextView) convertView.findViewById(R.id.venue_name);
			viewHolder.bookTimeView = (TextView) convertView.findViewById(R.id.book_time);
			viewHolder.amountView = (TextView) convertView.findViewById(R.id.amount);
			viewHolder.payStatusView = (TextView) convertView.findViewById(R.id.pay_status);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 设置数据
		OrderModel orderModel = getItem(position);
		// The name and block name are joined with one space: name A and block B show as A B.
		viewHolder.venueNameView.setText(orderModel.getName() + " " + orderModel.getBlockName());
		viewHolder.bookTimeView
				.setText(orderModel.getBookDate() + " " + orderModel.getBookTime());
		NetworkUtils.getInstance(context).getImage(orderModel.getImgUrl(), viewHolder.venueImageView,
				R.drawable.image_loading);
		// The amount is appended to a localized prefix string.
		viewHolder.amountView.setText(context.getString(R.string.amount_prefix)+orderModel.getAmount());
		// The status text comes formatted from the model; no status code is mapped here.
		viewHolder.payStatusView.setText(orderModel.getStatusTxt());
		return convertView;
	}

	static class ViewHolder {
		ImageView venueImageView;
		TextView venueNameView;
		TextView bookTimeView;
		TextView amountView;
		TextView payStatusView;
	};

}
