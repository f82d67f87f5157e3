/*
 * Drives ReadBookActivity under Robolectric against the backend that AppRun.backend() returns.
 * Each test first stores a book with AppRun.getFreeBook and launches the reader with the stored
 * PurchasedBookObject under the "BookObject" extra. It then turns pages on the ViewPager and
 * checks page content, request counts in backend.requests and the reading position. assertAt ties
 * together three records of the position: the pager's current item, the ReadingChapter stored for
 * the book, and the progress bar. Request checks take a count before an action and compare it
 * after, because the request log keeps growing across the launches in one test.
 */
package com.dortavik.app.UI.ReadBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dortavik.app.AppRun;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.ChaptersDataManager;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReadBookActivityTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void readOpensOnePagePerChapterInPlayOrderAtTheLastReadAndStoresEachTurn() throws Exception {
        ReadBookActivity reader = open(store(8));
        // Book 8 has four chapters with one page each, and server ids 801 and 802 sit at pages 0
        // and 1, so pages follow play order.
        assertEquals(4, pager(reader).getAdapter().getCount());
        assertEquals(801, chapter(reader, 0).getServerId());
        assertEquals(802, chapter(reader, 1).getServerId());
        assertEquals("Winter Roads", reader.getTitle().toString());
        assertTrue(AppRun.texts(page(reader, 0).getView()).contains("Summary of Winter Roads, chapter 1: a short invented paragraph."));
        assertAt(reader, 0);

        pager(reader).setCurrentItem(1);
        assertAt(reader, 1);
        reader.finish();

        // Reopens with the book read back from the database rather than the first Intent's copy,
        // so a start on page 1 can only come from the stored reading chapter.
        ReadBookActivity again = open(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 8));
        assertEquals(1, pager(again).getCurrentItem());
        assertAt(again, 1);
        assertEquals("Chapter 2", ((TextView) page(again, 1).getView().findViewById(R.id.txtReadChapterName)).getText().toString());
    }

    @Test
    public void missingSummaryIsFetchedStoredAndShownAndAChapterWithoutTextIsSkippedBothWays() throws Exception {
        // Chapter 602 of book 6 has no stored summary and this text is what the backend answers,
        // so finding it in the database and then on the page shows it was fetched, stored and
        // shown.
        String served = "Summary of Notes on Patience, chapter 2, served only by SummaryMediaById.";
        ReadBookActivity book6 = open(store(6));
        assertTrue(AppRun.idleUntil(() -> served.equals(ChaptersDataManager.getInstance().getChapterByServerId(context, 602).getSummary()), 15000));
        pager(book6).setCurrentItem(1);
        assertTrue(AppRun.texts(page(book6, 1).getView()).contains(served));
        // Reopening book 6 must reuse the stored summary: the 602 request count taken here must be
        // unchanged after the 500 ms wait.
        int requests = count("SummaryMediaById/602");
        open(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 6));
        // The condition never holds, so the result is ignored and the call only gives queued work
        // up to 500 ms to run.
        AppRun.idleUntil(() -> false, 500);
        assertEquals(requests, count("SummaryMediaById/602"));

        // Chapter 803 sits on page 2 of book 8 and has no text; turning to page 1 is enough for
        // the reader to ask the backend for its summary.
        int asked = count("SummaryMediaById/803");
        ReadBookActivity book8 = open(store(8));
        pager(book8).setCurrentItem(1);
        assertTrue(AppRun.idleUntil(() -> count("SummaryMediaById/803") > asked, 15000));
        AppRun.idleUntil(() -> false, 1000);
        // Turning onto the empty page 2 from page 1 must carry on to page 3, and the stored
        // position follows.
        pager(book8).setCurrentItem(2);
        assertTrue(AppRun.idleUntil(() -> pager(book8).getCurrentItem() == 3, 15000));
        assertAt(book8, 3);
        book8.finish();

        ReadBookActivity again = open(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 8));
        // The reopened reader starts at page 3 and asks for 803 again, so the count must go one
        // past what the first session reached.
        assertTrue(AppRun.idleUntil(() -> count("SummaryMediaById/803") > asked + 1, 15000));
        AppRun.idleUntil(() -> false, 1000);
        assertAt(again, 3);
        // Going back onto page 2 from page 3 skips the other way and lands on page 1.
        pager(again).setCurrentItem(2);
        assertTrue(AppRun.idleUntil(() -> pager(again).getCurrentItem() == 1, 15000));
        assertAt(again, 1);
    }

    @Test
    public void aPageTurnedAwayBeforeItsEmptySummaryArrivesLeavesTheReaderWhereItIs() throws Exception {
        // Launched without open's 1500 ms wait, so both page turns happen before the answer for
        // chapter 803 arrives.
        ReadBookActivity reader = AppRun.launch(new Intent(context, ReadBookActivity.class).putExtra("BookObject", store(8)));
        int asked = count("SummaryMediaById/803");
        // With smoothScroll false each setCurrentItem takes effect at once, so the pager is back
        // on page 0 before the empty answer for page 2 comes in.
        pager(reader).setCurrentItem(1, false);
        pager(reader).setCurrentItem(0, false);
        assertTrue(AppRun.idleUntil(() -> count("SummaryMediaById/803") > asked, 15000));
        AppRun.idleUntil(() -> false, 1000);
        assertEquals(0, pager(reader).getCurrentItem());
    }

    @Test
    public void chapterWithoutTextAtTheFirstOrLastPageBouncesBack() throws Exception {
        // Empties chapters 601 and 603 in the backend catalogue and makes the 603 summary request
        // fail, which leaves only chapter 602 readable.
        clearText(6, 601);
        clearText(6, 603);
        backend.failing.add("SummaryMediaById/603");
        ReadBookActivity reader = open(store(6));
        assertTrue("an empty first chapter moves on", AppRun.idleUntil(() -> pager(reader).getCurrentItem() == 1, 15000));
        assertAt(reader, 1);
        // Page 2 is the last page, so the reader cannot skip forward and must return to page 1.
        pager(reader).setCurrentItem(2);
        assertTrue("a failing last chapter bounces back", AppRun.idleUntil(() -> pager(reader).getCurrentItem() == 1, 15000));
        assertAt(reader, 1);
        pager(reader).setCurrentItem(0);
        assertTrue("going back to the empty first chapter bounces forward", AppRun.idleUntil(() -> pager(reader).getCurrentItem() == 1, 15000));
        assertAt(reader, 1);
    }

    @Test
    public void textSizeMenuSetsAndKeepsTheSizesAndChaptersMenuJumps() throws Exception {
        ReadBookActivity reader = open(store(8));
        reader.findViewById(R.id.textSize).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        SeekBar seek = popup.getContentView().findViewById(R.id.seekTextSize);
        // The seek bar has 7 steps (0 to 6) and starts at 3, where the title is 19 and the body
        // 15; step 5 gives 21 and 17, so each step adds 1 to both sizes.
        assertEquals(6, seek.getMax());
        assertEquals(3, seek.getProgress());
        assertSizes(reader, 0, 19, 15);
        seek.setProgress(5);
        assertSizes(reader, 0, 21, 17);
        // The chosen step is stored, and the reopened reader applies it to its first page without
        // the popup being opened.
        assertEquals(5, SharedPreferenceManager.getInstance().getTextSize(context));
        reader.finish();

        ReadBookActivity again = open(PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 8));
        assertSizes(again, 0, 21, 17);
        again.findViewById(R.id.chapters).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView list = dialog.findViewById(R.id.recyclerExtChapterList);
        // Waits until row 3 of the chapter list is laid out, because
        // findViewHolderForAdapterPosition returns null before that.
        assertTrue(AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(3) != null, 10000));
        assertEquals(4, list.getAdapter().getItemCount());
        TextView last = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.txtChapterName);
        assertEquals("Chapter 4", last.getText().toString());
        // Tapping the last chapter must close the dialog and move the pager to page 3.
        last.performClick();
        assertFalse(dialog.isShowing());
        assertAt(again, 3);
    }

    @Test
    public void backClosesTheReader() throws Exception {
        ReadBookActivity reader = open(store(8));
        // Both ACTION_DOWN and ACTION_UP are sent, as a real key press would send them.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
    }

    /** The book as the app stores it when the user gets it: Get on its page stores it and its chapters. */
    private PurchasedBookObject store(long id) throws Exception {
        AppRun.getFreeBook(id);
        return PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, id);
    }

    /**
     * Edits the backend's JSON for one book under the catalogue lock, the same lock
     * DBUpdateActivityTest takes for its edits. Sets "text" to "" on every chapter whose id
     * matches; an id that is not in the book changes nothing.
     */
    private void clearText(long bookId, long chapterId) throws Exception {
        synchronized (backend.catalogue) {
            JSONArray chapters = backend.book(bookId).getJSONArray("chapters");
            for (int c = 0; c < chapters.length(); c++) {
                JSONObject chapter = chapters.getJSONObject(c);
                if (chapter.getLong("id") == chapterId) {
                    chapter.put("text", "");
                }
            }
        }
    }

    /**
     * Counts the logged requests whose text contains the given fragment, counting each request
     * once.
     */
    private int count(String request) {
        return (int) backend.requests.stream().filter(r -> r.contains(request)).count();
    }

    /**
     * Launches the reader for the given book and waits 1500 ms so its pages and first requests
     * settle before the test looks at them.
     */
    private ReadBookActivity open(PurchasedBookObject book) {
        ReadBookActivity reader = AppRun.launch(new Intent(context, ReadBookActivity.class).putExtra("BookObject", book));
        AppRun.idleUntil(() -> false, 1500);
        return reader;
    }

    private static ViewPager pager(ReadBookActivity reader) {
        return reader.findViewById(R.id.view_pager);
    }

    /**
     * Finds the page among the fragments held by the activity's FragmentManager, matching on the
     * "Position" argument; a page the pager has not created fails with AssertionError.
     */
    private static BookFragment page(ReadBookActivity reader, int position) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof BookFragment && f.getArguments().getInt("Position") == position) return (BookFragment) f;
        }
        throw new AssertionError("no page " + position);
    }

    /**
     * Reads the ChapterObject that a page was created with from its "Object" argument.
     */
    private static ChapterObject chapter(ReadBookActivity reader, int position) {
        return (ChapterObject) page(reader, position).getArguments().getSerializable("Object");
    }

    /** The pager on the page, the book's stored ReadingChapter on it and the progress bar at page/total. */
    private void assertAt(ReadBookActivity reader, int position) {
        ProgressBar bar = reader.findViewById(R.id.progressReadChapter);
        PurchasedBookObject book = (PurchasedBookObject) reader.getIntent().getSerializableExtra("BookObject");
        assertEquals(position, pager(reader).getCurrentItem());
        // The stored ReadingChapter is the page index, not a chapter server id.
        assertEquals(position, PurchasedBooksDataManager.getInstance().getReadingChapterOfBook(context, book.getServerId()));
        // Compares "page/total" strings so that a failure shows both numbers; for example,
        // position 1 of 4 pages expects progress 2 and max 4, giving "2/4".
        assertEquals(position + 1 + "/" + pager(reader).getAdapter().getCount(), bar.getProgress() + "/" + bar.getMax());
    }

    /**
     * Compares the getTextSize values of a page's chapter name and chapter text, with a tolerance
     * of 0.01.
     */
    private static void assertSizes(ReadBookActivity reader, int position, float title, float body) {
        BookFragment page = page(reader, position);
        assertEquals(title, ((TextView) page.getView().findViewById(R.id.txtReadChapterName)).getTextSize(), 0.01);
        assertEquals(body, ((TextView) page.getView().findViewById(R.id.txtReadChapterDesc)).getTextSize(), 0.01);
    }
}
