/*
 * Holds the state of one download session in a process-wide singleton shared by callers and
 * DownloadService. A startDownload overload stores the items, retry budget, progress interval and
 * client callback, then starts the service. The service registers itself through setService and
 * reads this state when its task begins. The task reports back through updateDownloadStatus and
 * updateProgress, which update the shared index and progress, mark finished items, choose between
 * retrying and failing, and forward events to the DownloadCallback. Each startDownload overwrites
 * the previous session's state.
 */
package com.seltalor.downloader.Business;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.calbetra.logger.Business.Logger;
import com.seltalor.downloader.Model.DownloadObject;
import com.seltalor.downloader.Model.ProgressObject;

import java.util.ArrayList;

public class ServiceManager {
    private static ServiceManager serviceManager;

    private Context context;
    private ArrayList<DownloadObject> downloadObjects;
    private DownloadService service;
    private long currentProgress;
    private long requestId;
    private int notificationId;
    private int retryCount;
    private int initialRetryCount;
    private int progressInterval;
    private boolean showNotificationFlag;
    private int currentDownloadingIndex;
    private DownloadCallback callback;
    private Notification notification;

    /**
     * Created on first use and never reset, so state from a previous session stays until a
     * startDownload overwrites it.
     */
    public static ServiceManager getInstance() {
        if (serviceManager == null) {
            serviceManager = new ServiceManager();
        }

        return serviceManager;
    }

    /**
     * Before any startDownload the list is null, and this call and isItemDownloaded throw
     * NullPointerException.
     */
    public int getNumberOfItemsForDownload() {
        return downloadObjects.size();
    }

    public boolean isItemDownloaded(int index) {
        return downloadObjects.get(index).getDownloaded();
    }

    /**
     * Returns the same list the task iterates over, so flags set by updateItemDownloadStatus are
     * seen by later retry tasks.
     */
    public ArrayList<DownloadObject> getDownloadObjects() {
        return downloadObjects;
    }

    public void setDownloadObjects(ArrayList<DownloadObject> downloadObjects) {
        this.downloadObjects = downloadObjects;
    }

    public float getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public int getProgressInterval() {
        return progressInterval;
    }

    public void setProgressInterval(int progressInterval) {
        this.progressInterval = progressInterval;
    }

    public DownloadService getService() {
        return service;
    }

    public int getCurrentDownloadingIndex() {
        return currentDownloadingIndex;
    }

    public void setCurrentDownloadingIndex(int currentDownloadingIndex) {
        this.currentDownloadingIndex = currentDownloadingIndex;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setService(DownloadService service) {
        this.service = service;
    }

    /**
     * Multi-item start. It sets index 0 and stores the notification used for startForeground;
     * unlike the single-item overload, it does not keep the context.
     */
    public void startDownload(Context context, long requestId, ArrayList<DownloadObject> downloadObjects, int retryCount, boolean showNotificationFlag, DownloadCallback callback, int progressInterval, int notificationId, Notification notification) {
        this.requestId = requestId;
        this.downloadObjects = downloadObjects;
        this.showNotificationFlag = showNotificationFlag;
        this.retryCount = retryCount;
        // initialRetryCount keeps the starting budget so updateDownloadStatus can tell the first
        // attempt from retries.
        this.initialRetryCount = retryCount;
        this.callback = callback;
        this.progressInterval = progressInterval;
        currentDownloadingIndex = 0;
        currentProgress = 0;
        this.notificationId = notificationId;
        this.notification = notification;

        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "startDownlaod", "Call to service for multiple downlaod");
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * Single-item start. It wraps the item in a new list and sets index -1, which onPreExecute
     * turns into 0; notification id and notification keep whatever an earlier call stored, or 0
     * and null.
     */
    public void startDownload(Context context, long requestId, DownloadObject downloadObject, int retryCount, boolean showNotificationFlag, DownloadCallback callback, int progressInterval) {
        this.context = context;
        this.requestId = requestId;
        downloadObjects = new ArrayList<>();
        downloadObjects.add(downloadObject);
        this.showNotificationFlag = showNotificationFlag;
        this.retryCount = retryCount;
        this.initialRetryCount = retryCount;
        this.callback = callback;
        this.progressInterval = progressInterval;
        currentDownloadingIndex = -1;
        currentProgress = 0;

        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "startDownlaod", "Call to service for single download");
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    public void updateDownloadStatus(int downloadStatus, String message) {
        switch (downloadStatus) {
            case DownloadService.DOWNLOAD_START:
                currentProgress = 0;
                currentDownloadingIndex = 0;
                // This holds only until the first retry decrements retryCount, so
                // OnDownloadStarted fires once per session rather than on each restart.
                if (retryCount == initialRetryCount)
                    callback.OnDownloadStarted(requestId);
                Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Started");
                break;
            case DownloadService.DOWNLOAD_CANCEL:
                Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Cancel");
                callback.onDownloadCancelled(requestId);
                break;
            case DownloadService.DOWNLOAD_COMPLETE:
                Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Completed");
                stopService();
                callback.onDownloadCompleted(requestId);
                break;
            case DownloadService.DOWNLOAD_FAIL:
                // Retries until the budget is spent. With retryCount 2, failures call onRetry(2),
                // then onRetry(1), and the third failure calls onDownloadFailed, giving three
                // attempts in all.
                if (retryCount == 0) {
                    Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Failure");
                    stopService();
                    callback.onDownloadFailed(requestId, message);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Retry");
                    callback.onRetry(retryCount);
                    retryCount--;
                    // Restarts on the same service instance with a new task, which resumes from
                    // the index recorded by the last forwarded progress update.
                    service.startDownload();
                }
                break;
            default:
                break;
        }
    }

    public void stopService() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Call to stop service");
        if (service != null) {
            // False keeps the notification shown after leaving foreground; stopSelf then leads to
            // onDestroy and sendServiceStoppedCallback.
            service.stopForeground(false);
            service.stopSelf();
        }
    }

    public void updateItemDownloadStatus() {
        // Uses the index set by the item's immediate progress update and marks the item so a retry
        // skips it. It then passes the item's id and path to the client.
        DownloadObject downloadObject = downloadObjects.get(currentDownloadingIndex);
        downloadObject.setDownloaded(true);
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Download Completed");
        callback.onChapterDownloadCompleted(requestId, downloadObject.getId(), downloadObject.getDestinationPath());
    }

    public void sendServiceStoppedCallback() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Send callback to stop service");
        callback.onServiceStopped();
    }

    /**
     * Asks for a cancel with notification, so the client receives onDownloadCancelled. It does
     * nothing before the service has registered.
     */
    public void cancelDownload() {
        if(service != null) {
            Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateDownloadStatus", "Ask service to stop download");
            service.cancelDownload(true);
        }
    }

    /**
     * Filters progress before forwarding it. Completion and immediate updates always pass, and a
     * first report of exactly 1 passes; other values pass only when they are a multiple of
     * progressInterval and above the last forwarded value.
     */
    public void updateProgress(ProgressObject progressObject) {
        if (progressObject.isDownloadCompleted()) {
            currentProgress = 0;
            updateItemDownloadStatus();
        } else if (progressObject.isApplyImmediately()) {
            Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateProgress", "apply immediately");
            currentDownloadingIndex = progressObject.getCurrentDownloadingIndex();
            currentProgress = progressObject.getProgress();
            callback.onProgressUpdate(requestId, currentProgress, currentDownloadingIndex, progressObject.isFileLengthKnown());
        } else if (currentProgress == 0 && progressObject.getProgress() == 1) {
            Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateProgress", "show initial progress i.e. 1");
            currentDownloadingIndex = progressObject.getCurrentDownloadingIndex();
            currentProgress = progressObject.getProgress();
            callback.onProgressUpdate(requestId, currentProgress, currentDownloadingIndex, progressObject.isFileLengthKnown());
        } else {
            // For example, with interval 10 and a last value of 10, readings 15, 20, 20 forward
            // only the first 20. With unknown length the byte totals are tested the same way, so
            // if every read fills 4096 bytes the first to pass is 20480. An interval of 0 makes
            // the modulo throw ArithmeticException.
            if (progressObject.getProgress() % progressInterval == 0 && progressObject.getProgress() > currentProgress) {
                Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateProgress", "show progress by interval"+progressInterval);
                currentDownloadingIndex = progressObject.getCurrentDownloadingIndex();
                currentProgress = progressObject.getProgress();
                callback.onProgressUpdate(requestId, currentProgress, currentDownloadingIndex, progressObject.isFileLengthKnown());
            }
        }
    }

    /**
     * Sent from the service's onTaskRemoved after a cancel that suppresses the cancel callback.
     */
    public void sendTaskRemoveCallBack() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "ServiceManager", "updateProgress", "Task Removal to handle app kill");
        callback.onTaskRemoved();
    }
}
