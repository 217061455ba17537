/*
 * Tests the password change screen. One test checks a successful change; the other checks each
 * local validation failure and a wrong old password. A successful change must store the new
 * password's MD5 and a new token. Both must then work for a feedback request and for a fresh
 * login.
 */
package com.quaviza.mine.mysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.mine.FeedbackActivity;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.MD5;
import com.quaviza.utils.SharedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class PwdChangeActivityTest {

    /**
     * Fills the old password and both new password fields, then clicks confirm.
     */
    private static void submit(PwdChangeActivity screen, String old, String new1, String new2) {
        ((EditText) screen.findViewById(R.id.old_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.new_pwd)).setText(new1);
        ((EditText) screen.findViewById(R.id.new_pwd2)).setText(new2);
        screen.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void theNewPasswordIsSentAsMd5AndItsTokenAndPasswordAreKept() {
        assertTrue(Ui.logIn());
        // The token from login is kept so that the new one can be compared with it.
        String oldToken = User.getInstance(RuntimeEnvironment.getApplication()).getToken();
        PwdChangeActivity screen = Robolectric.buildActivity(PwdChangeActivity.class).setup().get();
        submit(screen, "123456", "abc12345", "abc12345");
        assertTrue(Ui.waitFor(screen::isFinishing, 10000));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // The new password is kept as its MD5 hash, not as plain text.
        assertEquals(MD5.getMD5("abc12345"), SharedUtils.getData(screen, SharedUtils.PasswordKey, ""));
        String token = User.getInstance(screen).getToken();
        // The change must issue a new token and store it in place of the old one.
        assertNotEquals(oldToken, token);
        assertEquals(token, SharedUtils.getData(screen, SharedUtils.TokenKey, ""));

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback)).setText("新密码下的反馈");
        shadowOf(feedback).clickMenuItem(R.id.action_confirm);
        // Feedback must succeed with the new token.
        assertTrue(Ui.waitFor(feedback::isFinishing, 10000));
        LoginUtils.relogin(screen);
        // Logging in again with the stored new password hash must give yet another token.
        assertTrue(Ui.waitFor(() -> !token.equals(User.getInstance(screen).getToken()), 10000));
    }

    @Test
    public void incompleteShortLongOrUnrepeatedPasswordsAndAWrongOldOneAreRefused() {
        assertTrue(Ui.logIn());
        PwdChangeActivity screen = Robolectric.buildActivity(PwdChangeActivity.class).setup().get();
        submit(screen, "123456", "abc12345", "");
        // Local checks show their toast at once, so no wait is needed: a missing repeat is
        // refused.
        assertEquals("请输入完整信息", ShadowToast.getTextOfLatestToast());
        // abc12 has 5 characters, one below the minimum of 6.
        submit(screen, "123456", "abc12", "abc12");
        assertEquals("密码长度必须在6到32位之间", ShadowToast.getTextOfLatestToast());
        // This value has 33 characters, one above the maximum of 32.
        String tooLong = "123456789012345678901234567890123";
        submit(screen, "123456", tooLong, tooLong);
        assertEquals("密码长度必须在6到32位之间", ShadowToast.getTextOfLatestToast());
        // The two new passwords differ only in their last character.
        submit(screen, "123456", "abc123", "abc124");
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast());

        submit(screen, "654321", "abc123", "abc123");
        // The wrong old password is refused by the server, so its toast is awaited; the screen
        // stays open and the stored hash stays that of the original password.
        assertTrue(Ui.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(screen.isFinishing());
        assertEquals(MD5.getMD5("123456"), SharedUtils.getData(screen, SharedUtils.PasswordKey, ""));
    }
}
