/*
 * Base activity that screens extend to get a shared action bar setup, a lazily built loading
 * dialog, one reused toast for messages and network errors, analytics tracking, and request
 * cleanup tied to the lifecycle. onCreate must run before setActionBarTitle, because onCreate
 * stores the action bar and finds the title view inside the custom bar layout that the title
 * setter writes to. Network errors show the server's response body when one exists, or a fixed
 * network-failure text otherwise. Pressing the home button hides the keyboard and then acts like
 * Back.
 */
package com.quaviza.sportsmanagementclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quaviza.login.LoginActivity;
import com.quaviza.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	private ActionBar actionBar;
	/**
	 * Title view inside the custom action bar layout; it is set in onCreate and is null before
	 * that.
	 */
	private TextView titleView;
	public Context context;
	private Dialog mDialog;
	/**
	 * One toast reused for every message, so new text replaces the text on screen instead of
	 * queuing another toast.
	 */
	private Toast mToast = null;

	/**
	 * Shows the bar, puts the fixed back label in the native title slot beside the home icon, and
	 * puts the given text in the custom title view.
	 */
	public void setActionBarTitle(String title) {
		actionBar.show();
		actionBar.setTitle("返回");
		titleView.setText(title);
	}

	/**
	 * 得到自定义的progressDialog
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater
				.inflate(R.layout.circle_progress_dialog, null);// 得到加载view
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.animator.progress_loading);
		// The duration is set in code on top of the loaded animation resource.
		hyperspaceJumpAnimation.setDuration(600);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		// With an empty message only the animated image shows; with text, the image is hidden and
		// the text shows on a rounded background instead. A null msg throws here.
		if (msg.isEmpty()) {
			tipTextView.setVisibility(View.GONE);
		} else {
			spaceshipImage.setVisibility(View.GONE);
			tipTextView.setText(msg);// 设置加载信息
			layout.setBackgroundResource(R.drawable.circle_progress_dialog_bg);
		}
		// The inner dialog_view layout becomes the content. The dialog is cancelable, so Back
		// dismisses it.
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;
	}

	public Dialog GetDialog(String msg) {
		// Built once and cached, so msg counts only on the first call; a later call with other
		// text still gets the dialog with the first text.
		if (mDialog == null) {
			mDialog = createLoadingDialog(this, msg);
		}
		return mDialog;
	}

	public void showNetError(VolleyError error) {
		// For example, a server reply with a body shows that body, decoded with the default
		// charset, while a timeout with no response shows the generic message.
		if (error != null && error.networkResponse != null
				&& error.networkResponse.data != null) {
			showNetError(new String(error.networkResponse.data));
		} else {
			showNetError();
		}
	}

	public void showMsg(String msg) {
		ShowToast(msg);
	}

	private void showNetError() {
		ShowToast("网络异常，请稍后再试");
	}

	private void showNetError(String s) {
		ShowToast(s);
	}

	public void ShowToast(String message) {
		// Made from the application context so the toast does not hold this activity; centre
		// gravity is set only when it is first created.
		if (mToast == null) {
			mToast = Toast.makeText(getApplicationContext(),
							message, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(message);
		}
		mToast.show();
	}

	public void UserLogin() {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The public context is the application context, not the activity itself.
		context = getApplicationContext();
		actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// 显示进入该activity的指示符
		actionBar.setIcon(R.drawable.icon_indicator);
		// setActionBarTitle depends on titleView being found in this custom layout.
		actionBar.setCustomView(R.layout.actionbar_title);
		titleView = (TextView) actionBar.getCustomView().findViewById(
				R.id.actionbar_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name is the concrete subclass's class name, so each screen is tracked
		// separately.
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Asks the shared NetworkUtils instance to cancel its requests once the screen is no
		// longer visible.
		NetworkUtils.getInstance(this).cancelRequests();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean re;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The keyboard is hidden first so it does not stay open over the previous screen.
			this.hideSoftInput();
			this.onBackPressed();
			re = true;
			break;

		default:
			re = super.onOptionsItemSelected(item);
			break;
		}
		return re;
	}

	public void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive(); // isOpen若返回true，则表示输入法打开
		// When no view has focus, nothing is hidden.
		if (isOpen && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
