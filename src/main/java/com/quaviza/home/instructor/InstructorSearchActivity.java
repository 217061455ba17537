/*
 * Searches instructors by name using two lists that share one adapter and model list. While
 * typing, a suggestion request (page size 5) fills the plain list; the search menu item runs a
 * full request (page size 20) and switches to the pull-to-refresh list. Each request captures the
 * key it was sent with, and its reply is dropped if the key has changed since, so a late reply for
 * an earlier keystroke cannot overwrite newer results. Paging uses a single counter: pull-down
 * reloads page 1, and pull-up requests the stored page and appends. Tapping a row in either list
 * opens PageActionsActivity for that instructor.
 */
package com.quaviza.home.instructor;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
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
import com.quaviza.model.InstructorModel;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.view.ClearEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InstructorSearchActivity<br/>
 * 指导员搜索页面
 *
 * @ClassName: InstructorSearchActivity
 */
public class InstructorSearchActivity extends BaseActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String TAG = "InstructorSearchActivity";

    private ListView associateListView;
    private PullToRefreshListView refreshListView;
    private InstructorAdapter instructorAdapter;
    private ArrayList<InstructorModel> instructorModels;
    private ClearEditText searchEditText;
    /**
     * Progress dialog; it stays null until the first explicit search and is dismissed in both
     * response paths if it is showing.
     */
    private Dialog dialog;

    private String searchKey = "";
    /**
     * Neither flag is reassigned in this class, so callers get fixed values: isPullDown is true
     * for a reload and !isPullDown false for the next page, while isAssociate picks suggestion
     * mode and !isAssociate full search.
     */
    private boolean isPullDown = true;// 判断是上啦加载还是下拉刷新,默认是下拉刷新
    private boolean isAssociate = true;// 是否是联想的请求
    /**
     * Shared by suggestions and full searches; every successful load increments it, including
     * suggestion loads.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructor_search_layout);
        initUI();
    }

    private void initUI() {
        instructorModels = new ArrayList<InstructorModel>();
        instructorAdapter = new InstructorAdapter(this, instructorModels);
        setActionBarTitle("");
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.instructor_search_view);
        searchEditText = (ClearEditText) actionBar.getCustomView().findViewById(
                R.id.instructor_search);
        // Every text change goes through textWatcher, which may send a request per keystroke.
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.requestFocus();
        associateListView = (ListView) findViewById(R.id.instructor_associate_list);
        // Both lists use the same adapter and model list, so the visible list shows the latest
        // accepted results whichever request produced them.
        associateListView.setAdapter(instructorAdapter);
        refreshListView = (PullToRefreshListView) findViewById(R.id.instructor_search_list);
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setAdapter(instructorAdapter);
        String label = DateUtils.formatDateTime(this,
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long arg3) {
                Intent i = new Intent();
                i.setClass(InstructorSearchActivity.this, PageActionsActivity.class);
                i.putExtra("pageId", PageActionsActivity.ViewInstructor);
                // Subtracts one for the pull-to-refresh header row; the plain suggestion list
                // below uses position unchanged.
                i.putExtra("instructorid",instructorAdapter.getItem(position-1).getInstructorId());
                startActivity(i);
            }
        });
        associateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                i.setClass(InstructorSearchActivity.this, PageActionsActivity.class);
                i.putExtra("pageId", PageActionsActivity.ViewInstructor);
                i.putExtra("instructorid",instructorAdapter.getItem(position).getInstructorId());
                startActivity(i);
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
        switch (item.getItemId()) {
            case R.id.text_search_btn:
                searchKey = searchEditText.getText().toString().trim();
                // A blank or whitespace-only key shows a prompt and sends nothing.
                if (searchKey.isEmpty()) {
                    showMsg("请输入搜索关键词");
                } else {
                    dialog = GetDialog("正在搜索...");
                    dialog.show();
                    refreshListView.setVisibility(View.VISIBLE);
                    associateListView.setVisibility(View.INVISIBLE);
                    // Full search: page 1, page size 20, shown in the pull-to-refresh list.
                    searchInstructor(isPullDown, !isAssociate);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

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
     * Unlike the filter screen, only the name is sent and the other filters are blank. isAssociate
     * chooses PageSize: 5 for a suggestion, 20 for a full search.
     */
    private void searchInstructor(final boolean isPullDown, boolean isAssociate) {
        // Captures the key at send time for the stale-reply check in the response handler.
        final String key = searchKey;
        JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
        JSONObject body = new JSONObject();
        try {
            body.put("AreaName", "");
            body.put("ItemName", "");
            body.put("Name", searchKey);
            body.put("Grade", "");
            body.put("PageIndex", isPullDown ? 1 : page);
            body.put("PageSize", isAssociate ? 5 : 20);
            header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
        NetworkUtils.getInstance(context).getStringForPost(
                NetworkUtils.SEARCH_INSTRUCTOR, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Drops a reply whose key no longer matches the field; the return
                            // still runs the finally block, so the dialog is dismissed and the
                            // refresh indicator stops. Example: typing "a" then "ab" sends two
                            // requests, and a reply for "a" arriving after the second keystroke is
                            // ignored.
                            if (!key.equals(searchKey)) {
                                return;
                            }
                            JSONObject rspJsonObject = new JSONObject(response);
                            Log.d(TAG, "searchInstructor:" + response);
                            String retCode = rspJsonObject.getString("RetCode");
                            if (Constants.RESPONSE_OK.equals(retCode)) {
                                if (isPullDown) {
                                    instructorModels.clear();
                                    page = 1;
                                }
                                instructorModels.addAll(parseJson(rspJsonObject
                                        .getJSONArray("Lst")));
                                instructorAdapter.notifyDataSetChanged();
                                page++;
                            } else if (Constants.RESPONSE_NO_DATE.equals(retCode)) {
                                // No data on a reload clears the list and shows a message; on a
                                // pull-up it is silent and page stays as it was.
                                if (isPullDown) {
                                    instructorModels.clear();
                                    instructorAdapter.notifyDataSetChanged();
                                    showMsg("没有搜索到相关结果");
                                }
                            } else {
                                // Other codes are only logged, and the list keeps its current
                                // contents.
                                String retMsg = rspJsonObject.getString("RetMsg");
                                Logger.d(TAG, retMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            refreshListView.onRefreshComplete();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors go to showNetError, and the same dismiss and
                        // refresh-complete steps run as in the success path.
                        showNetError(error);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        refreshListView.onRefreshComplete();
                    }
                });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down reloads page 1 as a full search.
        searchInstructor(isPullDown, !isAssociate);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up sends the stored page as a full search and appends the results.
        searchInstructor(!isPullDown, !isAssociate);
    }

    /**
     * onTextChanged reads the trimmed field text rather than s. An empty key clears the results
     * without a request, while any other key sends a page-1 suggestion request. Either way, the
     * view switches to the suggestion list.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            searchKey = searchEditText.getText().toString().trim();
            if (searchKey.isEmpty()) {
                instructorModels.clear();
                instructorAdapter.notifyDataSetChanged();
            } else {
                searchInstructor(isPullDown, isAssociate);
            }
            // Hides the full-search list while typing, even when the field was just cleared.
            refreshListView.setVisibility(View.INVISIBLE);
            associateListView.setVisibility(View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

}
