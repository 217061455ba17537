package com.quaviza.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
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
import com.quaviza.venuedetail.VenueDetailActivity;
import com.quaviza.view.AdvertPollView;
import com.quaviza.view.MyGridView;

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
    private MainActivity activity;
    private HomeFragment home;
    private ListView list;

    private void startHome() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("0");
        list = ((PullToRefreshListView) home.getView().findViewById(R.id.home_venue_list)).getRefreshableView();
        assertTrue(Ui.waitFor(() -> "推荐场馆".equals(recommendHeader().getText().toString()), 10000));
    }

    private HeaderViewListAdapter rows() {
        return (HeaderViewListAdapter) list.getAdapter();
    }

    private View header(int position) {
        return rows().getView(position, null, list);
    }

    private TextView recommendHeader() {
        return (TextView) header(3);
    }

    private View footer() {
        return rows().getView(rows().getCount() - 1, null, list);
    }

    private VenueAdapter venues() {
        return (VenueAdapter) rows().getWrappedAdapter();
    }

    private String venueNames() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < venues().getCount(); i++) {
            names.append(venues().getItem(i).getVenueName()).append(i + 1 < venues().getCount() ? "," : "");
        }
        return names.toString();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeFeedShowsAdvertsAndRecommendedVenuesAndOpensThem() throws Exception {
        startHome();
        assertEquals(4, rows().getHeadersCount());
        assertEquals("宁波市体育馆,月湖羽毛球馆,海曙区全民健身中心,鄞州体育馆", venueNames());
        assertEquals(View.VISIBLE, footer().getVisibility());

        // the banner: one page and one dot per advert; the dots and the tap follow the page shown
        JSONArray adverts = Ui.seedData().getJSONArray("Adverts");
        AdvertPollView banner = header(1).findViewById(R.id.adgallery);
        ViewGroup dots = header(1).findViewById(R.id.ovalLayout);
        assertEquals(3, dots.getChildCount());
        for (int turn = 0; turn < 2; turn++) {
            int shown = shownPage(banner);
            for (int i = 0; i < 3; i++) {
                int dot = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
                assertEquals(i == shown ? R.drawable.icon_dot_selected : R.drawable.icon_dot_normal, dot);
            }
            banner.getChildAt(shown).performClick();
            Intent advert = next();
            assertEquals(AdvertWebActivity.class.getName(), advert.getComponent().getClassName());
            String url = System.getProperty("server.url") + adverts.getJSONObject(shown).getString("Url");
            assertEquals(url, advert.getStringExtra("advert_url"));
            assertEquals(adverts.getJSONObject(shown).getString("Title"), advert.getStringExtra("advert_title"));
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertEquals((shown + 1) % 3, shownPage(banner));
        }

        // list position 4 is the first venue (the library's header and three of the fragment's come first)
        list.performItemClick(null, 5, 5);
        Intent detail = next();
        assertEquals(VenueDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("v02", detail.getStringExtra("venue_id"));
        list.performItemClick(null, 3, 3);
        assertNull(next());

        footer().findViewById(R.id.btn_more_footer).performClick();
        assertEquals(VenueListActivity.class.getName(), next().getComponent().getClassName());
    }

    private static int shownPage(AdvertPollView banner) {
        int shown = -1;
        for (int i = 0; i < 3; i++) {
            if (banner.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertEquals(-1, shown);
                shown = i;
            }
        }
        return shown;
    }

    @Test
    public void aKnownPositionIsSentSoTheNearestVenuesComeFirst() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location yinzhou = new Location(LocationManager.GPS_PROVIDER);
        yinzhou.setLatitude(29.8210);
        yinzhou.setLongitude(121.5470);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, yinzhou);
        startHome();
        assertEquals("29.821", SharedUtils.getData(app, SharedUtils.Lat, ""));
        assertEquals("鄞州体育馆,月湖羽毛球馆,海曙区全民健身中心,宁波市体育馆", venueNames());
    }

    @Test
    public void pullDownReloadsAndNoRecommendedVenueEmptiesTheList() throws Exception {
        startHome();
        JSONObject data = Ui.seedData();
        JSONArray all = data.getJSONArray("Venues");
        for (int i = 0; i < all.length(); i++) {
            all.getJSONObject(i).put("Recommend", all.getJSONObject(i).getString("VenueId").equals("v05"));
        }
        AppRunner.server().load(data.toString());
        home.onRefresh(null);
        assertTrue(Ui.waitFor(() -> venueNames().equals("百丈网球场"), 10000));

        for (int i = 0; i < all.length(); i++) {
            all.getJSONObject(i).put("Recommend", false);
        }
        AppRunner.server().load(data.toString());
        home.onRefresh(null);
        assertTrue(Ui.waitFor(() -> venues().getCount() == 0, 10000));
        assertEquals("", recommendHeader().getText().toString());
        assertEquals(View.INVISIBLE, footer().getVisibility());
    }

    @Test
    public void theCurrentVersionShowsNothingAndANewerOneOffersItsNotes() throws Exception {
        startHome();
        Ui.run(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        JSONObject data = Ui.seedData();
        data.getJSONObject("Version").put("Version", "1.3.0");
        AppRunner.server().load(data.toString());
        startHome();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("发现新版本", shadowOf(notice).getTitle().toString());
        assertEquals("1. 新增健身路径报修\n2. 订单支持会员卡支付\n3. 修复已知问题", shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent download = next();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(System.getProperty("server.url") + "/MobileApp/About", download.getDataString());
    }

    @Test
    public void eachFeatureCellOpensItsScreen() {
        startHome();
        MyGridView menu = header(2).findViewById(R.id.id_features_menu);
        assertEquals(8, menu.getAdapter().getCount());
        Class<?>[] screens = {VenueListActivity.class, ActivitiesActivity.class, PathRepairActivity.class, GuideActivity.class,
                ScientificFitnessActivity.class, InstructorActivity.class, VenueSearchActivity.class, PageActionsActivity.class};
        for (int i = 0; i < 8; i++) {
            menu.performItemClick(null, i, i);
            Intent opened = next();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertEquals(i == 7 ? 9 : -1, opened.getIntExtra("pageId", -1));
        }
    }
}
