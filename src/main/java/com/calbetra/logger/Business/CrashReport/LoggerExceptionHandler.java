package com.calbetra.logger.Business.CrashReport;

import android.content.Context;
import android.content.Intent;

import com.calbetra.logger.Business.ReportIssue.EmailExceptionService;
import com.calbetra.logger.Model.LoggerConfig;

/**
 * Description: <b>The LoggerExceptionHandler class.<b/>
 */
public class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {
    // Key to add exception as intent extra
    public static final String THROWABLE_KEY = "Throwable";
    // Key to add Configuration Model as Intent Extra
    public static final String CONFIG_KEY = "Config";
    private final Context context;
    private Intent intent;
    private LoggerConfig config;

    /**
     * Constructor
     *
     * @param context Context
     */
    public LoggerExceptionHandler(Context context, Intent intent, LoggerConfig config) {
        this.context = context;
        this.intent = intent;
        this.config = config;
    }

    /**
     * @param thread thread that threw the exception
     * @param e      uncaught exception
     */
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // create new Intent for EmailExceptionService
        Intent serviceIntent = new Intent(context, EmailExceptionService.class);
        // add exception in intent extra as key value pair
        serviceIntent.putExtra(THROWABLE_KEY, e);
        // The service reads the configuration back from this extra and installs it as the
        // LoggerConfig singleton before it builds any file paths.
        serviceIntent.putExtra(CONFIG_KEY, config);
        // start service to execute incoming intent..
        context.startService(serviceIntent);
        // check if intent is not null and start activity to resolve the crash
        if (intent != null) {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context,
            // and CLEAR_TASK only takes effect together with it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(THROWABLE_KEY, e);
            context.startActivity(intent);
        }
        // kill the process
        android.os.Process.killProcess(android.os.Process.myPid());
        // Nothing after the kill runs, so the service and activity launches must be issued above
        // this point.
        System.exit(0);
    }
}
