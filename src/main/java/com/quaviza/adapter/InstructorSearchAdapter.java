/*
 * Adapts instructor entries to rows of the same layout as the instructor list, showing name, sex
 * icon, item name and grade badge. The area field in that layout is never looked up or written
 * here. Rows are recycled through a holder in the view tag, and each bind rewrites the fields it
 * uses.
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
 * 自定义教练查询适配器
 * 
 * 
 */
public class InstructorSearchAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so the rows follow the caller's list once the view is refreshed.
	 */
	private ArrayList<InstructorModel> instructorModels;
	
	public InstructorSearchAdapter(Context _context, ArrayList<InstructorModel> _instructorModels){
		context = _context;
		instructorModels = _instructorModels;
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
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Shares instructor_list_item with the instructor list adapter.
			convertView = LayoutInflater.from(context).inflate(R.layout.instructor_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.gradeImg = (ImageView) convertView.findViewById(R.id.instructor_grade);
			viewHolder.nameTv = (TextView) convertView.findViewById(R.id.instructor_name);
			viewHolder.itemTv = (TextView) convertView.findViewById(R.id.instructor_item);
			convertView.setTag(viewHolder);			
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		InstructorModel instructorModel = getItem(position);
		viewHolder.nameTv.setText(instructorModel.getName());
		Drawable sexDrawable;
		// Code 1 picks the male icon; any other value picks the other one.
		if(instructorModel.getSex() == 1){	//男
			sexDrawable = context.getResources().getDrawable(R.drawable.male);
		}else{
			sexDrawable = context.getResources().getDrawable(R.drawable.famale);
		}
		// Bounds must be set before setCompoundDrawables, or the icon has no size and is not
		// drawn.
		sexDrawable.setBounds(0, 0, sexDrawable.getMinimumWidth(), sexDrawable.getMinimumHeight());  
		viewHolder.nameTv.setCompoundDrawables(sexDrawable, null, null, null);
		viewHolder.itemTv.setText(instructorModel.getItemName());
		// Exact string match; a grade matching none of the four values gets grade_none.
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
	};

}
