/*
 * Checks the main tab screen: exactly three tabs, tagged "0" to "2", with their titles. The chosen
 * tab's title is orange and the others use the gray color, so the highlight moves when the tab
 * changes. A first back press only warns with a toast, and a second press right after it closes
 * the screen.
 */
package com.quaviza.sportsmanagementclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import com.quaviza.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class MainActivityTest {

    @Test
    public void threeTabsAndTheHighlightFollowsTheChosenTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test reads the activity's mTabHost field directly.
        TabHost tabs = activity.mTabHost;
        int orange = activity.getResources().getColor(R.color.orange);
        int gray = activity.getResources().getColor(R.color.drak_gray);
        String[] titles = {"首页", "发现", "我的"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], title(tabs, i).getText().toString());
        }
        // No tab is tagged "3", so there are exactly three.
        assertNull(shadowOf(tabs).getSpecByTag("3"));
        assertEquals(orange, title(tabs, 0).getCurrentTextColor());

        // Choosing tab 2 moves the highlight: tab 0 turns gray and tab 2 turns orange.
        tabs.setCurrentTab(2);

        assertEquals(gray, title(tabs, 0).getCurrentTextColor());
        assertEquals(orange, title(tabs, 2).getCurrentTextColor());
    }

    @Test
    public void backOnceWarnsAndTwiceWithinTwoSecondsCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The second press comes at once after the first, well inside the window, so the screen
        // finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static TextView title(TabHost tabs, int index) {
        // Tabs are found by the tag "" + index, e.g. "2", and the title is the tab_item_text view
        // inside the tab's indicator.
        return (TextView) shadowOf(shadowOf(tabs).getSpecByTag("" + index)).getIndicatorAsView().findViewById(R.id.tab_item_text);
    }
}
