/*
 * Robolectric tests of the player screen and MediaPlaybackService, driven on book 3, which setUp
 * marks downloaded. setUp registers shadow media info for the decrypted audio path and creates and
 * starts the service. tearDown destroys the service and clears the current book. play() opens
 * PlayerActivity with reset and book 3 and waits until the service plays; playing() waits for a
 * given chapter title while playing. Tests cover decryption and transport controls, chapter
 * changes, out-of-order decryption, saved positions, end of book, the notification button, the
 * bottom audio bar and release of the player and control receiver.
 */
package com.dortavik.app.UI.Player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dortavik.app.AppRun;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private Backend backend;
    private Application app;
    private ServiceController<MediaPlaybackService> controller;
    private MediaPlaybackService service;
    private final PurchasedBooksDataManager db = PurchasedBooksDataManager.getInstance();

    @Before
    public void setUp() throws Exception {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        AppRun.downloaded(3);
        // Every chapter decrypts to this one path, so a single entry lets the shadow player
        // prepare any chapter: duration 120000 ms and preparation delay 10 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(AppConfig.getDecryptedAudioPath(app))),
                new ShadowMediaPlayer.MediaInfo(120000, 10));
        controller = Robolectric.buildService(MediaPlaybackService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        MediaPlaybackServiceManager.getInstance().resetCurrentBook(app, new PurchasedBookObject());
    }

    @Test
    public void playerOpensOnTheCurrentChapterDecryptsAndPlaysIt() throws Exception {
        // Chapter positions start at zero, so index 1 opens "Chapter 2".
        db.updateCurrentChapterPosition(app, 3, 1);
        PlayerActivity player = play();
        assertEquals("Chapter 2", chapterName(player));
        // The decrypted file must equal the backend's audio for chapter 302 byte for byte.
        assertArrayEquals(backend.audio(3, 302), Files.readAllBytes(new File(AppConfig.getDecryptedAudioPath(app)).toPath()));

        // play() already left it playing, so the first click pauses and the second resumes.
        player.findViewById(R.id.imgBtnPlay).performClick();
        assertFalse(service.isPlaying());
        player.findViewById(R.id.imgBtnPlay).performClick();
        assertTrue(service.isPlaying());

        int at = service.getPlayerCurrentPosition();
        player.findViewById(R.id.imgBtnForward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Forward adds exactly 30000 ms, and backward then returns to the same position.
        assertEquals(at + 30000, service.getPlayerCurrentPosition());
        player.findViewById(R.id.imgBtnBackward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at, service.getPlayerCurrentPosition());

        SeekBar seek = player.findViewById(R.id.seekPlayer);
        // The seek bar counts seconds: 120000 ms gives a max of 120, and progress 40 seeks to
        // 40000 ms.
        assertEquals(120, seek.getMax());
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 40, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40000, service.getPlayerCurrentPosition());
    }

    @Test
    public void nextPreviousAndTheChapterListChangeTheChapter() throws Exception {
        PlayerActivity player = play();
        player.findViewById(R.id.imgBtnNext).performClick();
        playing(player, "Chapter 2");
        // Moving to "Chapter 2" stores current chapter index 1 for the book.
        assertEquals(1, db.getBookWithChaptersById(app, 3).getCurrentChapter());
        assertArrayEquals(backend.audio(3, 302), Files.readAllBytes(new File(AppConfig.getDecryptedAudioPath(app)).toPath()));
        player.findViewById(R.id.imgBtnPrev).performClick();
        playing(player, "Chapter 1");

        player.findViewById(R.id.btnPlayerChapters).performClick();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerExtChapterList);
        // The chapter list opens in a dialog; position 2 is the last chapter, so after choosing
        // it, next is disabled.
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(2) != null, 5000));
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        playing(player, "Chapter 3");
        assertFalse(player.findViewById(R.id.imgBtnNext).isEnabled());
    }

    @Test
    public void chaptersChosenQuicklyWhileDownloadingPlayTheLastOneEvenIfItIsDecryptedFirst() throws Exception {
        PlayerActivity player = play();
        SharedPreferenceManager.getInstance().setDownloading(app, true);
        List<Runnable> held = new ArrayList<>();
        // With the downloading flag set, each next click leaves one task in held. Running the
        // second before the first must still end on Chapter 3 with chapter 303's audio.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        player.findViewById(R.id.imgBtnNext).performClick();
        player.findViewById(R.id.imgBtnNext).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(2, held.size());
        held.get(1).run();
        held.get(0).run();
        playing(player, "Chapter 3");
        assertArrayEquals(backend.audio(3, 303), Files.readAllBytes(new File(AppConfig.getDecryptedAudioPath(app)).toPath()));
    }

    @Test
    public void positionIsSavedWhilePlayingAndResumed() throws Exception {
        PlayerActivity player = play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // After 25 s of playback the stored timestamp is at least 10000 ms, so position is saved
        // while playing.
        assertTrue(db.getTimeStamp(app, 3) >= 10000);
        player.findViewById(R.id.imgBtnPlay).performClick();
        long saved = db.getTimeStamp(app, 3);
        // Pausing stores the exact current position. Reopening must resume within 2000 ms after
        // it.
        assertEquals(service.getPlayerCurrentPosition(), saved);
        play();
        int at = service.getPlayerCurrentPosition();
        assertTrue(at + " after " + saved, at >= saved && at < saved + 2000);
    }

    @Test
    public void nextChapterFollowsAtTheEndAndAfterTheLastTheBookIsFinished() throws Exception {
        PlayerActivity player = play();
        for (String next : new String[] {"Chapter 2", "Chapter 3", null}) {
            SeekBar seek = player.findViewById(R.id.seekPlayer);
            // Seeking to 119 of 120 s and idling 2 s lets the chapter end; after the third chapter
            // no next chapter follows.
            shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 119, true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            if (next != null) playing(player, next);
        }
        assertTrue(AppRun.idleUntil(() -> MediaPlaybackServiceManager.getInstance().isLastChapterFinished(), 5000));
        assertFalse(service.isPlaying());
        PurchasedBookObject book = db.getBookWithChaptersById(app, 3);
        // A finished book resets to chapter index 0 with timestamp 0, so play starts over at
        // Chapter 1.
        assertEquals(0, book.getCurrentChapter());
        assertEquals(0, db.getTimeStamp(app, 3));
        player.findViewById(R.id.imgBtnPlay).performClick();
        playing(player, "Chapter 1");
    }

    @Test
    public void notificationButtonTogglesPlayAndPause() {
        play();
        // Each click of the notification's play button flips the service between paused and
        // playing.
        notificationButton().performClick();
        assertTrue(AppRun.idleUntil(() -> !service.isPlaying(), 5000));
        notificationButton().performClick();
        assertTrue(AppRun.idleUntil(service::isPlaying, 5000));
    }

    @Test
    public void bottomBarOnMyBooksShowsTheBookAndOpensThePlayer() {
        play();
        MyBooksActivity myBooks = Robolectric.buildActivity(MyBooksActivity.class,
                new Intent(app, MyBooksActivity.class).putExtra("isFromDashboard", true)).setup().get();
        View bar = myBooks.findViewById(R.id.fragAudio);
        // The bottom bar on My Books shows the current book's title and chapter; clicking it
        // starts the player.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(bar).contains("A Quiet Orchard"), 5000));
        assertTrue(AppRun.texts(bar).contains("Chapter 1"));
        bar.performClick();
        assertEquals(PlayerActivity.class.getName(), AppRun.nextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void eachScreensBottomBarStaysOneFragmentAcrossPauseAndResume() {
        play();
        BookObject book = new BookObject();
        book.setBookId(1);
        ActivityController<?>[] screens = {
                Robolectric.buildActivity(MyBooksActivity.class, new Intent(app, MyBooksActivity.class)),
                Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)),
                Robolectric.buildActivity(BookActivity.class, new Intent(app, BookActivity.class).putExtra("bookObject", book)),
                Robolectric.buildActivity(PurchasedBooksActivity.class,
                        new Intent(app, PurchasedBooksActivity.class).putExtra("Object", db.getBookWithChaptersById(app, 3)))};
        // Each screen goes through two pause/resume cycles and must still hold exactly one
        // AudioFrag. BookActivity gets only a book id.
        for (ActivityController<?> screen : screens) {
            screen.setup();
            for (int i = 0; i < 2; i++) {
                screen.pause().resume();
                shadowOf(Looper.getMainLooper()).idle();
            }
            FragmentActivity activity = (FragmentActivity) screen.get();
            assertEquals(activity.getLocalClassName(), 1, activity.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof AudioFrag).count());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void startingTheServiceAgainOrStoppingItReleasesItsPlayerAndControlReceiver() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        play();
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        // A second start command ends the earlier player, and exactly one receiver stays
        // registered for the AUDIO_CONTROL action.
        controller.startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, playing.getState());
        Intent control = new Intent("com.dortavik.app.AUDIO_CONTROL");
        assertEquals(1, shadowOf(app).getReceiversForIntent(control).size());
        ShadowMediaPlayer current = players.get(players.size() - 1);
        // Destroying the service ends the current player and leaves no control receiver.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, current.getState());
        assertEquals(0, shadowOf(app).getReceiversForIntent(control).size());
    }

    private PlayerActivity play() {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("reset", true).putExtra("book", db.getBookWithChaptersById(app, 3))).setup().get();
        assertTrue(AppRun.idleUntil(service::isPlaying, 10000));
        return player;
    }

    private void playing(PlayerActivity player, String chapter) {
        assertTrue(AppRun.idleUntil(() -> service.isPlaying() && chapter.equals(chapterName(player)), 10000));
    }

    private static String chapterName(PlayerActivity player) {
        return ((TextView) player.findViewById(R.id.txtPlayerChapterName)).getText().toString();
    }

    private View notificationButton() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the big content view of notification id 9 into a throwaway FrameLayout to reach
        // its play button.
        return shadowOf(nm).getNotification(9).bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.imgBtnPlay);
    }
}
