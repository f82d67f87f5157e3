/*
 * Checks ads across the screens: each banner must be visible with the text "Ad", and the
 * interstitial must be shown at set points, counted by the "Position" log entries that assertShown
 * reads. The static helpers player, stopPlayer, dashboard, ownedScreen and row are shared with
 * AdsProFlavourTest. player keeps its service controller in a static field so that stopPlayer, run
 * in tearDown, can destroy it and reset the current book.
 */
package com.dortavik.app.Business.GoogleAds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dortavik.app.AppRun;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.UI.ReadBook.ReadBookActivity;
import com.dortavik.app.UI.Splash.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;
    /**
     * Set by player and cleared by stopPlayer; null means no playback service is running.
     */
    private static ServiceController<MediaPlaybackService> service;

    @Before
    public void setUp() {
        AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "manager", null);
    }

    @After
    public void tearDown() {
        stopPlayer();
    }

    @Test
    public void bannersShowThePlaceholderOnTheBookOwnedBookAndPlayerScreensAndInTheListsAdRows() throws Exception {
        Intent bookScreen = AppRun.bookScreen(3);
        assertAd(AppRun.launch(bookScreen).findViewById(R.id.adBookDetailsBanner));
        assertAd(player(3).findViewById(R.id.adPlayerBanner));
        assertAd(ownedScreen(bookScreen).findViewById(R.id.adPurchasedBookDetailsBanner));
        DashboardActivity dashboard = dashboard(new Intent(app, DashboardActivity.class));
        dashboard.findViewById(R.id.imgDashboardPopularMore).performClick();
        assertAd(row(dashboard.findViewById(R.id.recyclerExtDashboardBooksList), 4));
        assertAd(row(AppRun.launch(new Intent(app, MyBooksActivity.class)).findViewById(R.id.recyclerMyBooks), 1));
    }

    @Test
    public void interstitialLoadedAtStartShowsAtMoreACategoryTheBookScreensAndEveryThirdReadingPage() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Starting the launcher loads the interstitial.
        assertTrue(InterstitialAdManager.getInstance().isAdLoaded());
        DashboardActivity dashboard = dashboard(AppRun.nextStarted(5000));
        dashboard.findViewById(R.id.imgDashboardPopularMore).performClick();
        // Show count as the walk goes on: 1 after More, 2 after a category, 3 on the book screen,
        // 4 on Read, then pages 0 and 1 keep it at 4 and page 2 makes it 5.
        assertShown(1);
        RecyclerView categories = dashboard.findViewById(R.id.recyclerExtNavCategoryList);
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        row(categories, 0).findViewById(R.id.txtNavDrawerItems).performClick();
        assertShown(2);
        RecyclerView list = dashboard.findViewById(R.id.recyclerExtDashboardBooksList);
        // Waits for the "Classics" title, so the category's books are loaded before the first row
        // is clicked.
        assertTrue(AppRun.idleUntil(() -> "Classics".contentEquals(((Toolbar) dashboard.findViewById(R.id.toolbar)).getTitle()), 10000));
        row(list, 0).findViewById(R.id.nImgBookCell).performClick();
        Intent bookScreen = AppRun.nextStarted(2000);
        AppRun.launch(bookScreen);
        assertShown(3);
        // Stores the book as purchased, so BookActivity opens the owned-book screen for it.
        PurchasedBooksDataManager.getInstance().insertBookDetails(app, new PurchasedBookObject((BookObject) bookScreen.getSerializableExtra("bookObject")));
        ownedScreen(bookScreen).findViewById(R.id.btnBookDetailsRead).performClick();
        assertShown(4);
        ReadBookActivity reader = AppRun.launch(AppRun.nextStarted(10000));
        ViewPager pager = reader.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        // Idles 1.5 s on a condition that is never true, giving a wrong show time to log before
        // the count is checked.
        AppRun.idleUntil(() -> false, 1500);
        assertShown(4);
        pager.setCurrentItem(2);
        assertShown(5);
    }

    @Test
    public void playbackRunningWhenTheInterstitialShowsResumesAfterItCloses() throws Exception {
        // Loads the interstitial before playback starts.
        InterstitialAdManager.getInstance().initInterstitialAd(app);
        player(3);
        MediaPlaybackService playback = service.get();
        DashboardActivity dashboard = dashboard(new Intent(app, DashboardActivity.class));
        // Show count taken before the click, so exactly one more is expected.
        int shown = ShadowLog.getLogsForTag("Position").size();
        dashboard.findViewById(R.id.imgDashboardPopularMore).performClick();
        assertTrue(playback.isPlaying());
        // the shown ad takes the audio focus: the system tells the service, which pauses
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsMusicActive(true);
        // Sends a transient focus loss to the listener the service last registered, as the system
        // would when the ad takes focus.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playback.isPlaying());
        // Playback must resume within 5 s without any further call from the test.
        assertTrue(AppRun.idleUntil(playback::isPlaying, 5000));
        assertShown(shown + 1);
    }

    /** Owns and downloads the book and plays it from the player screen (stopped by stopPlayer). */
    static PlayerActivity player(long id) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears services recorded by earlier steps.
        shadowOf(app).clearStartedServices();
        PurchasedBookObject book = AppRun.downloaded(id);
        // Registers a 120000 ms duration and a 10 ms prepare delay for the decrypted audio path,
        // so the shadow player can prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(AppConfig.getDecryptedAudioPath(app))),
                new ShadowMediaPlayer.MediaInfo(120000, 10));
        // The service is created and started before the screen is launched, and kept in the static
        // field for stopPlayer.
        service = Robolectric.buildService(MediaPlaybackService.class).create().startCommand(0, 1);
        PlayerActivity screen = AppRun.launch(new Intent(app, PlayerActivity.class).putExtra("reset", true).putExtra("book", book));
        // Waits until the service reports playing before handing back the screen.
        assertTrue(AppRun.idleUntil(service.get()::isPlaying, 10000));
        return screen;
    }

    static void stopPlayer() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        // Resets the current book to an empty one even when no service was running.
        MediaPlaybackServiceManager.getInstance().resetCurrentBook(RuntimeEnvironment.getApplication(), new PurchasedBookObject());
    }

    static DashboardActivity dashboard(Intent intent) {
        DashboardActivity dashboard = AppRun.launch(intent);
        // Waits for the dashboard's main layout to become visible, which means its content has
        // loaded.
        assertTrue(AppRun.idleUntil(() -> dashboard.findViewById(R.id.relLayDashboard).getVisibility() == View.VISIBLE, 10000));
        return dashboard;
    }

    /** The owned-book screen BookActivity opens for a book in the DB (other screens started meanwhile, e.g. by a launcher still alive, are passed over). */
    static android.app.Activity ownedScreen(Intent bookScreen) {
        // Only created: BookActivity itself starts the owned-book screen for a stored book.
        Robolectric.buildActivity(BookActivity.class, bookScreen).create();
        Intent[] owned = new Intent[1];
        assertTrue(AppRun.idleUntil(() -> {
            // Drains the started-activity queue until a PurchasedBooksActivity intent turns up;
            // the one-element array holds the result, since a lambda can only change a captured
            // array's content.
            for (Intent next; owned[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                owned[0] = next.getComponent().getClassName().equals(PurchasedBooksActivity.class.getName()) ? next : null;
            }
            return owned[0] != null;
        }, 5000));
        return AppRun.launch(owned[0]);
    }

    static View row(RecyclerView list, int position) {
        // Waits until the row at this position has a bound view holder.
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 10000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertAd(View banner) {
        assertTrue(banner.isShown());
        assertEquals(List.of("Ad"), AppRun.texts(banner));
    }

    /** The app asked the loaded interstitial to show this many times (its Log.d), and never found it unloaded (Logger error). */
    private static void assertShown(int times) {
        AppRun.idleUntil(() -> ShadowLog.getLogsForTag("Position").size() >= times, 5000);
        // After the count reaches the target, idles another 300 ms so an extra show would be
        // logged and fail the equality check.
        AppRun.idleUntil(() -> false, 300);
        assertEquals(times, ShadowLog.getLogsForTag("Position").size());
        assertEquals(List.of(), ShadowLog.getLogsForTag("InterstitialAdManager"));
    }
}
