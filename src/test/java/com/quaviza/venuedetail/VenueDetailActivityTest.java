/*
 * Robolectric tests of the venue detail screen. open builds VenueDetailActivity with a venue_id
 * extra and waits until the header shows the expected name. The tests then tap the header's phone,
 * photo and address views and the book and collect buttons, and check the started intents, the
 * dialog and the toasts. The comment list is a pull-to-refresh list: its header row holds the
 * venue details, and commenters reads names from the wrapped CommentAdapter. Comment paging and
 * collecting go through the server behind AppRunner, whose data one test replaces before opening.
 */
package com.quaviza.venuedetail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.login.LoginActivity;
import com.quaviza.map.MapActivity;
import com.quaviza.photoview.ImagePagerActivity;
import com.quaviza.sportsmanagementclient.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class VenueDetailActivityTest {

    public static VenueDetailActivity open(String venueId, String name) {
        VenueDetailActivity activity = Robolectric.buildActivity(VenueDetailActivity.class,
                new Intent().putExtra("venue_id", venueId)).setup().get();
        // The name is polled because the detail arrives from the server after setup.
        assertTrue(Ui.waitFor(() -> name.equals(text(header(activity), R.id.venue_name)), 10000));
        return activity;
    }

    public static View header(VenueDetailActivity activity) {
        ListView list = comments(activity);
        // For a header position, HeaderViewListAdapter hands back the header view itself, so
        // clicks on views found in it reach the screen's own listeners; position 1 is expected to
        // be the venue header.
        return list.getAdapter().getView(1, null, list);
    }

    private static ListView comments(VenueDetailActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.venue_detail_listlview)).getRefreshableView();
    }

    private static String commenters(VenueDetailActivity activity) {
        ListView list = comments(activity);
        VenueDetailActivity.CommentAdapter adapter = (VenueDetailActivity.CommentAdapter)
                ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is bound through the adapter and its user name read, in adapter order,
            // joined with commas.
            names.append(i > 0 ? "," : "").append(text(adapter.getView(i, null, list), R.id.user_name));
        }
        return names.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent next(VenueDetailActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsTheVenueAndOpensItsPhonesPhotosMapAndBooking() {
        VenueDetailActivity activity = open("v01", "宁波市体育馆");
        View header = header(activity);
        // The header's name, opening hours, label, address and both phone numbers appear in this
        // order.
        assertTrue(Ui.screenText(activity).contains("宁波市体育馆\n08:00-21:00\n会员八折\n海曙区镇明路100号\n0574-87301234  13805741001\n"));
        // The two seeded comments are expected newest first, since Api.comments reverses the
        // stored order.
        assertTrue(Ui.waitFor(() -> commenters(activity).equals("王芳,张伟"), 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.no_comment).getVisibility());

        header.findViewById(R.id.phonenumber).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's content holds one group of items, whose first child lists the numbers at
        // children 0 and 2.
        ViewGroup items = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup numbers = (ViewGroup) items.getChildAt(0);
        assertEquals("0574-87301234", ((TextView) numbers.getChildAt(0)).getText().toString());
        assertEquals("13805741001", ((TextView) numbers.getChildAt(2)).getText().toString());
        // Tapping the second number is expected to start a call to it and close the sheet.
        numbers.getChildAt(2).performClick();
        Intent call = next(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13805741001", call.getDataString());
        assertFalse(sheet.isShowing());

        header.findViewById(R.id.venue_header).performClick();
        Intent photos = next(activity);
        assertEquals(ImagePagerActivity.class.getName(), photos.getComponent().getClassName());
        // Photo URLs are the server's relative paths made absolute with the server.url system
        // property.
        String server = System.getProperty("server.url");
        assertArrayEquals(new String[] {server + "/img/venue01a.png", server + "/img/venue01b.png"},
                photos.getStringArrayExtra("image_urls"));

        header.findViewById(R.id.address).performClick();
        Intent map = next(activity);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Joining the four extras allows one comparison; lat and lng are read as string extras.
        assertEquals("29.8740,121.5470,海曙区镇明路100号,宁波市体育馆", map.getStringExtra("lat") + "," + map.getStringExtra("lng")
                + "," + map.getStringExtra("address") + "," + map.getStringExtra("venue"));

        activity.findViewById(R.id.btn_book).performClick();
        Intent book = next(activity);
        assertEquals(VenueBookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("v01 宁波市体育馆", book.getStringExtra("book_venue_id") + " " + book.getStringExtra("book_venue_name"));

        // logged out, collecting asks for the login first
        activity.findViewById(R.id.btn_collect).performClick();
        assertEquals(LoginActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void aClosedVenueCannotBeBookedAndNoCommentSaysSo() {
        // v13 is expected to be a venue that cannot be booked and has no comments.
        VenueDetailActivity activity = open("v13", "甬江羽毛球馆");
        assertTrue(Ui.waitFor(() -> activity.findViewById(R.id.no_comment).getVisibility() == View.VISIBLE, 10000));
        assertEquals("暂无评论", ((TextView) activity.findViewById(R.id.no_comment)).getText().toString());
        View book = activity.findViewById(R.id.btn_book);
        // performClick runs the click listener even on a disabled view, so the refusal toast is
        // expected and no activity may start.
        assertFalse(book.isEnabled());
        book.performClick();
        assertEquals("该场馆不可预定", ShadowToast.getTextOfLatestToast());
        assertNull(next(activity));
    }

    @Test
    public void commentsComePageByPage() throws Exception {
        JSONObject data = Ui.seedData();
        JSONArray comments = data.getJSONArray("Venues").getJSONObject(0).getJSONArray("Comments");
        // Appends ten copies of the first comment, named 用户3 to 用户12, for twelve comments in all;
        // newest first, they come before the two seeded ones.
        for (int i = 3; i <= 12; i++) {
            comments.put(new JSONObject(comments.getJSONObject(0).toString()).put("Name", "用户" + i));
        }
        AppRunner.server().load(data.toString());
        VenueDetailActivity activity = open("v01", "宁波市体育馆");
        // The first page shows ten of the twelve comments, newest first.
        assertTrue(Ui.waitFor(() -> commenters(activity).equals("用户12,用户11,用户10,用户9,用户8,用户7,用户6,用户5,用户4,用户3"), 10000));
        // onRefresh is expected to load the next page and append the two oldest comments.
        activity.onRefresh(null);
        assertTrue(Ui.waitFor(() -> commenters(activity).endsWith("用户3,王芳,张伟"), 10000));
        // A further call finds no third page; after running for a second, the list still holds all
        // twelve and the no-comment text stays hidden.
        activity.onRefresh(null);
        Ui.run(1000);
        assertEquals(12, commenters(activity).split(",").length);
        assertEquals(View.GONE, activity.findViewById(R.id.no_comment).getVisibility());
    }

    @Test
    public void collectAndUncollectWhenLoggedIn() {
        // The user signed in by Ui.logIn already has v01 in its collection, so the button starts
        // with the uncollect label.
        assertTrue(Ui.logIn());
        TextView collect = open("v01", "宁波市体育馆").findViewById(R.id.btn_collect);
        assertEquals("取消收藏", collect.getText().toString());
        collect.performClick();
        assertTrue(Ui.waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("收藏", collect.getText().toString());

        // Reopening the screen reads the collection back from the server, which shows that the
        // removal was kept.
        TextView again = open("v01", "宁波市体育馆").findViewById(R.id.btn_collect);
        assertEquals("收藏", again.getText().toString());
        again.performClick();
        assertTrue(Ui.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("取消收藏", again.getText().toString());
    }
}
