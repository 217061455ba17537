/*
 * Declares a touch gesture detector that consumes motion events, reports whether scaling is in
 * progress, and notifies a listener.
 */
package com.quaviza.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
	public abstract boolean onTouchEvent(MotionEvent ev);

	public abstract boolean isScaling();

	public abstract void setOnGestureListener(OnGestureListener listener);
}
