/*
 * Checks logging in, both through the Ui helper and through the login screen's own checks. The
 * first test logs in, checks the account and password hash saved in SharedUtils, restarts the app
 * and expects the saved login to show the user's name on the third tab, let a venue be collected
 * and let a booking reach the payment screen. The second test taps the login button with missing
 * fields and with a wrong password, then taps the register and forgot-password links.
 */
package com.quaviza.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.pay.OrderPayActivity;
import com.quaviza.sportsmanagementclient.MainActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.MD5;
import com.quaviza.utils.SharedUtils;
import com.quaviza.venuedetail.VenueBookActivityTest;
import com.quaviza.venuedetail.VenueDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class LoginActivityTest {

    @Test
    public void loggedInStateSurvivesARestartAndIsUsedByMineCollectAndBooking() {
        assertTrue(Ui.logIn());
        assertEquals("liming", SharedUtils.getData(RuntimeEnvironment.getApplication(), SharedUtils.AccountKey, ""));
        // The password is saved as its MD5 hash, not as the typed text.
        assertEquals(MD5.getMD5("123456"), SharedUtils.getData(RuntimeEnvironment.getApplication(), SharedUtils.PasswordKey, ""));

        // Everything after this relies only on what was saved before the restart.
        Ui.restartApp();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 2 must open with the logged-in user's name, "李明".
        main.mTabHost.setCurrentTab(2);
        Ui.run(200);
        assertTrue(Ui.screenText(main).startsWith("李明\n"));

        VenueDetailActivity detail = Robolectric.buildActivity(VenueDetailActivity.class,
                new Intent().putExtra("venue_id", "v02")).setup().get();
        Ui.run(500);
        detail.findViewById(R.id.btn_collect).performClick();
        assertTrue(Ui.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The booking must start OrderPayActivity rather than ask for a login.
        assertEquals(OrderPayActivity.class.getName(),
                VenueBookActivityTest.bookTomorrow("v02", "v02").getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedAndTheLinksOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText account = (EditText) login.findViewById(R.id.login_account);
        EditText password = (EditText) login.findViewById(R.id.login_password);
        // With both fields empty only the account message appears, so the account is checked
        // before the password.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        account.setText("liming");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        password.setText("654321");
        login.findViewById(R.id.login_btn).performClick();
        // A wrong password gives "账号或密码错误", keeps the screen open and saves no account, so getData
        // falls back to its "" default.
        assertTrue(Ui.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(login.isFinishing());
        assertEquals("", SharedUtils.getData(login, SharedUtils.AccountKey, ""));

        login.findViewById(R.id.login_register).performClick();
        // Both links open PageActionsActivity and differ only in pageId, REGISTER or
        // FORGETPASSWORD.
        assertEquals(PageActionsActivity.REGISTER, shadowOf(login).getNextStartedActivity().getIntExtra("pageId", -1));
        login.findViewById(R.id.login_forget_password).performClick();
        assertEquals(PageActionsActivity.FORGETPASSWORD, shadowOf(login).getNextStartedActivity().getIntExtra("pageId", -1));
    }
}
