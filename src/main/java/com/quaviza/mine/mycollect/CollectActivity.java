/*
 * Shows the user's favourite venues as a paged pull-to-refresh list loaded from the server.
 * onCreate builds the list and adapter, binds the views, then requests the first page. Pulling
 * down reloads page one and pulling up fetches pageIndex. Each reply is parsed into VenueModel
 * entries in venueModels, the list the adapter shows. Tapping a row opens the venue's detail
 * screen for a result, and a returned delete status removes that row using the position saved in
 * index.
 */
package com.quaviza.mine.mycollect;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.CollectAdapter;
import com.quaviza.model.VenueModel;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.venuedetail.VenueDetailActivity;
import com.quaviza.view.EmptyView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏
 * 
 *
 */
public class CollectActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

	private static final String TAG = "CollectActivity";
	
	private PullToRefreshListView mPullRefreshListView;
	private CollectAdapter collectAdapter;
	private ArrayList<VenueModel> venueModels;
	private EmptyView emptyView;
	/**
	 * Next page to request on pull-up. setCollectAdapter resets it to 1 on a pull-down reply and
	 * then increments it, so it is 2 after the first page.
	 */
	private int pageIndex = 1;
	/**
	 * Adapter position of the venue last opened, read back in onActivityResult to remove that row.
	 */
	private int index = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_collect_layout);
		setActionBarTitle(getString(R.string.my_favourite));
		// The list is created before the adapter because the adapter is built on this same
		// instance, and later clear and add calls reach the screen through notifyDataSetChanged.
		venueModels = new ArrayList<VenueModel>();
		collectAdapter = new CollectAdapter(this, venueModels);
		initView();
		// initView must run first: getCollect calls emptyView.loading, and emptyView is only
		// assigned in initView.
		getCollect(true, true);
	}

	private void initView() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.collect_listview);
		mPullRefreshListView.setAdapter(collectAdapter);
		// BOTH enables the pull-down callback (reload) and the pull-up callback (next page) below.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
				DateUtils.FORMAT_ABBREV_ALL);
		mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		mPullRefreshListView.setOnItemClickListener(this);
		mPullRefreshListView.setOnRefreshListener(this);
		
		emptyView = (EmptyView) findViewById(R.id.collect_empty_view);
		emptyView.bindView(mPullRefreshListView);
		// Gives the empty view this activity, the method name getCollect and the flags true, true,
		// the same arguments as the first load in onCreate.
		emptyView.buttonClick(this, "getCollect", true, true);
	}

	private void getCollect(Boolean isPullDown, Boolean shouldShowLoading){
		emptyView.loading(shouldShowLoading);
		JSONObject requestHeader = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject data = new JSONObject();
		try {
			// A pull-down always asks for page 1. A pull-up asks for pageIndex, for example 2
			// after the first successful page.
			data.put("PageIndex", isPullDown ? 1 : pageIndex);
			data.put("PageSize", 20);
			// The signature is computed over both header and data, so any field added to data must
			// be put in before this line.
			requestHeader.put("Sign", RequestHelper.getInstance(context).getSign(requestHeader, data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> map = RequestHelper.getInstance(context).getFormatParams(requestHeader, data);
		
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.GET_COLLECT, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "getCollect:" + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String code = jsonObject.getString("RetCode");
					if(Constants.RESPONSE_OK.equals(code)){
						emptyView.success();
						// A successful reply either replaces or appends rows, depending on
						// isPullDown.
						setCollectAdapter(isPullDown, jsonObject.getJSONArray("CollectLst"));
					}else if(Constants.RESPONSE_TOKEN_OVER.equals(code)){
						// On an expired token the same request is repeated only if relogin reports
						// success; otherwise nothing else is shown here.
						if(LoginUtils.relogin(CollectActivity.this)){
							getCollect(isPullDown, shouldShowLoading);
						}
					}else if(Constants.RESPONSE_NO_DATE.equals(code)) {
						// No data on a pull-down means the list is empty, so the rows are cleared
						// and the empty state shown. On a pull-up it only means there is no
						// further page, and the rows stay.
						if(isPullDown){
							venueModels.clear();
							collectAdapter.notifyDataSetChanged();
							emptyView.empty(R.string.collect_is_empty);
						}else{
							showMsg(getString(R.string.no_more_data));
						}
					}else{
						emptyView.error();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					emptyView.error();
				}finally{
					// Runs for every parsed outcome, including JSON errors, so the refresh
					// indicator is always stopped.
					mPullRefreshListView.onRefreshComplete();
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				emptyView.networkError();
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * A null array changes nothing, including pageIndex. A pull-down clears the rows and sets
	 * pageIndex to 1 before adding, so pageIndex ends at 2. A pull-up appends, so pageIndex 2
	 * becomes 3. An item missing any of the five keys throws JSONException to the caller, which
	 * shows the error state.
	 */
	private void setCollectAdapter(boolean isPullDown, JSONArray jsonArray) throws JSONException{
		JSONObject collectItem = null;
		if(jsonArray != null){
			if(isPullDown){
				venueModels.clear();
				pageIndex = 1;
			}
			for(int i = 0; i < jsonArray.length(); i++){
				collectItem = jsonArray.getJSONObject(i);
				VenueModel venueModel = new VenueModel();
				venueModel.setVenueId(collectItem.getString("VenueId"));
				venueModel.setImgUrl(collectItem.getString("ImgUrl"));
				venueModel.setVenueName(collectItem.getString("Name"));
				venueModel.setAddress(collectItem.getString("Address"));
				venueModel.setSourceImage(collectItem.getString("ScoreImg"));
				venueModels.add(venueModel);
			}
			collectAdapter.notifyDataSetChanged();
			pageIndex++;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getCollect(true, false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		getCollect(false, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
		Intent intent = new Intent();
		intent.setClass(CollectActivity.this, VenueDetailActivity.class);
		// The click position is one higher than the adapter index, so position i shows adapter
		// item i - 1.
		intent.putExtra("venue_id", ((VenueModel) collectAdapter.getItem(i - 1)).getVenueId());
		this.index = i - 1;
		// Request code 1 is the value onActivityResult checks for.
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1 && resultCode == RESULT_OK){
			String collectStatus = data.getStringExtra("collect_status");
			// Only a "delete" status removes the row at the saved index. If that was the last row,
			// the empty state appears.
			if(collectStatus != null && collectStatus.equals("delete")){
				venueModels.remove(this.index);
				collectAdapter.notifyDataSetChanged();
				if(collectAdapter.isEmpty()){
					emptyView.empty(R.string.collect_is_empty);
				}
			}
		}
	}
}
