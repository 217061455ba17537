package com.quaviza.venuebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.adapter.VenueAdapter;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.SharedUtils;
import com.quaviza.venuedetail.VenueDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class VenueListActivityTest {

    // ---- helpers shared with VenueSearchActivityTest (same screens' parts)

    /** Waits, as a user naturally would, until the start-up filter lists are stored. */
    public static void waitForStartUpLists() {
        assertTrue(Ui.waitFor(() -> !"".equals(SharedUtils.getData(RuntimeEnvironment.getApplication(), SharedUtils.AreaLstKey, "")), 10000));
    }

    /** The seeded data with each venue twice (28 venues: more than one page of 20). */
    public static String twiceTheVenues() throws Exception {
        JSONObject data = Ui.seedData();
        JSONArray venues = data.getJSONArray("Venues");
        for (int i = 0, n = venues.length(); i < n; i++) {
            JSONObject copy = new JSONObject(venues.getJSONObject(i).toString());
            venues.put(copy.put("VenueId", copy.getString("VenueId") + "b").put("Name", copy.getString("Name") + "二馆"));
        }
        return data.toString();
    }

    public static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    public static String names(ListView list) {
        VenueAdapter venues = (VenueAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < venues.getCount(); i++) {
            names.append(i > 0 ? "," : "").append(venues.getItem(i).getVenueId());
        }
        return names.toString();
    }

    public static int count(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Opens a drop-down column of the menu and taps one of its rows, as a user would. */
    public static void pick(Activity activity, int menuId, int column, int row) {
        ViewGroup menu = activity.findViewById(menuId);
        ((ViewGroup) menu.getChildAt(0)).getChildAt(column).performClick();
        ListView rows = ((ViewGroup) menu.getChildAt(2)).getChildAt(column).findViewById(R.id.single_listview);
        assertEquals(View.VISIBLE, ((View) rows.getParent()).getVisibility());
        rows.performItemClick(null, row, row);
    }

    public static String titles(Activity activity, int menuId) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(menuId)).getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.append(i > 0 ? "," : "").append(((TextView) tabs.getChildAt(i)).getText());
        }
        return titles.toString();
    }

    /** What the empty view says, or "" while it is hidden. */
    public static String emptyText(Activity activity, int emptyViewId) {
        ViewGroup empty = activity.findViewById(emptyViewId);
        return empty.getVisibility() != View.VISIBLE ? "" : ((TextView) empty.getChildAt(1)).getText().toString();
    }

    // ---- VenueListActivity

    @Test
    public void filtersReloadPageOneAndATapOpensTheVenue() {
        waitForStartUpLists();
        VenueListActivity activity = Robolectric.buildActivity(VenueListActivity.class).setup().get();
        ListView list = list(activity, R.id.venue_book_list);
        assertTrue(Ui.waitFor(() -> count(list) == 14, 10000));
        assertEquals("全部区域,全部项目,默认排序", titles(activity, R.id.venue_list_dropmenu));

        pick(activity, R.id.venue_list_dropmenu, 0, 2);
        assertTrue(Ui.waitFor(() -> names(list).equals("v04,v05,v06"), 10000));
        pick(activity, R.id.venue_list_dropmenu, 2, 2);
        assertTrue(Ui.waitFor(() -> names(list).equals("v06,v04,v05"), 10000));
        assertEquals("江东区,全部项目,评分最高", titles(activity, R.id.venue_list_dropmenu));

        list.performItemClick(null, 2, 2);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("v04", detail.getStringExtra("venue_id"));

        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("v06,v04,v05", names(list));

        pick(activity, R.id.venue_list_dropmenu, 1, 1);
        assertTrue(Ui.waitFor(() -> emptyText(activity, R.id.venue_book_empty_view).equals("暂无场馆"), 10000));
        assertEquals("江东区,羽毛球,评分最高", titles(activity, R.id.venue_list_dropmenu));
    }

    @Test
    public void pullUpAppendsTheNextPageAndPullDownStartsAgain() throws Exception {
        AppRunner.server().load(twiceTheVenues());
        waitForStartUpLists();
        VenueListActivity activity = Robolectric.buildActivity(VenueListActivity.class).setup().get();
        ListView list = list(activity, R.id.venue_book_list);
        assertTrue(Ui.waitFor(() -> count(list) == 20, 10000));
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> count(list) == 28, 10000));
        assertTrue(names(list).endsWith("v13b,v14b"));
        activity.onPullDownToRefresh(null);
        assertTrue(Ui.waitFor(() -> count(list) == 20, 10000));
    }

    @Test
    public void aServerErrorShowsTheErrorViewWhoseButtonRetries() throws Exception {
        JSONObject broken = Ui.seedData().put("Venues", new JSONArray().put(new JSONObject().put("VenueId", "v99")));
        AppRunner.server().load(broken.toString());
        waitForStartUpLists();
        VenueListActivity activity = Robolectric.buildActivity(VenueListActivity.class).setup().get();
        assertTrue(Ui.waitFor(() -> emptyText(activity, R.id.venue_book_empty_view).equals("加载失败，请重试"), 10000));

        AppRunner.server().reset();
        activity.findViewById(R.id.id_emptyview_btn).performClick();
        assertTrue(Ui.waitFor(() -> count(list(activity, R.id.venue_book_list)) == 14, 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.venue_book_empty_view).getVisibility());
    }
}
