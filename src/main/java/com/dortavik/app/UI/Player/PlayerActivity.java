/*
 * Shows the audiobook player screen and drives a running MediaPlaybackService through the buttons,
 * the seek bar and a chapter dialog, for the book held by MediaPlaybackServiceManager. onCreate
 * picks the book (from the intent when "reset" is set, otherwise the manager's current book),
 * builds the views in setupLayout and then either starts the chapter after a 500 ms delay or
 * refreshes the UI for what is already loaded. The service reports back through four broadcasts,
 * registered in onStart and unregistered in onStop. The prepared and toggle broadcasts call
 * refreshPlayerUI, which starts seekBarUpdater, a 500 ms loop that moves the seek bar and writes
 * the position to the local database. isActive, set in onResume and cleared in onPause, keeps the
 * progress dialog from opening while the screen is not in front.
 */
package com.dortavik.app.UI.Player;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.dortavik.app.BuildConfig;
import com.dortavik.app.Business.GoogleAds.BannerAdManager;
import com.dortavik.app.Business.ImageHandling.ImageModifier;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.Splash.LauncherActivity;
import com.dortavik.app.Utils.ToastUtils;
import com.google.android.gms.ads.AdView;
import com.calbetra.logger.Business.Logger;
import com.calbetra.recyclerextended.RecyclerViewExtended;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

public class PlayerActivity extends AppCompatActivity {

    /**
     * initReceivers creates all four receivers on each onStart, and onStop sets each one back to
     * null after unregistering it, so null here means "not registered".
     */
    private BroadcastReceiver controlReceiver;
    private BroadcastReceiver preparedReceiver;
    private BroadcastReceiver errorReceiver;
    private BroadcastReceiver completeReceiver;

    /**
     * This is the activity itself, assigned first in onCreate; seekBarUpdater, the listeners and
     * the receivers all use it, so none of them may run before onCreate.
     */
    private Context context;
    private ProgressDialog progressDialog;
    private TextView txtAudible;
    private TextView txtChapterName;
    private NetworkImageView nImgBook;
    private ImageView imgBookPlayMusic;
    private Button btnChapter;

    private SeekBar seekPlayer;
    private TextView txtStart;
    private TextView txtEnd;

    private ImageButton imgBtnPlay;

    /**
     * Taken once from MediaPlaybackServiceManager in onCreate. When it is null the activity starts
     * the service and finishes before setupLayout, so every listener built there relies on it
     * being non-null.
     */
    private MediaPlaybackService service;

    /**
     * Created with the no-argument constructor, so it posts to the thread that builds the
     * activity, which is the UI thread. seekBarUpdater reposts itself here; onStop and
     * completeReceiver remove it.
     */
    private Handler seekHandler = new Handler();
    /**
     * True when the intent carries "reset": the book comes from the intent's "book" extra and
     * playback is started from a delayed Runnable behind the progress dialog.
     */
    private Boolean reset = false;
    /**
     * True only between onResume and onPause. The delayed start Runnable can fire after the user
     * has left, and showProgress checks this flag so the dialog is not shown then.
     */
    private Boolean isActive = false;

    // Periodically updates the elapsed time and seek bar
    Runnable seekBarUpdater = new Runnable() {

        // Formats the position as minutes plus leftover seconds, e.g. 125000 ms gives toMinutes 2
        // and toSeconds 125 - 120 = 5, shown as "02 : 05 ". The seek bar counts whole seconds,
        // matching the max set in refreshPlayerUI.
        @Override
        public void run() {
            try {
                PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                long currentPosition = service.getPlayerCurrentPosition();
                txtStart.setText(String.format(
                        "%02d : %02d ",
                        TimeUnit.MILLISECONDS.toMinutes(currentPosition),
                        TimeUnit.MILLISECONDS.toSeconds(currentPosition) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition))));
                seekPlayer.setProgress((int) currentPosition / 1000);

                // The repost comes after the position has been read, so if
                // getPlayerCurrentPosition throws IllegalStateException the loop stops, and only
                // another refreshPlayerUI call starts it again.
                seekHandler.postDelayed(this, 500L);

                // Update local database timestamp
                if (currentPosition > lastStored + 10000L) {
                    // Throttles database writes to one per 10 s of forward progress. For example,
                    // with lastStored at 0, the first write happens at 10001 ms and the next one
                    // after 20001 ms. After a backward seek from 60000 to 5000, nothing is written
                    // until the position passes 70000.
                    lastStored = currentPosition;
                    PurchasedBooksDataManager.getInstance().updateTimeStamp(context, book.getServerId(), currentPosition);
                }
            } catch (IllegalStateException e) {
                Logger.getInstance().write(Logger.LogLevel.Error,
                        "PlayerActivity", "run", e.getMessage(), e.getStackTrace());
            }
        }
    };

    private RecyclerViewExtended recyclerChapter;
    private ChapterAdapter chapterAdapter;
    private RecyclerView.LayoutManager layoutManagerChapter;

    /**
     * Position in ms that was last written to the database. onCreate sets it to 0, and
     * refreshPlayerUI sets it to the player's current position so the throttle counts from there.
     */
    private long lastStored;

    private long currentPercentage;

    private ImageButton imgBtnNext;
    private ImageButton imgBtnPrev;

    private WebView webAudible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);
        context = PlayerActivity.this;

        // Clears the write throttle for this screen before any playback update can arrive.
        lastStored = 0;
        currentPercentage = 0;

        // Setup loading screen
        progressDialog = new ProgressDialog(context);
        // Only configured here; showProgress opens it and hideProgress, called from
        // preparedReceiver, closes it.
        progressDialog.setMessage(getString(R.string.player_activity_preparing_audio));

        // Get the service
        service = MediaPlaybackServiceManager.getInstance().getService();

        txtAudible = findViewById(R.id.txtPlayerAudible);
        // Opened from the notification but with no service, or with no media URI loaded: the
        // activity hands off to LauncherActivity and returns before any view setup, so nothing
        // below touches the missing service.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            if (service == null || service.getUri() == null) {
                Intent intent = new Intent(context, LauncherActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }

        SharedPreferenceManager sharedPreferenceManager = SharedPreferenceManager.getInstance();
        // The literal string "null" is treated like a missing value in both branches below, so the
        // link only appears when both the link and its text are real, non-empty values.
        final String playerLink = sharedPreferenceManager.getPlayerLink(context);
        String playerLinkText = sharedPreferenceManager.getPlayerLinkText(context);

        // When IS_FREE is set, the banner ad is shown and the link also requires the
        // R.bool.ad_show resource. In other builds the banner is hidden and the link depends only
        // on the two preference values.
        if (BuildConfig.IS_FREE) {
            AdView adPlayerBanner = findViewById(R.id.adPlayerBanner);
            BannerAdManager.showBannerAd(context, getString(R.string.google_ad_application_id), adPlayerBanner);

            if (context.getResources().getBoolean(R.bool.ad_show) &&
                    playerLink != null &&
                    !playerLink.equalsIgnoreCase("null") &&
                    !playerLink.isEmpty() &&
                    playerLinkText != null &&
                    !playerLinkText.equalsIgnoreCase("null") &&
                    !playerLinkText.isEmpty()) {
                txtAudible.setVisibility(View.VISIBLE);
                txtAudible.setText(playerLinkText);
                txtAudible.setPaintFlags(txtAudible.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txtAudible.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(playerLink));
                        // resolveActivity checks that some app can open the link; without one,
                        // startActivity would throw ActivityNotFoundException, so a centered toast
                        // is shown instead.
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                        }
                    }
                });
            } else {
                txtAudible.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.adPlayerBanner).setVisibility(View.GONE);
            if (playerLink != null &&
                    !playerLink.equalsIgnoreCase("null") &&
                    !playerLink.isEmpty() &&
                    playerLinkText != null &&
                    !playerLinkText.equalsIgnoreCase("null") &&
                    !playerLinkText.isEmpty()) {
                txtAudible.setVisibility(View.VISIBLE);
                txtAudible.setPaintFlags(txtAudible.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                txtAudible.setText(playerLinkText);
                txtAudible.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(playerLink));
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            ToastUtils.showToastCenter(context, getString(R.string.handle_no_application));
                        }
                    }
                });
            } else {
                txtAudible.setVisibility(View.GONE);
            }
        }

        // With no service yet, the activity starts MediaPlaybackService and finishes at once
        // rather than waiting; the screen has to be opened again once the service exists.
        if (service == null) {
            Logger.getInstance().write(Logger.LogLevel.Info,
                    "PlayerActivity",
                    "onCreate",
                    "Starting media playback service");
            Intent intent = new Intent(getApplicationContext(), MediaPlaybackService.class);
            startService(intent);
            finish();
        } else {
            PurchasedBookObject book;
            // The reset path clears the last-chapter-finished flag so that the play button does
            // not call replayBook for this new book. The book itself comes from the intent.
            if (getIntent().getBooleanExtra("reset", false)) {
                MediaPlaybackServiceManager.getInstance().setLastChapterFinished(false);
                book = (PurchasedBookObject) getIntent().getSerializableExtra("book");
                reset = true;
            } else {
                book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                reset = false;
            }

            // A book with no chapter list or an empty one is logged, reported with a toast, and
            // the activity closes. Otherwise the book is stored as current before setupLayout,
            // because setupLayout and every listener read it back from the manager.
            if (book != null && book.getChapterList() != null && book.getChapterList().size() != 0) {
                MediaPlaybackServiceManager.getInstance().setCurrentBook(context, book);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(book.getBookName());
                setupLayout();

                if (reset) {
                    // Playback starts 500 ms later, once the screen is active, behind the progress
                    // dialog. The AUDIO_PREPARED receiver hides the dialog and refreshes the UI.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showProgress();
                            MediaPlaybackServiceManager.getInstance().playCurrentChapter(context);
                        }
                    }, 500L);
                } else {
                    // Chapter index is getCurrentChapter cast to int and used directly as a list
                    // position.
                    txtChapterName.setText(book.getChapterList().get((int) book.getCurrentChapter()).getChapterName());
                    // Detects a first play: chapter 0, stored timestamp 0 and the service idle.
                    // Writing timestamp 1 means reopening the book no longer takes this branch.
                    // The book is then reloaded with its chapters from the database so the manager
                    // holds the updated row. No progress dialog is shown on this path;
                    // preparedReceiver updates the UI once the audio is ready.
                    if (book.getCurrentChapter() == 0 && Long.valueOf(book.getTimeStamp()) == 0 && !service.isPlaying()) {
                        // First time playing this book
                        long timeStamp = 1;
                        PurchasedBooksDataManager.getInstance().updateTimeStamp(context, book.getServerId(), timeStamp);
                        MediaPlaybackServiceManager.getInstance().setCurrentBook(context, PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, book.getServerId()));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MediaPlaybackServiceManager.getInstance().playCurrentChapter(context);
                            }
                        }, 500L);
                    } else {
                        // The service is currently playing/paused on this chapter
                        refreshPlayerUI();
                    }
                }
            } else {
                Logger.getInstance().write(Logger.LogLevel.Error,
                        "PlayerActivity",
                        "onCreate",
                        "This book has no chapters");
                ToastUtils.showToastCenter(context, getString(R.string.player_activity_book_invalid));
                finish();
            }
        }
    }

    /**
     * Binds the views, the cover image and all control listeners. onCreate calls it once, after
     * the current book has been set in the manager.
     */
    private void setupLayout() {
        nImgBook = findViewById(R.id.nImgPlayer);
        imgBookPlayMusic = findViewById(R.id.imgBookPlayMusic);
        btnChapter = findViewById(R.id.btnPlayerChapters);
        txtChapterName = findViewById(R.id.txtPlayerChapterName);
        PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);

        // The cover is chosen in three cases. A book that is not downloaded loads its server image
        // through Volley's ImageLoader. A downloaded book whose local file exists gets a
        // downscaled local bitmap. A downloaded book whose file is missing falls back to the
        // server image.
        if (!book.isDownloaded()) {
            imgBookPlayMusic.setVisibility(View.GONE);
            nImgBook.setVisibility(View.VISIBLE);
            nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
            nImgBook.setErrorImageResId(R.drawable.app_icon_error);
            nImgBook.setImageUrl(book.getServerImageUrl(),
                    VolleyGet.getInstance().getImageLoader());
        } else {
            File file = new File(book.getLocalImageUrl());
            if (file.exists()) {
                imgBookPlayMusic.setVisibility(View.VISIBLE);
                nImgBook.setVisibility(View.GONE);
                try {
                    imgBookPlayMusic.setImageBitmap(ImageModifier.DownscaleBitmap(context, Uri.parse("file://" + file.getAbsolutePath()), 200));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Logger.getInstance().write(Logger.LogLevel.Error, "PlayerActivity", "setupLayout", e.getMessage(), e.getStackTrace());
                    imgBookPlayMusic.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_icon_default));
                }
            } else {
                imgBookPlayMusic.setVisibility(View.GONE);
                nImgBook.setVisibility(View.VISIBLE);
                nImgBook.setDefaultImageResId(R.drawable.app_icon_default);
                nImgBook.setErrorImageResId(R.drawable.app_icon_error);
                nImgBook.setImageUrl(book.getServerImageUrl(),
                        VolleyGet.getInstance().getImageLoader());
            }
        }

        // The dialog and its adapter are rebuilt on every click, reading the current book at that
        // moment so they reflect chapter changes made since setupLayout ran.
        btnChapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.chapter_dialog);
                recyclerChapter = dialog.findViewById(R.id.recyclerExtChapterList);
                layoutManagerChapter = new LinearLayoutManager(context);
                recyclerChapter.setLayoutManager(layoutManagerChapter);
                recyclerChapter.setupHandlers();

                // Find the index of the current chapter
                int currentChapterPosition = 0;
                // There is no break, so the last chapter whose server id matches the manager's
                // chapter object wins; if none match, the index stays 0. The adapter receives this
                // index, while the scroll below uses the book's getCurrentChapter.
                for (int i = 0; i < book.getChapterList().size(); i++) {
                    if (MediaPlaybackServiceManager.getInstance().getChapterObject().getServerId() ==
                            book.getChapterList().get(i).getServerId()) {
                        currentChapterPosition = i;
                    }
                }

                chapterAdapter = new ChapterAdapter(context,
                        book.getChapterList(),
                        currentChapterPosition,
                        recyclerChapter,
                        new ChapterCallback() {
                            @Override
                            public void onChapterSelected(int index, ChapterObject chapter) {
                                // The dialog closes first; then the old audio manager is removed
                                // before startChapter. The next and previous buttons follow the
                                // same order.
                                dialog.dismiss();
                                // Remove old audio listener
                                MediaPlaybackServiceManager.getInstance().getService().removeAudioManager();
                                // Start new chapter
                                MediaPlaybackServiceManager.getInstance().startChapter(context, chapter);
                            }
                        });
                recyclerChapter.setAdapter(chapterAdapter);
                recyclerChapter.getLayoutManager().scrollToPosition((int) book.getCurrentChapter());
                dialog.show();
            }
        });

        final ImageButton imgBtnBackward = findViewById(R.id.imgBtnBackward);
        imgBtnBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // How far rewind and fastForward move is decided inside the service.
                service.rewind();
            }
        });

        imgBtnNext = findViewById(R.id.imgBtnNext);
        imgBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove old audio listener
                MediaPlaybackServiceManager.getInstance().getService().removeAudioManager();
                // Start next chapter
                MediaPlaybackServiceManager.getInstance().startNextChapter(context);
            }
        });

        imgBtnPrev = findViewById(R.id.imgBtnPrev);
        imgBtnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remove old audio listener
                MediaPlaybackServiceManager.getInstance().getService().removeAudioManager();
                // Start prev chapter
                MediaPlaybackServiceManager.getInstance().startPrevChapter(context);
            }
        });

        final ImageButton imgBtnForward = findViewById(R.id.imgBtnForward);
        imgBtnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.fastForward();
            }
        });

        seekPlayer = findViewById(R.id.seekPlayer);
        // Stays disabled until refreshPlayerUI finds a chapter that is not the finished end of the
        // book.
        seekPlayer.setEnabled(false);

        seekPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress is in seconds, so 90 becomes seekTo(90000). The
                // setProgress calls from seekBarUpdater arrive with fromUser false and so never
                // loop back into seekTo.
                if (fromUser) {
                    service.seekTo(progress * 1000);
                }
            }
        });

        txtStart = findViewById(R.id.txtStartTime);
        txtEnd = findViewById(R.id.txtEndTime);

        imgBtnPlay = findViewById(R.id.imgBtnPlay);
        imgBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                // After the last chapter has finished, the button replays the book. Otherwise it
                // toggles: when idle it calls setupAudioManager, and when playing it saves the
                // player state under the book's server id, then removes the audio manager. The
                // icon is not changed here; controlReceiver and refreshPlayerUI set it.
                if (MediaPlaybackServiceManager.getInstance().isLastChapterFinished()) {
                    MediaPlaybackServiceManager.getInstance().replayBook(context);
                } else {
                    if (!service.isPlaying()) {
                        service.setupAudioManager();
                    } else {
                        service.saveMediaPlayerState(book.getServerId());
                        service.removeAudioManager();
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering on each onStart pairs with the unregistering in onStop, so the receivers
        // only act while the screen is visible.
        initReceivers();
    }

    @Override
    protected void onStop() {
        // Un-register receivers
        Logger.getInstance().write(Logger.LogLevel.Info,
                "PlayerActivity",
                "onStop",
                "Un-register broadcast receivers");
        if (controlReceiver != null) {
            unregisterReceiver(controlReceiver);
            controlReceiver = null;
        }
        if (preparedReceiver != null) {
            unregisterReceiver(preparedReceiver);
            preparedReceiver = null;
        }

        if (errorReceiver != null) {
            unregisterReceiver(errorReceiver);
            errorReceiver = null;
        }

        if (completeReceiver != null) {
            // context is this activity, so this matches the unregisterReceiver calls above.
            context.unregisterReceiver(completeReceiver);
            completeReceiver = null;
        }

        // Remove handlers
        seekHandler.removeCallbacks(seekBarUpdater);

        // Because the updater is removed here, the UI stops updating while the screen is stopped;
        // onResume restarts it through refreshPlayerUI when the service is running.
        super.onStop();
    }

    private void showProgress() {
        // The isShowing check avoids a second show, and isActive blocks showing from a delayed
        // Runnable after onPause.
        if (!progressDialog.isShowing() && isActive) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Brings every control in line with the service and the manager: chapter name, play or pause
     * icon, previous and next buttons, duration label and seek range. With 3 chapters, index 0
     * disables previous only and index 2 disables next only. It finishes by either pinning the bar
     * at the end or enabling it and starting the updater.
     */
    private void refreshPlayerUI() {
        // Update UI
        Logger.getInstance().write(Logger.LogLevel.Debug,
                "PlayerActivity",
                "refreshPlayerUI",
                "Updating audio player ui");
        PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
        txtChapterName.setText(book.getChapterList().get((int) book.getCurrentChapter()).getChapterName());
        if (service.isPlaying()) {
            imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
        } else {
            imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
        }
        imgBtnPrev.setEnabled(MediaPlaybackServiceManager.getInstance().getCurrentChapterIndex() != 0);
        imgBtnNext.setEnabled(MediaPlaybackServiceManager.getInstance().getCurrentChapterIndex() != book.getChapterList().size() - 1);

        long totalTime = service.getPlayerDuration();
        // Resets the write throttle to the current position, so seekBarUpdater writes only after
        // 10 s more playback from here.
        lastStored = service.getPlayerCurrentPosition();
        txtEnd.setText(String.format(
                "%02d : %02d ",
                TimeUnit.MILLISECONDS.toMinutes(totalTime),
                TimeUnit.MILLISECONDS.toSeconds(totalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTime))));
        // The seek range is in whole seconds, e.g. 3599000 ms gives a max of 3599 and the label
        // "59 : 59 ". Minutes are not folded into hours, so 3725000 ms is shown as "62 : 05 ".
        seekPlayer.setMax((int) totalTime / 1000);

        // Once the last chapter has finished, the start label shows the full duration, the bar is
        // pinned at its max and the updater is not started.
        if (MediaPlaybackServiceManager.getInstance().isLastChapterFinished()) {
            txtStart.setText(String.format(
                    "%02d : %02d ",
                    TimeUnit.MILLISECONDS.toMinutes(totalTime),
                    TimeUnit.MILLISECONDS.toSeconds(totalTime) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTime))));

            seekPlayer.setProgress(seekPlayer.getMax());
        } else {
            seekPlayer.setEnabled(true);
            // removeCallbacks in onStop and in completeReceiver removes every pending post of
            // seekBarUpdater at once.
            seekHandler.postDelayed(seekBarUpdater, 500L);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A screen opened from the notification first starts DashboardActivity with CLEAR_TOP
            // and NEW_TASK, so that leaving the player lands on the dashboard; onBackPressed does
            // the same.
            if (getIntent().getBooleanExtra("fromNotification", false)) {
                Intent intent = new Intent(PlayerActivity.this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; finish alone closes the screen after the optional
        // dashboard start.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            Intent intent = new Intent(PlayerActivity.this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Registers the four receivers the service uses to report toggles, readiness, errors and
     * chapter changes. Each one is stored in its field so that onStop can unregister it.
     */
    private void initReceivers() {
        Logger.getInstance().write(Logger.LogLevel.Info,
                "PlayerActivity",
                "initReceivers",
                "Registering broadcast receivers");
        // Music control receivers
        controlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "PlayerActivity",
                        "onReceive",
                        "Receiving control receiver");
                // The "action" extra defaults to -1, which matches no case, so an intent without
                // it changes nothing. Once the book has finished, a full refreshPlayerUI runs
                // instead of an icon swap.
                if (!MediaPlaybackServiceManager.getInstance().isLastChapterFinished()) {
                    switch (intent.getIntExtra("action", -1)) {
                        case GeneralConstants.NOTIFICATION_ACTION_PLAY:
                            imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_pause));
                            break;
                        case GeneralConstants.NOTIFICATION_ACTION_PAUSE:
                            imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                            break;
                    }
                } else {
                    refreshPlayerUI();
                }
            }
        };
        registerReceiver(controlReceiver, new IntentFilter("com.dortavik.app.AUDIO_TOGGLE"));

        preparedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "PlayerActivity",
                        "onReceive",
                        "Receiving prepared receiver");
                // The dialog opened for the reset start closes here. setupAudioManager runs before
                // refreshPlayerUI, so the icon reflects the state after that call.
                hideProgress();
                service.setupAudioManager();
                refreshPlayerUI();
            }
        };
        registerReceiver(preparedReceiver, new IntentFilter("com.dortavik.app.AUDIO_PREPARED"));

        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "PlayerActivity",
                        "onReceive",
                        "Receiving error receiver");
                // Any playback error simply closes the player screen.
                finish();
            }
        };
        registerReceiver(errorReceiver, new IntentFilter("com.dortavik.app.AUDIO_ERROR"));

        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.getInstance().write(Logger.LogLevel.Info,
                        "PlayerActivity",
                        "onReceive",
                        "Receiving complete receiver");
                PurchasedBookObject book = MediaPlaybackServiceManager.getInstance().getCurrentBook(context);
                imgBtnPlay.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.player_media_play));
                int currentIndex = (int) MediaPlaybackServiceManager.getInstance().getCurrentBook(context).getCurrentChapter();
                // With 5 chapters, index 0 to 3 shows the new chapter's name; index 4 stops the
                // updater and pins the bar at its max. setSelected(true) is what lets a TextView
                // marquee scroll a long name.
                if (currentIndex < book.getChapterList().size() - 1) {
                    txtChapterName.setText(book.getChapterList().get(currentIndex).getChapterName());
                    txtChapterName.setSelected(true);
                } else {
                    // Last chapter reached, stop updating the seek bar
                    seekHandler.removeCallbacks(seekBarUpdater);
                    seekPlayer.setProgress(seekPlayer.getMax());
                }
            }
        };
        registerReceiver(completeReceiver, new IntentFilter("com.dortavik.app.START_CHAPTER"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // Refreshes only when the service's static running flag is set; without it,
        // refreshPlayerUI would query a player that is not running.
        if (MediaPlaybackService.running) {
            refreshPlayerUI();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that a delayed showProgress from this point on does
        // nothing.
        isActive = false;
        super.onPause();
    }
}
