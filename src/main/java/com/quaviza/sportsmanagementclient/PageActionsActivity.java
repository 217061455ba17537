/*
 * Shows one server page in a WebView, chosen by the integer pageId extra; the same id picks both
 * the action bar title and the URL. Most URLs carry a millisecond timestamp followed by the MD5 of
 * that timestamp plus a fixed salt, and some add values read from other intent extras. Links open
 * inside the same WebView, a progress bar tracks loading, and Back walks the WebView's history
 * before closing the screen. Page scripts reach the JavaScriptObject bridge under the name
 * LaunchJs.
 */
package com.quaviza.sportsmanagementclient;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quaviza.utils.MD5;
import com.quaviza.utils.NetworkUtils;

@SuppressLint("SetJavaScriptEnabled")
public class PageActionsActivity extends BaseActivity {

	/**
	 * Values of the pageId extra; each has one URL case and one title case below.
	 */
	public static final int REGISTER = 0;
	public static final int FORGETPASSWORD = 1;
	public static final int MODIFYPHONE = 2;
	public static final int ABOUT = 3;
	public static final int QUESTION = 4;
	public static final int MYMEMBER = 5;
	public static final int VIEWACTIVITY = 6;
	public static final int ViewInstructor = 7;
	public static final int ViewGuideStation = 8;
	public static final int NEWS = 9;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_actions);

		// -1 when the extra is missing, which matches no case, so both the title and the URL stay
		// empty.
		int pageId = getIntent().getIntExtra("pageId", -1);
		setActionBarTitle(getActionBarTitle(pageId));
		final ProgressBar bar = (ProgressBar) findViewById(R.id.actions_progress);
		webView = (WebView) findViewById(R.id.actions_webview);
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);// 允许javascript脚本
		// The cache is off, so each load fetches the page from the server.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; below 100 it is shown again if hidden and set to the
				// current value.
				if (newProgress == 100) {
					// 网页加载完成
					bar.setVisibility(View.GONE);
				} else {
					// 加载中
					if (View.INVISIBLE == bar.getVisibility()
							|| View.GONE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}

					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

		});

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this WebView rather than in an external browser.
				view.loadUrl(url);
				return true;
			}
		});

		// The bridge gets this activity, so a script call with type 0 closes this screen.
		webView.addJavascriptInterface(new JavaScriptObject(this), "LaunchJs");

		webView.loadUrl(getPageUrl(pageId));
	}

	private String getPageUrl(int pageId) {
		// The timestamp is read once, so the plain value and the hashed value are the same number.
		String timeStamp = String.valueOf(System.currentTimeMillis());
		String url = "";

		switch (pageId) {
		case REGISTER:
			// The mobile value is the timestamp text with the hash appended directly after it.
			url = NetworkUtils.BaseIP + "/MobileApp/Register?mobile=" + timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT")
					+ "&s=1";
			break;
		case FORGETPASSWORD:
			url = NetworkUtils.BaseIP + "/MobileApp/ForgetPassword?mobile="
					+ timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT")
					+ "&s=1";
			break;
		case MODIFYPHONE:
			url = NetworkUtils.BaseIP + "/MobileApp/ModifyPhone?mobile="
					+ timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT")
					+ "&s=1";
			break;
		case ABOUT:
			url = NetworkUtils.BaseIP + "/MobileApp/About?mobile=" + timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT")
					+ "&s=1";
			break;
		case QUESTION:
			url = NetworkUtils.BaseIP + "/MobileApp/Question?mobile="
					+ timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT")
					+ "&s=1";
			break;
		case MYMEMBER:
			String userCode = getIntent().getStringExtra("userCode");
			url = NetworkUtils.BaseIP + "/MobileApp/MyMember?mobile=" + timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT")
					+ "&s=1&usercode=" + userCode;
			break;
		case VIEWACTIVITY:
			String id = getIntent().getStringExtra("activityid");
			url = NetworkUtils.BaseIP + "/MobileApp/ViewActivity?mobile=" + timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT") + "&s=1&activityid=" + id;
			break;
		case ViewInstructor:
			String instructorid = getIntent().getStringExtra("instructorid");
			url = NetworkUtils.BaseIP + "/MobileApp/ViewInstructor?mobile="
					+ timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT")
					+ "&s=1" + "&instructorid=" + instructorid;
			break;
		case ViewGuideStation:
			// The areaid extra is sent as the guideid parameter. name goes through Uri.encode
			// because it can hold spaces or non-ASCII text, while the ids are appended as they
			// are.
			String guideid = getIntent().getStringExtra("areaid");
			String name = getIntent().getStringExtra("name");
			url = NetworkUtils.BaseIP + "/MobileApp/ViewGuideStation?mobile="
					+ timeStamp
					+ MD5.getMD5(timeStamp + "YOUR_SIGN_SALT")
					+ "&s=1" + "&guideid=" + guideid + "&name=" + Uri.encode(name);
			break;
		case NEWS:
			// News is the only page without the timestamp and hash.
			url = NetworkUtils.BaseIP + "/MobileApp/News";
			break;
		}
		return url;
	}

	private String getActionBarTitle(int pageId) {
		// Unknown ids leave the title empty.
		String title = "";

		switch (pageId) {
		case REGISTER:
			title = getString(R.string.register);
			break;

		case FORGETPASSWORD:
			title = getString(R.string.forget_password);
			break;

		case MODIFYPHONE:
			title = getString(R.string.modify_phone);
			break;

		case ABOUT:
			title = getString(R.string.about_app);
			break;

		case QUESTION:
			title = getString(R.string.common_question);
			break;

		case MYMEMBER:
			title = getString(R.string.my_member);
			break;
		case VIEWACTIVITY:
			title = getString(R.string.activity_detail);
			break;
		case ViewInstructor:
			title = getString(R.string.instructor_detail);
			break;
		case ViewGuideStation:
			title = getString(R.string.guide_detail);
			break;
		case NEWS:
			title = getString(R.string.news);
			break;
		}
		return title;
	}

	@Override
	public void onBackPressed() {
		// Back first steps through pages opened inside the WebView; the activity closes only when
		// no history remains.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
