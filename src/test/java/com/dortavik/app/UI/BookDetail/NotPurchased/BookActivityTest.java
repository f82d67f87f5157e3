/*
 * Robolectric tests for the screen of a book the user does not own yet. They run against a test
 * backend whose catalogue a test can edit and whose request log it can read. Each test launches
 * the screen through AppRun for a book id. It then clicks views and checks texts, toasts, started
 * intents, stored purchased books and chapters, and the request paths that were logged. Catalogue
 * edits go through change before the screen is launched, so the screen reads the edited book.
 * Going offline means clearing the active network on the shadow ConnectivityManager.
 */
package com.dortavik.app.UI.BookDetail.NotPurchased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dortavik.app.AppRun;
import com.dortavik.app.Business.Downloader.DownloadManager;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
    /**
     * The backend's requests list grows through the whole run. Tests therefore note its size
     * before acting and look only at the entries added after that point.
     */
    private Backend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsTheBooksDetailsAndCover() throws Exception {
        BookActivity screen = AppRun.launch(AppRun.bookScreen(10));
        assertEquals("Small Hours", text(screen, R.id.txtBooksBookTitle));
        assertEquals("Aldo Ferrante", text(screen, R.id.txtBooksAuthorName));
        assertEquals("978-0-00-000070-0", text(screen, R.id.txtBooksISBN));
        assertEquals("Nadia Roe", text(screen, R.id.txtBooksNarrator));
        assertEquals("Not available", text(screen, R.id.txtBooksDuration));
        assertTrue(text(screen, R.id.txtNotPurchasedDescription).startsWith("Small Hours by Aldo Ferrante"));
        NetworkImageView cover = screen.findViewById(R.id.nImgBookDetailsAppLogo);
        // The cover counts as loaded once it is a bitmap with a 2:3 width to height ratio. For
        // example, 200 wide and 300 high gives 600 == 600. This is polled for up to 10 seconds.
        assertTrue(AppRun.idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() * 3 == ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight() * 2, 10000));

        // Book 13's duration is blanked before launch to check the fallback text for an empty
        // value. This book's screen must also hide the description card.
        change(13, "duration", "");
        BookActivity noDuration = AppRun.launch(AppRun.bookScreen(13));
        assertEquals("Not available", text(noDuration, R.id.txtBooksDuration));
        assertEquals(View.GONE, noDuration.findViewById(R.id.cardNotPurchasedDescription).getVisibility());
    }

    @Test
    public void bookAlreadyOwnedOpensItsOwnedScreen() {
        Intent intent = AppRun.bookScreen(3);
        // The book is stored as purchased before the screen exists. The screen is then built with
        // create() only, and during creation it is expected to start the owned screen and finish.
        PurchasedBooksDataManager.getInstance().insertBookDetails(app, new PurchasedBookObject((BookObject) intent.getSerializableExtra("bookObject")));
        BookActivity screen = Robolectric.buildActivity(BookActivity.class, intent).create().get();
        Intent next = AppRun.nextStarted(1000);
        assertEquals(PurchasedBooksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, ((PurchasedBookObject) next.getSerializableExtra("Object")).getServerId());
        // The default of true makes this fail if the extra is absent, so the redirect must put
        // false explicitly.
        assertFalse(next.getBooleanExtra("isFromDashboard", true));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void getOfflineAsksForTheInternet() {
        BookActivity screen = AppRun.launch(AppRun.bookScreen(5));
        offline(screen);
        // Later request checks use this size as an offset, so calls made while launching are not
        // counted.
        int before = backend.requests.size();
        screen.findViewById(R.id.btnBookDetailsPrice).performClick();
        // The condition never holds, so this only runs queued work for 300 ms before the toast and
        // the log are read.
        AppRun.idleUntil(() -> false, 300);
        assertEquals(app.getString(R.string.book_activity_connect_internet), ShadowToast.getTextOfLatestToast());
        // Only requests made after the click are searched, so earlier calls cannot hide or fake a
        // purchase call.
        assertFalse(backend.requests.subList(before, backend.requests.size()).contains("/DortaVik/api/PurchaseFreeBook"));
        assertFalse(PurchasedBooksDataManager.getInstance().checkIfBookExists(app, 5));
    }

    @Test
    public void getStoresTheFreeBookStartsItsDownloadAndOpensMyBooks() {
        BookActivity screen = AppRun.launch(AppRun.bookScreen(2));
        int before = backend.requests.size();
        Button get = screen.findViewById(R.id.btnBookDetailsPrice);
        get.performClick();
        // This is checked right after the click, before any server response is handled.
        assertFalse(get.isEnabled());
        Intent next = AppRun.nextStarted(10000);
        assertEquals(MyBooksActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromPurchase", false));
        List<String> sent = backend.requests.subList(before, backend.requests.size());
        // The logged paths are passed as the failure message, so a missing purchase or media call
        // shows what was actually sent.
        assertTrue(sent.toString(), sent.contains("/DortaVik/api/PurchaseFreeBook") && sent.contains("/DortaVik/api/FreeBookMedia/2"));
        assertTrue(PurchasedBooksDataManager.getInstance().checkIfBookExists(app, 2));
        // The purchase stores the two chapters the backend serves for book 2.
        assertEquals(2, ChaptersDataManager.getInstance().getChaptersByBook(app, 2).size());
        // The download manager has taken book 2. The audio is only driven to completion by
        // runDownload further down, after which the stored book reads as downloaded.
        assertEquals(2, DownloadManager.getInstance().getDownloadingBookId());
        // The cover is expected as <id>.png in the book's folder; book 2 gives <bookPath>/2.png.
        // The stored book's local image URL must equal that same path.
        String cover = AppConfig.getBookPath(app, 2) + File.separator + "2.png";
        assertTrue(AppRun.idleUntil(() -> new File(cover).exists()
                && cover.equals(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(app, 2).getLocalImageUrl()), 10000));
        assertTrue(AppRun.runDownload(20000));
        assertTrue(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(app, 2).isDownloaded());
    }

    @Test
    public void bookTheServerRefusesStaysUnbought() {
        BookActivity screen = AppRun.launch(AppRun.bookScreen(7));
        Button get = screen.findViewById(R.id.btnBookDetailsPrice);
        get.performClick();
        assertFalse(get.isEnabled());
        // When the purchase is refused, the button comes back enabled. The test waits up to 10
        // seconds for that, then checks the spinner is hidden, nothing is stored and no screen is
        // started.
        assertTrue(AppRun.idleUntil(get::isEnabled, 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.progressDetails).getVisibility());
        assertFalse(PurchasedBooksDataManager.getInstance().checkIfBookExists(app, 7));
        assertNull(AppRun.nextStarted(300));
    }

    @Test
    public void bookWithoutChaptersSaysSoAndOpensMyBooks() throws Exception {
        // With an empty chapter list, the purchase still stores book 9 and opens My Books with the
        // no-chapters toast. No download starts, as the -1 downloading id shows.
        change(9, "chapters", new JSONArray());
        BookActivity screen = AppRun.launch(AppRun.bookScreen(9));
        screen.findViewById(R.id.btnBookDetailsPrice).performClick();
        Intent next = AppRun.nextStarted(10000);
        assertEquals(MyBooksActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.purchased_books_download_no_chapters), ShadowToast.getTextOfLatestToast());
        assertTrue(PurchasedBooksDataManager.getInstance().checkIfBookExists(app, 9));
        assertEquals(-1, DownloadManager.getInstance().getDownloadingBookId());
    }

    @Test
    public void sampleStreamsThenPausesAndPlaysAndIsReleasedOnLeaving() {
        // The activity is built directly with setup() so the controller is kept and can pause the
        // activity at the end.
        ActivityController<BookActivity> controller = Robolectric.buildActivity(BookActivity.class, AppRun.bookScreen(1)).setup();
        BookActivity screen = controller.get();
        Uri uri = sampleUri(screen);
        // Registers the sample's data source with a 30 s duration and a 300 ms preparation delay.
        // Without this, the shadow player has no media info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen, uri), new ShadowMediaPlayer.MediaInfo(30000, 300));
        // This is a one-element array so the create listener's lambda can hand back the player the
        // screen creates.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        View sample = screen.findViewById(R.id.cardBookDetailsPlaySample);
        sample.performClick();
        // A progress dialog is showing while the player prepares, and it is gone once playback
        // starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(uri, shadowOf(player[0]).getSourceUri());
        assertTrue(AppRun.idleUntil(() -> player[0].isPlaying(), 10000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Later clicks on the sample card toggle pause and play on the same player.
        sample.performClick();
        assertFalse(player[0].isPlaying());
        sample.performClick();
        assertTrue(player[0].isPlaying());
        // Pausing the activity must release the player, which leaves its shadow in the END state.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void sampleThatCannotBeOpenedShowsNoSample() throws Exception {
        // The preview points at a file URI, and a FileNotFoundException is registered for that
        // source, so opening the sample fails.
        change(12, "previewLink", "file:///no-sample/12.mp3");
        BookActivity screen = AppRun.launch(AppRun.bookScreen(12));
        ShadowMediaPlayer.addException(DataSource.toDataSource(screen, sampleUri(screen)), new FileNotFoundException());
        View sample = screen.findViewById(R.id.cardBookDetailsPlaySample);
        sample.performClick();
        assertEquals(app.getString(R.string.book_activity_no_sample), ShadowToast.getTextOfLatestToast());
        sample.performClick();
        // Each click shows the no-sample toast, so two toasts are counted, and no progress dialog
        // is left open.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void upAndBackOpenTheDashboardOnlyWhenNotFromItAndOnline() {
        Intent pushed = AppRun.bookScreen(2);
        BookActivity screen = AppRun.launch(pushed);
        // The toolbar's home item on a screen not opened from the dashboard starts the dashboard
        // and finishes.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(), AppRun.nextStarted(1000).getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The same intent, which has no isFromDashboard extra, is reused. With no network, back
        // must finish without opening the dashboard.
        BookActivity offline = AppRun.launch(pushed);
        offline(offline);
        offline.onBackPressed();
        BookActivity fromDashboard = AppRun.launch(new Intent(pushed).putExtra("isFromDashboard", true));
        fromDashboard.onBackPressed();
        // Neither the offline back press nor the from-dashboard back press may start an activity.
        assertNull(AppRun.nextStarted(300));
        assertTrue(offline.isFinishing() && fromDashboard.isFinishing());
    }

    /**
     * Edits one field of a catalogue book while holding the catalogue's monitor, so the edit does
     * not interleave with other code that synchronizes on it.
     */
    private void change(long id, String key, Object value) throws Exception {
        synchronized (backend.catalogue) {
            backend.book(id).put(key, value);
        }
    }

    /**
     * Builds the URI the sample tests compare against. Uri.encode keeps the listed characters as
     * they are, so a space becomes %20 while slashes, colons and existing percent escapes stay
     * unchanged.
     */
    private static Uri sampleUri(BookActivity screen) {
        String link = ((BookObject) screen.getIntent().getSerializableExtra("bookObject")).getPreviewLink();
        return Uri.parse(Uri.encode(link, "@#&=*+-_.,:!?()/~'%"));
    }

    private static String text(BookActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void offline(Context context) {
        // A null active network is the state the screens treat as having no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
