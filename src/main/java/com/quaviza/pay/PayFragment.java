/*
 * Shows the payment channels for an order and carries out payment. The constructor stores the
 * server's PayOrderInfo JSON in the arguments; onCreateView parses it and fills the labels, and
 * buildPayChannel tags each radio button with its channel object. Selecting a radio sets payType,
 * payInfo and cardNumber. Confirm calls payment, and when the server accepts, pay runs the Alipay
 * PayTask on a worker thread. mHandler then takes the result on the main thread, reports the
 * status through paymentConfirm, and shows success, pending or failure.
 */
package com.quaviza.pay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.mine.myorder.OrderDetailsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.view.PayRadioGroup;
import com.quaviza.view.PayRadioPurified;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayFragment extends PayBaseFragment implements View.OnClickListener {
	private TextView orderNumView, venueInfoView, bookTimeView;
	private PayRadioGroup payGroup;
	private PayRadioPurified aliPayBtn, yearPayBtn,numPayBtn,vipPayBtn;
	/**
	 * payType starts as "1", equal to PAY_ALIPAY, so Alipay is assumed until another radio is
	 * checked; buildPayChannel seeds payInfo and cardNumber from the Alipay entry.
	 */
	private String payInfo = "",payType = "1", orderNum = "", cardNumber = "";
	private static final String TAG = "PayFragment";
	/**
	 * SDK_PAY_FLAG is the handler message code. The PAY_* values match the numeric "Type" of
	 * PayLst entries and are sent as PayType.
	 */
	private static final int
            SDK_PAY_FLAG = 1,
			PAY_ALIPAY = 1,
			PAY_YEARCARD = 40,
			PAY_NUMCARD = 41,
			PAY_VIPCARD = 42;

	public PayFragment() {

	}

	/**
	 * The JSON is kept as a string in the arguments so it is still available when the fragment is
	 * recreated through the no-argument constructor.
	 */
	public PayFragment(JSONObject resultJson) {
		Bundle args = new Bundle();
		args.putString("PayOrderInfo", resultJson.toString());
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = initView(inflater, container, R.layout.activity_order_pay);
		orderNumView = (TextView) view.findViewById(R.id.order_num);
		venueInfoView = (TextView) view.findViewById(R.id.venue_info);
		bookTimeView = (TextView)view.findViewById(R.id.book_time);
		payGroup = (PayRadioGroup) view
				.findViewById(R.id.genderGroup);
		aliPayBtn = (PayRadioPurified) view
				.findViewById(R.id.radio_alipay);
		yearPayBtn = (PayRadioPurified) view
				.findViewById(R.id.radio_yearcard);
		numPayBtn = (PayRadioPurified)view.findViewById(R.id.radio_numcard);
		vipPayBtn = (PayRadioPurified)view.findViewById(R.id.radio_vipcard);
		payGroup
				.setOnCheckedChangeListener(new PayRadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(PayRadioGroup group,
							int checkedId) {
						// Every child of the group is cast to PayRadioPurified and given the
						// checked id, so each one can update its own image.
						for (int x = 0; x < group.getChildCount(); x++) {
							((PayRadioPurified) group.getChildAt(x))
									.setChangeImg(checkedId);
						}
						switch (checkedId) {
							case R.id.radio_alipay:
								payType = String.valueOf(PAY_ALIPAY);
								break;
							case R.id.radio_yearcard:
								payType = String.valueOf(PAY_YEARCARD);
								break;
							case R.id.radio_numcard:
								payType = String.valueOf(PAY_NUMCARD);
								break;
							case R.id.radio_vipcard:
								payType = String.valueOf(PAY_VIPCARD);
								break;
							default:
								break;
						}
						// The tag was set in buildPayChannel, so the checked radio must have
						// appeared in PayLst. optString returns "" for a missing key.
						JSONObject channel = (JSONObject) group.findViewById(checkedId).getTag();
						payInfo = channel.optString("SecurityUrl");
						cardNumber = channel.optString("CardNumber");
					}
				});

		view.findViewById(R.id.confirm_btn).setOnClickListener(this);
		// Without arguments the labels stay empty and no channel is tagged.
		if(getArguments() != null) {
			try {
				JSONObject resultJson = new JSONObject(getArguments().getString("PayOrderInfo"));
				orderNum = resultJson.getString("OrderNum");
				orderNumView.setText(orderNum);
				venueInfoView.setText(resultJson.getString("Name"));
				bookTimeView.setText(resultJson.getString("BookTime"));
				// A JSONException in any entry stops the loop, so channels after a bad entry are
				// not set up.
				buildPayChannel(resultJson.getJSONArray("PayLst"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		setActionBarTitle(getString(R.string.pay));

	}

	private void buildPayChannel(JSONArray payChannel) throws JSONException {
		for(int i = 0;i < payChannel.length(); i++) {
			// Type arrives as a string and is parsed, so "41" selects the PAY_NUMCARD case.
			int payChannelType = Integer.valueOf(payChannel.getJSONObject(i).getString("Type"));
			String amount = payChannel.getJSONObject(i).getString("Amount");
			switch (payChannelType) {
				// Only the Alipay entry seeds payInfo and cardNumber; the card buttons become
				// visible only when their type is listed.
				case PAY_ALIPAY:
					payInfo = payChannel.getJSONObject(i).getString("SecurityUrl");
					cardNumber = payChannel.getJSONObject(i).getString("CardNumber");
					aliPayBtn.setTextAmount(amount);
					aliPayBtn.setTag(payChannel.getJSONObject(i));
					break;
				case PAY_YEARCARD:
					yearPayBtn.setTag(payChannel.getJSONObject(i));
					yearPayBtn.setTextAmount(amount);
					yearPayBtn.setVisibility(View.VISIBLE);
					break;
				case PAY_NUMCARD:
					numPayBtn.setTag(payChannel.getJSONObject(i));
					numPayBtn.setTextAmount(amount);
					numPayBtn.setVisibility(View.VISIBLE);
					break;
				case PAY_VIPCARD:
					vipPayBtn.setTag(payChannel.getJSONObject(i));
					vipPayBtn.setTextAmount(amount);
					vipPayBtn.setVisibility(View.VISIBLE);
					break;
				default:

			}
		}
	}
	/**
	 * 支付宝支付业务
	 *
	 */
	public void pay() {
		// PayTask runs on a new thread, and its result is sent through mHandler, which was created
		// on the main thread, so the UI is only touched there.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				PayTask alipay = new PayTask(getActivity());
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();

	}

	 @SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {
		 @Override
		public void handleMessage(Message msg) {
			 switch (msg.what) {
	         case SDK_PAY_FLAG:
	             // PayResult is built from the raw result string that pay returned and supplies
	             // resultStatus.
	             PayResult payResult = new PayResult((String) msg.obj);
	             String resultStatus = payResult.getResultStatus();
	             // The server is told the status first, for success, pending and failure alike.
	             paymentConfirm(resultStatus);
	             // 判断resultStatus 为9000则代表支付成功
	             if (TextUtils.equals(resultStatus, "9000")) {
					showMsg(getString(R.string.pay_success));
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent();
					intent.setClass(getActivity(), OrderDetailsActivity.class);
					intent.putExtra("order_num", orderNum);
					startActivity(intent);
					// Finishing the host activity after opening the details screen removes the
					// payment flow from the back stack.
					activity.finish();
	             } else {
	                 // “8000”代表支付结果还在等待确认
	                 if (TextUtils.equals(resultStatus, "8000")) {
	                	 showMsg(getString(R.string.pay_confirm));
	                 } else {
	                     // 其他值判断为支付失败
	                	 showMsg(getString(R.string.pay_failed));
	                 }
	             }
	             break;
			 default:
				 break;
			 }
		 }
	 };

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_btn:
			payment();
			break;

		default:
			break;
		}
	}
	private void payment() {
		JSONObject headerObject = RequestHelper.getInstance(getActivity().getApplicationContext()).buildRequestHeader();
		JSONObject bodyObject = new JSONObject();
		try {
			bodyObject.put("OrderNum", orderNum);
			bodyObject.put("PayType", payType);
			bodyObject.put("CardNumber", cardNumber);
			// The signature covers OrderNum, PayType and CardNumber, so it must be computed after
			// all three are put.
			headerObject.put("Sign", RequestHelper.getInstance(getActivity().getApplicationContext()).getSign(headerObject, bodyObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(getActivity().getApplicationContext()).getFormatParams(headerObject, bodyObject);
		NetworkUtils.getInstance(getActivity().getApplicationContext()).getStringForPost(NetworkUtils.PAYMENT_URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.d(TAG, "payment:" + response);
				try {
					JSONObject responseJson = new JSONObject(response);
					String retCode = responseJson.getString("RetCode");
					if (Constants.RESPONSE_OK.equals(retCode)) {
						// The Alipay flow starts only after the server accepts the payment
						// request, and it uses the payInfo from the current selection.
						pay();
					} else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
						// After a successful relogin, payment is called again so a fresh header
						// and signature are built.
						if(LoginUtils.relogin(getActivity())) {
							payment();
						}
					} else {
						showMsg(responseJson.getString("RetMsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showNetError(error);
			}
		});
	}

	private void paymentConfirm(String payStatus) {
		JSONObject headerObject = RequestHelper.getInstance(getActivity().getApplicationContext()).buildRequestHeader();
		JSONObject bodyObject = new JSONObject();
		try {
			bodyObject.put("OrderNum", orderNum);
			bodyObject.put("PayStatus", payStatus);
			headerObject.put("Sign", RequestHelper.getInstance(getActivity().getApplicationContext()).getSign(headerObject, bodyObject));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(getActivity().getApplicationContext()).getFormatParams(headerObject, bodyObject);
		NetworkUtils.getInstance(getActivity().getApplicationContext()).getStringForPost(NetworkUtils.PAYMENT_CONFIRM_URL, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Logger.d(TAG, "paymentConfirm:" + response);
				try {
					JSONObject responseJson = new JSONObject(response);
					String retCode = responseJson.getString("RetCode");
					if (Constants.RESPONSE_OK.equals(retCode)) {
						// The server's RetMsg is shown whatever RetCode is returned.
						showMsg(responseJson.getString("RetMsg"));
					} else {
						showMsg(responseJson.getString("RetMsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed confirmation only shows a toast; the local success, pending or failure
				// handling has already run.
				showNetError(error);
			}
		});
	}
}
