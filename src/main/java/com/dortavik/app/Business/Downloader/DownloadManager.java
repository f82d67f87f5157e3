/*
 * Coordinates downloading a purchased book's chapters. It reconciles the server's chapter list
 * with the local database, hands the pending chapters to a background download service, and turns
 * that service's callbacks into notifications, database updates and broadcasts. A single shared
 * instance holds the current book, context, notification intent and progress counters.
 * downloadChapters(Context, PurchasedBookObject) must run first, since makeRequestForUpdate and
 * the callbacks read those fields. Every terminal path ends in resetFields: no work needed,
 * completion, failure, cancellation, service stop or task removal.
 */
package com.dortavik.app.Business.Downloader;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.FileHandler;
import com.dortavik.app.Business.Notifications.DownloadNotification;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Splash.LauncherActivity;
import com.dortavik.app.Model.Constants.APIConstants;
import com.calbetra.logger.Business.Logger;
import com.seltalor.downloader.Business.DownloadCallback;
import com.seltalor.downloader.Business.ServiceManager;
import com.seltalor.downloader.Model.DownloadObject;

import java.io.File;
import java.util.ArrayList;

public class
DownloadManager implements DownloadCallback {
    /**
     * Lazily created by getInstance; the private constructor leaves no other way to build one.
     */
    private static DownloadManager downloadManager = null;
    /**
     * Book being processed; it is null between downloads, and the callbacks check for that before
     * touching notifications or broadcasts.
     */
    private PurchasedBookObject purchasedBook = null;
    /**
     * Count of chapters handed to the service, used as the denominator in notification text such
     * as 2/5.
     */
    private int numberOfItemsForDownload = 0;
    private Context context;
    /**
     * Opens LauncherActivity from the download notification; it is rebuilt on each
     * downloadChapters call and kept across resets.
     */
    private Intent notificationIntent;
    /**
     * -1 means no chapter has been reported yet; onProgressUpdate stores the service's index here.
     */
    private int currentDownloadingIndex = -1;
    private long currentProgress = 0;

    private DownloadManager() {
    }

    public static DownloadManager getInstance() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        return downloadManager;
    }

    /**
     * Clears the per-book state but keeps context and notificationIntent, so a callback arriving
     * after a reset can still use them.
     */
    private void resetFields() {
        purchasedBook = null;
        numberOfItemsForDownload = 0;
        currentDownloadingIndex = -1;
        currentProgress = 0;
    }

    public PurchasedBookObject getPurchasedBook() {
        return purchasedBook;
    }

    /**
     * Returns -1 when no book is being processed, so callers can compare against a server id
     * without a null check.
     */
    public long getDownloadingBookId() {
        if (purchasedBook == null) {
            return -1;
        }
        return purchasedBook.getServerId();
    }

    public int getNumberOfItemsForDownload() {
        return numberOfItemsForDownload;
    }

    /**
     * Entry point: stores the context and book that every later step reads, clears earlier
     * download notifications and prepares the notification click intent before reconciliation
     * starts. Does nothing when BuildConfig.IS_READ is true.
     */
    public void downloadChapters(Context context, PurchasedBookObject purchasedBook) {
        if (BuildConfig.IS_READ) {
            return;
        }
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadManager", "downloadChapters", "Intialize values for download");

        this.context = context;
        this.purchasedBook = purchasedBook;
        numberOfItemsForDownload = 0;

        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadManager", "downloadChapters", "Remove Previous download notification");
        DownloadNotification.removeDownloadNotifications(context);
        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadManager", "downloadChapters", "Configure intent for notification click");
        notificationIntent = new Intent(context, LauncherActivity.class);
        notificationIntent.putExtra("notificationType", GeneralConstants.NOTIFICATION_DOWNLOAD);
        // CLEAR_TOP with SINGLE_TOP makes a tap return to an existing LauncherActivity instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        downloadChapters();
    }

    private void downloadChapters() {

        // Marks the book as downloading before any request goes out. For books that are not public
        // a key request is issued, but directory creation and reconciliation run straight after it
        // without waiting in this method for the key.
        purchasedBook.setDownloadInProgress(true);
        if (!purchasedBook.isPublic()) {
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "get Decryption key for commercial books");
            getDecryptionKey();
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "Create Directory for books");
        FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context, purchasedBook.getServerId()));
        makeRequestForUpdate();
    }

    private void getDecryptionKey() {
        // The book is captured in a final local, so the key lands on the requested book even if
        // purchasedBook has been reset or replaced when the response arrives.
        final PurchasedBookObject book = purchasedBook;
        Response.Listener<String> stringListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadManager", "downloadChapters", "Save Response for decryption key"
                );
                // Drops the first and last character of the body; for example, a body of k1
                // wrapped in double quotes becomes k1.
                String responseSubstring = response.substring(1, response.length() - 1);
                book.setDecryptionKey(responseSubstring);
                PurchasedBooksDataManager.getInstance().updateBookDecryptionKey(context, book.getServerId(), responseSubstring);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (volleyError.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DownloadManager", "getDecryptionKey", "Api Error Response" + volleyError.getMessage(), null);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "DownloadManager", "getDecryptionKey", "Api Error ResponseUnknown Error", null);
                }
                // Failures are only logged and passed to VolleyErrorHandler; no retry is made
                // here, and the book keeps whatever key it had.
                VolleyErrorHandler.getVolleyErrorType(volleyError, context);
                volleyError.printStackTrace();
            }
        };

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "getDecryptionKey", "Getting decryption key");
        VolleyGet.getInstance().makeStringRequestAuthorized(Request.Method.GET, APIConstants.GET_ENCRYPTION_KEY + purchasedBook.getServerId(), stringListener, errorListener);
    }


    /**
     * Reconciles the book's chapter list with the database and then starts the download. A chapter
     * missing locally is inserted. One that is downloaded, with a stored version at least the
     * server version, is kept and its local path copied onto the server object. Anything else,
     * such as stored version 2 against server version 3 or a row not yet downloaded, is deleted
     * and reinserted so it downloads again. Rows for chapters the server no longer lists are
     * deleted too.
     */
    public void makeRequestForUpdate() {

        ArrayList<ChapterObject> chaptersForInsertion = new ArrayList<>();
        ArrayList<ChapterObject> chaptersForDeletion = new ArrayList<>();

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "Loop to decide chapters for delete and insert");
        for (int i = 0; i < purchasedBook.getChapterList().size(); i++) {
            ChapterObject chapter = purchasedBook.getChapterList().get(i);

            if (!ChaptersDataManager.getInstance().checkIfChapterExists(context, chapter.getServerId())) {
                chaptersForInsertion.add(chapter);
            } else {
                int version = ChaptersDataManager.getInstance().getVersionForChapter(context, chapter.getServerId());
                boolean isDownloaded = ChaptersDataManager.getInstance().checkIfChapterDownloaded(context, chapter.getServerId());
                if (isDownloaded && version >= chapter.getVersion()) {
                    chapter.setDownloaded(true);
                    String filePath = ChaptersDataManager.getInstance().getLocalUrlForChapter(context, chapter.getServerId());
                    chapter.setLocalUrl(filePath);
                    ChaptersDataManager.getInstance().updateChapterDetails(context, chapter);
                } else {
                    chaptersForDeletion.add(chapter);
                    chaptersForInsertion.add(chapter);
                }
            }
        }
        chaptersForDeletion.addAll(getUnusableChapters(context, purchasedBook));
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "makeRequestForUpdate", "Removing unusable chapters from database");
        // Deletion runs before insertion, because a chapter queued in both lists would otherwise
        // lose its new row to the delete by server id.
        for (ChapterObject chapter : chaptersForDeletion) {
            FileHandler.getInstance().deleteFile(chapter.getLocalUrl());
            ChaptersDataManager.getInstance().deleteChapterByServerId(context, chapter.getServerId());
        }

        for (ChapterObject chapter : chaptersForInsertion) {
            ChaptersDataManager.getInstance().insertChapterDetails(context, chapter);
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "makeRequestsForDownload", "Started chapters downloading");
        // The download list is read back from the database after reconciliation, so
        // getChaptersForDownload decides which rows count as pending.
        ArrayList<ChapterObject> chaptersToDownload = ChaptersDataManager.getInstance().getChaptersForDownload(context, purchasedBook.getServerId());
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "Intialize values for download");
        ArrayList<DownloadObject> downloadList = new ArrayList<>();
        for (ChapterObject chapter : chaptersToDownload) {
            // Chapter 42 of book 7 is fetched from GET_DOWNLOAD_LINK followed by 42 and saved as
            // getBookPath(context, 7) plus a separator plus 42.mp3.
            DownloadObject downloadObject = new DownloadObject(chapter.getServerId(), APIConstants.GET_DOWNLOAD_LINK + chapter.getServerId(), AppConfig.getBookPath(context, chapter.getBookServerId()) + File.separator + chapter.getServerId() + ".mp3");
            downloadList.add(downloadObject);
        }

        // Set before the service starts, so the first progress notification already has its
        // denominator.
        numberOfItemsForDownload = chaptersToDownload.size();
        if (chaptersToDownload.size() > 0) {
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "Call Service for downlaod");
            PurchasedBooksDataManager.getInstance().updateDownloadAndUpdateFlags(context, purchasedBook.getServerId());
            Notification notification = DownloadNotification.getNotification(context, purchasedBook.getBookName(), context.getString(R.string.download_init), notificationIntent);
            // From here the service drives the flow through the callbacks below, with this
            // instance passed as the callback; the fields stay set until a terminal callback
            // resets them.
            ServiceManager.getInstance().startDownload(context, purchasedBook.getServerId(), downloadList, 3, false, this, 5, GeneralConstants.NOTIFICATION_DOWNLOAD_ID, notification);
        } else {
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "downloadChapters", "Update status of book for change where no download required");
            // With nothing to download, the book version is recorded at once and a DOWNLOAD
            // broadcast is sent with the book's server id as its request id. The flag and state
            // are then cleared.
            PurchasedBooksDataManager.getInstance().updateBookVersion(context, purchasedBook.getServerId(), purchasedBook.getServerVersion());
            SharedPreferenceManager.getInstance().setDownloading(context, false);
            sendDownloadBroadcast(purchasedBook.getServerId());

            resetFields();
        }
    }

    /**
     * Returns the stored chapters of this book that are missing from the server's list. Ids are
     * joined with commas, so chapters 4, 9 and 12 give 4,9,12 once the trailing comma is cut. An
     * empty list leaves an empty string, and then every stored chapter of the book counts as
     * unusable.
     */
    private static ArrayList<ChapterObject> getUnusableChapters(Context context, PurchasedBookObject currentBook) {
        ArrayList<ChapterObject> unusableChapterList;

        String chapterIds = "";
        for (ChapterObject chapterObject : currentBook.getChapterList()) {
            chapterIds += chapterObject.getServerId() + ",";
        }
        if (!chapterIds.equals("")) {
            chapterIds = chapterIds.substring(0, chapterIds.length() - 1);
            unusableChapterList = ChaptersDataManager.getInstance().getUnusableChapters(context, chapterIds, currentBook.getServerId());
        } else {
            unusableChapterList = ChaptersDataManager.getInstance().getChaptersByBook(context, currentBook.getServerId());
        }

        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "removeUnusableChapters", "Removing unusable chapters");

        return unusableChapterList;
    }

    @Override
    public void OnDownloadStarted(long taskId) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "OnDownloadStarted", "Callback for download start");
        DownloadNotification.removeDownloadNotifications(context);
        SharedPreferenceManager.getInstance().setDownloading(context, true);
        if (purchasedBook != null) {
            DownloadNotification.showNotification(context, purchasedBook.getBookName(), context.getString(R.string.download_init), notificationIntent);
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "OnDownloadStarted", "send broadcast for download start");

            Intent intent = new Intent();
            intent.setAction("com.dortavik.app.DOWNLOAD_START");
            context.sendBroadcast(intent);
        } else {
            SharedPreferenceManager.getInstance().setDownloading(context, false);
        }
    }

    @Override
    public void onDownloadCancelled(long taskId) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadCancelled", "Callback for download cancellation");
        SharedPreferenceManager.getInstance().setDownloading(context, false);

        if (purchasedBook != null) {
            DownloadNotification.completeDownload(context, purchasedBook.getBookName(), context.getString(R.string.download_cancel), notificationIntent);
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadCancelled", "Send broadcast for download cancellation");
            Intent intent = new Intent();
            intent.setAction("com.dortavik.app.DOWNLOAD");
            intent.putExtra("isForUpdate", purchasedBook.isUpdated());
            intent.putExtra("bookServerId", purchasedBook.getServerId());
            intent.putExtra("requestId", -1);
            context.sendBroadcast(intent);
        }

        resetFields();
    }

    @Override
    public void onDownloadFailed(long taskId, String errorMessage) {
        Logger.getInstance().write(Logger.LogLevel.Error, "Download Manager", "onDownloadFailed", errorMessage);
        SharedPreferenceManager.getInstance().setDownloading(context, false);
        if (purchasedBook != null) {
            DownloadNotification.completeDownload(context, purchasedBook.getBookName(), context.getString(R.string.download_fail), notificationIntent);
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadFailed", "Send broadcast for download failure");
            Intent intent = new Intent();
            intent.setAction("com.dortavik.app.DOWNLOAD");
            intent.putExtra("isForUpdate", purchasedBook.isUpdated());
            intent.putExtra("bookServerId", purchasedBook.getServerId());
            intent.putExtra("requestId", -1);
            context.sendBroadcast(intent);
        }

        resetFields();
    }

    @Override
    public void onDownloadCompleted(long taskId) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadCompleted", "callback for download completion");
        SharedPreferenceManager.getInstance().setDownloading(context, false);
        if (purchasedBook != null) {
            DownloadNotification.completeDownload(context, purchasedBook.getBookName(), context.getString(R.string.download_complete), notificationIntent);
            PurchasedBooksDataManager.getInstance().updateBookVersion(context, purchasedBook.getServerId(), purchasedBook.getServerVersion());
            Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onDownloadCompleted", "Send broadcast for download completion");
            sendDownloadBroadcast(taskId);
        }

        resetFields();
    }

    /**
     * Reads purchasedBook, so it must run before resetFields while the book is still set; both
     * callers meet that.
     */
    private void sendDownloadBroadcast(long taskId) {
        Intent intent = new Intent();
        intent.setAction("com.dortavik.app.DOWNLOAD");
        intent.putExtra("isForUpdate", purchasedBook.isUpdated());
        intent.putExtra("bookServerId", purchasedBook.getServerId());
        intent.putExtra("requestId", taskId);
        context.sendBroadcast(intent);
    }


    @Override
    public void onProgressUpdate(long taskId, long total, int index, boolean isForDownload) {

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onProgressUpdate", "index=" + index + ", progress" + total);
        // Raises the downloading flag on every report, so it stays true while progress keeps
        // arriving.
        SharedPreferenceManager.getInstance().setDownloading(context, true);
        // Stored even when the book is null, so the getters always reflect the latest report.
        currentProgress = total;
        currentDownloadingIndex = index;
        if (purchasedBook != null) {
            int currentPosition = index + 1;
            if (currentPosition == 0) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onProgressUpdate", "Initialization state of download");

                DownloadNotification.showNotification(context, purchasedBook.getBookName(), context.getString(R.string.download_init), notificationIntent);
                sendProgressBroadCast();
            } else if (total == 0) {
                Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onProgressUpdate", "Processing chapter" + String.valueOf(currentPosition));

                DownloadNotification.showNotification(context, purchasedBook.getBookName(), context.getString(R.string.processing_chapter) + " " + currentPosition + "/" + numberOfItemsForDownload, notificationIntent);
                sendProgressBroadCast();
            } else {
                Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onProgressUpdate", "Loading chapter" + String.valueOf(currentPosition));
                DownloadNotification.setProgress(context, purchasedBook.getBookName(), (int) total, context.getString(R.string.download_chapter) + " " + currentPosition + "/" + numberOfItemsForDownload + " - " + total + "%", notificationIntent);
                sendProgressBroadCast();
            }
        }
    }

    private void sendProgressBroadCast() {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onChapterDownloadCompleted", "Send broadcast for download progress");
        Intent intent = new Intent();
        intent.setAction("com.dortavik.app.DOWNLOAD_PROGRESS");
        context.sendBroadcast(intent);
    }

    @Override
    public void onChapterDownloadCompleted(long taskId, long chapterId, String filePath) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onChapterDownloadCompleted", "Completed chapter with id" + chapterId);
        ChaptersDataManager.getInstance().updateChapterDownloadStatus(context, chapterId, filePath, true);

    }

    @Override
    public void onServiceStopped() {
        resetFields();
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onServiceStopped", "Download Service stopped");

    }

    @Override
    public void onTaskRemoved() {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onTaskRemoved", "handle condition for app kill");
        DownloadNotification.removeDownloadNotifications(context);
        resetFields();
    }

    @Override
    public void onRetry(int retryCount) {
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadManager", "onRetry", "Retry = " + retryCount);

    }

    /**
     * This method clears no state itself; onDownloadCancelled does that.
     */
    public void cancelDownload() {
        ServiceManager.getInstance().cancelDownload();
    }

    public void setNumberOfItemsForDownload(int numberOfItemsForDownload) {
        this.numberOfItemsForDownload = numberOfItemsForDownload;
    }

    public int getCurrentDownloadingIndex() {
        return currentDownloadingIndex;
    }

    public void setCurrentDownloadingIndex(int currentDownloadingIndex) {
        this.currentDownloadingIndex = currentDownloadingIndex;
    }

    public long getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }
}
