/*
 * Builds the single download notification through its stages. All stages share the
 * download_notification layout, one silent channel and the id NOTIFICATION_DOWNLOAD_ID, so each
 * posted stage replaces the previous one. getNotification returns the indeterminate-progress form
 * without posting it, showNotification posts that same form, and setProgress posts a determinate
 * bar out of 100. completeDownload posts a dismissible final state with the progress bar and
 * cancel button hidden, and removeDownloadNotifications cancels it. Every builder path runs
 * createChannel first, and during progress the cancel button broadcasts to
 * CancelDownloadBroadcastReceiver.
 */
package com.dortavik.app.Business.Notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dortavik.app.Business.Receiver.CancelDownloadBroadcastReceiver;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.R;
import com.calbetra.logger.Business.Logger;

public class DownloadNotification {


    private static final String CHANNEL_ID = "summaries_download_channel";

    /**
     * Same notification as showNotification, returned to the caller to post or use instead of
     * being posted here, so the caller picks the id.
     */
    public static Notification getNotification(Context context,
                                               String title,
                                               String message,
                                               Intent notificationIntent) {

        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadNotification", "showNotification",
                "Showing download notification");
        // A fresh RemoteViews per call; every stage rebuilds the whole view rather than updating
        // an earlier one.
        RemoteViews downloadView = new RemoteViews(context.getPackageName(),
                R.layout.download_notification);
        NotificationManager mgr = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The channel must exist before notifying on API 26 and up, so every builder path calls
        // this first.
        createChannel(context, mgr);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);


        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 0 and an equal
        // intent, so the tap target always carries the extras of the current notificationIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder = mBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download_notification)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(downloadView);

        // Ongoing keeps the user from swiping the notification away while the download runs.
        mBuilder.setOngoing(true);

        // Repeated posts under the same id, such as frequent progress updates, alert only the
        // first time.
        mBuilder.setOnlyAlertOnce(true);

        // Title and message go both into the collapsed content and into the custom expanded
        // layout.
        downloadView.setTextViewText(R.id.txtDownloadNotificationBookName, title);
        downloadView.setTextViewText(R.id.txtDownloadNotificationStatus, message);
        downloadView.setViewVisibility(R.id.progressDownloadNotification, View.VISIBLE);

        downloadView.setViewVisibility(R.id.btnDownloadNotificationCancel, View.VISIBLE);

        // Max 0 with indeterminate true shows a busy bar with no percentage.
        downloadView.setProgressBar(R.id.progressDownloadNotification,
                0, 0, true);

        // The broadcast Intent has no extras, so FLAG_UPDATE_CURRENT reuses one PendingIntent with
        // request code 0 across all stages.
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CancelDownloadBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        downloadView.setOnClickPendingIntent(R.id.btnDownloadNotificationCancel, cancelIntent);


        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadNotification", "showNotification",
                "build download notification");
        return mBuilder.build();
    }


    /**
     * Posts the initial indeterminate-progress state; the body matches getNotification apart from
     * the final notify.
     */
    public static void showNotification(Context context,
                                        String title,
                                        String message,
                                        Intent notificationIntent) {

        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadNotification", "showNotification",
                "Showing download notification");
        RemoteViews downloadView = new RemoteViews(context.getPackageName(),
                R.layout.download_notification);
        NotificationManager mgr = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        createChannel(context, mgr);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);


        // Shares request code 0 with the other stages, so the tap target follows whichever stage
        // posted last.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder = mBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download_notification)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(downloadView);

        mBuilder.setOngoing(true);

        mBuilder.setOnlyAlertOnce(true);

        downloadView.setTextViewText(R.id.txtDownloadNotificationBookName, title);
        downloadView.setTextViewText(R.id.txtDownloadNotificationStatus, message);
        downloadView.setViewVisibility(R.id.progressDownloadNotification, View.VISIBLE);

        downloadView.setViewVisibility(R.id.btnDownloadNotificationCancel, View.VISIBLE);

        downloadView.setProgressBar(R.id.progressDownloadNotification,
                0, 0, true);

        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CancelDownloadBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        downloadView.setOnClickPendingIntent(R.id.btnDownloadNotificationCancel, cancelIntent);


        Logger.getInstance().write(Logger.LogLevel.Debug, "DownloadNotification", "showNotification",
                "build download notification");

        mgr.notify(GeneralConstants.NOTIFICATION_DOWNLOAD_ID, mBuilder.build());
    }

    /**
     * Posts a determinate progress stage; for example, percentage 45 fills 45 of 100 units, while
     * the status text shows message, not the number.
     */
    public static void setProgress(Context context,
                                   String title,
                                   int percentage,
                                   String message,
                                   Intent notificationIntent) {

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification", "setProgress",
                "Show download progress notification");
        // This stage also starts from a new layout, so title, status and visibility are set again
        // on each call.
        RemoteViews downloadView = new RemoteViews(context.getPackageName(),
                R.layout.download_notification);
        NotificationManager mgr = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        createChannel(context, mgr);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);


        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder = mBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download_notification)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(downloadView);

        mBuilder.setOngoing(true);

        mBuilder.setOnlyAlertOnce(true);

        downloadView.setTextViewText(R.id.txtDownloadNotificationBookName, title);
        downloadView.setTextViewText(R.id.txtDownloadNotificationStatus, message);


        downloadView.setViewVisibility(R.id.progressDownloadNotification, View.VISIBLE);
        downloadView.setViewVisibility(R.id.btnDownloadNotificationCancel, View.VISIBLE);
        // Max 100 means percentage is read as a value in 0..100; indeterminate false turns off the
        // busy animation from the earlier stage.
        downloadView.setProgressBar(R.id.progressDownloadNotification,
                100, percentage, false);


        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CancelDownloadBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        downloadView.setOnClickPendingIntent(R.id.btnDownloadNotificationCancel, cancelIntent);


        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification", "setProgress",
                "build download progress notification");
        // Each percentage update is posted again under the same id; setOnlyAlertOnce keeps these
        // updates quiet.
        mgr.notify(GeneralConstants.NOTIFICATION_DOWNLOAD_ID, mBuilder.build());


    }

    /**
     * One call serves both completion and failure, told apart only by the title and message passed
     * in.
     */
    public static void completeDownload(Context context,
                                        String title,
                                        String message,
                                        Intent notificationIntent) {

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification", "completeDownload",
                "Show download completion/failure dialog");
        RemoteViews downloadView = new RemoteViews(context.getPackageName(),
                R.layout.download_notification);
        NotificationManager mgr = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        createChannel(context, mgr);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);


        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Unlike the earlier stages, this one also sets the accent color.
        mBuilder = mBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.download_notification)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(downloadView)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // No longer ongoing, so the user can swipe it away; setAutoCancel is not set, so tapping
        // leaves it in place.
        mBuilder.setOngoing(false);

        mBuilder.setOnlyAlertOnce(true);

        downloadView.setTextViewText(R.id.txtDownloadNotificationBookName, title);
        downloadView.setTextViewText(R.id.txtDownloadNotificationStatus, message);

        // The bar and cancel button are hidden because the download is over, and no cancel
        // broadcast is attached in this stage.
        downloadView.setViewVisibility(R.id.progressDownloadNotification, View.GONE);
        downloadView.setViewVisibility(R.id.btnDownloadNotificationCancel, View.GONE);


        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification", "completeDownload",
                "build download completion/failure dialog");
        mgr.notify(GeneralConstants.NOTIFICATION_DOWNLOAD_ID, mBuilder.build());

    }


    /**
     * Cancel the previously shown download notification.
     *
     * @param context
     */
    public static void removeDownloadNotifications(Context context) {

        // Cancels by the shared id, removing whichever stage was posted last; nothing happens if
        // none is showing.
        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification",
                "removeDownloadNotifications",
                "Removing download notification");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GeneralConstants.NOTIFICATION_DOWNLOAD_ID);
    }

    /**
     * Creates the channel only when it does not exist yet, so an existing channel is reused
     * unchanged.
     */
    private static void createChannel(Context context, NotificationManager mgr) {

        Logger.getInstance().write(Logger.LogLevel.Info, "DownloadNotification",
                "createChannel",
                "Creating channel for notification");
        // Below API 26 the builder ignores the channel id, so no setup is needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) { // channel does not exists.

                NotificationChannel notificationChannel =
                        new NotificationChannel(CHANNEL_ID,
                                context.getString(R.string.channel_name_download),
                                NotificationManager.IMPORTANCE_HIGH);
                // Lights, vibration and sound are off so frequent progress updates stay silent
                // even at IMPORTANCE_HIGH.
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null,null);
                mgr.createNotificationChannel(notificationChannel);

            }

        }
    }


}
