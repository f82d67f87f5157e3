/*
 * Downloads one image on a background thread, saves it in the affiliated-images directory and
 * announces the result with a broadcast. doInBackground takes the URL as its first argument,
 * decodes the stream into a Bitmap and writes it to a file named from the URL. It stores the URL
 * and path in fields that onPostExecute later reads on the main thread.
 */
package com.dortavik.app.Business.Downloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.dortavik.app.Business.ImageHandling.ImageModifier;
import com.dortavik.app.Model.Constants.AppConfig;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class AffiliatedIconDownloadTask extends AsyncTask<String, Integer, Long> {
    private String filePath;
    private String imageURL;
    /**
     * Stays 0 on success and becomes -1 when decoding yields no bitmap or anything throws; it is
     * also the task's result.
     */
    private long requestId;
    private Context context;

    public AffiliatedIconDownloadTask(Context context) {
        this.context = context;
        requestId = 0;
    }

    @Override
    protected Long doInBackground(String... sUrl) {

        imageURL = sUrl[0];
        try {
            Logger.getInstance().write(Logger.LogLevel.Info, "ImageDownloadTask", "doInBackground", "Starting image download");
            InputStream input = new URL(imageURL).openStream();
            // Decode Bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            File directory = new File(AppConfig.getAffiliatedDirectory(context));

            if (!directory.exists()) {
                directory.mkdirs();
            }
            // The name comes only from URLUtil.guessFileName on the URL, so two URLs that guess
            // the same name write to the same path.
            filePath = AppConfig.getAffiliatedDirectory(context) + File.separator + URLUtil.guessFileName(imageURL, null, null);
            if (bitmap != null) {
                ImageModifier.saveBitmapToFile(bitmap, filePath);
            } else {
                requestId = -1;

            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "ImageDownloadTask", "doInBackground", "Image downloading failed-" + e.getMessage(), e.getStackTrace());
            requestId = -1;


        }
        return requestId;
    }

    @Override
    protected void onPostExecute(Long taskId) {
        // The broadcast is sent only when requestId is not -1, and it carries both the remote URL
        // and the local path.
        if (requestId != -1) {
            Intent intent = new Intent();
            intent.setAction("com.dortavik.app.AFFILIATED_DOWNLOAD");
            intent.putExtra("serverUrl", imageURL);
            intent.putExtra("localUrl", filePath);

            context.sendBroadcast(intent);
        }
    }
}
