/*
 * Gives live search suggestions as the user types into a clearable field in the action bar. Each
 * text change posts the trimmed key to the venue search service and rebuilds a shared list of
 * result models, which the list adapter displays. Tapping a suggestion, or pressing the search
 * menu button, opens VenueSearchActivity with a "search_key" extra: the suggestion's code in the
 * first case and the typed text in the second.
 */
package com.quaviza.search;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.adapter.SearchResultAdapter;
import com.quaviza.model.SearchResultModel;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.view.ClearEditText;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {

    private ClearEditText searchEditText;
    private ListView searchList;
    private SearchResultAdapter searchResultAdapter;
    /**
     * The adapter holds this same list instance, so the list is only cleared and refilled, never
     * replaced, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<SearchResultModel> searchResultModels;
    private final static String TAG = "SearchActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchResultModels = new ArrayList<SearchResultModel>();
        searchResultAdapter = new SearchResultAdapter(this, searchResultModels);

        setActionBarTitle("");
        ActionBar actionbar = getActionBar();
        actionbar.setCustomView(R.layout.actionbar_search_view);
        View actionbarView = actionbar.getCustomView();
        // The search field lives in the action bar's custom view, not in the content layout, so it
        // has to be looked up through that view.
        searchEditText = (ClearEditText) actionbarView.findViewById(R.id.edit_search);
        searchEditText.addTextChangedListener(textWatcher);

        searchList = (ListView) findViewById(R.id.search_list);
        searchList.setAdapter(searchResultAdapter);
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(SearchActivity.this, VenueSearchActivity.class);
                // This list has no header rows, so the click position indexes the adapter
                // directly.
                intent.putExtra("search_key", searchResultAdapter.getItem(position).getCode());
                startActivity(intent);
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The key is read from the field rather than from s and is trimmed, so a key of only
            // spaces counts as empty.
            String searchKey = searchEditText.getText().toString().trim();
            // Clearing an empty key locally avoids a request and removes the suggestions left over
            // from the previous key.
            if (searchKey.isEmpty()) {
                searchResultModels.clear();
                searchResultAdapter.notifyDataSetChanged();
            } else {
                relatedSearch(searchKey);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Posts one suggestion request. Every text change starts a new request; a response for a key
     * that is no longer in the field is dropped, any other rewrites the whole list.
     */
    private void relatedSearch(final String s) {
        JSONObject headerJson = RequestHelper.getInstance(context).buildRequestHeader();
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("SearchKey", s);
            // The sign is computed from the finished header and body, so it must come after every
            // body field is set and before the parameters are formatted. If a JSONException
            // occurs, it is only printed and the request is still sent.
            headerJson.put("Sign", RequestHelper.getInstance(context).getSign(headerJson, bodyJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
		Map<String, String> para = RequestHelper.getInstance(context).getFormatParams(headerJson, bodyJson);

        NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.SEARCH_URL, para, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!s.equals(searchEditText.getText().toString().trim())) {
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response);
                    Logger.d(TAG, "search:" + response);
                    String retCode = result.getString("RetCode");
                    // On "00000" the list is replaced with the entries from ResultLst, mapping Id,
                    // Code, Name and Num. On "00011" the list is emptied. Any other code leaves
                    // the current suggestions in place.
                    if (Constants.RESPONSE_OK.equals(retCode)) {
                        searchResultModels.clear();
                        JSONArray resultLst = result.getJSONArray("ResultLst");
                        for (int i = 0; i < resultLst.length(); i++) {
                            JSONObject object = resultLst.getJSONObject(i);
                            SearchResultModel searchResultModel = new SearchResultModel();
                            searchResultModel.setId(object.getString("Id"));
                            searchResultModel.setCode(object.getString("Code"));
                            searchResultModel.setName(object.getString("Name"));
                            searchResultModel.setNum(object.getString("Num"));
                            searchResultModels.add(searchResultModel);
                        }
                        searchResultAdapter.notifyDataSetChanged();
                    } else if (Constants.RESPONSE_NO_DATE.equals(retCode)) {
                        searchResultModels.clear();
                        searchResultAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures leave the list unchanged and are reported through the base
                // activity.
                showNetError(error);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_text_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            // Unlike a suggestion tap, this sends the raw typed text as the key. An empty key
            // shows a prompt and does not navigate.
            case R.id.text_search_btn:
                String searchKey = searchEditText.getText().toString().trim();
                if (searchKey.isEmpty()) {
                    showMsg("请输入搜索关键词");
                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, VenueSearchActivity.class);
                    intent.putExtra("search_key", searchKey);
                    startActivity(intent);
                }
                // The search button is always reported as handled. Other items fall through to the
                // base class.
                flag = true;
                break;


            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }
}
