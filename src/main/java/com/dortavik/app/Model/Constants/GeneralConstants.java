/*
 * Gathers shared numeric codes and string keys: flag values, dashboard list types, purchased-book
 * extras, chapter click codes, notification ids and actions, and broadcast action names. Codes are
 * plain ints grouped only by comments, and the same number recurs across groups. A value therefore
 * means nothing unless you know which group it came from.
 */
package com.dortavik.app.Model.Constants;

public class GeneralConstants {
    public static final int LIKE_DIALOG_COUNT = 5;
    /**
     * Flags are ints rather than booleans, with 0 for false and 1 for true.
     */
    public static final int FLAG_FALSE = 0;
    public static final int FLAG_TRUE = 1;

    public static final int SPLASH_TIME_OUT = 500;
    public static final int BACK_PRESS = 3000;

    // Book Types
    public static final int PUBLIC_DOMAIN_BOOK = 1;

    // Dashboard list types
    public static final int DASHBOARD_LIST_POPULAR = 1;
    /**
     * The five dashboard list types hold the distinct values 1 to 5. The MYBOOKS and chapter click
     * codes reuse these same numbers.
     */
    public static final int DASHBOARD_LIST_NEW = 2;
    public static final int DASHBOARD_LIST_SEARCH = 3;
    public static final int DASHBOARD_LIST_ALL = 4;
    public static final int DASHBOARD_LIST_SELECTIVE = 5;

    // PurchasedBooks params
    public static final String PURCHASEDBOOK_UPDATE_FLAG = "isForUpdate";
    public static final String PURCHASEDBOOK_SERVER_ID = "bookServerId";
    public static final int MYBOOKS_PLAY = 1;
    public static final int MYBOOKS_DOWNLOAD = 2;
    public static final int MYBOOKS_READ = 3;
    public static final int PURCHASED_BOOKS_SIZE = 100;

    // PurchasedChapters Click Values
    public static final int PURCHASED_CHAPTERS_ONCREATE = 1;
    public static final int PURCHASED_CHAPTERS_ONCLICK_DOWNLOAD = 2;
    public static final int PURCHASED_CHAPTERS_ONCLICK_STREAM = 3;
    public static final int PURCHASED_CHAPTERS_ONCLICK_UPDATE = 4;
    public static final int PURCHASED_CHAPTERS_ONCLICK_NO_SUMMARY = 5;
    public static final int PURCHASED_CHAPTERS_ONCLICK_INVALID_SUMMARY = 6;

    // Read More Params
    public static final int SHOW_ADD_AFTER_CHAPTER = 3;

    // Notification Params
    public static final String NOTIFICATION_ACTION = "action";
    public static final String NOTIFICATION_TYPE = "notificationType";
    public static final int NOTIFICATION_ACTION_PLAY_PAUSE = 1;
    public static final int NOTIFICATION_ACTION_PLAY = 2;
    public static final int NOTIFICATION_ACTION_PAUSE = 3;
    /**
     * Notification ids and types overlap: NOTIFICATION_DOWNLOAD_ID and NOTIFICATION_PLAYER are
     * both 2. Passing an id where a type is expected would silently confuse the two.
     */
    public static final int NOTIFICATION_PLAYER_ID = 9;
    public static final int NOTIFICATION_DOWNLOAD_ID = 2;
    public static final int NOTIFICATION_PLAYER = 2;
    public static final int NOTIFICATION_DOWNLOAD = 1;
    public static final int NOTIFICATION_PUSH = 3;
    public static final int NOTIFICATION_GENERAL = 4;

    // APIs Params
    public static final String REQUEST_ID = "requestId";


    // Allowed characters for Uri parsing
    public static final String URI_ALLOWED_CHARACTERS = "@#&=*+-_.,:!?()/~'%";

    // AUDIO CONTROL BROADCAST RECIEVERS IDs
    public static final String BROADCAST_AUDIO_CONTROL = "com.dortavik.app.AUDIO_CONTROL";
    /**
     * Each broadcast action is a distinct string under the app package prefix. Intent actions
     * match exactly, so a sender and its receiver must use the same constant; a difference in any
     * character and the broadcast is not matched.
     */
    public static final String BROADCAST_AUDIO_TOGGLE = "com.dortavik.app.AUDIO_TOGGLE";
    public static final String BROADCAST_DOWNLOAD_PROGRESS = "com.dortavik.app.DOWNLOAD_PROGRESS";
    public static final String BROADCAST_DOWNLOAD_STATUS = "com.dortavik.app.DOWNLOAD";
    public static final String BROADCAST_AFFILIATED_DOWNLOAD = "com.dortavik.app.AFFILIATED_DOWNLOAD";
    public static final String BROADCAST_DOWNLOAD_START = "com.dortavik.app.DOWNLOAD_START";
    public static final String BROADCAST_START_CHAPTER = "com.dortavik.app.START_CHAPTER";
    public static final String BROADCAST_AUDIO_PREPARED = "com.dortavik.app.AUDIO_PREPARED";
    public static final String BROADCAST_AUDIO_ERROR = "com.dortavik.app.AUDIO_ERROR";

    // AFFILIATED params
    public static final String AFFILIATED_ICON_LOCAL_URL = "localUrl";
    public static final String AFFILIATED_ICON_SERVER_URL = "serverUrl";
}
