/*
 * Shows a paged, pull-to-refresh list of instructors narrowed by three drop-down filters whose
 * options are read from JSON arrays stored through SharedUtils. onCreate creates the adapter,
 * wires the views, fills the filters, seeds each filter value from its first option and then runs
 * the first search. Each search posts a signed request built from the current filter fields and
 * the page counter. The response handler either replaces the list (pull-down or filter change) or
 * appends to it (pull-up), and advances the page only on success. Picking a filter option retitles
 * its column, stores its value and reloads from page one.
 */
package com.quaviza.home.instructor;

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
import com.quaviza.adapter.InstructorAdapter;
import com.quaviza.model.FilterModel;
import com.quaviza.model.InstructorModel;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;
import com.quaviza.view.DropMultipleMenu;
import com.quaviza.view.EmptyView;
import com.quaviza.view.SingleListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InstructorActivity
 *
 * @ClassName: InstructorActivity
 * @Description: 指导员列表
 */
public class InstructorActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {

    private static final String TAG = "InstructorActivity";

    private PullToRefreshListView refreshListView;
    /**
     * Next page index to request on pull-up. A successful reload resets it to 1 and then
     * increments it, so it becomes 2; the next successful pull-up sends 2 and leaves 3.
     */
    private int page = 1;

    /**
     * The order views are added here gives the menu column index: 0 area, 1 guide item, 2 grade.
     * Both getPositon and the setTitle calls rely on this order.
     */
    private ArrayList<View> viewArray = new ArrayList<View>();
    private SingleListView areaSelectView, guideSelectView, gradSelectView;
    private DropMultipleMenu dropMultipleMenu;
    private ArrayList<FilterModel> areaModels = new ArrayList<FilterModel>();
    private ArrayList<FilterModel> guideItemModels = new ArrayList<FilterModel>();
    private ArrayList<FilterModel> gradModels = new ArrayList<FilterModel>();
    private InstructorAdapter instructorAdapter;
    private ArrayList<InstructorModel> instructorModels;
    private EmptyView emptyView;
    /**
     * Filter values sent with every request; each is an empty string when its option list is
     * empty.
     */
    private String areaId, guideItem, grad;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructor_layout);
        setActionBarTitle(getString(R.string.instructor));
        // The list and adapter must exist before initView, which attaches the adapter to the list
        // view.
        instructorModels = new ArrayList<InstructorModel>();
        instructorAdapter = new InstructorAdapter(this, instructorModels);
        initView();
        try {
            initDropMultipleMenu();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initDefaultMultipleData();
        searchInstructor(true, true);
    }

    /**
     * Defaults each filter to its first option, matching the titles set in initDropMultipleMenu;
     * it has to run after that method, or all three values stay empty.
     */
    private void initDefaultMultipleData() {
        grad = gradModels.isEmpty() ? "" : gradModels.get(0).getFilterValue();
        guideItem = guideItemModels.isEmpty() ? "" : guideItemModels.get(0).getFilterValue();
        areaId = areaModels.isEmpty() ? "" : areaModels.get(0).getFilterValue();
    }

    private void initView() {
        dropMultipleMenu = (DropMultipleMenu) findViewById(R.id.instructor_list_dropmenu);
        refreshListView = (PullToRefreshListView) findViewById(R.id.instructor_list);
        refreshListView.setAdapter(instructorAdapter);
        // BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page;
        // each gesture reaches its own OnRefreshListener2 callback below.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        String label = DateUtils.formatDateTime(this,
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshListView.setOnItemClickListener(this);
        refreshListView.setOnRefreshListener(this);
        emptyView = (EmptyView) findViewById(R.id.instructor_empty_view);
        emptyView.bindView(refreshListView);
        // Registers the empty view's button by the name searchInstructor with the same true, true
        // arguments as the first load, so this string must stay in step with that method.
        emptyView.buttonClick(this, "searchInstructor", true, true);
    }

    /**
     * Builds one InstructorModel per array element, in order; an empty array gives an empty list,
     * and a non-object element throws.
     */
    private List<InstructorModel> parseJson(JSONArray jsonArray)
            throws JSONException {
        List<InstructorModel> list = new ArrayList<InstructorModel>();
        for (int i = 0; i < jsonArray.length(); i++) {
            InstructorModel instructorModel = new InstructorModel(
                    jsonArray.getJSONObject(i));
            list.add(instructorModel);
        }
        return list;
    }

    /**
     * isPullDown true reloads page 1 and replaces the list; false requests the stored page and
     * appends. shouldShowLoading is true for the first load and filter changes, and false for
     * gestures, which already show the list's own indicator.
     */
    private void searchInstructor(final Boolean isPullDown,
                                  Boolean shouldShowLoading) {
        emptyView.loading(shouldShowLoading);
        final JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
        JSONObject body = new JSONObject();
        try {
            body.put("AreaName", areaId);
            body.put("ItemName", guideItem);
            body.put("Name", "");
            body.put("Grade", grad);
            // A reload always asks for page 1, but page itself is only reset in the success
            // handler, so a failed reload leaves the counter unchanged.
            body.put("PageIndex", isPullDown ? 1 : page);
            body.put("PageSize", "20");
            // The sign is computed from the header and the finished body, so it comes after every
            // body field has been put.
            header.put("Sign", RequestHelper.getInstance(context).getSign(header,body));
        } catch (JSONException e) {
            // On a JSON error the request is still sent with whatever fields were set.
            e.printStackTrace();
        }
        Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header,body);
        NetworkUtils.getInstance(context).getStringForPost(
                NetworkUtils.SEARCH_INSTRUCTOR, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject rspJsonObject = new JSONObject(response);
                            Logger.d(TAG, "searchInstructor:" + response);
                            String retCode = rspJsonObject.getString("RetCode");
                            // RESPONSE_OK carries rows in "Lst"; RESPONSE_NO_DATE means nothing
                            // was returned; any other code shows the error state.
                            if (Constants.RESPONSE_OK.equals(retCode)) {
                                emptyView.success();
                                if (isPullDown) {
                                    instructorModels.clear();
                                    page = 1;
                                }
                                instructorModels.addAll(parseJson(rspJsonObject
                                        .getJSONArray("Lst")));
                                instructorAdapter.notifyDataSetChanged();
                                page++;
                            } else if (Constants.RESPONSE_NO_DATE.equals(retCode)) {
                                // With no data, a reload clears the list and shows the empty
                                // state, while a pull-up only shows a no-more-data message and
                                // leaves page unchanged.
                                if (isPullDown) {
                                    instructorModels.clear();
                                    instructorAdapter.notifyDataSetChanged();
                                    emptyView.empty();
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
                            // Runs on every branch, including a parse failure, so the pull
                            // indicator always stops.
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
     * If any of the three stored arrays is missing, it returns before adding anything, leaving the
     * menu unset and all filter values empty. Because titles are read from index 0, an empty
     * stored array throws here after the option lists are filled.
     */
    private void initDropMultipleMenu() throws JSONException {
        JSONArray areaJsonArray = SharedUtils.getJsonArray(this,
                SharedUtils.AreaLstKey);
        JSONArray guideJsonArray = SharedUtils.getJsonArray(this,
                SharedUtils.GuideItemLstKey);
        JSONArray gradJsonArray = SharedUtils.getJsonArray(this,
                SharedUtils.GradLstKey);
        if (areaJsonArray == null || guideJsonArray == null
                || gradJsonArray == null) {
            return;
        }
        // set value
        for (int i = 0; i < areaJsonArray.length(); i++) {
            FilterModel areaModel = new FilterModel();
            JSONObject area = areaJsonArray.getJSONObject(i);
            // Area entries use the keys AreaName/AreaId, while the other two lists use Name/Code.
            areaModel.setFilterName(area.getString("AreaName"));
            areaModel.setFilterValue(area.getString("AreaId"));
            areaModel.setHasChild(false);
            areaModels.add(areaModel);
        }
        for (int i = 0; i < guideJsonArray.length(); i++) {
            FilterModel guideModel = new FilterModel();
            JSONObject guide = guideJsonArray.getJSONObject(i);
            guideModel.setFilterName(guide.getString("Name"));
            guideModel.setFilterValue(guide.getString("Code"));
            guideModel.setHasChild(false);
            guideItemModels.add(guideModel);
        }
        for (int i = 0; i < gradJsonArray.length(); i++) {
            FilterModel gradModel = new FilterModel();
            JSONObject grade = gradJsonArray.getJSONObject(i);
            gradModel.setFilterName(grade.getString("Name"));
            gradModel.setFilterValue(grade.getString("Code"));
            gradModel.setHasChild(false);
            gradModels.add(gradModel);
        }

        areaSelectView = new SingleListView(this,
                areaModels);
        guideSelectView = new SingleListView(this,
                guideItemModels);
        gradSelectView = new SingleListView(this,
                gradModels);
        viewArray.add(areaSelectView);
        viewArray.add(guideSelectView);
        viewArray.add(gradSelectView);
        dropMultipleMenu.setValue(viewArray);
        // set default text
        dropMultipleMenu.setTitle(areaJsonArray.getJSONObject(0).getString("AreaName"), 0);
        dropMultipleMenu.setTitle(guideJsonArray.getJSONObject(0).getString("Name"), 1);
        dropMultipleMenu.setTitle(gradJsonArray.getJSONObject(0).getString("Name"), 2);
        // set select item listener
        areaSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
            @Override
            public void getValue(String showText, String id) {
                // Each listener follows the same pattern: close the menu and retitle, store the
                // chosen value, then reload from page one with loading shown.
                onRefresh(areaSelectView, showText, id);
                areaId = id;
                searchInstructor(true, true);
            }
        });
        guideSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {

            @Override
            public void getValue(String showText, String id) {
                onRefresh(guideSelectView, showText, id);
                guideItem = id;
                searchInstructor(true, true);
            }
        });
        gradSelectView.setOnSelectListener(new SingleListView.OnSelectListener() {
            @Override
            public void getValue(String showText, String id) {
                onRefresh(gradSelectView, showText, id);
                grad = id;
                searchInstructor(true, true);
            }
        });
    }

    /**
     * Closes the open drop-down, then finds which column this view belongs to and sets its title
     * only when the text differs. An unknown view, at position -1, is skipped.
     */
    private void onRefresh(View view, String showText, String id) {
        dropMultipleMenu.onPressBack();
        int position = getPositon(view);
        if (position >= 0 && !dropMultipleMenu.getTitle(position).equals(showText)) {
            dropMultipleMenu.setTitle(showText, position);
        }
    }

    /**
     * Looks up the column by object identity, not by equals, so only the exact views added to
     * viewArray match.
     */
    private int getPositon(View tView) {
        for (int i = 0; i < viewArray.size(); i++) {
            if (viewArray.get(i) == tView)
                return i;
        }
        return -1;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Gesture refreshes pass false so the empty view's loading state is not shown over the
        // list.
        searchInstructor(true, false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        searchInstructor(false, false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            int position, long arg3) {
        Intent i = new Intent();
        i.setClass(this, PageActionsActivity.class);
        i.putExtra("pageId", PageActionsActivity.ViewInstructor);
        // Subtracts one because the pull-to-refresh list counts its header row before the adapter
        // items.
        i.putExtra("instructorid",instructorAdapter.getItem(position-1).getInstructorId());
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_icon_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The search icon opens the separate search page; it is not a filter on this list.
            case R.id.icon_search_btn:
                Intent intent = new Intent();
                intent.setClass(this, InstructorSearchActivity.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
