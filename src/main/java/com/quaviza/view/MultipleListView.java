/*
 * Two side-by-side lists for a two-level filter: the left list shows top-level FilterModel entries
 * and the right list shows the children of the selected entry. Clicking a top-level entry marks it
 * selected and swaps the child list's data; an entry without children is reported straight to the
 * OnSelectListener, while child entries are reported when clicked. Only the two-argument
 * constructor builds the views; the one-argument form leaves both lists null.
 */
package com.quaviza.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quaviza.adapter.FilterAdapter;
import com.quaviza.model.FilterModel;
import com.quaviza.sportsmanagementclient.R;

import java.util.ArrayList;

public class MultipleListView extends LinearLayout implements ViewBaseAction {
	private ListView mFatherListView;
	private ListView mChildListView;
	private FilterAdapter childAdapter;
	private FilterAdapter fatherAdapter;

	private Context mContext;

	private ArrayList<FilterModel> mFilterModels;

	private OnSelectListener mOnSelectListener;

	public MultipleListView(Context context) {
		super(context);
		mContext = context;
	}

	public MultipleListView(Context context, ArrayList<FilterModel> filterModels) {
		super(context);
		mContext = context;
		init(context, filterModels);
	}

	/**
	 * filterModels must be non-empty, since the child adapter starts from the first entry's
	 * children; the father adapter marks position 0 selected so both lists agree at start.
	 */
	private void init(Context context, ArrayList<FilterModel> filterModels) {
		this.mFilterModels = filterModels;
		this.mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.multiple_listview_layout, this, true);
		mFatherListView = (ListView) findViewById(R.id.father_list);
		mChildListView = (ListView) findViewById(R.id.child_list);
		this.setBackgroundResource(R.color.white);

		// 全部分类父类listview
		fatherAdapter = new FilterAdapter(context, filterModels, true);
		fatherAdapter.setSelectedPosition(0);
		mFatherListView.setAdapter(fatherAdapter);

		// This listener reads childAdapter, which is assigned further down; that works because
		// clicks can only arrive after init has finished.
		mFatherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				fatherAdapter.setSelectedPosition(position);
				FilterModel fatherModel = (FilterModel) fatherAdapter
						.getItem(position);
				if (fatherModel.isHasChild()) {
					childAdapter.setFilterModels(fatherModel.getFilterModels());
				} else {
					// The child list gets this entry's children in both branches; only an entry
					// without children is also reported to the listener.
					childAdapter.setFilterModels(fatherModel.getFilterModels());
					if (mOnSelectListener != null) {
						mOnSelectListener.getValue(fatherModel.getFilterName(),
								fatherModel.getFilterValue());
					}
				}
				childAdapter.notifyDataSetChanged();
			}
		});

		// 全部分类子类listview
		childAdapter = new FilterAdapter(context,
				mFilterModels.get(0).getFilterModels(), false);
		mChildListView.setAdapter(childAdapter);
		mChildListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FilterModel childModel = (FilterModel) childAdapter
						.getItem(position);
				String filterName = childModel.getFilterName();
				String filterValue = childModel.getFilterValue();
				if (mOnSelectListener != null) {
					// When the child's name is the fixed all-items literal and its value matches
					// one of three codes, the reported name becomes the literal tied to that code;
					// any other value keeps the original name. The value passed on is never
					// changed.
					if (filterName.equals("全部")) {
						if (filterValue.equals("001")) {
							filterName = "海曙区";
						} else if (filterValue.equals("002")) {
							filterName = "江东区";
						} else if (filterValue.equals("003")) {
							filterName = "江北区";
						}
					}
					mOnSelectListener.getValue(filterName, filterValue);
				}
			}
		});
		setDefaultSelect();
	}

	/**
	 * Scrolls both lists to the top; which entry the adapters mark selected does not change.
	 */
	public void setDefaultSelect() {
		mFatherListView.setSelection(0);
		mChildListView.setSelection(0);
	}

	public interface OnSelectListener {
		public void getValue(String filterName, String filterValue);
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}

	/**
	 * Both ViewBaseAction methods are empty here, so show and hide have no effect on this view.
	 */
	@Override
	public void hide() {

	}

	@Override
	public void show() {

	}
}
