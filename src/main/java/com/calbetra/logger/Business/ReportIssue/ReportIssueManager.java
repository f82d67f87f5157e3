package com.calbetra.logger.Business.ReportIssue;

import android.content.Context;
import android.os.Build;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.calbetra.logger.Utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Description: <b>ReportIssueManager provides interface to create manager object and will generate email
 * subject & body.<b/>
 */
class ReportIssueManager {
    /**
     * Lazily created and unsynchronized. Every method is static, so the instance carries no state.
     */
    private static ReportIssueManager manager;

    /**
     * To get instance object of ReportIssueManager.
     *
     * @return ReportIssueManager
     */
    public static ReportIssueManager getInstance() {
        // if manager instance is null then create new object of ReportIssueManager..
        // or return it...
        if (manager == null)
            manager = new ReportIssueManager();
        return manager;
    }

    /**
     * To get Email body with device details
     *
     * @return String
     */
    public static String getMessageBody(Context context) {
        // Returns null if any lookup throws. Callers concatenate the result, which yields the text
        // "null".
        String bodyStr = null;
        try {
            bodyStr = "\nDEVICE DETAILS:\n" +
                    LoggerConfig.getInstance().getAppName() + " Version Name: " + DeviceUtils.getManifestVersion(context) + "\n" +
                    LoggerConfig.getInstance().getAppName() + " Version Code: " + DeviceUtils.getVersionCode(context) + "\n" +
                    "Android SDK Version : " + Build.VERSION.SDK_INT + "\n" +
                    "Model No : " + DeviceUtils.getDeviceName() + "\n" +
                    "TimeZone : " + TimeZone.getDefault().getDisplayName();
        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error, context.getClass().getName(), "getMessageBody", e.getMessage());
        }
        return bodyStr;
    }

    /**
     * To get Email body with the issue description and device details
     *
     * @param context Context
     * @param message Issue Description
     * @return String
     */
    public static String getMessageBody(Context context, String message) {
        // Same fallback as the one-argument version: null when a lookup throws. The user's message
        // sits above the device details.
        String bodyStr = null;
        try {
            bodyStr = "\nPlease Explain Your Issue Here:\n\n" +
                    message +
                    "\n\n" +
                    "DEVICE DETAILS:\n" +
                    LoggerConfig.getInstance().getAppName() + " Version Name: " + DeviceUtils.getManifestVersion(context) + "\n" +
                    LoggerConfig.getInstance().getAppName() + " Version Code: " + DeviceUtils.getVersionCode(context) + "\n" +
                    "Android SDK Version : " + Build.VERSION.SDK_INT + "\n" +
                    "Model No : " + DeviceUtils.getDeviceName() + "\n" +
                    "TimeZone : " + TimeZone.getDefault().getDisplayName();
        } catch (Exception e) {
            Logger.getInstance().write(Logger.LogLevel.Error, context.getClass().getName(), "getMessageBody", e.getMessage());
        }
        return bodyStr;
    }

    /**
     * To get Issue Report Subject
     *
     * @return String
     */

    public static String getSubject() {
        // The stamp uses day/month/year_hour:minute in 24-hour form, in the device's default
        // locale and time zone.
        return LoggerConfig.getInstance().getAppName() + " :: Issue reported on " + getCurrentDateStamp();
    }

    /**
     * To get current time, date from system.
     *
     * @return String
     */
    public static String getCurrentDateStamp() {
        // A new SimpleDateFormat is created per call because instances of that class are not
        // thread-safe to share.
        return new SimpleDateFormat("dd/MM/yyyy_HH:mm").format(new Date());
    }
}
