/*
 * Drives the home tab of the main activity against the test server and checks its pull-to-refresh
 * list of adverts, feature menu and recommended venues. startHome builds MainActivity, takes the
 * fragment tagged "0" and waits until row 3 reads "推荐场馆", so each test reads the list only after
 * the feed has arrived. row, footer and venueNames read straight from the list's adapter instead
 * of from laid-out children. Tests that change the server data load it before startHome or before
 * calling onRefresh. opened takes the next started intent from a queue, so each tap that opens a
 * screen must be followed by exactly one opened call, in the same order.
 */
package com.quaviza.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.adapter.VenueAdapter;
import com.quaviza.home.activity.ActivitiesActivity;
import com.quaviza.home.guide.GuideActivity;
import com.quaviza.home.instructor.InstructorActivity;
import com.quaviza.pathrepair.PathRepairActivity;
import com.quaviza.search.VenueSearchActivity;
import com.quaviza.sportsmanagementclient.AdvertWebActivity;
import com.quaviza.sportsmanagementclient.MainActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.sportsmanagementclient.ScientificFitnessActivity;
import com.quaviza.utils.SharedUtils;
import com.quaviza.venuebook.VenueListActivity;
import com.quaviza.venuebook.VenueListActivityTest;
import com.quaviza.venuedetail.VenueDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(AppRunner.class)
public class HomeFragmentTest {
    /**
     * Set by startHome, so every test calls it before using these fields.
     */
    private MainActivity activity;
    private HomeFragment home;
    private ListView list;

    private void startHome() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("0");
        // getRefreshableView returns the inner ListView, whose adapter also counts the header rows
        // and the footer.
        list = ((PullToRefreshListView) home.getView().findViewById(R.id.home_venue_list)).getRefreshableView();
        // Row 3 is the "推荐场馆" heading. Its text is filled in only once the feed has loaded, so
        // polling it for up to 10 s waits for the data.
        assertTrue(Ui.waitFor(() -> "推荐场馆".equals(((TextView) row(3)).getText().toString()), 10000));
    }

    /** A row of the list: the library's header, then the banner, the menu and 推荐场馆, the venues, the "more" footer. */
    private View row(int position) {
        // No view is passed for reuse. At header and footer positions HeaderViewListAdapter hands
        // back the registered view itself, so taps on those views reach the real list; venue
        // positions are built by the wrapped adapter.
        return list.getAdapter().getView(position, null, list);
    }

    private View footer() {
        // The last adapter position is always the "more" footer, because the count includes the
        // footer.
        return row(list.getAdapter().getCount() - 1);
    }

    private String venueNames() {
        // Unwrapping HeaderViewListAdapter reaches the VenueAdapter, so only venues are counted,
        // not the banner, menu or heading rows.
        VenueAdapter venues = (VenueAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < venues.getCount(); i++) {
            // A comma goes before every name except the first. Four venues give "a,b,c,d", and no
            // venues give "".
            names.append(i > 0 ? "," : "").append(venues.getItem(i).getVenueName());
        }
        return names.toString();
    }

    private Intent opened(Class<?> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue. If nothing was
        // started it returns null, and getComponent then throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeFeedShowsAdvertsAndRecommendedVenuesAndOpensThem() throws Exception {
        startHome();
        assertEquals("宁波市体育馆,月湖羽毛球馆,海曙区全民健身中心,鄞州体育馆", venueNames());
        assertEquals(View.VISIBLE, footer().getVisibility());
        Ui.run(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the server's version is this one (1.2.1)

        // the banner: one page and one dot per advert; the dots and the tap follow the page shown
        JSONArray adverts = Ui.seedData().getJSONArray("Adverts");
        ViewGroup banner = row(1).findViewById(R.id.adgallery);
        ViewGroup dots = row(1).findViewById(R.id.ovalLayout);
        assertEquals(3, dots.getChildCount());
        // Two turns check that after the timed advance the dots, the tap and the opened page all
        // follow the new page.
        for (int turn = 0; turn < 2; turn++) {
            int shown = -1;
            for (int i = 0; i < 3; i++) {
                boolean visible = banner.getChildAt(i).getVisibility() == View.VISIBLE;
                // shown ends as the index of the visible page. The dot assertion just below fails
                // if the dot of any page disagrees with its visibility.
                shown = visible ? i : shown;
                // getCreatedFromResId gives the resource the drawable was loaded from, which tells
                // the selected dot from a normal one.
                int dot = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
                assertEquals(visible ? R.drawable.icon_dot_selected : R.drawable.icon_dot_normal, dot);
            }
            banner.getChildAt(shown).performClick();
            Intent advert = opened(AdvertWebActivity.class);
            // The advert URL is the server.url system property followed by the advert's relative
            // Url, e.g. the base plus a path such as "/x".
            String url = System.getProperty("server.url") + adverts.getJSONObject(shown).getString("Url");
            assertEquals(url, advert.getStringExtra("advert_url"));
            String title = adverts.getJSONObject(shown).getString("Title");
            assertEquals(title, advert.getStringExtra("advert_title"));
            // Building the advert screen from the captured intent checks that its web view loads
            // that URL and that the advert title heads the screen.
            AdvertWebActivity page = Robolectric.buildActivity(AdvertWebActivity.class, advert).setup().get();
            assertEquals(url, shadowOf((WebView) page.findViewById(R.id.actions_webview)).getLastLoadedUrl());
            assertTrue(Ui.screenText(page).startsWith(title + "\n"));
            // Idling the main looper for 3 s lets the banner's timer move on one page. Page 2
            // wraps back to 0 through the modulo.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals(View.VISIBLE, banner.getChildAt((shown + 1) % 3).getVisibility());
        }

        // Positions 0 to 3 are the library header, banner, menu and heading, so position 5 is the
        // second venue, v02.
        list.performItemClick(null, 5, 5);
        assertEquals("v02", opened(VenueDetailActivity.class).getStringExtra("venue_id"));
        // Position 3 is the heading row; a tap there must start nothing, so the queue stays empty.
        list.performItemClick(null, 3, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        footer().findViewById(R.id.btn_more_footer).performClick();
        opened(VenueListActivity.class);
    }

    @Test
    public void aKnownPositionIsSentSoTheNearestVenuesComeFirst() {
        Context app = RuntimeEnvironment.getApplication();
        // Fine location is granted and a GPS fix is set as the last known location before
        // startHome, so the fragment can read a position as it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location yinzhou = new Location(LocationManager.GPS_PROVIDER);
        yinzhou.setLatitude(29.8210);
        yinzhou.setLongitude(121.5470);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, yinzhou);
        startHome();
        // The double 29.8210 is saved as the string "29.821", since the trailing zero is dropped.
        assertEquals("29.821", SharedUtils.getData(app, SharedUtils.Lat, ""));
        assertEquals("鄞州体育馆,月湖羽毛球馆,海曙区全民健身中心,宁波市体育馆", venueNames());
    }

    @Test
    public void pullDownReloadsAndNoRecommendedVenueEmptiesTheList() throws Exception {
        startHome();
        JSONObject data = Ui.seedData();
        JSONArray all = data.getJSONArray("Venues");
        for (int i = 0; i < all.length(); i++) {
            // Marks only v05 as recommended, so after the refresh the list should hold just
            // "百丈网球场".
            all.getJSONObject(i).put("Recommend", all.getJSONObject(i).getString("VenueId").equals("v05"));
        }
        AppRunner.server().load(data.toString());
        // Calling onRefresh with null runs the pull-down handler directly, without a gesture.
        home.onRefresh(null);
        assertTrue(Ui.waitFor(() -> venueNames().equals("百丈网球场"), 10000));

        // Index 4 must be v05, the only recommended venue, so clearing it leaves nothing
        // recommended.
        all.getJSONObject(4).put("Recommend", false);
        AppRunner.server().load(data.toString());
        home.onRefresh(null);
        assertTrue(Ui.waitFor(() -> venueNames().isEmpty(), 10000));
        // With no venues the heading row is blanked and the footer becomes INVISIBLE, not GONE.
        assertEquals("", ((TextView) row(3)).getText().toString());
        assertEquals(View.INVISIBLE, footer().getVisibility());
    }

    @Test
    public void aNewerVersionOffersItsNotes() throws Exception {
        JSONObject data = Ui.seedData();
        // The server's version is raised above the app's before startHome, so the version check
        // runs against it at start.
        data.getJSONObject("Version").put("Version", "1.3.0");
        AppRunner.server().load(data.toString());
        startHome();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("发现新版本", shadowOf(notice).getTitle().toString());
        assertEquals("1. 新增健身路径报修\n2. 订单支持会员卡支付\n3. 修复已知问题", shadowOf(notice).getMessage().toString());
        // The positive button should start an ACTION_VIEW intent for the server's /MobileApp/About
        // page. idleMainLooper lets the click's posted work run first.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(System.getProperty("server.url") + "/MobileApp/About", download.getDataString());
    }

    @Test
    public void eachFeatureCellOpensItsScreen() {
        startHome();
        // Waits for the start-up lists as the venue list test does, before any feature screen is
        // built below.
        VenueListActivityTest.waitForStartUpLists();
        GridView menu = row(2).findViewById(R.id.id_features_menu);
        assertEquals(8, menu.getAdapter().getCount());
        // The screens are listed in the grid's cell order, cell 0 to cell 7.
        Class<?>[] screens = {VenueListActivity.class, ActivitiesActivity.class, PathRepairActivity.class, GuideActivity.class,
                ScientificFitnessActivity.class, InstructorActivity.class, VenueSearchActivity.class, PageActionsActivity.class};
        for (int i = 0; i < 8; i++) {
            menu.performItemClick(null, i, i);
            Intent intent = opened(screens[i]);
            // Only the last cell passes pageId 9; the others pass no pageId, so the default -1
            // comes back.
            assertEquals(i == 7 ? 9 : -1, intent.getIntExtra("pageId", -1));
            // Building each opened screen from its intent checks that it starts without throwing.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup();
        }
    }
}
