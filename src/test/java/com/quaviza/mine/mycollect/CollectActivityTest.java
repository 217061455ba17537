/*
 * Tests the collected-venues list of a logged-in user, which starts with a fixed pair of venues.
 * The list is read through the pull-to-refresh wrapper's inner ListView. Rows are rendered one by
 * one through the adapter to collect their names. Uncollecting goes through the real detail
 * screen, and its result is handed back to the list by hand, so the list must drop the row from
 * that result alone.
 */
package com.quaviza.mine.mycollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.mine.myorder.OrderListActivityTest;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.venuedetail.VenueBookActivity;
import com.quaviza.venuedetail.VenueDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(AppRunner.class)
public class CollectActivityTest {

    /**
     * The pull-to-refresh widget wraps a plain ListView, and that inner ListView holds the
     * adapter.
     */
    static ListView list(CollectActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.collect_listview)).getRefreshableView();
    }

    /** The venue names the list holds, in order, one per line. */
    static String names(CollectActivity activity) {
        ListView list = list(activity);
        StringBuilder out = new StringBuilder();
        // Adapter positions include header and footer views, so only the range between them is
        // read. With one header and two venues, the loop reads positions 1 and 2.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Passing no convertView asks the adapter for a new row view, so reading names does
            // not reuse the list's on-screen rows.
            out.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.venue_name)).getText()).append('\n');
        }
        return out.toString();
    }

    static CollectActivity open() {
        assertTrue(Ui.logIn());
        CollectActivity activity = Robolectric.buildActivity(CollectActivity.class).setup().get();
        // Both tests depend on this starting order: the first row is v09 and the second is v01.
        assertTrue(Ui.waitFor(() -> names(activity).equals("鄞州体育馆\n宁波市体育馆\n"), 10000));
        return activity;
    }

    /** Opens the detail of the row at the list's position, uncollects the venue there and goes back. */
    static void uncollect(CollectActivity activity, int position) {
        // Positions count the header, so 1 is the first venue row and 2 is the second.
        list(activity).performItemClick(null, position, 0);
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The detail screen is built from the exact intent the list started, so the later
        // receiveResult matches the original request.
        VenueDetailActivity detail = Robolectric.buildActivity(VenueDetailActivity.class, request).setup().get();
        Button collect = (Button) detail.findViewById(R.id.btn_collect);
        // The button shows the uncollect label only once the detail screen knows the venue is
        // collected, so clicking before then would test the wrong action.
        assertTrue(Ui.waitFor(() -> collect.getText().toString().equals("取消收藏"), 10000));
        collect.performClick();
        assertTrue(Ui.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()), 10000));
        detail.onBackPressed();
        // The detail screen's result code and intent are passed back to the list by hand, as the
        // system would after it closes.
        shadowOf(activity).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
    }

    @Test
    public void collectedVenuesAreListedInPagesAndBookNowOpensBooking() {
        CollectActivity activity = open();
        // Only two venues are collected, so loading the next page yields the no-more-data toast
        // and leaves the rows unchanged.
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("鄞州体育馆\n宁波市体育馆\n", names(activity));
        ListView list = list(activity);
        // Header count plus 1 is the second venue row, v01. Its book-now button starts booking
        // directly, passing the venue's id and name without opening the detail screen.
        list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list).findViewById(R.id.book_now).performClick();
        Intent book = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueBookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("v01", book.getStringExtra("book_venue_id"));
        assertEquals("宁波市体育馆", book.getStringExtra("book_venue_name"));

        // Position 1 is the first venue row, so the detail screen is opened for v09.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("v09", detail.getStringExtra("venue_id"));
    }

    @Test
    public void uncollectingInTheDetailRemovesTheRowAndTheLastOneLeavesTheEmptyView() {
        CollectActivity activity = open();
        // Position 2 removes the second venue; the row must disappear from the returned result
        // alone, before any reload.
        uncollect(activity, 2);
        assertEquals("鄞州体育馆\n", names(activity));
        // The observer is registered before the refresh, so the wait ends only on data that
        // arrives after the pull.
        AtomicBoolean reloaded = OrderListActivityTest.changes(list(activity));
        activity.onPullDownToRefresh(null);
        assertTrue(Ui.waitFor(reloaded::get, 10000));
        // After a fresh load from the server, the list still has one row, so the server also
        // dropped the venue.
        assertEquals("鄞州体育馆\n", names(activity));

        uncollect(activity, 1);
        assertEquals("", names(activity));
        // With no rows left, the empty view's text must be on screen.
        assertTrue(Ui.screenText(activity).contains("暂无收藏"));
    }
}
