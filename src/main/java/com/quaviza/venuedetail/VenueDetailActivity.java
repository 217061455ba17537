/*
 * Shows one venue's details and a paged list of its user comments. onCreate reads the venue id
 * from the intent, builds the list and its header, and then starts two independent signed POST
 * requests. One request fills the header from "VenueMsg". The other appends a page of comments,
 * and pulling from the list end fetches the next page. Header taps and buttons handle collecting,
 * booking, the map, the photo pager and dialing, using fields that the detail response fills;
 * until that response arrives those fields keep their defaults.
 */
package com.quaviza.venuedetail;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.login.LoginActivity;
import com.quaviza.map.MapActivity;
import com.quaviza.model.CommentModel;
import com.quaviza.photoview.ImagePagerActivity;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.view.IOSActionSheetDialog;
import com.quaviza.view.IOSActionSheetDialog.OnSheetItemClickListener;
import com.quaviza.view.IOSActionSheetDialog.SheetItemColor;
import com.quaviza.view.RoundImageView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueDetailActivity extends BaseActivity implements OnClickListener, OnRefreshListener<ListView> {
	private static final String TAG = "VenueDetailActivity";
	
	/**
	 * Venue id from the launching intent's "venue_id" extra; it goes into every request body here
	 * and is passed on to booking.
	 */
	private String mVenueId;
	private PullToRefreshListView refreshListView;
	private ArrayList<CommentModel> commentList;
	private CommentAdapter commentAdapter;
	private ImageView venueImage;
	private TextView venueName;
	private ImageView sourceImage;
	private TextView timeLable;
	private TextView preferentialLable;
	private TextView address;
	private TextView phoneNum;
	private TextView venueIntroduction;
	private Button bookBtn;
	private Button collectBtn;
	private TextView noCommentView;
	
	private String lat;
	private String lng;
	/**
	 * Gallery URLs from the detail response's ImgLst; null until that response is parsed, and
	 * while null a header tap does nothing.
	 */
	private String[] imgUrls;
	/**
	 * Venue status from the detail response; any nonzero value disables booking. It stays 0 until
	 * the response is parsed, so a book tap made before then goes through.
	 */
	private int mStatus;
	
	/**
	 * 1-based page of comments to request next; it advances only after a page parses successfully,
	 * so a failed load asks for the same page again.
	 */
	private int pageIndex = 1;
	/**
	 * Local collected state; onClick flips it at tap time and onBackPressed reads it to build the
	 * result.
	 */
	private boolean isCollect = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_venue_detail);
		
		mVenueId = getIntent().getStringExtra("venue_id");
		
		setActionBarTitle(getString(R.string.venue_detail));
		
		commentList = new ArrayList<CommentModel>();
		commentAdapter = new CommentAdapter();
		
		initView();

		// Both loads start at once with no ordering between them, so comments may render before or
		// after the header.
		getVenueDetailInfo();
		getCommentList();
	}
	
	private void initView() {
		refreshListView = (PullToRefreshListView) findViewById(R.id.venue_detail_listlview);
		// Only pulling from the bottom triggers onRefresh, which requests the next page, so the
		// gesture acts as load-more rather than reload.
		refreshListView.setMode(Mode.PULL_FROM_END);
		refreshListView.setAdapter(commentAdapter);
		
		// Last-updated text for the pull indicator; it is set once here and is not updated after
		// later loads.
		String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), 
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		
		// Relies on refreshListView being assigned above, because initListHeaderView does nothing
		// when it is null; it also assigns the header view fields that setListHeaderView writes.
		initListHeaderView();
		
		bookBtn = (Button) findViewById(R.id.btn_book);
		collectBtn = (Button) findViewById(R.id.btn_collect);
		noCommentView = (TextView) findViewById(R.id.no_comment);
		
		refreshListView.setOnRefreshListener(this);
		collectBtn.setOnClickListener(this);
		bookBtn.setOnClickListener(this);
	}

	private void initListHeaderView() {
		if (refreshListView != null) {
			View headerView = LayoutInflater.from(this).inflate(R.layout.venue_info_header, null);
			headerView.findViewById(R.id.venue_header).setOnClickListener(this);
			venueImage = (ImageView) headerView.findViewById(R.id.venue_photo);
			venueName = (TextView) headerView.findViewById(R.id.venue_name);
			sourceImage = (ImageView) headerView.findViewById(R.id.source_image);
			timeLable = (TextView) headerView.findViewById(R.id.time_lable);
			preferentialLable = (TextView) headerView.findViewById(R.id.preferential_lable);
			address = (TextView) headerView.findViewById(R.id.address);
			phoneNum = (TextView) headerView.findViewById(R.id.phonenumber);
			venueIntroduction = (TextView) headerView.findViewById(R.id.venue_introduction);
			
			// The header takes ListView position 0, while adapter positions count only comments.
			refreshListView.getRefreshableView().addHeaderView(headerView);
			
			address.setOnClickListener(this);
			phoneNum.setOnClickListener(this);
		}
	}
	
	private void setListHeaderView(JSONObject venueInfo) throws JSONException {
		// A nonzero Status locks the book button visually and for clicks; onClick checks mStatus
		// again.
		mStatus = venueInfo.getInt("Status");
		if (mStatus != 0) {
			bookBtn.setClickable(false);
			bookBtn.setEnabled(false);
			bookBtn.setBackgroundColor(Color.parseColor("#ececec"));
		}
		
		NetworkUtils.getInstance(this).getImage(venueInfo.getString("ImgUrl"), venueImage, R.drawable.image_loading);
		NetworkUtils.getInstance(this).getImage(venueInfo.getString("ScoreImg"), sourceImage, R.drawable.source_image_loading);
		
		// Each label's Type picks its view: 0 the time label, 1 the preferential label, and other
		// types are ignored. A later label of the same type overwrites an earlier one, and these
		// views become visible only here.
		JSONArray lable = venueInfo.getJSONArray("LabelLst");
		if (lable.length() > 0) {
			for (int i = 0; i < lable.length(); i++) {
				JSONObject lableObject = lable.getJSONObject(i);
				int lableType = lableObject.getInt("Type");
				switch (lableType) {
				case 0:
					timeLable.setText(lableObject.getString("Text"));
					timeLable.setVisibility(View.VISIBLE);
					break;
				case 1:
					preferentialLable.setText(lableObject.getString("Text"));
					preferentialLable.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		}
		venueName.setText(venueInfo.getString("Name"));
		address.setText(venueInfo.getString("Address"));
		// Only nonempty numbers go into the list the dial sheet shows. getString throws when a key
		// is absent, and that ends the rest of the header setup.
		if (!venueInfo.getString("PhoneNumber").isEmpty()) {
			numbers.add(venueInfo.getString("PhoneNumber"));
		}
		if (!venueInfo.getString("TelePhone").isEmpty()) {
			numbers.add(venueInfo.getString("TelePhone"));
		}
		// Both values are joined with two spaces even when one of them is empty.
		phoneNum.setText(venueInfo.getString("PhoneNumber") + "  " + venueInfo.getString("TelePhone"));
		venueIntroduction.setText(venueInfo.getString("Content"));
		lat = venueInfo.getString("Lat");
		lng = venueInfo.getString("Lng");
		// IsCollect is compared as a string, so only "1" counts as collected.
		isCollect = venueInfo.getString("IsCollect").equals("1");
		if (isCollect) {
			collectBtn.setText("取消收藏");
		} else {
			collectBtn.setText("收藏");
		}
	}
	
	/**
	 * Appends rather than replaces, so pages accumulate in order; the adapter is notified once for
	 * the whole batch.
	 */
	private void setCommentView(JSONArray commentArray) throws JSONException {
		for (int i = 0; i < commentArray.length(); i++) {
			CommentModel comment = new CommentModel(commentArray.getJSONObject(i));
			commentList.add(comment);
		}
		commentAdapter.notifyDataSetChanged();
	}
	
	private void getVenueDetailInfo() {

		// The progress dialog is used only for the detail call; it is dismissed in finally on the
		// parse path and in the error listener on network failure.
		final Dialog dialog = GetDialog("");
		dialog.show();
		
		// The sign is computed over header and body after the body is complete, so every field
		// must be put before getSign; getCommentList and collect follow the same order.
		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("VenueId", mVenueId);
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Header and body are flattened into the form parameters of the POST.
		Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
		
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.VENUE_DETAIL_URL, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, "getVenueDetailInfo:" + response);
				JSONObject responseObject;
				try {
					responseObject = new JSONObject(response);
					String retCode = responseObject.getString("RetCode");
					if (Constants.RESPONSE_OK.equals(retCode)) {
						// The header is filled before the gallery URLs are read, so a parse
						// failure inside setListHeaderView leaves imgUrls unset.
						setListHeaderView(responseObject.getJSONObject("VenueMsg"));
						
						JSONArray imgLst = responseObject.getJSONObject("VenueMsg").getJSONArray("ImgLst");
						// The array is sized to ImgLst, so an empty list gives a zero-length array
						// and a header tap still does nothing.
						imgUrls = new String[imgLst.length()];
						for (int i=0; i<imgLst.length(); i++) {
							imgUrls[i] = imgLst.getJSONObject(i).getString("Url");
						}
					} else {
						Logger.d(TAG, responseObject.getString("RetMsg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
				}
			}
			
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dialog.dismiss();
				showNetError(error);
			}
			
		});
	}
	
	private void getCommentList() {

		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("VenueId", mVenueId);
			body.put("PageIndex", pageIndex);
			// Each page holds 10 comments.
			body.put("PageSize", 10);
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
		
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.USER_COMMENT_URL, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Logger.d(TAG, "getCommentList:" + response);
				JSONObject responseObject;
				try {
					responseObject = new JSONObject(response);
					String retCode = responseObject.getString("RetCode");
					if (Constants.RESPONSE_OK.equals(retCode)) {
						setCommentView(responseObject.getJSONArray("CommentLst"));
						// The counter advances only here; for example, after page 1 loads, the
						// next pull asks for page 2.
						pageIndex += 1;
					} else if (Constants.RESPONSE_NO_DATE.equals(retCode) 
							&& pageIndex == 1) {
						// The empty notice shows only when the first page reports no data; no data
						// on a later page changes nothing and leaves the loaded comments in place.
						noCommentView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs on every parse outcome, and the error listener does the same, so the
					// pull indicator is always released.
					refreshListView.onRefreshComplete();
				}
			}
			
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				refreshListView.onRefreshComplete();
			}
			
		});
		
	}
	
	/**
	 * type 0 collects and 1 uncollects, as onClick chooses from isCollect; the response only shows
	 * a message and never changes isCollect.
	 */
	private void collect(final int type) {

		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("VenueId", mVenueId);
			body.put("Type", type);
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.COLLECT_URL, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				JSONObject responseObject;
				try {
					responseObject = new JSONObject(response);
					String retCode = responseObject.getString("RetCode");
					if (Constants.RESPONSE_OK.equals(retCode)) {
					
						if (type == 0) {
							showMsg(getString(R.string.collect));							
						} else {
							showMsg(getString(R.string.uncollect));
						}
						
					} else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
						// On an expired token, a successful relogin sends the same request again
						// with the same type; the recursive call rebuilds the header and sign.
						if (LoginUtils.relogin(VenueDetailActivity.this)) {
							collect(type);
						}
					} else {
						Logger.d(TAG, responseObject.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showNetError(error);
			}
			
		});
	}
	
	/**
	 * Dial choices added by setListHeaderView from the nonempty PhoneNumber and TelePhone values;
	 * while empty, the sheet opens with no items.
	 */
	ArrayList<String> numbers = new ArrayList<String>();

	/**
	 * Adds one sheet item per number, and each listener captures its own num; picking an item
	 * starts ACTION_CALL for that number.
	 */
	private void showPickNumberView(final ArrayList<String> numbers) {
		IOSActionSheetDialog dialog = new IOSActionSheetDialog(this).builder();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		for (int i = 0; i < numbers.size(); i++) {
			final String num = numbers.get(i);
			dialog.addSheetItem(num, SheetItemColor.Gray, new OnSheetItemClickListener() {
				public void onClick(int which) {
					Intent intent = new Intent(Intent.ACTION_CALL,  
	                        Uri.parse("tel:" + num));  
	                startActivity(intent);
				}
			});
		}
		dialog.show();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_collect:
			// A logged-out user is sent to login, and the collected state and label stay
			// unchanged.
			if (LoginUtils.hasLogin(this)) {
				// The label and isCollect flip right away, before the server replies, so they show
				// the request sent rather than its result.
				if (isCollect) {
					collect(1);
					collectBtn.setText("收藏");
					isCollect = false;
				} else {
					collect(0);
					collectBtn.setText("取消收藏");
					isCollect = true;
				}
			} else {
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
			}
			break;
		case R.id.btn_book:
			// mStatus is 0 before the detail loads, so booking opens then with whatever name the
			// header holds.
			if (mStatus != 0) {
				showMsg("该场馆不可预定");
			} else {
				Intent bookIntent = new Intent();
				bookIntent.setClass(this, VenueBookActivity.class);
				bookIntent.putExtra("book_venue_id", mVenueId);
				bookIntent.putExtra("book_venue_name", venueName.getText().toString());
				startActivity(bookIntent);
			}
			break;
		case R.id.address:
			Intent intent = new Intent(this, MapActivity.class);
			// lat and lng are the strings from the detail response, or null if it has not arrived.
			intent.putExtra("lat", lat);
			intent.putExtra("lng", lng);
			intent.putExtra("address", address.getText().toString().trim());
			intent.putExtra("venue", venueName.getText().toString().trim());
			startActivity(intent);
			break;
		case R.id.venue_header:
			if (imgUrls != null && imgUrls.length > 0) {
				Intent photoIntent = new Intent();
				photoIntent.setClass(this, ImagePagerActivity.class);
				photoIntent.putExtra("image_urls", imgUrls);
				startActivity(photoIntent);
			}
			break;
		case R.id.phonenumber:
			showPickNumberView(numbers);
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		getCommentList();
	}
	
	@Override
	public void onBackPressed() {
		// When the venue ends up not collected, the caller receives RESULT_OK with collect_status
		// "delete"; otherwise the default back handling runs and no result is set here.
		if (!isCollect) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("collect_status", "delete");
			setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Adapter over commentList, which setCommentView fills; its positions count only comments, not
	 * the list header.
	 */
	public class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return commentList.size();
		}

		@Override
		public CommentModel getItem(int position) {
			return commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids are stable only while comments are
			// appended.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(VenueDetailActivity.this).inflate(R.layout.comment_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.commentHeader = (TextView) convertView.findViewById(R.id.comment_header);
				viewHolder.userPhotoView = (RoundImageView) convertView.findViewById(R.id.user_photo);
				viewHolder.userNameView = (TextView) convertView.findViewById(R.id.user_name);
				viewHolder.sourceImageView = (ImageView) convertView.findViewById(R.id.user_source_image);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.post_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Only the first comment shows the section header. Other rows must hide it explicitly,
			// because a recycled row may still have it visible.
			if (position == 0) {
				viewHolder.commentHeader.setVisibility(View.VISIBLE);
			} else {
				viewHolder.commentHeader.setVisibility(View.GONE);
			}
			
			CommentModel comment = getItem(position);
			// Both images load into views that recycled rows reuse; the placeholder drawable
			// covers each view until its image arrives.
			NetworkUtils.getInstance(VenueDetailActivity.this).getImage(comment.getImageUrl(), viewHolder.userPhotoView, R.drawable.user_photo_loading);
			viewHolder.userNameView.setText(comment.getName());
			NetworkUtils.getInstance(VenueDetailActivity.this).getImage(comment.getScoreImage(), viewHolder.sourceImageView, R.drawable.source_image_loading);
			viewHolder.timeView.setText(comment.getTime());
			
			return convertView;
		}
		
	}
	
	/**
	 * Holds a row's subviews in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView commentHeader;
		RoundImageView userPhotoView;
		TextView userNameView;
		ImageView sourceImageView;
		TextView timeView;
	}

}
