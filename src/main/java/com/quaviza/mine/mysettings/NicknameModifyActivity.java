/*
 * Nickname-change screen: the confirm button reads the trimmed input, rejects an empty value, and
 * otherwise posts a signed request. On success it stores the name in User and closes, so
 * MySettingsActivity shows the new name on its next resume.
 */
package com.quaviza.mine.mysettings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.DialogUtils;
import com.quaviza.utils.Logger;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.view.ClearEditText;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NicknameModifyActivity extends BaseActivity implements View.OnClickListener {

	public static final String TAG = "NicknameModifyFragment";
	private ClearEditText nickNameText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nickname);
		setActionBarTitle(getString(R.string.modify_nickname));
		nickNameText = (ClearEditText) findViewById(R.id.nick_name);
		findViewById(R.id.btn_nickname_confirm).setOnClickListener(this);
	}

	/**
	 * Shows a progress dialog, sends the signed request and handles three outcomes: success, token
	 * expiry (re-login, then retry with the same name) and a server message shown as-is.
	 */
	private void modifyNickname(final String nickname) {
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(this, null, "正在提交...");
		dialog.show();

		// 构建请求参数
		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			body.put("Name", nickname);
			// Sign must come after Name is put in the body, because it is computed from the header
			// and body together.
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.NICKNAME_MODIFY, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Logger.d(TAG, "modifyNickname:" + response);
						try {
							JSONObject responseObject = new JSONObject(response);
							String retCode = responseObject.getString("RetCode");
							if (Constants.RESPONSE_OK.equals(retCode)) {
								showMsg("昵称修改成功");
								User.getInstance(context).setName(nickname);
								finish();
							} else if(Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
								// The request is sent again only if relogin succeeds; otherwise
								// the dialog simply closes.
								if (LoginUtils.relogin(NicknameModifyActivity.this)) {
									modifyNickname(nickname);
								}
							} else {
								showMsg(responseObject.getString("RetMsg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// finally closes the dialog even when the response cannot be parsed as
							// JSON.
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
	public void onClick(View v) {
		// Trimming means input made only of spaces counts as empty and is rejected below.
		String nickName = nickNameText.getText().toString().trim();
		if (nickName.isEmpty()) {
			showMsg(getString(R.string.input_nickname));
		} else {
			modifyNickname(nickName);
		}
	}
}
