/*
 * Opens the main screen and switches its tab host to index 1, expecting the "发现" heading and a web
 * view whose last loaded URL is NEWS_URL. A separate fetch of that URL then checks that the
 * server's news page holds the expected headline.
 */
package com.quaviza.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.*;
import com.quaviza.utils.NetworkUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class FindFragmentTest {

    @Test
    public void theFindTabShowsTheNewsPage() throws Exception {
        // setup() runs the activity through create, start and resume, so the tab host and its
        // fragments exist before the tab is switched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mTabHost.setCurrentTab(1);
        Ui.run(100);
        assertTrue(Ui.screenText(main).startsWith("发现\n"));
        WebView web = main.findViewById(R.id.actions_webview);
        assertEquals(NetworkUtils.NEWS_URL, shadowOf(web).getLastLoadedUrl());
        // The shadow WebView only records the URL, so the page content has to be checked by
        // fetching it directly.
        assertTrue(PageActionsActivityTest.fetch(NetworkUtils.NEWS_URL, null).contains("我市新建十条健身步道"));
    }
}
