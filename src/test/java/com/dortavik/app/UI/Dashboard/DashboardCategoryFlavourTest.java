/*
 * Robolectric tests of the dashboard in the category flavour, run against the in-process test
 * backend from AppRun. The first test pages the book grid by scrolling and checks that other
 * dashboard sections, the drawer and search are off. The second test walks from the like dialog to
 * the feedback dialog. Both tests count backend requests through requests(), so setUp must record
 * the request log size before anything is launched.
 */
package com.dortavik.app.UI.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dortavik.app.AppRun;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DashboardCategoryFlavourTest {
    private Application app;
    private Backend backend;
    private int before;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        // Requests already logged by earlier tests or startup are skipped by requests(), so each
        // count covers only this test.
        before = backend.requests.size();
    }

    @Test
    public void dashboardIsOnePagedGridOfAllBooksWithTheDrawerLockedAndNoSearch() {
        DashboardActivity dashboard = AppRun.launch(new Intent(app, DashboardActivity.class));
        RecyclerView list = dashboard.findViewById(R.id.recyclerExtDashboardBooksList);
        // The first page holds 10 books, and exactly one request for page 0 with PageLength=10 and
        // category ID -1 is expected.
        assertTrue(AppRun.idleUntil(() -> DashboardActivityTest.books(list) == 10, 10000));
        assertEquals(1, requests("BooksByCategory/?PageIndex=0&PageLength=10&ColumnName=ID&Ascending=false&LanguageId=0&ID=-1"));
        // Each pass scrolls 40 pixels and re-checks, until the second page brings the total to 14
        // and page 1 has been requested exactly once.
        assertTrue(AppRun.idleUntil(() -> {
            list.scrollBy(0, 40);
            return DashboardActivityTest.books(list) == 14;
        }, 15000));
        assertEquals(1, requests("BooksByCategory/?PageIndex=1&PageLength=10&ColumnName=ID&Ascending=false&LanguageId=0&ID=-1"));
        assertEquals(View.GONE, dashboard.findViewById(R.id.scrollDashboardPopular).getVisibility());
        // The three substrings are summed, so any popular, new or category request fails this.
        assertEquals(0, requests("PopularBooks") + requests("NewBooks") + requests("/Category"));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
        assertNull(((Toolbar) dashboard.findViewById(R.id.toolbar)).getNavigationIcon());
        assertFalse(((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).isVisible());
    }

    @Test
    public void likeDialogNoShowsTheCategoryFeedbackDialog() {
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        prefs.resetDialogCount(app);
        // Five increments, and the dialog count read afterwards is 6, so the launch itself adds
        // one and the like dialog appears on this start.
        for (int i = 0; i < 5; i++) {
            prefs.incrementDialogCount(app);
        }
        AppRun.launch(new Intent(app, DashboardActivity.class));
        Dialog like = ShadowDialog.getLatestDialog();
        like.findViewById(R.id.btnLikeDialogNo).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertFalse(like.isShowing());
        assertTrue(feedback.isShowing());
        assertEquals(List.of("Thank you for telling us. We will keep improving the app."), AppRun.texts(feedback.getWindow().getDecorView()));
        assertEquals(6, prefs.getDialogCount(app));
    }

    private int requests(String part) {
        // Matches are by substring, so one part can count several different URLs that contain it.
        return (int) backend.requests.stream().skip(before).filter(r -> r.contains(part)).count();
    }
}
