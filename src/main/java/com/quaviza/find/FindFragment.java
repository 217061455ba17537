/*
 * Shows the news page in a WebView inside a fragment, using the same web view setup as
 * AdvertWebActivity.
 */
package com.quaviza.find;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.quaviza.sportsmanagementclient.AdvertWebActivity;
import com.quaviza.sportsmanagementclient.BaseFragment;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;

/**
 *  发现：新闻资讯
 */
public class FindFragment extends BaseFragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setActionBarTitle(getString(R.string.find));
		View view = initView(inflater, container, R.layout.activity_page_actions);
		// webView stays set once assigned, so the lookup, the setup and loadUrl run only on the
		// first onCreateView of this fragment instance.
		if (webView == null) {
			webView = (WebView) view.findViewById(R.id.actions_webview);
			AdvertWebActivity.initWebView(webView, (ProgressBar) view.findViewById(R.id.actions_progress));
			webView.loadUrl(NetworkUtils.NEWS_URL);
		}
		return view;
	}
}
