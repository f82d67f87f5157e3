/*
 * Stores and reads chapter rows in the SQLite table ChapterDetails through one shared instance
 * obtained from getInstance. Each public method builds a fresh DBHelper from the caller's Context
 * and opens the database. It then runs one insert, update, delete or query keyed by a chapter's
 * server id or by its book's server id, and closes the database again once the work is done, so no
 * open connection is held between calls. Reads map each row onto a ChapterObject, and most list
 * readers number their results by index. Most methods catch and log any exception and return a
 * fallback value (zero, an empty list, an unfilled object, an empty string, false or -1), while
 * the three delete methods let exceptions reach the caller.
 */
package com.dortavik.app.Model.DatabaseAccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.ChapterObject;
import com.calbetra.logger.Business.Logger;

import java.util.ArrayList;

/**
 * Holds no per-instance fields, so every method's result depends only on its arguments and on the
 * database contents at the time of the call.
 */
public class ChaptersDataManager {


    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static ChaptersDataManager chaptersDataManager;

    /**
     * Private so that instances come only from getInstance.
     */
    private ChaptersDataManager() {

    }

    /**
     * Creates the instance on the first call, when the field is still null, and returns that same
     * object on every later call.
     */
    public static ChaptersDataManager getInstance() {
        if (chaptersDataManager == null) {
            chaptersDataManager = new ChaptersDataManager();
        }

        return chaptersDataManager;
    }

    /**
     * Writes every field of the chapter as a new ChapterDetails row and returns the row id
     * reported by SQLiteDatabase.insert, narrowed to int. insert itself returns -1 when the row
     * cannot be written, and 0 comes back when an exception is caught before insert finishes. No
     * existing row with the same ChapterServerId is looked for here; checkIfChapterExists and
     * updateChapterDetails cover that case.
     */
    public int insertChapterDetails(Context context, ChapterObject chapter) {
        // A new helper is built on each call from the given Context, so nothing about the database
        // is cached on the singleton.
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        // The outer try exists only for its finally, which closes the database after the return
        // value has been computed. The inner try turns any failure into a log entry so that the
        // method still returns normally.
        try {
            int rownum = 0;
            try {
                db = mDbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("ChapterName", chapter.getChapterName());
                values.put("BookID", chapter.getBookServerId());
                values.put("ChapterServerId", chapter.getServerId());
                values.put("MusicLocalUrl", chapter.getLocalUrl());
                values.put("ServerDownloadUrl", chapter.getDownloadUrl());
                values.put("Summary", chapter.getSummary());
                values.put("PlayOrder", chapter.getOrder());
                values.put("Version", chapter.getVersion());
                // The boolean is stored as one of the two FLAG constants. The readers below map
                // FLAG_TRUE back to true and any other stored value to false.
                if (chapter.isDownloaded()) {
                    values.put("DownloadFlag", GeneralConstants.FLAG_TRUE);
                } else {
                    values.put("DownloadFlag", GeneralConstants.FLAG_FALSE);
                }

                rownum = (int) db.insert("ChapterDetails", null, values);
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "insertChapterDetails",
                        e.getMessage(), e.getStackTrace());
            }
            return rownum;
        } finally
        {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Overwrites all written columns of every row whose ChapterServerId equals the chapter's
     * server id, and returns the number of rows changed. That is 0 when no row matches or when an
     * exception is caught. The ID column is never written, so the local row id stays as it was.
     */
    public int updateChapterDetails(Context context, ChapterObject chapter) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            int rownum = 0;
            try {
                db = mDbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("ChapterName", chapter.getChapterName());
                values.put("BookID", chapter.getBookServerId());
                values.put("ChapterServerId", chapter.getServerId());
                values.put("ServerDownloadUrl", chapter.getDownloadUrl());
                values.put("PlayOrder", chapter.getOrder());
                values.put("Summary", chapter.getSummary());
                values.put("Version", chapter.getVersion());
                values.put("MusicLocalUrl", chapter.getLocalUrl());
                if (chapter.isDownloaded()) {
                    values.put("DownloadFlag", GeneralConstants.FLAG_TRUE);
                } else {
                    values.put("DownloadFlag", GeneralConstants.FLAG_FALSE);
                }

                // The long id is rendered as decimal digits in the clause, so for server id 42 it
                // reads ChapterServerId=42 and no selection arguments are bound.
                String whereClause = "ChapterServerId=" + chapter.getServerId();
                rownum = db.update("ChapterDetails", values, whereClause, null);
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "insertChapterDetails()",
                        e.getMessage(), e.getStackTrace());
            }
            return rownum;
        } finally
        {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Changes only MusicLocalUrl and DownloadFlag on the chapter's row, taking both from the given
     * object. Name, order, version and summary keep their stored values. Returns the number of
     * rows updated, or 0 when nothing matches or the update fails.
     */
    public int updateChapterDownloadStatus(Context context, ChapterObject chapter) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            int rownum = 0;
            try {
                db = mDbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();

                values.put("MusicLocalUrl", chapter.getLocalUrl());
                if (chapter.isDownloaded()) {
                    values.put("DownloadFlag", GeneralConstants.FLAG_TRUE);
                } else {
                    values.put("DownloadFlag", GeneralConstants.FLAG_FALSE);
                }

                String whereClause = "ChapterServerId=" + chapter.getServerId();
                rownum = db.update("ChapterDetails", values, whereClause, null);
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "insertChapterDetails()",
                        e.getMessage(), e.getStackTrace());
            }
            return rownum;
        } finally
        {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Performs the same two-column update as the ChapterObject overload for callers that hold only
     * the raw values. For example, (42, url, true) sets MusicLocalUrl to url and DownloadFlag to
     * FLAG_TRUE on the row with ChapterServerId 42.
     */
    public int updateChapterDownloadStatus(Context context, long chapterServerId, String localUrl, boolean isDownloaded) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            int rownum = 0;
            try {
                db = mDbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();

                values.put("MusicLocalUrl", localUrl);
                if (isDownloaded) {
                    values.put("DownloadFlag", GeneralConstants.FLAG_TRUE);
                } else {
                    values.put("DownloadFlag", GeneralConstants.FLAG_FALSE);
                }

                String whereClause = "ChapterServerId=" + chapterServerId;
                rownum = db.update("ChapterDetails", values, whereClause, null);
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "updateChapterDownloadStatus()",
                        e.getMessage(), e.getStackTrace());
            }
            return rownum;
        } finally
        {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Replaces only the Summary column of the matching chapter and returns the count of rows
     * changed. An empty or whitespace-only summary written here is treated as missing by the
     * summary checks further down.
     */
    public int updateSummaryDetails(Context context, long chapterServerId, String summary) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = null;

        try {
            int rownum = 0;
            try {
                db = mDbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("Summary", summary);

                String whereClause = "ChapterServerId=" + chapterServerId;
                rownum = db.update("ChapterDetails", values, whereClause, null);
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "insertChapterDetails()",
                        e.getMessage(), e.getStackTrace());
            }
            return rownum;
        } finally
        {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Returns all chapters of the book sorted by PlayOrder, or an empty list when the book has
     * none or the query fails. This reader does not copy the Summary column, while
     * getChaptersForDownload and getDownloadedChapters do.
     */
    public ArrayList<ChapterObject> getChaptersByBook(Context context, long bookServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        ArrayList<ChapterObject> chapters = new ArrayList<ChapterObject>();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {

            try {
                db = mDbHelper.getReadableDatabase();
                String selectQuery = "Select * from ChapterDetails where BookID=" + bookServerId + " ORDER BY PlayOrder";
                c = db.rawQuery(selectQuery, null);
                // moveToFirst returns false on an empty result, which skips the loop and leaves
                // the list empty.
                if (c.moveToFirst()) {
                    do {
                        ChapterObject chapter = new ChapterObject();
                        chapter.setId(c.getLong(c.getColumnIndex("ID")));
                        chapter.setChapterName(c.getString(c.getColumnIndex("ChapterName")));
                        chapter.setBookServerId(c.getLong(c.getColumnIndex("BookID")));
                        chapter.setServerId(c.getLong(c.getColumnIndex("ChapterServerId")));
                        chapter.setDownloadUrl(c.getString(c.getColumnIndex("ServerDownloadUrl")));
                        chapter.setLocalUrl(c.getString(c.getColumnIndex("MusicLocalUrl")));
                        chapter.setVersion(c.getInt(c.getColumnIndex("Version")));
                        chapter.setOrder(c.getInt(c.getColumnIndex("PlayOrder")));
                        if (c.getInt(c.getColumnIndex("DownloadFlag")) == GeneralConstants.FLAG_TRUE) {
                            chapter.setDownloaded(true);
                        } else {
                            chapter.setDownloaded(false);
                        }
                        // The position is the chapter's 0-based index in the returned list, read
                        // before the add. Rows with PlayOrder 5, 2 and 9 come back in the order 2,
                        // 5, 9 and get positions 0, 1 and 2.
                        chapter.setChapterPosition(chapters.size());
                        chapters.add(chapter);
                    } while (c.moveToNext());
                }
            } catch (final Exception e) {
                // Rows read before a failure stay in the list, so a partial list can be returned
                // after the error is logged.
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getChaptersByBook",
                        e.getMessage(), e.getStackTrace());
            }
            return chapters;
        } finally
        {
            // The cursor is closed before the database it was read from.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Lists the book's chapters whose DownloadFlag is stored as 0, in PlayOrder. The literal 0
     * here and the literal 1 in getDownloadedChapters have to equal the values the writers store
     * through GeneralConstants for the two lists to divide a book's chapters between them.
     */
    public ArrayList<ChapterObject> getChaptersForDownload(Context context, long bookServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        ArrayList<ChapterObject> chapters = new ArrayList<ChapterObject>();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {

            try {
                db = mDbHelper.getReadableDatabase();
                String selectQuery = "Select * from ChapterDetails where BookID=" + bookServerId
                        + " and DownloadFlag=0 ORDER BY PlayOrder";
                c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                    do {
                        ChapterObject chapter = new ChapterObject();
                        chapter.setId(c.getLong(c.getColumnIndex("ID")));
                        chapter.setChapterName(c.getString(c.getColumnIndex("ChapterName")));
                        chapter.setBookServerId(c.getLong(c.getColumnIndex("BookID")));
                        chapter.setServerId(c.getLong(c.getColumnIndex("ChapterServerId")));
                        chapter.setDownloadUrl(c.getString(c.getColumnIndex("ServerDownloadUrl")));
                        chapter.setLocalUrl(c.getString(c.getColumnIndex("MusicLocalUrl")));
                        chapter.setVersion(c.getInt(c.getColumnIndex("Version")));
                        chapter.setOrder(c.getInt(c.getColumnIndex("PlayOrder")));
                        chapter.setSummary(c.getString(c.getColumnIndex("Summary")));
                        if (c.getInt(c.getColumnIndex("DownloadFlag")) == GeneralConstants.FLAG_TRUE) {
                            chapter.setDownloaded(true);
                        } else {
                            chapter.setDownloaded(false);
                        }
                        // Positions count within this filtered list, not within the whole book. If
                        // the second of four chapters is already downloaded, the other three get
                        // positions 0, 1 and 2.
                        chapter.setChapterPosition(chapters.size());
                        chapters.add(chapter);
                    } while (c.moveToNext());
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getChaptersByBook",
                        e.getMessage(), e.getStackTrace());
            }
            return chapters;
        } finally
        {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }


    /**
     * Returns the book's chapters stored with DownloadFlag 1, in PlayOrder, with positions counted
     * within this list. An empty list means that no row matched or that the query failed.
     */
    public ArrayList<ChapterObject> getDownloadedChapters(Context context, long bookServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        ArrayList<ChapterObject> chapters = new ArrayList<ChapterObject>();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {

            try {
                db = mDbHelper.getReadableDatabase();
                String selectQuery = "Select * from ChapterDetails where BookID=" + bookServerId
                        + " and DownloadFlag=1 ORDER BY PlayOrder";
                c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                    do {
                        ChapterObject chapter = new ChapterObject();
                        chapter.setId(c.getLong(c.getColumnIndex("ID")));
                        chapter.setChapterName(c.getString(c.getColumnIndex("ChapterName")));
                        chapter.setBookServerId(c.getLong(c.getColumnIndex("BookID")));
                        chapter.setServerId(c.getLong(c.getColumnIndex("ChapterServerId")));
                        chapter.setDownloadUrl(c.getString(c.getColumnIndex("ServerDownloadUrl")));
                        chapter.setLocalUrl(c.getString(c.getColumnIndex("MusicLocalUrl")));
                        chapter.setVersion(c.getInt(c.getColumnIndex("Version")));
                        chapter.setOrder(c.getInt(c.getColumnIndex("PlayOrder")));
                        chapter.setSummary(c.getString(c.getColumnIndex("Summary")));
                        if (c.getInt(c.getColumnIndex("DownloadFlag")) == GeneralConstants.FLAG_TRUE) {
                            chapter.setDownloaded(true);
                        } else {
                            chapter.setDownloaded(false);
                        }
                        chapter.setChapterPosition(chapters.size());
                        chapters.add(chapter);
                    } while (c.moveToNext());
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getChaptersByBook",
                        e.getMessage(), e.getStackTrace());
            }
            return chapters;
        } finally
        {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Takes a book id and returns a single chapter. Each row overwrites the
     * same object, so after the ascending PlayOrder sort the chapter with the highest PlayOrder is
     * the one returned. If the book has no chapters, the freshly constructed object is returned
     * unchanged.
     */
    public ChapterObject getLastChapterByBook(Context context, long bookServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        ChapterObject chapter = new ChapterObject();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {

            try {
                db = mDbHelper.getReadableDatabase();
                String selectQuery = "Select * from ChapterDetails where BookID=" + bookServerId + " ORDER BY PlayOrder ASC";
                c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                    do {
                        chapter.setId(c.getLong(c.getColumnIndex("ID")));
                        chapter.setChapterName(c.getString(c.getColumnIndex("ChapterName")));
                        chapter.setBookServerId(c.getLong(c.getColumnIndex("BookID")));
                        chapter.setServerId(c.getLong(c.getColumnIndex("ChapterServerId")));
                        chapter.setDownloadUrl(c.getString(c.getColumnIndex("ServerDownloadUrl")));
                        chapter.setLocalUrl(c.getString(c.getColumnIndex("MusicLocalUrl")));
                        chapter.setVersion(c.getInt(c.getColumnIndex("Version")));
                        chapter.setOrder(c.getInt(c.getColumnIndex("PlayOrder")));
                        chapter.setSummary(c.getString(c.getColumnIndex("Summary")));
                        if (c.getInt(c.getColumnIndex("DownloadFlag")) == GeneralConstants.FLAG_TRUE) {
                            chapter.setDownloaded(true);
                        } else {
                            chapter.setDownloaded(false);
                        }

                    } while (c.moveToNext());
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getChaptersByBook",
                        e.getMessage(), e.getStackTrace());
            }
            // A non-null object is returned in every case, so callers cannot detect an empty book
            // by checking for null. checkIfBookHasChapters answers that question separately.
            return chapter;
        } finally
        {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }


    /**
     * Loads the chapter with the given server id into one object. When several rows share that id,
     * the last row the cursor yields wins. When no row matches, or the query fails, the newly
     * constructed ChapterObject comes back with whatever its constructor set. checkIfChapterExists
     * tells the two cases apart.
     */
    public ChapterObject getChapterByServerId(Context context, long chapterServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        ChapterObject chapter = new ChapterObject();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {

            try {
                db = mDbHelper.getReadableDatabase();
                String selectQuery = "Select * from ChapterDetails where ChapterServerId=" + chapterServerId;
                c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                    do {
                        chapter.setId(c.getLong(c.getColumnIndex("ID")));
                        chapter.setChapterName(c.getString(c.getColumnIndex("ChapterName")));
                        chapter.setBookServerId(c.getLong(c.getColumnIndex("BookID")));
                        chapter.setServerId(c.getLong(c.getColumnIndex("ChapterServerId")));
                        chapter.setDownloadUrl(c.getString(c.getColumnIndex("ServerDownloadUrl")));
                        chapter.setLocalUrl(c.getString(c.getColumnIndex("MusicLocalUrl")));
                        chapter.setVersion(c.getInt(c.getColumnIndex("Version")));
                        chapter.setOrder(c.getInt(c.getColumnIndex("PlayOrder")));
                        chapter.setSummary(c.getString(c.getColumnIndex("Summary")));
                        if (c.getInt(c.getColumnIndex("DownloadFlag")) == GeneralConstants.FLAG_TRUE) {
                            chapter.setDownloaded(true);
                        } else {
                            chapter.setDownloaded(false);
                        }

                    } while (c.moveToNext());
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getChaptersByBook",
                        e.getMessage(), e.getStackTrace());
            }
            return chapter;
        } finally
        {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }


    /**
     * Deletes every row of ChapterDetails by passing a null where clause. There is no catch, so an
     * exception while opening the database or deleting reaches the caller.
     */
    public void clearChapterTable(Context context) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.delete("ChapterDetails", null, null);
        db.close();
    }

    /**
     * Returns the stored MusicLocalUrl for the chapter, or the empty string when no row matches or
     * the query fails. With several matching rows, the last one read is kept.
     */
    public String getLocalUrlForChapter(Context context, long chapterServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        Cursor c = null;
        SQLiteDatabase db = null;
        String localUrl = "";
        try {

            try {
                db = mDbHelper.getReadableDatabase();
                String selectQuery = "Select MusicLocalUrl from ChapterDetails where ChapterServerId=" + chapterServerId;
                c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                    do {
                        localUrl = c.getString(c.getColumnIndex("MusicLocalUrl"));
                    } while (c.moveToNext());
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getLocalUrlForChapter",
                        e.getMessage(), e.getStackTrace());
            }
            return localUrl;
        } finally
        {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Reports whether at least one row has the given ChapterServerId by counting the result rather
     * than reading any column. false is also returned when the query fails.
     */
    public boolean checkIfChapterExists(Context context, long chapterServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        Cursor c = null;
        SQLiteDatabase db = null;
        boolean chapterExists = false;
        try {
            try {
                db = mDbHelper.getReadableDatabase();
                String selectQuery = "Select * from ChapterDetails where ChapterServerId=" + chapterServerId;
                c = db.rawQuery(selectQuery, null);
                if (c.getCount() > 0) {
                    chapterExists = true;
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "checkIfChapterExists",
                        e.getMessage(), e.getStackTrace());
            }
            return chapterExists;
        } finally
        {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Returns the book's chapters whose server ids are not in the comma-separated list
     * chapterServerIds. Every id and the book id are bound as query arguments. chapterPosition is
     * left unset on these objects.
     */
    public ArrayList<ChapterObject> getUnusableChapters(Context context, String chapterServerIds, long bookServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        Cursor c = null;
        SQLiteDatabase db = null;
        ArrayList<ChapterObject> unusableChapters = new ArrayList<ChapterObject>();
        try {
            try {
                db = mDbHelper.getReadableDatabase();
                ArrayList<String> selectionArgs = new ArrayList<String>();
                ArrayList<String> placeholders = new ArrayList<String>();
                // The input " 7, 9,,12" yields the arguments 7, 9 and 12 and the placeholders
                // ?,?,?. Blank pieces are skipped so they never become an argument. A null string
                // makes split throw, and the catch below turns that into an empty result.
                for (String id : chapterServerIds.split(",")) {
                    String trimmedId = id.trim();
                    if (!trimmedId.isEmpty()) {
                        selectionArgs.add(trimmedId);
                        placeholders.add("?");
                    }
                }
                // The book id is appended last because the final ? for BookID comes after the
                // IN-list placeholders, and arguments bind by position.
                selectionArgs.add(String.valueOf(bookServerId));
                // If every piece was blank, the list is empty and the text reads not in (). SQLite
                // accepts an empty list there, so all of the book's chapters are returned.
                String selectQuery = "Select * from ChapterDetails where ChapterServerId not in ("
                        + TextUtils.join(",", placeholders) + ") and BookID=?";
                c = db.rawQuery(selectQuery, selectionArgs.toArray(new String[selectionArgs.size()]));
                if (c.moveToFirst()) {
                    do {
                        ChapterObject chapter = new ChapterObject();
                        chapter.setId(c.getLong(c.getColumnIndex("ID")));
                        chapter.setChapterName(c.getString(c.getColumnIndex("ChapterName")));
                        chapter.setBookServerId(c.getLong(c.getColumnIndex("BookID")));
                        chapter.setServerId(c.getLong(c.getColumnIndex("ChapterServerId")));
                        chapter.setDownloadUrl(c.getString(c.getColumnIndex("ServerDownloadUrl")));
                        chapter.setLocalUrl(c.getString(c.getColumnIndex("MusicLocalUrl")));
                        chapter.setVersion(c.getInt(c.getColumnIndex("Version")));
                        chapter.setOrder(c.getInt(c.getColumnIndex("PlayOrder")));
                        chapter.setSummary(c.getString(c.getColumnIndex("Summary")));
                        if (c.getInt(c.getColumnIndex("DownloadFlag")) == GeneralConstants.FLAG_TRUE) {
                            chapter.setDownloaded(true);
                        } else {
                            chapter.setDownloaded(false);
                        }
                        unusableChapters.add(chapter);
                    } while (c.moveToNext());
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "getUnusableChapters",
                        e.getMessage(), e.getStackTrace());
            }
            return unusableChapters;
        } finally
        {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }


    /**
     * Removes the rows with this ChapterServerId. Like clearChapterTable, it has no catch, so
     * failures propagate to the caller.
     */
    public void deleteChapterByServerId(Context context, long chapterServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.delete("ChapterDetails", "ChapterServerId=" + chapterServerId, null);
        db.close();
    }

    /**
     * Removes every chapter row of the given book. The count that delete reports is discarded, and
     * exceptions propagate to the caller.
     */
    public void deleteChapterByBook(Context context, long bookServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.delete("ChapterDetails", "BookID=" + bookServerId, null);
        db.close();
    }

    /**
     * Builds light chapter objects that hold only the local ID and the server id of each row of
     * the book; the other fields keep the ChapterObject defaults. The query has no ORDER BY, so
     * positions follow the order in which SQLite returns the rows.
     */
    public ArrayList<ChapterObject> getChapterIDsByBookServerId(Context context, long bookServerId) {
        ArrayList<ChapterObject> chapters = new ArrayList<ChapterObject>();
        DBHelper mDbHelper = new DBHelper(context);
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            try {
                db = mDbHelper.getWritableDatabase();
                c = db.rawQuery("Select ID, ChapterServerId from ChapterDetails where BookID=" + bookServerId, null);
                if (c.moveToFirst()) {
                    do {
                        ChapterObject chapter = new ChapterObject();
                        chapter.setId(c.getLong(c.getColumnIndex("ID")));
                        chapter.setServerId(c.getLong(c.getColumnIndex("ChapterServerId")));
                        chapter.setChapterPosition(chapters.size());
                        chapters.add(chapter);
                    } while (c.moveToNext());
                }

            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "DB4UpdateUtility", "getChaptersByBook", e.getMessage(), e.getStackTrace());
            }
            return chapters;
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Sets PlayOrder to pOrder and Version to pVersion on the matching chapter and leaves every
     * other column untouched. Returns the number of rows changed, or 0 when none match or the
     * update fails.
     */
    public int updateChapterVersionAndOrderByServerId(Context context, long chapterServerId, int pVersion, int pOrder) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            int rownum = 0;
            try {
                db = mDbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("PlayOrder", pOrder);
                values.put("Version", pVersion);
                String whereClause = "ChapterServerId=" + chapterServerId;
                rownum = db.update("ChapterDetails", values, whereClause, null);
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "DB4UpdateUtility", "updateChapterOrder()",
                        e.getMessage(), e.getStackTrace());
            }
            return rownum;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Writes an empty string into Summary for every chapter of the book and returns how many rows
     * changed. Afterwards both book-level summary checks report false for that book, because a
     * summary that is empty after trimming does not count as valid.
     */
    public int clearSummariesofAllChaptersForBook(Context context, long bookServerId) {
        DBHelper mDbHelper = new DBHelper(context);
        SQLiteDatabase db = null;
        try {
            int rownum = 0;
            try {
                db = mDbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("Summary", "");
                String whereClause = "BookID=" + bookServerId;
                rownum = db.update("ChapterDetails", values, whereClause, null);
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "DB4UpdateUtility", "updateChapterOrder()",
                        e.getMessage(), e.getStackTrace());
            }
            return rownum;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Returns the chapter's stored Version, or -1 when no row matches or the query fails. -1
     * therefore serves as a not-found marker only as long as stored versions are never -1. With
     * several matching rows, the last one read wins.
     */
    public int getVersionForChapter(Context pContext, long chapterServerId) {
        DBHelper aDbHelper = new DBHelper(pContext);
        SQLiteDatabase aDatabase = null;
        int aVersion = -1;
        try {
            Cursor aCursor;
            try {
                aDatabase = aDbHelper.getReadableDatabase();
                aCursor = aDatabase.rawQuery("Select Version from ChapterDetails where ChapterServerId=" + chapterServerId, null);
                if (aCursor.moveToFirst()) {
                    do {
                        aVersion = aCursor.getInt(aCursor.getColumnIndex("Version"));
                    } while (aCursor.moveToNext());
                } else {
                    aVersion = -1;
                }
                aCursor.close();
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "getChapterKeyURL", "getVersionForChapter", e.getMessage(), e.getStackTrace());
            }
            return aVersion;
        } finally {
            if (aDatabase != null) {
                aDatabase.close();
            }
        }
    }

    /**
     * Returns true only when the chapter's stored DownloadFlag equals FLAG_TRUE. A missing row or
     * a failed query gives false, and with several rows for the id the flag of the last row read
     * decides.
     */
    public boolean checkIfChapterDownloaded(Context pContext, long chapterServerId) {
        DBHelper aDbHelper = new DBHelper(pContext);
        SQLiteDatabase aDatabase = null;
        boolean isdownloaded = false;
        try {
            Cursor aCursor;
            try {
                aDatabase = aDbHelper.getReadableDatabase();
                aCursor = aDatabase.rawQuery("Select DownloadFlag from ChapterDetails where ChapterServerId=" + chapterServerId, null);
                if (aCursor.moveToFirst()) {
                    do {
                        int aDownloadFlag = aCursor.getInt(aCursor.getColumnIndex("DownloadFlag"));
                        if (aDownloadFlag == GeneralConstants.FLAG_TRUE) {
                            isdownloaded = true;
                        } else {
                            isdownloaded = false;
                        }
                    } while (aCursor.moveToNext());
                }
                aCursor.close();
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "getChapterKeyURL", "getVersionForChapter", e.getMessage(), e.getStackTrace());
            }
        } finally {
            if (aDatabase != null) {
                aDatabase.close();
            }
        }
        // The return sits after the finally, so the database is already closed when the value is
        // handed back.
        return isdownloaded;
    }



    /**
     * A summary counts as valid unless it is empty after trimming or is the text null in any
     * letter case. For example, "  " and "NULL" give false and "Intro" gives true. A missing row
     * or a failure gives false, and with several rows the last one decides.
     */
    public boolean checkIfChapterHasValidSummary(Context pContext, long chapterServerId) {
        DBHelper aDbHelper = new DBHelper(pContext);
        SQLiteDatabase aDatabase = null;
        boolean hasValidSummary = false;
        try {
            Cursor aCursor;
            try {
                aDatabase = aDbHelper.getReadableDatabase();
                aCursor = aDatabase.rawQuery("Select Summary from ChapterDetails where ChapterServerId=" + chapterServerId, null);
                if (aCursor.moveToFirst()) {
                    do {
                        String summary = aCursor.getString(aCursor.getColumnIndex("Summary"));
                        if (TextUtils.isEmpty(summary.trim()) || summary.equalsIgnoreCase(null) || summary.equalsIgnoreCase("null")) {
                            hasValidSummary = false;
                        } else {
                            hasValidSummary = true;
                        }
                    } while (aCursor.moveToNext());
                }
                aCursor.close();
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "getChapterKeyURL", "getVersionForChapter", e.getMessage(), e.getStackTrace());
            }
        } finally {
            if (aDatabase != null) {
                aDatabase.close();
            }
        }
        return hasValidSummary;
    }



    /**
     * Answers whether every chapter of the book has a valid summary, stopping at the first invalid
     * one. A book with no chapters also gives false. For the summaries "A", "", "B", false is
     * returned at the second row; for "A", "B", the loop runs to the end and true is kept.
     */
    public boolean checkIfAllChaptersHaveValidSummary(Context pContext, long bookServerId) {
        DBHelper aDbHelper = new DBHelper(pContext);
        SQLiteDatabase aDatabase = null;
        // This starts as true, and the catch sets it to false, so a failed query gives false.
        boolean hasValidSummary = true;
        try {
            Cursor aCursor;
            try {
                aDatabase = aDbHelper.getReadableDatabase();
                aCursor = aDatabase.rawQuery("Select Summary from ChapterDetails where BookID=" + bookServerId, null);
                if (aCursor.moveToFirst()) {
                    do {
                        String summary = aCursor.getString(aCursor.getColumnIndex("Summary"));
                        // The null test comes first so that trim is never called on a database
                        // NULL.
                        if (summary == null || TextUtils.isEmpty(summary.trim()) || summary.equalsIgnoreCase(null) || summary.equalsIgnoreCase("null")) {
                            hasValidSummary = false;
                            // The cursor is closed before the early return because the outer
                            // finally closes only the database.
                            aCursor.close();
                            return hasValidSummary;
                        }
                    } while (aCursor.moveToNext());
                } else {
                    // An empty result fails the check instead of counting as all-valid.
                    hasValidSummary = false;
                }
                aCursor.close();
            } catch (final Exception e) {
                hasValidSummary = false;
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "getChapterKeyURL", "getVersionForChapter", e.getMessage(), e.getStackTrace());
            }
        } finally {
            if (aDatabase != null) {
                aDatabase.close();
            }
        }
        return hasValidSummary;
    }

    /**
     * Answers whether at least one chapter of the book has a valid summary, returning true as soon
     * as one is found. A book with no chapters, or one whose summaries are all empty, whitespace,
     * NULL or the text null, gives false. For the summaries "", "null", "Intro", the third row
     * returns true.
     */
    public boolean checkIfAnyChaptersHaveValidSummary(Context pContext, long bookServerId) {
        DBHelper aDbHelper = new DBHelper(pContext);
        SQLiteDatabase aDatabase = null;
        // This starts as false, so if the query itself throws, false is returned.
        boolean hasValidSummary = false;
        try {
            Cursor aCursor;
            try {
                aDatabase = aDbHelper.getReadableDatabase();
                aCursor = aDatabase.rawQuery("Select Summary from ChapterDetails where BookID=" + bookServerId, null);
                if (aCursor.moveToFirst()) {
                    do {
                        String summary = aCursor.getString(aCursor.getColumnIndex("Summary"));
                        if (summary == null || TextUtils.isEmpty(summary.trim()) || summary.equalsIgnoreCase(null) || summary.equalsIgnoreCase("null")) {
                            hasValidSummary = false;
                        } else {
                            hasValidSummary = true;
                            // The cursor is closed before the early return; the outer finally
                            // still runs and closes the database.
                            aCursor.close();
                            return hasValidSummary;
                        }
                    } while (aCursor.moveToNext());
                } else {
                    hasValidSummary = false;
                }
                aCursor.close();
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "getChapterKeyURL", "getVersionForChapter", e.getMessage(), e.getStackTrace());
            }
        } finally {
            if (aDatabase != null) {
                aDatabase.close();
            }
        }
        return hasValidSummary;
    }


    /**
     * Reports whether the book has at least one chapter row by counting the query result, and
     * gives false when the query fails. It tells an empty book apart from a real result of
     * getLastChapterByBook, which is non-null even for a book with no chapters.
     */
    public boolean checkIfBookHasChapters(Context pContext, long bookServerId) {
        DBHelper aDbHelper = new DBHelper(pContext);
        SQLiteDatabase aDatabase = null;
        boolean hasChapters = false;
        try {
            Cursor aCursor;
            try {
                aDatabase = aDbHelper.getReadableDatabase();
                aCursor = aDatabase.rawQuery("Select * from ChapterDetails where BookID=" + bookServerId, null);
                if (aCursor.getCount() > 0) {
                    hasChapters = true;
                }
                aCursor.close();
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.getInstance().write(Logger.LogLevel.Error, "ChaptersDataManager", "checkIfBookHasChapters", e.getMessage(), e.getStackTrace());
            }
        } finally {
            if (aDatabase != null) {
                aDatabase.close();
            }
        }
        return hasChapters;
    }
}
