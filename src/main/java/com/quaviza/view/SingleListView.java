/*
 * A single scrolling list of FilterModel entries used as a one-level filter. Clicking an entry
 * marks it selected in the adapter and reports its name and value to the OnSelectListener. Only
 * the two-argument constructor inflates the layout, and the list height is capped at six rows when
 * there are more entries.
 */
package com.quaviza.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quaviza.adapter.FilterAdapter;
import com.quaviza.model.FilterModel;
import com.quaviza.sportsmanagementclient.R;

import java.util.ArrayList;

public class SingleListView extends RelativeLayout implements ViewBaseAction {
	private ListView mSingleListView;

	private ArrayList<FilterModel> mFilterModels;

	private FilterAdapter adapter;

	private OnSelectListener mOnSelectListener;

	public SingleListView(Context context) {
		super(context);
	}

	/**
	 * filterModels is used directly as the adapter data, so the list shown is this same list.
	 */
	public SingleListView(Context context, ArrayList<FilterModel> filterModels) {
		super(context);
		init(context, filterModels);
	}

	private void init(Context context, ArrayList<FilterModel> filterModels) {
		this.mFilterModels = filterModels;

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.single_listview_layout, this, true);
		this.setBackgroundResource(R.color.white);
		mSingleListView = (ListView) findViewById(R.id.single_listview);

		adapter = new FilterAdapter(context, mFilterModels, true);
		adapter.setSelectedPosition(0);
		mSingleListView.setAdapter(adapter);

		// The listener is called without a null check, so setOnSelectListener must be called
		// before any click. Name and value are read from mFilterModels by position, the same list
		// the adapter shows.
		mSingleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.setSelectedPosition(position);
				mOnSelectListener.getValue(
						mFilterModels.get(position).getFilterName(),
						mFilterModels.get(position).getFilterValue());
			}
		});

		// listview 高度设置
		if (adapter.getCount() > 6) {

			// Measures the first row with no size limit and sets the list height to six times
			// that, so six rows show and the rest scroll; with 48 px rows the list is 288 px.
			// Every row is taken to be as tall as the first, and six or fewer entries keep the XML
			// height.
			View listItem = adapter.getView(0, null, mSingleListView);
			listItem.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					listItem.getMeasuredHeight() * 6);
			mSingleListView.setLayoutParams(parms);
		}
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}

	/**
	 * show and hide are empty, so ViewBaseAction calls leave this view unchanged.
	 */
	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}

	public interface OnSelectListener {
		public void getValue(String filterName, String filterValue);
	}
}
