/*
 * Shows a web page in a WebView with a progress bar, taking the title and URL from the
 * "advert_title" and "advert_url" extras. Subclasses change the page by overriding getPageTitle
 * and getPageUrl, which onCreate calls. The static initWebView holds the shared WebView setup. The
 * back key first steps back through the page history and only then leaves.
 */
package com.quaviza.sportsmanagementclient;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 *  广告详情页
 */
public class AdvertWebActivity extends BaseActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_actions);
		setActionBarTitle(getPageTitle());
		webView = (WebView) findViewById(R.id.actions_webview);
		initWebView(webView, (ProgressBar) findViewById(R.id.actions_progress));
		webView.loadUrl(getPageUrl());
	}

	protected String getPageTitle() {
		return getIntent().getStringExtra("advert_title");
	}

	protected String getPageUrl() {
		return getIntent().getStringExtra("advert_url");
	}

	/**
	 * 与PageActionsActivity相同的WebView设置：进度条与页内跳转
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public static void initWebView(WebView webView, final ProgressBar bar) {
		WebSettings settings = webView.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		// JavaScript is enabled and the cache is bypassed, so each load fetches the page again.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides once progress reaches 100 and shows again at any lower value.
				bar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
				bar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in the same view and returning true keeps navigation inside
				// this WebView.
				view.loadUrl(url);
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
