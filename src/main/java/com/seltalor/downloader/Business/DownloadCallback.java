/*
 * Listener for download events. Most methods carry the request id they concern, onRetry carries a
 * retry count, and onServiceStopped and onTaskRemoved carry nothing.
 */
package com.seltalor.downloader.Business;

/**
 * Events of a download request, reported by ServiceManager.
 */
public interface DownloadCallback {

    void OnDownloadStarted(long requestId);

    void onDownloadCancelled(long requestId);

    void onDownloadCompleted(long requestId);

    void onDownloadFailed(long requestId, String message);

    void onRetry(int retryCount);

    void onChapterDownloadCompleted(long requestId, long itemId, String destinationPath);

    void onServiceStopped();

    void onProgressUpdate(long requestId, long progress, int index, boolean fileLengthKnown);

    void onTaskRemoved();
}
