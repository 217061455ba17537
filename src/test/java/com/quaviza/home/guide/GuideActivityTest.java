/*
 * Checks the guide-station list and its area filter. open waits for the start-up filter lists,
 * builds GuideActivity and waits for 6 stations. pick opens the area popup from the action_area
 * menu item, taps a district in the left list and, when child is not negative, an area in the
 * right list, then expects the popup to have closed. menuTitle reads the chosen name back from
 * that menu item, and the tests then poll until the reloaded rows arrive.
 */
package com.quaviza.home.guide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.home.instructor.InstructorActivityTest;
import com.quaviza.model.GuideModel;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class GuideActivityTest {
    /**
     * Set by open, which every test calls first.
     */
    private GuideActivity activity;
    private ListView list;

    private void open() {
        InstructorActivityTest.waitForFilterLists();
        activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        list = ((PullToRefreshListView) activity.findViewById(R.id.guide_list)).getRefreshableView();
        // rows() counts only the wrapped adapter, so the list's header is not part of the 6.
        assertTrue(Ui.waitFor(() -> rows() == 6, 10000));
    }

    private int rows() {
        return InstructorActivityTest.rows(list).getCount();
    }

    /**
     * father and child are positions in the two popup lists. A child of -1 skips the second tap,
     * for a district that is chosen on its own.
     */
    private void pick(int father, int child) {
        shadowOf(activity).clickMenuItem(R.id.action_area);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView fathers = popup.getContentView().findViewById(R.id.father_list);
        ListView children = popup.getContentView().findViewById(R.id.child_list);
        fathers.performItemClick(null, father, father);
        if (child >= 0) {
            children.performItemClick(null, child, child);
        }
        // The popup must close whichever way the choice was made.
        assertFalse(popup.isShowing());
    }

    private String menuTitle() {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_area).getTitle().toString();
    }

    @Test
    public void aRecycledAreaRowShowsTheArrowOnlyForAnAreaWithSubAreas() {
        open();
        shadowOf(activity).clickMenuItem(R.id.action_area);
        ListView fathers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.father_list);
        // Row 1 is built fresh and then handed back as the reused view for row 0. The indicator
        // must be VISIBLE for row 1, which has sub-areas, and reset to GONE for row 0, which has
        // none.
        View row = fathers.getAdapter().getView(1, null, fathers);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_indicator).getVisibility());
        assertEquals(View.GONE, fathers.getAdapter().getView(0, row, fathers).findViewById(R.id.item_indicator).getVisibility());
    }

    @Test
    public void pickingAnAreaListsItsStationsAndATapOpensTheStationPage() {
        open();
        assertTrue(Ui.screenText(activity).startsWith("体育引导站\n"));
        // District 1 and its first area set the title to "海曙区" and leave 2 stations.
        pick(1, 0);
        assertEquals("海曙区", menuTitle());
        assertTrue(Ui.waitFor(() -> rows() == 2, 10000));

        // Position 1 with id 0 is the first station after the header. Its page opens as pageId 8
        // with the area id and station name as extras.
        list.performItemClick(null, 1, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActionsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(8, page.getIntExtra("pageId", -1));
        assertEquals("001001", page.getStringExtra("areaid"));
        assertEquals("鼓楼社会体育指导站", page.getStringExtra("name"));
    }

    @Test
    public void aDistrictWithoutAreasAndAnAreaWithoutStations() {
        open();
        pick(5, -1); // 镇海区 has no areas: picked at once
        assertEquals("镇海区", menuTitle());
        assertTrue(Ui.waitFor(() -> rows() == 1 && station().equals("镇海社会体育指导站"), 10000));
        pick(3, 2); // 江北区 > 孔浦街道 has no station
        View empty = activity.findViewById(R.id.guide_empty_view);
        // An area without stations shows the empty view with its button and "暂无引导站", and the list
        // itself is set to GONE.
        assertTrue(Ui.waitFor(() -> empty.findViewById(R.id.id_emptyview_btn).getVisibility() == View.VISIBLE, 10000));
        assertTrue(Ui.screenText(activity).contains("暂无引导站"));
        assertEquals(View.GONE, activity.findViewById(R.id.guide_list).getVisibility());
    }

    private String station() {
        // This reads the full adapter, header included, so position 1 is the first station.
        return ((GuideModel) list.getAdapter().getItem(1)).getName();
    }
}
