/*
 * Drives the repair report screen directly, from an intent with the route_id and route_name extras
 * that the list screen sends. The first test checks the order of the checks on sending: first at
 * least one part must be selected, then the phone number must be valid, and with a bad number the
 * screen stays open. The second test shows that a path with no parts can still be reported and
 * closes the screen.
 */
package com.quaviza.pathrepair.report;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.*;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class RepairReportActivityTest {

    /**
     * Builds the intent with both extras the report screen reads; setup() takes the activity
     * through resume, so loading has begun when this returns.
     */
    private static RepairReportActivity open(String routeId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RepairReportActivity.class)
                .putExtra("route_id", routeId).putExtra("route_name", name);
        return Robolectric.buildActivity(RepairReportActivity.class, intent).setup().get();
    }

    @Test
    public void partsToggleAndAPartAndAGoodPhoneAreNeeded() {
        assertTrue(Ui.logIn());
        RepairReportActivity activity = open("p01", "鼓楼公园健身路径");
        ListView parts = activity.findViewById(R.id.buildroute_list);
        TextView count = activity.findViewById(R.id.select_count);
        assertTrue(Ui.waitFor(() -> parts.getAdapter().getCount() == 3, 10000));
        assertTrue(Ui.screenText(activity).contains("单杠\n双杠\n太空漫步机\n"));

        // Sending with nothing selected is refused before the phone number is looked at.
        activity.findViewById(R.id.report_btn).performClick();
        assertEquals("请选择报修项目", ShadowToast.getTextOfLatestToast());
        // Item clicks toggle parts: positions 0 and 2 give a count of 2, and clicking 0 again
        // unchecks it, leaving 1.
        parts.performItemClick(null, 0, 0);
        parts.performItemClick(null, 2, 2);
        assertEquals("2", count.getText().toString());
        parts.performItemClick(null, 0, 0);
        assertEquals("1", count.getText().toString());
        // Freshly built rows show that each checkbox follows its toggle.
        assertFalse(((CheckBox) parts.getAdapter().getView(0, null, parts).findViewById(R.id.buildroute_check)).isChecked());
        assertTrue(((CheckBox) parts.getAdapter().getView(2, null, parts).findViewById(R.id.buildroute_check)).isChecked());

        ((EditText) activity.findViewById(R.id.user_phonenumber)).setText("1380574000");
        // Ten digits, one fewer than the numbers accepted elsewhere such as 13805740001, are
        // rejected with a toast.
        activity.findViewById(R.id.report_btn).performClick();
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
        // Running 200 ms of pending work first means that a late finish would still show up in the
        // next assertion.
        Ui.run(200);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPathWithoutPartsIsReportedWithNone() {
        // No login is done here, so the phone number is typed in before sending.
        RepairReportActivity activity = open("p06", "招宝山健身步道");
        // p06 has no parts, so a placeholder text takes the list's place, and sending with no part
        // is accepted.
        assertTrue(Ui.waitFor(() -> Ui.screenText(activity).contains("暂无可报修项目"), 10000));
        ((EditText) activity.findViewById(R.id.user_phonenumber)).setText("13905740002");
        activity.findViewById(R.id.report_btn).performClick();
        assertTrue(Ui.waitFor(activity::isFinishing, 10000));
        assertEquals("报修成功", ShadowToast.getTextOfLatestToast());
    }
}
