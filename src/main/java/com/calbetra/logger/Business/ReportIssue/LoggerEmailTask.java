/*
 * Sends a user issue report with the zipped log in the background and reports the result through
 * LoggerEmailCallbacks. The constructor zips the log file on the calling thread. doInBackground
 * builds the email from the first execute argument and returns either an error text or an empty
 * string. onPostExecute picks the callback from that string and then deletes the zip.
 */
package com.calbetra.logger.Business.ReportIssue;

import android.content.Context;
import android.os.AsyncTask;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.calbetra.logger.Utils.DeviceUtils;

import java.io.File;
import java.io.IOException;

public class LoggerEmailTask extends AsyncTask<String, Void, String> {
    LoggerEmailCallbacks callbacks;
    Context context;
    /**
     * Constructor
     *
     * @param context Context
     */
    public LoggerEmailTask(Context context, LoggerEmailCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;

        //build log and .zip file paths
        File logFile = new File(LoggerConfig.getInstance().getLogFilePath());

        File zipFile = new File(LoggerConfig.getInstance().getLogZipFilePath());
        // A zipping failure is only logged; if no zip file results, sendLogs later returns "zip
        // not created." and the task reports it as an error.
        try {
            //call zip static method from utils
            DeviceUtils.zip(context, logFile.getPath(), zipFile.getPath());
        } catch (IOException ex) {
            // log error message in case of Exception..
            Logger.getInstance().write(Logger.LogLevel.Error, "LoggerLibrary - EmailTask", "onPreExecute", ex.getMessage());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String errorMessage;
        try {
            // strings[0] is the user's issue description; calling execute with no argument throws
            // here and is caught below.
            EmailSenderActivation emailSender = new EmailSenderActivation(context, strings[0]);
            errorMessage = emailSender.sendLogs(LoggerConfig.getInstance().getReceiverEmail());
        } catch (Exception e) {
            e.printStackTrace();
            // log error message in case of Exception..
            Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "doInBackground", e.getMessage(), e.getStackTrace());
            // An exception thrown with no message yields "Unknown error", so onPostExecute still
            // gets non-empty text and takes the error path.
            errorMessage = (e.getMessage() != null) ? e.getMessage() : "Unknown error";
        }
        return errorMessage;
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        // Empty means sent; "zip not created." or any exception text goes to onErrorListener.
        if (!errorMessage.isEmpty()) {
            callbacks.onErrorListener(errorMessage);

            // To delete the zip file
            boolean zipFileDeleted = DeviceUtils.deleteZipCreated();
            if (zipFileDeleted)
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "onPostExecute", "Zip deleted ");
            else
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "onPostExecute", "Zip not deleted ");
        } else{
            callbacks.onSuccessListener();

            // To delete the zip file
            boolean zipFileDeleted = DeviceUtils.deleteZipCreated();
            if (zipFileDeleted)
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "onPostExecute", "Zip deleted ");
            else
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "onPostExecute", "Zip not deleted ");
        }
    }
}
