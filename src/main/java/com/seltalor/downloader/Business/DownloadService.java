/*
 * Runs a queue of HTTP file downloads in a started Android service, with all session state held by
 * the ServiceManager singleton. A start command registers the service with ServiceManager and
 * launches a DownloadTask. The task's onPreExecute puts the service in the foreground and copies
 * the current index, item list and interval from ServiceManager. doInBackground streams each item
 * not yet downloaded to its destination path and publishes ProgressObjects, which onProgressUpdate
 * hands back to ServiceManager on the main thread. The result string decides whether
 * ServiceManager hears of completion or failure; a cancel goes through onCancelled instead and may
 * report DOWNLOAD_CANCEL.
 */
package com.seltalor.downloader.Business;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.calbetra.logger.Business.Logger;
import com.seltalor.downloader.Model.DownloadObject;
import com.seltalor.downloader.Model.ProgressObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadService extends Service {

    /**
     * Status codes passed to ServiceManager.updateDownloadStatus, which switches on them to pick
     * the client callback.
     */
    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_CANCEL = 2;
    public static final int DOWNLOAD_FAIL = 3;
    public static final int DOWNLOAD_COMPLETE = 4;
    /**
     * Compared case-insensitively in onPostExecute, so the "Success" string returned by
     * doInBackground counts as a completed run.
     */
    public static final String DOWNLOAD_SUCCESS = "success";
    /**
     * Static so the flag set by cancelDownload can still be read from the task's onCancelled. It
     * is true for cancels requested through ServiceManager.cancelDownload and false for task
     * removal.
     */
    private static boolean showCancelNotification;
    /**
     * Holds the latest task. Each startDownload, including a retry from ServiceManager, replaces
     * it, so cancelDownload targets only the newest one.
     */
    private DownloadTask downloadTask;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onStartCommand", "log for service start");
        // Registration must come before startDownload because ServiceManager uses this reference
        // to stop the service, restart it on retry and forward cancels.
        ServiceManager.getInstance().setService(this);
        startDownload();
        // START_NOT_STICKY means the system does not recreate the service after killing it, so an
        // interrupted queue is not resumed automatically.
        return Service.START_NOT_STICKY;
    }

    /**
     * Also called by ServiceManager for each retry. The request id is read when the task is built,
     * so it is the one stored by the last ServiceManager.startDownload.
     */
    public void startDownload() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "startDownload", "start AsyncTask for download");
        downloadTask = new DownloadTask(ServiceManager.getInstance().getRequestId());
        downloadTask.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null so the service cannot be bound; it is driven only through startService and
        // the ServiceManager reference.
        return null;
    }

    /**
     * The flag is stored before cancelling because onCancelled runs later on the main thread and
     * reads it to decide whether the client hears DOWNLOAD_CANCEL.
     */
    public void cancelDownload(boolean showNotification) {
        showCancelNotification = showNotification;
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "cancelDownload", "Received Request to cancel download" + "shownotification = " + showCancelNotification);
        if (downloadTask != null) {
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "cancelDownload", "Cancel AsyncTask for download");
            // Passing true interrupts the worker thread, which can end a blocking read with an
            // IOException. Either way AsyncTask calls onCancelled instead of onPostExecute.
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onTaskRemoved", "service stopped");
        // Runs after stopSelf from ServiceManager.stopService, so the client learns the service is
        // gone after completion, final failure or cancel.
        ServiceManager.getInstance().sendServiceStoppedCallback();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onTaskRemoved", "Required to handle app kill");
        // False suppresses the cancel callback; the client is told through onTaskRemoved instead.
        cancelDownload(false);
        ServiceManager.getInstance().sendTaskRemoveCallBack();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * One pass over the download list. A retry creates a fresh task that resumes from the index
     * ServiceManager last recorded and skips items already marked downloaded.
     */
    class DownloadTask extends AsyncTask<String, ProgressObject, String> {

        long requestId;
        int currentDownloadingIndex;
        ArrayList<DownloadObject> downloadObjects;
        long currentProgress;
        int progressInterval;

        public DownloadTask(long requestId) {
            this.requestId = requestId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPreExecute", "Start service in foreground");
            // Runs in the foreground with the notification stored by ServiceManager, so the
            // download keeps running while the app is in the background.
            startForeground(ServiceManager.getInstance().getNotificationId(),ServiceManager.getInstance().getNotification());
            ServiceManager serviceManager = ServiceManager.getInstance();
            // The single-item startDownload stores -1; it is turned into 0 here so the loop in
            // doInBackground starts at the first item.
            if(serviceManager.getCurrentDownloadingIndex()==-1)
                serviceManager.setCurrentDownloadingIndex(0);
            // Read before the DOWNLOAD_START status below resets ServiceManager's index to 0, so
            // this task keeps the resume position.
            currentDownloadingIndex = serviceManager.getCurrentDownloadingIndex();
            downloadObjects = serviceManager.getDownloadObjects();
            currentProgress = 0;
            progressInterval = serviceManager.getProgressInterval();
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPreExecute", "Update status for download start");
            ServiceManager.getInstance().updateDownloadStatus(DOWNLOAD_START, "Download Started");
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            try {
                for (int i = currentDownloadingIndex; i < downloadObjects.size(); i++) {

                    // Items that ServiceManager has flagged as downloaded are skipped, which lets
                    // a retried task pass over files already completed.
                    if (!downloadObjects.get(i).getDownloaded()) {
                        // Cancellation is checked before each new item, after connecting and after
                        // every chunk, so a cancel takes effect at the next of these points.
                        if (isCancelled()) {
                            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Download task cancelled while starting download of chapter " + i);
                            return "Download Cancelled";
                        }

                        currentDownloadingIndex = i;
                        currentProgress = 0;
                        // An immediate update with progress 0 makes ServiceManager switch its
                        // index to this item and reset its stored progress before chunk updates
                        // are filtered.
                        updateProgress(0,currentDownloadingIndex,false,true,false);
                        URL url = new URL(downloadObjects.get(i).getSourceUrl());
                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPreExecute", "Connect to server for file" + url);

                        connection = (HttpURLConnection) url.openConnection();
                        // Both timeouts are 180 seconds, given in milliseconds; a timeout surfaces
                        // as an IOException caught below.
                        connection.setConnectTimeout(180 * 1000);
                        connection.setReadTimeout(180 * 1000);
                        connection.connect();

                        // Any status other than 200 ends the whole run. The response message
                        // becomes the failure text, which ServiceManager retries or reports.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            Logger.getInstance().write(Logger.LogLevel.Error, "DownloadService", "doInBackground", "Connection Error"+connection.getResponseCode()+connection.getResponseMessage());
                            return connection.getResponseMessage();
                        }

                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Connection Success");

                        if (isCancelled()) {
                            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Download task cancelled while settting connections ");
                            return "Download Cancelled";
                        }

                        // A second immediate update, now with the file-length flag set, is
                        // published once the connection has succeeded and before any bytes arrive.
                        updateProgress(0,currentDownloadingIndex,false,true,true);
                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Process after connection success");
                        // getContentLength returns -1 when the server sends no length, which
                        // selects the byte-count branch below.
                        int fileLength = connection.getContentLength();

                        input = connection.getInputStream();
                        String filePath = downloadObjects.get(i).getDestinationPath();

                        output = new FileOutputStream(filePath);

                        long total = 0;
                        // Bytes are copied in chunks of up to 4096, with one progress update per
                        // chunk read.
                        byte data[] = new byte[4096];
                        int count;

                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Start transferringbytes to local storage ");
                        while ((count = input.read(data)) != -1) {
                            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Check id download cancelled count=" + count);
                            if (isCancelled()) {
                                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Download task cancelled during transferring bytes ");
                                input.close();
                                // The output stream is closed by the finally block.
                                return "Download Cancelled";
                            }
                            total += count;
                            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Check file length total =" + total + "count =" + count);
                            // publishing the progress....
                            if (fileLength > 0) // only if total length is known
                            {
                                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "File Length Known" + fileLength);
                                // Percent of the file received, computed in long arithmetic so
                                // total*100 cannot overflow int; for example, 2048 of 8192 bytes
                                // gives 204800/8192 = 25. ServiceManager forwards only the values
                                // that pass its interval rule.
                                long updatedProgress = (total * 100) / fileLength;
                                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Progress =" + updatedProgress);
                                updateProgress(updatedProgress,currentDownloadingIndex,false,false,true);
                            }
                            else
                            {
                                // With unknown length, the raw byte total is sent instead of a
                                // percentage, and the false flag tells the client how to read it.
                                updateProgress(total,currentDownloadingIndex,false,false,false);
                            }
                            output.write(data, 0, count);
                        }
                        output.close();
                        input.close();
                        connection.disconnect();
                        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "doInBackground", "Downlaod of chapter completed " + currentDownloadingIndex);
                        // downloadCompleted makes ServiceManager mark the item downloaded and send
                        // onChapterDownloadCompleted, using the index from the item's immediate
                        // update.
                        updateProgress(100,currentDownloadingIndex,true,true,true);
                    }
                }

            } catch (IOException e) {
                // The exception message becomes the result, so onPostExecute treats it as a
                // failure and may trigger a retry.
                Logger.getInstance().write(Logger.LogLevel.Error, "DownloadService", "doInBackground", e.getMessage(), e.getStackTrace());
                return e.getMessage();
            } finally {
                // A return in this finally replaces any earlier return value, including Success,
                // with the close error's message.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException closeError) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DownloadService", "doInBackground", closeError.getMessage(), closeError.getStackTrace());
                    return closeError.getMessage();
                }
                Logger.getInstance().write(Logger.LogLevel.Info, "DownloadService", "doInBackground", "Close the connection");
                if (connection != null)
                    connection.disconnect();
            }
            // Reached when the loop finishes, including when every item was already downloaded.
            return "Success";
        }

        /**
         * Packs the values into a ProgressObject and publishes it. AsyncTask delivers it to
         * onProgressUpdate on the main thread, where ServiceManager applies its filtering.
         */
        private void updateProgress(long progress, int currentDownloadingIndex, boolean downloadCompleted, boolean applyImmediately, boolean fileLengthKnown) {

            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "updateProgress", "Details required for progress update");
            ProgressObject progressObject = new ProgressObject();
            progressObject.setProgress(progress);
            progressObject.setCurrentDownloadingIndex(currentDownloadingIndex);
            progressObject.setDownloadCompleted(downloadCompleted);
            progressObject.setApplyImmediately(applyImmediately);
            progressObject.setFileLengthKnown(fileLengthKnown);
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "updateProgress", "Publish progress from Asynctask");
            publishProgress(progressObject);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any other result string, or null when the error had no message, is passed on as the
            // failure message.
            if(DOWNLOAD_SUCCESS.equalsIgnoreCase(result)) {
                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPostExecute", "Success of download");
                ServiceManager.getInstance().updateDownloadStatus(DOWNLOAD_COMPLETE, result);
            } else {
                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onPostExecute", "failure of download");
                ServiceManager.getInstance().updateDownloadStatus(DOWNLOAD_FAIL, result);
            }
        }

        @Override
        protected void onCancelled() {
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onCancelled", "Cancel callback of Asynctask");
            // Stopping first ends foreground mode and leads to onDestroy and the service-stopped
            // callback. The cancel callback is then sent only if cancelDownload asked for it.
            ServiceManager.getInstance().stopService();
            if(showCancelNotification) {
                Logger.getInstance().write(Logger.LogLevel.Info, "Download Service", "OnCancelled", "Cancel with notification");
                ServiceManager.getInstance().updateDownloadStatus(DOWNLOAD_CANCEL, "Download Cancelled");
            }else {
                Logger.getInstance().write(Logger.LogLevel.Info, "Download Service", "OnCancelled", "Cancel without notification");
            }
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(ProgressObject... downloadProgress) {
            super.onProgressUpdate(downloadProgress);
            Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadService", "onProgressUpdate", "Update progress from AsyncTask");
            // Only the first object is read; updateProgress publishes exactly one per call.
            ServiceManager.getInstance().updateProgress(downloadProgress[0]);
        }
    }
}
