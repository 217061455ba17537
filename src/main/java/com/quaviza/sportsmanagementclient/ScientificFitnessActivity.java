/*
 * Reuses the advert web screen with a fixed title string and a page under NetworkUtils.BaseIP, so
 * the advert extras are not read.
 */
package com.quaviza.sportsmanagementclient;

import com.quaviza.utils.NetworkUtils;

/**
 *  科学健身：与广告详情页相同的网页界面
 */
public class ScientificFitnessActivity extends AdvertWebActivity {

	@Override
	protected String getPageTitle() {
		return getString(R.string.scientific_fitness);
	}

	@Override
	protected String getPageUrl() {
		return NetworkUtils.BaseIP + "/MobileApp/ScientificFitness";
	}
}
