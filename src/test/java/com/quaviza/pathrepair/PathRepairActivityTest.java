/*
 * Drives the path repair list screen and its report screen under Robolectric, using the data the
 * test server answers with. open() waits for the filter lists, builds the activity and waits until
 * the pull-to-refresh list holds six rows, so every test must call it before reading rows. One
 * test reports the first path through the report screen and hands the report's result back to the
 * list by hand, after which the list drops that path. The other test drives the area and status
 * tabs of the drop menu with the static filter helper, which other tests can reuse.
 */
package com.quaviza.pathrepair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.home.instructor.InstructorActivityTest;
import com.quaviza.model.SearchBuilderModel;
import com.quaviza.pathrepair.report.RepairReportActivity;
import com.quaviza.sportsmanagementclient.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class PathRepairActivityTest {
    private PathRepairActivity activity;
    private ListView list;

    private void open() {
        // The instructor screen test's helper does the waiting for the filter lists; it is called
        // before the activity is built.
        InstructorActivityTest.waitForFilterLists();
        activity = Robolectric.buildActivity(PathRepairActivity.class).setup().get();
        // The id names the PullToRefreshListView wrapper, so the inner ListView is taken with
        // getRefreshableView(); rows() then reads it through InstructorActivityTest.rows rather
        // than through the wrapper.
        list = ((PullToRefreshListView) activity.findViewById(R.id.repair_list)).getRefreshableView();
        // Ui.waitFor is given a limit of 10000 and its boolean is asserted, so a load that never
        // reaches six rows fails here.
        assertTrue(Ui.waitFor(() -> rows().getCount() == 6, 10000));
    }

    private ListAdapter rows() {
        return InstructorActivityTest.rows(list);
    }

    private Button button(int position) {
        // getView with a null convertView builds a fresh row, so the button shows the adapter's
        // state for that item at the moment of the call.
        return rows().getView(position, null, list).findViewById(R.id.repair_btn);
    }

    /**
     * Joins each row's route id with one space and trims the last space, e.g. rows p01 and p02
     * give "p01 p02", and an empty list gives "".
     */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows().getCount(); i++) {
            names.append(((SearchBuilderModel) rows().getItem(i)).getRouteId()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void aReportedPathLeavesTheList() {
        assertTrue(Ui.logIn());
        open();
        // The title is followed by the default labels of both filter tabs.
        assertTrue(Ui.screenText(activity).startsWith("健身路径报修\n全部区域\n全部状态\n"));
        // The fourth row's path is already under repair: its button reads 报修中 and is disabled,
        // while row 0 can still be reported.
        Button underRepair = button(3);
        assertEquals("报修中", underRepair.getText().toString());
        assertFalse(underRepair.isEnabled());
        Button repair = button(0);
        assertEquals("报修", repair.getText().toString());
        assertTrue(repair.isEnabled());

        repair.performClick();
        // The click starts the report screen for a result, and the intent carries row 0's route
        // id, p01.
        Intent report = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("p01", report.getStringExtra("route_id"));
        // Robolectric does not run the started activity, so the report screen is built from the
        // same intent.
        RepairReportActivity reportActivity = Robolectric.buildActivity(RepairReportActivity.class, report).setup().get();
        assertTrue(Ui.screenText(reportActivity).startsWith("鼓楼公园健身路径\n"));
        ListView parts = reportActivity.findViewById(R.id.buildroute_list);
        // The three parts of p01 load asynchronously, and the phone field is filled from the
        // logged-in user.
        assertTrue(Ui.waitFor(() -> parts.getAdapter().getCount() == 3, 10000));
        assertEquals("13805740001", ((TextView) reportActivity.findViewById(R.id.user_phonenumber)).getText().toString());
        // Selecting the part at position 1 satisfies the report screen, which refuses to send with
        // no part chosen.
        parts.performItemClick(null, 1, 1);
        reportActivity.findViewById(R.id.report_btn).performClick();
        assertTrue(Ui.waitFor(reportActivity::isFinishing, 10000));
        assertEquals("报修成功", ShadowToast.getTextOfLatestToast());

        // The report's result code and intent are passed back by hand; after that the list reloads
        // without p01 and keeps the other five ids.
        shadowOf(activity).receiveResult(report, shadowOf(reportActivity).getResultCode(), shadowOf(reportActivity).getResultIntent());
        assertEquals("p02 p03 p04 p05 p06", names());
    }

    /** Opens tab `tab` of a drop menu and picks row `position` (of a two-level picker: the district, then its row `child`). */
    public static void filter(View menu, int tab, int position, int child) {
        ((ViewGroup) ((ViewGroup) menu).getChildAt(0)).getChildAt(tab).performClick();
        // Child 0 of the menu holds one button per tab and child 2 holds one panel per tab; a
        // negative child means a one-level list, otherwise father_list is clicked first and then
        // child_list.
        View panel = ((ViewGroup) ((ViewGroup) menu).getChildAt(2)).getChildAt(tab);
        ((ListView) panel.findViewById(child < 0 ? R.id.single_listview : R.id.father_list)).performItemClick(null, position, position);
        if (child >= 0) {
            ((ListView) panel.findViewById(R.id.child_list)).performItemClick(null, child, child);
        }
    }

    @Test
    public void areaAndStatusFilters() {
        open();
        View menu = activity.findViewById(R.id.repair_expandtab_view);
        // Position 1 of the district list with its child 0 narrows the list to the two paths in
        // that district.
        filter(menu, 0, 1, 0); // 海曙区 > 全部
        assertTrue(Ui.waitFor(() -> names().equals("p01 p02"), 10000));
        filter(menu, 1, 2, -1); // 已维修
        assertTrue(Ui.waitFor(() -> names().equals("p02"), 10000));
        assertTrue(Ui.screenText(activity).contains("海曙区\n已维修\n"));
        // 江北区 > 中马街道 combined with the 已维修 status still set matches nothing, so the empty view and
        // its text appear.
        filter(menu, 0, 3, 1); // 江北区 > 中马街道: its path is under repair
        View empty = activity.findViewById(R.id.repair_empty_view);
        assertTrue(Ui.waitFor(() -> empty.getVisibility() == View.VISIBLE && Ui.screenText(activity).contains("暂无健身路径"), 10000));
        filter(menu, 1, 3, -1); // 报修中
        // Switching only the status to 报修中 keeps the area, brings p04 back and hides the empty
        // view again.
        assertTrue(Ui.waitFor(() -> names().equals("p04") && empty.getVisibility() == View.GONE, 10000));
        assertTrue(Ui.screenText(activity).contains("中马街道\n报修中\n"));
    }
}
