/*
 * Keeps the BookDetail SQLite table, one row per purchased book, which most methods find by its
 * server id in the BookServerId column, behind a single lazily created instance. Most methods
 * build a new DBHelper, open a database, run one insert, query or update, and close the database
 * in a finally block, so no connection is held between calls. Most methods catch exceptions, print
 * them, write them to Logger and then return a default value: 0, false, an empty list or string,
 * or an object filled only as far as the read got. The reads that return whole books also fetch
 * chapters from ChaptersDataManager, and clearing the table clears chapters through that manager
 * first. Boolean fields are stored as the integer constants GeneralConstants.FLAG_TRUE and
 * FLAG_FALSE and read back by comparing with FLAG_TRUE.
 */
package com.dortavik.app.Model.DatabaseAccess;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortavik.app.Model.Constants.GeneralConstants;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.calbetra.logger.Business.Logger;

import java.util.ArrayList;

public class PurchasedBooksDataManager {

	/**
	 * The shared instance, created on the first getInstance call; it keeps no database state,
	 * because connections are opened per call.
	 */
	private static PurchasedBooksDataManager purchasedBooksDataManager=null;
	private BroadcastReceiver preparedReceiver;
	private BroadcastReceiver errorReceiver;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private PurchasedBooksDataManager ()
	{

	}

	/**
	 * Returns the shared instance, creating it on the first call; every later call returns that
	 * same object.
	 */
	public static  PurchasedBooksDataManager getInstance ()
	{ 
		if (purchasedBooksDataManager==null)
		{
			purchasedBooksDataManager= new PurchasedBooksDataManager();
		}
		return purchasedBooksDataManager; 
	}


	/**
	 * Adds a new BookDetail row from the book's fields. Version, CurrentChapter, ReadingChapter
	 * and TimeStamp are not written here, so they start with whatever the table gives them. The
	 * result is the value from SQLiteDatabase.insert cast to int, which is the new row id or -1
	 * when SQLite rejects the row. It stays 0 when an exception is thrown first, for example while
	 * opening the database.
	 */
	public int insertBookDetails(Context context, PurchasedBookObject book) {

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			// If opening the database throws, database stays null, the catch logs the error, and
			// the finally skips the close.
			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("BookName", book.getBookName());
			values.put("AuthorName",
					book.getAuthorName());
			values.put("ISBN", book.getIsbn());
			values.put("BookServerId",
					book.getServerId());
			values.put("LocalImageUrl",
					book.getLocalImageUrl());
			values.put("ServerImageUrl",
					book.getServerImageUrl());
			values.put("DecryptionKey",
					book.getDecryptionKey());
			values.put("Duration",
					book.getDuration());
			values.put("Narrator",
					book.getNarrator());
			values.put("Description",
					book.getDescription());

			values.put("ServerVersion",
					book.getServerVersion());
			values.put("AffiliatedLink",
					book.getAffiliatedLink());

			// Booleans are turned into the flag integers so that the read methods can compare the
			// column with FLAG_TRUE.
			values.put("PublicFlag",
					book.isPublic() ? GeneralConstants.FLAG_TRUE : GeneralConstants.FLAG_FALSE);
			values.put("AffiliatedIconServerUrl",
					book.getAffiliatedIconServerUrl());
			values.put("AffiliatedIconLocalUrl",
					book.getAffiliatedIconLocalUrl());
			values.put("AffiliatedLinkText",
					book.getAffiliatedLinkText());


			values.put("UpdateFlag", book.isUpdated() == true ? GeneralConstants.FLAG_TRUE: GeneralConstants.FLAG_FALSE);
			values.put("DownloadFlag", book.isDownloaded() == true ? GeneralConstants.FLAG_TRUE: GeneralConstants.FLAG_FALSE);

			// SQLiteDatabase.insert reports a failed insert by returning -1 rather than by
			// throwing, so callers must check for -1 as well as 0.
			status = (int) database.insert("BookDetail",
					null, values);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "insertBookDetails", ex.getMessage(), ex.getStackTrace());
		}
		finally
		{
			// Closing in finally releases the connection on both the normal path and the exception
			// path.
			if(database != null)
				database.close();
		}
		return status;

	}


	/**
	 * Loads every book row into a fully populated object and attaches all of that book's chapters,
	 * looked up by server id. An empty table gives an empty list. An exception partway through
	 * returns the books already added, because the list is created before the try.
	 */
	public ArrayList<PurchasedBookObject> getAllBooksWithChapter(Context context) {

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		ArrayList<PurchasedBookObject> bookList = new ArrayList<PurchasedBookObject>();

		try {

			database = dbHelper.getReadableDatabase();

			// ORDER BY ID DESC puts the most recently inserted rows first, so the list starts with
			// the newest book.
			String selectQuery = "Select * from BookDetail ORDER BY ID DESC";
			Cursor cursor = database.rawQuery(selectQuery, null);

			// moveToFirst returns false for an empty result, which skips the loop; otherwise the
			// do-while runs once for each row.
			if (cursor.moveToFirst()) {
				do {

					PurchasedBookObject book = new PurchasedBookObject();
					book.setId(cursor.getLong(cursor.getColumnIndex("ID")));
					book.setBookName(cursor.getString(cursor.getColumnIndex("BookName")));
					book.setServerId(cursor.getLong(cursor.getColumnIndex("BookServerId")));
					book.setAuthorName(cursor.getString(cursor.getColumnIndex("AuthorName")));

					book.setLocalImageUrl(cursor.getString(cursor.getColumnIndex("LocalImageUrl")));
					book.setServerImageUrl(cursor.getString(cursor.getColumnIndex("ServerImageUrl")));
					book.setIsbn(cursor.getString(cursor.getColumnIndex("ISBN")));
					book.setDecryptionKey(cursor.getString(cursor.getColumnIndex("DecryptionKey")));

					book.setServerVersion(cursor.getInt(cursor.getColumnIndex("ServerVersion")));
					book.setNarrator(cursor.getString(cursor.getColumnIndex("Narrator")));
					book.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
					book.setDuration(cursor.getString(cursor.getColumnIndex("Duration")));

					book.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
					book.setCurrentChapter(cursor.getInt(cursor.getColumnIndex("CurrentChapter")));
					book.setTimeStamp(cursor.getString(cursor.getColumnIndex("TimeStamp")));
					book.setAffiliatedLink(cursor.getString(cursor.getColumnIndex("AffiliatedLink")));

					book.setAffiliatedIconServerUrl(cursor.getString(cursor.getColumnIndex("AffiliatedIconServerUrl")));
					book.setAffiliatedIconLocalUrl(cursor.getString(cursor.getColumnIndex("AffiliatedIconLocalUrl")));
					book.setAffiliatedLinkText(cursor.getString(cursor.getColumnIndex("AffiliatedLinkText")));

					// Only an exact FLAG_TRUE reads as true; any other stored value reads as
					// false.
					if(cursor.getInt(cursor.getColumnIndex("PublicFlag")) == GeneralConstants.FLAG_TRUE)
						book.setPublic(true);
					else
						book.setPublic(false);

					if(cursor.getInt(cursor.getColumnIndex("UpdateFlag")) == GeneralConstants.FLAG_TRUE)
						book.setUpdated(true);
					else
						book.setUpdated(false);

					if(cursor.getInt(cursor.getColumnIndex("DownloadFlag")) == GeneralConstants.FLAG_TRUE)
						book.setDownloaded(true);
					else
						book.setDownloaded(false);

					// The chapter query runs once for each book, inside the loop, while this
					// cursor and database are still open.
					book.setChapterList(ChaptersDataManager.getInstance()
							.getChaptersByBook(context, book.getServerId()));

					bookList.add(book);
				} while (cursor.moveToNext());
			} 
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getAllBooksWithChapter", e.getMessage(), e.getStackTrace());
		}
		finally
		{
			if(database != null)
				database.close();
		}
		return bookList;

	}


	/**
	 * Fills a single object for the given server id. When no row matches, the caller gets the
	 * blank PurchasedBookObject created above and never null, so callers must check its fields.
	 * When several rows match, each one overwrites the same object and the last row wins. Unlike
	 * getAllBooksWithChapter, it attaches only the chapters returned by getDownloadedChapters.
	 */
	public PurchasedBookObject getBookWithChaptersById(Context context, long book_id) {

		DBHelper dbHelper = new DBHelper(context);
		PurchasedBookObject book = new PurchasedBookObject();
		SQLiteDatabase database = null;

		try {

			database = dbHelper.getReadableDatabase();

			String selectQuery = "Select * from BookDetail where BookServerId=" + book_id ;
			Cursor cursor = database.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {

					book.setId(cursor.getLong(cursor.getColumnIndex("ID")));
					book.setBookName(cursor.getString(cursor.getColumnIndex("BookName")));
					book.setServerId(cursor.getLong(cursor.getColumnIndex("BookServerId")));
					book.setAuthorName(cursor.getString(cursor.getColumnIndex("AuthorName")));

					book.setLocalImageUrl(cursor.getString(cursor.getColumnIndex("LocalImageUrl")));
					book.setServerImageUrl(cursor.getString(cursor.getColumnIndex("ServerImageUrl")));
					book.setIsbn(cursor.getString(cursor.getColumnIndex("ISBN")));

					book.setNarrator(cursor.getString(cursor.getColumnIndex("Narrator")));
					book.setDescription(cursor.getString(cursor.getColumnIndex("Description")));
					book.setDuration(cursor.getString(cursor.getColumnIndex("Duration")));
					book.setDecryptionKey(cursor.getString(cursor.getColumnIndex("DecryptionKey")));

					book.setServerVersion(cursor.getInt(cursor.getColumnIndex("ServerVersion")));
					book.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));

					book.setCurrentChapter(cursor.getInt(cursor.getColumnIndex("CurrentChapter")));
					book.setTimeStamp(cursor.getString(cursor.getColumnIndex("TimeStamp")));
					book.setAffiliatedLink(cursor.getString(cursor.getColumnIndex("AffiliatedLink")));
					book.setAffiliatedIconServerUrl(cursor.getString(cursor.getColumnIndex("AffiliatedIconServerUrl")));
					book.setAffiliatedIconLocalUrl(cursor.getString(cursor.getColumnIndex("AffiliatedIconLocalUrl")));
					book.setAffiliatedLinkText(cursor.getString(cursor.getColumnIndex("AffiliatedLinkText")));

					if(cursor.getInt(cursor.getColumnIndex("PublicFlag")) == GeneralConstants.FLAG_TRUE)
						book.setPublic(true);
					else
						book.setPublic(false);

					if(cursor.getInt(cursor.getColumnIndex("UpdateFlag")) == GeneralConstants.FLAG_TRUE)
						book.setUpdated(true);
					else
						book.setUpdated(false);

					if(cursor.getInt(cursor.getColumnIndex("DownloadFlag")) == GeneralConstants.FLAG_TRUE)
						book.setDownloaded(true);
					else
						book.setDownloaded(false);

					book.setChapterList(ChaptersDataManager.getInstance()
							.getDownloadedChapters(context, book.getServerId()));

				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getBookWithChaptersById", ex.getMessage(), ex.getStackTrace());
		}
		finally {
			if(database != null)
				database.close();
		}

		return book;

	}


	/**
	 * Reads the ReadingChapter column, which is kept apart from CurrentChapter and is written only
	 * by updateReadingChapter and updateBookVersion. It returns 0 when no row matches or the query
	 * fails; when several rows match, the last one read wins.
	 */
	public int getReadingChapterOfBook(Context context, long book_id){

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int readingChapter = 0;

		try {

			database = dbHelper.getReadableDatabase();

			String selectQuery = "Select ReadingChapter from BookDetail where BookServerId=" + book_id ;
			Cursor cursor = database.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					readingChapter = cursor.getInt(cursor.getColumnIndex("ReadingChapter"));
				} while (cursor.moveToNext());
			}
			else
				readingChapter = 0;
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getBookWithChaptersById", ex.getMessage(), ex.getStackTrace());
		}
		finally {
			if(database != null)
				database.close();
		}
		return readingChapter;
	}


	/**
	 * function to clear the chapters table and the books table
	 * 
	 * @param context - context used to open the database
	 */
	public void clearBooksTable(Context context)	
	{
		// Chapters are cleared before book rows. This method has no try or finally, so an
		// exception from either step reaches the caller, and if the delete throws the database is
		// left unclosed.
		ChaptersDataManager.getInstance().clearChapterTable(context);

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		// A null where clause makes delete remove every row of the table.
		database.delete("BookDetail", null, null);
		database.close();

	}


	/**
	 * Sets the local Version and resets the reading state: UpdateFlag goes off, CurrentChapter and
	 * ReadingChapter become 0, and TimeStamp becomes the text "0". DownloadFlag follows the
	 * version. For example, a call with bookId 42 and version 3 stores DownloadFlag TRUE and
	 * Version 3, while the call from deleteChaptersForBook passes 0 and stores DownloadFlag FALSE.
	 * It returns the number of rows updated, which is 0 when the id matches no row or an exception
	 * occurs.
	 */
	public int updateBookVersion(Context context, long bookId, int newVersion)
	{
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();

			if(newVersion == 0)
				values.put("DownloadFlag", GeneralConstants.FLAG_FALSE);
			else
				values.put("DownloadFlag", GeneralConstants.FLAG_TRUE);

			values.put("UpdateFlag", GeneralConstants.FLAG_FALSE);
			values.put("Version", newVersion);
			values.put("CurrentChapter", 0);
			values.put("ReadingChapter", 0);
			// Stored as the text "0", which getTimeStamp parses back with Long.valueOf as 0.
			values.put("TimeStamp", "0");

			status = database.update("BookDetail", values, "BookServerId=" + bookId, null);

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookVersion", ex.getMessage(), ex.getStackTrace());
		} finally {
			if(database != null)
				database.close();
		}
		return status;
	}

	/**
	 * Records the version reported by the server and raises UpdateFlag, but leaves the local
	 * Version alone. When serverVersion differs from the stored Version, for example 4 against 3,
	 * the book shows up in getAllNonUpdatedBookIDs until updateBookVersion sets Version to the
	 * same value. It returns the number of rows updated.
	 */
	public int updateBookServerVersion(Context context, long bookId, int serverVersion)
	{

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("UpdateFlag", GeneralConstants.FLAG_TRUE);
			values.put("ServerVersion", serverVersion);
			status = database.update("BookDetail", values, "BookServerId=" + bookId, null);

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookServerVersion", ex.getMessage(), ex.getStackTrace());
		} finally {
			if(database != null)
				database.close();
		}
		return status;

	}

	/**
	 * Writes only ReadingChapter, which getReadingChapterOfBook reads back and updateBookVersion
	 * resets to 0; it returns the number of rows updated.
	 */
	public int updateReadingChapter(Context context, long bookId, int newReadingChapter)
	{

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("ReadingChapter", newReadingChapter);
			status = database.update("BookDetail", values, "BookServerId=" + bookId, null);

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookServerVersion", ex.getMessage(), ex.getStackTrace());
		} finally {
			if(database != null)
				database.close();
		}
		return status;

	}

	/**
	 * Writes only LocalImageUrl. updateBookDetails never writes this column, so the local image
	 * path survives later refreshes of the details.
	 */
	public int updateBookLocalImageUrl(Context context, long bookId, String localImageUrl) {

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("LocalImageUrl", localImageUrl);
			status = database.update("BookDetail", values, "BookServerId=" + bookId, null);

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookLocalImageUrl", ex.getMessage(), ex.getStackTrace());
		} finally {
			if(database != null)
				database.close();
		}
		return status;
	}

	/**
	 * Writes only CurrentChapter; updateBookVersion resets it to 0 and the read methods load it
	 * into the book object. It returns the number of rows updated.
	 */
	public int updateCurrentChapterPosition(Context context, long bookId, int chapterPosition)
	{
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("CurrentChapter", chapterPosition);
			status = database.update("BookDetail", values, "BookServerId=" + bookId, null);

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateCurrentChapterPosition", ex.getMessage(), ex.getStackTrace());
		} finally {
			if(database != null)
				database.close();
		}
		return status;

	}

	/**
	 * Stores the timestamp for one book. getTimeStamp reads the column as a string and parses it,
	 * so a value such as 12345 written here comes back as 12345L.
	 */
	public int updateTimeStamp(Context context, long bookId, long timestamp)
	{
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("TimeStamp", timestamp);
			status = database.update("BookDetail", values, "BookServerId=" + bookId, null);

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateTimeStamp", ex.getMessage(), ex.getStackTrace());
		} finally {
			if(database != null)
				database.close();
		}
		return status;

	}

	/**
	 * Replaces the stored DecryptionKey for the book, even with an empty or null value.
	 * updateBookDetails, by contrast, skips empty keys.
	 */
	public int updateBookDecryptionKey(Context context, long bookId, String decryptionKey)
	{
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("DecryptionKey", decryptionKey);
			status = database.update("BookDetail", values, "BookServerId=" + bookId, null);

		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDecryptionKey", ex.getMessage(), ex.getStackTrace());
		} finally {
			if(database != null)
				database.close();
		}
		return status;
	}


	/**
	 * Overwrites the row whose BookServerId equals the object's server id with the object's name,
	 * author, ISBN, server image URL, duration, narrator, description, server version, flags and
	 * affiliated link and text. It does not write LocalImageUrl, DownloadFlag, Version,
	 * CurrentChapter, ReadingChapter, TimeStamp or the two affiliated icon URLs, so download state
	 * and reading progress survive a refresh. If no row has that server id, nothing is inserted
	 * and the method returns 0.
	 */
	public int updateBookDetails(Context context, PurchasedBookObject bookObj) 
	{

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("BookName", bookObj.getBookName());
			values.put("AuthorName", bookObj.getAuthorName());
			values.put("ISBN", bookObj.getIsbn());
			values.put("BookServerId", bookObj.getServerId());
			values.put("ServerImageUrl", bookObj.getServerImageUrl());
			values.put("Duration", bookObj.getDuration());

			values.put("Narrator", bookObj.getNarrator());
			values.put("ServerVersion", bookObj.getServerVersion());
			values.put("PublicFlag", bookObj.isPublic() == true ? GeneralConstants.FLAG_TRUE : GeneralConstants.FLAG_FALSE);
			values.put("UpdateFlag", bookObj.isUpdated() == true ? GeneralConstants.FLAG_TRUE : GeneralConstants.FLAG_FALSE);

			values.put("Description", bookObj.getDescription());
			values.put("AffiliatedLink", bookObj.getAffiliatedLink());
			values.put("AffiliatedLinkText", bookObj.getAffiliatedLinkText());

			// A null or empty key in the object keeps the stored key rather than clearing it.
			if (!TextUtils.isEmpty(bookObj.getDecryptionKey())) {
				values.put("DecryptionKey", bookObj.getDecryptionKey());
			}

			status = database.update("BookDetail", values,
					"BookServerId=" + bookObj.getServerId(), null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDetails", ex.getMessage(), ex.getStackTrace());
		}
		finally
		{
			if(database != null)
				database.close();
		}
		return status;

	}


	/**
	 * Deletes the book's chapters through ChaptersDataManager, then calls updateBookVersion with
	 * version 0. That call clears DownloadFlag and UpdateFlag and resets Version, the chapter
	 * positions and TimeStamp, but it keeps the book row.
	 */
	public void deleteChaptersForBook(Context context, long bookId) {

		ChaptersDataManager.getInstance().deleteChapterByBook(context, bookId);
		updateBookVersion(context, bookId, 0);	
	}

	/**
	 * Returns true when at least one row has this server id. It returns false both when no row has
	 * it and when the query throws.
	 */
	public boolean checkIfBookExists(Context context, long bookId) {
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;

		Boolean result =  false;

		try {
			database = dbHelper.getReadableDatabase();

			String selectQuery = "Select * from BookDetail where BookServerId=" + bookId ;

			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor.getCount() > 0) 
			{
				result = true;
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "checkIfBookExists", ex.getMessage(), ex.getStackTrace());

		}
		finally
		{
			if(database != null)
				database.close();
		}

		return result;
	}

	/**
	 * Returns the local Version column, or 0 when no row matches or the query fails. Here the
	 * cursor is closed in the finally block, so it is released even on an exception.
	 */
	public int getVersionForBook(Context context, long bookId) {
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;

		int bookVersion = 0;
		Cursor cursor = null;

		try {
			database = dbHelper.getReadableDatabase();

			String selectQuery = "Select Version from BookDetail where BookServerId=" + bookId ;

			cursor = database.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {
				do {
					bookVersion = cursor.getInt(cursor.getColumnIndex("Version"));
				}while (cursor.moveToNext());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getVersionForBook", ex.getMessage(), ex.getStackTrace());
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			if(database != null)
				database.close();
		}
		return bookVersion;
	}

	/**
	 * Parses the TimeStamp text with Long.valueOf. A null or non-numeric value throws
	 * NumberFormatException, which is caught and logged, and the method then returns 0, the same
	 * as when no row matches.
	 */
	public long getTimeStamp(Context context, long bookId){

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		Cursor cursor = null;
		long timestamp = 0;

		try {
			database = dbHelper.getReadableDatabase();

			String selectQuery = "Select TimeStamp from BookDetail where BookServerId=" + bookId ;

			cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					timestamp = Long.valueOf(cursor.getString(cursor.getColumnIndex("TimeStamp")));
				} while (cursor.moveToNext());
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getTimeStamp", ex.getMessage(), ex.getStackTrace());
		}
		finally{
			if(cursor != null)
				cursor.close();
			if(database!= null)
				database.close();
		}

		return timestamp;
	}

	/**
	 * Return array list for all the books where Server version and local version is same
	 */
	public ArrayList<PurchasedBookObject> getAllUpdatedBookIDs(Context context) {

		// The returned objects carry only the server id, ServerVersion and Version; every other
		// field is left at its default.
		ArrayList<PurchasedBookObject> booksIDs = new ArrayList<PurchasedBookObject>();
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;

		try {

			database = dbHelper.getWritableDatabase();

			// The comparison is SQL, so a row with a NULL in either column is neither equal nor
			// unequal and appears in neither this list nor the one from getAllNonUpdatedBookIDs.
			String selectQuery = "Select BookServerId, Version, ServerVersion from BookDetail where ServerVersion = Version ORDER BY ID DESC";
			Cursor cursor = database.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {

				do {

					PurchasedBookObject bookObject = new PurchasedBookObject();
					bookObject.setServerId(cursor.getLong(cursor.getColumnIndex("BookServerId")));
					bookObject.setServerVersion(cursor.getInt(cursor.getColumnIndex("ServerVersion")));
					bookObject.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));


					booksIDs.add(bookObject);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", ex.getMessage(), ex.getStackTrace());

		}
		finally {
			if(database !=null)
				database.close();
		}

		return booksIDs;
	}

	/**
	 * Return array list for all the books where Server version and local version is not same
	 */
	public ArrayList<PurchasedBookObject> getAllNonUpdatedBookIDs(Context context) {

		// Like getAllUpdatedBookIDs, it fills only the server id and the two versions, and it also
		// attaches the book's chapter ids from ChaptersDataManager.
		ArrayList<PurchasedBookObject> booksIDs = new ArrayList<PurchasedBookObject>();
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;

		try {

			database = dbHelper.getWritableDatabase();

			// For example, a row with ServerVersion 4 and Version 3 is selected here, while one
			// with both set to 3 is not.
			String selectQuery = "Select BookServerId, Version, ServerVersion from BookDetail where ServerVersion != Version ORDER BY ID DESC";

			Cursor cursor = database.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {

				do {

					PurchasedBookObject bookObject = new PurchasedBookObject();
					bookObject.setServerId(cursor.getLong(cursor.getColumnIndex("BookServerId")));
					bookObject.setServerVersion(cursor.getInt(cursor.getColumnIndex("ServerVersion")));
					bookObject.setVersion(cursor.getInt(cursor.getColumnIndex("Version")));
					bookObject.setChapterList(ChaptersDataManager.getInstance().getChapterIDsByBookServerId(context, cursor.getLong(cursor.getColumnIndex("BookServerId"))));



					booksIDs.add(bookObject);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", ex.getMessage(), ex.getStackTrace());

		}
		finally {
			if(database !=null)
				database.close();
		}

		return booksIDs;
	}

	/**
	 * Returns the icon server URL of the book with this server id. It returns the empty string
	 * when no row matches or on an exception, and the value as stored when a row matches; with
	 * several matches the last one wins.
	 */
	public String getAffiliatedIconServerUrlById(Context context, Long bookID) {

		DBHelper dbHelper = new DBHelper(context);
		String serverUrl = "";
		SQLiteDatabase database = null;
		try {
			database = dbHelper.getReadableDatabase();

			String selectQuery = "Select AffiliatedIconServerUrl from BookDetail where BookServerId=" + bookID ;

			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					serverUrl = cursor.getString(cursor.getColumnIndex("AffiliatedIconServerUrl"));
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "getAffiliatedIconLocalUrlById", e.getMessage(), e.getStackTrace());
		}
		finally {
			if(database != null)
				database.close();
		}
		return serverUrl;
	}

	/**
	 * Lists each distinct icon server URL among rows whose AffiliatedIconLocalUrl is an empty
	 * string. Rows where that column is NULL do not match the = '' test and are left out.
	 */
	public ArrayList<String> getDistinctServerUrls(Context context) {

		ArrayList<String> booksServerUrl = new ArrayList<String>();
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;

		try {

			database = dbHelper.getWritableDatabase();

			String selectQuery = "Select DISTINCT AffiliatedIconServerUrl from BookDetail where AffiliatedIconLocalUrl = '' ORDER BY ID DESC";


			Cursor cursor = database.rawQuery(selectQuery, null);

			if (cursor.moveToFirst()) {

				do {

					booksServerUrl.add(cursor.getString(cursor.getColumnIndex("AffiliatedIconServerUrl")));

				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", ex.getMessage(), ex.getStackTrace());

		}
		finally {
			if(database !=null)
				database.close();
		}

		return booksServerUrl;
	}


	/**
	 * Returns the first usable local icon path stored for this server URL. It skips null values,
	 * empty strings and the text "null" in any case, and returns the empty string when no row has
	 * a usable path.
	 */
	public String getAffiliatedIconLocalUrlByServerUrl(Context context, String serverUrl){
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		String affiliatedLocalUrl = "";
		Cursor cursor = null;

		try {

			database = dbHelper.getWritableDatabase();

			String selectQuery = "Select AffiliatedIconLocalUrl from BookDetail where AffiliatedIconServerUrl=?";

			// String.valueOf binds a null URL as the text 'null'
			cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(serverUrl)});
			if (cursor.moveToFirst()) {
				do {
					String localUrl = cursor.getString(cursor.getColumnIndex("AffiliatedIconLocalUrl"));
					// Returning from inside the try still runs the finally block, so the cursor
					// and database are closed on this path too.
					if(localUrl!=null && !localUrl.equalsIgnoreCase("null") && !localUrl.isEmpty())
						return localUrl;
				} while (cursor.moveToNext());
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", ex.getMessage(), ex.getStackTrace());

		}
		finally {
			if(cursor != null)
				cursor.close();
			if(database !=null)
				database.close();
		}

		return affiliatedLocalUrl;
	}

	/**
	 * Writes the same local path into every row that shares this icon server URL, so one stored
	 * file serves all books that use that icon. It returns the number of rows changed; for
	 * example, three books sharing the URL give 3.
	 */
	public int updateAffiliatedIconLocalUrls(Context context, String affiliatedIconServerUrl, String localUrl){

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("AffiliatedIconLocalUrl", localUrl);

			status = database.update("BookDetail", values,
					"AffiliatedIconServerUrl=?", new String[]{String.valueOf(affiliatedIconServerUrl)});
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDetails", ex.getMessage(), ex.getStackTrace());
		}
		finally
		{
			if(database != null)
				database.close();
		}
		return status;

	}


	/**
	 * Sets all four affiliated columns, the link, its text and both icon URLs, for the row with
	 * this server id, and returns the number of rows updated.
	 */
	public int updateAffiliatedDetails(Context context, Long bookId,
			String affiliatedLink, String affiliatedLinkText, String affiliatedIconServerUrl, String affiliatedIconLocalUrl){

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("AffiliatedLink",affiliatedLink);
			values.put("AffiliatedLinkText",affiliatedLinkText);
			values.put("AffiliatedIconServerUrl",affiliatedIconServerUrl);
			values.put("AffiliatedIconLocalUrl",affiliatedIconLocalUrl);

			status = database.update("BookDetail", values,
					"BookServerId=" + bookId, null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDetails", ex.getMessage(), ex.getStackTrace());
		}
		finally
		{
			if(database != null)
				database.close();
		}
		return status;

	}

	/**
	 * Sets only the affiliated link and its text and leaves both icon URLs unchanged, unlike the
	 * overload that takes four values.
	 */
	public int updateAffiliatedDetails(Context context, Long bookId,
			String affiliatedLink, String affiliatedLinkText){

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("AffiliatedLink",affiliatedLink);
			values.put("AffiliatedLinkText",affiliatedLinkText);

			status = database.update("BookDetail", values,
					"BookServerId=" + bookId, null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateBookDetails", ex.getMessage(), ex.getStackTrace());
		}
		finally
		{
			if(database != null)
				database.close();
		}
		return status;

	}

	/**
	 * Returns the ID of every book that uses this icon server URL, or an empty list on no match
	 * or an exception.
	 */
	public ArrayList<Long> getBookIdsForServerUrl(Context context, String serverUrl){

		// The list holds values from the local ID column, not BookServerId, so they cannot be
		// passed straight to the methods here that look a book up by server id.
		ArrayList<Long> idList = new ArrayList<Long>();
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;

		try {

			database = dbHelper.getWritableDatabase();

			String selectQuery = "Select ID from BookDetail where AffiliatedIconServerUrl = ?";

			Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(serverUrl)});

			if (cursor.moveToFirst()) {

				do {
					idList.add(cursor.getLong(cursor.getColumnIndex("ID")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBookDataManager", "getAllBooksIDs()", ex.getMessage(), ex.getStackTrace());

		}
		finally {
			if(database !=null)
				database.close();
		}

		return idList;
	}

	/**
	 * Returns true when any row stores exactly this local icon path. It returns false when none
	 * does or when the query fails.
	 */
	public boolean checkIfAffiliatedIconLocalUrlExists(Context context, String localUrl){

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;

		Boolean result =  false;

		try {
			database = dbHelper.getReadableDatabase();

			String selectQuery = "Select * from BookDetail where AffiliatedIconLocalUrl=?";

			Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(localUrl)});
			if (cursor.getCount() > 0) 
			{
				result = true;
			}
			cursor.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "checkIfBookExists", ex.getMessage(), ex.getStackTrace());

		}
		finally
		{
			if(database != null)
				database.close();
		}

		return result;
	}

	/**
	 * Clears DownloadFlag and UpdateFlag for one book and changes nothing else. updateBookVersion
	 * with 0 clears both flags too, but it also resets Version, the chapter positions and
	 * TimeStamp.
	 */
	public int updateDownloadAndUpdateFlags(Context context,
			long serverId) {

		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase database = null;
		int status = 0;
		try {

			database = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("DownloadFlag", GeneralConstants.FLAG_FALSE);
			values.put("UpdateFlag", GeneralConstants.FLAG_FALSE);

			status = database.update("BookDetail", values,
					"BookServerId=" + serverId, null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Logger.getInstance().write(Logger.LogLevel.Error, "PurchasedBooksDataManager", "updateDownloadAndUpdateFlags", ex.getMessage(), ex.getStackTrace());
		}
		finally
		{
			if(database != null)
				database.close();
		}
		return status;

	}

}
