/*
 * Main tab screen that hosts three fragment tabs (home, find, mine) in a FragmentTabHost, with one
 * content container that other fragments can be pushed into. Tabs are built from three parallel
 * arrays, and each tab's title and badge views are kept in lists in the same index order, so the
 * tab tag, array index and list index all match. The navigation helpers change the back stack and
 * then hide the keyboard. Back must be pressed twice within two seconds to leave.
 */
package com.quaviza.sportsmanagementclient;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviza.find.FindFragment;
import com.quaviza.home.HomeFragment;
import com.quaviza.mine.MineFragment;
import com.quaviza.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements
		TabHost.OnTabChangeListener {
	public FragmentTabHost mTabHost;
	private ArrayList<TextView> tabTitleViews, tabBadgeViews;
	private TextView selectTextView;
	private FragmentTransaction ft;
	private FragmentManager fm;

	/**
	 * fragments, tabItemImages and tabTitles must keep the same length and order, because index i
	 * of each describes tab i.
	 */
	private Class<?> fragments[] = { HomeFragment.class, FindFragment.class,
			MineFragment.class };
	private int tabItemImages[] = { R.drawable.tab_home_btn,
			R.drawable.tab_find_btn, R.drawable.tab_mine_btn };
	private int tabTitles[] = { R.string.home_page, R.string.find, R.string.mine };

	/**
	 * Time of the last Back press that showed the exit hint; 0 means no hint has been shown yet.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		fm = getSupportFragmentManager();
		initTabView();
	}
	
	/**
	 * 初始化tab页面
	 */
	private void initTabView() {
		int count = fragments.length;
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.setBackgroundResource(R.drawable.up_line_background);

		tabTitleViews = new ArrayList<TextView>(count);
		tabBadgeViews = new ArrayList<TextView>(count);
		for (int i = 0; i < count; i++) {
			// The tab tag is the index as a string, which onTabChanged parses back into a list
			// index; for example, tab "2" selects tabTitleViews.get(2).
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec("" + i)
					.setIndicator(getTabItemView(i));
			mTabHost.addTab(tabSpec, fragments[i], null);
			// The divider is cleared on each add so the tab widget shows no separators.
			mTabHost.getTabWidget().setDividerDrawable(null);
		}

		// The first tab starts selected, so its title is orange before any change event arrives.
		selectTextView = tabTitleViews.get(0);
		selectTextView.setTextColor(getResources().getColor(R.color.orange));

		mTabHost.setOnTabChangedListener(this);
	}

	/**
	 * 构造Tab上的Item
	 */
	private View getTabItemView(int index) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_item_view,
				null, false);
		ImageView tabItemImage = (ImageView) view
				.findViewById(R.id.tab_item_image);
		tabItemImage.setImageResource(tabItemImages[index]);
		TextView tabItemText = (TextView) view.findViewById(R.id.tab_item_text);
		tabItemText.setText(getString(tabTitles[index]));
		// Views are added in creation order, so a view's list position equals its tab index.
		tabTitleViews.add(tabItemText);

		TextView tabItemBadge = (TextView) view
				.findViewById(R.id.tab_item_badge);
		tabBadgeViews.add(tabItemBadge);
		return view;
	}

	/**
	 * 跳转Tab页回调
	 */
	@Override
	public void onTabChanged(String tabId) {
		// 选中一个tab时，取消上次选中tab的效果
		selectTextView.setTextColor(getResources().getColor(R.color.drak_gray));
		// The old title is already grey at this point; the parsed tag picks the new title to
		// colour.
		int tag = Integer.valueOf(tabId);
		selectTextView = tabTitleViews.get(tag);
		// 设置选中tab字体的颜色效果
		selectTextView.setTextColor(getResources().getColor(R.color.orange));
	}

	/**
	 * 隐藏键盘
	 */
	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive(); // isOpen若返回true，则表示输入法打开
		if (isOpen && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 显示键盘
	 */
	public void showSoftInput(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(getCurrentFocus() != null){
			imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * 设置tab右上的文本提示
	 */
	public void setBadgeViewText(int index, String text) {
		// index must be a tab index from 0 to 2. Empty text hides the badge, and null text throws.
		TextView badgeView = tabBadgeViews.get(index);
		
		if(text.isEmpty()){
			badgeView.setVisibility(View.GONE);
		}else{
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setText(text);
		}
	}
	
	/**
	 * 跳转回退栈页面(统一跳转入口)
	 */
	public void pushFragment(Fragment f) {
		pushFragment(f, true);
	}

	/**
	 * Replaces the contents of the tab container with f using slide animations; the last two
	 * animations play when the entry is popped. commitAllowingStateLoss commits even after state
	 * is saved, and the change can be lost if the activity is later restored.
	 */
	public void pushFragment(Fragment f, Boolean addToBackStack) {

		ft = fm.beginTransaction();
		ft.setCustomAnimations(R.animator.fragment_slide_left_enter,
				R.animator.fragment_slide_left_exit,
				R.animator.fragment_slide_right_enter,
				R.animator.fragment_slide_right_exit);
		ft.replace(R.id.realtabcontent, f);
		// Without a back stack entry, Back cannot return to the replaced fragment.
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commitAllowingStateLoss();
		hideSoftInput();
	}

	/**
	 * 弹出回退栈上的fragment
	 */
	public void popFragment() {
		fm.popBackStack();
		hideSoftInput();
	}

	/**
	 * 弹除回退栈中至根页面
	 */
	public void popToRootFragment() {
		// Calls popBackStack as many times as the manager lists fragments. Each call only queues a
		// pop, so the list size does not shrink during the loop, and pops on an empty stack do
		// nothing.
		int i = 0;
		while (i < fm.getFragments().size()) {
			fm.popBackStack();
			i++;
		}
		hideSoftInput();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks the shared NetworkUtils instance to cancel its requests once the screen stops.
		NetworkUtils.getInstance(this).cancelRequests();
	}

	@Override
	public void onBackPressed() {

		// The first press, or any press more than 2000 ms after the last hint, shows the hint and
		// restarts the window. A second press within 2000 ms, for example after 1500 ms, runs the
		// normal Back.
		if (System.currentTimeMillis() - exitTime > 2000) {
			Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}
	}
}
