/*
 * Checks that in this build no ads appear: starting from the launcher it walks the dashboard book
 * list, a book screen, the player, the owned-book screen and My Books, expecting collapsed
 * banners, ad rows with no text and no loaded interstitial. It reuses the static helpers of
 * AdsTest, and tearDown calls AdsTest.stopPlayer to destroy the player service they start and
 * reset the current book.
 */
package com.dortavik.app.Business.GoogleAds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dortavik.app.AppRun;
import com.dortavik.app.R;
import com.dortavik.app.UI.Dashboard.AllBooksAdapter;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;
import com.dortavik.app.UI.MyBooks.MyBooksAdapter;
import com.dortavik.app.UI.Splash.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsProFlavourTest {
    private Application app;

    @Before
    public void setUp() {
        AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        // Nulls the InterstitialAdManager singleton so getInstance builds a new one and no ad
        // loaded by an earlier test is seen.
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "manager", null);
    }

    @After
    public void tearDown() {
        AdsTest.stopPlayer();
    }

    @Test
    public void noBannerOnTheBookOwnedBookAndPlayerScreensNoneInTheListsAndNoInterstitial() throws Exception {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        DashboardActivity dashboard = AdsTest.dashboard(AppRun.nextStarted(5000));
        dashboard.findViewById(R.id.imgDashboardPopularMore).performClick();
        RecyclerView list = dashboard.findViewById(R.id.recyclerExtDashboardBooksList);
        View adRow = AdsTest.row(list, 4);
        // Position 4 still has the ad view type, but its row shows no text.
        assertEquals(AllBooksAdapter.ITEM_TYPE_AD, list.getAdapter().getItemViewType(4));
        assertEquals(List.of(), AppRun.texts(adRow));
        AdsTest.row(list, 0).findViewById(R.id.nImgBookCell).performClick();
        Intent bookScreen = AppRun.nextStarted(2000);
        assertEquals(View.GONE, AppRun.launch(bookScreen).findViewById(R.id.adBookDetailsBanner).getVisibility());
        assertEquals(View.GONE, AdsTest.player(4).findViewById(R.id.adPlayerBanner).getVisibility());
        assertEquals(View.GONE, AdsTest.ownedScreen(bookScreen).findViewById(R.id.adPurchasedBookDetailsBanner).getVisibility());
        RecyclerView myBooks = AppRun.launch(new Intent(app, MyBooksActivity.class)).findViewById(R.id.recyclerMyBooks);
        assertEquals(List.of(), AppRun.texts(AdsTest.row(myBooks, 1)));
        assertEquals(MyBooksAdapter.TYPE_AD, myBooks.getAdapter().getItemViewType(1));
        // The launcher has run, yet no interstitial was loaded.
        assertFalse(InterstitialAdManager.getInstance().isAdLoaded());
        // No "Position" log, which AdsTest counts as one request to show the interstitial, so
        // nothing was shown.
        assertEquals(List.of(), ShadowLog.getLogsForTag("Position"));
    }
}
