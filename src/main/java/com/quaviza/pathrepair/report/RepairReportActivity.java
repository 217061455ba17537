/*
 * Lets the user mark parts of one fitness path that need repair and submit them with a phone
 * number. onCreate reads route_id and route_name from the launching intent, sets up the list and
 * fetches the part list for that route. Tapping a row toggles its selection and refreshes the
 * selected count. The report button checks the phone number and then posts the selected part ids.
 * On success it returns RESULT_OK with repair_status "delete", which the caller uses to drop the
 * path from its list.
 */
package com.quaviza.pathrepair.report;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.adapter.BuildRouteAdapter;
import com.quaviza.model.BuildRouteModel;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.CheckFormat;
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
 * 上报健身路径
 *
 */
public class RepairReportActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ReportActivity";
    private ListView listView;
    private TextView emptyView;
    private TextView selectCountTv;
    private ClearEditText userPhoneNum;
    private Button reportBtn;
    private BuildRouteAdapter buildRouteAdapter;
    private List<BuildRouteModel> buildRouteModels;
    private String routeId;
    /**
     * Becomes true only after the part list loads with a non-null first entry.
     */
    private boolean reportFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_report);
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens for the phone
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setActionBarTitle(getIntent().getStringExtra("route_name"));
        routeId = getIntent().getStringExtra("route_id");
        buildRouteModels = new ArrayList<BuildRouteModel>();
        buildRouteAdapter = new BuildRouteAdapter(this, buildRouteModels);
        initView();
        getBuildRouteLib();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        listView = (ListView) findViewById(R.id.buildroute_list);
        listView.setAdapter(buildRouteAdapter);
        emptyView = (TextView) findViewById(R.id.buildroute_empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BuildRouteModel model = buildRouteModels.get(position);
                // The same model is removed and reinserted at the same index, so the list order
                // never changes. Only the selection flag flips before the adapter refreshes.
                model.setSelected(!model.isSelected());
                buildRouteModels.remove(position);
                buildRouteModels.add(position, model);
                buildRouteAdapter.notifyDataSetChanged();
                // selectCountTv is assigned later in initView, but this only runs on a tap, after
                // initView has finished.
                selectCountTv.setText(String.valueOf(getSelectItem().size()));
            }
        });

        userPhoneNum = (ClearEditText) findViewById(R.id.user_phonenumber);
        // Prefills the phone field with the stored number when one exists; the user can still edit
        // it.
        String number = User.getInstance(getApplicationContext()).getPhoneNumber();
        if (!number.isEmpty())
            userPhoneNum.setText(number);

        selectCountTv = (TextView) findViewById(R.id.select_count);
        reportBtn = (Button) findViewById(R.id.report_btn);
        reportBtn.setOnClickListener(this);
    }

    /**
     * 获取选中的列表项
     */
    private List<String> getSelectItem() {
        // Ids follow list order, and an empty result means nothing is selected.
        List<String> libGroupIds = new ArrayList<String>();
        for (int i = 0; i < buildRouteModels.size(); i++) {
            BuildRouteModel model = buildRouteModels.get(i);
            if (model.isSelected()) {
                libGroupIds.add(model.getLibId());
            }
        }
        return libGroupIds;
    }

    /**
     * 上报健身路径维修
     *
     */
    private void report() {
        if (!getSelectItem().isEmpty() || !reportFlag) {

            final Dialog dialog = GetDialog("");
            dialog.show();
            // Each id is followed by "|". For example, selected ids a and b give "a|b|". An empty
            // selection gives "".
            StringBuilder libGroupId = new StringBuilder();
            for (int i = 0; i < getSelectItem().size(); i++) {
                libGroupId.append(getSelectItem().get(i)).append("|");
            }
            JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
            JSONObject body = new JSONObject();
            try {
                body.put("RouteId", routeId);
                body.put("LibGroupId", libGroupId.toString());
                // Name and Sex are always sent empty; only the route, the part ids and the trimmed
                // phone number carry data.
                body.put("Name", "");
                body.put("PhoneNumber", userPhoneNum.getText().toString().trim());
                body.put("Sex", "");
                // The sign covers the body as built above, so it must be computed after every body
                // field is set.
                header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
            NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.REPAIR_BUILD_ROUTE, params, new
                    Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                Logger.d(TAG, "report:" + response);
                                String retCode = responseObject.getString("RetCode");
                                if (Constants.RESPONSE_OK.equals(retCode)) {
                                    showMsg(getString(R.string.report_success));
                                    Intent intent = new Intent();
                                    // This extra and RESULT_OK are what PathRepairActivity checks
                                    // before removing the path row.
                                    intent.putExtra("repair_status", "delete");
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    // On any other code the server's RetMsg is shown and the
                                    // screen stays open for another try.
                                    showMsg(responseObject.getString("RetMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // Dismissed in finally so the dialog closes even when the response
                                // cannot be parsed.
                                dialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showNetError(error);
                    dialog.dismiss();
                }
            });
        } else {
            showMsg(getString(R.string.select_report_item));
        }
    }

    /**
     * 添加部件数据并刷新适配器
     */
    private void setBuildRouteAdapter(JSONArray info) throws JSONException {
        // A null array leaves the list untouched and skips the refresh.
        if (info != null) {
            for (int i = 0; i < info.length(); i++) {
                BuildRouteModel buildRouteModel = new BuildRouteModel(info.getJSONObject(i));
                buildRouteModels.add(buildRouteModel);
            }
            buildRouteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获上报部件清单
     *
     */
    private void getBuildRouteLib() {
        final Dialog dialog = GetDialog("");
        dialog.show();
        JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
        JSONObject body = new JSONObject();
        try {
            // The route id read from the intent is sent under the key VenueId.
            body.put("VenueId", routeId);
            header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
        NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.GET_BUILDROUTELIB, params, new Response
                .Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    Logger.d(TAG, "getBuildRouteLib:" + response);
                    String retCode = responseObject.getString("RetCode");
                    if (Constants.RESPONSE_OK.equals(retCode)) {
                        // isNull(0) is also true for an empty array, so an empty part list shows
                        // the no-items text and leaves reportFlag false. Non-OK codes change
                        // nothing on screen.
                        if (responseObject.getJSONArray("LibLst").isNull(0)) {
                            emptyView.setText(R.string.no_report_item);
                        } else {
                            setBuildRouteAdapter(responseObject.getJSONArray("LibLst"));
                            reportFlag = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    dialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNetError(error);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.report_btn:
                // The trimmed phone number must pass CheckFormat.isMobileNO before report() runs;
                // otherwise a prompt asking for a correct phone number is shown.
                if (CheckFormat.isMobileNO(userPhoneNum.getText().toString().trim())) {
                    report();
                } else {
                    showMsg("请输入正确手机号码");
                }
                break;
        }
    }
}
