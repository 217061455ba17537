/*
 * Base for fragments drawn inside a host activity's action bar. It sets up the bar one way for
 * root fragments (no home icon or click) and another way for pushed fragments (indicator icon and
 * clickable home). It also offers a cached root view, a loading dialog, a reused toast,
 * network-error messages, and analytics page start and end under the host activity's class name.
 * onCreateView must run before setActionBarTitle, because it fills actionBar and titleView.
 * initView lets a subclass inflate its layout once and reuse it each time the view is recreated.
 */
package com.quaviza.sportsmanagementclient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.quaviza.login.LoginActivity;
import com.quaviza.utils.NetworkUtils;
import com.quaviza.utils.SharedUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {
	public Activity activity;
	public ActionBar actionBar;
	private TextView titleView;
	private View rootView;
	private Dialog mDialog;
	private Toast mToast;
	/**
	 * True by default; the boolean constructor marks a fragment as pushed rather than a tab root.
	 */
	private boolean isRoot = true;
	/**
	 * Filled in onCreate with the host activity's class name and used as the analytics page name.
	 */
	private String pageName = "";

	public BaseFragment(){}
	
	public BaseFragment(boolean isRoot){
		this.isRoot = isRoot;
	}
	
	public void showNetError(VolleyError error) {
		// For example, a reply with a body shows that body as the toast, while a failure with no
		// response shows the generic network text.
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
		// Unlike the activity version, this toast is made from the host activity and keeps the
		// default gravity.
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(message);
		}
		mToast.show();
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
		TextView tipTextView = (TextView)v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
        		context, R.animator.progress_loading);
        hyperspaceJumpAnimation.setDuration(600);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        // The text is always set and the image stays visible; an empty message only hides the text
        // view. A null msg throws.
        tipTextView.setText(msg);// 设置加载信息
        if(msg.isEmpty()) tipTextView.setVisibility(View.GONE);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(true);
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;
	}


	public Dialog GetDialog(String msg) {
		// Cached for each fragment, so only the first msg is used.
		if (mDialog == null) {
			mDialog = createLoadingDialog(getActivity(), msg);
		}
		return mDialog;
	}
	
	public void UserLogin() {
		Intent i = new Intent(getActivity(), LoginActivity.class);
		getActivity().startActivity(i);
	}
	
	public boolean isUserLogined(){
		// Missing stored values default to an empty string, so a user counts as logged in only
		// when both account and password are non-empty.
		String account = SharedUtils.getData(getActivity(), SharedUtils.AccountKey, "").toString();
		String password = SharedUtils.getData(getActivity(), SharedUtils.PasswordKey, "").toString();
		
		return !account.isEmpty() && !password.isEmpty() && !password.equals("") ? true : false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getActivity().getClass().getName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activity = getActivity();
		// The options menu is enabled so this fragment receives action bar item events.
		this.setHasOptionsMenu(true);
		actionBar = activity.getActionBar();
		// Pushed fragments show the indicator icon and make the home icon clickable; root
		// fragments hide the icon and turn off its click. Both install the custom title layout.
		if (!isRoot) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// 显示进入该activity的指示符
			actionBar.setIcon(R.drawable.icon_indicator);
			actionBar.setCustomView(R.layout.actionbar_title);
			titleView = (TextView) actionBar.getCustomView().findViewById(
					R.id.actionbar_title);
		} else {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false); // 隐藏应用程序图标
			actionBar.setHomeButtonEnabled(false); // 取消程序图标的点按动作
			actionBar.setCustomView(R.layout.actionbar_title);
			titleView = (TextView) actionBar.getCustomView().findViewById(
					R.id.actionbar_title);
		}

		// The plain Fragment implementation returns null here, so a subclass that calls this still
		// has to supply its own view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public View initView(LayoutInflater inflater, ViewGroup container,
			int resource) {
		// Inflated only once; later calls ignore resource and return the same view.
		if (rootView == null) {
			rootView = inflater.inflate(resource, container, false);
		}

		// A kept view may still be attached to the container from an earlier view creation.
		// Detaching it avoids the error from adding a view that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	public void setActionBarTitle(String title) {
		actionBar.show();
		actionBar.setTitle("");
		titleView.setText(title);
	}

	/**
	 * Puts currentTitle in the native title slot and title in the custom title view.
	 */
	public void setActionBarTitle(String currentTitle, String title) {
		actionBar.show();
		actionBar.setTitle(currentTitle);
		titleView.setText(title);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(pageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(pageName);
	}

	@Override
	public void onStop() {
		// Requests are cancelled before the superclass stop runs.
		NetworkUtils.getInstance(getActivity()).cancelRequests();
		super.onStop();
	}
}
