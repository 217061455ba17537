/*
 * Checks the instructor list and its drop-down filters, and holds helpers the other list tests
 * share. waitForFilterLists polls until the saved repair-status list is non-empty. rows unwraps a
 * header adapter, and row turns one row into a space-joined string of its texts and icon resource
 * names. The test waits for 14 instructors, applies an area and a grade filter, checks the 2
 * remaining rows and the end-of-data toast, then opens a row's page and the search screen.
 */
package com.quaviza.home.instructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.*;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.pathrepair.PathRepairActivityTest;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.SharedUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class InstructorActivityTest {

    /** Waits for the start-up filter lists (the repair statuses are saved last). */
    public static void waitForFilterLists() {
        Application app = RuntimeEnvironment.getApplication();
        // getData returns the default "" until the list is saved, so this polls for up to 10 s
        // until it is not empty.
        assertTrue(Ui.waitFor(() -> !SharedUtils.getData(app, SharedUtils.RepairStatusLstKey, "").toString().isEmpty(), 10000));
    }

    public static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // Pull-to-refresh lists wrap their adapter in a HeaderViewListAdapter, so unwrapping it
        // keeps header rows out of counts and positions. Other adapters come back unchanged.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The row's name, area, item, and the names of its gender and grade icons. */
    public static String row(ListView list, int position) {
        // The position is taken in the unwrapped adapter, so 0 is the first instructor, not a
        // header.
        View row = rows(list).getView(position, null, list);
        TextView name = row.findViewById(R.id.instructor_name);
        // For example "周建国 (海曙区) 太极拳 male grade_country": the name, the area text, the item, the
        // name's left compound drawable, and the grade view's background.
        return name.getText() + " " + ((TextView) row.findViewById(R.id.instructor_areaname)).getText() + " "
                + ((TextView) row.findViewById(R.id.instructor_item)).getText() + " " + icon(name.getCompoundDrawables()[0]) + " "
                + icon(row.findViewById(R.id.instructor_grade).getBackground());
    }

    private static String icon(Drawable d) {
        // getResourceEntryName gives the bare name without package or type, which is why the
        // expected strings read male or grade01.
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }

    @Test
    public void filtersListsAndATapOpensTheInstructorPage() {
        waitForFilterLists();
        InstructorActivity activity = Robolectric.buildActivity(InstructorActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.instructor_list)).getRefreshableView();
        assertTrue(Ui.waitFor(() -> rows(list).getCount() == 14, 10000));
        assertTrue(Ui.screenText(activity).startsWith("社会体育指导员\n全部区域\n全部项目\n全部等级\n"));
        assertEquals("周建国 (海曙区) 太极拳 male grade_country", row(list, 0));
        assertEquals("吴秀英 (海曙区) 广场舞 famale grade01", row(list, 1));

        View menu = activity.findViewById(R.id.instructor_list_dropmenu);
        // The two filters combine, area then grade, and leave 2 rows.
        PathRepairActivityTest.filter(menu, 0, 2, -1); // 江东区
        PathRepairActivityTest.filter(menu, 2, 1, -1); // 一级
        assertTrue(Ui.waitFor(() -> rows(list).getCount() == 2, 10000));
        assertTrue(Ui.screenText(activity).contains("江东区\n全部项目\n一级\n"));
        assertEquals("孙丽华 (江东区) 健身气功 famale grade01", row(list, 0));
        // With only 2 rows there is nothing more to load, so a pull-up only shows the toast.
        activity.onPullUpToRefresh(null);
        assertTrue(Ui.waitFor(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // Position 2 counts the header, so this is the second filtered instructor, i10, opened as
        // pageId 7.
        list.performItemClick(null, 2, 1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageActionsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(7, page.getIntExtra("pageId", -1));
        assertEquals("i10", page.getStringExtra("instructorid"));

        shadowOf(activity).clickMenuItem(R.id.icon_search_btn);
        assertEquals(InstructorSearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
