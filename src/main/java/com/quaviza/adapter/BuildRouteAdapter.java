/*
 * Binds a list of BuildRouteModel entries to buildroute_list_item rows, each made of a name and a
 * check box. Views are inflated once and reused through a ViewHolder kept in the view's tag. Each
 * bind sets both the text and the checked state from the model, so the box follows the model
 * rather than whatever state a recycled row had before.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quaviza.model.BuildRouteModel;
import com.quaviza.sportsmanagementclient.R;

import java.util.List;

/**
 * Rows of reportable path parts; the check mark mirrors BuildRouteModel.isSelected(), which the
 * activity toggles on item click before notifying.
 */
public class BuildRouteAdapter extends BaseAdapter {
	private Context context;
	private List<BuildRouteModel> buildRouteModels;

	public BuildRouteAdapter(Context _context, List<BuildRouteModel> _buildRouteModels) {
		context = _context;
		buildRouteModels = _buildRouteModels;
	}

	@Override
	public int getCount() {
		return buildRouteModels.size();
	}

	@Override
	public BuildRouteModel getItem(int position) {
		return buildRouteModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.buildroute_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.nameTv = (TextView) convertView.findViewById(R.id.buildroute_name);
			viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.buildroute_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		BuildRouteModel model = getItem(position);
		viewHolder.nameTv.setText(model.getName());
		// The check box is only written here and never read back, so a selection change must be
		// made on the model and followed by a data-change notification before it shows.
		viewHolder.checkBox.setChecked(model.isSelected());
		return convertView;
	}

	static class ViewHolder {
		TextView nameTv;
		CheckBox checkBox;
	}

}
