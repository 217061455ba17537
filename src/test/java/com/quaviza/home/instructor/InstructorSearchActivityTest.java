/*
 * Checks the instructor search screen. An empty key is refused with a toast. Typing fills a
 * suggestion list limited to five, and the search button lists every match in the pull-to-refresh
 * list. A key with no match, or a cleared key, leaves the suggestions empty. Suggestions and
 * results take turns on screen, which the isShown checks follow.
 */
package com.quaviza.home.instructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class InstructorSearchActivityTest {

    @Test
    public void typingSuggestsFiveAndSearchListsAll() {
        InstructorSearchActivity activity = Robolectric.buildActivity(InstructorSearchActivity.class).setup().get();
        // The key field sits in the action bar's custom view, not in the activity layout.
        EditText key = activity.getActionBar().getCustomView().findViewById(R.id.instructor_search);
        ListView suggestions = activity.findViewById(R.id.instructor_associate_list);
        PullToRefreshListView results = activity.findViewById(R.id.instructor_search_list);

        shadowOf(activity).clickMenuItem(R.id.text_search_btn);
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());

        key.setText("王");
        // "王" matches six instructors, but the suggestions stop at five.
        assertTrue(Ui.waitFor(() -> suggestions.getAdapter().getCount() == 5, 10000));
        assertTrue(suggestions.isShown());
        assertEquals("王建华 (海曙区) 健身气功 male grade02", InstructorActivityTest.row(suggestions, 0));
        // The suggestion list has no header, so position 1 is the second suggestion, i10.
        suggestions.performItemClick(null, 1, 1);
        assertEquals("i10", shadowOf(activity).getNextStartedActivity().getStringExtra("instructorid"));

        shadowOf(activity).clickMenuItem(R.id.text_search_btn);
        ListView list = results.getRefreshableView();
        assertTrue(Ui.waitFor(() -> InstructorActivityTest.rows(list).getCount() == 6, 10000));
        assertTrue(list.isShown());
        assertFalse(suggestions.isShown());
        // Laid-out children exist only after layout. Child 1 must show the first result, the same
        // name as row(list, 0).
        assertTrue(Ui.waitFor(() -> list.getChildCount() > 1, 10000));
        TextView name = list.getChildAt(1).findViewById(R.id.instructor_name);
        assertTrue(name.isShown());
        assertEquals(InstructorActivityTest.row(list, 0).split(" ")[0], name.getText().toString());
        // Position 6 counts the header, so it is the last of the six results, i14.
        list.performItemClick(null, 6, 6);
        assertEquals("i14", shadowOf(activity).getNextStartedActivity().getStringExtra("instructorid"));

        key.setText("赵");
        // A key with no match toasts "没有搜索到相关结果", empties the suggestions and hides the results
        // list.
        assertTrue(Ui.waitFor(() -> "没有搜索到相关结果".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(0, suggestions.getAdapter().getCount());
        assertTrue(suggestions.isShown());
        assertFalse(list.isShown());

        key.setText("王");
        // Clearing the key after typing must leave the suggestions empty even 500 ms later, so an
        // empty key produces no suggestions.
        key.setText("");
        Ui.run(500);
        assertEquals(0, suggestions.getAdapter().getCount());
    }
}
