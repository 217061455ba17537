/*
 * Runs once at process start. It sets up the image loader with default settings, loads the saved
 * user and token into the User singleton, and requests the filter lists from the server. On a
 * success code, each list named in AREA_LISTS is stored as JSON text under its SharedUtils key;
 * failures are only logged.
 */
package com.quaviza.sportsmanagementclient;

import android.app.Application;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quaviza.model.User;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SportsApplication extends Application {

	private static final String TAG = "SportsApplication";

	// 应答中的列表名与本地存储键值一一对应
	private static final String[][] AREA_LISTS = {
			{ "AreaLst", SharedUtils.AreaLstKey },
			{ "RunItemLst", SharedUtils.RunItemLstKey },
			{ "SortLst", SharedUtils.SortLstKey },
			{ "GuideItemLst", SharedUtils.GuideItemLstKey },
			{ "GradLst", SharedUtils.GradLstKey },
			{ "RepairStatusLst", SharedUtils.RepairStatusLstKey } };

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		User.getInstance(this).initUser();
		User.getInstance(this).initUserToken();
		// The request is asynchronous, so onCreate returns before the lists arrive.
		getNingboArea();
	}

	/**
	 * 获取区域、项目、排序等筛选列表并保存到本地
	 */
	private void getNingboArea() {
		JSONObject header = RequestHelper.getInstance(this).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			// Sign is built from the header and an empty body.
			header.put("Sign", RequestHelper.getInstance(this).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(this).getFormatParams(header, body);
		NetworkUtils.getInstance(this).getStringForPost(NetworkUtils.GET_NINGBO_AREA, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.d(TAG, "getNingboArea:" + response);
						try {
							JSONObject responseObject = new JSONObject(response);
							if (Constants.RESPONSE_OK.equals(responseObject.getString("RetCode"))) {
								// Lists are saved in table order; if one named list is missing,
								// getJSONArray throws, the lists before it stay saved and the rest
								// are skipped.
								for (String[] list : AREA_LISTS) {
									SharedUtils.saveData(SportsApplication.this, list[1],
											responseObject.getJSONArray(list[0]).toString());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The failure is only logged, and nothing retries the request.
						Logger.e(TAG, error.toString());
					}
				});
	}
}
