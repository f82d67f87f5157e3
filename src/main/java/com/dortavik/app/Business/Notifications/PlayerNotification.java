/*
 * Builds the player notification for the book MediaPlaybackServiceManager reports as current. It
 * uses a custom expanded layout with the book name, the current chapter's name, a cover image and
 * one play/pause button that fires a com.dortavik.app.AUDIO_CONTROL broadcast carrying a control
 * code. Tapping the notification opens PlayerActivity with the book attached.
 * updateNotificationLayout only returns the Notification and leaves posting to the caller, and
 * removePlayerNotifications cancels GeneralConstants.NOTIFICATION_PLAYER_ID, so the caller must
 * post under that id for removal to work.
 */
package com.dortavik.app.Business.Notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dortavik.app.Business.ImageHandling.ImageModifier;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.R;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.FileNotFoundException;

/*
    This class manages all player notifications tasks
 */
public class PlayerNotification {

    /**
     * The same id names the channel created on Android O and later and the channel given to the
     * builder, so the two must stay equal or the notification would target a channel that does not
     * exist.
     */
    private static final String CHANNEL_ID_PLAYER = "summaries_player_channel";


    /**
     * Intent matching ignores extras, so the play and pause intents count as one PendingIntent.
     * Request code 0 with FLAG_CANCEL_CURRENT cancels the earlier one and issues a new one,
     * leaving only the button's latest action live.
     */
    private static PendingIntent getPendingIntent(Context context, int action) {
        Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "PendingIntent", "Getting pending intent");
        Intent intent = new Intent();
        intent.setAction("com.dortavik.app.AUDIO_CONTROL");
        intent.putExtra("action", action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static Notification updateNotificationLayout(Context context, Boolean isPlaying) {
        Notification notification = null;
        PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
        // When the current book has no name or no chapters, the method returns null before any
        // channel or layout work, so callers must check for null before posting.
        if ((book.getBookName().equalsIgnoreCase("")) || (book.getChapterList().isEmpty())) {
            return null;
        } else {
            Logger.getInstance().write(Logger.LogLevel.Debug, "PlayerNotification", "showNotification", "Showing ABB player notification");

            // Creating a channel whose id already exists adds no second channel, so running this
            // on every update leaves a single channel. Sound and vibration are turned off, so high
            // importance does not make each update noisy.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.channel_name_player);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_PLAYER, name, importance);
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                mChannel.setShowBadge(false);
                mChannel.setSound(null, null);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_PLAYER);
            // Later notifications posted under the same id replace this one silently instead of
            // alerting again.
            builder.setOnlyAlertOnce(true);

            Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "updateNotificationLayout", "Updating player notification");
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier open intent, so its
            // extras carry the book that was current at the latest update.
            PendingIntent openIntent = PendingIntent.getActivity(context, 0, configMainPendingIntent(context, book), PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentTitle(book.getBookName()).setSmallIcon(R.drawable.player_notification).setContentIntent(openIntent);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.player_notification);
            remoteViews.setTextViewText(R.id.txtNotificationBookName, book.getBookName());
            // getCurrentChapter is cast to int and used as a list index, so it must lie within the
            // chapter list or get throws IndexOutOfBoundsException. The chapter name goes into the
            // view whose id is the author-name field.
            remoteViews.setTextViewText(R.id.txtNotificationAuthorName, book.getChapterList().get((int) book.getCurrentChapter()).getChapterName());

            // The play button sends control action 3 while playing and 2 while stopped
            if (isPlaying) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "updateNotificationLayout", "Pausing audio");
                remoteViews.setImageViewResource(R.id.imgBtnPlay, R.drawable.notification_pause);
                remoteViews.setOnClickPendingIntent(R.id.imgBtnPlay, getPendingIntent(context, GeneralConstants.NOTIFICATION_ACTION_PAUSE));
                // While playing, the notification is ongoing and cannot be swiped away; while
                // paused it can be dismissed.
                builder.setOngoing(true);
            } else {
                Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "updateNotificationLayout", "Playing audio");
                remoteViews.setImageViewResource(R.id.imgBtnPlay, R.drawable.notification_play);
                remoteViews.setOnClickPendingIntent(R.id.imgBtnPlay, getPendingIntent(context, GeneralConstants.NOTIFICATION_ACTION_PLAY));
                builder.setOngoing(false);
            }

            // The cover comes from the book's local file path. An existing file is decoded and
            // downscaled by ImageModifier, while a missing file or a FileNotFoundException during
            // decoding falls back to the default app icon.
            File coverFile = new File(book.getLocalImageUrl());
            if (coverFile.exists()) {
                try {
                    Bitmap coverBitmap = ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + coverFile.getAbsolutePath()), 200);
                    remoteViews.setImageViewBitmap(R.id.imgNotificationCover, coverBitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "PlayerNotification", "updateNotificationLayout", e.getMessage(), e.getStackTrace());
                    remoteViews.setImageViewResource(R.id.imgNotificationCover, R.drawable.app_icon_default);
                }
            } else {
                remoteViews.setImageViewResource(R.id.imgNotificationCover, R.drawable.app_icon_default);
            }

            // Priority only governs before Android O; from O on, the channel's high importance
            // decides how the notification is shown.
            builder.setPriority(Notification.PRIORITY_MAX);
            // The custom layout is used only as the expanded view; the collapsed view comes from
            // the content title and small icon.
            builder.setCustomBigContentView(remoteViews);

            notification = builder.build();
        }
        return notification;
    }


    public static void removePlayerNotifications(Context context) {
        Logger.getInstance().write(Logger.LogLevel.Info, "PlayerNotification", "removePlayerNotifications", "Removing player notification");
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(GeneralConstants.NOTIFICATION_PLAYER_ID);
    }


    /**
     * If PlayerActivity is already in the task, CLEAR_TOP closes the activities above it and
     * SINGLE_TOP hands this intent to that instance through onNewIntent instead of recreating it.
     */
    private static Intent configMainPendingIntent(Context context, PurchasedBookObject book) {
        Intent openIntent = new Intent(context, PlayerActivity.class);
        openIntent.putExtra("reset", false);
        openIntent.putExtra("book", book);
        openIntent.putExtra("notificationType", GeneralConstants.NOTIFICATION_PLAYER);
        openIntent.putExtra("fromNotification", true);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return openIntent;
    }

}
