/*
 * Drives the home screen: a pull-to-refresh venue list topped by an advert carousel, a
 * feature-menu grid and a recommendation title, with a "more" footer. On first view creation it
 * starts Baidu location, checks the app version and shows adverts cached in SharedUtils. The
 * location callback stores coordinates and then posts to locationHandler, which calls getMainLst;
 * that request, also sent on each pull-down, uses the stored coordinates. A successful reply
 * re-caches the adverts, rebuilds the carousel and refills venueModels in place, the list
 * venueAdapter shares. Clicks on the headers, the footer and the rows open other activities.
 */
package com.quaviza.home;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.FeaturesMenuAdapter;
import com.quaviza.adapter.VenueAdapter;
import com.quaviza.home.activity.ActivitiesActivity;
import com.quaviza.home.guide.GuideActivity;
import com.quaviza.home.instructor.InstructorActivity;
import com.quaviza.model.AdvertModel;
import com.quaviza.model.VenueModel;
import com.quaviza.pathrepair.PathRepairActivity;
import com.quaviza.search.SearchActivity;
import com.quaviza.search.VenueSearchActivity;
import com.quaviza.sportsmanagementclient.AdvertWebActivity;
import com.quaviza.sportsmanagementclient.BaseFragment;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.sportsmanagementclient.ScientificFitnessActivity;
import com.quaviza.utils.AppConfig;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;
import com.quaviza.utils.UpdateManager;
import com.quaviza.venuebook.VenueListActivity;
import com.quaviza.venuedetail.VenueDetailActivity;
import com.quaviza.view.AdvertPollView;
import com.quaviza.view.MyGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页场馆查询类
 * 
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class HomeFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	private static final String TAG = "HomeFragment";
	// The code sent to locationHandler; handleMessage ignores it and always calls getMainLst.
	private static final int FINISH_POSITIONING = 1;
	
	private PullToRefreshListView pullToRefreshListView;
	private VenueAdapter venueAdapter;
	// The same list instance is given to venueAdapter in onCreate; it is refilled in place rather
	// than replaced, so the adapter sees each change.
	private ArrayList<VenueModel> venueModels;
	private View advertHeader;
	private TextView recommendHeader;
	private View footerBtn;
	
	// True until the first onResume; onCreateView does its one-time setup (location, version
	// check, list headers, adverts) only while this is set.
	private boolean isFirst = true;
	
	// 百度定位
	private LocationClient mLocationClient = null;
	private LocationListener listener= new LocationListener();
	
	// Bridges the location callback to getMainLst through a message; the Handler is bound to the
	// looper of the thread that constructs the fragment, so getMainLst runs there.
	private Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			getMainLst();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built here, before any view exists, so initView can attach the same
		// adapter and list.
		venueModels = new ArrayList<VenueModel>();
		venueAdapter = new VenueAdapter(getActivity(), venueModels);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The three-argument initView is inherited; the view it returns is what the one-argument
		// overload below configures.
		View view = initView(inflater, container, R.layout.fragment_home);
		setSearchView();
		if (isFirst) {
			getLocation();
			checkAppVersion();
			// Must run before initAdvertHeaderView, which reads the advertHeader created here.
			initView(view);
			try {
				// A malformed cached advert array throws here; the exception is printed and the
				// rest of the view is still returned.
				initAdvertHeaderView();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;
	}
	
	private void checkAppVersion(){
		// Sign is computed over the finished header and body and added to the header before the
		// params are formatted, so the body must be complete first.
		JSONObject header = RequestHelper.getInstance(activity)
				.buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("Type", 1);
			body.put("Source", 1);
			header.put("Sign",
					RequestHelper.getInstance(activity)
							.getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(activity)
				.getFormatParams(header, body);
		NetworkUtils.getInstance(activity.getApplicationContext()).getStringForPost(NetworkUtils.CHECK_APP_VERSION, params,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Logger.d(TAG, "checkAppVersion:" + response);
					try {
						JSONObject responseObject = new JSONObject(response);
						String retCode = responseObject.getString("RetCode");
						if (Constants.RESPONSE_OK.equals(retCode)) {
							JSONObject appInfo = responseObject.getJSONObject("VersionMsg");
							// Any version string that differs from AppConfig.APP_VERSION prompts
							// an update; the Explain text is split on the "\n\r" separator into
							// lines for the dialog.
							if(shouldUpdateApp(appInfo.getString("Version"))){
								String[] updateInfo = appInfo.getString("Explain").split("\n\r");
								UpdateManager manager = new UpdateManager(activity,appInfo.getString("Url"),updateInfo);
								manager.showNoticeDialog();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				// A failed version check leaves the screen unchanged and shows no message.
				@Override
				public void onErrorResponse(VolleyError error) {
				}
		});
	}
	
    private boolean shouldUpdateApp(String versionName){
		// Plain string equality, not an ordered comparison: e.g. a server "1.0" against a local
		// "1.1" still returns true.
		if (versionName.equals(AppConfig.APP_VERSION)) {
			return false;
		}else{
		    return true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Cleared on the first resume, so a later onCreateView on this instance skips the one-time
		// setup.
		isFirst = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the client only if it is still running; the listener stops it itself after the
		// first callback.
		if(mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}
	
	private void setSearchView() {
		setActionBarTitle("");
		ActionBar actionBar = activity.getActionBar();
		// Replaces the action bar's custom view with a search icon whose click reaches onClick as
		// actionbar_sreach.
		actionBar.setCustomView(R.layout.actionbar_search_image);
		ImageView searchImage = (ImageView) actionBar.getCustomView()
				.findViewById(R.id.actionbar_sreach);
		searchImage.setOnClickListener(this);
	}
	
	/**
	 * 获取定位
	 */
	private void getLocation() {
		mLocationClient = new LocationClient(getActivity());
		mLocationClient.registerLocationListener(listener);
		final LocationClientOption option = new LocationClientOption();
		// Asks for high-accuracy mode with GPS on and bd09ll coordinates; results arrive in
		// LocationListener.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setOpenGps(true);
		option.setIsNeedLocationDescribe(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}
	
	private void initView(View view) {
		if(view != null){
			pullToRefreshListView = (PullToRefreshListView)view.findViewById(R.id.home_venue_list);
			pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullToRefreshListView.setAdapter(venueAdapter);
			// The last-updated label is set once, to the date and time of view creation in
			// abbreviated form.
			String lastTime = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(lastTime);
			// advertHeader
			advertHeader = LayoutInflater.from(getActivity()).inflate(R.layout.home_advert_header, null);
			// Headers are added in order: advert carousel, feature menu, recommendation title;
			// they take up list positions that onItemClick offsets for.
			pullToRefreshListView.getRefreshableView().addHeaderView(advertHeader);
			// menuHeader
			View menuHeader = LayoutInflater.from(getActivity()).inflate(R.layout.home_features_header, null);
			MyGridView menuGrid = (MyGridView) menuHeader.findViewById(R.id.id_features_menu);
			menuGrid.setAdapter(new FeaturesMenuAdapter(getActivity()));
			// Kept unfocusable so the grid does not claim focus inside the list.
			menuGrid.setFocusable(false);
			menuGrid.setOnItemClickListener(new FeaturesMenuClickListener());
			pullToRefreshListView.getRefreshableView().addHeaderView(menuHeader);
			// recommendHeader
			recommendHeader = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.home_recommend_header, null);
			recommendHeader.setText("正在加载...");
			pullToRefreshListView.getRefreshableView().addHeaderView(recommendHeader);
			// footerBtn
			footerBtn = LayoutInflater.from(getActivity()).inflate(R.layout.home_more_footer, null);
			footerBtn.findViewById(R.id.btn_more_footer).setOnClickListener(this);
			// INVISIBLE rather than GONE keeps the footer's space; getMainLst shows it after a
			// successful load and hides it again on a no-data reply.
			footerBtn.setVisibility(View.INVISIBLE);
			pullToRefreshListView.getRefreshableView().addFooterView(footerBtn);
			//ListView OnItemClickListener
			pullToRefreshListView.setOnItemClickListener(this);
			// 刷新监听
			pullToRefreshListView.setOnRefreshListener(this);
		}
		
	}

	// Rebuilt on each initAdvertHeaderView call; the carousel click handler reads it by index.
	private List<AdvertModel> advertModels;
	// 初始化广告栏位
	private void initAdvertHeaderView() throws JSONException{
		// Reads the cached JSON array; when none is cached the carousel is left as it was.
		JSONArray advertJsonArray = SharedUtils.getAdvertListArray(activity);
		if(advertJsonArray != null){
			AdvertPollView advertPollView = (AdvertPollView) advertHeader.findViewById(R.id.adgallery);
			LinearLayout ovalLayout = (LinearLayout) advertHeader.findViewById(R.id.ovalLayout);
			advertModels = new ArrayList<AdvertModel>();
			for(int i=0; i < advertJsonArray.length();i++){
				AdvertModel advertModel = new AdvertModel(advertJsonArray.getJSONObject(i));
				advertModels.add(advertModel);
			}
			advertPollView.init(activity, advertModels, 3000, ovalLayout,
					R.drawable.icon_dot_selected, R.drawable.icon_dot_normal);
			advertPollView.setMyOnItemClickListener(new AdvertPollView.MyOnItemClickListener() {
				@Override
				public void onItemClick(int index) {
						Intent intent = new Intent();
						intent.setClass(activity, AdvertWebActivity.class);
						// index selects into advertModels, so it relies on the same order that was
						// passed to init.
						intent.putExtra("advert_url", advertModels.get(index).getUrl());
						intent.putExtra("advert_title", advertModels.get(index).getTitle());
						startActivity(intent);
				}
			});
		}
	}
	// 设置场馆列表数据
	private void setVenueAdapter(JSONArray venueArray) throws JSONException{
		// A null array leaves the current venues showing; otherwise the list is fully replaced,
		// not appended, and the adapter is notified once after filling.
		if(venueArray != null){
			venueModels.clear();
			for(int i=0; i < venueArray.length();i++){
				VenueModel venueModel = new VenueModel();
				venueModel.setVenueModel(venueArray.getJSONObject(i));
				venueModels.add(venueModel);
			}
			venueAdapter.notifyDataSetChanged();
		}
	}

	// 获取场馆数据
	private void getMainLst() {
		JSONObject header = RequestHelper.getInstance(activity)
				.buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			// Coordinates come from SharedUtils and default to empty strings when no position was
			// ever saved; the request is sent either way.
			body.put("Latitude", SharedUtils.getData(activity, SharedUtils.Lat, ""));
			body.put("Longitude", SharedUtils.getData(activity, SharedUtils.Lon, ""));
			// Always asks for page 1 of 20 venues, so each refresh replaces the list rather than
			// extending it.
			body.put("PageIndex", 1);
			body.put("PageSize", 20);
			header.put("Sign",
					RequestHelper.getInstance(activity)
							.getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(activity)
				.getFormatParams(header, body);
		NetworkUtils.getInstance(activity).getStringForPost(NetworkUtils.GET_MAIN_LST,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(TAG, "getMainLst:" + response);
						Log.d("zzb", response);
						try {
							JSONObject responseObject = new JSONObject(
									response);
							String retCode = responseObject
									.getString("RetCode");
							if (Constants.RESPONSE_OK.equals(retCode)) {
								// On success the adverts are cached first, then
								// initAdvertHeaderView re-reads that cache to rebuild the
								// carousel, then the venue list is replaced and the footer and
								// title are shown.
								SharedUtils.saveData(activity,SharedUtils.AdvertListKey, responseObject.getJSONArray("AdvertLst").toString());
								Log.d(TAG, responseObject.getJSONArray("AdvertLst").toString());
								initAdvertHeaderView();
								setVenueAdapter(responseObject.getJSONArray("VenueLst"));
								if(footerBtn.getVisibility() == View.INVISIBLE){
									footerBtn.setVisibility(View.VISIBLE);
								}
								recommendHeader.setText("推荐场馆");
							}
							else if(Constants.RESPONSE_NO_DATE.equals(retCode)){
								venueModels.clear();
								venueAdapter.notifyDataSetChanged();
								if(footerBtn.getVisibility() == View.VISIBLE){
									footerBtn.setVisibility(View.INVISIBLE);
								}
								recommendHeader.setText("");
							}else {
								showMsg(responseObject.getString("RetMsg"));
								recommendHeader.setText("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}finally {
							pullToRefreshListView.onRefreshComplete();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showNetError(error);
						pullToRefreshListView.onRefreshComplete();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_sreach:
			goActivity(SearchActivity.class);
			break;
		case R.id.btn_more_footer:
			goActivity(VenueListActivity.class);
			break;
			
		default:
			break;
		}
	}

	// Starts the given activity with no extras; used by the action bar, the footer and the feature
	// menu.
	private void goActivity(Class<?> className) {
		Intent intent = new Intent();
		intent.setClass(activity, className);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// the first four list positions are header views
		if (position >= 4) {
			Intent intent = new Intent();
			intent.setClass(activity, VenueDetailActivity.class);
			intent.putExtra("venue_id", venueAdapter.getItem(position-4).getVenueId());
			startActivity(intent);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		getMainLst();
	}
	class FeaturesMenuClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions index the FeaturesMenuAdapter grid; 0 to 7 each open one screen, with 7
			// passing PageActionsActivity.NEWS as pageId, and other positions do nothing.
			switch (position) {
			case 0:
				goActivity(VenueListActivity.class);
				break;
			case 1:
				goActivity(ActivitiesActivity.class);
				break;
			case 2:
				goActivity(PathRepairActivity.class);
				break;
			case 3:
				goActivity(GuideActivity.class);
				break;
			case 4:
				goActivity(ScientificFitnessActivity.class);
				break;
			case 5:
				goActivity(InstructorActivity.class);
				break;
			case 6:
				goActivity(VenueSearchActivity.class);
				break;
			case 7:
				Intent intent = new Intent();
				intent.setClass(getActivity(), PageActionsActivity.class);
				intent.putExtra("pageId", PageActionsActivity.NEWS);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
		
	}
	
	public class LocationListener implements BDLocationListener {
		
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Stops after the first callback, so each getLocation call leads to one venue fetch.
			if(mLocationClient != null && mLocationClient.isStarted()){
				mLocationClient.stop();
			}
			// Coordinates are saved only for GPS or network fixes; for any other result type,
			// whatever was stored before is used.
			if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
				SharedUtils.saveData(activity, SharedUtils.Lat, String.valueOf(location.getLatitude()));
				SharedUtils.saveData(activity, SharedUtils.Lon, String.valueOf(location.getLongitude()));
			}
			// Sent whatever the result type, so the venue list loads even when location fails.
			locationHandler.sendEmptyMessage(FINISH_POSITIONING);
		}
	}
}
