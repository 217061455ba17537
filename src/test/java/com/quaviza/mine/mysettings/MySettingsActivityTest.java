/*
 * Tests the settings screen of a logged-in user. It covers editing the nickname, changing the
 * profile photo by gallery pick or by camera and crop, and logging out. Each change is checked on
 * screen, in stored user data, and where noted after an app restart or on the mine tab. Pages
 * started from settings are either built from the queued intent, or their results are passed back
 * with receiveResult. The test writes the photo files itself to the output Uri the request names.
 */
package com.quaviza.mine.mysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.login.LoginActivity;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.MainActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.SharedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

@RunWith(AppRunner.class)
public class MySettingsActivityTest {

    /**
     * Builds the main screen, switches to tab index 2, and calls Ui.run(200) before that tab is
     * read.
     */
    private static MainActivity mineTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mTabHost.setCurrentTab(2);
        Ui.run(200);
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsMaskedPhoneAndNicknameAndANewNicknameIsSentShownAndKept() {
        assertTrue(Ui.logIn());
        // The controller is kept so that a later pause and resume can make settings refresh
        // itself.
        ActivityController<MySettingsActivity> controller = Robolectric.buildActivity(MySettingsActivity.class).setup();
        MySettingsActivity settings = controller.get();
        assertEquals("李明", text(settings, R.id.nick_name));
        // The phone number is shown with its middle four digits masked.
        assertEquals("138****0001", text(settings, R.id.phone_number));
        settings.findViewById(R.id.cell_btn02).performClick();
        // The phone cell opens the shared page screen with the modify-phone page id.
        assertEquals(PageActionsActivity.MODIFYPHONE, shadowOf(settings).getNextStartedActivity().getIntExtra("pageId", -1));

        settings.findViewById(R.id.cell_btn01).performClick();
        // The nickname editor is built from the very intent settings started.
        NicknameModifyActivity modify = Robolectric.buildActivity(NicknameModifyActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        modify.findViewById(R.id.btn_nickname_confirm).performClick();
        // An empty nickname only raises a prompt toast and sends nothing.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) modify.findViewById(R.id.nick_name)).setText("小明");
        modify.findViewById(R.id.btn_nickname_confirm).performClick();
        // A successful change closes the editor after the server replies.
        assertTrue(Ui.waitFor(modify::isFinishing, 10000));
        assertEquals("昵称修改成功", ShadowToast.getTextOfLatestToast());
        // Settings is not recreated, so the new nickname must show up on resume.
        controller.pause().resume();
        assertEquals("小明", text(settings, R.id.nick_name));

        // After a restart, the nickname must come back from stored data, both in the mine header
        // and on the settings screen.
        Ui.restartApp();
        assertTrue(Ui.screenText(mineTab()).startsWith("小明\n"));
        assertEquals("小明", text(Robolectric.buildActivity(MySettingsActivity.class).setup().get(), R.id.nick_name));
    }

    @Test
    public void aPickedOrPhotographedAndCroppedPhotoIsUploadedAndShownFromTheServersUrl() throws Exception {
        assertTrue(Ui.logIn());
        MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
        settings.findViewById(R.id.cell_title).performClick();
        // Item 1 of the photo source dialog is the gallery pick.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick request names an output Uri, and the test writes a 40 by 30 photo there as if
        // the picker had.
        writePhoto(pick, 40, 30);
        // The result intent is empty, so the screen must read the photo from the output Uri, not
        // from the result.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertTrue(Ui.waitFor(() -> "头像设置成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        String url = User.getInstance(settings).getHeadImg();
        // The uploaded photo's address must come from the server, under its server.url system
        // property followed by /img/.
        assertTrue(url, url.startsWith(System.getProperty("server.url") + "/img/"));
        assertTrue(SharedUtils.getData(settings, SharedUtils.UserInfosKey, "").toString().contains(url.replace("/", "\\/")));
        assertShowsPhoto((ImageView) settings.findViewById(R.id.user_photo), 40, 30);
        // A freshly built mine tab must also show the uploaded photo at its 40 by 30 size.
        assertShowsPhoto((ImageView) mineTab().findViewById(R.id.user_photo), 40, 30);

        // The toast text is the same as in the first round, so clearing the old toast keeps the
        // wait from ending at once.
        ShadowToast.reset();
        settings.findViewById(R.id.cell_title).performClick();
        // Item 0 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(settings).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data intent; the screen must start a crop on the same Uri the
        // camera wrote to.
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        // The crop output is 20 by 20, so the size check below tells the cropped photo apart from
        // the earlier 40 by 30 one.
        writePhoto(crop, 20, 20);
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(Ui.waitFor(() -> "头像设置成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertShowsPhoto((ImageView) settings.findViewById(R.id.user_photo), 20, 20);
    }

    private static void writePhoto(Intent request, int width, int height) throws Exception {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The output Uri is opened by its path, so the request must carry a file Uri in
        // EXTRA_OUTPUT.
        try (FileOutputStream out = new FileOutputStream(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            // The photo is saved as JPEG at quality 90; only its size is checked later, so the
            // quality does not matter.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Polls until the view shows a bitmap of exactly the given size; any other drawable or size
     * keeps it waiting until 10000 ms pass.
     */
    private static void assertShowsPhoto(ImageView view, int width, int height) {
        assertTrue(Ui.waitFor(() -> {
            Drawable d = view.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width
                    && ((BitmapDrawable) d).getBitmap().getHeight() == height;
        }, 10000));
    }

    @Test
    public void logoutAsksThenClearsTheUserAndPasswordSoMineShowsLoggedOut() {
        assertTrue(Ui.logIn());
        MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出登录吗？", shadowOf(ask).getMessage().toString());
        // The negative button dismisses the dialog and keeps the user logged in with the screen
        // open.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.run(100);
        assertFalse(ask.isShowing());
        assertFalse(settings.isFinishing());
        assertTrue(LoginUtils.hasLogin(settings));

        settings.findViewById(R.id.btn_logout).performClick();
        // The positive button logs out and finishes the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.run(100);
        assertTrue(settings.isFinishing());
        // Logging out clears the stored password and the user's name.
        assertEquals("", SharedUtils.getData(settings, SharedUtils.PasswordKey, ""));
        assertEquals("", User.getInstance(settings).getName());
        MainActivity main = mineTab();
        // The mine tab then shows the login prompt again, and the order cell opens login.
        assertTrue(Ui.screenText(main).startsWith("点击登录\n"));
        main.findViewById(R.id.my_order).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
