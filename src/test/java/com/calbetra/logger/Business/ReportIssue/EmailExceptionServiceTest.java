/*
 * Drives EmailExceptionService as a crash would reach a restarted process. It builds the service
 * intent with the crash and config extras and sends it through a parcel round trip. After running
 * the service, it checks the mail the SMTP backend receives: subject, recipient, message and
 * stack, device details and the zipped log. It also checks that the zip is deleted afterwards and
 * that the crash was written to the log file.
 */
package com.calbetra.logger.Business.ReportIssue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import com.calbetra.logger.Business.CrashReport.LoggerExceptionHandler;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.dortavik.app.AppRun;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.Backend;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class EmailExceptionServiceTest {

    @BeforeClass
    public static void startBackend() {
        // Starts the backend and its SMTP server once, and resets state earlier tests left in app
        // singletons.
        AppRun.backend();
    }

    @Test
    public void crashIntentMailsTheCrashReportWithStackAndZippedLog() throws Exception {
        // Confirms the Application's onCreate installed the crash handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LoggerExceptionHandler);
        Logger.getInstance().write(Logger.LogLevel.Info, "Reader", "play", "before the crash");
        IllegalStateException crash = new IllegalStateException("boom");
        // the service intent as LoggerExceptionHandler builds it, parcelled as it reaches the restarted process
        Intent built = new Intent(RuntimeEnvironment.getApplication(), EmailExceptionService.class)
                .putExtra(LoggerExceptionHandler.THROWABLE_KEY, crash)
                .putExtra(LoggerExceptionHandler.CONFIG_KEY, LoggerConfig.getInstance());
        // Writing and re-reading the parcel forces the Throwable and LoggerConfig extras through
        // serialization, as they would cross process boundaries.
        Parcel parcel = Parcel.obtain();
        built.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // The mail count before the run, so the new mail is found at that index.
        int before = Backend.get().mail.getReceivedMessages().length;

        // Calls onHandleIntent directly, so the work runs on the test thread.
        Robolectric.buildIntentService(EmailExceptionService.class, intent).create().get().onHandleIntent(intent);

        MimeMessage mail = AppRun.nextMail(before, 10000);
        assertEquals("DortaVik :: Crash Report", mail.getSubject());
        assertEquals("reports@localhost", mail.getAllRecipients()[0].toString());
        String text = AppRun.mailText(mail);
        // The body holds the message, " -- ", a blank line, then the stack trace array printed
        // starting with its first frame.
        assertTrue(text, text.contains("boom -- \r\n\r\n[" + crash.getStackTrace()[0] + ", "));
        assertTrue(text, text.contains("\r\n\r\n\r\n\r\nDEVICE DETAILS:\r\nDortaVik Version Name: "));
        assertTrue(text, text.contains("filename=send.zip"));
        // The zip built for the attachment must be deleted after sending.
        assertFalse("zip left behind", new File(LoggerConfig.getInstance().getLogZipFilePath()).exists());
        String log = new String(Files.readAllBytes(Paths.get(LoggerConfig.getInstance().getLogFilePath())));
        // The crash is also logged at Error with tag "uncaughtException" and method
        // "ExceptionHandler", followed by its frames.
        assertTrue(log, log.contains("Error uncaughtException ExceptionHandler: boom\n\tat "));
    }
}
