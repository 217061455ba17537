/*
 * Shows a paged, pull-to-refresh list of fitness paths awaiting repair, filtered by area and
 * repair status chosen from a two-tab drop-down menu. onCreate builds the adapter and views, fills
 * the menu from area and status lists cached through SharedUtils, takes the first entry of each as
 * the starting filter, then loads page one. Filter picks, pull-down, pull-up and the empty view's
 * button all go through searchBuilder. It posts a signed request and either replaces or extends
 * searchBuilderModels, the list the adapter shows. Tapping an item's button opens
 * RepairReportActivity for that path, and a "delete" result removes the remembered row.
 */
package com.quaviza.pathrepair;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quaviza.adapter.SearchBuilderAdapter;
import com.quaviza.model.FilterModel;
import com.quaviza.model.SearchBuilderModel;
import com.quaviza.pathrepair.report.RepairReportActivity;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;
import com.quaviza.view.DropMultipleMenu;
import com.quaviza.view.EmptyView;
import com.quaviza.view.MultipleListView;
import com.quaviza.view.SingleListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健身路径维修
 */
public class PathRepairActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {
    //日志调试TAG
    private static final String TAG = "PathRepairActivity";
    //可下拉刷新的ListView
    private PullToRefreshListView refreshListView;
    //查询待维修路径的适配器
    private SearchBuilderAdapter searchBuilderAdapter;
    //查询待维修路径的数据
    private ArrayList<SearchBuilderModel> searchBuilderModels;
    //空视图
    private EmptyView emptyView;
    //当前页的页码
    private int page = 1;
    //地区选择
    private MultipleListView areaSelectView;
    //维修类型选择
    private SingleListView typeSelectView;
    //下拉菜单选择器
    private DropMultipleMenu dropMultipleMenu;
    //下拉菜单数组
    private ArrayList<View> viewArray = new ArrayList<View>();
    //地区数据
    private ArrayList<FilterModel> areaModels = new ArrayList<FilterModel>();
    //维修类型数据
    private ArrayList<FilterModel> typeModels = new ArrayList<FilterModel>();
    //当前选择地区ID
    private String areaId = "";
    //当前选择维修类型ID
    private String builderStatus = "-1";
    /**
     * Position of the row whose report screen was opened last; onActivityResult removes this row
     * when the report comes back as done.
     */
    private int index = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_repair_layout);
        setActionBarTitle(getString(R.string.venue_repair));
        searchBuilderModels = new ArrayList<SearchBuilderModel>();
        // The adapter holds this same list instance, so later clear and addAll calls change what
        // it shows; reassigning searchBuilderModels would detach it. mListener is a field
        // initializer, so it is already set here.
        searchBuilderAdapter = new SearchBuilderAdapter(this, searchBuilderModels, mListener);
        initView();
        // A JSONException from the cached data is caught so the screen still opens; the filter
        // lists may then be empty or only partly filled.
        try {
            initDropMultipleMenu();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Must run after initDropMultipleMenu, which fills areaModels and typeModels. If they stay
        // empty, both filters become "", replacing the "-1" default of builderStatus.
        initDefaultMultipleData();
        searchBuilder(true, true);
    }

    /**
     * 重置多选菜单选择器中的值
     */
    private void initDefaultMultipleData() {
        areaId = areaModels.isEmpty() ? "" : areaModels.get(0).getFilterValue();
        builderStatus = typeModels.isEmpty() ? "" : typeModels.get(0).getFilterValue();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        dropMultipleMenu = (DropMultipleMenu) findViewById(R.id.repair_expandtab_view);
        dropMultipleMenu.setBackgroundColor(getResources().getColor(R.color.white));
        refreshListView = (PullToRefreshListView) findViewById(R.id.repair_list);
        refreshListView.setAdapter(searchBuilderAdapter);
        // BOTH lets a pull-down reload page one and a pull-up fetch the next page.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The label is formatted once at setup from the current time, with date and time
        // abbreviated, and is not updated after later refreshes.
        CharSequence label = DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils
                .FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshListView.setOnRefreshListener(this);
        emptyView = (EmptyView) findViewById(R.id.repair_empty_view);
        // The empty view is given searchBuilder by name with the arguments true, true, the same
        // full reload with spinner that onCreate runs.
        emptyView.bindView(refreshListView);
        emptyView.buttonClick(this, "searchBuilder", true, true);
    }

    /**
     * 初始化多选菜单选择器
     */
    private void initDropMultipleMenu() throws JSONException {
        JSONArray areaJsonArray = SharedUtils.getJsonArray(this, SharedUtils.AreaLstKey);
        JSONArray typeJsonArray = SharedUtils.getJsonArray(this, SharedUtils.RepairStatusLstKey);
        // Both cached arrays must exist; otherwise no menu views are built, no listeners are set
        // and the filter lists stay empty.
        if (areaJsonArray != null && typeJsonArray != null) {
            for (int i = 0; i < areaJsonArray.length(); i++) {
                FilterModel areaModel = new FilterModel();
                JSONObject area = areaJsonArray.getJSONObject(i);
                areaModel.setFilterName(area.getString("AreaName"));
                areaModel.setFilterValue(area.getString("AreaId"));
                // 是否有下级地区
                JSONArray lst = areaJsonArray.getJSONObject(i).getJSONArray("Lst");
                if (lst.length() != 0) {
                    areaModel.setHasChild(true);
                } else {
                    areaModel.setHasChild(false);
                }
                // 下级地区
                ArrayList<FilterModel> subAreaModels = new ArrayList<FilterModel>();
                // Sub-areas are always leaves; only one level of nesting is read.
                for (int j = 0; j < lst.length(); j++) {
                    FilterModel subAreaModel = new FilterModel();
                    subAreaModel.setFilterName(lst.getJSONObject(j).getString("AreaName"));
                    subAreaModel.setFilterValue(lst.getJSONObject(j).getString("AreaId"));
                    subAreaModel.setHasChild(false);
                    subAreaModels.add(subAreaModel);
                }
                areaModel.setFilterModels(subAreaModels);
                areaModels.add(areaModel);
            }

            // Status entries take their label from "Name" and their filter value from "Code".
            for (int j = 0; j < typeJsonArray.length(); j++) {
                FilterModel typeModel = new FilterModel();
                JSONObject type = typeJsonArray.getJSONObject(j);
                typeModel.setFilterName(type.getString("Name"));
                typeModel.setFilterValue(type.getString("Code"));
                typeModel.setHasChild(false);
                typeModels.add(typeModel);
            }

            // 初始化 内容视图
            areaSelectView = new MultipleListView(this, areaModels);
            typeSelectView = new SingleListView(this, typeModels);
            // 添加为 内容视图
            viewArray.add(areaSelectView);
            viewArray.add(typeSelectView);
            dropMultipleMenu.setValue(viewArray);
            // Starting titles come from the first raw entries, matching the first-entry values
            // that initDefaultMultipleData picks. An empty array makes getJSONObject(0) throw, and
            // onCreate catches it.
            dropMultipleMenu.setTitle(areaJsonArray.getJSONObject(0).getString("AreaName"), 0);
            dropMultipleMenu.setTitle(typeJsonArray.getJSONObject(0).getString("Name"), 1);

            // 点击监听
            areaSelectView.setOnSelectListener(new MultipleListView.OnSelectListener() {

                @Override
                public void getValue(String name, String value) {
                    // Updates the tab title, then stores the new area and reloads from page one
                    // with the spinner, so results always match the current filters.
                    onRefresh(areaSelectView, name, value);
                    areaId = value;
                    searchBuilder(true, true);
                }
            });

            typeSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
                @Override
                public void getValue(String name, String value) {
                    onRefresh(typeSelectView, name, value);
                    builderStatus = value;
                    searchBuilder(true, true);
                }
            });
        }

    }

    /**
     * 设置多选菜单展示文字
     */
    private void onRefresh(View view, String name, String value) {
        // Closes the open drop-down panel before the title is changed.
        dropMultipleMenu.onPressBack();
        int position = getPositon(view);
        // A position of -1 means the view is not a menu tab, and nothing is changed. The title is
        // only set when the name differs.
        if (position >= 0 && !dropMultipleMenu.getTitle(position).equals(name)) {
            dropMultipleMenu.setTitle(name, position);
        }
    }

    /**
     * 获取视图在下拉菜单中的位置，未找到返回-1
     */
    private int getPositon(View tView) {
        // Compares by reference, because the listeners pass the same view instances that were
        // added to viewArray.
        for (int i = 0; i < viewArray.size(); i++) {
            if (viewArray.get(i) == tView) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 待维修的路径列表
     */
    private void searchBuilder(final Boolean isPullDown, Boolean shouldShowLoading) {
        // isPullDown true asks for page 1 and replaces the list. False asks for the current page
        // and appends to the list.
        emptyView.loading(shouldShowLoading);
        JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
        JSONObject body = new JSONObject();
        try {
            body.put("AreaId", areaId);
            body.put("SearchKey", "");
            body.put("Lat", SharedUtils.getData(this, SharedUtils.Lat, ""));
            body.put("Lng", SharedUtils.getData(this, SharedUtils.Lon, ""));
            body.put("Status", builderStatus);
            // Example: the first load asks for 1 and leaves page at 2; a pull-up asks for 2 and
            // moves it to 3; a pull-down asks for 1, resets page to 1, then increments it to 2.
            body.put("PageIndex", isPullDown ? 1 : page);
            body.put("PageSize", 20);
            // The sign is computed over the finished header and body, so any body field added
            // after this line would not be covered by it.
            header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
        NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.SEARCH_BUILDER, params, new
                Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            Logger.d(TAG, "searchBuilder:" + response);
                            String retCode = responseObject.getString("RetCode");
                            if (Constants.RESPONSE_OK.equals(retCode)) {
                                emptyView.success();
                                // Reset happens only on success, so a failed reload leaves the old
                                // rows in place.
                                if (isPullDown) {
                                    page = 1;
                                    searchBuilderModels.clear();
                                }
                                searchBuilderModels.addAll(parseJson(responseObject.getJSONArray("BuilderLst")));
                                searchBuilderAdapter.notifyDataSetChanged();
                                // page is advanced only after a successful load. A failed or empty
                                // pull-up retries the same page next time.
                                page++;
                            } else if (Constants.RESPONSE_NO_DATE.equals(retCode)) {
                                // On a full reload an empty result clears the list and shows the
                                // empty message. On a pull-up it only shows a toast, and the
                                // loaded rows stay.
                                if (isPullDown) {
                                    searchBuilderModels.clear();
                                    searchBuilderAdapter.notifyDataSetChanged();
                                    emptyView.empty(R.string.repair_is_empty);
                                } else {
                                    showMsg(getString(R.string.no_more_data));
                                }
                            } else {
                                emptyView.error();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            emptyView.error();
                        } finally {
                            // Runs on every branch, including parse errors, so the pull indicator
                            // always stops.
                            refreshListView.onRefreshComplete();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                emptyView.networkError();
                refreshListView.onRefreshComplete();
            }
        });
    }

    /**
     * 解析待维修的路径列表的JSON数据
     */
    private List<SearchBuilderModel> parseJson(JSONArray jsonArray) throws JSONException {
        List<SearchBuilderModel> list = new ArrayList<SearchBuilderModel>();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Each array element is turned into a model by the SearchBuilderModel constructor; a
            // non-object element throws and is caught in onResponse.
            SearchBuilderModel searchBuilderModel = new SearchBuilderModel(jsonArray.getJSONObject(i));
            list.add(searchBuilderModel);
        }

        return list;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // No spinner on pull-down, because the list's own header already shows progress.
        searchBuilder(true, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        searchBuilder(false, false);
    }

    //处理Item中按钮的点击响应
    private SearchBuilderAdapter.InternalClick mListener = new SearchBuilderAdapter.InternalClick() {
        //进入维修上报页面
        @Override
        public void myOnClick(int position, View v) {
            Intent intent = new Intent();
            intent.setClass(PathRepairActivity.this, RepairReportActivity.class);
            // position indexes searchBuilderModels, the same list the adapter shows.
            intent.putExtra("route_id", searchBuilderModels.get(position).getRouteId());
            intent.putExtra("route_name", searchBuilderModels.get(position).getName());
            index = position;
            // Request code 1 is the one onActivityResult checks.
            startActivityForResult(intent, 1);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Only the "delete" status changes the list. Other results and cancelled returns leave
            // it as it is.
            String result = data.getStringExtra("repair_status");
            if (result != null && result.equals("delete")) {
                //上报成功后移除该项，更新页面
                searchBuilderModels.remove(index);
                searchBuilderAdapter.notifyDataSetChanged();
            }
        }
    }
}
