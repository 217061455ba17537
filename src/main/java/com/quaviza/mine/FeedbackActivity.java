/*
 * Collects free-text feedback and posts it to the server when the confirm menu action is tapped.
 * onOptionsItemSelected trims the input, rejects empty text with a message, and otherwise calls
 * feedback(), which builds a signed header and body through RequestHelper and posts them through
 * NetworkUtils behind a progress dialog. A success code closes the screen. A token-expired code
 * calls LoginUtils.relogin and, when that returns true, resubmits the same content.
 */
package com.quaviza.mine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.DialogUtils;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  反馈
 */
public class FeedbackActivity extends BaseActivity {
	
	public static final String TAG = "FeedbackActivity";
	private EditText feedback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setActionBarTitle(getString(R.string.feedback));
		feedback = (EditText) findViewById(R.id.feedback);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.confirm_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_confirm:
			// Trimming makes whitespace-only input count as empty, so it is rejected before any
			// request is built.
			String content = feedback.getText().toString().trim();
			if (content.isEmpty()) {
				showMsg("请输入反馈");
			} else {
				feedback(content);
			}
			// True is returned on both branches, so the confirm action is consumed even when the
			// input was rejected.
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void feedback(final String content) {
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(this, null, "正在提交...");
		dialog.show();
		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("Name", "");
			body.put("PhoneNumber", "");
			body.put("Content", content);
			// Sign is computed from header and body as they stand at this point, so every body
			// field has to be put above this line.
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(context).
				getFormatParams(header, body);
		NetworkUtils.getInstance(context).
			getStringForPost(NetworkUtils.FEEDBACK_REQUEST, params, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					Logger.d(TAG, "feedback:" + response);
					try {
						JSONObject responseObject = new JSONObject(response);
						String retCode = responseObject.getString("RetCode");
						if (Constants.RESPONSE_OK.equals(retCode)) {
							showMsg("提交成功");
							finish();
						} else if (Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {//token auth fail
							// The retry calls feedback again with the same content and opens a new
							// dialog; this call's dialog is still closed by the finally block
							// below.
							if (LoginUtils.relogin(FeedbackActivity.this)) {
								feedback(content);
							}
						} else {
							showMsg(responseObject.getString("RetMsg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// Dismissing in finally closes the dialog even when the reply is not valid
						// JSON or has no RetCode.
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
}
