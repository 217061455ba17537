/*
 * Shared base for the fragments hosted by OrderPayActivity. onCreateView configures that
 * activity's action bar with a custom title view, and setActionBarTitle later writes to it, so the
 * base onCreateView must run first. It also provides a single reused Toast, a cached loading
 * dialog, a cached root view, analytics page events, and cancellation of network requests when the
 * fragment stops.
 */
package com.quaviza.pay;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.quaviza.sportsmanagementclient.R;
import com.quaviza.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

public abstract class PayBaseFragment extends Fragment {

	private String pageName = "";
	public ActionBar actionBar;
	public OrderPayActivity activity;
	private View rootView;
	private TextView titleView;

	/**
	 * The server's raw error body becomes the toast text when present, decoded with the platform
	 * default charset; otherwise a generic network message is shown.
	 */
	public void showNetError(VolleyError error) {
		if (error != null && error.networkResponse != null
				&& error.networkResponse.data != null)
			showNetError(new String(error.networkResponse.data));
		else
			showNetError();
	}

	/**
	 * 显示信息
	 */
	public void showMsg(String msg) {
		ShowToast(msg);
	}

	/**
	 * 网络异常
	 */
	private void showNetError() {
		ShowToast("网络异常，请稍后再试");
	}

	private void showNetError(String msg) {
		ShowToast(msg);
	}




	/**
	 * 提示框
	 */
	public void ShowToast(String msg) {
		// One Toast is reused, so a new message replaces the visible text instead of queueing
		// another toast.
		if (mToast == null)
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
		else
			mToast.setText(msg);
		mToast.show();
	}

	/**
	 * 变量
	 */
	private Toast mToast;
	private Dialog mDialog;

	public static Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.circle_progress_dialog, null);// 得到加载view
		RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.animator.progress_loading);

		// 使用ImageView显示动画
		hyperspaceJumpAnimation.setDuration(600);
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息
		// msg must be non-null because isEmpty is called on it; an empty message hides the tip
		// text and leaves only the animated image.
		if (msg.isEmpty()) tipTextView.setVisibility(View.GONE);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(true);// 可以用“返回键”取消
		// The content is the inner RelativeLayout found by id, not the inflated root v.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return loadingDialog;
	}

	/**
	 * The dialog is created once per fragment, and msg is ignored on later calls.
	 */
	public Dialog GetDialog(String msg) {
		if (mDialog == null)
			mDialog = PayBaseFragment.createLoadingDialog(getActivity(), msg);
		return mDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The name comes from the host activity's class, so every fragment in the same activity
		// reports the same page name.
		pageName = getActivity().getClass().getName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// This cast requires the host to be an OrderPayActivity; any other host throws
		// ClassCastException.
		activity = (OrderPayActivity)getActivity();
		setHasOptionsMenu(true);
		actionBar = activity.getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.icon_indicator);

		actionBar.setCustomView(R.layout.actionbar_title);
		titleView = (TextView) actionBar.getCustomView().findViewById(
				R.id.actionbar_title);

		// Returns the base Fragment view; subclasses inflate their own layout through initView.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				activity.popFragment();
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public View initView(LayoutInflater inflater, ViewGroup container,
			int viewId) {
		// The root is inflated once and then detached from any previous parent, so the same view
		// can be returned again when the fragment's view is recreated.
		if (rootView == null)
			rootView = inflater.inflate(viewId, container, false);
		ViewGroup parent = (ViewGroup) rootView.getParent();

		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	public void setActionBarTitle(String title) {
		// Relies on actionBar and titleView having been set in onCreateView.
		actionBar.show();
		actionBar.setTitle("返回");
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
		// Pending requests are cancelled through NetworkUtils before the fragment stops.
		NetworkUtils.getInstance(getActivity()).cancelRequests();
		super.onStop();
	}
}
