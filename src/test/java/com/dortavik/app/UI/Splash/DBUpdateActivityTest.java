/*
 * Builds the "DortaVik" database as an older app version left it, at schema version 3 or 4, then
 * starts LauncherActivity and follows the upgrade through DBUpdateActivity. Each test calls
 * oldInstall before the launcher starts, and may change the backend's catalogue or failing list to
 * steer its answers. assertUpdatedAndGoesOn checks the end state that the passing upgrades share.
 * That state is a route back to LauncherActivity, a cleared DB4 first-run flag, and book 4's
 * chapters keeping their local files while taking orders 1 to 4 and version 0.
 */
package com.dortavik.app.UI.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.dortavik.app.AppRun;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Dashboard.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DBUpdateActivityTest {

    /**
     * The old BookDetail table is the same at both versions; BookServerId is unique and is the
     * column that ChapterDetails.BookID refers to.
     */
    private static final String BOOKS = "CREATE TABLE BookDetail(ID INTEGER NOT NULL PRIMARY KEY, BookName TEXT NOT NULL,"
            + " AuthorName TEXT, ISBN TEXT NOT NULL, BookServerId INTEGER UNIQUE, LocalImageUrl TEXT, ServerImageUrl TEXT,"
            + " DecryptionKey TEXT, Version INTEGER, Duration TEXT, Narrator TEXT, Description TEXT, PublicFlag INTEGER,"
            + " UpdateFlag INTEGER, DownloadFlag INTEGER, CurrentChapter INTEGER, ServerVersion INTEGER,"
            + " AffiliatedLink TEXT, TimeStamp TEXT DEFAULT '0')";
    /**
     * oldInstall fills the %s after DownloadFlag: it is empty at version 3 and adds the PlayOrder,
     * Version and Summary columns at version 4.
     */
    private static final String CHAPTERS = "CREATE TABLE ChapterDetails(ID INTEGER NOT NULL PRIMARY KEY, ChapterName TEXT,"
            + " BookID INTEGER NOT NULL, ChapterServerId INTEGER UNIQUE, MusicLocalUrl TEXT, ServerDownloadUrl TEXT,"
            + " DownloadFlag INTEGER%s, FOREIGN KEY (BookID) REFERENCES BookDetail (BookServerId))";

    private Backend backend;
    private Context context;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        context = RuntimeEnvironment.getApplication();
    }

    /** The database an older app version left: its schema at that version, book 4 with its chapters, book 1 if asked. */
    private void oldInstall(int version, boolean withBooks) {
        // Creates the databases directory first so that openOrCreateDatabase can create the file
        // in it.
        context.getDatabasePath("DortaVik").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("DortaVik"), null);
        db.execSQL(BOOKS);
        // Version 3 keeps summaries in a separate SummaryDetails table, while version 4 keeps them
        // as a column of ChapterDetails.
        if (version == 3) {
            db.execSQL(String.format(CHAPTERS, ""));
            db.execSQL("CREATE TABLE SummaryDetails(ID INTEGER NOT NULL PRIMARY KEY, ChapterServerId INTEGER, Summary TEXT)");
        } else {
            db.execSQL(String.format(CHAPTERS, ", PlayOrder INTEGER, Version INTEGER, Summary TEXT"));
        }
        if (withBooks) {
            // Book 4's chapters go in reversed, 404 down to 401, so the row order disagrees with
            // the server's order and orders 1 to 4 after the upgrade must come from the server.
            // Book 4 is at version 2 of 2 and book 1 at version 1 of 2.
            book(db, 4, "The Copper Compass", 2, 2, 404, 403, 402, 401);
            book(db, 1, "The Lantern Keeper", 1, 2, 101, 102, 103);
        }
        // The user version set here is the version the app upgrades from when it next opens the
        // file.
        db.setVersion(version);
        db.close();
    }

    /**
     * Inserts one downloaded book (DownloadFlag 1, CurrentChapter 0) and one row per chapter
     * server id. Names take the last two digits, so 403 becomes "Chapter 3", and each local URL is
     * "/old/<id>.mp3", which the upgrade must keep.
     */
    private static void book(SQLiteDatabase db, long id, String name, int version, int serverVersion, long... chapters) {
        db.execSQL("INSERT INTO BookDetail(BookName, AuthorName, ISBN, BookServerId, Version, ServerVersion, PublicFlag,"
                + " UpdateFlag, DownloadFlag, CurrentChapter) VALUES (?, 'Author', 'isbn', ?, ?, ?, 0, 0, 1, 0)",
                new Object[]{name, id, version, serverVersion});
        for (long chapter : chapters) {
            db.execSQL("INSERT INTO ChapterDetails(ChapterName, BookID, ChapterServerId, MusicLocalUrl, DownloadFlag)"
                    + " VALUES (?, ?, ?, ?, 1)", new Object[]{"Chapter " + chapter % 100, id, chapter, "/old/" + chapter + ".mp3"});
        }
    }

    /** Starts the app as the launcher icon does; the first start after the upgrade opens DBUpdateActivity. */
    private DBUpdateActivity firstStart() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The launcher must hand over to DBUpdateActivity within 5 s, and the returned activity is
        // launched from that Intent.
        Intent next = AppRun.nextStarted(5000);
        assertNotNull(next);
        assertEquals(DBUpdateActivity.class.getName(), next.getComponent().getClassName());
        return AppRun.launch(next);
    }

    private void assertUpdatedAndGoesOn() {
        // Waits up to 15 s for the update to start the next activity.
        Intent next = AppRun.nextStarted(15000);
        assertNotNull("the update never went on", next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SharedPreferenceManager.getInstance().isDB4FirstRun(context));
        for (int i = 1; i <= 4; i++) {
            ChapterObject chapter = ChaptersDataManager.getInstance().getChapterByServerId(context, 400 + i);
            assertEquals("/old/" + (400 + i) + ".mp3", chapter.getLocalUrl());
            assertEquals(i, chapter.getOrder());
            assertEquals(0, chapter.getVersion());
        }
        // Book 4's stored version after the upgrade must be 1.
        assertEquals(1, PurchasedBooksDataManager.getInstance().getVersionForBook(context, 4));
    }

    @Test
    public void upgradeFromVersion3KeepsBooksAndSetsChapterOrdersFromTheServer() throws Exception {
        oldInstall(3, true);
        // Chapter 402 has a new file version and the last chapter none: the book is still marked for update.
        synchronized (backend.catalogue) {
            backend.book(4).getJSONArray("chapters").getJSONObject(3).put("fileVersion", 0);
        }
        // Only requests made after this point count for the IdList=4 check below.
        int asked = backend.requests.size();
        firstStart();
        assertUpdatedAndGoesOn();
        assertTrue(backend.requests.subList(asked, backend.requests.size()).contains("/DortaVik/api/GetBookChapterVersion/?IdList=4"));
        PurchasedBookObject book = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 4);
        assertEquals("The Copper Compass", book.getBookName());
        assertEquals(4, book.getChapterList().size());
        // The upgraded book's affiliated icon local URL must read as an empty string.
        assertEquals("", book.getAffiliatedIconLocalUrl());
    }

    @Test
    public void upgradeFromVersion4ResetsNonUpdatedBooksAndAsksForTheOthers() {
        oldInstall(4, true);
        firstStart();
        assertUpdatedAndGoesOn();
        // Book 1's chapters 101 to 103 must get orders 1 to 3 and version 0, and the book's
        // version must become 1.
        for (int i = 1; i <= 3; i++) {
            ChapterObject chapter = ChaptersDataManager.getInstance().getChapterByServerId(context, 100 + i);
            assertEquals(i, chapter.getOrder());
            assertEquals(0, chapter.getVersion());
        }
        assertEquals(1, PurchasedBooksDataManager.getInstance().getVersionForBook(context, 1));
    }

    @Test
    public void failedRequestShowsTheMessageAndRetryAsksAgain() {
        oldInstall(4, true);
        // Every GetBookChapterVersion request fails, so the screen must show the retry button and
        // the failure message and keep the first-run flag set.
        backend.failing.add("GetBookChapterVersion");
        DBUpdateActivity update = firstStart();
        View retry = update.findViewById(R.id.btnRetry);
        TextView message = update.findViewById(R.id.txtMsg);
        assertTrue(AppRun.idleUntil(() -> retry.getVisibility() == View.VISIBLE, 15000));
        assertEquals(context.getString(R.string.update_server_fail), message.getText().toString());
        assertTrue(SharedPreferenceManager.getInstance().isDB4FirstRun(context));

        backend.failing.clear();
        int asked = backend.requests.size();
        // The click hides the button and restores the update message at once, before any answer
        // arrives; the rest of the upgrade then runs as in the passing tests.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(context.getString(R.string.update_message), message.getText().toString());
        assertUpdatedAndGoesOn();
        assertTrue(backend.requests.subList(asked, backend.requests.size()).contains("/DortaVik/api/GetBookChapterVersion/?IdList=4"));
    }

    @Test
    public void upgradeWithoutBooksClearsTheFlagAndTheStartGoesOn() {
        oldInstall(3, false);
        // With no books to update, the flag is already cleared when setup returns, and the
        // launcher goes straight to DashboardActivity without DBUpdateActivity.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertFalse(SharedPreferenceManager.getInstance().isDB4FirstRun(context));
        Intent next = AppRun.nextStarted(5000);
        assertNotNull(next);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }
}
