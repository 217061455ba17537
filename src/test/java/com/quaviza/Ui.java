package com.quaviza;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviza.login.LoginActivity;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Waits for the app's answers on the main looper and reads what a screen shows. */
public final class Ui {
    private Ui() {
    }

    /** Logs the seeded account in through the login screen, as a user would; true once the server accepted it. */
    public static boolean logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText("liming");
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        return waitFor(login::isFinishing, 10000);
    }

    /**
     * Starts the app again within a test, on what it has stored so far: the user held in memory is dropped, as at a new
     * start, and the Application's start-up (which reads the stored user and token back) runs again.
     */
    public static void restartApp() {
        try {
            Field user = User.class.getDeclaredField("instance");
            user.setAccessible(true);
            user.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The stub server's seeded data, for a test to change and serve with AppRunner.server().load(data.toString()). */
    public static JSONObject seedData() throws Exception {
        File data = new File(System.getProperty("stubs.dir", "stubs"), "server/data.json");
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    /** Runs the main looper until the condition holds or the time is up; true if it held. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return condition.getAsBoolean();
    }

    /** Lets the app run for a while: requests answered, posted work done. */
    public static void run(long millis) {
        waitFor(() -> false, millis);
    }

    /** The visible texts of an activity's window, action bar included, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        if (activity.getActionBar() != null && activity.getActionBar().getCustomView() != null) {
            collect(activity.getActionBar().getCustomView(), out);
        }
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.append(((TextView) view).getText().toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
