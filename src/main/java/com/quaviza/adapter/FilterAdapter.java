/*
 * Adapts a list of filter entries to rows showing the entry name and, for entries with children,
 * an indicator image. An adapter built with isFather true also highlights the row at selectedPos,
 * which callers move through setSelectedPosition. Other adapters leave row colors as the layout
 * sets them. The backing list can be emptied in place or swapped for another.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.model.FilterModel;
import com.quaviza.sportsmanagementclient.R;

import java.util.ArrayList;

/**
 * 
 * 顶部filter适配器   
 *
 */
public class FilterAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FilterModel> filterModels;
	private boolean isFather;
	/**
	 * -1 means no row is highlighted, since no position equals it.
	 */
	private int selectedPos = -1; 

	
	public FilterAdapter(Context _context, ArrayList<FilterModel> _filterModels, boolean _isFather) {
		context = _context;
		filterModels = _filterModels;
		isFather = _isFather;
	}
	
	public void setSelectedPosition(int position) {  
        selectedPos = position;  
        // Invalidating makes the list rebind its rows, so the highlight moves to the new position.
        notifyDataSetInvalidated(); 
    } 
	
	@Override
	public int getCount() {
		return filterModels.size();
	}

	@Override
	public Object getItem(int position) {
		return filterModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear(){
		// Empties the shared list in place, so the caller's list is emptied too. No notify call is
		// made here.
		filterModels.clear();
	}
	
	public void setFilterModels(ArrayList<FilterModel> _filterModels){
		// Swaps the backing list without notifying, so callers refresh the view themselves.
		filterModels = _filterModels;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.filter_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.titleTv = (TextView) convertView.findViewById(R.id.item_text);
			viewHolder.indicatorImg = (ImageView) convertView.findViewById(R.id.item_indicator);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final FilterModel filterModel= filterModels.get(position);
		if(filterModel.isHasChild()){
			viewHolder.indicatorImg.setVisibility(View.VISIBLE);
		} else {
			viewHolder.indicatorImg.setVisibility(View.GONE);
		}
		
		viewHolder.titleTv.setText(filterModel.getFilterName());
		
		// The text size is set to 13sp on every bind.
		viewHolder.titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		// Each branch sets both background and text color, so a recycled row never keeps the
		// highlight of the position it showed before.
		if(isFather){
			if(selectedPos==position){
				convertView.setBackgroundColor(Color.parseColor("#f2f2f2"));
				viewHolder.titleTv.setTextColor(Color.parseColor("#ff6633"));
			}else{
				convertView.setBackgroundColor(Color.parseColor("#ffffff"));
				viewHolder.titleTv.setTextColor(Color.parseColor("#666666"));
			}
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView titleTv;
		ImageView indicatorImg;

	};

}
