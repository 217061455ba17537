/*
 * Shows a paged, pull-to-refresh list of venues from a server, filtered by area, item and sort
 * order picked in a three-column drop-down menu. onCreate builds the adapter, wires the list and
 * the empty view, fills the three filter lists from stored JSON arrays, takes the first entry of
 * each as the default filter and requests page one. Every filter pick, pull-down, pull-up or retry
 * goes through getVenueList. It posts the current filters with a page index, then either replaces
 * or appends to the shared venueModels list that backs the adapter. The page counter is kept
 * between calls, so pull-up loads go on from where the last load ended.
 */
package com.quaviza.venuebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.VenueAdapter;
import com.quaviza.model.FilterModel;
import com.quaviza.model.VenueModel;
import com.quaviza.search.SearchActivity;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;
import com.quaviza.venuedetail.VenueDetailActivity;
import com.quaviza.view.DropMultipleMenu;
import com.quaviza.view.EmptyView;
import com.quaviza.view.SingleListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private final String TAG = "VenueListActivity";

    private DropMultipleMenu dropMultipleMenu;

    private PullToRefreshListView refreshListView;

    private EmptyView emptyView;

    /**
     * Next page to ask for on pull-up. It starts at 1, is reset to 1 when a pull-down result
     * arrives, and grows by one after each successful load, so after the first load it holds 2.
     */
    private int page = 1;

    private VenueAdapter venueAdapter;

    /**
     * Backing list shared with venueAdapter: it is changed in place and the adapter is then
     * notified, so it must keep being the same list object after construction.
     */
    private ArrayList<VenueModel> venueModels;

    /**
     * Holds the three selector views in menu column order. getPositon finds a view's index here to
     * choose which menu title to change, so this order must match the setTitle indexes 0, 1 and 2.
     */
    private ArrayList<View> viewArray = new ArrayList<View>();

    private ArrayList<FilterModel> areaModels = new ArrayList<FilterModel>();

    private ArrayList<FilterModel> runItemModels = new ArrayList<FilterModel>();

    private ArrayList<FilterModel> sortModels = new ArrayList<FilterModel>();

    private SingleListView areaSelectView;

    private SingleListView runItemSelectView;

    private SingleListView sortSelectView;

    /**
     * Filter values sent as AreaId, ItemId and Sort. Each starts as the first entry of its filter
     * list and is replaced by the selected code on every pick.
     */
    private String areaId;

    private String itemId;

    private String sort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_list);
        setActionBarTitle(getString(R.string.venue_book));
        // The list and adapter are created before initView, because initView hands venueAdapter to
        // the list view.
        venueModels = new ArrayList<VenueModel>();
        venueAdapter = new VenueAdapter(this, venueModels);
        initView();
        try {
            initDropMultipleMenu();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must run after initDropMultipleMenu, since it reads index 0 of the filter lists that
        // method fills.
        initDefaultMultipleData();
        // The first load replaces the list and shows the full loading state.
        getVenueList(true, true);
    }

    private void initDefaultMultipleData() {
        areaId = areaModels.isEmpty() ? "" : areaModels.get(0).getFilterValue();
        itemId = runItemModels.isEmpty() ? "" : runItemModels.get(0).getFilterValue();
        sort = sortModels.isEmpty() ? "" : sortModels.get(0).getFilterValue();
    }

    private void initView() {

        dropMultipleMenu = (DropMultipleMenu) findViewById(R.id.venue_list_dropmenu);

        refreshListView = (PullToRefreshListView) findViewById(R.id.venue_book_list);
        refreshListView.setAdapter(venueAdapter);
        // BOTH turns on pull-down and pull-up, which are routed to onPullDownToRefresh and
        // onPullUpToRefresh.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);

        // The last-updated label is computed only once, from the time the view is set up, as an
        // abbreviated date and time.
        String label = DateUtils.formatDateTime(this,
                System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setOnItemClickListener(this);

        emptyView = (EmptyView) findViewById(R.id.venue_book_empty_view);
        emptyView.bindView(refreshListView);
        // Retry button invokes getVenueList by name
        emptyView.buttonClick(this, "getVenueList", true, true);

    }

    /**
     * Turns each array element into a VenueModel, keeping array order. An empty array gives an
     * empty list, and an element that is not an object throws JSONException.
     */
    private List<VenueModel> parseJson(JSONArray jsonArray) throws JSONException {
        List<VenueModel> list = new ArrayList<VenueModel>();
        for (int i = 0; i < jsonArray.length(); i++) {
            VenueModel venueModel = new VenueModel();
            venueModel.setVenueModel(jsonArray.getJSONObject(i));
            list.add(venueModel);
        }
        return list;
    }

    /**
     * 获取场馆信息列表
     *
     * @param isPullDown 列表是否刷新
     */
    private void getVenueList(final Boolean isPullDown, Boolean shouldShowLoading) {
        // shouldShowLoading is true for the first load and for filter picks, and false for pull
        // gestures.
        emptyView.loading(shouldShowLoading);
        JSONObject headObj = RequestHelper.getInstance(context).buildRequestHeader();
        RequestHelper requestHelper = RequestHelper.getInstance(context);
        JSONObject paramsObj = new JSONObject();
        try {
            paramsObj.put("RequestType", "0");
            paramsObj.put("AreaId", areaId);
            paramsObj.put("ItemId", itemId);
            paramsObj.put("Mode", -1);
            paramsObj.put("Type", -1);
            paramsObj.put("SearchKey", "");
            // Coordinates are read from shared preferences under the keys lat and lon, with empty
            // strings as the default.
            paramsObj.put("Lat", SharedUtils.getData(this, SharedUtils.Lat, ""));
            paramsObj.put("Lng", SharedUtils.getData(this, SharedUtils.Lon, ""));
            paramsObj.put("Distance", "");
            paramsObj.put("Sort", sort);
            // Pull-down always asks for page 1. Pull-up asks for the stored page: after two
            // successful loads, for example, it sends 3.
            paramsObj.put("PageIndex", isPullDown ? 1 : page);
            paramsObj.put("PageSize", "20");
            // The sign is computed over the header and the full parameter set, so it has to be
            // added after every other parameter; a parameter put in afterwards would not be
            // covered.
            headObj.put("Sign", requestHelper.getSign(headObj, paramsObj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Header and parameters are merged into the form map that the POST below sends.
        Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(headObj, paramsObj);
        NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.SEARCH_VENUE_URL, params,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        Logger.d(TAG, "getVenueList:" + response);
                        String retCode = responseJson.getString("RetCode");
                        if (Constants.RESPONSE_OK.equals(retCode)) {
                            emptyView.success();

                            // On a pull-down the old rows are cleared and page reset before
                            // appending, so after a refresh page ends at 2.
                            if (isPullDown) {
                                venueModels.clear();
                                page = 1;
                            }
                            venueModels.addAll(parseJson(responseJson.getJSONArray("VenueLst")));
                            venueAdapter.notifyDataSetChanged();
                            // page only advances on this branch, so a failed or empty load leaves
                            // the next pull-up asking for the same page again.
                            page ++;

                        } else if (Constants.RESPONSE_NO_DATE.equals(retCode)) {

                            // On a pull-down this code empties the list and shows the empty
                            // message. On a pull-up the rows already shown stay and only a message
                            // appears.
                            if (isPullDown) {
                                venueModels.clear();
                                venueAdapter.notifyDataSetChanged();
                                emptyView.empty(R.string.venue_is_empty);
                            } else {
                                showMsg(getString(R.string.no_more_data));
                            }

                        } else {

                            // Any other code switches the empty view to its error state and leaves
                            // the list contents untouched.
                            emptyView.error();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        emptyView.error();
                    } finally {
                        // Placed in finally so the refresh indicator stops whether parsing
                        // succeeded or threw.
                        refreshListView.onRefreshComplete();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure shows the network-error state and also stops the refresh
                    // indicator.
                    emptyView.networkError();
                    refreshListView.onRefreshComplete();
                }
            });
    }

    private void initDropMultipleMenu() throws JSONException {
        JSONArray areajsonArray = SharedUtils.getJsonArray(this, SharedUtils.AreaLstKey);
        JSONArray runItemjsonArray = SharedUtils.getJsonArray(this, SharedUtils.RunItemLstKey);
        JSONArray sortjsonArray = SharedUtils.getJsonArray(this, SharedUtils.SortLstKey);
        // The selectors are built only when all three stored arrays exist. Otherwise the filter
        // lists stay empty.
        if (areajsonArray != null && runItemjsonArray != null && sortjsonArray != null) {

            // Area entries use the AreaName and AreaId keys. Item and sort entries use Name and
            // Code.
            for (int i = 0; i < areajsonArray.length(); i++) {
                FilterModel areaModel = new FilterModel();
                JSONObject areaObject = areajsonArray.getJSONObject(i);
                areaModel.setFilterName(areaObject.getString("AreaName"));
                areaModel.setFilterValue(areaObject.getString("AreaId"));
                areaModel.setHasChild(false);
                areaModels.add(areaModel);
            }

            for (int i = 0; i < runItemjsonArray.length(); i++) {
                FilterModel runItemModel = new FilterModel();
                JSONObject runItemObject = runItemjsonArray.getJSONObject(i);
                runItemModel.setFilterName(runItemObject.getString("Name"));
                runItemModel.setFilterValue(runItemObject.getString("Code"));
                runItemModel.setHasChild(false);
                runItemModels.add(runItemModel);
            }

            for (int i = 0; i < sortjsonArray.length(); i++) {
                FilterModel sortModel = new FilterModel();
                JSONObject sortObject = sortjsonArray.getJSONObject(i);
                sortModel.setFilterName(sortObject.getString("Name"));
                sortModel.setFilterValue(sortObject.getString("Code"));
                sortModel.setHasChild(false);
                sortModels.add(sortModel);
            }

            areaSelectView = new SingleListView(VenueListActivity.this, areaModels);
            runItemSelectView = new SingleListView(VenueListActivity.this,
                    runItemModels);

            sortSelectView = new SingleListView(VenueListActivity.this,
                    sortModels);

            viewArray.add(areaSelectView);
            viewArray.add(runItemSelectView);
            viewArray.add(sortSelectView);

            dropMultipleMenu.setValue(viewArray);

            // The initial titles are the first entries' names, which match the defaults chosen in
            // initDefaultMultipleData.
            dropMultipleMenu.setTitle(areajsonArray.getJSONObject(0).getString("AreaName"), 0);
            dropMultipleMenu.setTitle(runItemjsonArray.getJSONObject(0).getString("Name"), 1);
            dropMultipleMenu.setTitle(sortjsonArray.getJSONObject(0).getString("Name"), 2);

            // Each selector first closes the menu and updates its title, then stores the picked
            // code and reloads from page 1 with the loading view.
            areaSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
                @Override
                public void getValue(String showText, String selectedCode) {
                    onRefresh(areaSelectView, showText, selectedCode);
                    areaId = selectedCode;
                    getVenueList(true, true);
                }
            });
            runItemSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
                @Override
                public void getValue(String showText, String selectedCode) {
                    onRefresh(runItemSelectView, showText, selectedCode);
                    itemId = selectedCode;
                    getVenueList(true, true);
                }
            });
            sortSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
                @Override
                public void getValue(String showText, String selectedCode) {
                    onRefresh(sortSelectView, showText, selectedCode);
                    sort = selectedCode;
                    getVenueList(true, true);
                }
            });
        }

    }

    /**
     * Closes the open drop-down and sets the column title to the picked text only when it differs.
     * A view missing from viewArray gives -1 and changes no title.
     */
    private void onRefresh(View view, String showText, String selectedCode) {
        dropMultipleMenu.onPressBack();
        int position = getPositon(view);
        if (position >= 0 && !dropMultipleMenu.getTitle(position).equals(showText)) {
            dropMultipleMenu.setTitle(showText, position);
        }
    }

    /**
     * Compares by reference and returns the first index holding this exact view, or -1.
     */
    private int getPositon(View tView) {

        for (int i = 0; i < viewArray.size(); i++) {
            if (viewArray.get(i) == tView) {
                return i;

            }
        }

        return -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_icon_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search icon opens SearchActivity and consumes the event. Other items go to the base
        // class.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.icon_search_btn:
                Intent intent = new Intent();
                intent.setClass(VenueListActivity.this, SearchActivity.class);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent venueDetailIntent = new Intent();
        venueDetailIntent.setClass(this, VenueDetailActivity.class);
        // The clicked position is shifted down by one before the adapter lookup, so list position
        // 1 maps to adapter item 0.
        venueDetailIntent.putExtra("venue_id", venueAdapter.getItem(position - 1).getVenueId());
        startActivity(venueDetailIntent);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads page 1 and replaces the list without the full loading view.
        getVenueList(true, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up requests the stored page and appends its rows to the list.
        getVenueList(false, false);
    }

}
