/*
 * Keeps app-wide settings and counters in the private "Book Summaries" preferences file. These
 * include the device id, a token, the current book id, two first-run flags, a download flag, text
 * size, a rotating notification id, a dialog counter, and the player link with its text. A lazily
 * created single instance is the entry point but holds no state: each method opens the file
 * through the given Context, then reads one key with a fixed default, or writes one key and
 * commits synchronously. getNotificationId and incrementDialogCount both read and then write the
 * same key, and clearAllPreferences removes every key in this file at once.
 */
package com.dortavik.app.Model.SharedPreferenceAccess;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {

    class SharedPreferenceConstants{
        public static final String APP_PREFS = "Book Summaries";
        public static final String DEVICE_ID = "deviceId";
        public static final String DOWNLOAD_FLAG = "isDownloading";
        public static final String FIREBASE_TOKEN = "token";
        public static final String CURRENT_BOOK = "CurrentBook";
        public static final String IS_FIRST_RUN = "isFirstRun";
        public static final String IS_LOGIN = "isLogin";
        public static final String NOTIFICATION_ID = "notificationId";
        public static final String TEXT_SIZE = "textSize";
        public static final String DIALOG_COUNT = "count";
        public static final String DB4_FIRST_RUN = "isDB4FirstRun";
        public static final String PLAYER_LINK_TEXT = "linkTitle";
        public static final String PLAYER_LINK = "playerLink";

    }

    /**
     * Set on the first getInstance call and reused afterwards.
     */
    private static SharedPreferenceManager manager = null;


    private SharedPreferenceManager(){

    }

    public static SharedPreferenceManager getInstance() {
        if(manager == null ){
            manager = new SharedPreferenceManager();
        }

        return manager;
    }

    /**
     * Stores the id as given; getDeviceId returns an empty string until one has been set.
     */
    public void setDeviceId(Context context, String deviceId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SharedPreferenceConstants.DEVICE_ID, deviceId);
        editor.commit();
    }

    public String getDeviceId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString(SharedPreferenceConstants.DEVICE_ID, "");
        return deviceId;
    }

    /**
     * Clears only the "Book Summaries" file; the values ServerPreferenceManager keeps in
     * "ServerPrefs" are not touched. Afterwards the getters return their defaults, for example
     * isFirstRun true, getTextSize 3 and getPlayerLink the built-in link.
     */
    public void clearAllPreferences(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Returns false when the flag has never been written.
     */
    public Boolean isDownloading(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        boolean flag = sharedPreferences.getBoolean(SharedPreferenceConstants.DOWNLOAD_FLAG, false);
        return flag;
    }

    /**
     * download must not be null, because it is unboxed for putBoolean.
     */
    public void setDownloading(Context context,Boolean download){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SharedPreferenceConstants.DOWNLOAD_FLAG, download);
        editor.commit();
    }

    public void setToken(Context context,String token){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SharedPreferenceConstants.FIREBASE_TOKEN, token);
        editor.commit();
    }

    /**
     * Returns an empty string until setToken has stored a value.
     */
    public String getToken(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        String id = sharedPreferences.getString(SharedPreferenceConstants.FIREBASE_TOKEN, "");

        return id;
    }

    /**
     * getCurrentBook returns 0 when no id has been stored here.
     */
    public void setCurrentBookId(Context context,long id){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(SharedPreferenceConstants.CURRENT_BOOK, id);
        editor.commit();
    }

    public long getCurrentBook(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        long id = sharedPreferences.getLong(SharedPreferenceConstants.CURRENT_BOOK,0);

        return id;
    }

    /**
     * Returns true until setFirstRun stores false, including right after clearAllPreferences.
     */
    public Boolean isFirstRun(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        Boolean first = sharedPreferences.getBoolean(SharedPreferenceConstants.IS_FIRST_RUN, true);
        return first;
    }

    /**
     * first must not be null, for the same unboxing reason as in setDownloading.
     */
    public void setFirstRun(Context context,Boolean first){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SharedPreferenceConstants.IS_FIRST_RUN, first);
        editor.commit();
    }

    /**
     * Increments, stores and returns the next id, so returned values cycle through 10 to 99. The
     * first call ever reads the default 10 and returns 11. A stored 99 becomes 100, which wraps to
     * 10, so that call returns 10 and the next one returns 11.
     */
    public int getNotificationId(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        int id = sharedPreferences.getInt(SharedPreferenceConstants.NOTIFICATION_ID, 10);
        id++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The check comes after the increment, so 100 itself is never stored or returned.
        if(id == 100){
            id = 10;
        }
        editor.putInt(SharedPreferenceConstants.NOTIFICATION_ID, id);
        editor.commit();
        return id;
    }

    public void setTextSize(Context context,int size){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SharedPreferenceConstants.TEXT_SIZE, size);
        editor.commit();
    }

    public int getTextSize(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        // Returns 3 when no size has been saved; otherwise returns whatever setTextSize stored.
        int size = sharedPreferences.getInt(SharedPreferenceConstants.TEXT_SIZE,3);
        return size;
    }

    public int getDialogCount(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        int count = sharedPreferences.getInt(SharedPreferenceConstants.DIALOG_COUNT,0);
        return count;
    }

    /**
     * Writes 0 explicitly instead of removing the key; getDialogCount would read 0 in both cases.
     */
    public void resetDialogCount(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int count = 0;
        editor.putInt(SharedPreferenceConstants.DIALOG_COUNT, count);
        editor.commit();
    }

    /**
     * Reads the current count, defaulting to 0, and stores it plus one, so the first call on a
     * fresh file stores 1.
     */
    public void incrementDialogCount(Context context){
        int count = getDialogCount(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        count++;
        editor.putInt(SharedPreferenceConstants.DIALOG_COUNT, count);
        editor.commit();
    }

    /**
     * A first-run flag separate from isFirstRun, with its own key; it stays true until
     * setDB4FirstRun stores false.
     */
    public Boolean isDB4FirstRun(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        Boolean first = sharedPreferences.getBoolean(SharedPreferenceConstants.DB4_FIRST_RUN, true);
        return first;
    }

    /**
     * first must not be null, because it is unboxed for putBoolean.
     */
    public void setDB4FirstRun(Context context,Boolean first){
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SharedPreferenceConstants.DB4_FIRST_RUN, first);
        editor.commit();
    }

    /**
     * Stored under the key "linkTitle"; getPlayerLinkText reads it back and returns an empty
     * string when nothing is set.
     */
    public void setPlayerLinkText(Context context, String linkText) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SharedPreferenceConstants.PLAYER_LINK_TEXT, linkText);
        editor.commit();
    }

    public String getPlayerLinkText(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        String linkTitle = sharedPreferences.getString(SharedPreferenceConstants.PLAYER_LINK_TEXT, "");
        return linkTitle;
    }

    /**
     * Replaces the built-in default that getPlayerLink falls back on, until clearAllPreferences
     * removes it.
     */
    public void setPlayerLink(Context context, String link) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SharedPreferenceConstants.PLAYER_LINK, link);
        editor.commit();
    }

    public String getPlayerLink(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SharedPreferenceConstants.APP_PREFS, Context.MODE_PRIVATE);
        // Unlike the other string getters, this one returns a non-empty link until setPlayerLink
        // stores one. The "&amp;" sequences are part of the returned text as written.
        String link = sharedPreferences.getString(SharedPreferenceConstants.PLAYER_LINK, "https://www.amazon.com/Audible-Free-Trial-Digital-Membership/dp/B00NB86OYE/?ref_=assoc_tag_ph_1485906643682&amp;_encoding=UTF8&amp;camp=1789&amp;creative=9325&amp;linkCode=pf4&amp;tag=YOUR_AFFILIATE_TAG&amp;linkId=YOUR_LINK_ID");
        return link;
    }
}
