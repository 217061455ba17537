/*
 * Robolectric tests of the booking screen. open builds VenueBookActivity with the venue id and
 * name extras and waits until today's date label appears. The tests then click the date buttons,
 * the block and time lists and the confirm button, and read the selection labels, the enabled
 * state and the started intent. Bookings stay on the server behind AppRunner between opens. So
 * bookTomorrow, which is public for reuse, takes a place that a later open of the same venue sees
 * as gone.
 */
package com.quaviza.venuedetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.login.LoginActivity;
import com.quaviza.pay.OrderPayActivity;
import com.quaviza.sportsmanagementclient.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppRunner.class)
public class VenueBookActivityTest {

    static String day(int ahead) {
        // Formats the day that is ahead days after today as the screen labels it; for example
        // day(1) is tomorrow. Api.workTimes builds DateName with the same pattern.
        return LocalDate.now().plusDays(ahead).format(DateTimeFormatter.ofPattern("MM月dd日"));
    }

    /** Opens booking for a venue and waits until the server's days are shown. */
    static VenueBookActivity open(String venueId, String name) {
        Intent intent = new Intent().putExtra("book_venue_id", venueId).putExtra("book_venue_name", name);
        VenueBookActivity activity = Robolectric.buildActivity(VenueBookActivity.class, intent).setup().get();
        // Today's label appearing means the server's days have been received and shown.
        assertTrue(Ui.waitFor(() -> Ui.screenText(activity).contains(day(0)), 10000));
        return activity;
    }

    /** Books tomorrow's first slot of the first block; returns the intent of the order screen it opens. */
    public static Intent bookTomorrow(String venueId, String name) {
        VenueBookActivity activity = open(venueId, name);
        // date02 is tomorrow's button: the order it leads to carries today plus one day.
        activity.findViewById(R.id.date02).performClick();
        // Row 0 is the earliest listed slot of the block that is selected when the date opens,
        // which is the first block.
        list(activity, R.id.time_list).performItemClick(null, 0, 0);
        activity.findViewById(R.id.confrim_button).performClick();
        // The order screen starts only after the server replies, so the intent is polled with
        // peek, which leaves it in place for getNextStartedActivity to take.
        assertTrue(Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        return shadowOf(activity).getNextStartedActivity();
    }

    static ListView list(VenueBookActivity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is bound through the adapter directly instead of being read from the
            // laid-out list, so rows that would be off screen are included too.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.simple_item_view)).getText().toString());
        }
        return out;
    }

    static String text(VenueBookActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bookingTomorrowsSlotOpensTheOrderAndTheSameSlotAgainIsRefused() {
        // Booking needs a signed-in user; the logged-out path is checked by the last test.
        assertTrue(Ui.logIn());
        VenueBookActivity activity = open("v01", "宁波市体育馆");
        String screen = Ui.screenText(activity);
        // Each later day shows its places left; 8 matches two blocks of four slots with one place
        // each.
        assertTrue(screen, screen.contains(day(1) + "\n剩余:8\n" + day(2) + "\n剩余:8"));
        activity.findViewById(R.id.date02).performClick();
        assertEquals(List.of("1号篮球场", "2号篮球场"), rows(list(activity, R.id.block_list)));
        assertEquals(List.of("08:00-10:00", "10:00-12:00", "14:00-16:00", "19:00-21:00"), rows(list(activity, R.id.time_list)));
        // No time is chosen yet, so confirm stays disabled.
        assertFalse(activity.findViewById(R.id.confrim_button).isEnabled());

        // Choosing slot 3 fills the time and price labels and enables confirm.
        list(activity, R.id.time_list).performItemClick(null, 3, 3);
        assertEquals("19:00-21:00", text(activity, R.id.selection_worktime));
        assertEquals("￥120.0", text(activity, R.id.confirm_amount));
        assertTrue(activity.findViewById(R.id.confrim_button).isEnabled());

        activity.findViewById(R.id.confrim_button).performClick();
        assertTrue(Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000));
        Intent order = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderPayActivity.class.getName(), order.getComponent().getClassName());
        // The order intent carries the ISO date, the time range and the amount without the
        // currency sign.
        assertEquals(LocalDate.now().plusDays(1) + " 19:00-21:00 120.0",
                order.getStringExtra("book_date") + " " + order.getStringExtra("book_time") + " " + order.getStringExtra("amount"));

        // Confirming the same slot again: with one place per slot, Api.submitBlock finds none left
        // and sends the refusal that appears as this toast.
        activity.findViewById(R.id.confrim_button).performClick();
        assertTrue(Ui.waitFor(() -> "该场馆已经被预定".equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void aBookedSlotIsHiddenAndEachDateAndBlockShowsItsOwnSlots() {
        assertTrue(Ui.logIn());
        // Takes tomorrow's 08:00 slot of the first block, so the next open sees one place fewer.
        bookTomorrow("v01", "宁波市体育馆");
        VenueBookActivity activity = open("v01", "宁波市体育馆");
        String screen = Ui.screenText(activity);
        // Tomorrow now has 7 places and the day after still has 8.
        assertTrue(screen, screen.contains(day(1) + "\n剩余:7\n" + day(2) + "\n剩余:8"));

        activity.findViewById(R.id.date02).performClick();
        // The booked 08:00 slot is no longer listed for the first block.
        assertEquals(List.of("10:00-12:00", "14:00-16:00", "19:00-21:00"), rows(list(activity, R.id.time_list)));
        list(activity, R.id.time_list).performItemClick(null, 0, 0);
        // Switching to the second block clears the chosen time and disables confirm; all four of
        // its slots are free.
        list(activity, R.id.block_list).performItemClick(null, 1, 1);
        assertEquals("2号篮球场", text(activity, R.id.selection_block));
        assertEquals(4, list(activity, R.id.time_list).getAdapter().getCount());
        assertEquals("", text(activity, R.id.selection_worktime));
        assertFalse(activity.findViewById(R.id.confrim_button).isEnabled());

        // Moving to date03 resets the selection to the first block, whose four slots are all free
        // on that day.
        activity.findViewById(R.id.date03).performClick();
        assertEquals("1号篮球场", text(activity, R.id.selection_block));
        assertEquals(4, list(activity, R.id.time_list).getAdapter().getCount());
    }

    @Test
    public void aVenueWithoutBlocksShowsNoSlotOnAnyDate() throws Exception {
        JSONObject data = Ui.seedData();
        // The first seeded venue, opened below as v01, loses its blocks, so every day comes back
        // from Api.workTimes with an empty block list.
        data.getJSONArray("Venues").getJSONObject(0).put("Blocks", new JSONArray());
        AppRunner.server().load(data.toString());
        VenueBookActivity activity = open("v01", "宁波市体育馆");
        activity.findViewById(R.id.date02).performClick();
        assertEquals(0, list(activity, R.id.block_list).getAdapter().getCount());
        assertEquals(0, list(activity, R.id.time_list).getAdapter().getCount());
        // With no block the block label is left empty.
        assertEquals("", text(activity, R.id.selection_block));
        assertFalse(activity.findViewById(R.id.confrim_button).isEnabled());
    }

    @Test
    public void confirmWhileLoggedOutAsksToLogIn() {
        // Ui.logIn is not called here, so confirm is expected to start the login screen instead of
        // the order screen.
        VenueBookActivity activity = open("v01", "宁波市体育馆");
        activity.findViewById(R.id.date02).performClick();
        list(activity, R.id.time_list).performItemClick(null, 0, 0);
        activity.findViewById(R.id.confrim_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
