/*
 * Shows a venue's name as the title, with its address and its latitude and longitude as text, all
 * read as strings from the "venue", "address", "lat" and "lng" extras of the starting Intent.
 */
package com.quaviza.map;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;

/**
 *  场馆位置：地址与经纬度
 */
public class MapActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		Intent intent = getIntent();
		setActionBarTitle(intent.getStringExtra("venue"));
		((TextView) findViewById(R.id.map_address)).setText(intent.getStringExtra("address"));
		((TextView) findViewById(R.id.map_coordinate)).setText("纬度：" + intent.getStringExtra("lat")
				+ "\n经度：" + intent.getStringExtra("lng"));
	}
}
