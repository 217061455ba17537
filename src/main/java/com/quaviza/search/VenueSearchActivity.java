/*
 * Shows a paged, pull-to-refresh list of venues that match an optional search key plus area, item
 * and sort filters. Filter options come from JSON arrays cached in SharedUtils and populate three
 * single-choice lists in a drop-down menu; choosing an option stores its value and reloads the
 * first page. search() builds a signed request from the current filter fields, the key and the
 * stored location, then either replaces the list (pull-down) or appends to it (pull-up). The
 * filter fields must be set before search runs, so onCreate calls initView, then
 * initDefaultMultipleData, then search.
 */
package com.quaviza.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.VenueAdapter;
import com.quaviza.model.FilterModel;
import com.quaviza.model.VenueModel;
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

public class VenueSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private final String TAG = "VenueSearchActivity";
    private PullToRefreshListView refreshListView;
    private ArrayList<VenueModel> venueModels;
    private VenueAdapter adapter;
    /**
     * Holds the next page to request for pull-up loading. Each successful load increments it, and
     * a pull-down resets it to 1 before incrementing.
     */
    private int page = 1;
    private EmptyView emptyView;
    private DropMultipleMenu dropMultipleMenu;
    private ArrayList<View> viewArray = new ArrayList<View>();
    private SingleListView AreaSelectView;
    private SingleListView RunItemSelectView;
    private SingleListView SortSelectView;
    /**
     * These lists are filled in initDropMultipleMenu and feed the matching SingleListView, so
     * their first entries give the default filter values.
     */
    private ArrayList<FilterModel> AreaModels = new ArrayList<FilterModel>();
    private ArrayList<FilterModel> RunItemModels = new ArrayList<FilterModel>();
    private ArrayList<FilterModel> SortModels = new ArrayList<>();
    /**
     * Current filter values, sent as ItemId, Sort and AreaId in every request. A selection in the
     * drop-down menu replaces them.
     */
    private String ItemId;
    private String Sort;
    private String AreaId;
    /**
     * Stays null when the activity starts without a "search_key" extra. That null decides the
     * title, whether a label header is added, and the click offset.
     */
    private String mSearchKey = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_search_layout);

        mSearchKey = getIntent().getStringExtra("search_key");
        if (mSearchKey == null) {
            setActionBarTitle("场馆查询");
        } else {
            setActionBarTitle(getString(R.string.search_result));
        }
        venueModels = new ArrayList<VenueModel>();
        adapter = new VenueAdapter(this, venueModels);

        // initView must come first because it fills the filter lists that initDefaultMultipleData
        // reads and sets up the empty view that search uses.
        initView();
        initDefaultMultipleData();
        search(true, true);
    }

    /**
     * Starts each filter at the first option, which matches the titles set on the drop-down menu.
     * It reads index 0 of each list.
     */
    private void initDefaultMultipleData() {
        // 节目名称 默认设置为第一个
        ItemId = RunItemModels.isEmpty() ? "" : RunItemModels.get(0).getFilterValue();
        Sort = SortModels.isEmpty() ? "" : SortModels.get(0).getFilterValue();
        AreaId = AreaModels.isEmpty() ? "" : AreaModels.get(0).getFilterValue();
    }

    private void initView() {

        dropMultipleMenu = (DropMultipleMenu) findViewById(R.id.search_list_dropmenu);
        try {
            initDropMultipleMenu();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        refreshListView = (PullToRefreshListView) findViewById(R.id.venue_search_list);
        // BOTH enables pull-down (reload page 1) and pull-up (load the next page) on the same
        // list.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // With a search key, an extra header row shows the current key. That row shifts click
        // positions by one more.
        if (mSearchKey != null) {
            View searchLableView = LayoutInflater.from(this).inflate(R.layout.search_lable, null);
            refreshListView.getRefreshableView().addHeaderView(searchLableView);
            TextView tv = (TextView) searchLableView.findViewById(R.id.search_lable_tv);
            tv.setText("当前搜索:" + mSearchKey);
        }
        // 取得listview控件　填充Activity的数据
        String label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // The last-updated label is set once, to the time the view was created.
        refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshListView.setAdapter(adapter);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setOnItemClickListener(this);

        emptyView = (EmptyView) findViewById(R.id.venue_search_empty_view);
        // The empty view is bound to the list so it can switch between loading, empty, error and
        // content states when search reports back.
        emptyView.bindView(refreshListView);
        emptyView.buttonClick(this, "search", true, true);
    }

    /**
     * Pull-down always requests page 1 and replaces the list on success.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        search(true, false);
    }

    /**
     * Pull-up requests the current page and appends the results.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        search(false, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's own rows come before the adapter's items, and there is one more when the
        // search label header is present. Example: with a key, position 3 maps to adapter item 1;
        // without a key, position 3 maps to item 2.
        int deviationNum = 2;
        if (mSearchKey == null) {
            deviationNum = 1;
        }
        if (position >= deviationNum) {
            Intent intent = new Intent();
            intent.setClass(this, VenueDetailActivity.class);
            intent.putExtra("venue_id", adapter.getItem(position - deviationNum).getVenueId());
            startActivity(intent);
        }
    }

    /**
     * Each array element is handed whole to VenueModel.setVenueModel. A JSONException stops the
     * loop and propagates to the caller.
     */
    private List<VenueModel> parseJson(JSONArray JsonArray) throws JSONException {
        List<VenueModel> list = new ArrayList<VenueModel>();
        for (int i = 0; i < JsonArray.length(); i++) {
            VenueModel venueModel = new VenueModel();
            venueModel.setVenueModel(JsonArray.getJSONObject(i));
            list.add(venueModel);
        }
        return list;
    }

    // isPullDown	是否是下拉刷新
    // showLoading	是否显示转圈那个菊花
    private void search(final Boolean isPullDown, Boolean showLoading) {
        // Sends one venue page request. isPullDown chooses page 1 and replacement over the current
        // page and appending; showLoading only controls the empty view's loading indicator.
        emptyView.loading(showLoading);
        JSONObject headerJson = RequestHelper.getInstance(context).buildRequestHeader();
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("RequestType", "0");
            bodyJson.put("AreaId", AreaId);
            bodyJson.put("ItemId", ItemId);
            bodyJson.put("Mode", -1);
            bodyJson.put("Type", -1);
            // With android's org.json, putting a null value removes the name, so when there is no
            // key the body carries no SearchKey.
            bodyJson.put("SearchKey", mSearchKey);
            // The location is read from stored "lat" and "lon" values and falls back to an empty
            // string when none are saved.
            bodyJson.put("Lat", SharedUtils.getData(this, SharedUtils.Lat, ""));
            bodyJson.put("Lng", SharedUtils.getData(this, SharedUtils.Lon, ""));
            bodyJson.put("Distance", "");
            bodyJson.put("Sort", Sort);
            // Example: the first load sends 1 and leaves page at 2. The next pull-up sends 2 and
            // leaves page at 3. A pull-down sends 1 again and resets page to 2.
            bodyJson.put("PageIndex", isPullDown ? 1 : page);
            bodyJson.put("PageSize", "20");
            // The sign covers the completed header and body, so any new body field has to be added
            // above this line.
            headerJson.put("Sign", RequestHelper.getInstance(context).getSign(headerJson, bodyJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
		Map<String, String> para = RequestHelper.getInstance(context).getFormatParams(headerJson, bodyJson);

        NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.SEARCH_ALL_VENUE_URL, para, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    Logger.d(TAG, "search:" + response);
                    String retCode = result.getString("RetCode");
                    refreshListView.onRefreshComplete();
                    if (Constants.RESPONSE_OK.equals(retCode)) {
                    	//获取数据成功 去掉加载动画
                        emptyView.success();
                        // Clearing on pull-down happens before parsing, so the new first page
                        // replaces the old rows instead of being appended to them.
                        if (isPullDown) {
                        	//如果是刷新 把之前数据清空
                            venueModels.clear();
                            page = 1;
                        }
                        JSONArray jsonArray = result.getJSONArray("VenueLst");
                        venueModels.addAll(parseJson(jsonArray));
                        adapter.notifyDataSetChanged();
                        // page only advances on success, so a failed or empty pull-up retries the
                        // same page next time.
                        page++;
                    } else if (Constants.RESPONSE_NO_DATE.equals(retCode)) {
                        // With "00011", a pull-down empties the list and shows the empty message.
                        // A pull-up keeps the loaded rows and only reports that there is no more
                        // data.
                        if (isPullDown) {
                            venueModels.clear();
                            adapter.notifyDataSetChanged();
                            emptyView.empty(R.string.venue_is_empty);
                        } else {
                            showMsg(getString(R.string.no_more_data));
                        }
                    } else {
                        // Any other RetCode switches the empty view to its error state and leaves
                        // the current list data untouched.
                        emptyView.error();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    emptyView.error();
                } finally {
                    refreshListView.onRefreshComplete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure shows the empty view's network error and stops the refresh
                // indicator so the list can be pulled again.
                emptyView.networkError();
                refreshListView.onRefreshComplete();
            }
        });
    }

    /**
     * Builds the three filter menus from cached JSON arrays. Area entries map AreaName and AreaId,
     * while item and sort entries map Name and Code. The order area, item, sort fixes each menu's
     * index in viewArray, which is also its title slot 0, 1 or 2 in the drop-down menu.
     */
    private void initDropMultipleMenu() throws JSONException {
        JSONArray JsonAreaArray;
        JSONArray JsonRunItemArray;
        JSONArray JsonSortArray;
        JsonAreaArray = SharedUtils.getJsonArray(this, SharedUtils.AreaLstKey);
        JsonRunItemArray = SharedUtils.getJsonArray(this, SharedUtils.RunItemLstKey);
        JsonSortArray = SharedUtils.getJsonArray(this, SharedUtils.SortLstKey);
        // If any cached array is missing, the method returns before anything is built, leaving all
        // three filter lists empty and no menus attached.
        if (JsonAreaArray == null || JsonRunItemArray == null || JsonSortArray == null) {
            return;
        }

        for (int i = 0; i < JsonAreaArray.length(); i++) {
            FilterModel venueAreaModel = new FilterModel();
            JSONObject jsonObject = JsonAreaArray.getJSONObject(i);
            venueAreaModel.setFilterName(jsonObject.getString("AreaName"));
            venueAreaModel.setFilterValue(jsonObject.getString("AreaId"));
            venueAreaModel.setHasChild(false);
            AreaModels.add(venueAreaModel);
        }

        for (int i = 0; i < JsonRunItemArray.length(); i++) {
            FilterModel runItemModel = new FilterModel();
            JSONObject jsonObject = JsonRunItemArray.getJSONObject(i);
            runItemModel.setFilterName(jsonObject.getString("Name"));
            runItemModel.setFilterValue(jsonObject.getString("Code"));
            runItemModel.setHasChild(false);
            RunItemModels.add(runItemModel);
        }

        for (int i = 0; i < JsonSortArray.length(); i++) {
            FilterModel sortModel = new FilterModel();
            JSONObject jsonObject = JsonSortArray.getJSONObject(i);
            sortModel.setFilterName(jsonObject.getString("Name"));
            sortModel.setFilterValue(jsonObject.getString("Code"));
            sortModel.setHasChild(false);
            SortModels.add(sortModel);
        }

        AreaSelectView = new SingleListView(this, AreaModels);
        RunItemSelectView = new SingleListView(this, RunItemModels);
        SortSelectView = new SingleListView(this, SortModels);

        viewArray.add(AreaSelectView);
        viewArray.add(RunItemSelectView);
        viewArray.add(SortSelectView);

        // 初始化 默认第一个为第一项
        dropMultipleMenu.setValue(viewArray);
        // Each title starts as the name of entry 0, matching the default values that
        // initDefaultMultipleData picks from the same position.
        dropMultipleMenu.setTitle(JsonAreaArray.getJSONObject(0).getString("AreaName"), 0);
        dropMultipleMenu.setTitle(JsonRunItemArray.getJSONObject(0).getString("Name"), 1);
        dropMultipleMenu.setTitle(JsonSortArray.getJSONObject(0).getString("Name"), 2);

        // Each selection updates its menu's title, stores the chosen value in the matching filter
        // field, and reloads the first page with the loading indicator. The field must be set
        // before search so that the request includes the new value.
        AreaSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
            @Override
            public void getValue(String title, String value) {
                onRefresh(AreaSelectView, title, value);
                AreaId = value;
                search(true, true);
            }
        });

        RunItemSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
            @Override
            public void getValue(String title, String value) {
                onRefresh(RunItemSelectView, title, value);
                ItemId = value;
                search(true, true);
            }
        });

        SortSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
            @Override
            public void getValue(String title, String value) {
                onRefresh(SortSelectView, title, value);
                Sort = value;
                search(true, true);
            }
        });
    }

    /**
     * Calls onPressBack on the drop-down menu, then updates the title of the slot that belongs to
     * the chosen list. The title is rewritten only when it differs, and nothing changes if the
     * view is not in viewArray.
     */
    private void onRefresh(View view, String title, String value) {
        dropMultipleMenu.onPressBack();
        int position = getPositon(view);
        if (position >= 0 && !dropMultipleMenu.getTitle(position).equals(title)) {
            dropMultipleMenu.setTitle(title, position);
        }

    }

    /**
     * Matches by reference, not equals, and returns -1 when the view is absent, which onRefresh
     * checks before using the index.
     */
    private int getPositon(View tView) {
        for (int i = 0; i < viewArray.size(); i++) {
            if (viewArray.get(i) == tView) return i;
        }
        return -1;
    }
}
