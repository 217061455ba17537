/*
 * Bridge that WebView page scripts can call: it toasts the given message and, when type is 0,
 * closes the hosting Activity; the callback argument is not used.
 */
package com.quaviza.sportsmanagementclient;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JavaScriptObject {

	Context context;

	public JavaScriptObject(Context _context) {
		context = _context;
	}

	@JavascriptInterface
	public void LaunchAlert(int type, String msg, String callback) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		if (type == 0) {
			Activity activity = (Activity) context;
			activity.finish();
		}
	}
}
