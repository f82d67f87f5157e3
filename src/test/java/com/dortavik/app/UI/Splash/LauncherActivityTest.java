package com.dortavik.app.UI.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.dortavik.app.AppRun;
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
    public void startRoutesToDashboardWhenOnline() {
        Robolectric.buildActivity(LauncherActivity.class).setup();

        Intent next = AppRun.nextStarted(5000);
        assertNotNull("the launcher routed nowhere", next);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }
}
