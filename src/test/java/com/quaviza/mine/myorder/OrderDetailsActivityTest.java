/*
 * Tests the order detail screen for a completed order and for a paid order that has not yet been
 * used. The screen loads asynchronously, so open waits until the order-number field shows the
 * requested number. The completed order is checked field by field, including its decoded QR code,
 * and then rated once. The paid order is reached from the order list and refunded through the menu
 * and a confirm dialog.
 */
package com.quaviza.mine.myorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.pay.OrderPayActivityTest;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.venuedetail.VenueDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class OrderDetailsActivityTest {

    /**
     * The order number shown is the sign that the detail request has come back, so later field
     * reads see loaded data.
     */
    static OrderDetailsActivity open(Intent intent) {
        String orderNum = intent.getStringExtra("order_num");
        OrderDetailsActivity activity = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        assertTrue(Ui.waitFor(() -> text(activity, R.id.order_num).equals(orderNum), 10000));
        return activity;
    }

    static String text(OrderDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Decodes the QR code drawn in the image view with ZXing; decode throws if no code is found,
     * so an image that cannot be read fails the test.
     */
    static String qrCode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The array holds one ARGB int per pixel; a stride equal to the width packs rows with no
        // gaps, so a 200 by 200 bitmap fills 40000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void aDoneOrderShowsItsFieldsAndQrCodeAndCanBeRatedOnce() throws Exception {
        assertTrue(Ui.logIn());
        OrderDetailsActivity activity = open(new Intent().putExtra("order_num", "2024110200001"));
        assertEquals("宁波市体育馆", text(activity, R.id.order_name));
        assertEquals("￥120.0", text(activity, R.id.amount));
        assertEquals("1号篮球场", text(activity, R.id.block_name));
        assertEquals("2024-11-02 19:00-21:00", text(activity, R.id.order_validtime));
        // The QR text must be the order number, a pipe, then the SMS auth code that the screen
        // itself shows.
        assertEquals("2024110200001|" + text(activity, R.id.order_smsauthcode), qrCode((ImageView) activity.findViewById(R.id.order_qrcode)));
        // A completed order has no refund menu item.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_order_refund));

        // The venue row opens the venue's own detail screen with the order's venue id.
        activity.findViewById(R.id.order_venue_detail).performClick();
        Intent venue = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueDetailActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals("v01", venue.getStringExtra("venue_id"));

        // An unrated completed order shows the rating input and hides the stored-rating view;
        // submitting stays disabled until a rating is chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.order_rating).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.order_user_rating).getVisibility());
        assertFalse(activity.findViewById(R.id.order_submit_ratingbar).isEnabled());
        ((RatingBar) activity.findViewById(R.id.order_ratingbar)).setRating(4);
        // Setting a rating is enough to enable submit.
        assertTrue(activity.findViewById(R.id.order_submit_ratingbar).isEnabled());
        activity.findViewById(R.id.order_submit_ratingbar).performClick();
        // A successful rating closes the screen.
        assertTrue(Ui.waitFor(activity::isFinishing, 10000));
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());

        // When the same order is reopened, the stored rating replaces the input panel, so the
        // order cannot be rated a second time.
        OrderDetailsActivity rated = open(new Intent().putExtra("order_num", "2024110200001"));
        assertEquals(View.GONE, rated.findViewById(R.id.order_rating).getVisibility());
        assertEquals(View.VISIBLE, rated.findViewById(R.id.order_user_rating).getVisibility());
    }

    @Test
    public void aPaidOrderNotYetUsedOffersRefundFromTheList() {
        // Creates a paid order that costs nothing and returns its order number.
        String orderNum = OrderPayActivityTest.freeOrder();
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // Tab 2 is the paid-orders tab, and the list is loaded once the awaiting-verification
        // status shows; position 1 is the first row after the header.
        OrderListActivityTest.list(OrderListActivityTest.loaded(orders, 2, "待验证")).performItemClick(null, 1, 0);
        Intent detail = shadowOf(orders).getNextStartedActivity();
        // The new order must be the first row, or the wrong order would be opened.
        assertEquals(orderNum, detail.getStringExtra("order_num"));
        OrderDetailsActivity activity = open(detail);
        // A paid order that has not been used shows neither the rating input nor a stored rating.
        assertEquals(View.GONE, activity.findViewById(R.id.order_rating).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.order_user_rating).getVisibility());

        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_order_refund));
        shadowOf(activity).clickMenuItem(R.id.action_order_refund);
        // Refunding must ask first; only the positive button goes ahead.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退款吗？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refund completes asynchronously, and then the screen closes with the success toast.
        assertTrue(Ui.waitFor(activity::isFinishing, 10000));
        assertEquals("退款成功", ShadowToast.getTextOfLatestToast());
    }
}
