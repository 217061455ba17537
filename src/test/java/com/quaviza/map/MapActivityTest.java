/*
 * Opens venue v09's detail screen, taps the address in its list header and builds MapActivity from
 * the intent that tap started. The screen must begin with the venue name and address, then its
 * latitude and longitude to four decimal places.
 */
package com.quaviza.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.venuedetail.VenueDetailActivity;
import com.quaviza.venuedetail.VenueDetailActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class MapActivityTest {

    @Test
    public void theVenuesAddressOpensItsPlace() {
        VenueDetailActivity detail = VenueDetailActivityTest.open("v09", "鄞州体育馆");
        VenueDetailActivityTest.header(detail).findViewById(R.id.address).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        assertTrue(Ui.screenText(map).startsWith("鄞州体育馆\n鄞州区天童南路1号\n纬度：29.8200\n经度：121.5480\n"));
    }
}
