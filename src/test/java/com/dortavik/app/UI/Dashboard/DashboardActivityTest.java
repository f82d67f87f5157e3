/*
 * Robolectric tests for the dashboard. They cover the popular and new lists, the paged list behind
 * "more" with its footer loader and retry, categories from the drawer, the language filter and
 * search. They also cover the menu and drawer entries, the like and rate dialogs, back handling,
 * and reloading when connectivity returns. start builds the activity, keeps its toolbar and list,
 * notes the size of the backend's request log and waits for the dashboard layout to show. requests
 * then counts only later requests that contain a path fragment. Most checks poll with
 * AppRun.idleUntil while the looper runs, and scrollUntil scrolls a little on each poll so pages
 * load as they would for a user.
 */
package com.dortavik.app.UI.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortavik.app.AppRun;
import com.dortavik.app.Business.ApplicationController;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.LanguageObject;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * This is the toast text expected when no activity resolves for an intent.
     */
    private static final String NO_APP = "No app found to open this.";
    /**
     * The default proxy selector is captured at construction and put back in tearDown, because one
     * test replaces it for the whole process.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    private Application app;
    private Backend backend;
    /**
     * Size of the request log when start ran; requests skips that many entries.
     */
    private int before;
    private DashboardActivity dashboard;
    private Toolbar toolbar;
    private RecyclerView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        backend = AppRun.backend();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
    }

    private void start() {
        before = backend.requests.size();
        dashboard = Robolectric.buildActivity(DashboardActivity.class, new Intent(app, DashboardActivity.class)).setup().get();
        toolbar = dashboard.findViewById(R.id.toolbar);
        list = dashboard.findViewById(R.id.recyclerExtDashboardBooksList);
        // The dashboard layout is visible only once loading has finished; the wait is up to 10
        // seconds.
        assertTrue(AppRun.idleUntil(() -> dashboard.findViewById(R.id.relLayDashboard).getVisibility() == View.VISIBLE, 10000));
    }

    private int requests(String part) {
        // Counts by substring, so a fragment such as PageIndex=2 matches whatever parameters
        // follow it.
        return (int) backend.requests.stream().skip(before).filter(r -> r.contains(part)).count();
    }

    /** The book rows of a list, leaving out ad and loader rows. */
    static int books(RecyclerView grid) {
        // Only view type 0 is counted. For example, an adapter of 12 items of which 10 have type 0
        // returns 10.
        int books = 0;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            books += grid.getAdapter().getItemViewType(i) == 0 ? 1 : 0;
        }
        return books;
    }

    private boolean scrollUntil(BooleanSupplier done) {
        return AppRun.idleUntil(() -> {
            // Scrolls 40 px on each poll, so the list reaches its footer gradually and triggers
            // loading along the way.
            list.scrollBy(0, 40);
            return done.getAsBoolean();
        }, 15000);
    }

    private void scrollToEnd() {
        // Finished once the last adapter position is completely visible. The extra second lets any
        // page request started by that scroll complete.
        assertTrue(scrollUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition()
                == list.getAdapter().getItemCount() - 1));
        idle(1000);
    }

    private void idle(long millis) {
        AppRun.idleUntil(() -> false, millis);
    }

    private boolean showsList(String title, int books) {
        // A list view shows the given title and the visible list with exactly that many book rows,
        // while the popular section is hidden.
        return title.equals(toolbar.getTitle().toString()) && list.getVisibility() == View.VISIBLE && books(list) == books
                && dashboard.findViewById(R.id.scrollDashboardPopular).getVisibility() == View.GONE;
    }

    private boolean showsDashboard() {
        // The main dashboard shows the default title and the popular section, with the category
        // layout hidden.
        return "Book Summaries".equals(toolbar.getTitle().toString())
                && dashboard.findViewById(R.id.scrollDashboardPopular).getVisibility() == View.VISIBLE
                && dashboard.findViewById(R.id.relLayDashboardCategory).getVisibility() == View.GONE;
    }

    private View row(RecyclerView grid, int position) {
        // findViewHolderForAdapterPosition returns null when the position has no bound holder, so
        // callers scroll or check for null first.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private int rowColour(RecyclerView categories) {
        // The background colour of the first category row tells a selected row from an unselected
        // one.
        return ((ColorDrawable) row(categories, 0).findViewById(R.id.linLayCategoryCell).getBackground()).getColor();
    }

    private Intent next(Class<?> screen) {
        // Waits up to 2 s for the next started activity and checks its class.
        Intent intent = AppRun.nextStarted(2000);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // The short idle lets the dialog react to the click, for example by dismissing or opening
        // the next one.
        idle(200);
    }

    private SearchView search() {
        Menu menu = toolbar.getMenu();
        // The search item is expanded first so its action view is the SearchView;
        // performIdentifierAction returns true when the item was handled.
        assertTrue(menu.performIdentifierAction(R.id.search, 0));
        return (SearchView) menu.findItem(R.id.search).getActionView();
    }

    private void online(boolean online) {
        // Sets a Wi-Fi network info that is connected or disconnected instead of null, so
        // connectivity checks see an explicit state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void moreShowsPagesOfTenUntilExhaustedAndBackReturns() {
        start();
        dashboard.findViewById(R.id.imgDashboardPopularMore).performClick();
        assertTrue(AppRun.idleUntil(() -> showsList("Popular books", 10), 10000));
        // The first page asks for ten books at index 0.
        assertEquals(1, requests("PopularBooks/?PageIndex=0&PageLength=10&"));
        // Scrolling loads page 1, which adds four books for 14 in all. A page shorter than ten
        // ends paging, so no page 2 request follows.
        assertTrue(scrollUntil(() -> books(list) == 14));
        assertEquals(1, requests("PopularBooks/?PageIndex=1&PageLength=10&"));
        scrollToEnd();
        assertEquals(14, books(list));
        assertEquals(0, requests("PopularBooks/?PageIndex=2"));

        list.scrollToPosition(0);
        idle(200);
        // Back at the top, the cover of the row at position 5 opens the book screen for that row's
        // book.
        row(list, 5).findViewById(R.id.nImgBookCell).performClick();
        assertEquals("Kleine Reise über Land", ((BookObject) next(BookActivity.class).getSerializableExtra("bookObject")).getBookName());

        // Back from the list view returns to the main dashboard.
        dashboard.onBackPressed();
        assertTrue(showsDashboard());
        dashboard.findViewById(R.id.imgDashboardNewMore).performClick();
        assertTrue(AppRun.idleUntil(() -> showsList("New books", 10), 10000));
        assertEquals(1, requests("NewBooks/?PageIndex=0&PageLength=10&"));
    }

    @Test
    public void anEmptyPageStopsLoadingAndAFailedPageOffersRetry() throws Exception {
        // The catalogue is trimmed to ten books, so page 1 comes back empty once it stops failing.
        synchronized (backend.catalogue) {
            JSONArray all = backend.catalogue.getJSONArray("books");
            while (all.length() > 10) {
                all.remove(all.length() - 1);
            }
        }
        // The first page 1 request fails, which puts a row with a retry button at position 12.
        backend.failing.add("PopularBooks/?PageIndex=1");
        start();
        dashboard.findViewById(R.id.imgDashboardPopularMore).performClick();
        assertTrue(AppRun.idleUntil(() -> showsList("Popular books", 10), 10000));
        assertTrue(scrollUntil(() -> requests("PopularBooks/?PageIndex=1") == 1
                && list.findViewHolderForAdapterPosition(12) != null
                && row(list, 12).findViewById(R.id.btnError).isShown()));
        backend.failing.clear();
        // After the failure is cleared, retry sends page 1 again. Its empty answer ends loading at
        // ten books, with no page 2.
        row(list, 12).findViewById(R.id.btnError).performClick();
        assertTrue(AppRun.idleUntil(() -> requests("PopularBooks/?PageIndex=1") == 2, 10000));
        scrollToEnd();
        assertEquals(10, books(list));
        assertEquals(0, requests("PopularBooks/?PageIndex=2"));
    }

    @Test
    public void aScrollStraightToTheFooterLoadsTheNextPage() {
        start();
        dashboard.findViewById(R.id.imgDashboardPopularMore).performClick();
        assertTrue(AppRun.idleUntil(() -> showsList("Popular books", 10), 10000));
        assertTrue(AppRun.idleUntil(() -> {
            // One very large scroll jumps straight to the footer, and page 1 is still requested
            // exactly once.
            list.scrollBy(0, 100000);
            return books(list) == 14;
        }, 5000));
        assertEquals(1, requests("PopularBooks/?PageIndex=1&PageLength=10&"));
    }

    @Test
    public void theLoadingOverlayHidesAndShowsWithTheList() {
        start();
        // Submitting a search shows a loading text in the list's parent frame. That text follows
        // the list's visibility.
        search().setQuery("978-0", true);
        View frame = (View) list.getParent();
        assertTrue(AppRun.texts(frame).contains("Loading…"));
        list.setVisibility(View.GONE);
        assertFalse(AppRun.texts(frame).contains("Loading…"));
        list.setVisibility(View.VISIBLE);
        assertTrue(AppRun.texts(frame).contains("Loading…"));
    }

    @Test
    public void categoryFromDrawerShowsItsBooksMarksItsRowAndDrawerTitleReturns() {
        start();
        RecyclerView categories = dashboard.findViewById(R.id.recyclerExtNavCategoryList);
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Once the drawer is open, the test waits until the category rows have loaded. The first
        // row starts unselected, in white.
        assertTrue(AppRun.idleUntil(() -> AppRun.texts(categories).contains("Classics"), 10000));
        assertEquals(ContextCompat.getColor(app, R.color.white), rowColour(categories));
        row(categories, 0).findViewById(R.id.txtNavDrawerItems).performClick();
        assertTrue(AppRun.idleUntil(() -> showsList("Classics", 5), 10000));
        // A category list asks for page 0 of ten books with language 0 and the tapped category's
        // id, here 1.
        assertEquals(1, requests("BooksByCategory/?PageIndex=0&PageLength=10&ColumnName=ID&Ascending=false&LanguageId=0&ID=1"));
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryDark), rowColour(categories));

        // Tapping the drawer title returns to the dashboard and unmarks the selected category row.
        dashboard.findViewById(R.id.txtNavDrawerTitle).performClick();
        idle(300);
        assertTrue(showsDashboard());
        assertEquals(ContextCompat.getColor(app, R.color.white), rowColour(categories));

        row(categories, 2).findViewById(R.id.txtNavDrawerItems).performClick();
        assertTrue(AppRun.idleUntil(() -> showsList("Essays", 4), 10000));
        assertEquals("four books and their ad row end with the loader", 1, list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1));
    }

    @Test
    public void languagePickReloadsTheListsWithItsFilterAndShowsItsName() {
        start();
        dashboard.findViewById(R.id.linLayNavLanguage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView languages = dialog.findViewById(R.id.recyclerExtLanguageList);
        // Waits until the third language row is bound, so all three names can be read.
        assertTrue(AppRun.idleUntil(() -> languages.findViewHolderForAdapterPosition(2) != null, 10000));
        assertEquals(List.of("All languages", "English", "German"), AppRun.texts(languages));
        row(languages, 2).findViewById(R.id.txtLanguageName).performClick();
        RecyclerView popular = dashboard.findViewById(R.id.recyclerExtPopularBooks);
        // Picking the third language closes the dialog, shows its name in the drawer, and reloads
        // popular with three items.
        assertTrue(AppRun.idleUntil(() -> popular.getAdapter().getItemCount() == 3, 10000));
        assertFalse(dialog.isShowing());
        assertEquals("German", ((TextView) dashboard.findViewById(R.id.txtNavDrawerLanguageName)).getText().toString());
        // Dashboard lists ask for five books with the chosen language id. New books is polled
        // rather than asserted at once.
        assertEquals(1, requests("PopularBooks/?PageIndex=0&PageLength=5&ColumnName=ID&Ascending=false&LanguageId=2"));
        assertTrue(AppRun.idleUntil(() -> requests("NewBooks/?PageIndex=0&PageLength=5&ColumnName=ID&Ascending=false&LanguageId=2") == 1, 10000));
        // After this language is picked, the More button for popular is hidden.
        assertEquals(View.GONE, dashboard.findViewById(R.id.imgDashboardPopularMore).getVisibility());
    }

    @Test
    public void searchShowsMatchesPagedAndClearingRestoresThePreviousList() {
        start();
        dashboard.findViewById(R.id.imgDashboardPopularMore).performClick();
        assertTrue(AppRun.idleUntil(() -> showsList("Popular books", 10), 10000));
        SearchView search = search();
        // A query of only spaces sends no search request.
        search.setQuery("  ", true);
        idle(300);
        assertEquals(0, requests("SearchBookForMobile"));
        search.setQuery("978-0", true);
        assertTrue(AppRun.idleUntil(() -> requests("SearchBookForMobile/?PageIndex=0&PageLength=10&ColumnName=ID&Ascending=false&LanguageId=0&filter=978-0") == 1
                && books(list) == 10, 10000));
        // Search results page like the other lists: ten books, then four more for 14, and no third
        // page.
        assertTrue(scrollUntil(() -> books(list) >= 14));
        scrollToEnd();
        assertEquals(14, books(list));
        assertEquals(0, requests("SearchBookForMobile/?PageIndex=2&"));

        // Clearing the query without submitting restores the popular list and requests it again,
        // so its first-page count becomes two.
        search.setQuery("", false);
        assertTrue(AppRun.idleUntil(() -> requests("PopularBooks/?PageIndex=0&PageLength=10&") == 2 && showsList("Popular books", 10), 10000));
    }

    @Test
    public void searchRunsInTheChosenLanguageAndSaysWhenNothingIsFound() {
        // Setting the language before start makes searches carry LanguageId=2.
        ApplicationController.getInstance().setLanguageObject(new LanguageObject("German", 2));
        start();
        SearchView search = search();
        search.setQuery("hahn", true);
        assertTrue(AppRun.idleUntil(() -> books(list) == 1, 10000));
        assertEquals(1, requests("LanguageId=2&filter=hahn"));
        search.setQuery("Lantern", true);
        // A search with no matches empties the adapter and shows a no-results text beside the
        // list.
        assertTrue(AppRun.idleUntil(() -> requests("filter=Lantern") == 1 && list.getAdapter().getItemCount() == 0
                && AppRun.texts((View) list.getParent()).contains("No books found"), 10000));
    }

    @Test
    public void myBooksMenuItemAndDrawerEntryOpenMyBooks() {
        start();
        toolbar.showOverflowMenu();
        idle(300);
        assertEquals("opening the overflow adds no items", 2, toolbar.getMenu().size());
        toolbar.hideOverflowMenu();
        toolbar.getMenu().performIdentifierAction(R.id.myBooks, 0);
        // The toolbar item and the drawer entry both open My Books with isFromDashboard true; the
        // false default makes a missing extra fail.
        assertTrue(next(MyBooksActivity.class).getBooleanExtra("isFromDashboard", false));
        dashboard.findViewById(R.id.linLayNavDownloaded).performClick();
        assertTrue(next(MyBooksActivity.class).getBooleanExtra("isFromDashboard", false));
    }

    @Test
    public void rateShareAndBuyAdFreeSendTheirIntentsOrSayNoAppHandlesThem() {
        start();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.linLayBuyAdFree).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.linLayFeedback).getVisibility());
        int[] entries = {R.id.linLayNavRate, R.id.linLayNavShare, R.id.linLayBuyAdFree};
        // With nothing registered to handle them, each entry shows the no-app toast, and no
        // activity starts.
        for (int entry : entries) {
            ShadowToast.reset();
            dashboard.findViewById(entry).performClick();
            assertEquals(NO_APP, ShadowToast.getTextOfLatestToast());
        }
        assertNull(AppRun.nextStarted(200));

        Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dortavik.app"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        Intent buy = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dortavik.pro"));
        for (Intent intent : new Intent[]{rate, share, buy}) {
            // Registers a handler for each intent so the same clicks now start them.
            AppRun.handled(intent);
        }
        ShadowToast.reset();
        dashboard.findViewById(R.id.linLayNavRate).performClick();
        assertTrue(AppRun.nextStarted(500).filterEquals(rate));
        dashboard.findViewById(R.id.linLayNavShare).performClick();
        Intent chooser = AppRun.nextStarted(500);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share is wrapped in a chooser, and the inner send intent carries the store link as its
        // text.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.dortavik.app", sent.getStringExtra(Intent.EXTRA_TEXT));
        dashboard.findViewById(R.id.linLayBuyAdFree).performClick();
        assertTrue(AppRun.nextStarted(500).filterEquals(buy));
        // Once the intents resolve, none of the clicks shows a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeDialogOnTheFifthStartLeadsToRatingOrFeedback() {
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        // Each path holds the first-dialog button, the second-dialog button (0 for none) and the
        // expected dialog count. Yes then Remind resets the count to 0, and No Thanks gives 6.
        // Rate gives 5 and shows the no-app toast, since nothing handles the store link. No leaves
        // the feedback form showing, with count 6.
        int[][] paths = {{R.id.btnLikeDialogYes, R.id.btnThanksDialogRemind, 0}, {R.id.btnLikeDialogYes, R.id.btnThanksDialogNoThanks, 6},
                {R.id.btnLikeDialogYes, R.id.btnThanksDialogRate, 5}, {R.id.btnLikeDialogNo, 0, 6}};
        for (int[] path : paths) {
            prefs.resetDialogCount(app);
            // Five increments from a reset count make the like dialog appear when the dashboard
            // starts.
            for (int i = 0; i < 5; i++) {
                prefs.incrementDialogCount(app);
            }
            ShadowToast.reset();
            start();
            Dialog like = ShadowDialog.getLatestDialog();
            click(like, path[0]);
            assertFalse(like.isShowing());
            Dialog second = ShadowDialog.getLatestDialog();
            assertTrue(second.isShowing());
            if (path[1] != 0) {
                click(second, path[1]);
                assertFalse(second.isShowing());
            } else {
                assertTrue(second.findViewById(R.id.etxtFeedbackDescription).isShown());
            }
            assertEquals(path[2], prefs.getDialogCount(app));
            assertEquals(path[1] == R.id.btnThanksDialogRate ? NO_APP : null, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void playerLinkFromTheServerIsStored() {
        start();
        String link = backend.url("/files/player.html");
        // The player link and its label from the server are stored in shared preferences.
        assertTrue(AppRun.idleUntil(() -> link.equals(SharedPreferenceManager.getInstance().getPlayerLink(app)), 10000));
        assertEquals("Open the web player", SharedPreferenceManager.getInstance().getPlayerLinkText(app));
    }

    @Test
    public void backClosesTheDrawerThenExitsOnlyOnASecondPressWithinThreeSeconds() {
        start();
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle(200);
        ShadowToast.reset();
        dashboard.onBackPressed();
        // Each poll draws the window into a bitmap, which lets the drawer's close animation
        // advance until the drawer reports closed.
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        assertTrue(AppRun.idleUntil(() -> {
            dashboard.getWindow().getDecorView().draw(new Canvas(frame));
            return !drawer.isDrawerOpen(GravityCompat.START);
        }, 5000));
        // A back press that only closes the drawer shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Two presses 3.1 s apart each show the exit hint and neither finishes, since the 3 s
        // window has passed each time.
        for (int press = 0; press < 2; press++) {
            ShadowToast.reset();
            dashboard.onBackPressed();
            assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());
            shadowOf(dashboard.getMainLooper()).idleFor(Duration.ofMillis(3100));
        }
        assertFalse(dashboard.isFinishing());
        // A second press 2 s after the first falls inside the window and finishes the activity.
        dashboard.onBackPressed();
        shadowOf(dashboard.getMainLooper()).idleFor(Duration.ofMillis(2000));
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void aFailedListRequestShowsTheListsErrorState() {
        // Every popular request fails. New books still loads its four items, while popular is
        // hidden with an error text and its More button.
        backend.failing.add("PopularBooks");
        start();
        RecyclerView popular = dashboard.findViewById(R.id.recyclerExtPopularBooks);
        RecyclerView newBooks = dashboard.findViewById(R.id.recyclerExtNewBooks);
        assertTrue(AppRun.idleUntil(() -> newBooks.getAdapter().getItemCount() == 4, 10000));
        assertEquals(View.GONE, popular.getVisibility());
        assertEquals(List.of("Could not load the books."), AppRun.texts((View) popular.getParent()));
        assertEquals(View.GONE, dashboard.findViewById(R.id.imgDashboardPopularMore).getVisibility());
    }

    @Test
    public void aLostConnectionReloadsTheListsWhenItReturns() throws IOException {
        int refused;
        // Binding port 0 and then closing the socket yields a local port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            refused = socket.getLocalPort();
        }
        // Every connection goes through a proxy on that port, so all requests are refused while
        // the device also reports no connection.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", refused)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        online(false);
        start();
        RecyclerView popular = dashboard.findViewById(R.id.recyclerExtPopularBooks);
        RecyclerView newBooks = dashboard.findViewById(R.id.recyclerExtNewBooks);
        assertEquals(View.GONE, popular.getVisibility());
        assertEquals(List.of("Could not load the books."), AppRun.texts((View) newBooks.getParent()));

        // The real proxy is back but the state is still disconnected, so a connectivity broadcast
        // starts no list requests.
        ProxySelector.setDefault(proxies);
        before = backend.requests.size();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(500);
        assertEquals(0, requests("Books"));
        // Once connected, the broadcast reloads both lists, and popular's first page is requested
        // exactly once.
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppRun.idleUntil(() -> popular.getAdapter().getItemCount() == 4 && newBooks.getAdapter().getItemCount() == 4
                && popular.getVisibility() == View.VISIBLE && newBooks.getVisibility() == View.VISIBLE, 10000));
        assertEquals(1, requests("PopularBooks/?PageIndex=0&PageLength=5"));
    }
}
