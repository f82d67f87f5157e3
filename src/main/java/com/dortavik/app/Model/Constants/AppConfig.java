/*
 * Keeps app-wide settings: log mail values, player skip steps, store links and book-tab text
 * sizes. It also has helpers that build paths under the app's private files directory.
 */
package com.dortavik.app.Model.Constants;

import android.content.Context;

import java.io.File;

public class AppConfig {

    public static final String LOG_APP_NAME = "DortaVik";

    // E-Mail Setup
    public static final String LOG_SENDER_EMAIL = "noreply@mailer.example";
    public static final String LOG_SENDER_PASS = "YOUR_SMTP_PASSWORD";
    public static final String LOG_HOST = "smtpout.asia.secureserver.net";
    public static final String LOG_SMTP_PORT = "80";
    public static final String LOG_SECURITY_PORT = "465";
    public static final String[] LOG_RECEIVER_EMAILS = {

    };

    // Player Params
    public static final int SKIP_DURATION = 30000;
    public static final int FORWARDSEC = 10000;

    // Rate Us Here
    public static final String RATE_US = "market://details?id=";

    // Buy add free version Here
    public static final String BUY_ADD_FREE_VERSION = "market://details?id=com.dortavik.pro";

    // Default Book Tab Params
    public static final int SEEK_BAR_MAX_LENGTH = 6;
    public static final int SEEK_BAR_DEFAULT = 5;
    public static final int TITLE_DEFAULT = 16;
    public static final int DESC_DEFAULT = 12;

    // Helper methods
    public static String getBookPath(Context context, long bookId) {
        // Nests one folder per book inside getBookDirectory, so bookId 42 gives
        // <filesDir>/Books/42. Only the path string is built here; no folder is created.
        return context.getFilesDir().getPath() + File.separator + "Books" + File.separator + bookId;
    }

    public static String getBookDirectory(Context context) {
        return context.getFilesDir().getPath() + File.separator + "Books";
    }

    public static String getDecryptedAudioPath(Context context) {
        // Concatenating the File itself uses its path string, which gives the same form as
        // getPath. The file name is fixed, so every book resolves to the one decrypted.mp3 path.
        return context.getFilesDir() + File.separator + "decrypted.mp3";
    }

    public static String getAffiliatedDirectory(Context context){
        // Sits beside Books under the files directory. Like the other helpers, it returns a path
        // and touches nothing on disk.
        return context.getFilesDir() + File.separator + "Affiliated";
    }
}
