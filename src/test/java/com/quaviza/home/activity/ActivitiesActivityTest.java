package com.quaviza.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;

import org.apache.http.HttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Map;

@RunWith(AppRunner.class)
public class ActivitiesActivityTest {

    static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    @Test
    public void pagesOfActivitiesAndATapOpensTheActivityPage() {
        ActivitiesActivity activity = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.activity_list)).getRefreshableView();
        assertTrue(Ui.waitFor(() -> rows(list) == 10, 10000));
        System.out.println(Ui.screenText(activity));
        assertTrue(Ui.screenText(activity).contains("全民健身日羽毛球公开赛"));

        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> rows(list) == 11, 10000));
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(11, rows(list));
        activity.onPullDownToRefresh(null);
        assertTrue(Ui.waitFor(() -> rows(list) == 10, 10000));

        list.performItemClick(null, 2, 1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActionsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(6, page.getIntExtra("pageId", -1));
        assertEquals("a02", page.getStringExtra("activityid"));
    }

    @Test
    public void aNetworkFailureShowsTheErrorViewAndItsButtonLoadsAgain() {
        RequestQueue offline = Volley.newRequestQueue(RuntimeEnvironment.getApplication(), new HurlStack() {
            @Override
            public HttpResponse performRequest(Request<?> request, Map<String, String> headers) throws IOException {
                throw new ConnectException("offline");
            }
        });
        ReflectionHelpers.setStaticField(NetworkUtils.class, "mRequestQueue", offline);
        ActivitiesActivity activity = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
        View empty = activity.findViewById(R.id.activity_empty_view);
        View retry = empty.findViewById(R.id.id_emptyview_btn);
        assertTrue(Ui.waitFor(() -> retry.getVisibility() == View.VISIBLE, 10000));
        assertTrue(Ui.screenText(activity).contains("网络异常，请稍后再试"));

        offline.stop();
        ReflectionHelpers.setStaticField(NetworkUtils.class, "mRequestQueue", null);
        retry.performClick();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.activity_list)).getRefreshableView();
        assertTrue(Ui.waitFor(() -> rows(list) == 10 && empty.getVisibility() == View.GONE, 10000));
    }
}
