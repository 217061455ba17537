/*
 * Robolectric tests of the venue list screen, run against the server behind AppRunner.server().
 * Each test waits until the start-up filter lists are stored in SharedUtils and then builds the
 * activity. It drives the drop-down menu, taps list rows and calls the pull-to-refresh callbacks,
 * then polls with Ui.waitFor until the wrapped VenueAdapter shows the expected venue ids or count.
 * The public static helpers are meant for reuse by other screen tests. One test blanks every
 * stored filter list and checks that five list screens still fill their lists. Another replaces
 * the server's data before building the screen.
 */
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

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.adapter.VenueAdapter;
import com.quaviza.home.guide.GuideActivity;
import com.quaviza.home.instructor.InstructorActivity;
import com.quaviza.pathrepair.PathRepairActivity;
import com.quaviza.search.VenueSearchActivity;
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

    /** Waits, as a user naturally would be later, until the start-up filter lists are stored. */
    public static void waitForStartUpLists() {
        // The area list counts as stored once SharedUtils returns anything other than the default
        // given here; the assertion fails the test if that takes more than 10 seconds.
        assertTrue(Ui.waitFor(() -> !"".equals(SharedUtils.getData(RuntimeEnvironment.getApplication(), SharedUtils.AreaLstKey, "")), 10000));
    }

    /** The seeded data with each venue twice (28 venues: more than one page of 20). */
    public static String twiceTheVenues() throws Exception {
        JSONObject data = Ui.seedData();
        JSONArray venues = data.getJSONArray("Venues");
        // n is read once, before the loop, so the copies appended by put are not visited again;
        // reading venues.length() on every pass would never end.
        for (int i = 0, n = venues.length(); i < n; i++) {
            // Rebuilding from toString gives a separate object, so changing the copy's id and name
            // leaves the original venue as it was.
            JSONObject copy = new JSONObject(venues.getJSONObject(i).toString());
            // Each copy's id gets the suffix b (v01 becomes v01b), which is what the pull-up
            // assertion looks for at the end of the list.
            venues.put(copy.put("VenueId", copy.getString("VenueId") + "b").put("Name", copy.getString("Name") + "二馆"));
        }
        return data.toString();
    }

    public static ListView list(Activity activity, int id) {
        // The view found by id is the pull-to-refresh wrapper; the inner ListView is the one that
        // holds the adapter and takes item clicks.
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    public static String names(ListView list) {
        // The ListView wraps the VenueAdapter in a HeaderViewListAdapter, so the wrapped adapter
        // is read to get venue items without header rows.
        VenueAdapter venues = (VenueAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < venues.getCount(); i++) {
            // Gives the ids in adapter order joined by commas, such as "v06,v04,v05", so one
            // string comparison checks both which venues are shown and their order.
            names.append(i > 0 ? "," : "").append(venues.getItem(i).getVenueId());
        }
        return names.toString();
    }

    public static int count(ListView list) {
        // Counts only the wrapped adapter's venues, so header and footer rows of the ListView are
        // not included.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Opens a drop-down column of the menu and taps one of its rows, as a user would. */
    public static void pick(Activity activity, int menuId, int column, int row) {
        // The menu's first child is expected to hold the column tabs and its third child the
        // drop-down panels, one per column at the same index; a change to that layout breaks these
        // lookups.
        ViewGroup menu = activity.findViewById(menuId);
        ((ViewGroup) menu.getChildAt(0)).getChildAt(column).performClick();
        ListView rows = ((ViewGroup) menu.getChildAt(2)).getChildAt(column).findViewById(R.id.single_listview);
        // Fails early if tapping the tab did not make the panel that holds the rows visible.
        assertEquals(View.VISIBLE, ((View) rows.getParent()).getVisibility());
        // Position and id are both the row index.
        rows.performItemClick(null, row, row);
    }

    @Test
    public void filtersReloadPageOneAndATapOpensTheVenue() {
        waitForStartUpLists();
        VenueListActivity activity = Robolectric.buildActivity(VenueListActivity.class).setup().get();
        ListView list = list(activity, R.id.venue_book_list);
        // The unfiltered first page is expected to hold 14 venues; twiceTheVenues doubles these to
        // 28.
        assertTrue(Ui.waitFor(() -> count(list) == 14, 10000));
        // Before any pick, the three tabs show their default labels in column order: area, sport,
        // sort.
        assertTrue(Ui.screenText(activity).contains("全部区域\n全部项目\n默认排序\n"));

        // Row 2 of the area column (column 0) is expected to leave venues v04 to v06, in the
        // server's order.
        pick(activity, R.id.venue_list_dropmenu, 0, 2);
        assertTrue(Ui.waitFor(() -> names(list).equals("v04,v05,v06"), 10000));
        // Column 2 is the sort; its row 2 reorders the same three venues, and afterwards the tab
        // labels show the chosen area and sort.
        pick(activity, R.id.venue_list_dropmenu, 2, 2);
        assertTrue(Ui.waitFor(() -> names(list).equals("v06,v04,v05"), 10000));
        assertTrue(Ui.screenText(activity).contains("江东区\n全部项目\n评分最高\n"));

        // With one header row ahead of the venues, list position 2 is the second venue of
        // v06,v04,v05, which is v04.
        list.performItemClick(null, 2, 2);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("v04", detail.getStringExtra("venue_id"));

        // Calling the pull-up callback directly asks for the next page; three matches fit on page
        // one, so the no-more-data toast is expected and the rows stay as they were.
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("v06,v04,v05", names(list));

        // Sport row 1 with the same area matches no venue, so the empty text is expected while the
        // area and sort labels are kept.
        pick(activity, R.id.venue_list_dropmenu, 1, 1);
        assertTrue(Ui.waitFor(() -> Ui.screenText(activity).contains("暂无场馆"), 10000));
        assertTrue(Ui.screenText(activity).contains("江东区\n羽毛球\n评分最高\n"));
    }

    @Test
    public void eachFilterScreenListsAllWhenTheStartUpListsAreNotStored() {
        // Waiting first lets the start-up load finish before the blank values below are written.
        waitForStartUpLists();
        for (String key : new String[] {SharedUtils.AreaLstKey, SharedUtils.RunItemLstKey, SharedUtils.SortLstKey,
                SharedUtils.GuideItemLstKey, SharedUtils.GradLstKey, SharedUtils.RepairStatusLstKey}) {
            // An empty saved value is what the screens read when the start-up lists were never
            // stored.
            SharedUtils.saveData(RuntimeEnvironment.getApplication(), key, "");
        }
        // Each row gives the screen class, the id of its pull-to-refresh list and the item count
        // expected with every filter set to all.
        Object[][] screens = {{VenueListActivity.class, R.id.venue_book_list, 14}, {VenueSearchActivity.class, R.id.venue_search_list, 14},
                {GuideActivity.class, R.id.guide_list, 6}, {InstructorActivity.class, R.id.instructor_list, 14},
                {PathRepairActivity.class, R.id.repair_list, 6}};
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            ListView list = list(activity, (Integer) screen[1]);
            assertTrue(screen[0].toString(), Ui.waitFor(() -> count(list) == (Integer) screen[2], 10000));
            // The guide screen's area menu item is also clicked, so that path runs with blank
            // lists as well.
            if (activity instanceof GuideActivity) {
                shadowOf(activity).clickMenuItem(R.id.action_area);
            }
        }
    }

    @Test
    public void aServerErrorShowsTheErrorViewWhoseButtonRetriesThenPullUpAppendsPages() throws Exception {
        // A venue holding only an id makes the first list request fail: Api.venueModel reads Name,
        // ImgUrl and other keys with getString, which throws for this venue, so the error view is
        // expected.
        JSONObject broken = Ui.seedData().put("Venues", new JSONArray().put(new JSONObject().put("VenueId", "v99")));
        AppRunner.server().load(broken.toString());
        waitForStartUpLists();
        VenueListActivity activity = Robolectric.buildActivity(VenueListActivity.class).setup().get();
        ListView list = list(activity, R.id.venue_book_list);
        assertTrue(Ui.waitFor(() -> Ui.screenText(activity).contains("加载失败，请重试"), 10000));

        // The retry button then loads the doubled data, whose first page holds 20 of the 28
        // venues, and the empty view must be hidden again.
        AppRunner.server().load(twiceTheVenues());
        activity.findViewById(R.id.id_emptyview_btn).performClick();
        assertTrue(Ui.waitFor(() -> count(list) == 20, 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.venue_book_empty_view).getVisibility());
        // Page two appends the last 8 venues, so the list ends with the copies of v13 and v14.
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> count(list) == 28 && names(list).endsWith("v13b,v14b"), 10000));
        // Pulling down reloads from page one and replaces the rows instead of appending to them,
        // so the count drops back to 20.
        activity.onPullDownToRefresh(null);
        assertTrue(Ui.waitFor(() -> count(list) == 20, 10000));
    }
}
