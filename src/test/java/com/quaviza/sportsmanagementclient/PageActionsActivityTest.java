/*
 * Checks the screen that shows one server page per pageId in its WebView. fetch asks the test
 * server for a URL the way a WebView would and returns the body, so each page's content can be
 * checked as well as its address. Pages 0 to 8 must load a signed address, with 13 digits, then
 * the MD5 of those digits with the salt string appended, then s=1. Page 9 loads a fixed unsigned
 * news address. The bridge test POSTs the register form, reads the LaunchAlert call from the
 * server's reply and calls the bridge itself. The back test shows that back first goes back in the
 * page's history.
 */
package com.quaviza.sportsmanagementclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.utils.MD5;
import com.quaviza.utils.NetworkUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(AppRunner.class)
public class PageActionsActivityTest {

    /** What the server answers for url (as a WebView would send it: non-ASCII percent-encoded), POSTing form if given. */
    public static String fetch(String url, String form) throws Exception {
        // new URI(url).toASCIIString() percent-encodes non-ASCII text such as the Chinese name
        // extra of page 8.
        HttpURLConnection c = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
        // A null form leaves the request a GET; setDoOutput(true) makes HttpURLConnection send the
        // form as a UTF-8 POST body.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status but 200 fails, with the URL as the message.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }

    public static WebView webView(Activity activity) {
        return activity.findViewById(R.id.actions_webview);
    }

    private static PageActionsActivity open(int pageId, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActionsActivity.class).putExtra("pageId", pageId);
        // Extras come in key, value pairs, so an odd count would throw on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(PageActionsActivity.class, intent).setup().get();
    }

    @Test
    public void eachPageLoadsItsSignedAddressUnderItsTitleAndTheServerAnswersIt() throws Exception {
        // Each row holds the pageId, the title shown first on screen, text the fetched page must
        // contain, and the extras to send.
        Object[][] pages = {
                {0, "注册", "<form", new String[0]},
                {1, "忘记密码", "找回密码", new String[0]},
                {2, "修改手机号", "新手机号码", new String[0]},
                {3, "关于我们", "当前版本", new String[0]},
                {4, "常见问题", "常见问题", new String[0]},
                {5, "我的会员", "李明的会员卡", new String[] {"userCode", "U10001"}},
                {6, "活动详情", "三江夜跑", new String[] {"activityid", "a02"}},
                {7, "指导员详情", "周建国", new String[] {"instructorid", "i01"}},
                {8, "引导站详情", "俱乐部 3", new String[] {"areaid", "001001", "name", "鼓楼社会体育指导站"}},
        };
        // Matches the base address + /MobileApp/ + a page name, then mobile= with 13 digits
        // followed directly by 32 word characters, then &s=1 and anything after it.
        Pattern signed = Pattern.compile(Pattern.quote(NetworkUtils.BaseIP + "/MobileApp/") + "\\w+\\?mobile=(\\d{13})(\\w{32})&s=1.*");
        for (Object[] p : pages) {
            PageActionsActivity activity = open((Integer) p[0], (String[]) p[3]);
            assertTrue(Ui.screenText(activity).startsWith(p[1] + "\n"));
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            Matcher m = signed.matcher(url);
            assertTrue(url, m.matches());
            // The 32 characters must be the MD5 of the 13 digits with the salt appended.
            assertEquals(MD5.getMD5(m.group(1) + "YOUR_SIGN_SALT"), m.group(2));
            assertTrue(url, fetch(url, null).contains((String) p[2]));
        }
        // Page 9 is the one page loaded without a signature.
        PageActionsActivity news = open(9);
        assertTrue(Ui.screenText(news).startsWith("新闻资讯\n"));
        assertEquals(NetworkUtils.BaseIP + "/MobileApp/News", shadowOf(webView(news)).getLastLoadedUrl());
        assertTrue(fetch(NetworkUtils.BaseIP + "/MobileApp/News", null).contains("体育新闻"));
    }

    @Test
    public void theBridgeToastsAndTypeZeroClosesThePage() throws Exception {
        PageActionsActivity activity = open(PageActionsActivity.REGISTER);
        // The bridge is the object the WebView registered under the name "LaunchJs".
        JavaScriptObject bridge = (JavaScriptObject) shadowOf(webView(activity)).getJavascriptInterface("LaunchJs");
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        // Captures the single-digit type and the quoted message from a call written as
        // LaunchAlert(d, '...'.
        Pattern call = Pattern.compile("LaunchAlert\\((\\d), '([^']*)'");
        for (String form : new String[] {"Account=liming&PhoneNumber=&Password=1", "Account=wangfang&PhoneNumber=13905740002&Password=1"}) {
            Matcher m = call.matcher(fetch(url, form)); // the page the server answers the form with calls the bridge
            assertTrue(m.find());
            bridge.LaunchAlert(Integer.parseInt(m.group(1)), m.group(2), "");
            // The taken account liming gets 账号已存在 and the page stays open; the new account gets
            // 注册成功, and that call closes the page.
            assertEquals(form.startsWith("Account=liming") ? "账号已存在" : "注册成功", ShadowToast.getTextOfLatestToast());
            assertEquals(!form.startsWith("Account=liming"), activity.isFinishing());
        }
    }

    @Test
    public void backGoesBackInThePageFirst() {
        PageActionsActivity activity = open(PageActionsActivity.QUESTION);
        WebView web = webView(activity);
        shadowOf(web).pushEntryToHistory("question"); // Robolectric's WebView keeps no history of its own
        shadowOf(web).pushEntryToHistory("about");
        // With two entries in the history, the first back calls goBack once instead of closing.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // After that goBack no earlier entry is left, so the second back finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
