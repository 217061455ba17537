/*
 * Tests the feedback screen through its confirm menu item, first with an empty field and then with
 * padded text. The server's stored copy is then read back by reflection, which walks from the
 * runner class to its static server field, then to api, then to d, and calls opt on that object.
 */
package com.quaviza.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(AppRunner.class)
public class FeedbackActivityTest {

    /** The stub server's data under key, as JSON text: the server runs outside the app's sandbox, beside AppRunner. */
    private static String serverData(String key) throws Exception {
        // The runner class is loaded through the system class loader so that its static server
        // field is the one set beside the runner, not a separate copy in the app's sandboxed
        // loader.
        Object server = field(ClassLoader.getSystemClassLoader().loadClass(AppRunner.class.getName()), null, "server");
        // The api field is read from server, and d is read from api; field resolves each name on
        // the owner's runtime class, so the type argument matters only for the static read above.
        Object data = field(server.getClass(), field(server.getClass(), server, "api"), "d");
        // opt is found and called by reflection because the data object's type is not visible
        // here; String.valueOf turns a null result into the text "null" instead of throwing.
        return String.valueOf(data.getClass().getMethod("opt", String.class).invoke(data, key));
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // A null owner means a static field on type; otherwise the owner's own class is used, and
        // getDeclaredField sees only fields declared directly on that class.
        Field f = (owner == null ? type : owner.getClass()).getDeclaredField(name);
        // Needed because the fields read here may be private.
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void emptyTextIsRefusedAndTextIsSentKeptByTheServerAndTheScreenCloses() throws Exception {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        shadowOf(feedback).clickMenuItem(R.id.action_confirm);
        // An empty field only raises the prompt toast; the screen must stay open.
        assertEquals("请输入反馈", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback)).setText("  希望增加夜场  ");
        // The text carries leading and trailing spaces, and the server check below expects the
        // trimmed text.
        shadowOf(feedback).clickMenuItem(R.id.action_confirm);
        // Submission completes asynchronously, so this polls for up to 10000 ms until the screen
        // finishes.
        assertTrue(Ui.waitFor(feedback::isFinishing, 10000));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The full stored data is the failure message, so a mismatch shows what the server
        // actually kept.
        assertTrue(serverData("Feedbacks"), serverData("Feedbacks").contains("\"Content\":\"希望增加夜场\""));
    }
}
