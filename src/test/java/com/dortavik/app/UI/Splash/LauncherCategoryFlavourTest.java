/*
 * Starts LauncherActivity and checks that the app logo shows the default icon, by comparing the
 * resource id its drawable was created from.
 */
package com.dortavik.app.UI.Splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.dortavik.app.AppRun;
import com.dortavik.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherCategoryFlavourTest {

    @Test
    public void startShowsTheDefaultLogo() {
        AppRun.backend();
        ImageView logo = Robolectric.buildActivity(LauncherActivity.class).setup().get().findViewById(R.id.imgAppLogo);
        assertEquals(R.drawable.app_icon_default, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
