/*
 * Opens the scientific fitness screen and checks its title. It also checks that its WebView, found
 * with PageActionsActivityTest's helper, loads the fixed ScientificFitness address without a
 * signature, and that the server's page contains the expected text.
 */
package com.quaviza.sportsmanagementclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.utils.NetworkUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppRunner.class)
public class ScientificFitnessActivityTest {

    @Test
    public void opensWithItsTitleAndItsPage() throws Exception {
        ScientificFitnessActivity activity = Robolectric.buildActivity(ScientificFitnessActivity.class).setup().get();
        assertTrue(Ui.screenText(activity).startsWith("科学健身\n"));
        String url = shadowOf(PageActionsActivityTest.webView(activity)).getLastLoadedUrl();
        assertEquals(NetworkUtils.BaseIP + "/MobileApp/ScientificFitness", url);
        assertTrue(PageActionsActivityTest.fetch(url, null).contains("运动前热身"));
    }
}
