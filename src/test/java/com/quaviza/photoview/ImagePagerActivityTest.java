/*
 * Opens venue v09's detail screen, clicks its header and takes the intent that the click started.
 * It builds the photo pager from that intent and checks that the page counter text follows the
 * ViewPager's position.
 */
package com.quaviza.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.venuedetail.VenueDetailActivity;
import com.quaviza.venuedetail.VenueDetailActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class ImagePagerActivityTest {

    @Test
    public void theVenuesPhotosArePagedThrough() {
        VenueDetailActivity detail = VenueDetailActivityTest.open("v09", "鄞州体育馆");
        VenueDetailActivityTest.header(detail).findViewById(R.id.venue_header).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ImagePagerActivity photos = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
        ViewPager pager = photos.findViewById(R.id.image_pager);
        // v09 has two photos, and the counter is one-based, starting at "1/2".
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(Ui.screenText(photos).startsWith("1/2\n"));
        // setCurrentItem(1) shows the second page, so the counter becomes "2/2".
        pager.setCurrentItem(1);
        assertTrue(Ui.screenText(photos).startsWith("2/2\n"));
    }
}
