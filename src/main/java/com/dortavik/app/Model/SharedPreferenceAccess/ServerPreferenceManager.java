/*
 * Stores server session values, a cookie and an id string, in the private "ServerPrefs"
 * preferences file and reads them back. A lazily created single instance is the access point. The
 * instance holds no data itself: each method opens the file through the Context it receives, so
 * values outlast the process and every caller sees the same ones. Keys that were never written
 * read back as empty strings.
 */
package com.dortavik.app.Model.SharedPreferenceAccess;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class ServerPreferenceManager {

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static ServerPreferenceManager manager = null;

    class ServerPreferenceConstants{
        public static final String SERVER_PREFS = "ServerPrefs";
        public static final String COOKIE = "cookie";
        public static final String ID1 = "id1";
        public static final String USER = "user";
    }

    private ServerPreferenceManager(){

    }

    public static ServerPreferenceManager getInstance() {
        if(manager == null ){
            manager = new ServerPreferenceManager();
        }

        return manager;
    }

    public void setCookiePreference(Context context, String cookie) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ServerPreferenceConstants.COOKIE, cookie );
        // commit writes synchronously before it returns, so a following getCookiePreference sees
        // the new value.
        editor.commit();
    }

    public String getCookiePreference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE);
        String cookie = sharedPreferences.getString(ServerPreferenceConstants.COOKIE, "");
        return cookie;
    }

    public void setId1Preference(Context context, String id1) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ServerPreferenceConstants.ID1, id1);
        editor.commit();
    }

    public String getId1Preference(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS,
                Context.MODE_PRIVATE);
        String id1 = sharedPreferences.getString(ServerPreferenceConstants.ID1, "");
        return id1;
    }

    /**
     * Copies only the map entry whose key is "id1" into the stored ID1 value. If that entry is
     * absent, an empty string is stored, which clears any earlier id instead of keeping it.
     */
    public void setHeaderPreference(Context context,Map<String, String> headers){
        SharedPreferences sharedPreferences = context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String id = headers.get(ServerPreferenceConstants.ID1);
        if(id == null){
            id = "";
        }
        editor.putString(ServerPreferenceConstants.ID1,id);
        editor.commit();
    }

    public Map<String, String> getHeadersPreference(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(ServerPreferenceConstants.SERVER_PREFS, Context.MODE_PRIVATE);
        Map<String, String> header = new HashMap<String, String>();
        // Returns a new map with one entry under the key "Id1", holding the stored id or an empty
        // string.
        header.put("Id1", sharedPreferences.getString(ServerPreferenceConstants.ID1, ""));
        return header;
    }
}
