/*
 * Builds a spinner progress dialog that the back key cannot cancel; the caller must show it and
 * later dismiss it.
 */
package com.quaviza.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度对话框工具类
 *
 */
public class DialogUtils {

    public static ProgressDialog buildProgressDialog(Context context, String title, String message) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setTitle(title);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(message);
        progress.setCancelable(false);
        return progress;
    }
}
