/*
 * Builds and posts book notifications. showGeneralNotification posts a plain big-text notification
 * with a title and message on the general channel. processNotification takes a server data map
 * keyed by ImagePath, ID, Message, BookName and AuthorName. When ImagePath is a valid URL it
 * starts BitmapDownloadTask, whose onPostExecute hands the decoded bitmap or null to
 * showNotification; otherwise it calls showNotification directly with no bitmap. showNotification
 * fills a custom expanded layout and falls back to the default app icon when there is no bitmap;
 * both paths open LauncherActivity when tapped.
 */
package com.dortavik.app.Business.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Splash.LauncherActivity;
import com.calbetra.logger.Business.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class BookNotification {
    private static final String TAG = "BookNotification";
    private static final String CHANNEL_ID_GENERAL = "book_summaries_general_channel";
    private static final String CHANNEL_ID_DETAILS = "book_summaries_details_channel";

    public static void showGeneralNotification(Context context, String title, String message) {
        // Channels exist only from API 26; this runs on every call and registers the same channel
        // id again.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel.
            String description = context.getString(R.string.channel_name_general);
            // IMPORTANCE_HIGH lets the notification make sound and appear as a heads-up.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_GENERAL, description, importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_GENERAL);
        Intent notificationIntent = new Intent(context, LauncherActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A unique action per call makes each Intent unequal under Intent.filterEquals, so a new
        // PendingIntent is created instead of an earlier one being reused.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        // FLAG_ONE_SHOT lets the PendingIntent fire only once; the request code comes from
        // getNotificationId, read separately from notificationId below.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, SharedPreferenceManager.getInstance().getNotificationId(context), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        int notificationId = SharedPreferenceManager.getInstance().getNotificationId(context);
        mBuilder.setSmallIcon(R.drawable.book_notification)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(message)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message)
                        .setBigContentTitle(title))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "showGeneralNotification",
                "build push notification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already in use replaces that notification instead of adding another.
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * serverData must be non-null; a null or malformed ImagePath fails URLUtil.isValidUrl and
     * skips the download.
     */
    public static void processNotification(Context context, Map<String, String> serverData) {


        if (URLUtil.isValidUrl(serverData.get("ImagePath"))) {
            // execute() uses AsyncTask's shared serial executor; while the isDownloading
            // preference is set, the task goes to THREAD_POOL_EXECUTOR instead, so it runs in
            // parallel rather than queuing behind other serial tasks.
            if (!SharedPreferenceManager.getInstance().isDownloading(context)) {
                BitmapDownloadTask task = new BitmapDownloadTask(context, serverData);
                task.execute(serverData.get("ImagePath"));
            } else {
                BitmapDownloadTask task = new BitmapDownloadTask(context, serverData);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverData.get("ImagePath"));
            }
        } else {
            // No usable image URL, so the notification is shown at once with the default image.
            showNotification(context, serverData, null);
        }

    }


    /**
     * Posts the detailed book notification on the details channel; bitmap may be null. The
     * RemoteViews is attached to the builder first and filled afterwards, which works because
     * build() at the end reads its current contents.
     */
    private static void showNotification(Context context, Map<String, String> serverData, Bitmap bitmap) {
        Logger.getInstance().write(Logger.LogLevel.Debug, TAG, "showNotification", "Showing book notification");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel.
            String description = context.getString(R.string.channel_name_details);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_DETAILS, description, importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_DETAILS);

        RemoteViews mBookView = new RemoteViews(context.getPackageName(), R.layout.book_notification);

        Intent notificationIntent = new Intent(context, LauncherActivity.class);
        // The book ID and the push notification type travel as extras on the Intent that the tap
        // launches.
        notificationIntent.putExtra("ID", serverData.get("ID"));
        notificationIntent.putExtra("notificationType", GeneralConstants.NOTIFICATION_PUSH);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));
        // Request code is always 0 here; the per-call action still keeps each PendingIntent
        // distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        mBuilder.setSmallIcon(R.drawable.book_notification)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setCustomBigContentView(mBookView)
                .setContentText(serverData.get("Message"))
                .setContentTitle(serverData.get("BookName"))
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // set notification view text and image
        mBookView.setTextViewText(R.id.txtBookNotificationTitle, serverData.get("Message"));
        mBookView.setTextViewText(R.id.txtBookNotificationBookName, serverData.get("BookName"));
        mBookView.setTextViewText(R.id.txtBookNotificationAuthorName, serverData.get("AuthorName"));
        // A failed or skipped download reaches here as null and shows app_icon_default instead.
        if (bitmap != null) { // check if bitmap downloaded
            mBookView.setImageViewBitmap(R.id.nImgNotificationBook, bitmap);
        } else {
            Logger.getInstance().write(Logger.LogLevel.Error, TAG, "showNotification", "Bitmap is not downloaded");
            mBookView.setImageViewResource(R.id.nImgNotificationBook, R.drawable.app_icon_default);
        }
        int notificationId = SharedPreferenceManager.getInstance().getNotificationId(context);
        Logger.getInstance().write(Logger.LogLevel.Info, TAG, "showPaymentNotification", "build blinkBook book push notification");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, mBuilder.build());

    }


    /**
     * Downloads the image at params[0] off the main thread and posts the notification from
     * onPostExecute on the main thread. It holds the Context and server data given at
     * construction.
     */
    static class BitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> {

        private Map<String, String> serverData;
        private Context context;

        public BitmapDownloadTask(Context context, Map<String, String> serverData) {
            this.context = context;
            this.serverData = serverData;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    TAG,
                    "doInBackground",
                    "Starting bitmap download task");
            String urlString = params[0];
            try {
                URL url = new URL(urlString);
                InputStream input = url.openStream();
                // decodeStream returns null for data it cannot decode; that case, like any
                // exception, ends in a null result.
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error,
                        "BitmapDownloadTask",
                        "doInBackground",
                        "Bitmap download failed-" + e.getMessage(),
                        e.getStackTrace());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap downloadedBitmap) {
            // Runs whether or not the download worked, so the notification is shown either way,
            // with a null bitmap on failure.
            showNotification(context, serverData, downloadedBitmap);
        }
    }


}
