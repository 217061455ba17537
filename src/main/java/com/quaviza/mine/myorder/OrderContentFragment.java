/*
 * Lists the user's orders for one status as a paged pull-to-refresh list. The status code comes
 * from the constructor's orderIndex and is sent as Status with each page request. Replies are
 * parsed into OrderModel rows held in orderModels, which backs the adapter. Only the first view
 * creation binds the list and loads page one; after that, pull-down reloads page one and pull-up
 * requests pageIndex. Tapping an order with pay status 1 asks the server for its payment details
 * and opens the payment screen, and any other order opens its detail screen.
 */
package com.quaviza.mine.myorder;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.OrderAdapter;
import com.quaviza.model.OrderModel;
import com.quaviza.pay.OrderPayActivity;
import com.quaviza.sportsmanagementclient.BaseFragment;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.DialogUtils;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.view.EmptyView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单内容fragment
 * 
 *
 */
@SuppressLint("ValidFragment")
public class OrderContentFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>{

	private static final String TAG = "OrderContentFragment";
	
	private ArrayList<OrderModel> orderModels;
	private OrderAdapter orderAdapter;
	private PullToRefreshListView pullRefreshListView;
	private Context context;
	/**
	 * Next page for pull-up. setOrderAdapter sets it to 1 and then increments it on a pull-down
	 * reply, so it is 2 after the first page.
	 */
	private int pageIndex = 1;
	/**
	 * Sent as the Status filter. It stays 0 when the no-argument constructor is used.
	 */
	private int orderIndex;
	private EmptyView emptyView;
	/**
	 * Cleared in onResume, so later onCreateView calls skip binding and the initial load.
	 */
	private boolean isFirst = true;
	
	public OrderContentFragment(){
		
	}
	
	public OrderContentFragment(int orderIndex, boolean isRoot) {
		super(isRoot);
		this.orderIndex = orderIndex;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orderModels = new ArrayList<OrderModel>();
		orderAdapter = new OrderAdapter(getActivity(), orderModels);
		// Kept for the relogin call in getOrderLst's response handler.
		context = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setActionBarTitle("返回", "我的订单");
		View view = initView(inflater, container, R.layout.fragment_myorder_layout);
		// Only before the first onResume does this bind the list and request page 1 with the
		// loading view shown.
		if(isFirst){
			initView(view);
			getOrderLst(true, true);
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isFirst = false;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		getOrderLst(true, false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		getOrderLst(false, false);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are one higher than adapter indices, so position 1 selects the first order.
		OrderModel orderModel = orderAdapter.getItem(position - 1);
		
		// Pay status 1 goes to payment. Other statuses open the details, with the refund menu flag
		// true only when the status text equals the literal shown.
		if(orderModel.getPayStatus() == 1){
			goToPay(orderModel.getOrderNum());
		}else{
			Intent intent = new Intent();
			intent.setClass(getActivity(), OrderDetailsActivity.class);
			intent.putExtra("order_num", orderModel.getOrderNum());
			intent.putExtra("show_refound_menu", orderModel.getStatusTxt().equals("待验证"));
			startActivity(intent);
		}
	}

	private void initView(View view) {
		if(view != null){
			pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.order_listview);
			String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
					DateUtils.FORMAT_ABBREV_ALL);
			pullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			pullRefreshListView.setAdapter(orderAdapter);
			pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			pullRefreshListView.setOnRefreshListener(this);
			pullRefreshListView.setOnItemClickListener(this); 
			
			emptyView = (EmptyView) view.findViewById(R.id.order_empty_view);
			emptyView.bindView(pullRefreshListView);
			// Gives the empty view this fragment, the method name getOrderLst and the flags true,
			// true, matching the initial load call.
			emptyView.buttonClick(this, "getOrderLst", true, true);
		}
	}
	
	/**
	 * A null array leaves the rows and pageIndex unchanged. A pull-down clears the rows and resets
	 * pageIndex to 1 before appending, so it ends at 2. A pull-up appends, so 2 becomes 3. Each
	 * item is parsed by the OrderModel constructor, and a JSONException it throws reaches the
	 * caller's error branch.
	 */
	private void setOrderAdapter(boolean isPullDown, JSONArray jsonArray) throws JSONException{
		if(jsonArray != null){
			if(isPullDown){
				orderModels.clear();
				pageIndex = 1;
			}
			for(int i = 0; i < jsonArray.length(); i++){
				OrderModel orderModel = new OrderModel(jsonArray.getJSONObject(i));
				orderModels.add(orderModel);
			}
			orderAdapter.notifyDataSetChanged();
			pageIndex++;
		}
	}
	
	private void getOrderLst(final Boolean isPullDown, final Boolean shouldShowLoading){
		// emptyView is assigned in initView, so this must not run before the view has been bound.
		emptyView.loading(shouldShowLoading);
		
		JSONObject requestHeader = RequestHelper.getInstance(getActivity().getApplicationContext()).buildRequestHeader();
		JSONObject data = new JSONObject();
		try {
			data.put("Status", orderIndex);
			// A pull-down always sends page 1; a pull-up sends pageIndex.
			data.put("PageIndex", isPullDown ? 1 : pageIndex);
			data.put("PageSize", 20);
			// The signature covers header and data, so every field must be put into data before it
			// is computed.
			requestHeader.put("Sign", RequestHelper.getInstance(getActivity().getApplicationContext()).getSign(requestHeader, data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> map = RequestHelper.getInstance(getActivity().getApplicationContext()).getFormatParams(requestHeader, data);
		
		NetworkUtils.getInstance(getActivity().getApplicationContext()).getStringForPost(NetworkUtils.GET_ORDER_LIST, map, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				Logger.d(TAG, "getOrderLst:" + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String code = jsonObject.getString("RetCode");
					if(Constants.RESPONSE_OK.equals(code)){
						emptyView.success();
						setOrderAdapter(isPullDown, jsonObject.getJSONArray("OrderInfoLst"));
					}else if(Constants.RESPONSE_NO_DATE.equals(code)){
						if(isPullDown){
							orderModels.clear();
							orderAdapter.notifyDataSetChanged();
							emptyView.empty(R.string.order_is_empty);
						}else{
							showMsg(getString(R.string.no_more_data));
						}
					}else if(Constants.RESPONSE_TOKEN_OVER.equals(code)){
						// Retries with the same flags only when relogin returns true.
						if(LoginUtils.relogin(context)){
							getOrderLst(isPullDown, shouldShowLoading);
						}
					}else{
						emptyView.error();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					emptyView.error();
				}finally{
					// Stops the refresh indicator for every parsed outcome, including a JSON
					// failure.
					pullRefreshListView.onRefreshComplete();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				emptyView.networkError();
				pullRefreshListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Fetches payment info for one order and starts OrderPayActivity with seven string extras
	 * taken from BuildOrderInfo. The progress dialog is dismissed on every response and on network
	 * errors. A touch outside it also closes it.
	 */
	private void goToPay(final String orderNo){
		
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(getActivity(), null, "正在请求...");
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		
		JSONObject requestHeader = RequestHelper.getInstance(getActivity().getApplicationContext()).buildRequestHeader();
		JSONObject data = new JSONObject();
		try {
			data.put("OrderNum", orderNo);
			requestHeader.put("Sign", RequestHelper.getInstance(getActivity().getApplicationContext()).getSign(requestHeader, data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> map = RequestHelper.getInstance(getActivity().getApplicationContext()).getFormatParams(requestHeader, data);
		NetworkUtils.getInstance(getActivity().getApplicationContext()).getStringForPost(NetworkUtils.GO_TO_PAY, map, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Logger.d(TAG, "goToPay:" + response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					String code = jsonObject.getString("RetCode");
					if(Constants.RESPONSE_OK.equals(code)){
						// A missing key here throws JSONException, which is only logged. No screen
						// opens, but the dialog is still dismissed.
						JSONObject orderInfo = jsonObject.getJSONObject("BuildOrderInfo");
						Intent intent = new Intent();
						intent.setClass(getActivity(), OrderPayActivity.class);
						intent.putExtra("venue_name", orderInfo.getString("Name"));
						intent.putExtra("block_name", orderInfo.getString("BlockName"));
						intent.putExtra("book_date", orderInfo.getString("BookDate"));
						intent.putExtra("book_time", orderInfo.getString("BookTime"));
						intent.putExtra("amount", orderInfo.getString("Amount"));
						intent.putExtra("order_num", orderInfo.getString("OrderNum"));
						intent.putExtra("phone_number", orderInfo.getString("PhoneNumber"));
						startActivity(intent);
					}else if(Constants.RESPONSE_TOKEN_OVER.equals(code)){
						// After a successful relogin, goToPay runs again and shows a new dialog.
						// This dialog is dismissed by the finally block below.
						if(LoginUtils.relogin(getActivity())){
							goToPay(orderNo);
						}
					}else{
						// Any other code shows the server's RetMsg text.
						showMsg(jsonObject.getString("RetMsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					dialog.dismiss();
				}}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				// showNetError reports the Volley error after the dialog is closed.
				showNetError(error);
			}
		});
	}
}
