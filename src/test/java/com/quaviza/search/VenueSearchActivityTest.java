/*
 * Checks the venue search results screen with a search_key extra and without one, using helpers
 * from VenueListActivityTest for the list, the venue ids and picks in the drop menu. With a key,
 * the list starts filtered under a label row, and picking an area or a sport keeps the key.
 * Without a key, a broken seed makes the first load fail. After the test server is given
 * twiceTheVenues and the retry button is pressed, all venues load page by page until a pull finds
 * no more.
 */
package com.quaviza.search;

import static com.quaviza.venuebook.VenueListActivityTest.count;
import static com.quaviza.venuebook.VenueListActivityTest.list;
import static com.quaviza.venuebook.VenueListActivityTest.names;
import static com.quaviza.venuebook.VenueListActivityTest.pick;
import static com.quaviza.venuebook.VenueListActivityTest.twiceTheVenues;
import static com.quaviza.venuebook.VenueListActivityTest.waitForStartUpLists;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class VenueSearchActivityTest {
    /**
     * The drop menu that both tests pick from.
     */
    private static final int MENU = R.id.search_list_dropmenu;

    @Test
    public void aSearchKeyFiltersTheVenuesUnderItsLabelRow() {
        waitForStartUpLists();
        Intent intent = new Intent().putExtra("search_key", "羽毛球");
        VenueSearchActivity activity = Robolectric.buildActivity(VenueSearchActivity.class, intent).setup().get();
        ListView list = list(activity, R.id.venue_search_list);
        // Five venues match 羽毛球; names() joins their ids with commas.
        assertTrue(Ui.waitFor(() -> names(list).equals("v02,v03,v07,v09,v13"), 10000));
        assertTrue(Ui.screenText(activity).contains("搜索结果\n"));
        assertTrue(Ui.screenText(activity).contains("当前搜索:羽毛球"));

        // Tab 0, position 1 picks the area 海曙区, as the screen text then shows, and leaves v02 and
        // v03.
        pick(activity, MENU, 0, 1);
        assertTrue(Ui.waitFor(() -> names(list).equals("v02,v03"), 10000));
        assertTrue(Ui.screenText(activity).contains("海曙区\n全部项目\n默认排序\n"));
        // the library's header and the label row come before the venues
        list.performItemClick(null, 3, 3);
        // With the header at 0 and the label at 1, v02 sits at 2 and v03 at 3.
        assertEquals("v03", shadowOf(activity).getNextStartedActivity().getStringExtra("venue_id"));

        // A pull-up with no further results shows a toast and leaves the list as it was.
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("v02,v03", names(list));

        // Tab 1, position 4 picks 游泳, which no matching venue offers, so the empty text shows
        // while the area stays set.
        pick(activity, MENU, 1, 4);
        assertTrue(Ui.waitFor(() -> Ui.screenText(activity).contains("暂无场馆"), 10000));
        assertTrue(Ui.screenText(activity).contains("海曙区\n游泳\n默认排序\n"));
    }

    @Test
    public void withoutAKeyAllVenuesPageByPageAfterAnErrorIsRetried() throws Exception {
        // The seed data with Venues replaced by one entry that has only a VenueId; the screen's
        // first load then shows the retry message.
        JSONObject broken = Ui.seedData().put("Venues", new JSONArray().put(new JSONObject().put("VenueId", "v99")));
        AppRunner.server().load(broken.toString());
        waitForStartUpLists();
        VenueSearchActivity activity = Robolectric.buildActivity(VenueSearchActivity.class).setup().get();
        ListView list = list(activity, R.id.venue_search_list);
        assertTrue(Ui.screenText(activity).contains("场馆查询\n"));
        assertTrue(Ui.waitFor(() -> Ui.screenText(activity).contains("加载失败，请重试"), 10000));

        // The retry button reloads from the data loaded into the server after the failure.
        AppRunner.server().load(twiceTheVenues());
        activity.findViewById(R.id.id_emptyview_btn).performClick();
        // The first page holds 20 venues, the next pull adds 8 for 28, and a third pull finds
        // nothing and shows the toast.
        assertTrue(Ui.waitFor(() -> count(list) == 20, 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.venue_search_empty_view).getVisibility());
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> count(list) == 28, 10000));
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Without a key there is no label row, so position 1, right after the header, is the first
        // venue.
        list.performItemClick(null, 1, 1);
        assertEquals("v01", shadowOf(activity).getNextStartedActivity().getStringExtra("venue_id"));
    }
}
