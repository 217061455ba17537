/*
 * Hosts the order flow in one container, order_pay_content, starting with an OrderSubmitFragment
 * built from the launching Intent. pushFragment swaps the shown fragment with slide animations and
 * can record the step on the back stack. popFragment undoes one recorded step, or closes the
 * activity when no step remains. Both methods hide the soft keyboard afterwards.
 */
package com.quaviza.pay;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import com.quaviza.sportsmanagementclient.R;

/**
 *  订单提交与支付：OrderSubmitFragment → PayFragment
 */
public class OrderPayActivity extends FragmentActivity {
	private FragmentManager fm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_pay_frame);
		fm = getSupportFragmentManager();
		// This is skipped on recreation, so the fragment the framework restores is not replaced
		// with a fresh one.
		if (savedInstanceState == null) {
			pushFragment(new OrderSubmitFragment(getIntent()), false);
		}
	}

	public void pushFragment(Fragment f, Boolean addToBackStack) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.animator.fragment_slide_left_enter,
				R.animator.fragment_slide_left_exit,
				R.animator.fragment_slide_right_enter,
				R.animator.fragment_slide_right_exit);
		ft.replace(R.id.order_pay_content, f);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		// commitAllowingStateLoss lets the swap run even after the state has been saved, though a
		// change made then can be lost on restore.
		ft.commitAllowingStateLoss();
		hideSoftInput();
	}

	/**
	 * 弹出回退栈上的fragment，栈空时关闭页面
	 */
	public void popFragment() {
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			finish();
		}
		hideSoftInput();
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
