/*
 * Password-change screen: the button reads three trimmed fields, validateEdit checks them, and
 * pwdChange sends MD5 digests of the old and new passwords in a signed request. On success it
 * saves the new digest under SharedUtils.PasswordKey, replaces the user's token with the value
 * returned in RetMsg, and closes. On token expiry it re-logs in and retries with the same inputs.
 */
package com.quaviza.mine.mysettings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.DialogUtils;
import com.quaviza.utils.LoginUtils;
import com.quaviza.utils.MD5;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;
import com.quaviza.view.ClearEditText;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PwdChangeActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "PwdChangeFragment";

	private ClearEditText mCurrentPwd;
	private ClearEditText mNewPwd;
	private ClearEditText mNewPwd2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_psw_change);
		setActionBarTitle(getString(R.string.pwd_change));
		initView();
	}
	
	private void initView() {
		mCurrentPwd = (ClearEditText) findViewById(R.id.old_pwd);
		mNewPwd = (ClearEditText) findViewById(R.id.new_pwd);
		mNewPwd2 = (ClearEditText) findViewById(R.id.new_pwd2);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	private void pwdChange(final String oldPwd, final String newPwd) {
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(this, null, "正在提交...");
		dialog.show();

		// 构建请求参数
		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			// Only MD5 digests are sent; the plain passwords never go into the body.
			body.put("OldPwd", MD5.getMD5(oldPwd));
			body.put("NewPwd", MD5.getMD5(newPwd));
			// Sign is added after both digests, because it is computed from the complete header
			// and body.
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.PWD_CHANGE_REQUEST, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject responseObject = new JSONObject(response);
							Log.d(TAG, "respon:"+responseObject.optString("RetCode"));
							String retCode = responseObject.getString("RetCode");
							if (Constants.RESPONSE_OK.equals(retCode)) {
								// The saved value is the digest of the new password, the same form
								// stored under PasswordKey and removed on logout in
								// MySettingsActivity.
								SharedUtils.saveData(PwdChangeActivity.this, SharedUtils.PasswordKey, MD5.getMD5(newPwd));
								// On success this code reads RetMsg as the new token, not as a
								// message.
								User.getInstance(getApplicationContext()).setToken(responseObject.getString("RetMsg"));
								showMsg("密码修改成功");
								finish();
							} else if(Constants.RESPONSE_TOKEN_OVER.equals(retCode)) {
								// Retries with the original plain passwords only if relogin
								// succeeds; each retry hashes them again.
								if (LoginUtils.relogin(PwdChangeActivity.this)) {
									pwdChange(oldPwd, newPwd);
								}
							} else {
								showMsg(responseObject.getString("RetMsg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// The dialog closes for every parsed or unparsable response.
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
	
	/**
	 * Checks run in order and only the first failure is shown: all fields filled, then new length
	 * 6 to 32 inclusive, then the two new entries match. For example "abc"/"abc" fails on length,
	 * and "abcdef"/"abcdeg" fails on mismatch. The current password is only checked for being
	 * non-empty.
	 */
	private boolean validateEdit(String curPwd, String newPwd, String newPwd2) {
		boolean isConfirm = false;
		
		if (curPwd.isEmpty() || newPwd.isEmpty() || newPwd2.isEmpty()) {
			showMsg("请输入完整信息");
		} else if (newPwd.length() < 6 || newPwd.length() > 32) {
			showMsg("密码长度必须在6到32位之间");
		} else if (!newPwd.equals(newPwd2)) {
			showMsg("两次密码输入不一致");
		} else {
			isConfirm = true;
		}
		
		return isConfirm;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_confirm:
			// Values are trimmed, so leading or trailing spaces never become part of a password or
			// count toward its length.
			String oldPwd = mCurrentPwd.getText().toString().trim();
			String newPwd = mNewPwd.getText().toString().trim();
			String newPwd2 = mNewPwd2.getText().toString().trim();
			
			if (validateEdit(oldPwd, newPwd, newPwd2)) {
				pwdChange(oldPwd, newPwd);
			}
			break;
		}
	}
}
