/*
 * Show and hide hooks; both list views implement them as empty methods.
 */
package com.quaviza.view;

public interface ViewBaseAction {

	/**
	 * 
	 * 显示
	 */
	public void show();

	/**
	 * 
	 * 隐藏
	 */
	public void hide();

}
