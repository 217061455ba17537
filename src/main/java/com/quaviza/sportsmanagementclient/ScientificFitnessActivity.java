package com.quaviza.sportsmanagementclient;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quaviza.utils.NetworkUtils;

/**
 *  科学健身
 */
public class ScientificFitnessActivity extends BaseActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_actions);
		setActionBarTitle(getString(R.string.scientific_fitness));
		webView = (WebView) findViewById(R.id.actions_webview);
		AdvertWebActivity.initWebView(webView, (ProgressBar) findViewById(R.id.actions_progress));
		webView.loadUrl(NetworkUtils.BaseIP + "/MobileApp/ScientificFitness");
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
