/*
 * Receives an image download's result: its request id, or -1 on failure.
 */
package com.dortavik.app.Business.Downloader;

public interface ImageDownloadCallback {

    void onImageDownload(long taskId);


}
