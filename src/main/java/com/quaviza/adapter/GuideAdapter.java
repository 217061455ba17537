/*
 * Adapts guide entries to rows with a network-loaded picture, a name and four counts. The first
 * bind of a row inflates the layout and stores its view lookups in a holder in the tag. Each later
 * bind reuses the holder and writes every field from the model at that position.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.model.GuideModel;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;

import java.util.ArrayList;

public class GuideAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GuideModel> guideModels;


	public GuideAdapter(Context _context, ArrayList<GuideModel> _guideModels) {
		context = _context;
		guideModels = _guideModels;
	}

	@Override
	public int getCount() {
		return guideModels.size();
	}

	@Override
	public GuideModel getItem(int position) {
		return guideModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Both branches below assign it, so the null start value is never read.
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.guide_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.guideImg = (ImageView) convertView.findViewById(R.id.guide_img);
			viewHolder.guideNameTv = (TextView) convertView.findViewById(R.id.guide_name);
			viewHolder.morningNumTv = (TextView) convertView.findViewById(R.id.morning_num_tv);
			viewHolder.teamNumTv = (TextView) convertView.findViewById(R.id.team_num_tv);
			viewHolder.clubNumTv = (TextView) convertView.findViewById(R.id.club_num_tv);
			viewHolder.builderNumTv = (TextView) convertView.findViewById(R.id.builder_num_tv);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder =  (ViewHolder) convertView.getTag();
		}
		
		GuideModel guideModel = getItem(position);
		// The loading drawable id is passed as the placeholder for the picture.
		NetworkUtils.getInstance(context).getImage(guideModel.getImgUrl(), viewHolder.guideImg, R.drawable.image_loading);
		viewHolder.guideNameTv.setText(guideModel.getName());
		// Every field is written on each bind, so a recycled row keeps nothing from its previous
		// entry.
		viewHolder.teamNumTv.setText(guideModel.getTeamNum());
		viewHolder.morningNumTv.setText(guideModel.getMorningNum());
		viewHolder.clubNumTv.setText(guideModel.getClubNum());
		viewHolder.builderNumTv.setText(guideModel.getBuilderNum());
		
		return convertView;
	}

	static class ViewHolder {
		TextView builderNumTv, clubNumTv, morningNumTv, teamNumTv, guideNameTv;
		ImageView guideImg;
	};

}
