/*
 * The Application subclass. In onCreate it publishes itself as the static instance, points
 * LoggerConfig at a Logs folder under the files dir with the mail settings, and then installs the
 * crash handler. It creates the Volley queue lazily. It keeps headers and the session cookie in
 * ServerPreferenceManager: checkSessionCookie stores a cookie from a response, and
 * addSessionCookie copies it into outgoing headers. The selected language and category live only
 * in memory and start at their defaults in each process.
 */
package com.dortavik.app.Business;

import android.app.Application;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.calbetra.logger.Business.CrashReport.LoggerExceptionHandler;
import com.calbetra.logger.Model.LoggerConfig;
import com.dortavik.app.Model.Constants.AppConfig;
import com.dortavik.app.Model.CustomObjects.CategoryObject;
import com.dortavik.app.Model.CustomObjects.LanguageObject;
import com.dortavik.app.Model.SharedPreferenceAccess.ServerPreferenceManager;
import com.dortavik.app.UI.ErrorActivity;

import java.io.File;
import java.util.Map;

/**
 * The Application: sets up the logger and crash handler, holds the Volley queue, the session
 * headers and the selected language and category.
 */
public class ApplicationController extends Application {

    /**
     * Set in onCreate, so getInstance() returns null before the application has been created.
     */
    private static ApplicationController instance;
    private RequestQueue requestQueue;
    /**
     * Defaults: language id 0 with the filter label, and category id -1, which stands for no
     * category.
     */
    private LanguageObject languageObject = new LanguageObject("Filter By Language", 0);
    private CategoryObject categoryObject = new CategoryObject();

    public static ApplicationController getInstance() {
        return instance;
    }

    /**
     * Mail settings are AppConfig's unless the system properties dortavik.mail.host, .smtpPort,
     * .sslPort or .receivers (comma-separated) are set. An empty sslPort means plain SMTP.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        String receivers = System.getProperty("dortavik.mail.receivers");
        // The folder path ends in a separator, files dir + "/Logs/", so file names can be appended
        // directly.
        LoggerConfig.getInstance().setDetailedLoggerConfig(getFilesDir().getPath() + File.separator + "Logs" + File.separator,
                AppConfig.LOG_SENDER_EMAIL,
                AppConfig.LOG_SENDER_PASS,
                receivers == null ? AppConfig.LOG_RECEIVER_EMAILS : receivers.split("\\s*,\\s*"),
                AppConfig.LOG_APP_NAME,
                System.getProperty("dortavik.mail.host", AppConfig.LOG_HOST),
                System.getProperty("dortavik.mail.smtpPort", AppConfig.LOG_SMTP_PORT),
                System.getProperty("dortavik.mail.sslPort", AppConfig.LOG_SECURITY_PORT));
        // Runs after LoggerConfig is filled so the handler gets the configured instance. It
        // replaces the default handler for every thread, and on a crash it is given the
        // ErrorActivity intent.
        Thread.setDefaultUncaughtExceptionHandler(new LoggerExceptionHandler(this, new Intent(this, ErrorActivity.class), LoggerConfig.getInstance()));
    }

    /**
     * Created on first use with this Application as context; later calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * @return a new mutable map of the stored headers on every call
     */
    public Map<String, String> getHeaders() {
        return ServerPreferenceManager.getInstance().getHeadersPreference(this);
    }

    public void setHeaders(Map<String, String> headers) {
        ServerPreferenceManager.getInstance().setHeaderPreference(this, headers);
    }

    public void addSessionCookie(Map<String, String> headers) {
        // An empty stored cookie means none was saved, and then no header is added. The caller's
        // map is modified in place.
        String cookie = ServerPreferenceManager.getInstance().getCookiePreference(this);
        if (!cookie.isEmpty())
            headers.put("Cookie", cookie);
    }

    /**
     * Stores the name=value part of each Set-Cookie value as the session cookie.
     */
    public void checkSessionCookie(Map<String, String> cookies) {
        // Values "sid=abc; Path=/" and "lang=en; HttpOnly" give "sid=abc; lang=en". With an empty
        // map nothing is written, so the previously stored cookie stays.
        StringBuilder cookie = new StringBuilder();
        for (String value : cookies.values()) {
            if (cookie.length() > 0)
                cookie.append("; ");
            cookie.append(value.split(";")[0]);
        }
        if (cookie.length() > 0)
            ServerPreferenceManager.getInstance().setCookiePreference(this, cookie.toString());
    }

    public LanguageObject getLanguageObject() {
        return languageObject;
    }

    public void setLanguageObject(LanguageObject languageObject) {
        this.languageObject = languageObject;
    }

    public CategoryObject getCategoryObject() {
        return categoryObject;
    }

    public void setCategoryObject(CategoryObject categoryObject) {
        this.categoryObject = categoryObject;
    }
}
