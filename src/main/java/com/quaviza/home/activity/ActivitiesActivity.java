/*
 * Shows a paged list of activities fetched by a signed POST request, refreshable by pulling down
 * (reload from the first page) or pulling up (fetch the next page). onCreate builds the shared
 * list and adapter, wires the views, then starts the first load with the loading state shown. Both
 * pull callbacks and the empty-view retry button go through getActivityList, whose asynchronous
 * callbacks change activityModels and page and always end the refresh animation. Tapping a row
 * opens PageActionsActivity for that activity's id.
 */
package com.quaviza.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.ActivityAdapter;
import com.quaviza.model.ActivityModel;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.view.EmptyView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesActivity extends BaseActivity implements AdapterView.OnItemClickListener,
PullToRefreshBase.OnRefreshListener2<ListView>{
	
	private static final String TAG = "ActivitiesActivity";
	private PullToRefreshListView refreshListView;
	/**
	 * Backing list handed to the adapter by reference and changed in place, so
	 * notifyDataSetChanged is enough to show new rows.
	 */
	private ArrayList<ActivityModel> activityModels;
	private ActivityAdapter activityAdapter;
	private EmptyView emptyView;
	/**
	 * Page to request on the next pull-up; after each successful load it points one past the last
	 * page loaded.
	 */
	private int page = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activities_layout);
		setActionBarTitle(getString(R.string.activity));
		
		activityModels = new ArrayList<ActivityModel>();
		// The adapter must exist before initView, which attaches it to the list.
		activityAdapter = new ActivityAdapter(this, activityModels);
		
		initView();
		getActivityList(true, true);
	}

	private void initView()
	{
		
		refreshListView = (PullToRefreshListView) findViewById(R.id.activity_list);
		refreshListView.setAdapter(activityAdapter);
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), 
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		refreshListView.setOnItemClickListener(this);
		refreshListView.setOnRefreshListener(this);
		emptyView = (EmptyView) findViewById(R.id.activity_empty_view);
		emptyView.bindView(refreshListView);
		// retry button calls getActivityList by name
		emptyView.buttonClick(this, "getActivityList", true, true);
	}
	
	/**
	 * An empty array gives an empty list; any element that is not a JSON object throws and aborts
	 * the whole parse.
	 */
	private List<ActivityModel> parseJson(JSONArray jsonArray) throws JSONException
	{
		List<ActivityModel> list = new ArrayList<ActivityModel>();
		for(int i = 0; i < jsonArray.length(); i++)
		{
			ActivityModel activityModel = new ActivityModel(jsonArray.getJSONObject(i));
			list.add(activityModel);
		}
		
		return list;
	}
	
	/**
	 * 获取活动列表
	 */
	private void getActivityList(final Boolean isPullDown, Boolean shouldShowloading)
	{
		// shouldShowloading only decides whether the empty view enters its loading state; pull
		// gestures pass false.
		emptyView.loading(shouldShowloading);
		
		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		
		try {
			// Pull-down always asks for page 1. Example: after the first load page is 2, a pull-up
			// sends 2 and on success page becomes 3.
			body.put("PageIndex", isPullDown ? 1 : page);
			body.put("PageSize", "10");
			// The signature covers the finished header and body, so it must be computed after
			// every body field is put.
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> params = RequestHelper.getInstance(context)
				.getFormatParams(header, body);
		
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.SEARCH_ACTIVITY, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jObject = new JSONObject(response);
					Logger.d(TAG, "getActivityList:" + response);
					String retCode = jObject.getString("RetCode");
					// "00000" is handled as success with data, "00011" as no data, and any other
					// code as an error.
					if(Constants.RESPONSE_OK.equals(retCode))
					{
						emptyView.success();
						// Only a pull-down replaces the list; page is reset to 1 here so the
						// increment below leaves it at 2.
						if(isPullDown)
						{
							activityModels.clear();
							page = 1;
						}
						
						activityModels.addAll(parseJson(jObject.getJSONArray("ActivityLst")));
						activityAdapter.notifyDataSetChanged();
						
						// Advanced only on success, so a failed or empty pull-up asks for the same
						// page again next time.
						page++;
					}
					else if(Constants.RESPONSE_NO_DATE.equals(retCode))
					{
						// With no data, a pull-down empties the list and shows the empty state,
						// while a pull-up keeps the loaded rows and only shows a message.
						if(isPullDown)
						{
							activityModels.clear();
							activityAdapter.notifyDataSetChanged();
							emptyView.empty(R.string.activity_is_empty);	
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
					// Runs even when parsing throws, so the refresh header never stays spinning.
					refreshListView.onRefreshComplete();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure leaves the already loaded rows in the list.
				emptyView.networkError();
				refreshListView.onRefreshComplete();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(this, PageActionsActivity.class);
		intent.putExtra("pageId", PageActionsActivity.VIEWACTIVITY);
		// the pull-to-refresh header takes position 0
		intent.putExtra("activityid", activityAdapter.getItem(position - 1).getActivityId());
		startActivity(intent);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Passing false keeps the empty view out of its loading state during a pull gesture.
		getActivityList(true, false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		getActivityList(false, false);
	}

}
