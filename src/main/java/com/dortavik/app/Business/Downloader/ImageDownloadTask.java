/*
 * Downloads one image on a background thread, saves it to a path fixed at construction, and
 * reports back through ImageDownloadCallback on the main thread. The URL is the first argument to
 * execute; the stream is decoded into a Bitmap and written with ImageModifier. The caller's
 * request id is returned unchanged on success. It is replaced by -1 when decoding yields no bitmap
 * or anything throws.
 */
package com.dortavik.app.Business.Downloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dortavik.app.Business.ImageHandling.ImageModifier;
import com.calbetra.logger.Business.Logger;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<String, Integer, Long> {
    private String filePath;
    private long requestId;
    private ImageDownloadCallback callback;


    /**
     * Instantiates a new image download task.
     *
     * @param filePath       the file path
     * @param requestId      the request id
     * @param callback       the callback
     */
    public ImageDownloadTask(String filePath, long requestId, ImageDownloadCallback callback) {

        this.filePath = filePath;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    protected Long doInBackground(String... sUrl) {

        String imageURL = sUrl[0];
        try {
            Logger.getInstance().write(Logger.LogLevel.Info, "ImageDownloadTask", "doInBackground", "Starting image download");
            InputStream input = new URL(imageURL).openStream();
            // Decode Bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();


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
        // A null callback drops the result; otherwise the callback gets the id, with -1 meaning
        // failure.
        if (callback != null) {
            callback.onImageDownload(taskId);
        }
    }
}
