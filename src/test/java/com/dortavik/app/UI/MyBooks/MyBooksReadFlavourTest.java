/*
 * Launches My Books as if right after getting a book (isFromPurchase true) and checks that the
 * share dialog shows at once, with the reading-specific prompt in its txtShare view.
 */
package com.dortavik.app.UI.MyBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dortavik.app.AppRun;
import com.dortavik.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyBooksReadFlavourTest {

    @Test
    public void shareDialogAfterGettingABookShowsTheReadText() {
        AppRun.backend();
        Application app = RuntimeEnvironment.getApplication();
        // No book is owned here; the dialog comes from the extra alone.
        AppRun.launch(new Intent(app, MyBooksActivity.class).putExtra("isFromPurchase", true));
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        assertEquals("Enjoying your reading? Share the app with your friends.", ((TextView) share.findViewById(R.id.txtShare)).getText().toString());
    }
}
