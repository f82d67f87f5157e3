/*
 * Coordinates audiobook playback with a MediaPlaybackService. It keeps the current book, the
 * selected chapter and an auto-start flag, stores chapter position and timestamp through
 * PurchasedBooksDataManager, and hands the service a URI to play. Next, previous, replay and
 * resume requests go through startChapter or playChapter. These reset the player, then either play
 * a public book's local file directly or decrypt the chapter on a background task that starts the
 * player once it finishes. setService and a loaded current book are needed before any playback
 * call, because those paths use both without loading them.
 */
package com.dortavik.app.Business.Service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.dortavik.app.Business.FileHandler;
import com.dortavik.app.Business.Security.AESEncryption;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.Utils.ToastUtils;
import com.calbetra.logger.Business.Logger;

public class MediaPlaybackServiceManager {

    /**
     * Must be set before playChapter or startMediaPlayer run, since both call it directly.
     */
    private MediaPlaybackService service;
    private ChapterObject chapterObject;
    /**
     * Passed to setupMediaPlayer. playNextChapter and playCurrentChapter set it true,
     * setupCurrentChapter sets it false, and every other path keeps whatever value was last set.
     */
    private boolean autoStart;
    /**
     * Holds the most recently constructed decryption task; volatile so a background thread reads
     * the newest assignment when it compares itself against it.
     */
    private volatile DecryptionAsyncTask decryptionTask;
    /**
     * Set true only when playNextChapter runs past the last chapter; cleared whenever a chapter
     * plays or advances normally.
     */
    private static boolean isLastChapterFinished;
    private static MediaPlaybackServiceManager mediaPlaybackServiceManager;
    /**
     * Static cache read directly by most playback methods, so getCurrentBook or setCurrentBook has
     * to fill it first.
     */
    private static PurchasedBookObject currentBook;

    /**
     * Creates the single instance lazily on the first call, with no locking.
     */
    public static MediaPlaybackServiceManager getInstance() {
        if(mediaPlaybackServiceManager == null){
            mediaPlaybackServiceManager = new MediaPlaybackServiceManager();
        }
        return mediaPlaybackServiceManager;
    }

    private MediaPlaybackServiceManager() {
    }

    /**
     * A cached book is returned as is; otherwise the id saved in shared preferences is looked up
     * and cached. If nothing is found, a new empty object is returned without caching, so the next
     * call retries the lookup.
     */
    public PurchasedBookObject getCurrentBook(Context context) {
        if (currentBook!=null){
            return currentBook;
        }
        currentBook = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, SharedPreferenceManager.getInstance().getCurrentBook(context));
        if (currentBook !=null){
            return currentBook;
        }
        return new PurchasedBookObject();
    }

    public void setCurrentBook(Context context, PurchasedBookObject book) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "setCurrentBook", "setting current book");
        this.currentBook = book;
        // Saving the server id lets getCurrentBook find this book again when the static cache is
        // empty.
        SharedPreferenceManager.getInstance().setCurrentBookId(context, book.getServerId());
    }

    public boolean isLastChapterFinished() {
        return isLastChapterFinished;
    }

    public void setLastChapterFinished(boolean isLastChapterFinished) {
        this.isLastChapterFinished = isLastChapterFinished;
    }

    public MediaPlaybackService getService() {
        return service;
    }

    public void setService(MediaPlaybackService service) {
        this.service = service;
    }

    /**
     * The stored timestamp is zeroed before choosing a chapter, so the next chapter starts at its
     * beginning. With 4 chapters and current chapter 2, index 3 is below 4 and chapter 3 starts;
     * with current chapter 3, index 4 is not, so the end-of-book branch runs.
     */
    public void playNextChapter(Context context) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "playNextChapter", "Playing next chapter");
        autoStart = true;
        currentBook = getCurrentBook(context);
        PurchasedBooksDataManager.getInstance().updateTimeStamp(context, currentBook.getServerId(), 0l);
        currentBook.setTimeStamp("0");
        // The chapter index is a long on the book object and is narrowed to int for list access.
        int nextChapterIndex = (int) (currentBook.getCurrentChapter() + 1);
        if (nextChapterIndex < currentBook.getChapterList().size()) {
            startChapter(context, currentBook.getChapterList().get(nextChapterIndex));
            isLastChapterFinished = false;
        } else {
            // At the end of the book the stored position returns to chapter 0 at time 0 but
            // nothing is played; only the broadcast reports the change.
            PurchasedBooksDataManager.getInstance().updateCurrentChapterPosition(context, currentBook.getServerId(), 0);
            PurchasedBooksDataManager.getInstance().updateTimeStamp(context, currentBook.getServerId(), 0l);
            isLastChapterFinished = true;
            Intent intent = new Intent();
            intent.setAction("com.dortavik.app.START_CHAPTER");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Goes through startChapter, so chapter 0 begins at time 0; autoStart keeps its last value.
     */
    public void replayBook(Context context) {
        startChapter(context, currentBook.getChapterList().get(0));
    }

    public void startChapter(Context context, ChapterObject chapterObject) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "startChapter", "Starting chapter");
        setChapterObject(chapterObject);
        // Position and a zero timestamp are written to the database before playing, because
        // startMediaPlayer reads the resume time back from there.
        PurchasedBooksDataManager.getInstance().updateCurrentChapterPosition(context, currentBook.getServerId(), chapterObject.getChapterPosition());
        PurchasedBooksDataManager.getInstance().updateTimeStamp(context, currentBook.getServerId(), 0l);

        currentBook.setTimeStamp("0");
        currentBook.setCurrentChapter(chapterObject.getChapterPosition());
        playChapter(context, chapterObject);
    }

    /**
     * Unlike startChapter, this leaves the stored timestamp untouched, so playCurrentChapter and
     * setupCurrentChapter resume where the book was left.
     */
    public void playChapter(Context context, ChapterObject chapterObject) {
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackServiceManager", "playChapter", "Playing chapter");
        isLastChapterFinished = false;
        service.resetMediaPlayer();
        if (currentBook.isPublic()) {
            startMediaPlayer(context, Uri.parse(chapterObject.getLocalUrl()));
        } else {
            // execute() puts the task on AsyncTask's shared serial executor, where it can wait
            // behind other serial tasks; during a download the thread pool executor lets
            // decryption run without that wait.
            if (SharedPreferenceManager.getInstance().isDownloading(context)) {
                new DecryptionAsyncTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapterObject.getLocalUrl());
            }
            else {
                new DecryptionAsyncTask(context).execute(chapterObject.getLocalUrl());
            }
        }
        // Also needed here because playCurrentChapter and setupCurrentChapter reach playChapter
        // without passing through startChapter.
        setChapterObject(chapterObject);

        Intent intent = new Intent();
        intent.setAction("com.dortavik.app.START_CHAPTER");
        context.sendBroadcast(intent);
    }

    public void startMediaPlayer(Context context, Uri uri) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "startMediaPlayer", "start media player");
        // The resume time is read from the database on each call and narrowed from long to int.
        service.setupMediaPlayer(uri, (int) PurchasedBooksDataManager.getInstance().getTimeStamp(context, currentBook.getServerId()), autoStart);
    }

    public void playCurrentChapter(Context context) {
        isLastChapterFinished = false;
        Logger.getInstance().write(Logger.LogLevel.Info, "MediaPlaybackServiceManager", "playCurrentChapter", "Playing current chapter");
        autoStart = true;
        playChapter(context, currentBook.getChapterList().get((int) currentBook.getCurrentChapter()));
    }

    /**
     * Prepares the current chapter without starting it, since autoStart is false.
     */
    public void setupCurrentChapter(Context context) {
        autoStart = false;
        playChapter(context, currentBook.getChapterList().get((int) currentBook.getCurrentChapter()));
    }

    public void resetCurrentBook(Context context, PurchasedBookObject currentBook) {
        this.currentBook = currentBook;
        // Stores -1 as the persisted book id in place of a server id.
        SharedPreferenceManager.getInstance().setCurrentBookId(context, -1l);
    }

    public void startNextChapter(Context context) {
        Logger.getInstance().write(Logger.LogLevel.Debug, "MediaPlaybackServiceManager", "startChapter", "Starting chapter");
        // Does nothing on the last chapter: with 5 chapters and current chapter 4, 4 equals size
        // minus 1.
        if (currentBook.getCurrentChapter() != currentBook.getChapterList().size() - 1) {
            chapterObject = currentBook.getChapterList().get((int) (currentBook.getCurrentChapter() + 1));
            startChapter(context, chapterObject);
        }
    }

    public void startPrevChapter(Context context) {
        // Does nothing when already on chapter 0.
        if (currentBook.getCurrentChapter() != 0) {
            chapterObject = currentBook.getChapterList().get((int) (currentBook.getCurrentChapter() - 1));
            startChapter(context, chapterObject);
        }
    }

    public ChapterObject getChapterObject() {
        if (chapterObject == null) {
            // With no chapter selected, a placeholder at position 0 labelled "All Chapters" is
            // created and kept, so later calls return the same object.
            chapterObject = new ChapterObject(0, "All Chapters");
        }
        return chapterObject;
    }

    public void setChapterObject(ChapterObject chapterObject) {
        this.chapterObject = chapterObject;
    }

    public int getCurrentChapterIndex() {
        // Returns -1 when no book is cached; it does not load one.
        if (currentBook != null) {
            return (int) currentBook.getCurrentChapter();
        } else {
            return -1;
        }

    }

    /**
     * Decrypts a chapter with the book's key and writes the result to one fixed path, so each
     * chapter overwrites the one before. Only the latest task writes the file and starts the
     * player, one write at a time; an earlier one is dropped. The task returns 1 on success and 0
     * on any exception.
     */
    public class DecryptionAsyncTask extends AsyncTask<String, Integer, Integer> {
        private Context context;

        public DecryptionAsyncTask(Context context) {
            super();
            this.context = context;
            // Registering itself here makes any earlier task still running discard its result.
            decryptionTask = this;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {

                // The whole encrypted file is read into memory and decrypted in memory.
                byte[] audioBytes = FileHandler.getInstance().getByteArrayFromMemory(strings[0]);
                // The key string is converted to bytes using the ASCII charset.
                byte[] decryptedBytes = AESEncryption.decodeFile(currentBook.getDecryptionKey().getBytes("ASCII"), audioBytes);
                // Locking on the manager makes writes to the shared file happen one at a time.
                // Checking inside the lock stops a superseded task from overwriting a file that a
                // newer task has written.
                synchronized (MediaPlaybackServiceManager.this) {
                    if (this != decryptionTask)
                        return 0;
                    FileHandler.getInstance().setByteArrayToFile(AppConfig.getDecryptedAudioPath(context), decryptedBytes);
                }
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "MediaPlaybackServiceManager", "doInBackground", e.getMessage(), e.getStackTrace());
                return 0;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Checked again on the main thread because a newer task may have been created after
            // this one wrote the file.
            if (this != decryptionTask)
                return;
            if (result == 1) {
                startMediaPlayer(context, Uri.parse(AppConfig.getDecryptedAudioPath(context)));
            } else {
                // On failure only a toast is shown; the player stays in the reset state set by
                // playChapter.
                ToastUtils.showToastCenter(context, context.getString(R.string.player_activity_problem_decrypt));
                // error case
            }
        }
    }
}
