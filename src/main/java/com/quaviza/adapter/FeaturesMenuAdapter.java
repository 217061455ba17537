/*
 * Feeds a fixed grid menu of eight entries, pairing each icon in one array with the label at the
 * same index in the other. Cells are recycled through a holder stored in the view tag.
 */
package com.quaviza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.sportsmanagementclient.R;

/**
 * 功能菜单adapter
 * 
 * 
 */
public class FeaturesMenuAdapter extends BaseAdapter {
	/**
	 * Order must match texts: position n shows images[n] beside texts[n].
	 */
	private Integer[] images = {
			R.drawable.btn_home_1,
			R.drawable.btn_home_2,
			R.drawable.btn_home_3,
			R.drawable.btn_home_4,
			R.drawable.btn_home_5,
			R.drawable.btn_home_6,
			R.drawable.btn_home_7,
			R.drawable.btn_home_8
		};
	private Integer[] texts = {
		R.string.venue_book,
		R.string.activity,
		R.string.path_repair,
		R.string.fitness_to_me,
		R.string.scientific_fitness,
		R.string.instructor_for_short,
		R.string.look_for_venue,
		R.string.news
	};
	private Context context;

	public FeaturesMenuAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Only the icon array sets the count, so texts must hold at least as many entries, or
		// getView fails at the later positions.
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed as an Integer, because the menu has no model objects.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImgTextWrapper imageTextWrapper;
		if (convertView == null) {
			imageTextWrapper = new ImgTextWrapper();
			convertView = LayoutInflater.from(context).inflate(R.layout.features_menu_item,parent,false);
			imageTextWrapper.imageView = (ImageView) convertView.findViewById(R.id.id_girdview_img);
			imageTextWrapper.textView = (TextView) convertView.findViewById(R.id.id_gridview_txt);

			convertView.setTag(imageTextWrapper);
		} else {
			imageTextWrapper = (ImgTextWrapper) convertView.getTag();
		}
		// The icon is set as the view's background, not as its image source.
		imageTextWrapper.imageView.setBackgroundResource(images[position]);
		imageTextWrapper.textView.setText(texts[position]);
		return convertView;
	}

	class ImgTextWrapper {
		ImageView imageView;
		TextView textView;
	}
}
