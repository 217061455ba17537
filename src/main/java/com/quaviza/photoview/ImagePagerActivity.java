/*
 * Pages through the image URLs passed in the "image_urls" extra, one full-size ImageView per page,
 * and keeps the title showing the position as "current/total". A pager listener updates the title
 * when the page changes. showIndex(0) sets the title for the first page, because the listener only
 * reacts to later changes.
 */
package com.quaviza.photoview;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;

/**
 *  场馆图片浏览
 */
public class ImagePagerActivity extends BaseActivity {

	private String[] urls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		urls = getIntent().getStringArrayExtra("image_urls");
		ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		showIndex(0);
	}

	private void showIndex(int position) {
		// Positions are zero-based, so page 0 out of 5 shows "1/5".
		setActionBarTitle((position + 1) + "/" + urls.length);
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own ImageView, so a view belongs to the page that
			// returned it from instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			NetworkUtils.getInstance(context).getImage(urls[position], imageView, R.drawable.image_loading);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
