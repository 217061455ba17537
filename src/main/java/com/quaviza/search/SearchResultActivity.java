/*
 * Shows a pull-to-refresh list of venues from a search service, filtered by area, item code and
 * sort order. The three filter lists come from JSON arrays in shared preferences and appear as
 * columns of a drop-down menu. onCreate builds the adapter, initView wires up the list and the
 * menu, and then search sends a signed POST request. Its listener either replaces the rows (first
 * page) or appends them (next page), and page tracks which page to ask for next. Picking a filter
 * stores the chosen value and reloads from page one.
 */
package com.quaviza.search;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.VenueAdapter;
import com.quaviza.model.FilterModel;
import com.quaviza.model.VenueModel;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;
import com.quaviza.venuedetail.VenueDetailActivity;
import com.quaviza.view.DropMultipleMenu;
import com.quaviza.view.SingleListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	private DropMultipleMenu dropMultipleMenu;
	private SingleListView areaSelectView;
	private SingleListView runItemSelectView;
	private SingleListView sortSelectView;
	private PullToRefreshListView refreshListView;
	private VenueAdapter adapter;
	private ArrayList<VenueModel> venueModels;
	private final String TAG = "SearchResultActivity";
	/**
	 * Never reassigned, so passing it asks for a fresh first page and passing its negation asks
	 * for the next page.
	 */
	private boolean isPullDown = true;
	/**
	 * Next page index for pull-up loads; a successful first-page load resets it to 1 and then
	 * increments it, leaving 2.
	 */
	private int page = 1;

	/**
	 * The order of this list sets each menu column index: 0 area, 1 item, 2 sort; getPositon and
	 * the setTitle calls rely on it.
	 */
	private ArrayList<View> viewArray = new ArrayList<View>();

	private ArrayList<FilterModel> areaModels = new ArrayList<FilterModel>();
	private ArrayList<FilterModel> runItemModels = new ArrayList<FilterModel>();
	private ArrayList<FilterModel> sortModels = new ArrayList<FilterModel>();

	/**
	 * These filter values go into each request; they keep these defaults until the user picks an
	 * entry.
	 */
	private String areaId = "";
	private String itemId = "";
	private String sort = "1001";
	/**
	 * Null when the intent has no search key extra; this decides the title, the label header row
	 * and the header count used in onItemClick.
	 */
	private String mSearchKey = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		mSearchKey = getIntent().getStringExtra("search_key");
		if (mSearchKey == null) {
			setActionBarTitle("场馆查询");
		} else {
			setActionBarTitle(getString(R.string.search_result));
		}
		venueModels = new ArrayList<VenueModel>();
		adapter = new VenueAdapter(this, venueModels);
		initView();

		// Initial load of the first page using the default filters.
		search(isPullDown);
	}

	private void initView() {
		dropMultipleMenu = (DropMultipleMenu) findViewById(R.id.search_list_dropmenu);
		try {
			initDropMultipleMenu();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		refreshListView = (PullToRefreshListView) findViewById(R.id.search_result_list);
		// BOTH enables the pull-down and the pull-up callbacks, so both refresh and paging are
		// possible.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		if (mSearchKey != null) {
			View lableView = LayoutInflater.from(this).inflate(
					R.layout.search_lable, null);
			refreshListView.getRefreshableView().addHeaderView(lableView);
			TextView tv = (TextView) lableView
					.findViewById(R.id.search_lable_tv);
			tv.setText("当前搜索:" + mSearchKey);
		}
		// Computed once here from the current time, so the label is not updated by later loads.
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		refreshListView.setAdapter(adapter);
		// 设置EmptyView
		View view = LayoutInflater.from(this).inflate(
				R.layout.venue_empty_view, null);
		refreshListView.getRefreshableView().setEmptyView(view);
		refreshListView.setOnRefreshListener(this);
		refreshListView.setOnItemClickListener(this);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		search(isPullDown);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		search(!isPullDown);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Click positions count header rows ahead of the venues: one without a search key, two
		// with the label header, so position 2 with a key maps to venue 0.
		int headerCount = mSearchKey == null ? 1 : 2;
		// Clicks on header rows start nothing.
		if (position >= headerCount) {
			Intent intent = new Intent();
			intent.setClass(this, VenueDetailActivity.class);
			intent.putExtra("venue_id",
					adapter.getItem(position - headerCount).getVenueId());
			startActivity(intent);
		}
	}

	private List<VenueModel> parseJson(JSONArray jsonArray)
			throws JSONException {
		List<VenueModel> list = new ArrayList<VenueModel>();
		for (int i = 0; i < jsonArray.length(); i++) {
			VenueModel venueModel = new VenueModel();
			venueModel.setVenueModel(jsonArray.getJSONObject(i));
			list.add(venueModel);
		}
		return list;
	}

	/**
	 * Shows a progress dialog, builds the head and body JSON, signs them and posts the form
	 * parameters; both listeners dismiss the dialog and end the refresh animation.
	 */
	private void search(final boolean isPullDown) {
		final Dialog dialog = GetDialog("");
		dialog.show();
		JSONObject jsonObjectHead = RequestHelper.getInstance(context)
				.buildRequestHeader();
		JSONObject jsonObjectBody = new JSONObject();
		try {
			jsonObjectBody.put("RequestType", "0");
			jsonObjectBody.put("AreaId", areaId);
			jsonObjectBody.put("ItemId", itemId);
			jsonObjectBody.put("Mode", -1);
			jsonObjectBody.put("Type", -1);
			jsonObjectBody.put("SearchKey", mSearchKey);
			jsonObjectBody.put("Lat", SharedUtils.getData(this, SharedUtils.Lat, ""));
			jsonObjectBody.put("Lng", SharedUtils.getData(this, SharedUtils.Lon, ""));
			jsonObjectBody.put("Distance", "");
			jsonObjectBody.put("Sort", sort);
			// Example: after the first load page is 2, so a pull-up asks for page 2, and success
			// then makes it 3.
			jsonObjectBody.put("PageIndex", isPullDown ? 1 : page);
			jsonObjectBody.put("PageSize", "20");
			// The signature covers the completed body, so every body field has to be put before
			// this call.
			String sign = RequestHelper.getInstance(context).getSign(
					jsonObjectHead, jsonObjectBody);
			jsonObjectHead.put("Sign", sign);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(context)
				.getFormatParams(jsonObjectHead, jsonObjectBody);
		NetworkUtils.getInstance(context).getStringForPost(
				NetworkUtils.SEARCH_ALL_VENUE_URL,
				params, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							Log.d(TAG, "search:" + response);
							String retCode = jsonObject.getString("RetCode");
							refreshListView.onRefreshComplete();
							if (Constants.RESPONSE_OK.equals(retCode)) {
								// A first-page response replaces the rows instead of appending
								// them to the old ones.
								if (isPullDown) {
									venueModels.clear();
									page = 1;
								}
								venueModels.addAll(parseJson(jsonObject
										.getJSONArray("VenueLst")));
								adapter.notifyDataSetChanged();
								page++;
							} else if (Constants.RESPONSE_NO_DATE.equals(retCode)) {
								if (isPullDown) {
									venueModels.clear();
									adapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							refreshListView.onRefreshComplete();
							dialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showNetError(error);
						refreshListView.onRefreshComplete();
						dialog.dismiss();
					}
				});
	}

	/**
	 * Returns without building the menu if any of the three stored arrays is missing; initView
	 * catches any JSONException thrown here.
	 */
	private void initDropMultipleMenu() throws JSONException {
		JSONArray areaJsonArray = SharedUtils.getJsonArray(this, SharedUtils.AreaLstKey);
		JSONArray runItemJsonArray = SharedUtils.getJsonArray(this, SharedUtils.RunItemLstKey);
		JSONArray sortJsonArray = SharedUtils.getJsonArray(this, SharedUtils.SortLstKey);
		if (areaJsonArray == null || runItemJsonArray == null || sortJsonArray == null) {
			return;
		}
		// Each area entry becomes a flat, childless option whose name is shown and whose id is the
		// value sent as AreaId.
		for (int i = 0; i < areaJsonArray.length(); i++) {
			FilterModel areaModel = new FilterModel();
			JSONObject areainfo = areaJsonArray.getJSONObject(i);
			areaModel.setFilterName(areainfo.getString("AreaName"));
			areaModel.setFilterValue(areainfo.getString("AreaId"));
			areaModel.setHasChild(false);
			areaModels.add(areaModel);
		}
		for (int i = 0; i < runItemJsonArray.length(); i++) {
			FilterModel runItemModel = new FilterModel();
			JSONObject runitem = runItemJsonArray.getJSONObject(i);
			runItemModel.setFilterName(runitem.getString("Name"));
			runItemModel.setFilterValue(runitem.getString("Code"));
			runItemModel.setHasChild(false);
			runItemModels.add(runItemModel);
		}
		for (int i = 0; i < sortJsonArray.length(); i++) {
			FilterModel sortModel = new FilterModel();
			JSONObject sortinfo = sortJsonArray.getJSONObject(i);
			sortModel.setFilterName(sortinfo.getString("Name"));
			sortModel.setFilterValue(sortinfo.getString("Code"));
			sortModel.setHasChild(false);
			sortModels.add(sortModel);
		}
		// Each SingleListView shows one model list; adding them in this order makes them columns
		// 0, 1 and 2.
		areaSelectView = new SingleListView(this, areaModels);
		runItemSelectView = new SingleListView(this, runItemModels);
		sortSelectView = new SingleListView(this, sortModels);
		viewArray.add(areaSelectView);
		viewArray.add(runItemSelectView);
		viewArray.add(sortSelectView);
		dropMultipleMenu.setValue(viewArray);
		// The starting titles come from the first element of each array; an empty array makes
		// getJSONObject(0) throw, and the select listeners below are then never set.
		dropMultipleMenu
				.setTitle(areaJsonArray.getJSONObject(0).getString("AreaName"),
						0);
		dropMultipleMenu.setTitle(runItemJsonArray.getJSONObject(0).getString(
				"Name"), 1);
		dropMultipleMenu.setTitle(sortJsonArray.getJSONObject(0)
				.getString("Name"), 2);

		// A selection closes the menu, updates the column title, stores the value and reloads from
		// page one.
		areaSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
			@Override
			public void getValue(String name, String value) {
				onRefresh(areaSelectView, name, value);
				// Set before search so the new request body carries the chosen area.
				areaId = value;
				search(isPullDown);
			}

		});
		runItemSelectView
				.setOnSelectListener(new SingleListView.OnSelectListener() {
					@Override
					public void getValue(String name, String value) {
						onRefresh(runItemSelectView, name, value);
						itemId = value;
						search(isPullDown);
					}

				});
		sortSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
			@Override
			public void getValue(String name, String value) {
				onRefresh(sortSelectView, name, value);
				sort = value;
				search(isPullDown);
			}

		});
	}

	/**
	 * Closes the open menu, finds the column of the view that fired and retitles it only when the
	 * name differs.
	 */
	private void onRefresh(View view, String name, String value) {
		dropMultipleMenu.onPressBack();
		int position = getPositon(view);
		// A position of -1 means the view is not in viewArray, so no title is touched.
		if (position >= 0 && !dropMultipleMenu.getTitle(position).equals(name)) {
			dropMultipleMenu.setTitle(name, position);
		}
	}

	/**
	 * Matches by reference, not equals, and returns -1 when no column holds the view.
	 */
	private int getPositon(View tView) {
		for (int i = 0; i < viewArray.size(); i++) {
			if (viewArray.get(i) == tView) {
				return i;
			}
		}
		return -1;
	}
}
