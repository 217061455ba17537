/*
 * Declares a touch gesture detector that consumes motion events, reports whether scaling is in
 * progress, and notifies a listener.
 */
package com.quaviza.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {
	boolean onTouchEvent(MotionEvent ev);

	boolean isScaling();

	void setOnGestureListener(OnGestureListener listener);
}
