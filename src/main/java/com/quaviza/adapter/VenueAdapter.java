/*
 * Adapts a list of VenueModel entries to venue_list_item rows showing a name, an address, a
 * distance, two network-loaded images and up to two optional labels. Rows are recycled with a
 * ViewHolder kept in the view tag, so getView must reset every per-row state it sets.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviza.model.LableModel;
import com.quaviza.model.VenueModel;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;

import java.util.ArrayList;

/**
 * 场馆数据列表适配器
 * 
 */
public class VenueAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference as passed in, so an owner can clear and refill this same list and then
	 * call notifyDataSetChanged, as HomeFragment does.
	 */
	private ArrayList<VenueModel> venueList;

	public VenueAdapter(Context _context, ArrayList<VenueModel> _venueList) {
		context = _context;
		venueList = _venueList;
	}

	@Override
	public int getCount() {
		return venueList.size();
	}

	@Override
	public VenueModel getItem(int position) {
		return venueList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.venue_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.venueImageView = (ImageView) convertView
					.findViewById(R.id.venue_image);
			viewHolder.venueNameView = (TextView) convertView
					.findViewById(R.id.venue_name);
			viewHolder.sourceImageView = (ImageView) convertView
					.findViewById(R.id.source_image);
			viewHolder.addressView = (TextView) convertView
					.findViewById(R.id.address);
			viewHolder.distanceView = (TextView) convertView
					.findViewById(R.id.distance);
			viewHolder.lableLayout = (LinearLayout) convertView
					.findViewById(R.id.lable_layout);
			viewHolder.timeLable = (TextView) convertView
					.findViewById(R.id.time_lable);
			viewHolder.preferentialLable = (TextView) convertView
					.findViewById(R.id.preferential_lable);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		VenueModel venue = getItem(position);
		viewHolder.venueNameView.setText(venue.getVenueName());
		viewHolder.addressView.setText(venue.getAddress());
		// Each image slot passes its own placeholder drawable to NetworkUtils.getImage along with
		// the image URL.
		NetworkUtils.getInstance(context).getImage(venue.getImgUrl(),
				viewHolder.venueImageView, R.drawable.image_loading);
		NetworkUtils.getInstance(context).getImage(venue.getSourceImage(),
				viewHolder.sourceImageView, R.drawable.source_image_loading);
		viewHolder.distanceView.setText(venue.getDistance());
		ArrayList<LableModel> lableModels = venue.getLableArray();
		// All label views are hidden first because a recycled row may still show labels from the
		// venue it displayed before; only the labels present on this venue are shown again below.
		viewHolder.lableLayout.setVisibility(View.GONE);
		viewHolder.timeLable.setVisibility(View.GONE);
		viewHolder.preferentialLable.setVisibility(View.GONE);
		if (lableModels.size() > 0) {
			viewHolder.lableLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < lableModels.size(); i++) {
				LableModel lable = lableModels.get(i);
				// Type 0 fills the time label and type 1 the preferential label; other types are
				// ignored. If several labels share a type, the later text overwrites the earlier,
				// e.g. labels [type 0 "A", type 0 "B"] leave "B" shown.
				switch (lable.getType()) {
				case 0:
					viewHolder.timeLable.setVisibility(View.VISIBLE);
					viewHolder.timeLable.setText(lable.getLableText());
					break;
				case 1:
					viewHolder.preferentialLable.setVisibility(View.VISIBLE);
					viewHolder.preferentialLable.setText(lable.getLableText());
					break;

				default:
					break;
				}
			}
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView venueImageView;
		TextView venueNameView;
		ImageView sourceImageView;
		TextView addressView;
		TextView distanceView;
		LinearLayout lableLayout;
		TextView timeLable;
		TextView preferentialLable;
	}
}
