/*
 * Tests the mine tab of the main screen, both logged out and logged in. It checks the header text
 * and photo, the cache size label and clean button, which page each cell opens, and the update
 * check. Each check clicks a view and takes the next started intent. These intents are taken one
 * at a time from the activity's queue, so each click is checked against its own intent.
 */
package com.quaviza.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.login.LoginActivity;
import com.quaviza.mine.mycollect.CollectActivity;
import com.quaviza.mine.myorder.OrderListActivity;
import com.quaviza.mine.mysettings.MySettingsActivity;
import com.quaviza.sportsmanagementclient.MainActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(AppRunner.class)
public class MineFragmentTest {

    /**
     * Builds the main screen, switches the tab host to index 2, and calls Ui.run(200) before any
     * of that tab's views are looked up.
     */
    private static MainActivity mineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mTabHost.setCurrentTab(2);
        Ui.run(200);
        return main;
    }

    /**
     * Clicks the view and takes the intent it started. getNextStartedActivity removes that intent
     * from the queue, so the next click is not checked against a stale intent.
     */
    private static Intent click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void loggedOutShowsLoginPromptCacheSizePagesAndUpdateCheck() throws Exception {
        // Writes 3 * 1024 * 1024 = 3145728 zero bytes into the app's cache directory, so the size
        // label has a known amount to report.
        File junk = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        MainActivity main = mineTab();
        // When logged out, the header's first line is the login prompt.
        assertTrue(Ui.screenText(main).startsWith("点击登录\n"));
        ImageView photo = (ImageView) main.findViewById(R.id.user_photo);
        // The photo is set asynchronously; once set, it must come from the default user photo
        // resource.
        assertTrue(Ui.waitFor(() -> photo.getDrawable() != null, 10000));
        assertEquals(R.drawable.icon_default_user_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());

        TextView cacheSize = (TextView) main.findViewById(R.id.cache_size);
        // The pattern fixes 3.0 and accepts any second decimal, so small files already in the
        // cache do not break the match.
        assertTrue(cacheSize.getText().toString(), cacheSize.getText().toString().matches("3\\.0\\dM"));
        main.findViewById(R.id.clean_cache).performClick();
        // Cleaning must delete the written file and reset the label to 0K.
        assertFalse(junk.exists());
        assertEquals("0K", cacheSize.getText().toString());

        // When logged out, each of these four cells opens LoginActivity instead of its own page.
        for (int id : new int[] {R.id.cell_title, R.id.my_order, R.id.my_collect, R.id.my_member}) {
            assertEquals(LoginActivity.class.getName(), click(main, id).getComponent().getClassName());
        }
        // About and common questions open the same PageActionsActivity, told apart by the pageId
        // extra; the default of -1 makes a missing extra fail.
        Intent about = click(main, R.id.about);
        assertEquals(PageActionsActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(PageActionsActivity.ABOUT, about.getIntExtra("pageId", -1));
        assertEquals(PageActionsActivity.QUESTION, click(main, R.id.common_question).getIntExtra("pageId", -1));

        main.findViewById(R.id.check_updates).performClick();
        // The update result arrives asynchronously as a toast, so the test polls for it.
        assertTrue(Ui.waitFor(() -> "当前为最新版本".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void loggedInShowsNameAndOpensPersonalPages() {
        // The login happens before the main screen is built, so the tab reads the logged-in user
        // when it is created.
        assertTrue(Ui.logIn());
        MainActivity main = mineTab();
        assertTrue(Ui.screenText(main).startsWith("李明\n"));
        // When logged in, the same cells that led to login now open the personal pages.
        assertEquals(MySettingsActivity.class.getName(), click(main, R.id.cell_title).getComponent().getClassName());
        assertEquals(OrderListActivity.class.getName(), click(main, R.id.my_order).getComponent().getClassName());
        assertEquals(CollectActivity.class.getName(), click(main, R.id.my_collect).getComponent().getClassName());
        // The member page is the shared PageActionsActivity again, and it also receives the user's
        // code as the userCode extra.
        Intent member = click(main, R.id.my_member);
        assertEquals(PageActionsActivity.MYMEMBER, member.getIntExtra("pageId", -1));
        assertEquals("U10001", member.getStringExtra("userCode"));
    }
}
