/*
 * Robolectric test that the pro flavour's navigation drawer hides the ad-free purchase entry and
 * shows a feedback entry. Clicking that entry opens a dialog with a feedback description field.
 */
package com.dortavik.app.UI.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dortavik.app.AppRun;
import com.dortavik.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardProFlavourTest {

    @Before
    public void setUp() {
        // Called only to start or reuse the shared test backend; the returned instance is not
        // needed here.
        AppRun.backend();
    }

    @Test
    public void drawerOffersFeedbackInsteadOfBuyAdFree() {
        DashboardActivity dashboard = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        // The condition never becomes true, so this just runs the main looper for 300 ms to let
        // the drawer settle before visibility is checked.
        AppRun.idleUntil(() -> false, 300);
        assertEquals(View.GONE, dashboard.findViewById(R.id.linLayBuyAdFree).getVisibility());
        View feedback = dashboard.findViewById(R.id.linLayFeedback);
        assertTrue(feedback.isShown());
        feedback.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.etxtFeedbackDescription).isShown());
    }
}
