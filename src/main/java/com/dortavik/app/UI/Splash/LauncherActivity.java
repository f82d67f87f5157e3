/*
 * Splash screen that decides which screen the app opens on. onCreate either hands off to
 * DBUpdateActivity or calls init. init waits SPLASH_TIME_OUT and then either runs doLauncherTasks
 * at once or asks the playback service to prepare the saved current book; in that case
 * doLauncherTasks runs when an AUDIO_PREPARED or AUDIO_ERROR broadcast reaches the receivers
 * registered in onStart and removed in onStop. doLauncherTasks posts device details, clears
 * download state when nothing is downloading, then routes on the "notificationType" extra. The
 * targets are MyBooks, the Player, a book detail screen fetched from the server, or Dashboard or
 * MyBooks depending on connectivity.
 */
package com.dortavik.app.UI.Splash;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.ApplicationController;
import com.dortavik.app.Business.Downloader.DownloadManager;
import com.dortavik.app.Business.Downloader.ImageDownloadCallback;
import com.dortavik.app.Business.GoogleAds.InterstitialAdManager;
import com.dortavik.app.Business.Notifications.DownloadNotification;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Business.Service.NotificationInstanceID;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.LanguageObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.Utils.DateUtils;
import com.dortavik.app.Utils.DeviceUtils;
import com.dortavik.app.Utils.ToastUtils;
import com.dortavik.app.Model.Constants.APIConstants;
import com.calbetra.logger.Business.Logger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity implements ImageDownloadCallback {

    /**
     * Holds this activity itself. It is set first in onCreate because the ads, preferences,
     * receivers and request callbacks all take it.
     */
    private Context context;
    /**
     * Dialog shown while the push-notification book is fetched; it is hidden on request error and
     * in onStop.
     */
    private ProgressDialog progressNotify;
    private ProgressBar progressBook;
    /**
     * Created in onStart and set back to null by unregisterBroadcast, so each registration is
     * unregistered at most once.
     */
    private BroadcastReceiver preparedReceiver, errorReceiver;
    /**
     * Current book read in the delayed runnable and passed to the playback service when it has
     * chapters.
     */
    private PurchasedBookObject bookObject;
    private static boolean isActive;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);
        context = this;
        NotificationInstanceID.getInstance().getToken(this);
        progressBook = new ProgressBar(context);
        progressNotify = new ProgressDialog(context);
        ImageView imgAppLogo = findViewById(R.id.imgAppLogo);
        if (BuildConfig.IS_CATEGORY)
            imgAppLogo.setImageResource(R.drawable.app_icon_default);

        // The interstitial is prepared only for free or category builds, and only when none is
        // loaded yet, so a second launch does not start another load.
        if ((BuildConfig.IS_FREE || BuildConfig.IS_CATEGORY) && !InterstitialAdManager.getInstance().isAdLoaded())
            InterstitialAdManager.getInstance().initInterstitialAd(context);


        // On the DB4 first run, stored books with chapters send the user to DBUpdateActivity and
        // leave the flag set here. With no such books, the flag is cleared so later launches skip
        // this check.
        if (SharedPreferenceManager.getInstance().isDB4FirstRun(context)) {
            int count = PurchasedBooksDataManager.getInstance().getAllBooksWithChapter(context).size();
            if (count > 0) {
                Intent i = new Intent(context, DBUpdateActivity.class);
                startActivity(i);
                // The dialog count is reset only when it lies above LIKE_DIALOG_COUNT and at most
                // 10; a count of 11 or more is left as it is.
                if (SharedPreferenceManager.getInstance().getDialogCount(context) > GeneralConstants.LIKE_DIALOG_COUNT && SharedPreferenceManager.getInstance().getDialogCount(context) <= 10)
                    SharedPreferenceManager.getInstance().resetDialogCount(context);
                // Returning here skips incrementDialogCount and init, so this launch neither
                // counts nor routes.
                finish();
                return;
            } else {
                SharedPreferenceManager.getInstance().setDB4FirstRun(context, false);
            }
        }
        // Counted once per launch that gets past the database check.
        SharedPreferenceManager.getInstance().incrementDialogCount(context);
        init();
    }

    private void init() {

        // The service is started only when the manager holds no instance. The runnable checks the
        // manager again after the delay.
        if (MediaPlaybackServiceManager.getInstance().getService() == null)
            startService(new Intent(context, MediaPlaybackService.class));

        // The Handler is made on the main thread in onCreate, so the runnable also runs on the
        // main thread, SPLASH_TIME_OUT milliseconds later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // When audio is already playing, routing goes ahead at once; the book is
                    // loaded but not handed to the service again.
                    if (MediaPlaybackServiceManager.getInstance().getService() != null && MediaPlaybackServiceManager.getInstance().getService().isPlaying()) {
                        bookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, SharedPreferenceManager.getInstance().getCurrentBook(context));
                        doLauncherTasks();
                    } else {
                        bookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, SharedPreferenceManager.getInstance().getCurrentBook(context));
                        // With no saved book, or a book with no chapters, there is nothing to
                        // prepare, so routing happens now.
                        if (bookObject == null || bookObject.getChapterList() == null || bookObject.getChapterList().size() == 0) {
                            doLauncherTasks();
                        } else {
                            // Launcher tasks continue once the audio prepared/error broadcast arrives
                            MediaPlaybackServiceManager.getInstance().setCurrentBook(context, bookObject);
                            // onStart has run long before this delayed code, so the receivers are
                            // in place. If the activity stops before the broadcast arrives, onStop
                            // has removed them and no routing follows from them.
                            MediaPlaybackServiceManager.getInstance().setupCurrentChapter(context);
                        }
                    }
                } catch (Exception ex) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "run", "error Response" + ex.getMessage(), ex.getStackTrace());
                    // Any failure while loading or preparing the book still moves the launch on to
                    // routing.
                    doLauncherTasks();
                }
            }
        }, GeneralConstants.SPLASH_TIME_OUT);

    }

    private void doLauncherTasks() {
        // The upload is asynchronous; its result never decides which screen opens.
        makeRequestForUploadingDeviceDetails();
        // A value of -1 means no book is downloading. The stored downloading flag and the download
        // notifications are then cleared.
        if (DownloadManager.getInstance().getDownloadingBookId() == -1) {
            SharedPreferenceManager.getInstance().setDownloading(context, false);
            DownloadNotification.removeDownloadNotifications(context);
        }
        // Resets the language filter to the default entry with id 0 on every routed launch.
        ApplicationController.getInstance().setLanguageObject(new LanguageObject("Filter By Language", 0L));
        if (getIntent() != null && context != null) {
            // A launch without the extra reads 0 here.
            int openScreen = getIntent().getIntExtra("notificationType", 0);
            if (openScreen == GeneralConstants.NOTIFICATION_DOWNLOAD) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "doLauncherTasks", "App started from Download notification");
                Intent startMyBooksActivity = new Intent(context, MyBooksActivity.class);
                startMyBooksActivity.putExtra("isFromDashboard", false);
                // CLEAR_TOP together with NEW_TASK lets MyBooks start from this context on a fresh
                // or cleared stack.
                startMyBooksActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startMyBooksActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startMyBooksActivity);
                finish();
            } else if (openScreen == GeneralConstants.NOTIFICATION_PLAYER) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "doLauncherTasks", "App started from Player notification");
                Intent startPlayerActivity = new Intent(context, PlayerActivity.class);
                startPlayerActivity.putExtra("fromNotification", true);
                // The "book" extra is passed through as received; if the notification sent none,
                // the Player gets null.
                startPlayerActivity.putExtra("book", getIntent().getSerializableExtra("book"));
                context.startActivity(startPlayerActivity);
                finish();
            } else if (openScreen == GeneralConstants.NOTIFICATION_PUSH) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "doLauncherTasks", "App started from Push notification");
                String bookId = getIntent().getStringExtra("ID");
                // Only a non-null ID triggers the fetch. Without one, only a toast is shown and
                // the splash stays open.
                if (bookId != null) {
                    getBookNotification(bookId);
                    ToastUtils.showProgress(progressNotify, false);
                } else {
                    ToastUtils.showToastCenterShort(context, getString(R.string.dashboard_activity_error));
                }

            } else {
                goToNextActivity();
            }
        } else {
            goToNextActivity();
        }

    }

    private void goToNextActivity() {
        // Offline launches go to MyBooks, which works from stored books; online launches go to the
        // Dashboard.
        if (!DeviceUtils.isOnline(context)) {
            nextActivity(MyBooksActivity.class);
        } else {
            nextActivity(DashboardActivity.class);
        }
    }

    /**
     * Used only by goToNextActivity. finish removes the splash, so Back does not return to it.
     */
    private void nextActivity(Class activity) {
        Intent i = new Intent(LauncherActivity.this, activity);
        i.putExtra("isFromDashboard", false);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Sends the device description as an unauthenticated POST. A successful response stores the
     * server's deviceId, which the next launch sends back in the "ID" field.
     */
    public void makeRequestForUploadingDeviceDetails() {

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Success of makeRequestForUploadingDeviceDetails");
                try {
                    // getString and getJSONObject throw when a key is missing. A missing
                    // "deviceId" stops before the update details are read, and the JSON error is
                    // logged.
                    SharedPreferenceManager.getInstance().setDeviceId(context, response.getString("deviceId"));
                    JSONObject updateDetailObject = response.getJSONObject("deviceUpdateDetail");
                    handleDeviceUpdate(updateDetailObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "JSON error ::" + e.getMessage(), e.getStackTrace());
                }
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Info posted on server");

            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Api Error Response" + error.getMessage(), null);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Api Error ResponseUnknown Error", null);
                }
                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();

            }
        };
        // JsonWriter writes into a UTF-8 byte buffer that is then parsed into a JSONObject. The
        // buffer is complete only after close flushes the writer.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        JSONObject jsonObject = null;

        try {
            android.util.JsonWriter write = new android.util.JsonWriter(new OutputStreamWriter(byteArrayOutputStream, "UTF-8"));
            write.setIndent("  ");
            write.beginObject();
            // Sends the ID stored from an earlier response, or whatever the preference holds
            // before the first one.
            write.name("ID").value(SharedPreferenceManager.getInstance().getDeviceId(context));
            // The SDK level is sent as a string; API level 33 becomes "33".
            write.name("OSVersion").value("" + Build.VERSION.SDK_INT);
            write.name("AppVersion").value(DeviceUtils.getManifestVersion(context));
            write.name("DevicePlatform").value("Android");
            // Sends the zone ID, for example "Europe/Paris", not an offset.
            write.name("DeviceTimezone").value("" + TimeZone.getDefault().getID().toString());
            write.name("DeviceCurrentTimestamp").value(DateUtils.getCurrentTimeStamp());
            write.name("OSName").value("Android");
            write.endObject();
            write.close();

            jsonObject = new JSONObject(byteArrayOutputStream.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "makeRequestForUploadingDeviceDetails", ex.getMessage(), ex.getStackTrace());
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "makeRequestForUploadingDeviceDetails", "Uploading device details on server");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.POST, APIConstants.SAVE_DEVICE_DETAILS, jsonObject.toString(), responseListener, errListener);

    }

    private void handleDeviceUpdate(JSONObject response) {
        int version = DeviceUtils.getVersionCode(context);
        int lastCompulsoryVersion = response.optInt("lastCompulsoryVersion");
        String locationPath = response.optString("locationPath");
        int updateVersion = response.optInt("version");
    }


    /**
     * Fetches one book by ID, maps the JSON into a BookObject and opens BookActivity. On error it
     * hides the dialog and finishes without opening any screen.
     */
    private void getBookNotification(String bookID) {

        // Hides any dialog left from before, so the one shown below is the only one.
        ToastUtils.hideProgress(progressNotify);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "getBookNotification", "Success of getBookNotification");
                BookObject book = new BookObject();
                // The opt getters never throw on a missing key: optString gives "", optLong and
                // optInt give 0, and optDouble gives NaN.
                book.setBookName(response.optString("name"));
                book.setAuthorName(response.optString("authorName"));
                book.setIsbn(response.optString("isbn"));
                book.setPrice(response.optDouble("price"));
                book.setBookImage(response.optString("coverPhotoLink"));
                book.setPreviewLink(response.optString("previewLink"));
                book.setAffiliatedLink(response.optString("affiliatedLink"));
                book.setBookId(response.optLong("id"));
                book.setDescription(response.optString("description"));
                // The discount text comes from "discountPercentage", while the final price is read
                // from the numeric "discount" field.
                book.setDiscount(response.optString("discountPercentage"));
                book.setFinalPrice(response.optDouble("discount"));
                book.setNarratedBy(response.optString("narratedBy"));
                book.setDuration(response.optString("duration"));
                book.setAffiliatedIconServerUrl(response.optString("affiliateIconPath"));
                book.setAffiliatedLinkText(response.optString("affiliateText"));
                int type = response.optInt("bookTypeId");
                // Only bookTypeId 1 marks a public-domain book; any other value, including a
                // missing one read as 0, marks it as not public domain.
                if (type == 1) {
                    book.setPublicDomain(true);
                } else {
                    book.setPublicDomain(false);
                }
                book.setVersion(response.optInt("version"));
                openBookActivity(book);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.hideProgress(progressNotify);
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "getBookNotification", "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "LauncherActivity", "getBookNotification", "error Response" + error.getMessage(), error.getStackTrace());
                }
                // On error the splash closes without opening another screen.
                finish();
            }
        };

        Logger.getInstance().write(Logger.LogLevel.Info, "LauncherActivity", "getBookNotification", "Getting push notification");
        ToastUtils.showProgress(progressNotify, false);
        // The ID is URL-encoded so characters such as spaces or '&' stay inside the query value;
        // "a b" becomes "a%20b".
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, APIConstants.GET_BOOK_BY_ID + "?ID=" + Uri.encode(bookID), null, responseListener, errListener);
    }

    /**
     * Unlike nextActivity, no task flags are added. The splash is still finished, so Back leaves
     * BookActivity rather than returning here.
     */
    void openBookActivity(BookObject book) {
        Intent i = new Intent(context, BookActivity.class);
        i.putExtra("bookObject", book);
        i.putExtra("isFromDashboard", false);
        context.startActivity(i);
        finish();
    }


    @Override
    public void onImageDownload(long downloadID) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the receivers alive only while the
        // activity is visible.
        initReceiver(context);

    }

    @Override
    protected void onStop() {

        // Hides the dialog before the activity leaves the screen, so it is not left attached to a
        // stopped window.
        ToastUtils.hideProgress(progressNotify);
        unregisterBroadcast();
        super.onStop();
    }


    /**
     * The parameter is the same object as the field. Both receivers do the same thing: a prepared
     * or a failed chapter both lead to routing.
     */
    private void initReceiver(Context context) {
        preparedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                doLauncherTasks();

            }
        };
        // The action string must match the one the playback service broadcasts when a chapter is
        // prepared.
        context.registerReceiver(preparedReceiver, new IntentFilter("com.dortavik.app.AUDIO_PREPARED"));
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                doLauncherTasks();
            }
        };
        // The action string must match the one the playback service broadcasts when preparing a
        // chapter fails.
        context.registerReceiver(errorReceiver, new IntentFilter("com.dortavik.app.AUDIO_ERROR"));
    }

    public void unregisterBroadcast() {
        // Unregistering a receiver twice throws IllegalArgumentException. The null checks, and
        // resetting the fields to null, let this run safely more than once.
        if (preparedReceiver != null) {
            context.unregisterReceiver(preparedReceiver);
            preparedReceiver = null;
        }
        if (errorReceiver != null) {
            context.unregisterReceiver(errorReceiver);
            errorReceiver = null;
        }
    }
}
