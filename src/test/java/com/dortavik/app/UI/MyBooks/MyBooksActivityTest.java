/*
 * Robolectric tests of the My Books screen, run against the local test backend. own stores a
 * catalogue book the way getting it from its page does. open launches the activity and then waits
 * until a GetBookVersion request has finished. row, title, titles and progress read the list
 * through RecyclerView view holders, idling until the row is bound. Tests cover the list and its
 * empty state, update marking, affiliate icons, search, downloading, updating and deleting a book,
 * the buttons that open other screens, the share offer and up/back navigation. setUp clears the
 * player's current book and counts finished version requests for open to wait on.
 */
package com.dortavik.app.UI.MyBooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.dortavik.app.AppRun;
import com.dortavik.app.Business.ApplicationController;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.Player.PlayerActivity;
import com.dortavik.app.UI.ReadBook.ReadBookActivity;
import com.seltalor.downloader.Business.DownloadService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MyBooksActivityTest {
    private Backend backend;
    private Application app;
    /**
     * Shared singleton, used both to seed books and to read back what the screen stored.
     */
    private final PurchasedBooksDataManager db = PurchasedBooksDataManager.getInstance();
    /**
     * Raised by the request listener added in setUp; open compares it with its value taken before
     * launch, so it waits for that visit's own check.
     */
    private final AtomicInteger versionAnswers = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        // An empty current book means no book counts as being in the player, which the update and
        // delete tests depend on until they set one.
        MediaPlaybackServiceManager.getInstance().resetCurrentBook(app, new PurchasedBookObject());
        ApplicationController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            // Only REQUEST_FINISHED events count, so open waits for the version answer to be
            // handled, not just for the request to be sent.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains("GetBookVersion")) {
                versionAnswers.incrementAndGet();
            }
        });
    }

    @Test
    public void listShowsStoredBooksNewestFirstWithCoverOrItsEmptyState() throws Exception {
        // Opened before any book is owned, so the list must be empty and show the empty-state
        // title.
        MyBooksActivity empty = open(true);
        assertEquals(0, list(empty).getAdapter().getItemCount());
        assertTrue(AppRun.texts(empty.getWindow().getDecorView()).contains(app.getString(R.string.my_books_empty_title_books)));

        // Two books give three adapter items; titles() keeps only MyBooksAdapter.TYPE_ITEM rows,
        // so the extra item has another view type. Book 3, stored last, is row 0.
        own(5);
        own(3);
        MyBooksActivity a = open(true);
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertEquals("A Quiet Orchard", title(a, 0));
        assertEquals("By Helena Brandt", ((TextView) row(a, 0).findViewById(R.id.txtMyBooksAuthorName)).getText().toString());
        assertEquals("Letters from the Valley", title(a, 1));
        // Covers load in the background, so this polls until the first row holds a BitmapDrawable.
        assertTrue(AppRun.idleUntil(() -> ((ImageView) row(a, 0).findViewById(R.id.nImgMyBook)).getDrawable() instanceof BitmapDrawable, 10000));
        // Opened from the dashboard rather than after getting a book, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachVisitAsksVersionsAndMarksADownloadedBookWithAHigherServerVersion() throws Exception {
        AppRun.downloaded(1);
        own(2);
        // Marks the request log so since(mark) holds only this visit's requests.
        int mark = backend.requests.size();
        open(true);
        // Ids go in list order, newest stored first: book 2 was stored after book 1 was
        // downloaded.
        assertTrue(since(mark).contains("/DortaVik/api/GetBookVersion/?IdList=2,1"));
        assertFalse(db.getBookWithChaptersById(app, 1).isUpdated());

        synchronized (backend.catalogue) {
            // Both books move to version 3, but only book 1 is downloaded, so only it should be
            // marked updated and get the server version stored.
            backend.book(1).put("version", 3);
            backend.book(2).put("version", 3);
        }
        open(true);
        PurchasedBookObject one = db.getBookWithChaptersById(app, 1);
        assertTrue(one.isUpdated());
        assertEquals(3, (int) one.getServerVersion());
        assertFalse(db.getBookWithChaptersById(app, 2).isUpdated());
    }

    @Test
    public void visitStoresNewAffiliateDetailsFetchesTheirIconsAndDeletesOnesNoRowUses() throws Exception {
        own(1);
        own(4);
        own(2);
        String host = backend.url("").substring("http://".length());
        synchronized (backend.catalogue) {
            backend.book(2).put("affiliatedLink", host + "/files/shop/2.html").put("affiliateText", "Buy it")
                    .put("affiliateIconPath", host + "/files/icon/two.png");
        }
        MyBooksActivity a = open(true);
        File shop = new File(app.getFilesDir(), "Affiliated/shop.png");
        File two = new File(app.getFilesDir(), "Affiliated/two.png");
        // Books 1 and 4 share the catalogue's shop icon, book 2 gets its own; each local file is
        // Affiliated/ plus the server file name.
        assertTrue(AppRun.idleUntil(() -> icon(2).equals(two.getPath()) && icon(1).equals(shop.getPath())
                && icon(4).equals(shop.getPath()) && two.exists() && shop.exists(), 10000));
        // Both books that share the shop icon's server URL are returned for it, in this order.
        assertEquals(List.of(db.getBookWithChaptersById(app, 1).getId(), db.getBookWithChaptersById(app, 4).getId()),
                db.getBookIdsForServerUrl(app, db.getBookWithChaptersById(app, 1).getAffiliatedIconServerUrl()));
        PurchasedBookObject b2 = db.getBookWithChaptersById(app, 2);
        assertEquals(backend.url("/files/shop/2.html"), b2.getAffiliatedLink());
        assertEquals(backend.url("/files/icon/two.png"), b2.getAffiliatedIconServerUrl());
        assertEquals("Buy it", b2.getAffiliatedLinkText());
        // Row 0 is book 2, stored last; its shop button shows once its affiliate details are in
        // place.
        assertTrue(AppRun.idleUntil(() -> row(a, 0).findViewById(R.id.circleImgShop).getVisibility() == View.VISIBLE, 5000));

        File fresh = new File(app.getFilesDir(), "Affiliated/new.png");
        synchronized (backend.catalogue) {
            // Book 4 moves to a new icon given as a bare path; it is fetched to
            // Affiliated/new.png.
            backend.book(4).put("affiliateIconPath", "/files/icon/new.png");
        }
        open(true);
        assertTrue(AppRun.idleUntil(() -> icon(4).equals(fresh.getPath()) && fresh.exists(), 10000));
        // shop.png stays, because book 1 still points at it.
        assertTrue(shop.exists());

        synchronized (backend.catalogue) {
            backend.book(1).put("affiliateIconPath", "/files/icon/new.png");
        }
        open(true);
        assertTrue(AppRun.idleUntil(() -> icon(1).equals(fresh.getPath()), 10000));
        // With book 1 also moved to new.png, no row uses shop.png any more, so the visit deletes
        // it.
        assertFalse(shop.exists());
    }

    @Test
    public void searchFiltersByTitleAuthorOrIsbnAndClosingRestoresTheList() throws Exception {
        own(1);
        own(2);
        own(3);
        MyBooksActivity a = open(true);
        // Book 1's shop icon arrives in the background and reloads the whole list, so search after it.
        assertTrue(AppRun.idleUntil(() -> icon(1).equals(new File(app.getFilesDir(), "Affiliated/shop.png").getPath()), 10000));
        SearchView search = openSearch(a);
        // Matching ignores case: "lantern" finds "The Lantern Keeper", "Wren" matches an author,
        // "000021" part of an ISBN, and "KEEPER" is submitted rather than just typed.
        search.setQuery("lantern", false);
        assertEquals(List.of("The Lantern Keeper"), titles(a));
        search.setQuery("Wren", false);
        assertEquals(List.of("Salt and Harbour"), titles(a));
        search.setQuery("000021", false);
        assertEquals(List.of("A Quiet Orchard"), titles(a));
        search.setQuery("KEEPER", true);
        assertEquals(List.of("The Lantern Keeper"), titles(a));
        search.setQuery("zzz", false);
        // No match leaves zero adapter items, even the non-book one, and the no-books search text
        // is shown instead.
        assertEquals(0, list(a).getAdapter().getItemCount());
        assertTrue(AppRun.texts(a.getWindow().getDecorView()).contains(app.getString(R.string.search_no_books)));

        search.findViewById(R.id.search_close_btn).performClick();
        // Closing the search restores three books plus the extra item, and the search view
        // collapses.
        assertEquals(4, list(a).getAdapter().getItemCount());
        assertTrue(search.isIconified());
    }

    @Test
    public void downloadOnALaterRowFetchesThatBooksCoverAndChaptersWithProgressOnTheRow() throws Exception {
        own(2);
        own(5);
        MyBooksActivity a = open(true);
        online(false);
        // Row 1 is book 2, because book 5 was stored last. Offline, the click only toasts
        // download_unable.
        row(a, 1).findViewById(R.id.circleImgDownload).performClick();
        assertEquals(app.getString(R.string.download_unable), ShadowToast.getTextOfLatestToast());
        online(true);

        int mark = backend.requests.size();
        row(a, 1).findViewById(R.id.circleImgDownload).performClick();
        String cover = AppConfig.getBookPath(app, 2) + File.separator + "2.png";
        assertTrue(AppRun.idleUntil(() -> cover.equals(db.getBookWithChaptersById(app, 2).getLocalImageUrl()), 10000));
        assertTrue(new File(cover).exists());
        // Only the clicked book's cover is fetched; book 5's local image path stays empty.
        assertEquals("", db.getBookWithChaptersById(app, 5).getLocalImageUrl());
        assertTrue(since(mark).contains("/DortaVik/api/FreeBookMedia/2"));

        // The click queues the DownloadService start intent; the test builds the service from it
        // by hand so it can drive each step.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        List<Runnable> held = new ArrayList<>();
        // Holds each AsyncTask runnable instead of running it, so the test decides when each
        // download step happens.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        assertTrue(AppRun.idleUntil(() -> app.getString(R.string.download_init).equals(progress(a, 1)), 10000));
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.circleImgDownload).getVisibility());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.progressDownload).getVisibility());
        // While a download is running, clicking download on another row toasts that one is already
        // in progress.
        row(a, 0).findViewById(R.id.circleImgDownload).performClick();
        assertEquals(app.getString(R.string.purchased_activity_download_progress), ShadowToast.getTextOfLatestToast());

        // Running the first held task while DownloadBook/202 fails leaves the row at "2/2" and
        // queues a second task. Once failures are cleared, that task completes the download.
        backend.failing.add("DownloadBook/202");
        assertEquals(1, held.size());
        held.get(0).run();
        assertTrue(AppRun.idleUntil(() -> (app.getString(R.string.processing_chapter) + " 2/2").equals(progress(a, 1)), 10000));
        backend.failing.clear();
        assertEquals(2, held.size());
        held.get(1).run();
        assertTrue(AppRun.idleUntil(() -> row(a, 1).findViewById(R.id.circleImgPlay).getVisibility() == View.VISIBLE, 10000));
        assertTrue(db.getBookWithChaptersById(app, 2).isDownloaded());
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.progressDownload).getVisibility());
        assertEquals(app.getString(R.string.purchased_activity_book_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateOfAMarkedBookDownloadsTheNewChaptersUnlessItIsInThePlayer() throws Exception {
        AppRun.downloaded(2);
        synchronized (backend.catalogue) {
            // The book moves to version 2, and only the chapter at index 1 gets fileVersion 2.
            backend.book(2).put("version", 2).getJSONArray("chapters").getJSONObject(1).put("fileVersion", 2);
        }
        MediaPlaybackServiceManager.getInstance().setCurrentBook(app, db.getBookWithChaptersById(app, 2));
        MyBooksActivity a = open(true);
        assertTrue(db.getBookWithChaptersById(app, 2).isUpdated());
        int mark = backend.requests.size();
        row(a, 0).findViewById(R.id.circleImgUpdate).performClick();
        // Book 2 is the player's current book, so the update is refused with a toast.
        assertEquals(app.getString(R.string.purchased_book_cant_update), ShadowToast.getTextOfLatestToast());

        MediaPlaybackServiceManager.getInstance().resetCurrentBook(app, new PurchasedBookObject());
        row(a, 0).findViewById(R.id.circleImgUpdate).performClick();
        assertTrue(AppRun.runDownload(10000));
        assertEquals(2, db.getVersionForBook(app, 2));
        // Only the cover media and the changed chapter 202 are fetched, in that order; unchanged
        // chapters are not downloaded again.
        assertEquals(List.of("/DortaVik/api/FreeBookMedia/2", "/DortaVik/api/DownloadBook/202"), since(mark).stream()
                .filter(r -> r.contains("FreeBookMedia") || r.contains("DownloadBook")).collect(Collectors.toList()));
        assertFalse(db.getBookWithChaptersById(app, 2).isUpdated());
        assertTrue(AppRun.idleUntil(() -> app.getString(R.string.purchased_activity_book_update).equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void deleteAfterConfirmingRemovesFilesChaptersAndDownloadedStateUnlessInThePlayer() throws Exception {
        AppRun.downloaded(2);
        MediaPlaybackServiceManager.getInstance().setCurrentBook(app, db.getBookWithChaptersById(app, 2));
        MyBooksActivity a = open(true);
        row(a, 0).findViewById(R.id.circleImgDelete).performClick();
        // While the book is in the player, delete toasts a refusal and opens no confirmation
        // dialog.
        assertEquals(app.getString(R.string.purchased_book_cant_delete), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        MediaPlaybackServiceManager.getInstance().resetCurrentBook(app, new PurchasedBookObject());
        row(a, 0).findViewById(R.id.circleImgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.idleUntil(() -> !new File(AppConfig.getBookPath(app, 2)).exists(), 5000));
        assertFalse(ChaptersDataManager.getInstance().checkIfBookHasChapters(app, 2));
        assertFalse(db.getBookWithChaptersById(app, 2).isDownloaded());
        assertEquals(app.getString(R.string.MyBooks_remove_success), ShadowToast.getTextOfLatestToast());
        // The row switches back to an undownloaded book: download shown, play hidden.
        assertTrue(AppRun.idleUntil(() -> row(a, 0).findViewById(R.id.circleImgDownload).getVisibility() == View.VISIBLE
                && row(a, 0).findViewById(R.id.circleImgPlay).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void cardPlayReadAndShopOpenTheirScreens() throws Exception {
        own(2);
        AppRun.downloaded(1);
        // Drops activity starts left from setup, so started() sees only this test's clicks.
        shadowOf(app).clearNextStartedActivities();
        MyBooksActivity a = open(true);
        assertTrue(AppRun.idleUntil(() -> row(a, 0).findViewById(R.id.circleImgShop).getVisibility() == View.VISIBLE, 10000));

        row(a, 0).findViewById(R.id.cardMyBooks).performClick();
        Intent card = started(PurchasedBooksActivity.class);
        // Row 0 is book 1, downloaded after book 2 was stored; the card passes the book under
        // "Object".
        assertEquals(1, ((PurchasedBookObject) card.getSerializableExtra("Object")).getServerId());

        row(a, 0).findViewById(R.id.circleImgPlay).performClick();
        Intent play = started(PlayerActivity.class);
        // The book is not the player's current book, so the player is told to reset. Once it is
        // current, the reset extra is left out.
        assertTrue(play.getBooleanExtra("reset", false));
        assertEquals(1, ((PurchasedBookObject) play.getSerializableExtra("book")).getServerId());
        MediaPlaybackServiceManager.getInstance().setCurrentBook(app, db.getBookWithChaptersById(app, 1));
        row(a, 0).findViewById(R.id.circleImgPlay).performClick();
        assertFalse(started(PlayerActivity.class).hasExtra("reset"));

        row(a, 0).findViewById(R.id.circleImgRead).performClick();
        assertEquals(1, ((PurchasedBookObject) started(ReadBookActivity.class).getSerializableExtra("BookObject")).getServerId());
        row(a, 1).findViewById(R.id.circleImgRead).performClick();
        PurchasedBookObject read = (PurchasedBookObject) started(ReadBookActivity.class).getSerializableExtra("BookObject");
        // Book 2 was never downloaded, yet reading it passes both chapters and leaves all chapter
        // summaries stored.
        assertEquals(2, read.getChapterList().size());
        assertTrue(ChaptersDataManager.getInstance().checkIfAllChaptersHaveValidSummary(app, 2));

        Uri link = Uri.parse(backend.url("/files/shop/1.html"));
        // AppRun.handled is given the shop link's VIEW intent before the click, which must start
        // exactly that ACTION_VIEW.
        AppRun.handled(new Intent(Intent.ACTION_VIEW, link));
        row(a, 0).findViewById(R.id.circleImgShop).performClick();
        Intent shop = AppRun.nextStarted(1000);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(link, shop.getData());
    }

    @Test
    public void openedRightAfterGettingABookItOffersToShareTheAppLink() throws Exception {
        AppRun.getFreeBook(2);
        // Getting the free book ends by starting My Books; that intent is launched as is, so the
        // share dialog shows at once.
        Intent next = AppRun.nextStarted(10000);
        assertEquals(MyBooksActivity.class.getName(), next.getComponent().getClassName());
        AppRun.handled(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        MyBooksActivity a = AppRun.launch(next);
        assertEquals("Salt and Harbour", title(a, 0));
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.btnShare).performClick();
        Intent chooser = AppRun.nextStarted(1000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose text is the app link string.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.dashboard_activity_app_link), send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(share.isShowing());
    }

    @Test
    public void upAndBackCloseAnOpenSearchFirstThenOpenTheDashboardIfNeededAndFinish() throws Exception {
        own(1);
        // Opened with isFromDashboard false, so finishing also needs to start the dashboard.
        MyBooksActivity a = open(false);
        SearchView search = openSearch(a);
        search.setQuery("zzz", false);
        // The first back only closes the open search and restores the list (one book plus the
        // extra item); the screen stays.
        a.onBackPressed();
        assertTrue(search.isIconified());
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        Intent dashboard = started(DashboardActivity.class);
        // The second back starts the dashboard with FLAG_ACTIVITY_CLEAR_TOP and finishes the
        // screen.
        assertTrue((dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(a.isFinishing());

        MyBooksActivity fromDashboard = open(true);
        shadowOf(fromDashboard).clickMenuItem(android.R.id.home);
        // When opened from the dashboard, up only finishes.
        assertTrue(fromDashboard.isFinishing());
        MyBooksActivity offline = open(false);
        online(false);
        shadowOf(offline).clickMenuItem(android.R.id.home);
        assertTrue(offline.isFinishing());
        // Offline and not from the dashboard, up finishes without starting anything.
        assertNull(AppRun.nextStarted(500));
        online(true);
        MyBooksActivity up = open(false);
        shadowOf(up).clickMenuItem(android.R.id.home);
        started(DashboardActivity.class);
        assertTrue(up.isFinishing());
    }

    private MyBooksActivity open(boolean fromDashboard) {
        int visits = versionAnswers.get();
        // setup() creates, starts and resumes the activity. The wait below fails the test if no
        // version answer finishes within 10000 ms.
        MyBooksActivity a = Robolectric.buildActivity(MyBooksActivity.class,
                new Intent(app, MyBooksActivity.class).putExtra("isFromDashboard", fromDashboard)).setup().get();
        assertTrue(AppRun.idleUntil(() -> versionAnswers.get() > visits, 10000));
        return a;
    }

    /** Stores the catalogue book as getting it from its page does. */
    private void own(long id) throws Exception {
        // Fetched over a real URL connection from BookById. bookTypeId 1 marks a public-domain
        // book, and optString leaves missing affiliate fields as "".
        JSONObject b;
        try (InputStream in = new URL(backend.url("/DortaVik/api/BookById?ID=" + id)).openStream()) {
            b = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        BookObject book = new BookObject();
        book.setBookId(id);
        book.setBookName(b.getString("name"));
        book.setAuthorName(b.getString("authorName"));
        book.setIsbn(b.getString("isbn"));
        book.setBookImage(b.getString("coverPhotoLink"));
        book.setVersion(b.getInt("version"));
        book.setPublicDomain(b.getInt("bookTypeId") == 1);
        book.setAffiliatedLink(b.optString("affiliatedLink"));
        book.setAffiliatedLinkText(b.optString("affiliateText"));
        book.setAffiliatedIconServerUrl(b.optString("affiliateIconPath"));
        db.insertBookDetails(app, new PurchasedBookObject(book));
    }

    /**
     * The stored local path of the book's affiliate icon.
     */
    private String icon(long id) {
        return db.getBookWithChaptersById(app, id).getAffiliatedIconLocalUrl();
    }

    private void online(boolean on) {
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Replaces the active network with a WiFi NetworkInfo that is CONNECTED or DISCONNECTED to
        // match on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private SearchView openSearch(MyBooksActivity a) {
        // Idles first so the toolbar search item exists before it is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        a.findViewById(R.id.myBooksSearch).performClick();
        SearchView[] search = new SearchView[1];
        // Uses a one-element array because the lambda cannot assign a local; done once a shown
        // SearchView is expanded.
        assertTrue(AppRun.idleUntil(() -> (search[0] = find(a.getWindow().getDecorView())) != null && !search[0].isIconified(), 5000));
        return search[0];
    }

    /**
     * Depth-first search of the view tree that returns the first SearchView currently shown, or
     * null.
     */
    private static SearchView find(View v) {
        if (v instanceof SearchView && v.isShown()) return (SearchView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                SearchView s = find(((android.view.ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    private static RecyclerView list(MyBooksActivity a) {
        return a.findViewById(R.id.recyclerMyBooks);
    }

    private static View row(MyBooksActivity a, int position) {
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        // findViewHolderForAdapterPosition gives null until the row is laid out, so this idles for
        // up to 5000 ms.
        assertTrue(AppRun.idleUntil(() -> (holder[0] = list(a).findViewHolderForAdapterPosition(position)) != null, 5000));
        return holder[0].itemView;
    }

    private static String title(MyBooksActivity a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.txtMyBooksBookName)).getText().toString();
    }

    private static List<String> titles(MyBooksActivity a) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getItemCount(); i++) {
            if (list(a).getAdapter().getItemViewType(i) == MyBooksAdapter.TYPE_ITEM) titles.add(title(a, i));
        }
        return titles;
    }

    private static String progress(MyBooksActivity a, int position) {
        TextView text = row(a, position).findViewById(R.id.txtMyBooksDownloadProgress);
        // Returns null when the text is hidden, so waits only match progress text that is actually
        // on screen.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static Intent started(Class<?> screen) {
        // Waits up to 10000 ms for the next started activity and fails unless it targets the given
        // class.
        Intent next = AppRun.nextStarted(10000);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private List<String> since(int mark) {
        // Live view of the requests made since mark, in arrival order.
        return backend.requests.subList(mark, backend.requests.size());
    }
}
