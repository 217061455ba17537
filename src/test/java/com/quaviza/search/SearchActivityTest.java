/*
 * Types into the action-bar search field of the suggestion screen and checks the suggestion list.
 * A suggestion opens VenueSearchActivity with that suggestion's name as search_key; the menu
 * button opens it with the typed text instead. Text that matches nothing empties the list, and
 * blank text is refused with a toast and opens nothing.
 */
package com.quaviza.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviza.AppRunner;
import com.quaviza.Ui;
import com.quaviza.sportsmanagementclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppRunner.class)
public class SearchActivityTest {

    @Test
    public void typingListsSuggestionsThatOpenTheVenueSearch() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The field lives in the action bar's custom view, not in the activity's own layout.
        EditText field = activity.getActionBar().getCustomView().findViewById(R.id.edit_search);
        ListView list = activity.findViewById(R.id.search_list);

        field.setText("羽毛");
        // 羽毛 gives three suggestions; each row reads as its name and result count.
        assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() == 3, 10000));
        assertEquals("羽毛球 约5条结果", row(list, 0));
        assertEquals("月湖羽毛球馆 约1条结果", row(list, 1));

        list.performItemClick(null, 1, 1);
        Intent suggestion = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueSearchActivity.class.getName(), suggestion.getComponent().getClassName());
        assertEquals("月湖羽毛球馆", suggestion.getStringExtra("search_key"));

        // The menu button sends the typed text, not a suggestion.
        shadowOf(activity).clickMenuItem(R.id.text_search_btn);
        assertEquals("羽毛", shadowOf(activity).getNextStartedActivity().getStringExtra("search_key"));

        // text nothing matches (00011) empties the list; no text asks for some and opens nothing
        field.setText("冰球");
        assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() == 0, 10000));
        // Two spaces count as no text, so the menu button only shows the toast.
        field.setText("  ");
        shadowOf(activity).clickMenuItem(R.id.text_search_btn);
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static String row(ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        // Joins the result_name and result_num views with one space, e.g. "羽毛球 约5条结果".
        return ((TextView) row.findViewById(R.id.result_name)).getText() + " " + ((TextView) row.findViewById(R.id.result_num)).getText();
    }
}
