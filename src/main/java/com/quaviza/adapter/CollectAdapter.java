/*
 * Binds a list of saved venues to list rows showing name, address, two network-loaded images and a
 * booking button. Rows are inflated once and then recycled through a holder kept in the view tag.
 * Each bind points the button at that row's venue, and a press opens the booking screen for it.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.model.VenueModel;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.venuedetail.VenueBookActivity;

import java.util.ArrayList;

/**
 * 
 * 场馆收藏适配器
 *
 */
public class CollectAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied: its size is the row count and its order is the row order.
	 */
	private ArrayList<VenueModel> venueModels;
	
	public CollectAdapter(Context _context, ArrayList<VenueModel> _venueModels){
		context = _context;
		venueModels = _venueModels;
	}

	@Override
	public int getCount() {
		return venueModels.size();
	}

	@Override
	public Object getItem(int position) {
		return venueModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.collect_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.venueImage = (ImageView) convertView.findViewById(R.id.venue_image);
			viewHolder.name = (TextView) convertView.findViewById(R.id.venue_name);
			viewHolder.sourceImage = (ImageView) convertView.findViewById(R.id.source_image);
			viewHolder.address = (TextView) convertView.findViewById(R.id.address);
			viewHolder.bookNow = (Button) convertView.findViewById(R.id.book_now);
			// The tag carries the holder to later calls that receive this view as convertView,
			// which skips the findViewById lookups.
			convertView.setTag(viewHolder);			
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Declared final so the click listener below can capture this row's venue.
		final VenueModel venueModel = (VenueModel) getItem(position);
		viewHolder.name.setText(venueModel.getVenueName());
		// Each image call gets the URL, the target view and a drawable id for a placeholder.
		NetworkUtils.getInstance(context).getImage(venueModel.getImgUrl(), viewHolder.venueImage, R.drawable.image_loading);
		NetworkUtils.getInstance(context).getImage(venueModel.getSourceImage(), viewHolder.sourceImage, R.drawable.source_image_default);
		viewHolder.address.setText(venueModel.getAddress());
		// A new listener is set on every bind, which replaces the listener left from the venue a
		// recycled row showed before.
		viewHolder.bookNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent bookIntent = new Intent();
				bookIntent.setClass(context, VenueBookActivity.class);
				// The booking screen receives the venue's id and name under these two extra keys.
				bookIntent.putExtra("book_venue_id", venueModel.getVenueId());
				bookIntent.putExtra("book_venue_name", venueModel.getVenueName());
				context.startActivity(bookIntent);
			}
		});
		return convertView;
	}
	
	static class ViewHolder {
		ImageView venueImage;
		TextView name;
		ImageView sourceImage;
		TextView address;
		Button bookNow;
	};

}
