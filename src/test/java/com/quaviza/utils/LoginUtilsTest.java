/*
 * Checks token renewal through the feedback screen. sendFeedback builds the screen, types text and
 * presses confirm, which sends a request that needs the stored token. With a made-up token, the
 * first send gets a renewed token stored but does not finish, and the next send goes through. A
 * second expiry is retried with fewer than ten requests. If the stored password is no longer
 * accepted by the server, the user is sent to LoginActivity with a toast.
 */
package com.quaviza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.login.LoginActivity;
import com.quaviza.mine.FeedbackActivity;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class LoginUtilsTest {

    private static FeedbackActivity sendFeedback() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback)).setText("场馆很好");
        // Pressing confirm is what sends the request that needs the token.
        shadowOf(feedback).clickMenuItem(R.id.action_confirm);
        return feedback;
    }

    @Test
    public void anExpiredTokenIsRenewedWithTheStoredPasswordAndTheNextRequestGoesThrough() {
        assertTrue(Ui.logIn());
        User user = User.getInstance(RuntimeEnvironment.getApplication());
        user.setToken("made-up-token");

        FeedbackActivity first = sendFeedback();
        // The first send renews the token but leaves its screen open.
        assertTrue(Ui.waitFor(() -> !"made-up-token".equals(user.getToken()), 10000));
        assertFalse(first.isFinishing());
        // The renewed token is also written to shared preferences under TokenKey.
        assertEquals(user.getToken(), SharedUtils.getData(first, SharedUtils.TokenKey, ""));

        FeedbackActivity second = sendFeedback();
        assertTrue(Ui.waitFor(second::isFinishing, 10000));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        // A second expiry: relogin now answers true at once, so the request is retried until a renewed token arrives.
        user.setToken("made-up-token");
        // The server's request count before the third send bounds how many tries the retry makes.
        int before = AppRunner.server().requests();
        FeedbackActivity third = sendFeedback();
        assertTrue(Ui.waitFor(third::isFinishing, 10000));
        // Letting 1000 ms more run would expose a retry loop that keeps sending after the screen
        // finished.
        Ui.run(1000);
        assertTrue(AppRunner.server().requests() - before < 10);
    }

    @Test
    public void aStoredPasswordTheServerNoLongerTakesSendsTheUserToLogIn() {
        assertTrue(Ui.logIn());
        User.getInstance(RuntimeEnvironment.getApplication()).setToken("made-up-token");
        // The stored password is replaced with the MD5 of other text, so the renewal the request
        // triggers fails.
        SharedUtils.saveData(RuntimeEnvironment.getApplication(), SharedUtils.PasswordKey, MD5.getMD5("changed elsewhere"));

        FeedbackActivity feedback = sendFeedback();
        assertTrue(Ui.waitFor(() -> "登陆超时，请重新登陆".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The failed renewal starts LoginActivity from the feedback screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(feedback).getNextStartedActivity().getComponent().getClassName());
    }
}
