/*
 * Signs a user in with an account and password. The login button checks that both fields are
 * filled, hides the keyboard and sends the account together with the MD5 of the password. The
 * register and forgot-password links open PageActionsActivity with a page id. On a success code
 * the reply's user info and token go into the User singleton, the account and the hashed password
 * are saved through SharedUtils, and the screen closes; any other code shows the server's message.
 */
package com.quaviza.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaviza.model.User;
import com.quaviza.sportsmanagementclient.BaseActivity;
import com.quaviza.sportsmanagementclient.PageActionsActivity;
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.Constants;
import com.quaviza.utils.DialogUtils;
import com.quaviza.utils.Logger;
import com.quaviza.utils.MD5;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.RequestHelper;
import com.quaviza.utils.SharedUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LoginActivity";
	private EditText accountView;
	private EditText passwordView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setActionBarTitle(getString(R.string.login));
		accountView = (EditText) findViewById(R.id.login_account);
		passwordView = (EditText) findViewById(R.id.login_password);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.login_register).setOnClickListener(this);
		findViewById(R.id.login_forget_password).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// The account is trimmed but the password is taken exactly as typed, so spaces inside
			// a password count.
			String account = accountView.getText().toString().trim();
			String password = passwordView.getText().toString();
			if (account.isEmpty()) {
				showMsg("请输入账号");
			} else if (password.isEmpty()) {
				showMsg("请输入密码");
			} else {
				hideSoftInput();
				// Only the hex MD5 of the password is passed on, and that same hash is what gets
				// saved later as the stored password.
				login(account, MD5.getMD5(password));
			}
			break;

		case R.id.login_register:
			openPage(PageActionsActivity.REGISTER);
			break;

		case R.id.login_forget_password:
			openPage(PageActionsActivity.FORGETPASSWORD);
			break;

		default:
			break;
		}
	}

	private void openPage(int pageId) {
		Intent intent = new Intent(this, PageActionsActivity.class);
		intent.putExtra("pageId", pageId);
		startActivity(intent);
	}

	private void login(final String account, final String pwd) {
		final ProgressDialog dialog = DialogUtils.buildProgressDialog(this, null, "正在登录...");
		dialog.show();
		JSONObject header = RequestHelper.getInstance(context).buildRequestHeader();
		JSONObject body = new JSONObject();
		try {
			// Token is empty here, and Sign is added only after every other header and body field
			// is set, so getSign sees the final values.
			header.put("Token", "");
			header.put("PageCode", "Login");
			body.put("Account", account);
			body.put("Pwd", pwd);
			header.put("Sign", RequestHelper.getInstance(context).getSign(header, body));
		} catch (JSONException e) {
			// A JSONException here is only printed, and the request is still sent.
			e.printStackTrace();
		}
		Map<String, String> params = RequestHelper.getInstance(context).getFormatParams(header, body);
		NetworkUtils.getInstance(context).getStringForPost(NetworkUtils.APP_LOGIN_URL, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Logger.d(TAG, "login:" + response);
						try {
							JSONObject responseObject = new JSONObject(response);
							if (Constants.RESPONSE_OK.equals(responseObject.getString("RetCode"))) {
								User.getInstance(context).setUser(responseObject.getJSONObject("UserInfo"));
								User.getInstance(context).setToken(responseObject.get("Token").toString());
								SharedUtils.saveData(context, SharedUtils.AccountKey, account);
								SharedUtils.saveData(context, SharedUtils.PasswordKey, pwd);
								// The screen closes only after the user, the token and both saved
								// values are written.
								finish();
							} else {
								showMsg(responseObject.getString("RetMsg"));
							}
						} catch (JSONException e) {
							// A reply that is not valid JSON, or that lacks RetCode, UserInfo,
							// Token or RetMsg, is only printed; the finally block still dismisses
							// the dialog.
							e.printStackTrace();
						} finally {
							dialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The progress dialog is also dismissed on a network failure, before the
						// error is shown.
						dialog.dismiss();
						showNetError(error);
					}
				});
	}
}
