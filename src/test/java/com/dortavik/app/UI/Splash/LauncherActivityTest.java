/*
 * Starts LauncherActivity against the test backend and follows its route to DashboardActivity,
 * whose popular, new and category lists must fill from backend data. The test then taps the first
 * cell of each book grid. The BookActivity Intent that each tap starts must carry that book as a
 * BookObject under "bookObject".
 */
package com.dortavik.app.UI.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dortavik.app.AppRun;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        AppRun.backend();
    }

    @Test
    public void startRoutesToDashboardFilledFromTheBackend() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = AppRun.nextStarted(5000);
        assertNotNull("the launcher routed nowhere", next);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());

        DashboardActivity dashboard = AppRun.launch(next);
        RecyclerView popular = dashboard.findViewById(R.id.recyclerExtPopularBooks);
        RecyclerView newBooks = dashboard.findViewById(R.id.recyclerExtNewBooks);
        RecyclerView categories = dashboard.findViewById(R.id.recyclerExtNavCategoryList);
        // Waits until the dashboard layout is visible and the category list has rows.
        assertTrue(AppRun.idleUntil(() -> dashboard.findViewById(R.id.relLayDashboard).getVisibility() == View.VISIBLE
                && categories.getAdapter().getItemCount() > 0, 10000));
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(categories).contains("Classics"), 5000));
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals(4, popular.getAdapter().getItemCount());
        assertEquals(4, newBooks.getAdapter().getItemCount());

        assertEquals("The Copper Compass", opened(popular).getBookName());
        assertEquals("Kleine Reise über Land", opened(newBooks).getBookName());
    }

    /**
     * Taps the cover of row 0, which must already have a view holder, and reads the book from the
     * Intent started within 1 s.
     */
    private static BookObject opened(RecyclerView grid) {
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nImgBookCell).performClick();
        Intent book = AppRun.nextStarted(1000);
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        return (BookObject) book.getSerializableExtra("bookObject");
    }
}
