/*
 * Lists guide stations for a chosen area, paged and refreshable by pulling down (reload from page
 * 1) or up (next page). Areas come from a cached JSON array under "arealstkey", turned into a
 * two-level FilterModel tree shown in a MultipleListView inside a full-screen PopupWindow opened
 * from the action bar. onCreate builds that popup before taking the first area as the default
 * areaId and loading. Picking an area stores its value in areaId and reloads from page 1;
 * searchGuideStation serves the pull callbacks, the retry button and area selection, and its
 * callbacks change guideModels and page.
 */
package com.quaviza.home.guide;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.GuideAdapter;
import com.quaviza.model.FilterModel;
import com.quaviza.model.GuideModel;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;
import com.quaviza.view.EmptyView;
import com.quaviza.view.MultipleListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener{
	
	public static final String TAG = "GuideActivity";
	private PullToRefreshListView refreshListView;
	private ArrayList<GuideModel> guideModels;
	private GuideAdapter guideAdapter;
	private MultipleListView areaSelectView;
	private EmptyView emptyView;
	private int page = 1;
	/**
	 * Filled once by initAreaPopwindow; the entry at index 0 supplies the starting areaId.
	 */
	private ArrayList<FilterModel> areaModels = new ArrayList<FilterModel>();
	/**
	 * Sent as AreaId with every search; set in onCreate and replaced on each area selection.
	 */
	private String areaId;
	/**
	 * Created only when a cached area array exists.
	 */
	private PopupWindow popupWindow;
	/**
	 * Set in onCreateOptionsMenu so a selection can show the chosen area name as the menu title.
	 */
	private MenuItem areaMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_layout);
		setActionBarTitle(getString(R.string.guide));
		
		guideModels = new ArrayList<GuideModel>();
		guideAdapter = new GuideAdapter(this, guideModels);
		
		initView();
		try {
			// Must run before the next line reads areaModels, since it is what fills that list.
			initAreaPopwindow();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		areaId = areaModels.isEmpty() ? "" : areaModels.get(0).getFilterValue();
		searchGuideStation(true, true);
	}

	private void initView()
	{
		refreshListView = (PullToRefreshListView) findViewById(R.id.guide_list);
		refreshListView.setAdapter(guideAdapter);
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), 
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		refreshListView.setOnItemClickListener(this);
		refreshListView.setOnRefreshListener(this);
		emptyView = (EmptyView) findViewById(R.id.guide_empty_view);
		emptyView.bindView(refreshListView);
		// retry button calls searchGuideStation by name
		emptyView.buttonClick(this, "searchGuideStation", true, true);
	}
	
	/**
	 * An empty array gives an empty list; a non-object element throws and aborts the whole parse.
	 */
	private List<GuideModel> parseJson(JSONArray jsonArray) throws JSONException
	{
		List<GuideModel> list = new ArrayList<GuideModel>();
		for(int i = 0; i < jsonArray.length(); i++)
		{
			GuideModel guideModel = new GuideModel(jsonArray.getJSONObject(i));
			list.add(guideModel);
		}
		
		return list;
	}
	
	private void searchGuideStation(final Boolean isPullDown, Boolean shouldShowLoading)
	{
		// shouldShowLoading only decides whether the empty view enters its loading state; pull
		// gestures pass false.
		emptyView.loading(shouldShowLoading);
		
		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		
		try {
			// Filters by the currently selected area; Name is always sent empty.
			body.put("AreaId", areaId);
			body.put("Name", "");
			// Pull-down always asks for page 1, pull-up for page; with 20 rows per page, a second
			// successful pull-up after the first load asks for page 3.
			body.put("PageIndex", isPullDown ? 1 : page);
			body.put("PageSize", "20");
			// The signature covers the finished header and body, so it must come after every body
			// field.
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> params = RequestHelper.getInstance(context)
				.getFormatParams(header, body);
		
		NetworkUtils.getInstance(context).getStringForPost(
				NetworkUtils.SEATCH_GUIDE_STATION, 
				params, 
				new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jObject = new JSONObject(response);
							Log.d(TAG, "searchGuideStation:" + response);
							String retCode = jObject.getString("RetCode");
							// "00000" is handled as success with data, "00011" as no data, and any
							// other code as an error.
							if(Constants.RESPONSE_OK.equals(retCode))
							{
								emptyView.success();
								// Only a pull-down replaces the list; page is reset so the
								// increment below leaves it at 2.
								if(isPullDown)
								{
									guideModels.clear();
									page = 1;
								}
								
								guideModels.addAll(parseJson(jObject.getJSONArray("Lst")));
								guideAdapter.notifyDataSetChanged();
								// Advanced only on success, so a failed or empty pull-up asks for
								// the same page again.
								page++;
							}
							else if(Constants.RESPONSE_NO_DATE.equals(retCode))
							{
								// With no data, a pull-down empties the list and shows the empty
								// state, while a pull-up keeps loaded rows and only shows a
								// message.
								if(isPullDown)
								{
									guideModels.clear();
									guideAdapter.notifyDataSetChanged();
									emptyView.empty(R.string.guide_is_empty);
								}
								else
								{
									showMsg(getString(R.string.no_more_data));
								}
							}
							else
							{
								emptyView.error();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							emptyView.error();
						}
						finally
						{
							// Runs even when parsing throws, so the refresh header never stays
							// spinning.
							refreshListView.onRefreshComplete();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure leaves the already loaded rows in place.
						emptyView.networkError();
						refreshListView.onRefreshComplete();
					}
	  });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.area_setting, menu);
		areaMenuItem = menu.findItem(R.id.action_area);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_area:
			// Returning true marks the menu event as handled.
			showPopupWindow();
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		searchGuideStation(true, false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		searchGuideStation(false, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(this, PageActionsActivity.class);
		intent.putExtra("pageId", PageActionsActivity.ViewGuideStation);
		// the pull-to-refresh header takes position 0
		intent.putExtra("areaid", guideAdapter.getItem(position - 1).getAreaId());
		// The same header offset applies to the name lookup.
		intent.putExtra("name", guideAdapter.getItem(position - 1).getName());
		startActivity(intent);
	}
	
	public void initAreaPopwindow() throws JSONException
	{
		// Null when nothing is cached; then no area tree, selection view or popup is built.
		JSONArray areaJsonArray = SharedUtils.getJsonArray(this, SharedUtils.AreaLstKey);
		
		if(areaJsonArray != null)
		{
			for(int i = 0; i < areaJsonArray.length(); i++)
			{
				FilterModel areaModel = new FilterModel();
				JSONObject area = areaJsonArray.getJSONObject(i);
				// Each top-level entry shows AreaName and carries AreaId as its value.
				areaModel.setFilterName(area.getString("AreaName"));
				areaModel.setFilterValue(area.getString("AreaId"));
				
				JSONArray lst = areaJsonArray.getJSONObject(i).getJSONArray("Lst");
				// hasChild records whether the entry has sub-areas in its "Lst" array.
				if(lst.length() != 0)
				{
					areaModel.setHasChild(true);
				}
				else
				{
					areaModel.setHasChild(false);
				}
				
				ArrayList<FilterModel> subAreaModels = new ArrayList<FilterModel>();
				// Sub-areas are built as leaves with hasChild false, so the tree is at most two
				// levels deep.
				for(int j = 0; j < lst.length(); j++)
				{
					FilterModel subAreaModel = new FilterModel();
					subAreaModel.setFilterName(lst.getJSONObject(j).getString("AreaName"));
					subAreaModel.setFilterValue(lst.getJSONObject(j).getString("AreaId"));
					subAreaModel.setHasChild(false);
					subAreaModels.add(subAreaModel);
				}
				areaModel.setFilterModels(subAreaModels);
				areaModels.add(areaModel);
			}
			
			areaSelectView = new MultipleListView(this, areaModels);
			areaSelectView.setOnSelectListener(new MultipleListView.OnSelectListener() {
				
				@Override
				public void getValue(String showName,String filterName) {
					if(popupWindow != null && popupWindow.isShowing())
					{
						popupWindow.dismiss();
						areaMenuItem.setTitle(showName);
					}
					areaId = filterName;
					searchGuideStation(true, true);
				}
			});
			// The wrapper fills the popup so its translucent background covers the screen outside
			// the list, and its click listener can dismiss the popup.
			RelativeLayout rl = new RelativeLayout(this);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rl.addView(areaSelectView, layoutParams);
			// tapping the dimmed area outside the list closes the popup
			rl.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(popupWindow != null && popupWindow.isShowing())
					{
						popupWindow.dismiss();
					}
				}
			});
			rl.setBackgroundColor(Color.parseColor("#b0000000"));
			popupWindow = new PopupWindow(rl,
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			// Focus, outside touch and a non-null background drawable together let touches outside
			// and the back key dismiss the popup.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
	}
	
	private void showPopupWindow() {
		// The top of the visible display frame gives the status bar height.
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBahHeight = frame.top;
		int actionBarHeight = getActionBar().getHeight();
		// The freshly inflated layout serves only as the anchor view for showAsDropDown.
		View activityView = getLayoutInflater().inflate(R.layout.activity_guide_layout, null, false);
		// show below the status bar and action bar
		if (popupWindow != null) {
			popupWindow.showAsDropDown(activityView, 0, statusBahHeight + actionBarHeight);
		}
	}

}
