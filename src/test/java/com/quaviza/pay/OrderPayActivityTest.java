/*
 * Drives the order screen, which is opened with a booking that VenueBookActivityTest.bookTomorrow
 * makes, and its payment step. The calls come in order: bookAndOpen logs in, books and builds the
 * screen; submit presses confirm and waits for the pay options, which exist only after the order
 * is submitted; each later confirm press tries to pay with the chosen type. Without the PaidAlipay
 * shadow, both Alipay and the year card leave the order unpaid, and the order list shows 待付款. With
 * the shadow, the order turns 待验证, and a second screen holding the same order is told that its
 * state changed. orderState reads the order's state from the text of the order list screen.
 */
package com.quaviza.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.mine.myorder.OrderDetailsActivity;
import com.quaviza.mine.myorder.OrderListActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.venuedetail.VenueBookActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class OrderPayActivityTest {

    /** Makes the Alipay stand-in answer paid; used by one test only. */
    @Implements(PayTask.class)
    public static class PaidAlipay {
        @Implementation
        protected String pay(String orderInfo) {
            return "resultStatus={9000};memo={};result={}";
        }
    }

    /** Logs in, books tomorrow's first slot of the venue and opens the order screen with the booked order. */
    static OrderPayActivity bookAndOpen(String venueId, String name) {
        assertTrue(Ui.logIn());
        Intent order = VenueBookActivityTest.bookTomorrow(venueId, name);
        OrderPayActivity activity = Robolectric.buildActivity(OrderPayActivity.class, order).setup().get();
        // Lets 50 ms of pending work run so the new screen has filled in before tests read it.
        Ui.run(50);
        return activity;
    }

    /** Submits the order and waits for the pay screen. */
    static void submit(OrderPayActivity activity) {
        activity.findViewById(R.id.confirm_btn).performClick();
        // radio_alipay is absent before submitting, as the rejected-phone check asserts, so its
        // appearance marks the pay step.
        assertTrue(Ui.waitFor(() -> activity.findViewById(R.id.radio_alipay) != null, 10000));
    }

    @Test
    public void theOrderNeedsAGoodPhoneAndAlipayOrACardLeavesItUnpaid() {
        OrderPayActivity activity = bookAndOpen("v01", "宁波市体育馆");
        String screen = Ui.screenText(activity);
        // The order step shows venue, court, slot and price, and the phone field is filled with
        // the logged-in user's number.
        for (String shown : new String[] {"宁波市体育馆", "1号篮球场", "08:00-10:00", "￥80.0", "13805740001"}) {
            assertTrue(screen, screen.contains(shown));
        }
        EditText phone = (EditText) activity.findViewById(R.id.phone_number);
        // A seven-digit number is refused with a toast, and the screen stays on the order step.
        phone.setText("1380574");
        activity.findViewById(R.id.confirm_btn).performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        assertNull(activity.findViewById(R.id.radio_alipay));
        phone.setText("13900001111");
        submit(activity);
        screen = Ui.screenText(activity);
        // The pay step shows venue and court on one line, then each offered pay type with the
        // price.
        assertTrue(screen, screen.contains("宁波市体育馆 1号篮球场") && screen.contains("支付宝\n￥80.0\n年卡\n￥80.0"));
        // No 次卡 option is offered for this order.
        assertFalse(screen, screen.contains("次卡"));

        payAndSeeItFail(activity);
        // With the year card chosen, the payment fails in the same way.
        activity.findViewById(R.id.radio_yearcard).performClick();
        payAndSeeItFail(activity);
        assertFalse(activity.isFinishing());
        // Neither failure closes the screen or starts another, and the order list still shows the
        // order as unpaid.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("待付款", orderState());
    }

    @Test
    public void theOrderScreensKeepTheirOrderWhenRecreated() {
        assertTrue(Ui.logIn());
        ActivityController<OrderPayActivity> order = Robolectric.buildActivity(OrderPayActivity.class,
                VenueBookActivityTest.bookTomorrow("v01", "宁波市体育馆")).setup();
        // Recreating before submit keeps the order and the phone number; recreating after submit
        // keeps the pay step with both options.
        order.recreate();
        assertTrue(Ui.screenText(order.get()).contains("13805740001"));
        submit(order.get());
        order.recreate();
        String screen = Ui.screenText(order.get());
        assertTrue(screen, screen.contains("宁波市体育馆 1号篮球场") && screen.contains("支付宝\n￥80.0\n年卡\n￥80.0"));
        payAndSeeItFail(order.get());
    }

    /** Pays with the chosen type: the payment step (unpaid) shows 支付失败, and the server's answer to its report too. */
    private static void payAndSeeItFail(OrderPayActivity activity) {
        // The toast count is taken before the click, so waiting for two more toasts covers both
        // the payment step's toast and the server's answer.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.confirm_btn).performClick();
        assertTrue(Ui.waitFor(() -> ShadowToast.shownToastCount() == shown + 2, 10000));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    /** The state 我的订单 shows for the booked order (tomorrow 08:00-10:00, ￥80.0). */
    private static String orderState() {
        // Builds the order list screen and waits until the booked order's row appears.
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        String row = "08:00-10:00\n￥80.0\n";
        assertTrue(Ui.waitFor(() -> Ui.screenText(orders).contains(row), 10000));
        String screen = Ui.screenText(orders);
        // The state is the line after the row's time and price, e.g. "08:00-10:00\n￥80.0\n待付款\n"
        // gives 待付款; only the first matching row is read.
        int state = screen.indexOf(row) + row.length();
        return screen.substring(state, screen.indexOf('\n', state));
    }

    /** Checks that the closed pay flow opened the detail of its order; returns the order's number. */
    static String detailOpened(OrderPayActivity activity) {
        // The pay screen must finish and start OrderDetailsActivity with the same order_num as in
        // its own intent.
        assertTrue(Ui.waitFor(activity::isFinishing, 10000));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(activity.getIntent().getStringExtra("order_num"), detail.getStringExtra("order_num"));
        return detail.getStringExtra("order_num");
    }

    /** Logs in, books tomorrow's first slot of the free venue and submits it: it is paid at once. */
    public static String freeOrder() {
        OrderPayActivity activity = bookAndOpen("v03", "海曙区全民健身中心");
        // For the free venue v03 one confirm press is enough; there is no pay step before the
        // detail opens.
        activity.findViewById(R.id.confirm_btn).performClick();
        return detailOpened(activity);
    }

    @Test
    public void aFreeOrderOpensItsDetail() {
        freeOrder();
    }

    @Test
    @Config(shadows = PaidAlipay.class, instrumentedPackages = "com.alipay.sdk")
    public void aPaidAlipayAnswerOpensTheOrderDetail() {
        OrderPayActivity activity = bookAndOpen("v01", "宁波市体育馆");
        // A second screen built from the same intent reaches the pay step for the same order
        // before either pays.
        OrderPayActivity again = Robolectric.buildActivity(OrderPayActivity.class, activity.getIntent()).setup().get();
        submit(activity);
        submit(again);
        activity.findViewById(R.id.confirm_btn).performClick();
        // Counted after the pay click; the two toasts that follow end with 支付成功.
        int shown = ShadowToast.shownToastCount();
        detailOpened(activity);
        assertTrue(Ui.waitFor(() -> ShadowToast.shownToastCount() == shown + 2, 10000));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals("待验证", orderState());
        // The second screen then tries to pay the order the first one already paid and gets
        // 订单状态已改变 as a third toast.
        again.findViewById(R.id.confirm_btn).performClick();
        assertTrue(Ui.waitFor(() -> ShadowToast.shownToastCount() == shown + 3, 10000));
        assertEquals("订单状态已改变", ShadowToast.getTextOfLatestToast());
    }
}
