/*
 * Builds and sends a log email with the zipped log file attached. One constructor prepares an
 * issue-report subject and body from ReportIssueManager, and the other takes a crash subject and
 * appends device details. sendLogs then reads the sender credentials and the zip path from
 * LoggerConfig, so the zip must already exist when it is called.
 */
package com.calbetra.logger.Business.ReportIssue;

import android.content.Context;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.calbetra.logger.Utils.DeviceUtils;

import java.io.File;

/**
 * Description: <b>EmailSenderActivation Class builds the email and
 * sends the logs & crash report<b/>
 */
class EmailSenderActivation {
    Context context;
    String subject = "";
    String body = "";

    //for Report Issue
    public EmailSenderActivation(Context context, String body) {
        this.context = context;
        this.subject = ReportIssueManager.getInstance().getSubject();
        this.body = ReportIssueManager.getInstance().getMessageBody(context, body);
    }

    //for Crash Report
    public EmailSenderActivation(Context context, String subject, String body) {
        this.context = context;
        this.subject = subject;
        // Device details follow the crash text after three line breaks; the crash caller passes
        // the exception message plus its stack trace as the body.
        this.body = body + "\n\n\n" + ReportIssueManager.getInstance().getMessageBody(context);
    }

    /**
     * Description: <b>Method is used to send email attachment file</b>
     * @param to Receiver's Email
     */
    public String sendLogs(String[] to) throws Exception {
        String strResult = "";
        MailActivation mailActivation = new MailActivation(LoggerConfig.getInstance().getSenderUserName(), LoggerConfig.getInstance().getSenderPassword());
        mailActivation.set_to(to);
        mailActivation.set_from(LoggerConfig.getInstance().getSenderUserName());
        mailActivation.set_subject(subject);
        mailActivation.setBody(body);
        File zipFile = new File(LoggerConfig.getInstance().getLogZipFilePath());
        // Without the zip no mail is sent at all; the returned text marks the failure instead.
        if (zipFile.exists()) {
            mailActivation.addAttachment(zipFile.getAbsolutePath());
            // LoggerEmailTask treats an empty result as success and any other text as the error to
            // report.
            strResult = mailActivation.send();
            boolean zipFileDeleted;

            // Deletion is tried right after sending, whatever the send result, and its outcome is
            // only logged.
            zipFileDeleted = DeviceUtils.deleteZipCreated();
            if (zipFileDeleted)
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailSenderActivation", "sendLogs", "Zip deleted ");
            else
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailSenderActivation", "sendLogs", "Zip not deleted ");
        } else {
            strResult = "zip not created.";
            Logger.getInstance().write(Logger.LogLevel.Error, "EmailSenderActivation", "sendLogs", "No Zip File ");
        }
        return strResult;
    }
}
