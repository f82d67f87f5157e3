/*
 * Collects the backend endpoint URLs as static strings, each formed by appending a path to
 * BASE_URL. Every field is a static final computed during class initialization, so the
 * dortavik.api.url system property must be set before this class is first used. Setting the
 * property later changes none of these values.
 */
package com.dortavik.app.Model.Constants;

public class APIConstants {

    public static final String API_ERROR_RESPONSE = "Api Error Response";

    // The system property points the app at another server (runs and tests: the backend stand-in).
    public static final String BASE_URL = System.getProperty("dortavik.api.url", "https://app-backend.example/DortaVik/api/");

    public static final String GET_ALL_CATEGORIES = BASE_URL + "Category";

    public static final String GET_ALL_LANGUAGES = BASE_URL + "Language";

    public static final String GET_ALL_POPULAR_BOOKS = BASE_URL + "PopularBooks";

    public static final String GET_ALL_NEW_BOOKS = BASE_URL + "NewBooks";

    public static final String GET_ALL_BOOKS_BY_CATEGORY = BASE_URL + "BooksByCategory";

    public static final String SAVE_DEVICE_DETAILS = BASE_URL + "Device";

    public static final String PLAYER_DYNAMIC_LINK = BASE_URL + "PlayerLink";

    public static final String GET_BOOK_BY_ID = BASE_URL + "BookById";

    public static final String DASHBOARD_SEARCH = BASE_URL + "SearchBookForMobile";

    public static final String SEND_FEEDBACK = BASE_URL + "Feedback";

    public static final String GET_PURCHASED_BOOKS = BASE_URL + "PurchasedBook";

    /**
     * Ends in a query key with an empty value, so callers append the ids straight after it. The
     * next constant follows the same pattern.
     */
    public static final String GET_VERSIONS_FOR_BOOKS = BASE_URL + "GetBookVersion/?IdList=";

    public static final String GET_VERSIONS_FOR_BOOKS_AND_CHAPTERS = BASE_URL + "GetBookChapterVersion/?IdList=";

    /**
     * This and the next four constants end in a slash, ready for a further path segment to be
     * appended.
     */
    public static final String GET_CHAPTER_LIST = BASE_URL + "FreeBookMedia/";

    public static final String GET_CHAPTER_WISE_AUDIO = BASE_URL + "StreamBook/";

    public static final String GET_DOWNLOAD_LINK = BASE_URL + "DownloadBook/";

    public static final String GET_SUMMARY_BY_CHAPTER_ID = BASE_URL + "SummaryMediaById/";

    public static final String GET_ENCRYPTION_KEY = BASE_URL + "EncryptionKey/";

    public static final String BUY_BOOK = BASE_URL + "PurchaseFreeBook";
}
