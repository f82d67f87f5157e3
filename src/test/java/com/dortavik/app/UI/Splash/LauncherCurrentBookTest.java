/*
 * Sets up a downloaded book 1 as the current book and registers its first chapter's file in
 * ShadowMediaPlayer. It then starts MediaPlaybackService and after that LauncherActivity. The
 * launcher must prepare that chapter in the service without playing it, which shows in an
 * AUDIO_PREPARED broadcast and the service's URI, and then route to DashboardActivity. tearDown
 * destroys the service and resets the current book to an empty PurchasedBookObject so that no
 * later test inherits it.
 */
package com.dortavik.app.UI.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dortavik.app.AppRun;
import com.dortavik.app.Business.Service.MediaPlaybackService;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.UI.Dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LauncherCurrentBookTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaPlaybackService> service;

    @After
    public void tearDown() {
        service.destroy();
        MediaPlaybackServiceManager.getInstance().resetCurrentBook(app, new PurchasedBookObject());
    }

    @Test
    public void startWithACurrentBookPreparesItsChapterThenRoutes() throws Exception {
        AppRun.backend();
        PurchasedBookObject book = AppRun.downloaded(1);
        Uri chapter = Uri.parse(book.getChapterList().get(0).getLocalUrl());
        // Registers the chapter URI with a 60000 ms duration and a 10 ms preparation delay so that
        // the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chapter), new ShadowMediaPlayer.MediaInfo(60000, 10));
        // A cleared DB4 first-run flag keeps the launcher from routing to DBUpdateActivity.
        SharedPreferenceManager.getInstance().setDB4FirstRun(app, false);
        SharedPreferenceManager.getInstance().setCurrentBookId(app, 1);
        // Drops activities queued earlier so that nextStarted sees only the launcher's.
        shadowOf(app).clearNextStartedActivities();
        // The service is created and started before the launcher, with flags 0 and start id 1.
        service = Robolectric.buildService(MediaPlaybackService.class).create().startCommand(0, 1);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = AppRun.nextStarted(10000);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.dortavik.app.AUDIO_PREPARED".equals(i.getAction())));
        assertEquals(chapter, service.get().getUri());
        assertFalse(service.get().isPlaying());
    }
}
