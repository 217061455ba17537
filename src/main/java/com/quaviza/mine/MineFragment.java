/*
 * Drives the profile page. It shows the user header and cache size, and its rows open feedback,
 * settings, orders, collections, the member page, about and questions, or run cache cleaning and
 * an update check. onCreateView routes every row's click to this fragment's onClick and caches
 * three views. onResume refreshes the header and cache size each time the page returns, so a login
 * or settings change made on another screen shows up. Account rows check LoginUtils.hasLogin and
 * open LoginActivity when it is false. checkAppVersion posts a signed request and hands the
 * returned URL and notes to UpdateManager when the version string differs from
 * AppConfig.APP_VERSION.
 */
package com.quaviza.mine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaviza.login.LoginActivity;
import com.quaviza.mine.mycollect.CollectActivity;
import com.quaviza.mine.myorder.OrderListActivity;
import com.quaviza.mine.mysettings.MySettingsActivity;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.BaseFragment;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.AppConfig;
import com.quaviza.utils.Constants;
import com.quaviza.utils.DataCleanManager;
import com.quaviza.utils.DialogUtils;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.UpdateManager;
import com.squareup.picasso.Picasso;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  导航菜单
 */
public class MineFragment extends BaseFragment implements View.OnClickListener{
	
	private static final String TAG = "MineFragment";
	
	private ImageView userPhotoView;
	private TextView userCodeView;
	private TextView cacheSizeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setActionBarTitle("");
		// The three-argument initView comes from the base class. It is separate from the private
		// initView(View) below, which caches the header and cache views.
		View view = initView(inflater, container, R.layout.fragment_mine);
		view.findViewById(R.id.cell_title).setOnClickListener(this);
		view.findViewById(R.id.my_order).setOnClickListener(this);
		view.findViewById(R.id.my_collect).setOnClickListener(this);
		view.findViewById(R.id.my_events).setOnClickListener(this);
		view.findViewById(R.id.my_member).setOnClickListener(this);
		view.findViewById(R.id.about).setOnClickListener(this);
		view.findViewById(R.id.clean_cache).setOnClickListener(this);
		view.findViewById(R.id.feedback).setOnClickListener(this);
		view.findViewById(R.id.check_updates).setOnClickListener(this);
		view.findViewById(R.id.common_question).setOnClickListener(this);
		// This must run before onResume, because setUserInfo uses the cached views.
		initView(view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here instead of in onCreateView lets the header pick up a login or profile
		// change made while another screen was open.
		setUserInfo();
	}
	
	private void initView(View view) {
		if (view != null) {
			userPhotoView = (ImageView) view.findViewById(R.id.user_photo);
			userCodeView = (TextView) view.findViewById(R.id.user_code);
			cacheSizeView = (TextView) view.findViewById(R.id.cache_size);
		}
	}

	private void setUserInfo() {
		try {
			// A failed size lookup is only printed and leaves the previous label text in place.
			cacheSizeView.setText(DataCleanManager.getTotalCacheSize(getActivity()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When logged out, the user sees the login prompt and the default photo, and the return
		// skips the stored profile values.
		if (!isUserLogined()) {
			userCodeView.setText(R.string.click_login);
			Picasso.with(getActivity())
					.load(R.drawable.icon_default_user_photo)
					.into(userPhotoView);
			return;
		}
		String url = User.getInstance(getActivity()).getHeadImg();
		// An empty URL or name leaves the view's current image or text unchanged instead of
		// clearing it.
		if (!url.isEmpty()) {
			// The remote photo is loaded with Universal Image Loader, while the local default
			// drawable above goes through Picasso.
			ImageLoader.getInstance().displayImage(url ,userPhotoView);
		}
		String nickname = User.getInstance(getActivity()).getName();
		if (!nickname.isEmpty()) {
			userCodeView.setText(nickname);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.feedback:
			intent = new Intent();
			intent.setClass(activity, FeedbackActivity.class);
			startActivity(intent);
			break;
		
		case R.id.cell_title:
            // Each account row follows the same pattern: it opens its screen when logged in and
            // opens LoginActivity otherwise.
            if (LoginUtils.hasLogin(getActivity())) {
			    intent = new Intent();
    			intent.setClass(activity, MySettingsActivity.class);
    			startActivity(intent);
            } else {
                intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
            }
			break;

		case R.id.my_order:
            if (LoginUtils.hasLogin(getActivity())) {
			    intent = new Intent();
    			intent.setClass(activity, OrderListActivity.class);
    			startActivity(intent);
            } else {
                intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
            }
			break;
			
		case R.id.my_collect:
            if (LoginUtils.hasLogin(getActivity())) {
			    intent = new Intent();
    			intent.setClass(activity, CollectActivity.class);
    			startActivity(intent);
            } else {
                intent = new Intent(activity, LoginActivity.class);
                startActivity(intent);
            }
			break;
			
		case R.id.my_member:
		    if (LoginUtils.hasLogin(getActivity())) {
    			intent = new Intent();
    			// pageId tells PageActionsActivity which page to show. The member page also gets
    			// the current userCode.
    			intent.putExtra("pageId", PageActionsActivity.MYMEMBER);
    	        intent.putExtra("userCode", User.getInstance(getActivity())
    	                .getUserCode());
    	        intent.setClass(getActivity(), PageActionsActivity.class);
    	        startActivity(intent);
		    } else {
		        intent = new Intent(activity, LoginActivity.class);
		        startActivity(intent);
		    }
		    break;
			
		case R.id.about:
			intent = new Intent();
			intent.putExtra("pageId", PageActionsActivity.ABOUT);
			intent.setClass(getActivity(), PageActionsActivity.class);
			startActivity(intent);
			break;
			
		case R.id.clean_cache:
			try {
				// After clearing, the size is read again so the label shows whatever remains. If
				// either call throws, the label is set to "0K".
				DataCleanManager.clearAllCache(getActivity());
				cacheSizeView.setText(DataCleanManager.getTotalCacheSize(getActivity()));
			} catch (Exception e) {
				e.printStackTrace();
				cacheSizeView.setText("0K");
			} 
			break;
			
		case R.id.common_question:
            intent = new Intent();
            intent.putExtra("pageId", PageActionsActivity.QUESTION);
            intent.setClass(getActivity(), PageActionsActivity.class);
            startActivity(intent);
			break;
			
		case R.id.check_updates:
			checkAppVersion();
			break;
			
		// Registered ids with no case here, such as my_events, end up in this branch and do
		// nothing.
		default:
			break;

		}
	}

	private void checkAppVersion() {
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(getActivity(), null, "正在检查更新");
		// The user can close the dialog by touching outside it while the request is still running.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		JSONObject header = RequestHelper.getInstance(activity).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("Type", 1);
			body.put("Source", 1);
			header.put("Sign", RequestHelper.getInstance(activity).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(activity).getFormatParams(header, body);
		NetworkUtils.getInstance(activity.getApplicationContext())
				.getStringForPost(NetworkUtils.CHECK_APP_VERSION, params,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								Logger.d(TAG, "checkAppVersion:" + response);
								try {
									JSONObject responseObject = new JSONObject(response);
									String retCode = responseObject.getString("RetCode");
									if (Constants.RESPONSE_OK.equals(retCode)) {
										JSONObject appInfo = responseObject
												.getJSONObject("VersionMsg");
										if (shouldUpdateApp(appInfo.getString("Version"))) {
											// The notes are split on the exact sequence "\n\r".
											// For example, "Fix A\n\rFix B" gives ["Fix A", "Fix
											// B"], while text joined by "\r\n" stays one entry.
											String[] updateInfo = appInfo
													.getString("Explain")
													.split(
															"\n\r");
											UpdateManager manager = new UpdateManager(
													activity,
													appInfo.getString("Url"),
													updateInfo);
											manager.showNoticeDialog();
										} else {
											showMsg("当前为最新版本");
										}
									} else {
										showMsg(responseObject
												.getString("RetMsg"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								} finally {
									// The dialog is dismissed even if VersionMsg, Version, Explain
									// or Url is missing.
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

	private boolean shouldUpdateApp(String latestVersion) {
		// Any mismatch counts as an update, not only a newer version. For example, a server value
		// of "1.0" against an app value of "1.1" still opens the update notice.
		return !latestVersion.equals(AppConfig.APP_VERSION);
	}
}
