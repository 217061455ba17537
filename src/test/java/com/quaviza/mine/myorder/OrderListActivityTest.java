/*
 * Tests the order list screen, whose view pager holds four order tabs. It checks each tab's
 * contents, paging and refresh, and where a tapped row leads. Tab contents are read as flattened
 * visible text, while row counts come from the adapter without its header and footer. An order
 * completed at setup appears as the first row of the first tab, and an order booked in the test
 * appears in the unpaid tab.
 */
package com.quaviza.mine.myorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.pay.OrderPayActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.venuedetail.VenueBookActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(AppRunner.class)
public class OrderListActivityTest {

    /**
     * Switches the pager to the given index, then runs Ui.run(50) before fetching the fragment.
     */
    static OrderContentFragment tab(OrderListActivity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.order_viewpager);
        pager.setCurrentItem(index);
        Ui.run(50);
        // Later checks read this fragment's view, so getItem must return the instance the pager
        // attached.
        return (OrderContentFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    static ListView list(OrderContentFragment tab) {
        return ((PullToRefreshListView) tab.getView().findViewById(R.id.order_listview)).getRefreshableView();
    }

    /**
     * Adapter count minus header and footer views; one header, one footer and a count of 5 give 3
     * orders.
     */
    static int rows(OrderContentFragment tab) {
        ListView list = list(tab);
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Becomes true when the list's data changes. */
    public static AtomicBoolean changes(ListView list) {
        AtomicBoolean changed = new AtomicBoolean();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Only onChanged sets the flag; a call to onInvalidated leaves it false.
                changed.set(true);
            }
        });
        return changed;
    }

    /** The texts the tab shows, one per line. */
    static String text(View view) {
        // Walks the tree depth first. A view that is not VISIBLE is skipped together with all its
        // children, so hidden rows and empty views add no text.
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            // The instanceof check is part of the loop condition, so a view that is not a group
            // ends the loop before any cast.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static OrderContentFragment loaded(OrderListActivity activity, int index, String shown) {
        OrderContentFragment tab = tab(activity, index);
        // The fragment's view may not exist until the pager creates it, so the null check comes
        // before reading any text.
        assertTrue(Ui.waitFor(() -> tab.getView() != null && text(tab.getView()).contains(shown), 10000));
        return tab;
    }

    @Test
    public void fourTabsListTheirOrdersInPagesAndADoneOrderOpensItsDetail() {
        assertTrue(Ui.logIn());
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        String screen = Ui.screenText(activity);
        // The four tab titles must appear in order: all, unpaid, paid and refunds.
        assertTrue(screen, screen.contains("全部\n未付款\n已付款\n退款单"));

        OrderContentFragment all = loaded(activity, 0, "已退款");
        // Each row shows, line by line, the venue and block, the time, the amount and the status.
        assertTrue(text(all.getView()).contains("宁波市体育馆 1号篮球场\n2024-11-02 19:00-21:00\n￥120.0\n已完成"));
        assertEquals(3, rows(all));
        // All three orders fit on the first page, so asking for more gives the no-more-data toast.
        all.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        AtomicBoolean changed = changes(list(all));
        all.onPullDownToRefresh(null);
        // A pull-down reload must finish and still give the same 3 rows.
        assertTrue(Ui.waitFor(changed::get, 10000));
        assertEquals(3, rows(all));
        // Each tab filters by status: unpaid is empty, paid has no refunded order, and refunds has
        // no completed order.
        assertTrue(text(loaded(activity, 1, "暂无订单").getView()).contains("暂无订单"));
        assertFalse(text(loaded(activity, 2, "鄞州体育馆").getView()).contains("已退款"));
        assertFalse(text(loaded(activity, 3, "已退款").getView()).contains("已完成"));

        // Returning to tab 0 and clicking position 1 opens the first row, which is the completed
        // order.
        list(tab(activity, 0)).performItemClick(null, 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2024110200001", detail.getStringExtra("order_num"));
        // The default is true, so a missing extra fails; a completed order must not offer refunds.
        assertFalse(detail.getBooleanExtra("show_refound_menu", true));
    }

    @Test
    public void anUnpaidOrderGoesToPay() {
        assertTrue(Ui.logIn());
        // Books a slot for tomorrow, which leaves an unpaid order, and returns the intent used to
        // open payment; its extras are the expected values below.
        Intent booked = VenueBookActivityTest.bookTomorrow("v01", "宁波市体育馆");
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        OrderContentFragment unpaid = loaded(activity, 1, "待付款");
        list(unpaid).performItemClick(null, 1, 0);
        // Peeking waits without removing the intent, so the get on the next line still finds it.
        assertTrue(Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderPayActivity.class.getName(), pay.getComponent().getClassName());
        for (String key : new String[] {"venue_name", "block_name", "book_date", "book_time", "amount", "order_num", "phone_number"}) {
            // The key is the failure message, so a mismatch names the extra that differs.
            assertEquals(key, booked.getStringExtra(key), pay.getStringExtra(key));
        }
    }
}
