/*
 * Adapts instructor entries to list rows showing name, an area in parentheses, an item name, a sex
 * icon beside the name and a grade badge. Rows are recycled through a holder in the view tag. Each
 * bind rewrites every field, so no state carries over from the entry a recycled row showed before.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.model.InstructorModel;
import com.quaviza.sportsmanagementclient.R;

import java.util.ArrayList;

/**
 * 
 * 教练列表适配器
 *
 */
public class InstructorAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference; its order is the row order.
	 */
	private ArrayList<InstructorModel> instructorModels;

	public InstructorAdapter(Context context,
			ArrayList<InstructorModel> instructorModels) {
		this.context = context;
		this.instructorModels = instructorModels;
	}

	@Override
	public int getCount() {
		return instructorModels.size();
	}

	@Override
	public InstructorModel getItem(int position) {
		return instructorModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.instructor_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.gradeImg = (ImageView) convertView.findViewById(R.id.instructor_grade);
			viewHolder.areaName = (TextView) convertView.findViewById(R.id.instructor_areaname);
			viewHolder.nameTv = (TextView) convertView.findViewById(R.id.instructor_name);
			viewHolder.itemTv = (TextView) convertView.findViewById(R.id.instructor_item);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		InstructorModel instructorModel = getItem(position);
		viewHolder.nameTv.setText(instructorModel.getName());
		// An empty area name clears the text instead of showing bare parentheses; an area X shows
		// as (X).
		if(instructorModel.getAreaName().length()>0){
			viewHolder.areaName.setText("("+instructorModel.getAreaName()+")");
		}else{
			viewHolder.areaName.setText("");
		}
		
		Drawable sexDrawable;
		// Sex code 1 selects the male icon; every other value falls to the other icon.
		if (instructorModel.getSex() == 1) {
			sexDrawable = context.getResources().getDrawable(R.drawable.male);
		} else {
			sexDrawable = context.getResources().getDrawable(R.drawable.famale);
		}
		// setCompoundDrawables draws nothing until bounds are set, so the bounds are sized to the
		// drawable's minimum size.
		sexDrawable.setBounds(0, 0, sexDrawable.getMinimumWidth(), sexDrawable.getMinimumHeight()); 
		viewHolder.nameTv.setCompoundDrawables(sexDrawable, null, null, null);
		viewHolder.itemTv.setText(instructorModel.getItemName());
		// Grade is compared as a string: 1, 2, 3 and the literal 国家级 each get their own badge, and
		// any other value gets grade_none.
		if(instructorModel.getGrade().equals("1")){
			viewHolder.gradeImg.setBackgroundResource(R.drawable.grade01);
		}else if(instructorModel.getGrade().equals("2")){
			viewHolder.gradeImg.setBackgroundResource(R.drawable.grade02);
		}else if(instructorModel.getGrade().equals("3")){
			viewHolder.gradeImg.setBackgroundResource(R.drawable.grade03);		
		}else if(instructorModel.getGrade().equals("国家级")){
			viewHolder.gradeImg.setBackgroundResource(R.drawable.grade_country);
		} else {
			viewHolder.gradeImg.setBackgroundResource(R.drawable.grade_none);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView gradeImg;
		TextView nameTv;
		TextView itemTv;
		TextView areaName;
	}

}
