/*
 * Cancels the current download through the DownloadManager singleton whenever a broadcast reaches
 * this receiver, ignoring the intent's contents.
 */
package com.dortavik.app.Business.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortavik.app.Business.Downloader.DownloadManager;

public class CancelDownloadBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager.getInstance().cancelDownload();
    }
}
