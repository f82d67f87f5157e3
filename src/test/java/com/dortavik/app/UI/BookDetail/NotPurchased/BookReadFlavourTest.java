/*
 * Robolectric tests for the not-owned book screen in a build where the narrator and duration rows
 * are hidden. In this build, getting a book stores chapter summaries instead of downloading audio.
 * The second test buys book 4 and compares, in order, the chapter ids and summaries stored locally
 * with the ids and texts the backend serves. It then checks that the book is marked done and that
 * no service, download or audio-related request was started.
 */
package com.dortavik.app.UI.BookDetail.NotPurchased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.dortavik.app.AppRun;
import com.dortavik.app.Business.Downloader.DownloadManager;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.MyBooks.MyBooksActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class BookReadFlavourTest {
    private Backend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bookScreenHidesNarratorAndDuration() {
        BookActivity screen = AppRun.launch(AppRun.bookScreen(10));
        assertEquals(View.GONE, screen.findViewById(R.id.lytNarratedBy).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.lytDuration).getVisibility());
        assertTrue(screen.findViewById(R.id.txtBooksBookTitle).isShown());
    }

    @Test
    public void getStoresTheChaptersWithTheirSummariesInsteadOfDownloadingAudio() throws Exception {
        BookActivity screen = AppRun.launch(AppRun.bookScreen(4));
        // Clears services started during launch, so the later null check sees only services
        // started by the purchase.
        shadowOf(app).clearStartedServices();
        int before = backend.requests.size();
        screen.findViewById(R.id.btnBookDetailsPrice).performClick();
        Intent next = AppRun.nextStarted(10000);
        assertEquals(MyBooksActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFromPurchase", false));
        PurchasedBookObject book = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(app, 4);
        List<String> stored = new ArrayList<>();
        for (ChapterObject chapter : ChaptersDataManager.getInstance().getChaptersByBook(app, 4)) {
            // Each entry is "<serverId> <summary>", with the summary read back through
            // getChapterByServerId, so the list can be compared directly with the served one.
            stored.add(chapter.getServerId() + " " + ChaptersDataManager.getInstance().getChapterByServerId(app, chapter.getServerId()).getSummary());
        }
        List<String> served = new ArrayList<>();
        // The served list pairs each chapter's id with its text in the same format, read under the
        // catalogue lock. Equality therefore requires the same order and the same contents.
        synchronized (backend.catalogue) {
            JSONArray chapters = backend.book(4).getJSONArray("chapters");
            for (int c = 0; c < chapters.length(); c++) {
                JSONObject chapter = chapters.getJSONObject(c);
                served.add(chapter.getLong("id") + " " + chapter.getString("text"));
            }
        }
        assertEquals(4, served.size());
        assertEquals(served, stored);
        // The stored book has version 2 and reads as downloaded, although nothing was downloaded.
        assertEquals(2, (int) book.getVersion());
        assertTrue(book.isDownloaded());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(-1, DownloadManager.getInstance().getDownloadingBookId());
        // Counts requests after the click whose path mentions DownloadBook or EncryptionKey; there
        // must be none.
        assertEquals(0, backend.requests.subList(before, backend.requests.size()).stream().filter(r -> r.contains("DownloadBook") || r.contains("EncryptionKey")).count());
    }
}
