/*
 * Shows a booking summary taken from an Intent, lets the user edit the contact phone number, and
 * submits the order. onStart reads the intent extras into the labels and into orderNum. A confirm
 * click validates the number and then calls submitOrder, which posts a signed request while a
 * loading dialog is shown. The response decides the next step: a zero amount opens the order
 * details, any other amount pushes a PayFragment, and an expired token triggers a relogin followed
 * by a retry.
 */
package com.quaviza.pay;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.mine.myorder.OrderDetailsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.CheckFormat;
import com.quaviza.utils.Constants;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSubmitFragment extends PayBaseFragment implements View.OnClickListener {
    private TextView venueNameView, blockNameView, bookDateView, bookTimeView, amountView;
    private EditText phoneNumberView;
    /**
     * Starts empty and is replaced in onStart by the "order_num" extra; it is sent as OrderNum and
     * passed on to the details screen.
     */
    private String orderNum = "";
    private static final String TAG = "OrderSubmitFragment";
    /**
     * Stays null when the no-argument constructor is used, which is how the framework recreates
     * fragments, so onStart then falls back to the host activity's intent.
     */
    private Intent payInfoIntent;

    public OrderSubmitFragment() {
    }

    public OrderSubmitFragment(Intent intent) {
        payInfoIntent = intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The base initView inflates only once and reuses the cached root, so the lookups below
        // run against the same view tree on every call.
        View view = initView(inflater, container,
                R.layout.fragment_order_submit);
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setActionBarTitle(getString(R.string.order_submit));
        if (payInfoIntent == null) {
            payInfoIntent = getActivity().getIntent();
        }
        venueNameView.setText(payInfoIntent.getStringExtra("venue_name"));
        blockNameView.setText(payInfoIntent.getStringExtra("block_name"));
        bookDateView.setText(payInfoIntent.getStringExtra("book_date"));
        bookTimeView.setText(payInfoIntent.getStringExtra("book_time"));
        // The amount extra is shown after a yuan sign, so "50.0" is displayed as ￥50.0.
        amountView.setText("￥" + payInfoIntent.getStringExtra("amount"));
        orderNum = payInfoIntent.getStringExtra("order_num");
        phoneNumberView.setText(payInfoIntent.getStringExtra("phone_number"));
        // Puts the cursor after the prefilled number, so an 11-character number gets selection
        // index 11.
        phoneNumberView.setSelection(payInfoIntent.getStringExtra("phone_number").length());
    }

    private void initView(View view) {
        if (view != null) {
            venueNameView = (TextView) view.findViewById(R.id.venue_name);
            blockNameView = (TextView) view.findViewById(R.id.blcok_name);
            bookDateView = (TextView) view.findViewById(R.id.book_date);
            bookTimeView = (TextView) view.findViewById(R.id.book_time);
            amountView = (TextView) view.findViewById(R.id.amount);
            phoneNumberView = (EditText) view.findViewById(R.id.phone_number);
            view.findViewById(R.id.confirm_btn).setOnClickListener(this);
        }
    }

    private void submitOrder() {
        // GetDialog returns the base class's cached dialog, so the message only takes effect the
        // first time it is created.
        final Dialog mDialog = GetDialog("");
        mDialog.show();
        JSONObject headerObject = RequestHelper.getInstance(getActivity().getApplicationContext()).buildRequestHeader();
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("OrderNum", orderNum);
            bodyObject.put("PhoneNumber", phoneNumberView.getText().toString().trim());
            // The signature is computed after the body is filled because it is derived from both
            // header and body; a JSONException is only logged, and the request is still sent.
            headerObject.put("Sign", RequestHelper.getInstance(getActivity().getApplicationContext()).getSign(headerObject, bodyObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = RequestHelper.getInstance(getActivity().getApplicationContext()).getFormatParams(headerObject, bodyObject);
        NetworkUtils.getInstance(getActivity().getApplicationContext()).getStringForPost(NetworkUtils.SUBMIT_ORDER, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.d(TAG, "submitOrder:" + response);
                try {
                    JSONObject resultJson = new JSONObject(response);
                    String retCode = resultJson.getString("RetCode");
                    if (Constants.RESPONSE_OK.equals(retCode)) {
                        // The comparison is an exact string match, so "0" or "0.00" would lead to
                        // PayFragment and not to the details screen.
                        if(resultJson.getJSONObject("PayOrderInfo").getString("Amount").equals("0.0")){
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), OrderDetailsActivity.class);
                            intent.putExtra("order_num", orderNum);
                            startActivity(intent);
                            // Finishing the host activity means Back does not return to this
                            // submission flow.
                            activity.finish();
                        }
                        else {
                            activity.pushFragment(new PayFragment(resultJson.getJSONObject("PayOrderInfo")), true);
                        }
                    } else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
                        // A true result from relogin re-runs submitOrder from the start, so the
                        // new header and signature are built again.
                        if(LoginUtils.relogin(getActivity())){
                            submitOrder();
                        }
                    } else {
                        showMsg(resultJson.getString("RetMsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The dialog is dismissed in finally, so it closes even when the response
                    // fails to parse.
                    mDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNetError(error);
                mDialog.dismiss();
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_btn:
                // The phone number is checked before any request is built; an invalid number only
                // shows a message.
                if (CheckFormat.validateMobile(phoneNumberView.getText().toString()))
                    submitOrder();
                else {
                    showMsg("手机号码格式不正确");
                }
                break;

            default:
                break;
        }
    }
}
