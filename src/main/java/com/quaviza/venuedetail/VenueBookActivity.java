/*
 * Runs the venue booking screen. Each time the screen resumes, it posts the venue id to fetch
 * per-date lists of blocks and time slots, and labels the three date buttons from the response.
 * The user then picks a date, a block and a time slot; the confirm button is enabled only by a
 * time-slot click. Confirming posts the chosen slot id and price, and on success opens the payment
 * screen with the returned order details. The fields lstArray, blockModels, workTimeModels,
 * workTimeId and amount are shared between the network callbacks, the list click handlers and the
 * date listener, and initView must run before onResume because it binds the views those paths use.
 */
package com.quaviza.venuedetail;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.model.BlockModel;
import com.quaviza.model.WorkTimeModel;
import com.quaviza.pay.OrderPayActivity;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.view.DateRadioButton;
import com.quaviza.view.DateRadioGroup;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the confirm button and as the change listener for the date
 * group.
 */
public class VenueBookActivity extends BaseActivity implements View.OnClickListener,
        DateRadioGroup.OnCheckedChangeListener {
    private static final String TAG = "VenueBookActivity";

    /**
     * Comes from the "book_venue_id" extra and is sent as VenueId; getStringExtra gives null when
     * the extra is absent.
     */
    private String mVenueId;
    private String mVenueName;

    private DateRadioGroup dateRadioGroup;
    private DateRadioButton date01;
    private DateRadioButton date02;
    private DateRadioButton date03;
    private ListView blockList;
    private ListView workTimeList;
    private BlockAdapter blockAdapter;
    private WorkTimeAdapter workTimeAdapter;
    /**
     * Backing lists read directly by the two adapters through getCount and getItem, so every
     * rebuild clears and refills these same instances instead of replacing them.
     */
    private ArrayList<BlockModel> blockModels;
    private ArrayList<WorkTimeModel> workTimeModels;
    private TextView selectBlockView;
    private TextView selectWorkTimeView;
    private TextView amountView;
    private Button confirmBtn;

    /**
     * Set only by a time-slot click and read by submitBlock; they keep their last values after a
     * reset, while the confirm button is disabled.
     */
    private String workTimeId;
    private String amount;

    /**
     * Per-date entries from the last successful response; null until then, so date changes before
     * the first response do nothing.
     */
    private JSONArray lstArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_book);
        setActionBarTitle(getString(R.string.venue_book));
        mVenueId = getIntent().getStringExtra("book_venue_id");
        mVenueName = getIntent().getStringExtra("book_venue_name");
        blockAdapter = new BlockAdapter();
        blockModels = new ArrayList<BlockModel>();
        workTimeAdapter = new WorkTimeAdapter();
        workTimeModels = new ArrayList<WorkTimeModel>();
        // The adapters and backing lists are created first because initView attaches the adapters
        // to the list views.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fetch is asynchronous, so the date01 check below runs before the response arrives
        // and the response handler later fills the lists for index 0.
        getBlockWorkTime();
        // If this triggers onCheckedChanged, the lists are rebuilt from the previous lstArray
        // (nothing on first resume) until the new response replaces them.
        date01.setChecked(true);
    }

    private void initView() {
        TextView venueName = (TextView) findViewById(R.id.venue_name);
        venueName.setText(mVenueName);
        dateRadioGroup = (DateRadioGroup) findViewById(R.id.date_radiogroup);
        dateRadioGroup.setOnCheckedChangeListener(this);
        date01 = (DateRadioButton) findViewById(R.id.date01);
        date02 = (DateRadioButton) findViewById(R.id.date02);
        date03 = (DateRadioButton) findViewById(R.id.date03);
        selectBlockView = (TextView) findViewById(R.id.selection_block);
        selectWorkTimeView = (TextView) findViewById(R.id.selection_worktime);
        amountView = (TextView) findViewById(R.id.confirm_amount);
        confirmBtn = (Button) findViewById(R.id.confrim_button);
        confirmBtn.setOnClickListener(this);
        // The button starts disabled until a time slot is picked.
        setConfirmBtn(false);

        blockList = (ListView) findViewById(R.id.block_list);
        blockList.setAdapter(blockAdapter);
        blockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the clicked block, swaps in its time slots and clears any slot
                // selection, so a slot from another block can never stay selected.
                blockAdapter.setSelectedPosition(position);
                blockAdapter.notifyDataSetInvalidated();
                selectBlockView.setText(blockAdapter.getItem(position).getSpaceName());
                setWorkTimeListView(blockAdapter.getItem(position).getWorkTimeList());
                workTimeAdapter.setSelectedPosition(-1);
                workTimeAdapter.notifyDataSetChanged();
                selectWorkTimeView.setText("");
                amountView.setText("");
                setConfirmBtn(false);
            }
        });
        workTimeList = (ListView) findViewById(R.id.time_list);
        workTimeList.setAdapter(workTimeAdapter);
        workTimeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WorkTimeModel workTimeModel = workTimeAdapter.getItem(position);
                selectWorkTimeView.setText(workTimeModel.getStartTime() + "-"
                        + workTimeModel.getEndTime());
                // Shows the price string exactly as received, prefixed with a yuan sign.
                amountView.setText("￥" + workTimeModel.getPrice());
                workTimeAdapter.setSelectedPosition(position);
                workTimeAdapter.notifyDataSetInvalidated();
                // Kept for submitBlock, which sends these two values.
                workTimeId = workTimeModel.getWorkTimeId();
                amount = workTimeModel.getPrice();
                // This is the only place that enables confirmation.
                setConfirmBtn(true);
            }
        });
    }

    /**
     * Shows block names and highlights the row at selectedPosition; -1 means no row is
     * highlighted.
     */
    private class BlockAdapter extends BaseAdapter {
        private int selectedPosition = -1;

        @Override
        public int getCount() {
            return blockModels.size();
        }

        @Override
        public BlockModel getItem(int position) {
            return blockModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row only when there is no recycled view and caches its TextView in the
            // tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(VenueBookActivity.this).inflate(
                        R.layout.simple_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.simpleTextView = (TextView) convertView
                        .findViewById(R.id.simple_item_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Both branches set the colours, because a recycled row may still carry the highlight
            // of the row it showed before.
            if (selectedPosition == position) {
                convertView.setBackgroundResource(R.color.light_grey);
                viewHolder.simpleTextView.setTextColor(Color.rgb(78, 182, 237));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.simpleTextView.setTextColor(Color.rgb(85, 85, 85));
            }
            BlockModel spaceModel = getItem(position);
            viewHolder.simpleTextView.setText(spaceModel.getSpaceName());
            return convertView;
        }
    }

    /**
     * Same pattern as BlockAdapter, but shows each slot as "start-end" and uses a different
     * highlight colour.
     */
    private class WorkTimeAdapter extends BaseAdapter {
        private int selectedPosition = -1;

        @Override
        public int getCount() {
            return workTimeModels.size();
        }

        @Override
        public WorkTimeModel getItem(int position) {
            return workTimeModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(VenueBookActivity.this).inflate(
                        R.layout.simple_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.simpleTextView = (TextView) convertView
                        .findViewById(R.id.simple_item_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Colours are reset in both branches for the same recycling reason as in BlockAdapter.
            if (selectedPosition == position) {
                convertView.setBackgroundResource(R.color.time_list_item_selected);
                viewHolder.simpleTextView.setTextColor(Color.rgb(255, 255, 255));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.simpleTextView.setTextColor(Color.rgb(85, 85, 85));
            }
            WorkTimeModel workTimeModel = getItem(position);
            viewHolder.simpleTextView.setText(workTimeModel.getStartTime()
                    + "-" + workTimeModel.getEndTime());
            return convertView;
        }
    }

    /**
     * Shared by both adapters because both inflate the same row layout.
     */
    static class ViewHolder {
        TextView simpleTextView;
    }

    /**
     * Rebuilds blockModels from the JSON array; an entry that fails to parse is logged and
     * skipped. It does not notify the adapter, so callers must do that.
     */
    private void setBlockListView(JSONArray blockJsonArray) {
        blockModels.clear();
        for (int i = 0; i < blockJsonArray.length(); i++) {
            try {
                BlockModel blockModel = new BlockModel(blockJsonArray.getJSONObject(i));
                blockModels.add(blockModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds workTimeModels and leaves out slots whose "Number" is 0. For example, entries with
     * Number 2 and Number 0 give a one-row list. An entry without Number throws, and is skipped as
     * well.
     */
    private void setWorkTimeListView(JSONArray workTimeJsonArray) {
        workTimeModels.clear();
        for (int i = 0; i < workTimeJsonArray.length(); i++) {
            try {
                JSONObject workTimeObject = workTimeJsonArray.getJSONObject(i);
                WorkTimeModel workTimeModel =  new WorkTimeModel(workTimeObject);
                if (workTimeObject.getInt("Number") == 0) {
                    continue;
                } else {
                    workTimeModels.add(workTimeModel);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Clears the slot highlight, since old positions no longer match the new list; the caller
        // still has to notify the adapter.
        workTimeAdapter.setSelectedPosition(-1);
    }

    /**
     * 获取场馆场地时间
     */
    private void getBlockWorkTime() {
        // A progress dialog stays up while the request runs and is dismissed in the finally block
        // or in the error callback.
        final Dialog dialog = GetDialog(getString(R.string.get_block_info));
        dialog.show();

        JSONObject headerData =  RequestHelper.getInstance(context).buildRequestHeader();
        JSONObject requstData = new JSONObject();
        try {
            requstData.put("VenueId", mVenueId);
            // The signature is computed after VenueId is placed in the body, so it covers the body
            // as filled at this point.
            headerData.put("Sign",  RequestHelper.getInstance(context).getSign(headerData, requstData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Map<String, String> params =  RequestHelper.getInstance(context).getFormatParams(headerData,
                requstData);
        NetworkUtils.getInstance(context).getStringForPost(
                NetworkUtils.GET_VENUE_BLOCKWORKTIME, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.d(TAG, "getBlockInfo:" + response);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String retCode = responseObject.getString("RetCode");
                            if (Constants.RESPONSE_OK.equals(retCode)) {
                                // Lst holds one entry per date. Index 0 fills the lists and
                                // date01, index 1 fills date02, and every later index falls to the
                                // else branch. For example, with four entries, date03 ends up
                                // showing the fourth.
                                lstArray = responseObject.getJSONArray("Lst");
                                for (int i = 0; i < lstArray.length(); i++) {
                                    JSONObject lstObject = lstArray.getJSONObject(i);
                                    // Only the first date's blocks are loaded, matching date01
                                    // being the checked button after onResume.
                                    if (i == 0) {
                                        JSONArray blockLstArray = lstObject.getJSONArray("BlockLst");
                                        setBlockListView(blockLstArray);
                                        // An empty block list gives an empty slot list instead of
                                        // reading blockModels.get(0).
                                        setWorkTimeListView(blockModels.isEmpty() ? new JSONArray() : blockModels.get(0).getWorkTimeList());
                                        blockAdapter.setSelectedPosition(0);
                                        selectBlockView.setText(blockModels.isEmpty() ? "" : blockModels.get(0).getSpaceName());
                                        selectWorkTimeView.setText("");
                                        amountView.setText("");
                                        setConfirmBtn(false);
                                        workTimeAdapter.notifyDataSetChanged();
                                        date01.setDateTitle(lstObject.getString("DateName"));
                                        date01.setCountTitle(getString(R.string.surplus)
                                                + lstObject.getString("Number"));
                                    } else if (i == 1) {
                                        date02.setDateTitle(lstObject.getString("DateName"));
                                        date02.setCountTitle(getString(R.string.surplus)
                                                + lstObject.getString("Number"));
                                    } else {
                                        date03.setDateTitle(lstObject.getString("DateName"));
                                        date03.setCountTitle(getString(R.string.surplus)
                                                + lstObject.getString("Number"));
                                    }
                                }
                            } else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
                                //重新登陆
                                if (LoginUtils.relogin(VenueBookActivity.this)) {
                                    // A retry after re-login shows its own dialog, while this
                                    // call's dialog is still dismissed in finally.
                                    getBlockWorkTime();
                                }
                            } else {
                                Logger.d(TAG, responseObject.getString("RetMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs whatever the outcome, so the block list always reflects
                            // blockModels, even if parsing stopped partway.
                            blockAdapter.notifyDataSetChanged();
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

    /**
     * Sends the selected slot id and amount. On success it forwards seven fields of BuildOrderInfo
     * to OrderPayActivity as extras; a booked code shows a message, and an expired token re-logs
     * in and retries.
     */
    private void submitBlock() {
        final Dialog dialog = GetDialog(getString(R.string.get_block_info));
        dialog.show();
        JSONObject headerData =  RequestHelper.getInstance(context).buildRequestHeader();
        JSONObject requstData = new JSONObject();
        try {
            requstData.put("WorkTimeId", workTimeId);
            requstData.put("Amount", amount);
            // As in getBlockWorkTime, the signature is taken after both body fields are set.
            headerData.put("Sign",  RequestHelper.getInstance(context).getSign(headerData, requstData));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Map<String, String> params =  RequestHelper.getInstance(context).getFormatParams(headerData,
                requstData);
        NetworkUtils.getInstance(context).getStringForPost(
                NetworkUtils.SUBMIT_BLOCK, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.d(TAG, "getOrderInfo:" + response);
                        try {
                            JSONObject responseObject = new JSONObject(response);
                            String retCode = responseObject.getString("RetCode");
                            if (Constants.RESPONSE_OK.equals(retCode)) {
                                JSONObject orderInfo = responseObject.getJSONObject("BuildOrderInfo");
                                Intent intent = new Intent();
                                intent.setClass(VenueBookActivity.this, OrderPayActivity.class);
                                intent.putExtra("venue_name", orderInfo.getString("Name"));
                                intent.putExtra("block_name", orderInfo.getString("BlockName"));
                                intent.putExtra("book_date", orderInfo.getString("BookDate"));
                                intent.putExtra("book_time", orderInfo.getString("BookTime"));
                                intent.putExtra("amount", orderInfo.getString("Amount"));
                                intent.putExtra("order_num", orderInfo.getString("OrderNum"));
                                intent.putExtra("phone_number", orderInfo.getString("PhoneNumber"));
                                // Any missing BuildOrderInfo field throws before this line, so the
                                // payment screen opens only when all seven fields are present.
                                startActivity(intent);
                            } else if (Constants.RESPONSE_BOOKED.equals(retCode)) {
                                showMsg("该场馆已经被预定");
                            } else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
                                if (LoginUtils.relogin(VenueBookActivity.this)) {
                                    submitBlock();
                                }
                            } else {
                                Logger.d(TAG, responseObject.getString("RetMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Dismissed on every response path, including a JSON parse failure.
                            dialog.dismiss();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        showNetError(error);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        // Only the confirm button is handled; any other view id falls through without action.
        switch (view.getId()) {
            case R.id.confrim_button:
                // Without a login, UserLogin runs instead of submitting the order.
                if (LoginUtils.hasLogin(this)) {
                    submitBlock();
                } else {
                    UserLogin();
                }
                break;
        }

    }

    /**
     * Lets every date button update its own look for the new checked id, then maps the id to an
     * index 0 to 2 and rebuilds both lists for that date, selecting its first block.
     */
    @Override
    public void onCheckedChanged(DateRadioGroup group, int checkedId) {
        for (int i = 0; i < group.getChildCount(); i++) {
            DateRadioButton radioButton = (DateRadioButton) group.getChildAt(i);
            radioButton.setCheckedChange(checkedId);
        }
        int dateIndex = 0;
        switch (checkedId) {
            case R.id.date01:
                dateIndex = 0;
                break;
            case R.id.date02:
                dateIndex = 1;
                break;
            case R.id.date03:
                dateIndex = 2;
                break;
            // An unknown id keeps index 0, so the first date is shown.
            default:
                break;
        }

        try {
            if (lstArray != null) {
                // If Lst has fewer entries than the index, this throws and is caught below, and
                // the lists keep their previous contents.
                JSONObject lstObject = lstArray.getJSONObject(dateIndex);
                JSONArray blockLstArray = lstObject.getJSONArray("BlockLst");
                setBlockListView(blockLstArray);
                setWorkTimeListView(blockModels.isEmpty() ? new JSONArray() : blockModels.get(0).getWorkTimeList());
                blockAdapter.setSelectedPosition(0);
                // The slot selection is cleared so the confirm button and summary match the empty
                // choice set below.
                workTimeAdapter.setSelectedPosition(-1);
                blockAdapter.notifyDataSetChanged();
                workTimeAdapter.notifyDataSetInvalidated();
                selectBlockView.setText(blockModels.isEmpty() ? "" : blockModels.get(0).getSpaceName());
                selectWorkTimeView.setText("");
                amountView.setText("");
                setConfirmBtn(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches the enabled state, label and text colour together, so a disabled button always
     * reads as the prompt to pick a block.
     */
    private void setConfirmBtn(boolean flag) {
        confirmBtn.setEnabled(flag);
        if (flag) {
            confirmBtn.setText(R.string.confirm_block_select);
            confirmBtn.setTextColor(Color.rgb(255, 255, 255));
        } else {
            confirmBtn.setText(R.string.please_select_block);
            confirmBtn.setTextColor(Color.rgb(153, 153, 153));
        }
    }
}
