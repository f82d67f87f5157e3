/*
 * Robolectric tests for the screen of a book the user owns. They cover refreshing from the server,
 * update, download, play, remove, read, shop and up/back navigation. Each test first gets a book
 * through buy. buy presses the not-owned screen's get button and optionally runs the download. It
 * then creates the not-owned screen again, which redirects and yields the owned screen's intent,
 * and open builds the owned screen from that intent. Tests edit the backend's catalogue to change
 * what the server returns and use its failing list to make matching requests fail. Setting the
 * downloading flag in shared preferences makes the screens act as if a download were already
 * running.
 */
package com.dortavik.app.UI.BookDetail.PurchasedBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dortavik.app.AppRun;
import com.dortavik.app.Business.Downloader.DownloadManager;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.UI.ReadBook.ReadBookActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PurchasedBooksActivityTest {
    private Backend backend;
    private Application app;
    /**
     * This is the My Books intent captured by buy, kept so the shop test can launch that screen
     * afterwards.
     */
    private Intent myBooks;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        // An empty book is set as the player's current book, so no owned book counts as playing
        // unless a test sets it, as the remove test does.
        MediaPlaybackServiceManager.getInstance().setCurrentBook(app, new PurchasedBookObject());
    }

    @Test
    public void refreshesTheBookFromTheServerAndShowsUpdateForAHigherVersion() throws Exception {
        Intent owned = buy(2, true);
        synchronized (backend.catalogue) {
            // The served version is raised and the narrator changed after buying. Opening the
            // screen should refresh the book, show Update, and store both the new narrator and the
            // server version.
            backend.book(2).put("version", 2).put("narratedBy", "Ada Quill");
        }
        PurchasedBooksActivity screen = open(owned);
        assertTrue(AppRun.idleUntil(() -> screen.findViewById(R.id.btnBookDetailsUpdate).getVisibility() == View.VISIBLE, 10000));
        assertEquals("Ada Quill", ((TextView) screen.findViewById(R.id.txtBooksNarrator)).getText().toString());
        PurchasedBookObject stored = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(app, 2);
        assertTrue(stored.isUpdated());
        assertEquals(2, (int) stored.getServerVersion());
        assertEquals("Ada Quill", stored.getNarrator());
    }

    @Test
    public void updateDownloadsTheNewChapterWhilePlayAndRemoveWait() throws Exception {
        Intent owned = buy(2, true);
        synchronized (backend.catalogue) {
            // Version 2 plus a raised fileVersion on the first served chapter gives the update a
            // changed chapter to fetch. At the end, chapter 201 is expected at version 2.
            backend.book(2).put("version", 2).getJSONArray("chapters").getJSONObject(0).put("fileVersion", 2);
        }
        PurchasedBooksActivity screen = open(owned);
        Button update = screen.findViewById(R.id.btnBookDetailsUpdate);
        assertTrue(AppRun.idleUntil(() -> update.getVisibility() == View.VISIBLE, 10000));
        update.performClick();
        // While the update download holds book 2, Play and Remove are refused with toasts and
        // start nothing, until runDownload completes it.
        assertTrue(AppRun.idleUntil(() -> DownloadManager.getInstance().getDownloadingBookId() == 2, 10000));
        screen.findViewById(R.id.btnBookDetailsPlay).performClick();
        assertEquals(app.getString(R.string.purchased_activity_book_downloading), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btnBookDetailsRemove).performClick();
        assertEquals(app.getString(R.string.purchased_activity_download_progress), ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted(200));
        assertTrue(AppRun.runDownload(20000));
        // A finished update shows its toast, hides Update, and stores version 2 for the book and
        // for chapter 201.
        assertEquals(app.getString(R.string.purchased_activity_book_update), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, update.getVisibility());
        assertEquals(2, (int) PurchasedBooksDataManager.getInstance().getBookWithChaptersById(app, 2).getVersion());
        assertEquals(2, ChaptersDataManager.getInstance().getVersionForChapter(app, 201));
    }

    @Test
    public void downloadIsRefusedOfflineOrDuringAnotherDownloadAndReportsItsResult() {
        // The book is bought without running the download, so the Download button is shown.
        PurchasedBooksActivity screen = open(buy(5, false));
        Button download = screen.findViewById(R.id.btnBookDetailsDownload);
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be put back after the offline click.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        download.performClick();
        assertEquals(app.getString(R.string.download_unable), ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(online);
        // With the downloading flag set, a click is refused with the in-progress toast. The flag
        // is cleared again before the real attempts.
        SharedPreferenceManager.getInstance().setDownloading(app, true);
        download.performClick();
        assertEquals(app.getString(R.string.purchased_activity_download_progress), ShadowToast.getTextOfLatestToast());
        SharedPreferenceManager.getInstance().setDownloading(app, false);

        // Paths containing /DownloadBook/ fail, so this run ends with the failure toast and
        // Download stays visible. After the list is cleared, a second run succeeds. It swaps
        // Download for Play and Remove and writes <id>.png into the book's folder.
        backend.failing.add("/DownloadBook/");
        download.performClick();
        assertTrue(AppRun.runDownload(20000));
        assertEquals(app.getString(R.string.purchasedBook_download_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, download.getVisibility());
        backend.failing.clear();
        download.performClick();
        assertTrue(AppRun.runDownload(20000));
        assertEquals(app.getString(R.string.purchased_activity_book_download), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, download.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnBookDetailsPlay).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnBookDetailsRemove).getVisibility());
        assertTrue(new File(AppConfig.getBookPath(app, 5), "5.png").exists());
    }

    @Test
    public void playOpensThePlayerOnThisBook() {
        PurchasedBooksActivity screen = open(buy(9, true));
        screen.findViewById(R.id.btnBookDetailsPlay).performClick();
        Intent player = AppRun.nextStarted(1000);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The false default means the player intent must carry reset=true explicitly.
        assertTrue(player.getBooleanExtra("reset", false));
        PurchasedBookObject book = (PurchasedBookObject) player.getSerializableExtra("book");
        assertEquals(9, book.getServerId());
        // The book passed to the player carries its chapters, two for book 9.
        assertEquals(2, book.getChapterList().size());
    }

    @Test
    public void removeAfterConfirmingDeletesTheDownloadButNotThePlayersBook() {
        PurchasedBooksActivity screen = open(buy(9, true));
        Button remove = screen.findViewById(R.id.btnBookDetailsRemove);
        // Making book 9 the player's current book makes Remove show a toast and open no
        // confirmation dialog.
        MediaPlaybackServiceManager.getInstance().setCurrentBook(app, PurchasedBooksDataManager.getInstance().getBookWithChaptersById(app, 9));
        remove.performClick();
        assertEquals(app.getString(R.string.purchased_book_cant_delete), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        MediaPlaybackServiceManager.getInstance().setCurrentBook(app, new PurchasedBookObject());
        remove.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation dialog was clicked just above. The short idle
        // lets the removal finish before the checks.
        AppRun.idleUntil(() -> false, 200);
        assertEquals(app.getString(R.string.purchased_activity_book_removed), ShadowToast.getTextOfLatestToast());
        // Removal deletes the book folder and its chapters but keeps the purchased record, now not
        // downloaded. Download therefore returns, and Remove and Play are hidden.
        assertFalse(new File(AppConfig.getBookPath(app, 9)).exists());
        assertEquals(0, ChaptersDataManager.getInstance().getChaptersByBook(app, 9).size());
        assertFalse(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(app, 9).isDownloaded());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnBookDetailsDownload).getVisibility());
        assertEquals(View.GONE, remove.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnBookDetailsPlay).getVisibility());
    }

    @Test
    public void readFetchesMissingChaptersOrSummariesBeforeOpeningTheReader() {
        // Book 6 is bought without a download. Its chapters are fetched when Read is clicked, and
        // three are stored.
        PurchasedBooksActivity screen = open(buy(6, false));
        int before = backend.requests.size();
        View read = screen.findViewById(R.id.btnBookDetailsRead);
        read.performClick();
        assertReader(AppRun.nextStarted(10000));
        assertEquals(3, ChaptersDataManager.getInstance().getChaptersByBook(app, 6).size());
        read.performClick();
        assertReader(AppRun.nextStarted(10000));
        // Both Read clicks request book 6's media, so exactly two such requests follow the first
        // click.
        assertEquals(2, backend.requests.subList(before, backend.requests.size()).stream().filter("/DortaVik/api/FreeBookMedia/6"::equals).count());
    }

    @Test
    public void shopOpensTheAffiliateLink() {
        Intent owned = buy(1, false);
        // Launching My Books with the intent from buy fills the book's affiliate icon. The test
        // waits until its local URL is stored, and only then opens the owned screen, which shows
        // the shop button.
        AppRun.launch(myBooks);
        assertTrue(AppRun.idleUntil(() -> !PurchasedBooksDataManager.getInstance().getBookWithChaptersById(app, 1).getAffiliatedIconLocalUrl().isEmpty(), 10000));
        PurchasedBooksActivity screen = open(owned);
        Button shop = screen.findViewById(R.id.btnBookDetailsShop);
        assertEquals(View.VISIBLE, shop.getVisibility());
        assertEquals("Buy the paperback", shop.getText().toString());
        Uri link = Uri.parse(backend.url("/files/shop/1.html"));
        // The link's view intent is registered as handled before the click, so the click starts
        // it.
        AppRun.handled(new Intent(Intent.ACTION_VIEW, link));
        shop.performClick();
        Intent opened = AppRun.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getData());
    }

    @Test
    public void upAndBackOpenTheDashboardOnlyWhenNotFromItAndOnline() {
        Intent owned = buy(2, false);
        // The true default means this passes only if buy's intent really carries false.
        assertFalse(owned.getBooleanExtra("isFromDashboard", true));
        PurchasedBooksActivity screen = open(owned);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(DashboardActivity.class.getName(), AppRun.nextStarted(1000).getComponent().getClassName());
        assertTrue(screen.isFinishing());

        PurchasedBooksActivity offline = open(owned);
        // Clearing the active network makes back finish without starting the dashboard.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.onBackPressed();
        PurchasedBooksActivity fromDashboard = open(new Intent(owned).putExtra("isFromDashboard", true));
        fromDashboard.onBackPressed();
        // Neither back press may start an activity; both screens only finish.
        assertNull(AppRun.nextStarted(300));
        assertTrue(offline.isFinishing() && fromDashboard.isFinishing());
    }

    /** Gets the book on its screen (download run to the end, or skipped as if another ran); the owned screen's intent from the book screen. */
    private Intent buy(long id, boolean download) {
        Intent bookScreen = AppRun.bookScreen(id);
        BookActivity book = AppRun.launch(bookScreen);
        // The flag is set when no download is wanted, so the purchase behaves as if a download
        // were running and leaves this book undownloaded. It is cleared right after.
        SharedPreferenceManager.getInstance().setDownloading(app, !download);
        book.findViewById(R.id.btnBookDetailsPrice).performClick();
        myBooks = AppRun.nextStarted(10000);
        assertEquals(MyBooksActivity.class.getName(), myBooks.getComponent().getClassName());
        SharedPreferenceManager.getInstance().setDownloading(app, false);
        // runDownload is only called when a download was asked for; otherwise the short-circuit
        // skips it.
        assertTrue(!download || AppRun.runDownload(20000));
        // Creating the not-owned screen again for a book that is now owned makes it start the
        // owned screen. That started intent is what buy returns.
        Robolectric.buildActivity(BookActivity.class, bookScreen).create();
        Intent owned = AppRun.nextStarted(1000);
        assertEquals(PurchasedBooksActivity.class.getName(), owned.getComponent().getClassName());
        return owned;
    }

    private static PurchasedBooksActivity open(Intent owned) {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are in place.
        return Robolectric.buildActivity(PurchasedBooksActivity.class, owned).setup().get();
    }

    /**
     * The reader must be started for book 6, passed under the BookObject extra.
     */
    private static void assertReader(Intent reader) {
        assertEquals(ReadBookActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(6, ((PurchasedBookObject) reader.getSerializableExtra("BookObject")).getServerId());
    }
}
