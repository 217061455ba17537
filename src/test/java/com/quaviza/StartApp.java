package com.quaviza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start command (README): with the stub server running (AppRunner), starts the launcher activity under Robolectric
 * as its host would on a tall phone screen, lets it run, and prints what the screen shows. It asserts nothing.
 */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Ui.run(Long.getLong("run.millis", 5000));
        System.out.println("==== screen of " + activity.getClass().getSimpleName() + " ====");
        System.out.print(Ui.screenText(activity));
        System.out.println("==== end of screen ====");
    }
}
