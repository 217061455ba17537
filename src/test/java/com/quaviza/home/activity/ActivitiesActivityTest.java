/*
 * Checks the activities list screen: paging through the server's activities with pull-up and
 * pull-down, opening an activity's page on a tap, and recovering from a network failure through
 * the empty view's retry button. The rows helper counts only the wrapped adapter, so the numbers
 * below exclude the list's header.
 */
package com.quaviza.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quaviza.home.instructor.InstructorActivityTest.rows;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import java.net.ConnectException;

@RunWith(AppRunner.class)
public class ActivitiesActivityTest {

    @Test
    public void pagesOfActivitiesAndATapOpensTheActivityPage() {
        ActivitiesActivity activity = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.activity_list)).getRefreshableView();
        // The first page holds 10 activities.
        assertTrue(Ui.waitFor(() -> rows(list).getCount() == 10, 10000));
        assertTrue(Ui.screenText(activity).startsWith("活动\n全民健身日羽毛球公开赛\n2025-08-08 09:00\n宁波市体育馆\n"));

        // A pull-up loads the next page, which adds one row, making 11. A second pull-up finds
        // nothing more, shows "没有更多数据" and leaves the count at 11.
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> rows(list).getCount() == 11, 10000));
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(11, rows(list).getCount());
        // A pull-down reloads from the first page, so the list drops back to 10 rows.
        activity.onPullDownToRefresh(null);
        assertTrue(Ui.waitFor(() -> rows(list).getCount() == 10, 10000));

        // Position 2 counts the list's header, so this is the second activity, a02. Its page opens
        // as pageId 6 with the activity id as an extra.
        list.performItemClick(null, 2, 1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActionsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(6, page.getIntExtra("pageId", -1));
        assertEquals("a02", page.getStringExtra("activityid"));
    }

    @Test
    public void aNetworkFailureShowsTheErrorViewAndItsButtonLoadsAgain() {
        // The HttpStack throws ConnectException for every request. Stored in NetworkUtils' static
        // mRequestQueue, it makes every request the screen sends fail.
        RequestQueue offline = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), (HttpStack) (request, headers) -> {
            throw new ConnectException("offline");
        });
        ReflectionHelpers.setStaticField(NetworkUtils.class, "mRequestQueue", offline);
        ActivitiesActivity activity = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
        View empty = activity.findViewById(R.id.activity_empty_view);
        View retry = empty.findViewById(R.id.id_emptyview_btn);
        assertTrue(Ui.waitFor(() -> retry.getVisibility() == View.VISIBLE, 10000));
        assertTrue(Ui.screenText(activity).contains("网络异常，请稍后再试"));

        // The failing queue is stopped and the static field cleared before the retry, so the retry
        // does not go through the throwing stack.
        offline.stop();
        ReflectionHelpers.setStaticField(NetworkUtils.class, "mRequestQueue", null);
        retry.performClick();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.activity_list)).getRefreshableView();
        // Success is both 10 rows and an empty view set to GONE. Checking only the rows would miss
        // a failure view left on screen.
        assertTrue(Ui.waitFor(() -> rows(list).getCount() == 10 && empty.getVisibility() == View.GONE, 10000));
    }
}
