package com.dortavik.app.UI.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dortavik.app.AppRun;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;
import com.dortavik.app.UI.Player.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LauncherRoutesTest {

    private Backend backend;
    private Application app;
    private ServiceController<MediaPlaybackService> player;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        MediaPlaybackServiceManager.getInstance().setService(null);
        MediaPlaybackServiceManager.getInstance().resetCurrentBook(app, null);
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.destroy();
        }
        MediaPlaybackServiceManager.getInstance().setService(null);
        MediaPlaybackServiceManager.getInstance().resetCurrentBook(app, null);
    }

    private static Intent routed() {
        Intent next = AppRun.nextStarted(10000);
        assertNotNull("the launcher routed nowhere", next);
        return next;
    }

    @Test
    public void offlineGoesToMyBooks() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = routed();
        assertEquals(MyBooksActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isFromDashboard", true));
    }

    @Test
    public void downloadNotificationTapOpensMyBooks() {
        AppRun.launch(new Intent(app, LauncherActivity.class).putExtra("notificationType", 1)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        Intent next = routed();
        assertEquals(MyBooksActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("isFromDashboard", true));
    }

    @Test
    public void playerNotificationTapOpensThePlayerOnItsBookOrRestartsWhenNothingIsLoaded() throws Exception {
        File audio = new File(app.getFilesDir(), "Books/1/101.mp3");
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), backend.audio(1, 101));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getPath())), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PurchasedBookObject book = new PurchasedBookObject();
        book.setServerId(1);
        book.setBookName("The Lantern Keeper");
        book.setPublic(true);
        book.setDownloaded(true);
        PurchasedBooksDataManager.getInstance().insertBookDetails(app, book);
        ChapterObject chapter = new ChapterObject(101, "Chapter 1");
        chapter.setBookServerId(1);
        chapter.setLocalUrl(audio.getPath());
        chapter.setDownloaded(true);
        chapter.setOrder(1);
        ChaptersDataManager.getInstance().insertChapterDetails(app, chapter);
        SharedPreferenceManager.getInstance().setCurrentBookId(app, 1);
        SharedPreferenceManager.getInstance().setDB4FirstRun(app, false);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), service.getComponent().getClassName());
        player = Robolectric.buildService(MediaPlaybackService.class, service).create().startCommand(0, 1);
        Intent next = routed();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        DashboardActivity dashboard = AppRun.launch(next);
        assertTrue(AppRun.idleUntil(() -> dashboard.findViewById(R.id.ibtnPlay) != null, 10000));
        dashboard.findViewById(R.id.ibtnPlay).performClick();
        assertTrue(AppRun.idleUntil(() -> shadowOf(player.get()).getLastForegroundNotification() != null, 10000));
        Notification playing = shadowOf(player.get()).getLastForegroundNotification();
        Intent tap = shadowOf(playing.contentIntent).getSavedIntent();

        PlayerActivity screen = AppRun.launch(tap);
        assertFalse(screen.isFinishing());
        assertEquals("The Lantern Keeper", screen.getSupportActionBar().getTitle().toString());
        assertTrue(AppRun.texts(screen.getWindow().getDecorView()).contains("Chapter 1"));

        player.destroy();
        player = Robolectric.buildService(MediaPlaybackService.class).create().startCommand(0, 2);
        assertTrue(Robolectric.buildActivity(PlayerActivity.class, tap).create().get().isFinishing());
        Intent restart = routed();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
    }
}
