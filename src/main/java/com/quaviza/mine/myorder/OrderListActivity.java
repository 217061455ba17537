/*
 * Shows the user's orders in four swipeable tabs, each an OrderContentFragment built with a
 * different status filter and false as its second argument. initView attaches a
 * FragmentPagerAdapter to the ViewPager, links the TabPageIndicator to the pager, and fills the
 * fragment list the adapter reads. The title array, the fragment list and the adapter count must
 * keep the same length and order.
 */
package com.quaviza.mine.myorder;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.quaviza.sportsmanagementclient.R;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单
 * 
 */

public class OrderListActivity extends FragmentActivity {
	
	private ViewPager viewPager;
	private FragmentPagerAdapter fragmentAdapter;
	private List<Fragment> fragments;
	/**
	 * Tab titles (all, unpaid, paid, refund orders); their order must match the fragments added in
	 * initView, since one position indexes both.
	 */
	private static final String[] title = { "全部","未付款", "已付款", "退款单" };
	/**
	 * Filter values passed to OrderContentFragment, one for each tab.
	 */
	private static final int ALL = -1;
	private static final int NEED_PAY = 0;
	private static final int HAD_PAY = 1;
	private static final int HAD_CANCLE = 2;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		initView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.order_viewpager);
		fragmentAdapter = new OrderListAdapter(getSupportFragmentManager());
		viewPager.setAdapter(fragmentAdapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
		// All three callbacks are empty, so changing tabs triggers nothing extra here.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Filled after the adapter is set; getItem reads this list by position, so it must hold
		// one fragment per title before the pager asks for pages.
		fragments = new ArrayList<Fragment>();

		OrderContentFragment tab01 = new OrderContentFragment(ALL, false);
		OrderContentFragment tab02 = new OrderContentFragment(NEED_PAY, false);
		OrderContentFragment tab03 = new OrderContentFragment(HAD_PAY, false);
		OrderContentFragment tab04 = new OrderContentFragment(HAD_CANCLE, false);
		fragments.add(tab01);
		fragments.add(tab02);
		fragments.add(tab03);
		fragments.add(tab04);
	}

	@SuppressLint("DefaultLocale")
	class OrderListAdapter extends FragmentPagerAdapter {

		public OrderListAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index inside the array; with four titles, position 5 would map
			// to 1.
			return title[position % title.length].toUpperCase();
		}

		@Override
		public int getCount() {
			// The count comes from the titles, not the fragment list, so the two must be the same
			// size.
			return title.length;
		}
	}
}
