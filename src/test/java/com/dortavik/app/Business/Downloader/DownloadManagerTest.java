/*
 * Runs the book download path against the in-process Backend: each test gets a book through AppRun
 * helpers or starts DownloadService itself, waits with AppRun.idleUntil, then checks the files
 * under the app's files directory, the request paths the Backend recorded, the broadcasts the app
 * sent and the notification with id 2. Tests edit shared Backend state (catalogue, failing) and
 * read backend.requests by position, taking its size as a mark before acting so that since(mark)
 * sees only their own requests. The helpers at the end turn that shared state into the values the
 * assertions compare.
 */
package com.dortavik.app.Business.Downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.dortavik.app.AppRun;
import com.dortavik.app.Business.Security.AESEncryption;
import com.dortavik.app.Business.Service.MediaPlaybackServiceManager;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.seltalor.downloader.Business.DownloadService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Shared Backend from AppRun.backend(); its catalogue, failing set and request log are read
     * and changed by the tests below.
     */
    private Backend backend;
    private Application app;
    /**
     * Purchased-books data manager singleton, used to read stored versions, keys and the
     * downloaded flag of a book.
     */
    private final PurchasedBooksDataManager db = PurchasedBooksDataManager.getInstance();

    @Before
    public void setUp() throws Exception {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        // Gives the playback manager an empty current book, so each test starts with no current
        // book left over from a test run before it.
        MediaPlaybackServiceManager.getInstance().resetCurrentBook(app, new PurchasedBookObject());
    }

    @Test
    public void publicBookIsDownloadedChapterByChapter() throws Exception {
        // Mark taken before the download, so since(mark) checks only the requests it causes.
        int mark = backend.requests.size();
        PurchasedBookObject book = AppRun.downloaded(1);
        assertEquals(1, (int) book.getVersion());
        assertEquals(3, book.getChapterList().size());
        for (long c = 101; c <= 103; c++) {
            // Each stored chapter must match the served audio byte for byte, so a public book's
            // chapters are kept on disk as sent.
            assertArrayEquals(backend.audio(1, c), Files.readAllBytes(chapterFile(1, c).toPath()));
        }
        // The trailing separator makes the prefix match only files inside this chapter directory;
        // without it, a path under Books/10 would also match the prefix of Books/1.
        String chapters = chapterFile(1, 101).getParentFile().getCanonicalPath() + File.separator;
        // /proc/self/fd holds one link per descriptor this process has open, and getCanonicalPath
        // resolves each to its file, so no chapter file may still be open after the download.
        for (File open : new File("/proc/self/fd").listFiles()) {
            assertFalse(open.getCanonicalPath().startsWith(chapters));
        }
        // A public book needs no key, so no EncryptionKey request may follow the mark.
        assertFalse(since(mark).stream().anyMatch(r -> r.contains("EncryptionKey")));
        List<String> actions = broadcasts().stream().map(Intent::getAction).collect(Collectors.toList());
        assertTrue(actions.contains("com.dortavik.app.DOWNLOAD_START"));
        assertTrue(actions.contains("com.dortavik.app.DOWNLOAD_PROGRESS"));
        // The last DOWNLOAD broadcast carries requestId 1, the book's id; the failure and cancel
        // tests below expect -1 instead.
        assertEquals(1L, requestId(lastDownload()));
        assertEquals(app.getString(R.string.download_complete), notificationText());
    }

    @Test
    public void encryptedBookKeyIsStoredAndChaptersDecryptToTheAudio() throws Exception {
        PurchasedBookObject book = AppRun.downloaded(3);
        // Book 3 is encrypted, and its key is stored on the downloaded book.
        assertEquals("q7Lm2Xv9Ta4Rk8Wd", book.getDecryptionKey());
        for (long c = 301; c <= 303; c++) {
            byte[] sent = Files.readAllBytes(chapterFile(3, c).toPath());
            // The stored bytes differ from the served audio, yet AESEncryption.decodeFile with the
            // key's ASCII bytes gives the audio back exactly.
            assertFalse(Arrays.equals(backend.audio(3, c), sent));
            assertArrayEquals(backend.audio(3, c), AESEncryption.decodeFile(book.getDecryptionKey().getBytes("ASCII"), sent));
        }
    }

    @Test
    public void updateKeepsCurrentChaptersReplacesNewerAndDeletesUnlisted() throws Exception {
        AppRun.downloaded(1);
        // Edits book 1 while holding the catalogue's lock: the version becomes 2, the chapter at
        // index 1 (102 in the checks below) gets fileVersion 2, and the one at index 2 (103) is
        // removed.
        synchronized (backend.catalogue) {
            JSONObject book1 = backend.book(1);
            book1.put("version", 2);
            book1.getJSONArray("chapters").getJSONObject(1).put("fileVersion", 2);
            book1.getJSONArray("chapters").remove(2);
        }
        int mark = backend.requests.size();
        update(1);
        assertTrue(AppRun.runDownload(20000));
        assertTrue(AppRun.idleUntil(() -> db.getVersionForBook(app, 1) == 2, 20000));
        // Only chapter 102 is fetched again: 101 kept its file version so it stays, and 103 is no
        // longer listed so it is deleted, not downloaded.
        assertEquals(List.of("/DortaVik/api/DownloadBook/102"),
                since(mark).stream().filter(r -> r.contains("DownloadBook")).collect(Collectors.toList()));
        assertFalse(ChaptersDataManager.getInstance().checkIfChapterExists(app, 103));
        assertFalse(chapterFile(1, 103).exists());
        assertEquals(2, ChaptersDataManager.getInstance().getVersionForChapter(app, 102));
        assertTrue(db.getBookWithChaptersById(app, 1).isDownloaded());
    }

    @Test
    public void updateWithNothingToDownloadStoresTheKeyOnItsBook() throws Exception {
        AppRun.downloaded(3);
        // Blanks the stored key so the test can see the update write it back.
        db.updateBookDecryptionKey(app, 3, "");
        synchronized (backend.catalogue) {
            backend.book(3).put("version", 2);
        }
        // Key requests counted before the update, so the wait below can see a new one.
        int keys = count("EncryptionKey/3");
        update(3);
        assertTrue(AppRun.idleUntil(() -> db.getVersionForBook(app, 3) == 2 && count("EncryptionKey/3") > keys, 10000));
        assertTrue(AppRun.idleUntil(() -> "q7Lm2Xv9Ta4Rk8Wd".equals(db.getBookWithChaptersById(app, 3).getDecryptionKey()), 10000));
        assertEquals(3L, requestId(lastDownload()));
        // Every chapter is still current, so the update starts no DownloadService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failingChapterIsRetriedThreeTimesThenReported() throws Exception {
        // Requests whose path matches this entry fail at the Backend.
        backend.failing.add("DownloadBook/102");
        Intent service = AppRun.getFreeBook(1);
        int tries = count("DownloadBook/102");
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        assertTrue(AppRun.idleUntil(() -> lastDownload() != null, 20000));
        assertEquals(-1L, requestId(lastDownload()));
        // 4 requests for chapter 102: the first try plus three retries.
        assertEquals(4, count("DownloadBook/102") - tries);
        assertEquals(app.getString(R.string.download_fail), notificationText());
        assertFalse(db.getBookWithChaptersById(app, 1).isDownloaded());
    }

    @Test
    public void aServerStatusWithoutReasonIsReportedAsAFailure() throws Exception {
        Intent service = AppRun.getFreeBook(1);
        ProxySelector proxies = ProxySelector.getDefault();
        // Port 0 picks a free port; the thread answers each connection with a bare 503 status that
        // has no reason phrase and an empty body.
        try (ServerSocket bare = new ServerSocket(0)) {
            Thread server = new Thread(() -> {
                while (true) {
                    try (Socket call = bare.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(call.getInputStream()));
                        // Reads the request headers up to the blank line before it answers.
                        for (String line; (line = request.readLine()) != null && !line.isEmpty(); ) ;
                        call.getOutputStream().write("HTTP/1.1 503\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    } catch (IOException closed) {
                        // accept throws once the try-with-resources closes the socket, which ends
                        // the thread.
                        return;
                    }
                }
            });
            server.setDaemon(true);
            server.start();
            // Connections that consult the default ProxySelector go to this socket instead of the
            // Backend; the finally block puts the old selector back so later tests reach the
            // Backend again.
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", bare.getLocalPort())));
            Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
            assertTrue(AppRun.idleUntil(() -> lastDownload() != null, 20000));
        } finally {
            ProxySelector.setDefault(proxies);
        }
        assertEquals(-1L, requestId(lastDownload()));
        assertEquals(app.getString(R.string.download_fail), notificationText());
    }

    @Test
    public void cancelInTheNotificationStopsTheDownload() throws Exception {
        Intent service = AppRun.getFreeBook(1);
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is queued into held and never run, so the download is still pending when
        // cancel is clicked; one queued task is expected.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        int mark = backend.requests.size();
        DownloadService running = Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1).get();
        assertEquals(1, held.size());
        // Inflates the expanded notification's RemoteViews into a real view so its cancel button
        // can be clicked.
        View shown = shadowOf(nm()).getNotification(2).bigContentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.btnDownloadNotificationCancel).performClick();
        assertTrue(AppRun.idleUntil(() -> lastDownload() != null, 10000));
        assertEquals(-1L, requestId(lastDownload()));
        assertEquals(app.getString(R.string.download_cancel), notificationText());
        assertTrue(shadowOf(running).isStoppedBySelf());
        // The held task never ran, so no chapter was requested.
        assertFalse(since(mark).stream().anyMatch(r -> r.contains("DownloadBook")));
    }

    private void update(long bookId) {
        // Opens the owned-book screen for the stored book, waits for its update button to become
        // visible, then clicks it.
        PurchasedBooksActivity page = Robolectric.buildActivity(PurchasedBooksActivity.class, new Intent(app, PurchasedBooksActivity.class)
                .putExtra("Object", db.getBookWithChaptersById(app, bookId))).setup().get();
        View update = page.findViewById(R.id.btnBookDetailsUpdate);
        assertTrue(AppRun.idleUntil(() -> update.getVisibility() == View.VISIBLE, 10000));
        update.performClick();
    }

    private File chapterFile(long book, long chapter) {
        // Chapter files are kept at Books/<book>/<chapter>.mp3 in the app's files directory.
        return new File(app.getFilesDir(), "Books/" + book + "/" + chapter + ".mp3");
    }

    private List<String> since(int mark) {
        // subList is a view of the log from mark to its current end.
        return backend.requests.subList(mark, backend.requests.size());
    }

    private int count(String part) {
        // Counts matching requests over the whole log, so callers compare two counts taken before
        // and after.
        return (int) backend.requests.stream().filter(r -> r.contains(part)).count();
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private Intent lastDownload() {
        // Keeps the last DOWNLOAD broadcast, or null when none was sent yet; tests wait on a
        // non-null result as the end of a download.
        Intent last = null;
        for (Intent i : broadcasts()) if ("com.dortavik.app.DOWNLOAD".equals(i.getAction())) last = i;
        return last;
    }

    private static long requestId(Intent download) {
        // Reads the extra through Number, so a boxed int or long both give a long.
        return ((Number) download.getExtras().get("requestId")).longValue();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    private String notificationText() {
        // Notification id 2 is the one the download posts; it must exist before its text is read.
        Notification n = shadowOf(nm()).getNotification(2);
        assertNotNull(n);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
