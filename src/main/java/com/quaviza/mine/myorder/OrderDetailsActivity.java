/*
 * Shows one order's details, fetched from the server by the order number passed in the starting
 * intent, and lets the user rate the order or ask for a refund. onCreate reads the intent extras,
 * wires the views in initView, then calls getVenueOrderDetail, whose success callback hands the
 * OrderInfo object to initData to fill in text, images and a QR code. The score field is shared
 * between the rating bar listener and submitComment, and the venueId that initData sets is what
 * the venue-detail click passes on. Each of the three network calls follows the same pattern: show
 * a dialog, sign a header over the body, post, and on an expired-token code log in again and
 * repeat itself.
 */
package com.quaviza.mine.myorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.WriterException;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.DialogUtils;
import com.quaviza.utils.EncodingHandler;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.venuedetail.VenueDetailActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 * 
 */

public class OrderDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "OrderDetailsActivity";
	private TextView orderAmount;
	private TextView orderNum;
	private TextView orderName;
	private TextView orderValidTime;
	private TextView blockName;
	private TextView orderSmsAuthCode;
	private ImageView orderPhoto;
	private ImageView orderQRCode;
	private ImageView orderSourceImg;
	private RelativeLayout ratingLayout;
	private ImageView userRatingImage;
	private RelativeLayout userRatingLayout;
	private RatingBar orderRatingBar;
	private Button orderRBSubmit;
	private String orderNumber;
	/**
	 * Set from the show_refound_menu extra; onCreateOptionsMenu inflates the refund menu only when
	 * this is true, so without the extra there is no refund entry.
	 */
	private boolean showRefoundMenu = false;
	/**
	 * Filled by initData from the VenueId field; it stays null until the detail response arrives,
	 * so tapping the venue row before then passes null as venue_id.
	 */
	private String venueId;
	/**
	 * Rating chosen on the rating bar, kept as a whole-number string; empty means the user has not
	 * touched the bar yet.
	 */
	private String score = "";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		setActionBarTitle(getString(R.string.order_detail));
		// Order number that every request body sends as OrderNum.
		orderNumber = getIntent().getStringExtra("order_num");
		showRefoundMenu = getIntent().getBooleanExtra("show_refound_menu", false);
		initView();
		getVenueOrderDetail();
	}

	private void initView() {
		findViewById(R.id.order_venue_detail).setOnClickListener(this);
		ratingLayout = (RelativeLayout) findViewById(R.id.order_rating);
		orderRatingBar = (RatingBar) findViewById(R.id.order_ratingbar);
		userRatingLayout = (RelativeLayout) findViewById(R.id.order_user_rating);
		userRatingImage = (ImageView) findViewById(R.id.user_rating_img);
		orderPhoto = (ImageView) findViewById(R.id.order_img);
		orderName = (TextView) findViewById(R.id.order_name);
		orderSourceImg = (ImageView) findViewById(R.id.order_source_image);
		orderAmount = (TextView) findViewById(R.id.amount);
		orderNum = (TextView) findViewById(R.id.order_num);
		orderValidTime = (TextView) findViewById(R.id.order_validtime);
		blockName = (TextView) findViewById(R.id.block_name);
		orderSmsAuthCode = (TextView) findViewById(R.id.order_smsauthcode);
		orderQRCode = (ImageView) findViewById(R.id.order_qrcode);
		orderRBSubmit = (Button) findViewById(R.id.order_submit_ratingbar);
		orderRBSubmit.setOnClickListener(this);
		// score is always empty at this point in onCreate, so the submit button stays disabled
		// until the rating listener enables it.
		if(score.equals("")){
			orderRBSubmit.setEnabled(false);
		}
		orderRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The float rating is truncated, so 3.5 stars is sent as 3.
				score = String.valueOf((int)rating);
				orderRBSubmit.setEnabled(true);
			}
		});
	}

	/**
	 * Fields are read in order; a missing key throws JSONException, which leaves the views set so
	 * far filled and skips everything after it, including the QR code and the rating sections.
	 */
	private void initData(JSONObject orderDetailInfo) {
		try {
			venueId = orderDetailInfo.getString("VenueId");
			orderName.setText(orderDetailInfo.getString("Name"));
			orderAmount.setText(getString(R.string.amount_prefix) + orderDetailInfo.getString("Amount"));
			orderNum.setText(orderDetailInfo.getString("OrderNum"));
			orderValidTime.setText(orderDetailInfo.getString("ValidTime"));
			orderSmsAuthCode.setText(orderDetailInfo
					.getString("SmsAuthCode"));
			blockName.setText(orderDetailInfo.getString("BlockName"));
			NetworkUtils.getInstance(this).getImage(
					orderDetailInfo.getString("ImgUrl"), orderPhoto,
					R.drawable.image_loading);
			NetworkUtils.getInstance(this).getImage(
					orderDetailInfo.getString("VenueScoreImg"), orderSourceImg,
					R.drawable.source_image_default);
			// The QRCode string is rendered to a bitmap by EncodingHandler, with 300 as its second
			// argument; a WriterException leaves the QR view and both rating sections unset.
			Bitmap qrCodeBitmap = EncodingHandler.createQRCode(orderDetailInfo.getString("QRCode"), 300);
			orderQRCode.setImageBitmap(qrCodeBitmap);
			// The rating bar appears only when IsScore is 1 and Status is 2, while IsScore 0
			// instead shows the existing rating image from ScoreImg; in every other case both
			// layouts keep their layout-defined visibility.
			if(orderDetailInfo.getInt("IsScore") == 1 && orderDetailInfo.getInt("Status") == 2){
				ratingLayout.setVisibility(View.VISIBLE);
			}
			if(orderDetailInfo.getInt("IsScore") == 0){
				userRatingLayout.setVisibility(View.VISIBLE);				
				NetworkUtils.getInstance(this).getImage(orderDetailInfo.getString("ScoreImg"), userRatingImage, R.drawable.source_image_default);
			}					
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the order's details; it is called from onCreate and again from its own callback after
	 * a successful re-login.
	 */
	private void getVenueOrderDetail() {
		final Dialog dialog = GetDialog("");
		dialog.show();
		// The header is built first, then Sign is computed over that header and the body, so every
		// body field must be put before the getSign call.
		JSONObject jsonheader = RequestHelper.getInstance(context)
				.buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("OrderNum", orderNumber);
			jsonheader.put("Sign", RequestHelper.getInstance(context).getSign(
					jsonheader, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> map_params = RequestHelper.getInstance(context)
				.getFormatParams(jsonheader, body);
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.ORDER_DEAILS_URL,
				map_params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(TAG, "getVenueDetailInfo:" + response);
						try {
							JSONObject json = new JSONObject(response);
							String retCode = json.getString("RetCode");
							// RetCode decides the path: OK fills the screen, token-over logs in
							// again and repeats the whole request only if relogin returns true,
							// and any other code shows RetMsg.
							if (Constants.RESPONSE_OK.equals(retCode)) {
								JSONObject orderDetailInfo = json.getJSONObject("OrderInfo");
								initData(orderDetailInfo);
							} else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
								if(LoginUtils.relogin(OrderDetailsActivity.this)){
									getVenueOrderDetail();
								}
							} else {
								showMsg(json.getString("RetMsg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Dismissed on every path, including a retry, which shows its own new
							// dialog.
							dialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network failure dismisses the dialog and reports the error without
						// retrying.
						dialog.dismiss();
						showNetError(error);
					}
				});
	}

	/**
	 * Posts the order number with an empty Cause; on success it shows a message and finishes the
	 * activity, so the details screen closes.
	 */
	private void refundOrder() {
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(
				this, null, getString(R.string.refund_tips));
		dialog.show();
		JSONObject jsonheader = RequestHelper.getInstance(context)
				.buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("OrderNum", orderNumber);
			body.put("Cause", "");
			jsonheader.put("Sign", RequestHelper.getInstance(context).getSign(
					jsonheader, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> map_params = RequestHelper.getInstance(context)
				.getFormatParams(jsonheader, body);
		NetworkUtils.getInstance(context).getStringForPost(
				NetworkUtils.ORDER_REFUND_URL, map_params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(TAG, "refundOrder:" + response);
						try {
							JSONObject json = new JSONObject(response);
							String retCode = json.getString("RetCode");
							if (Constants.RESPONSE_OK.equals(retCode)) {
								showMsg("退款成功");
								finish();
							} else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
								if(LoginUtils.relogin(OrderDetailsActivity.this)){
									refundOrder();
								}
							} else {
								showMsg(json.getString("RetMsg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							dialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						showNetError(error);
					}
				});
	}
	
	private void submitComment() {
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(
				this, null, getString(R.string.submit_review));
		// Unlike the other two dialogs, this one can be closed by touching outside it; nothing
		// here cancels the request, so it keeps running either way.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		JSONObject jsonheader = RequestHelper.getInstance(context)
				.buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			// score is non-empty here because the submit button only becomes enabled once the
			// rating listener has set it.
			body.put("Score", score);
			body.put("Content", "");
			body.put("OrderNum", orderNumber);
			jsonheader.put("Sign", RequestHelper.getInstance(context).getSign(
					jsonheader, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> map_params = RequestHelper.getInstance(context)
				.getFormatParams(jsonheader, body);
		NetworkUtils.getInstance(context).getStringForPost(
				NetworkUtils.COMMENT_SUBMIT, map_params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(TAG, "submitComment:" + response);
						try {
							JSONObject json = new JSONObject(response);
							String retCode = json.getString("RetCode");
							if (Constants.RESPONSE_OK.equals(retCode)) {
								showMsg("评价成功");
								// Finishing after success closes the screen, so the rating bar
								// cannot be submitted again from this instance.
								finish();
							} else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
								if(LoginUtils.relogin(OrderDetailsActivity.this)){
									submitComment();
								}							
							} else {
								showMsg(json.getString("RetMsg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							dialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						showNetError(error);
					}
				});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.order_venue_detail:
			Intent intent = new Intent();
			intent.setClass(this, VenueDetailActivity.class);
			// venueId comes from initData.
			intent.putExtra("venue_id", venueId);
			startActivity(intent);
			break;
		case R.id.order_submit_ratingbar:
			submitComment();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		if(showRefoundMenu){
			getMenuInflater().inflate(R.menu.order_detail_settings, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_order_refund:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.refund_confirm);
			builder.setTitle(R.string.prompt);
			// The refund runs only after the user confirms, and Cancel just closes the dialog.
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							refundOrder();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		default:
			break;
		}
		// Every item, including the refund one, is also passed on to the base class.
		return super.onOptionsItemSelected(item);
	}

}
