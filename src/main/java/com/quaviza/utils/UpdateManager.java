/*
 * Shows an update prompt built from the download URL and the notes given to the constructor.
 */
package com.quaviza.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers a new app version: the dialog lists the update notes, "立即更新" hands the download URL
 * to the system (browser / download manager), "以后再说" just closes.
 */
public class UpdateManager {
    private Context mContext;
    private String mApkUrl;
    private String[] mUpdateInfo;

    public UpdateManager(Context context, String apkUrl, String[] updateInfo) {
        mContext = context;
        mApkUrl = apkUrl;
        mUpdateInfo = updateInfo;
    }

    public void showNoticeDialog() {
        StringBuilder message = new StringBuilder();
        // Notes are joined by newlines with no trailing one, so {"A","B"} becomes "A\nB", and an
        // empty array gives an empty message.
        for (int i = 0; i < mUpdateInfo.length; i++) {
            if (i > 0) {
                message.append("\n");
            }
            message.append(mUpdateInfo[i]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("发现新版本");
        builder.setMessage(message.toString());
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // If no installed app handles the URL, startActivity throws
                // ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mApkUrl));
                mContext.startActivity(intent);
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Nothing is stored, so each call builds and shows a new dialog.
        builder.create().show();
    }
}
