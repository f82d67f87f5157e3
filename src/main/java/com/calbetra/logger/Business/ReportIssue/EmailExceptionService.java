package com.calbetra.logger.Business.ReportIssue;

import android.app.IntentService;
import android.content.Intent;

import com.calbetra.logger.Business.CrashReport.LoggerExceptionHandler;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.calbetra.logger.Utils.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Description: <b>The EmailExceptionService class is used to send logs in triggered crash</b>
 */
public class EmailExceptionService extends IntentService {
    /**
     * Default constructor.
     */
    public EmailExceptionService() {
        // The name is used for the IntentService worker thread.
        super("EmailTaskException");
    }

    /**
     * Called when an Intent is passed to a Service
     *
     * @param intent incoming intent for execution
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // add config to manager to retrieve the values from the manager wherever required
        LoggerConfig.setManager((LoggerConfig) intent.getSerializableExtra(LoggerExceptionHandler.CONFIG_KEY));
        // Paths are built only after setManager, because they derive from the restored config's
        // folder path.
        File logFile = new File(LoggerConfig.getInstance().getLogFilePath());
        File zipFile = new File(LoggerConfig.getInstance().getLogZipFilePath());
        try {
            DeviceUtils.zip(this, logFile.getPath(), zipFile.getPath());
        } catch (IOException ex) {
            // A zip failure is logged but does not stop the flow; sendLogs then finds no zip and
            // returns "zip not created." without sending.
            Logger.getInstance().write(Logger.LogLevel.Error, "EmailExceptionService", "onHandleIntent", ex.getMessage());
        }
        // read the crash from the intent
        Throwable throwable = (Throwable) intent.getSerializableExtra(LoggerExceptionHandler.THROWABLE_KEY);
        // log the crash
        Logger.getInstance().write(Logger.LogLevel.Error, "uncaughtException", "ExceptionHandler", throwable.getMessage(), throwable.getStackTrace());
        // If the throwable has no message, the concatenation puts the text "null" into the body.
        try {
            //intiate email sender activation
            EmailSenderActivation emailSender = new EmailSenderActivation(this, LoggerConfig.getInstance().getAppName() + " :: Crash Report", throwable.getMessage() + " -- \n\n" + Arrays.toString(throwable.getStackTrace()));
            //send logs to receiver's email id
            emailSender.sendLogs(LoggerConfig.getInstance().getReceiverEmail());
        } catch (Exception e) {
            // Send failures are only logged. Nothing retries the send.
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "EmailExceptionService", "onHandleIntent()", e.getMessage(), e.getStackTrace());
        }
    }
}
