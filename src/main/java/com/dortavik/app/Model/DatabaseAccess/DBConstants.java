/*
 * Holds the SQLite database name and version together with the table names, column names and SQL
 * statements used to build and migrate the database. The column constants are joined into the
 * CREATE TABLE strings, which describe the complete current schema for a new database. The DROP
 * and ALTER strings bring an older database to the same shape one column at a time. DBHelper runs
 * the CREATE strings on a new install and the migration strings according to the stored version.
 */
package com.dortavik.app.Model.DatabaseAccess;

public class DBConstants {
    public static final String DB_NAME = "DortaVik";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the previously stored version
     * on the next open, so the CREATE strings and the migrations must produce the same schema for
     * this version.
     */
    public static final int DB_VERSION = 5;
    public static final String BOOK_DETAIL_TABLE = "BookDetail";
    /**
     * The chapter table also has a column named "ID", and both tables have "DownloadFlag" and
     * "Version", so a query that spans both tables has to qualify these names with the table.
     */
    public static final String BOOK_DETAIL_ID = "ID";
    public static final String BOOK_DETAIL_NAME = "BookName";
    /**
     * Declared UNIQUE in CREATE_BOOK_DETAIL_TABLE, which lets chapter rows reference it as a
     * foreign key.
     */
    public static final String BOOK_DETAIL_SERVER_ID = "BookServerId";
    public static final String BOOK_DETAIL_AUTHOR = "AuthorName";
    public static final String BOOK_DETAIL_ISBN = "ISBN";
    public static final String BOOK_DETAIL_LOCAL_IMAGE_URL = "LocalImageUrl";
    public static final String BOOK_DETAIL_SERVER_IMAGE_URL = "ServerImageUrl";
    public static final String BOOK_DETAIL_PUBLIC_FLAG = "PublicFlag";
    public static final String BOOK_DETAIL_VERSION = "Version";
    public static final String BOOK_DETAIL_SERVER_VERSION = "ServerVersion";
    public static final String BOOK_DETAIL_DOWNLOAD_FLAG = "DownloadFlag";
    public static final String BOOK_DETAIL_UPDATE_FLAG = "UpdateFlag";
    public static final String BOOK_DETAIL_CURRENT_CHAPTER = "CurrentChapter";
    public static final String BOOK_DETAIL_DURATION = "Duration";
    public static final String BOOK_DETAIL_NARRATOR = "Narrator";
    public static final String BOOK_DETAIL_DESCRIPTION = "Description";
    public static final String BOOK_DETAIL_AFFILIATED_LINK = "AffiliatedLink";
    public static final String BOOK_DETAIL_AFFILIATED_LINK_TEXT = "AffiliatedLinkText";
    public static final String BOOK_DETAIL_KEY = "DecryptionKey";
    public static final String BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL = "AffiliatedIconServerUrl";
    public static final String BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL = "AffiliatedIconLocalUrl";
    public static final String BOOK_DETAIL_TIMESTAMP = "TimeStamp";
    public static final String BOOK_DETAIL_READING_CHAPTER = "ReadingChapter";

    public static final String CHAPTER_TABLE = "ChapterDetails";
    public static final String CHAPTER_ID = "ID";
    public static final String CHAPTER_SERVER_ID = "ChapterServerId";
    public static final String CHAPTER_NAME = "ChapterName";
    /**
     * The stored column name is "BookID", but the foreign key in CREATE_CHAPTER_DETAIL_TABLE ties
     * it to BookServerId, not to the local book ID.
     */
    public static final String CHAPTER_BOOK_SERVER_ID = "BookID";
    public static final String CHAPTER_LOCAL_URL = "MusicLocalUrl";
    public static final String CHAPTER_DOWNLOAD_URL = "ServerDownloadUrl";
    public static final String CHAPTER_DOWNLOAD_FLAG = "DownloadFlag";
    public static final String CHAPTER_ORDER = "PlayOrder";
    public static final String CHAPTER_VERSION = "Version";
    public static final String CHAPTER_SUMMARY = "Summary";

    /**
     * No table is created under this name; it appears only in DROP_SUMMARY_TABLE_v4, which removes
     * the table from older databases.
     */
    public static final String SUMMARY_TABLE = "SummaryDetails";

    /**
     * Already contains the four columns that the V5 ALTER strings add to older databases, with the
     * same defaults, so new and upgraded databases match. TimeStamp defaults to the text '0',
     * ReadingChapter to 0 and AffiliatedIconLocalUrl to ''.
     */
    public static final String CREATE_BOOK_DETAIL_TABLE = "CREATE TABLE " + DBConstants.BOOK_DETAIL_TABLE + "("+
            DBConstants.BOOK_DETAIL_ID + " INTEGER NOT NULL PRIMARY KEY," +
            DBConstants.BOOK_DETAIL_NAME + " TEXT NOT NULL," +
            DBConstants.BOOK_DETAIL_AUTHOR + " TEXT," +
            DBConstants.BOOK_DETAIL_ISBN + " TEXT NOT NULL," +
            DBConstants.BOOK_DETAIL_SERVER_ID + " INTEGER UNIQUE," +
            DBConstants.BOOK_DETAIL_LOCAL_IMAGE_URL + " TEXT," +
            DBConstants.BOOK_DETAIL_SERVER_IMAGE_URL + " TEXT," +
            DBConstants.BOOK_DETAIL_KEY + " TEXT," +
            DBConstants.BOOK_DETAIL_VERSION + " INTEGER," +
            DBConstants.BOOK_DETAIL_DURATION + " TEXT," +
            DBConstants.BOOK_DETAIL_NARRATOR + " TEXT," +
            DBConstants.BOOK_DETAIL_DESCRIPTION + " TEXT," +
            DBConstants.BOOK_DETAIL_PUBLIC_FLAG + " INTEGER," +
            DBConstants.BOOK_DETAIL_UPDATE_FLAG + " INTEGER," +
            DBConstants.BOOK_DETAIL_DOWNLOAD_FLAG + " INTEGER," +
            DBConstants.BOOK_DETAIL_CURRENT_CHAPTER + " INTEGER," +
            DBConstants.BOOK_DETAIL_SERVER_VERSION + " INTEGER," +
            DBConstants.BOOK_DETAIL_AFFILIATED_LINK + " TEXT," +
            DBConstants.BOOK_DETAIL_TIMESTAMP + " TEXT DEFAULT '0',"
            + DBConstants.BOOK_DETAIL_READING_CHAPTER + " INTEGER DEFAULT 0,"
            + DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL + " TEXT,"
            + DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL + " TEXT DEFAULT '',"
            + DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT + " TEXT" + ");";

    /**
     * With foreign keys on, inserting a chapter whose BookID matches no book fails. Because no ON
     * DELETE action is given, deleting a book that still has chapters also fails. PlayOrder,
     * Version and Summary have no default here, so a new row that omits them stores NULL, while
     * rows upgraded by the V4 ALTERs got 0, 0 and ''.
     */
    public static final String CREATE_CHAPTER_DETAIL_TABLE = "CREATE TABLE " + DBConstants.CHAPTER_TABLE +"(" +
            DBConstants.CHAPTER_ID + " INTEGER NOT NULL PRIMARY KEY," +
            DBConstants.CHAPTER_NAME + " TEXT," +
            DBConstants.CHAPTER_BOOK_SERVER_ID + " INTEGER NOT NULL," +
            DBConstants.CHAPTER_SERVER_ID + " INTEGER UNIQUE," +
            DBConstants.CHAPTER_LOCAL_URL + " TEXT," +
            DBConstants.CHAPTER_DOWNLOAD_URL + " TEXT," +
            DBConstants.CHAPTER_DOWNLOAD_FLAG + " INTEGER," +
            DBConstants.CHAPTER_ORDER + " INTEGER,"
            + CHAPTER_VERSION + " INTEGER,"
            + CHAPTER_SUMMARY + " TEXT, FOREIGN KEY (" +
            DBConstants.CHAPTER_BOOK_SERVER_ID + " ) REFERENCES " + DBConstants.BOOK_DETAIL_TABLE + " ( " +
            DBConstants.BOOK_DETAIL_SERVER_ID + " ));";

    /**
     * IF EXISTS lets this run without error on a database that never had the summary table.
     */
    public static final String DROP_SUMMARY_TABLE_v4 = "DROP TABLE IF EXISTS " + SUMMARY_TABLE+";";

    /**
     * SQLite rejects ADD COLUMN when the column already exists, so each ALTER may run only on a
     * table that lacks that column.
     */
    public static final String ALTER_CHAPTER_TABLE_V4_1 = "ALTER TABLE " + DBConstants.CHAPTER_TABLE
            + " ADD COLUMN " + DBConstants.CHAPTER_ORDER + " INTEGER DEFAULT 0;";

    public static final String ALTER_CHAPTER_TABLE_V4_2 = "ALTER TABLE " + DBConstants.CHAPTER_TABLE
            + " ADD COLUMN " + DBConstants.CHAPTER_VERSION + " INTEGER DEFAULT 0;";

    public static final String ALTER_CHAPTER_TABLE_V4_3 = "ALTER TABLE " + DBConstants.CHAPTER_TABLE
            + " ADD COLUMN " + DBConstants.CHAPTER_SUMMARY + " TEXT DEFAULT '';";

    /**
     * Repeats the defaults from CREATE_BOOK_DETAIL_TABLE, so existing rows get ReadingChapter 0
     * and AffiliatedIconLocalUrl '', while the two TEXT columns without a default start as NULL.
     */
    public static final String ALTER_BOOK_DETAILS_TABLE_V5_1 = "ALTER TABLE " + DBConstants.BOOK_DETAIL_TABLE
            + " ADD COLUMN " + DBConstants.BOOK_DETAIL_READING_CHAPTER + " INTEGER DEFAULT 0;";

    public static final String ALTER_BOOK_DETAILS_TABLE_V5_2 = "ALTER TABLE " + DBConstants.BOOK_DETAIL_TABLE
            + " ADD COLUMN " + DBConstants.BOOK_DETAIL_AFFILIATED_ICON_SERVER_URL + " TEXT;";

    public static final String ALTER_BOOK_DETAILS_TABLE_V5_3 = "ALTER TABLE " + DBConstants.BOOK_DETAIL_TABLE
            + " ADD COLUMN " + DBConstants.BOOK_DETAIL_AFFILIATED_ICON_LOCAL_URL + " TEXT DEFAULT '';";

    public static final String ALTER_BOOK_DETAILS_TABLE_V5_4 = "ALTER TABLE " + DBConstants.BOOK_DETAIL_TABLE
            + " ADD COLUMN " + DBConstants.BOOK_DETAIL_AFFILIATED_LINK_TEXT + " TEXT;";

}
