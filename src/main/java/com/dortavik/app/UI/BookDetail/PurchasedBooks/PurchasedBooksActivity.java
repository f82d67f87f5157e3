/*
 * Shows one purchased book and lets the user download, update, remove, play, read or open its
 * affiliate link. The book arrives as an intent extra, is drawn by setBookDetails, then refreshed
 * from the server by makeRequestForBookDetails, saved through PurchasedBooksDataManager and drawn
 * again. Download, update and read all go through makeRequestForChapters, whose calledFrom code
 * picks the follow-up once the chapter list arrives. Download completion comes back as a broadcast
 * registered in onStart and unregistered in onStop, while onResume reloads the book from the
 * database and sets which buttons are visible. The isFetchingChapters flag makes download, play,
 * remove and update ignore taps while a chapter request is in flight.
 */
package com.dortavik.app.UI.BookDetail.PurchasedBooks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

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
import com.dortavik.app.Business.ImageHandling.ImageModifier;
import com.dortavik.app.Business.ServerConnector.VolleyErrorHandler;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.Player.AudioFrag;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.UI.ReadBook.ReadBookActivity;
import com.dortavik.app.Utils.DeviceUtils;
import com.dortavik.app.Utils.ToastUtils;
import com.dortavik.app.Model.Constants.APIConstants;
import com.google.android.gms.ads.AdView;
import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ImageDownloadCallback so that ImageDownloadTask, started here with this as its
 * callback, reports the saved cover image back through onImageDownload.
 */
public class PurchasedBooksActivity extends AppCompatActivity implements Serializable, ImageDownloadCallback {

    /**
     * The book on screen; it is replaced by a fresh database copy in onResume, setBookDetails, the
     * Play handler and the download receiver, so any other reference to the old object can go
     * stale.
     */
    private PurchasedBookObject purchasedBookObject;
    private Context context;
    private TextView txtBookName, txtAuthorName, txtIsbn, txtNarratedBy, txtDuration;
    private NetworkImageView nImgBook;
    private ImageView imgCover;
    private Button btnDownload, btnStream, btnPlay, btnRemove, btnUpdate, btnRead, btnShop;
    private TextView txtDescription;
    private CardView cardDescription;
    private ProgressDialog progressDialog;
    private boolean gotChapters;
    private AudioFrag audioFrag;
    private BroadcastReceiver broadcastReceiver;
    private CardView cardAudioFrag;
    /**
     * True only while DownloadManager is downloading this same book; it is set in onResume and
     * cleared by the download broadcast, and Play and Remove refuse to act while it is true.
     */
    private Boolean isDownloading;
    /**
     * Set when a chapter request starts and cleared in both its success and error listeners, so
     * taps on the guarded buttons are ignored for the length of one request.
     */
    private Boolean isFetchingChapters;
    private Boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.purchased_book_details_activity);

        context = this;

        // One dialog shared by all chapter requests: makeRequestForChapters shows it and both of
        // its listeners hide it.
        progressDialog = new ProgressDialog(context);

//        Regarding Google AdManager
        if (BuildConfig.IS_FREE) {
            InterstitialAdManager.getInstance().showInterstitialAd();
            AdView mAdView = findViewById(R.id.adPurchasedBookDetailsBanner);
            Logger.getInstance().write(Logger.LogLevel.Info, "BookActivity", "onCreate",
                    "Showing banner ads");

            BannerAdManager.showBannerAd(context, getString(R.string.google_ad_application_id), mAdView);
        } else
            findViewById(R.id.adPurchasedBookDetailsBanner).setVisibility(View.GONE);


        // Starts false and is recomputed in onResume from the download state, which runs before
        // the user can tap anything.
        isDownloading = false;
        gotChapters = false;
        purchasedBookObject = new PurchasedBookObject();
        // The launching intent must carry a PurchasedBookObject under the key "Object"; the empty
        // object created just above is thrown away, and every later step reads this extra.
        purchasedBookObject = (PurchasedBookObject) getIntent().getSerializableExtra("Object");

        setTitle(purchasedBookObject.getBookName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtBookName = findViewById(R.id.txtBooksBookTitle);
        txtAuthorName = findViewById(R.id.txtBooksAuthorName);
        txtIsbn = findViewById(R.id.txtBooksISBN);
        txtNarratedBy = findViewById(R.id.txtBooksNarrator);
        txtDuration = findViewById(R.id.txtBooksDuration);
        nImgBook = findViewById(R.id.nImgBookDetailsAppLogo);
        imgCover = findViewById(R.id.imgBookDetailsCover);
        btnDownload = findViewById(R.id.btnBookDetailsDownload);
        btnStream = findViewById(R.id.btnBookDetailsStream);
        btnPlay = findViewById(R.id.btnBookDetailsPlay);
        btnRemove = findViewById(R.id.btnBookDetailsRemove);
        btnUpdate = findViewById(R.id.btnBookDetailsUpdate);
        btnRead = findViewById(R.id.btnBookDetailsRead);
        btnShop = findViewById(R.id.btnBookDetailsShop);
        txtDescription = findViewById(R.id.txtPurchasedDescription);
        cardDescription = findViewById(R.id.cardPurchasedBookDescription);
        isFetchingChapters = false;
        // Draws the cached values at once; the server request below calls setBookDetails again on
        // success, so the screen fills immediately and is corrected when fresh data arrives.
        setBookDetails();

        makeRequestForBookDetails(purchasedBookObject.getServerId());

        // Download runs three checks in order: a chapter request already in flight ignores the tap
        // silently, a download of any book recorded in shared preferences gives a toast, and being
        // offline gives a toast.
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate",
                        "Started downloading of book");

                if (!isFetchingChapters) {
                    // Check if any other book is downloading
                    if (!SharedPreferenceManager.getInstance().isDownloading(context)) {
                        if (DeviceUtils.isOnline(context)) {
                            // The actual download starts only inside the chapter response, because
                            // DownloadManager needs the chapter list that this request fills in.
                            makeRequestForChapters(GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_DOWNLOAD);
                        } else
                            ToastUtils.showToastCenter(context, getString(R.string.download_unable));
                    } else
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_download_progress));
                }

            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate",
                        "Playing book");
                if (!isFetchingChapters) {
                    // Blocked both by the local flag and by asking DownloadManager directly, so a
                    // download started from another screen also prevents playing a half-downloaded
                    // book.
                    if (isDownloading || DownloadManager.getInstance().getDownloadingBookId() == purchasedBookObject.getServerId())

                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_downloading));
                    else {
                        // Reset the player if this book is not the current one
                        if (purchasedBookObject.getServerId() != SharedPreferenceManager.getInstance().getCurrentBook(context)) {
                            purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, purchasedBookObject.getServerId());
                            Intent intent = new Intent(context, PlayerActivity.class);
                            intent.putExtra("reset", true);
                            intent.putExtra("book", purchasedBookObject);
                            startActivity(intent);
                        } else
                            startActivity(new Intent(context, PlayerActivity.class));
                    }
                }
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate",
                        "Removing book");
                if (!isFetchingChapters) {
                    // Removing while this book is downloading would delete files the downloader is
                    // still writing, so it is refused here with the same test Play uses.
                    if (isDownloading || DownloadManager.getInstance().getDownloadingBookId() == purchasedBookObject.getServerId()) {
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_download_progress));
                    } else {
                        // The book currently held by the playback service cannot be deleted;
                        // getCurrentBook may return null when nothing is loaded, which is checked
                        // first.
                        if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBookObject.getServerId()) {
                            ToastUtils.showToastCenter(context, getString(R.string.purchased_book_cant_delete));
                        } else {
                            new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.mybooks_delete_title))
                                    .setMessage(context.getString(R.string.mybooks_delete_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Deletes the book's folder on disk, then its chapter
                                            // rows, then empties the in-memory chapter list so
                                            // nothing left in memory points at the deleted files.
                                            String bookPath = AppConfig.getBookPath(context, purchasedBookObject.getServerId());
                                            FileHandler.getInstance().deleteDirectory(bookPath);
                                            PurchasedBooksDataManager.getInstance().deleteChaptersForBook(context, purchasedBookObject.getServerId());
                                            purchasedBookObject.setChapterList(new ArrayList<ChapterObject>());
                                            ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_removed));

                                            // Updating Buttons
                                            purchasedBookObject.setDownloaded(false);
                                            btnPlay.setVisibility(View.GONE);
                                            btnRemove.setVisibility(View.GONE);
                                            btnDownload.setVisibility(View.VISIBLE);
                                            btnStream.setVisibility(View.GONE);
                                            btnUpdate.setVisibility(View.GONE);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    }
                }
            }
        });

        // Update runs the same checks as Download and also refuses while this book is the one
        // being played, since its chapter files would be replaced.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate",
                        "Updating book");
                if (!isFetchingChapters) {
                    if (!SharedPreferenceManager.getInstance().isDownloading(context)) {
                        if (DeviceUtils.isOnline(context)) {
                            if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBookObject.getServerId()) {
                                ToastUtils.showToastCenter(context, getString(R.string.purchased_book_cant_update));
                            } else {
                                // The UPDATE code ends in initializeDownload just like DOWNLOAD;
                                // the difference shows only in the completion broadcast's
                                // isForUpdate extra and in the empty-response branch.
                                makeRequestForChapters(GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_UPDATE);
                            }
                        } else
                            ToastUtils.showToastCenter(context, getString(R.string.update_unable));
                    } else
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_download_progress));
                }
            }
        });

        // Read does not check isFetchingChapters, so a tap during another chapter request starts a
        // second request.
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onCreate",
                        "Redirected to Read Book screen");
                // With no chapter rows stored, the chapters are fetched and inserted (NO_SUMMARY);
                // with rows stored but some summaries invalid, they are fetched and only the
                // summaries updated (INVALID_SUMMARY); otherwise the reader opens straight away.
                if (!ChaptersDataManager.getInstance().checkIfBookHasChapters(context, purchasedBookObject.getServerId()))
                    makeRequestForChapters(GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_NO_SUMMARY);
                else {
                    if (!ChaptersDataManager.getInstance().checkIfAllChaptersHaveValidSummary(context, purchasedBookObject.getServerId()))
                        makeRequestForChapters(GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_INVALID_SUMMARY);
                    else {
                        Intent intent = new Intent(context, ReadBookActivity.class);
                        intent.putExtra("BookObject", purchasedBookObject);
                        context.startActivity(intent);
                    }
                }
            }
        });

        btnShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is checked with URLUtil before parsing, and resolveActivity confirms
                // some app can handle ACTION_VIEW, so startActivity is only called when it has a
                // target.
                if (URLUtil.isValidUrl(purchasedBookObject.getAffiliatedLink())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(purchasedBookObject.getAffiliatedLink()));

                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else
                        ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                } else
                    ToastUtils.showToastCenter(context, getString(R.string.url_not_valid));
            }
        });

        // The same affiliate-button rule appears in onResume, setBookDetails and the download
        // receiver, because each of those reloads the book and must redraw the button from the new
        // copy.
        if (purchasedBookObject.hasValidAffiliatedDetails()) {
            btnShop.setVisibility(View.VISIBLE);
            btnShop.setText(purchasedBookObject.getAffiliatedLinkText());
        } else
            btnShop.setVisibility(View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up changes made while the screen was hidden, for example a download
        // that finished in another screen or a removal.
        purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, purchasedBookObject.getServerId());
        // Downloaded books show Play and Remove, and Update only while isUpdated is true, meaning
        // the server version is newer; books that are not downloaded show only Download and have
        // their chapter list cleared.
        if (purchasedBookObject.isDownloaded()) {
            btnDownload.setVisibility(View.GONE);
            btnStream.setVisibility(View.GONE);
            btnRemove.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
            if (!purchasedBookObject.isUpdated())
                btnUpdate.setVisibility(View.GONE);
            else
                btnUpdate.setVisibility(View.VISIBLE);
        } else {
            purchasedBookObject.setChapterList(new ArrayList<ChapterObject>());
            btnDownload.setVisibility(View.VISIBLE);
            btnStream.setVisibility(View.GONE);
            btnRemove.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.GONE);
        }

        // True only when a download is recorded as running and it is this book; for example, with
        // book 7 downloading and book 9 on screen this stays false, so book 9's Play button still
        // works.
        if (SharedPreferenceManager.getInstance().isDownloading(context) && DownloadManager.getInstance().getDownloadingBookId() == purchasedBookObject.getServerId())
            isDownloading = true;
        else
            isDownloading = false;

        if (purchasedBookObject.hasValidAffiliatedDetails()) {
            btnShop.setVisibility(View.VISIBLE);
            btnShop.setText(purchasedBookObject.getAffiliatedLinkText());
        } else
            btnShop.setVisibility(View.GONE);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onPostResume",
                "Setting bottom audio fragment");
        // The mini-player card is filled only while MediaPlaybackService reports running;
        // otherwise it is hidden.
        cardAudioFrag = findViewById(R.id.fragAudio);

        if (MediaPlaybackService.running) {

            if (cardAudioFrag.getVisibility() != View.GONE)
                cardAudioFrag.removeAllViews();
            // The card is emptied and a new AudioFrag added on every resume; onPause removes that
            // fragment and clears audioFrag, so each resume and pause pair adds and removes
            // exactly one fragment.
            cardAudioFrag.setVisibility(View.VISIBLE);
            cardAudioFrag.removeAllViews();
            getSupportFragmentManager().beginTransaction().add(R.id.fragAudio, audioFrag = new AudioFrag()).commit();
            // Tapping the mini-player opens the full player without reset, so the current session
            // continues.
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
     * Draws the book: the cover from one of three sources, the text fields with fallbacks, and the
     * button set that matches the downloaded state.
     */
    private void setBookDetails() {
        //Set cover image
        if (purchasedBookObject.isDownloaded()) {
            //Load from local drive
            File iconFile = new File(purchasedBookObject.getLocalImageUrl());
            if (iconFile.exists()) {
                try {
                    nImgBook.setDefaultImageBitmap(ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + iconFile.getAbsolutePath()), 200));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "setBookDetails",
                            e.getMessage(), e.getStackTrace());
                    nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                }
            } else {
                //Load from network and save the image
                nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                new ImageDownloadTask(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png",
                        0, this).execute(purchasedBookObject.getServerImageUrl());
            }
        } else {
            //Load from the network
            nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            nImgBook.setErrorImageResId(R.drawable.app_icon_error);
            nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
        }
        // Each text field shows the server value when it is non-null and non-empty, and the shared
        // "not available" string otherwise.
        if (purchasedBookObject.getBookName() != null && !purchasedBookObject.getBookName().isEmpty())
            txtBookName.setText(purchasedBookObject.getBookName());
        else
            txtBookName.setText(R.string.book_details_not_available);

        if (purchasedBookObject.getAuthorName() != null && !purchasedBookObject.getAuthorName().isEmpty())
            txtAuthorName.setText(purchasedBookObject.getAuthorName());
        else
            txtAuthorName.setText(R.string.book_details_not_available);

        if (purchasedBookObject.getIsbn() != null && !purchasedBookObject.getIsbn().isEmpty())
            txtIsbn.setText(purchasedBookObject.getIsbn());
        else
            txtIsbn.setText(R.string.book_details_not_available);

        if (purchasedBookObject.getNarrator() != null && !purchasedBookObject.getNarrator().isEmpty())
            txtNarratedBy.setText(purchasedBookObject.getNarrator());
        else
            txtNarratedBy.setText(R.string.book_details_not_available);

        // The duration counts as missing when it is null or any of the zero forms "0", "00:00" or
        // "00:00:00", so a book with no length never shows a zero time.
        if (purchasedBookObject.getDuration() != null && !purchasedBookObject.getDuration().equals("0") && !purchasedBookObject.getDuration().equals("00:00") && !purchasedBookObject.getDuration().equals("00:00:00"))
            txtDuration.setText(purchasedBookObject.getDuration());
        else
            txtDuration.setText(R.string.book_details_not_available);

        if (purchasedBookObject.getDescription() != null && !purchasedBookObject.getDescription().isEmpty()) {
            cardDescription.setVisibility(View.VISIBLE);
            txtDescription.setText(purchasedBookObject.getDescription());
        } else
            cardDescription.setVisibility(View.GONE);

        // Download is made visible first so the state is set even before the branch below runs,
        // and the branch then settles it for either case.
        btnDownload.setVisibility(View.VISIBLE);
        btnStream.setVisibility(View.GONE);
        if (purchasedBookObject.isDownloaded()) {
            btnDownload.setVisibility(View.GONE);
            btnStream.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);

            // Replaces the in-memory book with the database copy, including chapters, so the
            // Update button follows the stored isUpdated flag; after makeRequestForBookDetails
            // that flag has just been saved.
            purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, purchasedBookObject.getServerId());
            if (!purchasedBookObject.isUpdated()) {
                btnUpdate.setVisibility(View.GONE);
            } else {
                btnUpdate.setVisibility(View.VISIBLE);
            }
        } else {
            btnPlay.setVisibility(View.GONE);
            btnRemove.setVisibility(View.GONE);
            btnDownload.setVisibility(View.VISIBLE);
            btnStream.setVisibility(View.GONE);
        }

        if (purchasedBookObject.hasValidAffiliatedDetails()) {
            btnShop.setVisibility(View.VISIBLE);
            btnShop.setText(purchasedBookObject.getAffiliatedLinkText());
        } else
            btnShop.setVisibility(View.GONE);
    }

    /**
     * Fetches the chapter list for this book with an unauthorized GET; calledFrom is one of the
     * PURCHASED_CHAPTERS_ONCLICK codes and decides what happens with the list once it arrives.
     */
    private void makeRequestForChapters(final int calledFrom) {
        ToastUtils.showProgress(progressDialog, false);

        isFetchingChapters = true;

        Response.Listener<JSONArray> chaptersListener = new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForChapters",
                        "Success of makeRequestForChapters");
                // Both listeners hide the dialog and clear isFetchingChapters before anything
                // else, so the buttons work again whatever the outcome.
                ToastUtils.hideProgress(progressDialog);
                isFetchingChapters = false;
                System.out.println("Check - gt response");
                gotChapters = true;
                ArrayList<ChapterObject> chapterList = new ArrayList<>();
                if (response != null) {
                    // An empty list either reports that there is nothing to download or, when an
                    // update was pending, clears the update: the server version is stored locally
                    // so the Update button stays hidden after reloads, for example local 3 and
                    // server 4 with no chapters makes the stored version 4.
                    if (response.length() == 0) {
                        // No chapters: report it and clear a pending update
                        if (!purchasedBookObject.isUpdated()) {
                            ToastUtils.showToastCenter(context, getString(R.string.purchased_books_download_no_chapters));
                        } else {
                            ToastUtils.showToastCenter(context, getString(R.string.purchased_books_update_no_chapters));
                            purchasedBookObject.setUpdated(false);
                            PurchasedBooksDataManager.getInstance().updateBookVersion(context, purchasedBookObject.getServerId(), purchasedBookObject.getServerVersion());
                            btnUpdate.setVisibility(View.GONE);
                        }
                    } else {
                        System.out.println("Check - for start");
                        // Entries that are not JSON objects are skipped; missing keys fall back to
                        // the org.json defaults, which are 0 for the numbers and an empty string
                        // for the texts.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject json = response.optJSONObject(i);

                            if (json != null) {
                                ChapterObject chapterObject = new ChapterObject();
                                chapterObject.setServerId(json.optLong("id"));
                                chapterObject.setChapterName(json.optString("title"));
                                chapterObject.setVersion(json.optInt("fileVersion"));
                                chapterObject.setOrder(json.optInt("order"));
                                String summary = json.optString("text");
                                chapterObject.setSummary(summary);
                                // Each chapter is tied to this book's server id, which the chapter
                                // tables and the downloader use to group chapters by book.
                                chapterObject.setBookServerId(purchasedBookObject.getServerId());
                                chapterList.add(chapterObject);
                            }
                        }
                        System.out.println("Check - for end");
                        // The list is attached to the book before dispatching, because
                        // initializeDownload, initializeStream and both reader branches all read
                        // it from purchasedBookObject.
                        purchasedBookObject.setChapterList(chapterList);
                        if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_DOWNLOAD /*Called from Download*/)
                            initializeDownload();
                        else if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_STREAM)
                            initializeStream();
                        else if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_UPDATE)
                            initializeDownload();
                        else if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_NO_SUMMARY) {    //Called from Read Button
                            // NO_SUMMARY means no rows exist yet, so every chapter is inserted
                            // before the reader opens and reads them.
                            for (int i = 0; i < purchasedBookObject.getChapterList().size(); ++i)
                                ChaptersDataManager.getInstance().insertChapterDetails(context, purchasedBookObject.getChapterList().get(i));
                            //Go to Read Book Screen
                            Intent intent = new Intent(context, ReadBookActivity.class);
                            intent.putExtra("BookObject", purchasedBookObject);
                            context.startActivity(intent);
                        } else if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_INVALID_SUMMARY) {//Called from Read Button
                            // INVALID_SUMMARY means the rows exist, so only each chapter's summary
                            // is rewritten, matched by chapter server id.
                            for (ChapterObject chapterObject : purchasedBookObject.getChapterList())
                                ChaptersDataManager.getInstance().updateSummaryDetails(context, chapterObject.getServerId(), chapterObject.getSummary());
                            //Go to Read Book Screen
                            Intent intent = new Intent(context, ReadBookActivity.class);
                            intent.putExtra("BookObject", purchasedBookObject);
                            context.startActivity(intent);
                        }
                        System.out.println("Check - ifelse end");
                    }
                }
            }
        };

        // On failure the INVALID_SUMMARY case still opens the reader when at least one stored
        // chapter has a valid summary, so the user can read what is cached; every other case goes
        // to VolleyErrorHandler.
        Response.ErrorListener chaptersErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.hideProgress(progressDialog);
                gotChapters = false;
                isFetchingChapters = false;
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "makeRequestForChapters",
                            "Api Error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "makeRequestForChapters",
                            "Api Error Response" + error.getMessage(), error.getStackTrace());
                }

                if (calledFrom == GeneralConstants.PURCHASED_CHAPTERS_ONCLICK_INVALID_SUMMARY && ChaptersDataManager.getInstance().checkIfAnyChaptersHaveValidSummary(context, purchasedBookObject.getServerId())) {
                    //Go to Read Book Screen
                    Intent intent = new Intent(context, ReadBookActivity.class);
                    intent.putExtra("BookObject", purchasedBookObject);
                    context.startActivity(intent);
                } else
                    VolleyErrorHandler.getVolleyErrorType(error, context);
            }
        };
        System.out.println("Check - api called");
        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForChapters",
                "Getting chapters list");
        VolleyGet.getInstance().makeJsonArrayRequestUnauthorized(Request.Method.GET,
                APIConstants.GET_CHAPTER_LIST + purchasedBookObject.getServerId(), null,
                chaptersListener, chaptersErrorListener);
    }

    /**
     * Fetches the key with an authorized string request, strips the first and last character of
     * the body, and stores the result both on the book and in the database.
     */
    private void getDecryptionKey() {
        Response.Listener<String> keyListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "getDecryptionKey",
                        "Success of getDecryptionKey");
                // The body is taken as a quoted JSON string, so dropping one character at each end
                // removes the quotes, for example a body of "abc" with its quotes becomes abc.
                String key = response.substring(1, response.length() - 1);

                purchasedBookObject.setDecryptionKey(key);

                PurchasedBooksDataManager.getInstance().updateBookDecryptionKey(context, purchasedBookObject.getServerId(), key);
            }
        };

        Response.ErrorListener keyErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "getDecryptionKey",
                            "Api Error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "getDecryptionKey",
                            "Api Error Response" + error.getMessage(), error.getStackTrace());
                }

                VolleyErrorHandler.getVolleyErrorType(error, context);
                error.printStackTrace();
            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "getDecryptionKey",
                "Getting decryption key");
        VolleyGet.getInstance().makeStringRequestAuthorized(Request.Method.GET,
                APIConstants.GET_ENCRYPTION_KEY + purchasedBookObject.getServerId(),
                keyListener, keyErrorListener);
    }

    /**
     * Saves the cover to the same <bookPath>/<serverId>.png path that setBookDetails and
     * onImageDownload use, then hands the book and its freshly set chapter list to
     * DownloadManager; completion comes back as the broadcast registered in onStart.
     */
    private void initializeDownload() {
        //Download the image file for the book
        new ImageDownloadTask(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png",
                0, this).execute(purchasedBookObject.getServerImageUrl());

        DownloadManager.getInstance().downloadChapters(context, purchasedBookObject);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home mirrors onBackPressed: isFromDashboard defaults to true, so normally the screen
        // just finishes.
        switch (item.getItemId()) {
            case android.R.id.home:
                //Start Dashboard Activity
                if (!getIntent().getBooleanExtra("isFromDashboard", true))
                    if (DeviceUtils.isOnline(context)) {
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

    @Override
    public void onBackPressed() {
        // Same rule as the home button, so both ways of leaving behave the same.
        if (!getIntent().getBooleanExtra("isFromDashboard", true))
            if (DeviceUtils.isOnline(context)) {
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        finish();
    }

    /**
     * A downloadId of -1 means the cover could not be saved, so the image falls back to loading
     * from the server URL through Volley.
     */
    @Override
    public void onImageDownload(long downloadId) {

        if (downloadId != -1) {
            // The database and the in-memory book get the same path, so the next setBookDetails
            // finds the file and skips the download.
            PurchasedBooksDataManager.getInstance().updateBookLocalImageUrl(context, purchasedBookObject.getServerId(), AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
            purchasedBookObject.setLocalImageUrl(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");

            //Load from local drive
            File iconFile = new File(purchasedBookObject.getLocalImageUrl());
            if (iconFile.exists()) {
                try {
                    nImgBook.setDefaultImageBitmap(ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + iconFile.getAbsolutePath()), 200));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "onImageDownload",
                            e.getMessage(), e.getStackTrace());
                    nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                }
            }

            // When the playback service holds this same book, its copy also gets the new path so
            // it points at the saved cover.
            if (MediaPlaybackServiceManager.getInstance().getCurrentBook(context) != null && MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getServerId() == purchasedBookObject.getServerId())
                MediaPlaybackServiceManager.getInstance().getCurrentBook(context).setLocalImageUrl(AppConfig.getBookPath(context, purchasedBookObject.getServerId()) + File.separator + purchasedBookObject.getServerId() + ".png");
        } else {
            nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            nImgBook.setErrorImageResId(R.drawable.app_icon_error);
            nImgBook.setImageUrl(purchasedBookObject.getServerImageUrl(), VolleyGet.getInstance().getImageLoader());
        }

    }

    /**
     * Opens the player with reset=true and the book with its chapter list, the same way Play does
     * for a book that is not current.
     */
    public void initializeStream() {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("reset", true);
        intent.putExtra("book", purchasedBookObject);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onStart",
                "Register broadcast receiver");
        // Listens for the app's download broadcast; a requestId of -1 means failure and only a
        // toast is shown.
        IntentFilter filter = new IntentFilter("com.dortavik.app.DOWNLOAD");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long requestId = intent.getLongExtra("requestId", -1);
                if (requestId != -1) {
                    Boolean isUpdateDownload = intent.getBooleanExtra("isForUpdate", false);
                    long bookServerId = intent.getLongExtra("bookServerId", 0);
                    // Any completed download clears isDownloading, even one for another book, and
                    // the toast wording depends on isForUpdate.
                    isDownloading = false;

                    if (!isUpdateDownload) {
                        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onStart",
                                "Book downloaded successfully");
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_download));
                    } else {
                        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onStart",
                                "Book updated successfully");
                        ToastUtils.showToastCenter(context, getString(R.string.purchased_activity_book_update));
                    }
                    // Update Book Details here
                    if (purchasedBookObject.getServerId() == bookServerId) {
                        purchasedBookObject = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookServerId);
                        btnDownload.setVisibility(View.GONE);
                        btnStream.setVisibility(View.GONE);
                        btnRemove.setVisibility(View.VISIBLE);
                        btnPlay.setVisibility(View.VISIBLE);
                        btnUpdate.setVisibility(View.GONE);

                        if (purchasedBookObject.hasValidAffiliatedDetails()) {
                            btnShop.setVisibility(View.VISIBLE);
                            btnShop.setText(purchasedBookObject.getAffiliatedLinkText());
                        } else
                            btnShop.setVisibility(View.GONE);
                    }

                } else {
                    ToastUtils.showToastCenter(context, getString(R.string.purchasedBook_download_fail));
                }
            }
        };
        // Registered in onStart and unregistered in onStop, so broadcasts are only received while
        // the screen is visible and onResume catches up on anything missed.
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onStop() {
        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onStop",
                "Unregister broadcast receiver");
        // Unregisters the receiver created in onStart; the two must stay paired, because
        // unregistering a receiver that was never registered throws.
        unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregisters the fragment's broadcast receiver before removing it, and nulls audioFrag so
        // onPostResume adds a fresh fragment next time.
        if (audioFrag != null) {
            Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onPause",
                    "Unregister broadcast receiver");
            audioFrag.unregisterBroadcast();
            getSupportFragmentManager().beginTransaction().remove(audioFrag).commit();
            audioFrag = null;
            if (cardAudioFrag.getVisibility() != View.GONE) {
                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "onPause",
                        "Removing audio fragment");
                cardAudioFrag.removeAllViews();
                cardAudioFrag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the book by id, overwrites the cached fields, saves them through updateBookDetails,
     * then redraws with setBookDetails.
     */
    private void makeRequestForBookDetails(long bookServerId) {
        Response.Listener<JSONObject> detailsListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForBookDetails",
                        "Success of makeRequestForBookDetails");
                purchasedBookObject.setBookName(response.optString("name"));
                purchasedBookObject.setAuthorName(response.optString("authorName"));
                purchasedBookObject.setIsbn(response.optString("isbn"));

                // The cover link is compared before it is overwritten; a changed link clears the
                // local image path in the database and in memory, so setBookDetails fetches and
                // saves the new cover.
                if (!response.optString("coverPhotoLink").equals(purchasedBookObject.getServerImageUrl())) {
                    //Cover image has been changed, so clear the book's local image link
                    PurchasedBooksDataManager.getInstance().updateBookLocalImageUrl(context, purchasedBookObject.getServerId(), "");
                    purchasedBookObject.setLocalImageUrl("");

                    purchasedBookObject.setServerImageUrl(response.optString("coverPhotoLink"));
                }
                // The server id is taken from the response, and the later calls in this listener
                // use it.
                purchasedBookObject.setServerId(response.optLong("id"));
                purchasedBookObject.setDescription(response.optString("description"));
                purchasedBookObject.setNarrator(response.optString("narratedBy"));
                purchasedBookObject.setDuration(response.optString("duration"));
                purchasedBookObject.setAffiliatedLink(response.optString("affiliatedLink"));
                purchasedBookObject.setAffiliatedIconServerUrl(response.optString("affiliateIconPath"));
                purchasedBookObject.setAffiliatedLinkText(response.optString("affiliateText"));
                purchasedBookObject.setServerVersion(response.optInt("version"));
                // Marks an update only when a local version is stored (non-zero) and it is below
                // the server's, for example local 2 and server 3 gives true, while a local 0
                // always gives false.
                if (purchasedBookObject.getVersion() != 0 && purchasedBookObject.getVersion() < purchasedBookObject.getServerVersion()) {
                    purchasedBookObject.setUpdated(true);
                } else
                    purchasedBookObject.setUpdated(false);
                PurchasedBooksDataManager.getInstance().updateBookDetails(context, purchasedBookObject);

                setBookDetails();
            }
        };

        // A failed refresh is only logged, so the cached details drawn in onCreate stay on screen.
        Response.ErrorListener detailsErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.getMessage() != null) {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "makeRequestForBookDetails",
                            "error Response" + error.getMessage(), error.getStackTrace());
                } else {
                    Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksActivity", "makeRequestForBookDetails",
                            "error Response" + error.getMessage(), error.getStackTrace());
                }

            }
        };
        Logger.getInstance().write(Logger.LogLevel.Info, "PurchasedBooksActivity", "makeRequestForBookDetails",
                "Getting book details");
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET,
                APIConstants.GET_BOOK_BY_ID + "?ID=" + bookServerId, null,
                detailsListener, detailsErrorListener);
    }

}
