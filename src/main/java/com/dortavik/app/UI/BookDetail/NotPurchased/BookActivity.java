/*
 * Shows the details of a book the user has not bought yet, lets the user buy it, and plays a
 * streamed audio preview. onCreate reads the BookObject from the intent. If that book is already
 * stored locally, it forwards to the purchased-book screen. Otherwise it fills the views and wires
 * the buy button. Buying posts to the buy endpoint, stores the book locally, then fetches its
 * chapter list and starts downloads before handing off to the My Books screen. The preview
 * MediaPlayer is created on the first tap of the sample card, started and paused only through the
 * audio-focus helpers, and released in onPause; onPostResume attaches the mini-player fragment
 * while the playback service runs.
 */
package com.dortavik.app.UI.BookDetail.NotPurchased;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.Downloader.DownloadManager;
import com.dortavik.app.Business.Downloader.ImageDownloadCallback;
import com.dortavik.app.Business.Downloader.ImageDownloadTask;
import com.dortavik.app.Business.FileHandler;
import com.dortavik.app.Business.GoogleAds.BannerAdManager;
import com.dortavik.app.Business.GoogleAds.InterstitialAdManager;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;
import com.dortavik.app.UI.Player.AudioFrag;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.Utils.DeviceUtils;
import com.dortavik.app.Utils.ToastUtils;
import com.dortavik.app.Model.Constants.APIConstants;
import com.google.android.gms.ads.AdView;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ImageDownloadCallback so the cover download started in initializeDownload reports
 * back through onImageDownload. Implements OnAudioFocusChangeListener so the activity itself can
 * be passed to requestAudioFocus and abandonAudioFocus.
 */
public class BookActivity extends AppCompatActivity implements Serializable, ImageDownloadCallback, AudioManager.OnAudioFocusChangeListener {

    private Context context;
    private ProgressDialog progressDialog;
    private ProgressBar progressBook;
    private Button btnBuy;
    private NetworkImageView nImgBook;
    /**
     * The book received through the "bookObject" extra. A null value finishes the activity in
     * onCreate before any view is bound, so the later methods read it without null checks.
     */
    private BookObject bookObject;
    private TextView txtBookName, txtAuthorName, txtIsbn, txtNarratedBy, txtDuration, txtDescription;
    public static final String TAG = "Transaction";
    /**
     * Mini-player fragment; non-null only from an onPostResume that found the playback service
     * running until the next onPause removes it.
     */
    private AudioFrag audioFrag;
    private ImageView imgStream;
    /**
     * cardAudioFrag is looked up in onPostResume, not onCreate, so it is only usable after the
     * first resume; onPause touches it only when audioFrag is non-null, which implies that lookup
     * already happened.
     */
    private CardView cardAudioFrag,cardPlaySample, cardDescription;
    /**
     * Set true in onPostResume and false in onPause.
     */
    private Boolean isActive =false;
    private Boolean handledCall = false;
    /**
     * Preview player. Null means no player exists for the current resume; the first tap on the
     * sample card creates it, and onPause releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Registered in onStart and unregistered in onStop; it is reset to null there so a second
     * onStop cannot unregister it twice.
     */
    BroadcastReceiver broadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_details_activity);
        context = BookActivity.this;

        // Free builds load a banner into the ad view; other builds set it to GONE so it takes no
        // layout space.
        if (BuildConfig.IS_FREE) {
            AdView mAdView = findViewById(R.id.adBookDetailsBanner);
            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onCreate", "Showing banner ads");
            BannerAdManager.showBannerAd(
                    context,
                    getString(R.string.google_ad_application_id),
                    mAdView
            );
        } else {
            findViewById(R.id.adBookDetailsBanner).setVisibility(View.GONE);
        }

        // In IS_READ builds the narrator and duration rows are hidden, and initializeDownload only
        // stores chapter rows instead of downloading chapter files.
        if (BuildConfig.IS_READ) {
            findViewById(R.id.lytNarratedBy).setVisibility(View.GONE);
            findViewById(R.id.lytDuration).setVisibility(View.GONE);
        }
        bookObject = new BookObject();
        // The extra must hold a Serializable BookObject; when it is missing, the cast yields null
        // and the activity finishes just below.
        bookObject = (BookObject) getIntent().getSerializableExtra("bookObject");
        if (bookObject != null)
            setTitle(bookObject.getBookName());

        if (bookObject == null) {
            finish();
        } else if (PurchasedBooksDataManager.getInstance().checkIfBookExists(context, bookObject.getBookId())) {
            PurchasedBookObject obj = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookObject.getBookId());
            Intent purchasedBookIntent = new Intent(context, PurchasedBooksActivity.class);
            purchasedBookIntent.putExtra("Object", obj);
            purchasedBookIntent.putExtra("isFromDashboard", getIntent().getBooleanExtra("isFromDashboard", true));
            purchasedBookIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            purchasedBookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(purchasedBookIntent);
            finish();
        } else {
            // Only this branch creates the dialog and binds views; the two branches above finish
            // without doing either.
            progressDialog = new ProgressDialog(context);
            // Requires the activity theme to supply an action bar; otherwise getSupportActionBar
            // returns null and this line throws.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (BuildConfig.IS_FREE) {
                InterstitialAdManager.getInstance().showInterstitialAd();
            }
            txtBookName = findViewById(R.id.txtBooksBookTitle);
            txtAuthorName = findViewById(R.id.txtBooksAuthorName);
            txtIsbn = findViewById(R.id.txtBooksISBN);
            txtNarratedBy = findViewById(R.id.txtBooksNarrator);
            txtDescription = findViewById(R.id.txtNotPurchasedDescription);
            txtDuration = findViewById(R.id.txtBooksDuration);
            btnBuy = findViewById(R.id.btnBookDetailsPrice);
            nImgBook = findViewById(R.id.nImgBookDetailsAppLogo);
            progressBook = findViewById(R.id.progressDetails);
            imgStream = findViewById(R.id.imgBookDetailsPlayerLogo);
            cardPlaySample = findViewById(R.id.cardBookDetailsPlaySample);
            cardDescription = findViewById(R.id.cardNotPurchasedDescription);

            // Must run after the findViewById calls above, because it writes into these fields.
            setBookDetails();

            btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The purchase is attempted only when the device is online. The progress bar
                    // stays visible until one of the purchase listeners hides it.
                    if (DeviceUtils.isOnline(context)) {
                        progressBook.setVisibility(View.VISIBLE);
                        purchaseBook();
                    } else {
                        ToastUtils.showToast(context, getString(R.string.book_activity_connect_internet));
                    }
                }
            });
        }
    }

    /**
     * Each text view shows the book's value, or the not-available string when that value is null
     * or empty.
     */
    private void setBookDetails() {
        Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "setBookDetails", "Setting book details");
        if (bookObject.getBookName() != null && !bookObject.getBookName().isEmpty())
            txtBookName.setText(bookObject.getBookName());
        else
            txtBookName.setText(R.string.book_details_not_available);

        if (bookObject.getAuthorName() != null && !bookObject.getAuthorName().isEmpty())
            txtAuthorName.setText(bookObject.getAuthorName());
        else
            txtAuthorName.setText(R.string.book_details_not_available);

        if (bookObject.getIsbn() != null && !bookObject.getIsbn().isEmpty())
            txtIsbn.setText(bookObject.getIsbn());
        else
            txtIsbn.setText(R.string.book_details_not_available);

        if (bookObject.getNarratedBy() != null && !bookObject.getNarratedBy().isEmpty())
            txtNarratedBy.setText(bookObject.getNarratedBy());
        else
            txtNarratedBy.setText(R.string.book_details_not_available);

        // "", "0", "00:00" and "00:00:00" all mean no duration is known and show the
        // not-available text.
        if (bookObject.getDuration() != null && !bookObject.getDuration().isEmpty() && !bookObject.getDuration().equals("0") && !(bookObject.getDuration().equals("00:00")) && !(bookObject.getDuration().equals("00:00:00")))
            txtDuration.setText(bookObject.getDuration());
        else
            txtDuration.setText(R.string.book_details_not_available);

        // A missing description hides the whole card instead of showing the not-available text.
        if (bookObject.getDescription() == null || bookObject.getDescription().isEmpty()) {
            cardDescription.setVisibility(View.GONE);
        } else {
            cardDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(bookObject.getDescription());
        }

        // The default image shows while Volley loads the cover through the shared ImageLoader; the
        // error image replaces it if the load fails.
        nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
        nImgBook.setErrorImageResId(R.drawable.app_icon_error);
        nImgBook.setImageUrl(bookObject.getBookImage(), VolleyGet.getInstance().getImageLoader());
    }

    /**
     * No menu is inflated; the only action handled is the Up arrow in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // When this screen was not opened from the dashboard (extra false) and the device is
        // online, DashboardActivity is started with CLEAR_TOP and NEW_TASK so the user lands
        // there. In every case this activity then finishes. A missing extra counts as true, so the
        // activity just finishes.
        if (id == android.R.id.home) {
            if (!getIntent().getBooleanExtra("isFromDashboard", true) && DeviceUtils.isOnline(context)) {
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shared by the purchase and chapter callbacks. Each time it is set to open MyBooksActivity
     * with isFromPurchase true and the incoming isFromDashboard value.
     */
    Intent activityIntent;

    /**
     * Posts {"BookId", "Price"} as JSON to the buy endpoint through a request that reports only a
     * status code. On success the book row is saved. If no download is already running, the book
     * directory is created and the chapter list is requested. Otherwise the user goes straight to
     * My Books.
     */
    private void purchaseBook() {
        Response.Listener<Integer> successListener = new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                // Re-enables the button that was disabled just before the request was sent.
                btnBuy.setEnabled(true);
                Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "purchaseBook", "Success");
                progressBook.setVisibility(View.GONE);
                // The PurchasedBookObject is built from the current BookObject; its server id keys
                // the book directory, the chapter request and the cover path.
                PurchasedBookObject purchasedBookObject = new PurchasedBookObject(bookObject);
                PurchasedBooksDataManager.getInstance().insertBookDetails(context, purchasedBookObject);
                // While another download is in progress, only the book row is saved here and no
                // chapters are fetched.
                if (!SharedPreferenceManager.getInstance().isDownloading(context)) {
                    FileHandler.getInstance().createDirectory(AppConfig.getBookPath(context, purchasedBookObject.getServerId()));
                    makeRequestForChapters(purchasedBookObject);

                } else {
                    activityIntent = new Intent(context, MyBooksActivity.class);
                    activityIntent.putExtra("isFromPurchase", true);
                    activityIntent.putExtra("isFromDashboard", getIntent().getBooleanExtra("isFromDashboard",true));
                    startActivity(activityIntent);
                    finish();
                }
            }
        };

        // On failure the button is re-enabled and the progress bar hidden. Nothing is stored, so
        // the user stays on this screen and can try again.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnBuy.setEnabled(true);
                progressBook.setVisibility(View.GONE);
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "BookActivity", "purchaseBook", "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "BookActivity", "purchaseBook", "error Response" + error.getMessage(), error.getStackTrace());
                }
            }
        };
        // If put throws, the exception is logged and the request is still sent with whatever
        // fields were already added.
        JSONObject postObj = new JSONObject();
        try {

            postObj.put("BookId", bookObject.getBookId());
            postObj.put("Price", bookObject.getFinalPrice());

        } catch (JSONException exc) {
            Logger.getInstance().write(Logger.LogLevel.Error, "BookActivity", "purchaseBook", exc.getMessage(), exc.getStackTrace());
        }
        Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "purchaseBook", "Started purchasing book");
        // Disabling the button before sending stops a second tap from posting another purchase
        // while this one is pending; both listeners turn it back on.
        btnBuy.setEnabled(false);
        VolleyGet.getInstance().makeStatusCodeRequestUnauthorized(Request.Method.POST,
                APIConstants.BUY_BOOK, postObj.toString(), successListener, errorListener);
    }

    /**
     * The parameter shadows the bookObject field, so inside this method and its listeners
     * bookObject is the PurchasedBookObject. The chapter list URL is GET_CHAPTER_LIST followed by
     * the book's server id.
     */
    private void makeRequestForChapters(final PurchasedBookObject bookObject) {
        Response.Listener<JSONArray> successListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "makeRequestForChapters", "Success");
                ArrayList<ChapterObject> list = new ArrayList<>();
                if (response != null) {
                    // An empty array shows a no-chapters toast and opens My Books without starting
                    // any download. A null response falls through both branches and leaves the
                    // activity as it is.
                    if (response.length() == 0) {
                        ToastUtils.showToastCenter(context, context.getString(R.string.purchased_books_download_no_chapters));
                        activityIntent = new Intent(context, MyBooksActivity.class);
                        activityIntent.putExtra("isFromPurchase", true);
                        activityIntent.putExtra("isFromDashboard", getIntent().getBooleanExtra("isFromDashboard",true));
                        startActivity(activityIntent);
                        finish();
                    } else {
                        // opt* getters give 0 or "" for missing keys instead of throwing, and
                        // non-object elements are skipped. For example,
                        // {"id":12,"title":"One","fileVersion":2,"order":1} yields chapter 12
                        // titled "One" at version 2 and order 1, with an empty summary.
                        for (int count = 0; count < response.length(); count++) {
                            JSONObject jsonObject = response.optJSONObject(count);
                            if (jsonObject != null) {
                                ChapterObject chapterObject = new ChapterObject();
                                chapterObject.setServerId(jsonObject.optLong("id"));
                                chapterObject.setChapterName(jsonObject.optString("title"));
                                chapterObject.setVersion(jsonObject.optInt("fileVersion"));
                                chapterObject.setOrder(jsonObject.optInt("order"));
                                chapterObject.setSummary(jsonObject.optString("text"));
                                chapterObject.setBookServerId(bookObject.getServerId());
                                list.add(chapterObject);
                            }
                        }
                        // The list must be attached before initializeDownload, which iterates
                        // getChapterList.
                        bookObject.setChapterList(list);
                        initializeDownload(bookObject);
                        activityIntent = new Intent(context, MyBooksActivity.class);
                        activityIntent.putExtra("isFromPurchase", true);
                        activityIntent.putExtra("isFromDashboard", getIntent().getBooleanExtra("isFromDashboard",true));
                        startActivity(activityIntent);
                        finish();
                    }
                }
            }
        };

        // The book row was already saved by the purchase callback, so after the error is passed to
        // VolleyErrorHandler the user is still sent to My Books.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "BooksActivity", "makeRequestForChapters", "Api Error Response" + error.getMessage(), null);
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "BooksActivity", "makeRequestForChapters", "Api Error ResponseUnknown Error", null);
                }

                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
                activityIntent = new Intent(context, MyBooksActivity.class);
                activityIntent.putExtra("isFromPurchase", true);
                activityIntent.putExtra("isFromDashboard", getIntent().getBooleanExtra("isFromDashboard",true));
                startActivity(activityIntent);
                finish();
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "makeRequestForChapters", "Getting chapters list");
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET, APIConstants.GET_CHAPTER_LIST + bookObject.getServerId(), null, successListener, errorListener);
    }

    /**
     * Starts the cover download to <book path>/<server id>.png; for server id 42 the file is
     * 42.png inside that book's directory. The task reports back through onImageDownload. In
     * IS_READ builds each chapter is inserted into the chapter table and the book version is then
     * updated. Other builds hand the whole book to DownloadManager.
     */
    private void initializeDownload(PurchasedBookObject bookObject) {
        ImageDownloadTask imageDownloadTask = new ImageDownloadTask(AppConfig.getBookPath(context, bookObject.getServerId()) + File.separator + bookObject.getServerId() + ".png", 0, this);
        imageDownloadTask.execute(bookObject.getServerImageUrl());

        if (BuildConfig.IS_READ) {
            for (int i = 0; i < bookObject.getChapterList().size(); i++) {
                ChaptersDataManager.getInstance().insertChapterDetails(context, bookObject.getChapterList().get(i));
            }
            // Updated only after every chapter row of the list has been inserted.
            PurchasedBooksDataManager.getInstance().updateBookVersion(context, bookObject.getServerId(), bookObject.getServerVersion());
        } else {
            DownloadManager.getInstance().downloadChapters(context, bookObject);
        }
    }

    /**
     * Follows the same rule as the Up arrow: the dashboard is started only when the screen was not
     * opened from it and the device is online, and the activity always finishes.
     */
    public void onBackPressed() {

        if (!getIntent().getBooleanExtra("isFromDashboard", true) && DeviceUtils.isOnline(context)) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * A file id of -1 means the download failed and nothing is stored. Otherwise the local cover
     * path is built from the activity's book id and written to the purchased-book row.
     */
    @Override
    public void onImageDownload(long fileId) {
        if (fileId != -1)
            PurchasedBooksDataManager.getInstance().updateBookLocalImageUrl(context, bookObject.getBookId(), AppConfig.getBookPath(context, bookObject.getBookId()) + File.separator + bookObject.getBookId() + ".png");
    }

    /**
     * Abandoning focus comes first because it pauses the player through stopSamplePlayer, which
     * needs the player before releaseSamplePlayer frees it. The mini-player fragment is then
     * unregistered and removed.
     */
    @Override
    protected void onPause() {
        removeSampleAudioManager();
        releaseSamplePlayer();
        if (audioFrag != null) {
            audioFrag.unregisterBroadcast();
            getSupportFragmentManager().beginTransaction().remove(audioFrag).commit();
            audioFrag = null;
            // Clearing and hiding the container lets the next onPostResume start from an empty
            // card.
            if (cardAudioFrag.getVisibility() != View.GONE) {
                cardAudioFrag.removeAllViews();
                cardAudioFrag.setVisibility(View.GONE);
            }
        }
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onStart() {
        Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onStart", "Register broadcast receiver");
        super.onStart();
        // Listens for the AUDIO_TOGGLE broadcast. A missing "action" extra reads as -1 and matches
        // no case.
        IntentFilter filter = new IntentFilter("com.dortavik.app.AUDIO_TOGGLE");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int action = intent.getIntExtra("action", -1);
                // When the play action arrives while the preview is playing, the preview is
                // paused, the playback service sets up its own audio handling, and the play icon
                // is restored. A paused preview is not started by this action.
                if (action == GeneralConstants.NOTIFICATION_ACTION_PLAY) {
                    //Player Pause
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        // Requires the playback service to be bound at this point, because
                        // getService() is dereferenced without a null check.
                        MediaPlaybackServiceManager.getInstance().getService().setupAudioManager();
                        imgStream.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                    }
                }
            }
        };
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStop() {
        if (broadcastReceiver != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onStop", "Un-register broadcast receiver");
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        Logger.getInstance().write(Logger.LogLevel.Debug, "BookActivity", "onResume", "Start of OnResume handling");
        super.onResume();
        // URLUtil.isValidUrl returns false for null or malformed links. The card then gets no
        // listener, so taps on it do nothing.
        boolean isValidLink = URLUtil.isValidUrl(bookObject.getPreviewLink());
        if (isValidLink) {
            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onResume", "Playing audio sample");
            cardPlaySample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On the first tap the player is created, the progress dialog shown, and
                    // preparation started asynchronously. Playback starts only in onPrepared,
                    // through the focus request.
                    if (mediaPlayer == null) {
                        ToastUtils.showProgress(progressDialog, false);
                        try {
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            // Uri.encode escapes every character outside the given set. For
                            // example, "a b.mp3" becomes "a%20b.mp3", while '/', ':' and '%' stay
                            // as they are, so the URL keeps its structure and existing escapes are
                            // not encoded twice.
                            mediaPlayer.setDataSource(context, Uri.parse(Uri.encode(bookObject.getPreviewLink(), "@#&=*+-_.,:!?()/~'%")));
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    ToastUtils.hideProgress(progressDialog);
                                    setupSampleAudioManager();
                                }
                            });
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onCompletion", "Completed audio sample");
                                    // The player is kept after completion, so the next tap takes
                                    // the toggle branch below, and start() begins again from the
                                    // start of the sample.
                                    removeSampleAudioManager();
                                }
                            });
                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                    Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onError", "Audio sample throws an error");
                                    // Timeouts are reported in the extra code (extra). The other
                                    // cases are checked against the main error code (what).
                                    if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                                        ToastUtils.showToastCenter(context, getString(R.string.player_activity_connection_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                                        ToastUtils.showToastCenter(context, getString(R.string.player_activity_server_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                                        ToastUtils.showToastCenter(context, getString(R.string.player_activity_media_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                                        ToastUtils.showToastCenter(context, getString(R.string.player_activity_resources_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
                                        ToastUtils.showToastCenter(context, getString(R.string.player_activity_resources_error));
                                    } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                                        ToastUtils.showToastCenter(context, getString(R.string.player_activity_media_error));
                                    } else {
                                        ToastUtils.showToastCenter(context, getString(R.string.player_activity_unknown_error));
                                    }
                                    // Returning false makes MediaPlayer call the completion
                                    // listener afterwards, which abandons focus and resets the
                                    // icon.
                                    ToastUtils.hideProgress(progressDialog);
                                    return false;
                                }
                            });
                        } catch (Exception exc) {
                            // If creating or configuring the player throws, the player is dropped
                            // and the card's listener is replaced. Until the next onResume
                            // installs the original listener again, taps only show the no-sample
                            // toast.
                            exc.printStackTrace();
                            ToastUtils.hideProgress(progressDialog);
                            ToastUtils.showToastCenterShort(context, getString(R.string.book_activity_no_sample));
                            Logger.getInstance().write(Logger.LogLevel.Error, "BookActivity", "onResume", exc.getMessage(), exc.getStackTrace());
                            mediaPlayer = null;
                            cardPlaySample.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ToastUtils.showToastCenterShort(context, getString(R.string.book_activity_no_sample));
                                }
                            });
                        }
                    } else {
                        // Later taps toggle playback: a playing sample abandons focus and pauses,
                        // and a paused one requests focus and starts.
                        if (mediaPlayer.isPlaying()) {
                            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onResume", "Audio sample paused");
                            removeSampleAudioManager();
                        } else {
                            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onResume", "Starting audio sample");
                            setupSampleAudioManager();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs after onResume on every return to the foreground. The player was released in onPause,
     * so it is reset to null here and the icon is set back to play.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        mediaPlayer = null;
        isActive = true;
        FragmentTransaction transaction;
        Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onPostResume", "Setting bottom audio fragment");
        cardAudioFrag = findViewById(R.id.fragAudio);
        imgStream.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));

        // While the playback service runs, a fresh AudioFrag is added to the emptied container,
        // and tapping the container opens PlayerActivity; otherwise the container is hidden.
        if (MediaPlaybackService.running) {
            cardAudioFrag.setVisibility(View.VISIBLE);
            cardAudioFrag.removeAllViews();
            audioFrag = new AudioFrag();
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragAudio, audioFrag).commit();
            findViewById(R.id.fragAudio).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, PlayerActivity.class));
                }
            });
        } else
            findViewById(R.id.fragAudio).setVisibility(View.GONE);
    }

    /**
     * If the playback service is playing, it first gives up its audio focus. Focus is then
     * requested for the music stream, and the sample starts only when the request is granted.
     */
    private void setupSampleAudioManager() {
        if (MediaPlaybackServiceManager.getInstance().getService() != null && MediaPlaybackServiceManager.getInstance().getService().isPlaying()) {
            MediaPlaybackServiceManager.getInstance().getService().removeAudioManager();
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "setupSampleAudioManager", "Setting sample audio manager");
            startSamplePlayer();
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            ToastUtils.showToastCenter(this, "Cannot get audio focus.");
        }
    }

    /**
     * The sample is paused only when abandonAudioFocus returns granted.
     */
    public void removeSampleAudioManager() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(this);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "removeSampleAudioManager", "removing sample audio manager");
            stopSamplePlayer();
        } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            ToastUtils.showToastCenter(this, "Cannot get audio focus.");
        }
    }

    /**
     * Transient and permanent loss pause the sample when the system reports active music. Duckable
     * loss lowers the volume to 30 percent, and regaining focus restores full volume. Any
     * exception is logged instead of propagating.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Pause playback
                    if (am.isMusicActive()) {
                        stopSamplePlayer();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.setVolume(0.3f, 0.3f);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // resume playback
                    if (mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Pause playback
                    if (am.isMusicActive()) {
                        stopSamplePlayer();
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "BookActivity", "onAudioFocusChange", "error Response" + ex.getMessage(), ex.getStackTrace());
        }
    }

    /**
     * Pauses rather than stops, so the prepared player can resume from the same position; the icon
     * is set back to play.
     */
    private void stopSamplePlayer() {
        try {
            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "stopSamplePlayer", "Stopping sample player");
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                imgStream.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "BookActivity", "stopSamplePlayer", "error Response" + ex.getMessage(), ex.getStackTrace());
        }
    }

    /**
     * Switches the icon to pause, so the icon follows the player's state.
     */
    private void startSamplePlayer() {
        try {
            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "startSamplePlayer", "Starting sample player");
            if (mediaPlayer != null) {
                mediaPlayer.start();
                imgStream.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "BookActivity", "startSamplePlayer", "error Response" + ex.getMessage(), ex.getStackTrace());
        }
    }

    /**
     * If stop throws IllegalStateException, for example when the player has not reached a state
     * where stop is allowed, the player is still released. The field is set to null in both cases.
     */
    private void releaseSamplePlayer() {
        try {
            if (mediaPlayer != null) {
                Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "releaseSamplePlayer", "Releasing sample player");
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (IllegalStateException ex) {
            Logger.getInstance().write(Logger.LogLevel.Error, "BookActivity", "releaseSamplePlayer", ex.getMessage(), ex.getStackTrace());
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }
}
