/*
 * Robolectric tests of the dashboard drawer's issue report and of the feedback form reached from
 * the like dialog. Both flows send mail to the test backend's mail server and zip the app log into
 * send.zip. Each test enters through start(), which raises the stored start count, runs the
 * launcher and opens the dashboard it routes to with the drawer open. The tests then check the
 * toasts, the mail body, the attachment and the feedback POST, and they read the log and zip files
 * whose paths come from LoggerConfig.
 */
package com.dortavik.app.UI.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calbetra.logger.Model.LoggerConfig;
import com.dortavik.app.AppRun;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.R;
import com.dortavik.app.UI.Splash.LauncherActivity;

import com.icegreen.greenmail.util.GreenMailUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import backend.Backend;
import jakarta.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class DashboardReportsTest {
    private Backend backend;
    private File log, zip;

    @BeforeClass
    public static void startBackend() {
        // Starts the backend once for the class; setUp fetches the same backend again to keep a
        // reference to it.
        AppRun.backend();
    }

    @Before
    public void setUp() {
        backend = AppRun.backend();
        log = new File(LoggerConfig.getInstance().getLogFilePath());
        zip = new File(LoggerConfig.getInstance().getLogZipFilePath());
    }

    /** Starts the app as the user's n-th start and opens the dashboard it routes to. */
    private DashboardActivity start(int nth) {
        // Runs nth-1 times because the launch counts as one more start, so start(5) leaves the
        // dashboard on its fifth start, when the like dialog appears.
        for (int i = 1; i < nth; i++) {
            SharedPreferenceManager.getInstance().incrementDialogCount(RuntimeEnvironment.getApplication());
        }
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Waits up to 10 s for the activity the launcher starts, and launches that intent as the
        // dashboard.
        DashboardActivity dashboard = AppRun.launch(AppRun.nextStarted(10000));
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        return dashboard;
    }

    @Test
    public void issueReportMailsTheZippedLogWithDeviceDetails() throws Exception {
        DashboardActivity dashboard = start(1);
        // Mails already received are counted first, so nextMail returns the first message that
        // arrives after the click.
        int before = backend.mail.getReceivedMessages().length;
        dashboard.findViewById(R.id.linLayIssueReport).performClick();

        assertTrue(AppRun.idleUntil(() -> "Issue reported Successfully.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        MimeMessage mail = AppRun.nextMail(before, 5000);
        assertTrue(mail.getSubject(), mail.getSubject().matches("DortaVik :: Issue reported on \\d\\d/\\d\\d/\\d{4}_\\d\\d:\\d\\d"));
        assertEquals("reports@localhost", mail.getAllRecipients()[0].toString());
        String text = AppRun.mailText(mail);
        assertTrue(text, text.contains("Please Explain Your Issue Here:\r\n\r\nlogs\r\n\r\nDEVICE DETAILS:\r\nDortaVik Version Name: "));
        assertTrue(text, text.contains("Model No : ") && text.contains("Android SDK Version : "));
        // Takes the base64 body after the send.zip part headers, up to the next MIME boundary
        // line; the MIME decoder then accepts its line breaks.
        String attached = GreenMailUtil.getWholeMessage(mail).split("filename=send.zip\r\n\r\n")[1].split("\r\n------")[0];
        ZipInputStream unzipped = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(attached)));
        assertEquals("Log.log", unzipped.getNextEntry().getName());
        String zipped = new String(unzipped.readAllBytes());
        // The log keeps growing after it is zipped, so the zipped copy only has to be a non-empty
        // prefix of the current file.
        assertTrue(zipped, !zipped.isEmpty() && read(log).startsWith(zipped));
        assertFalse("zip left behind", zip.exists());
    }

    @Test
    public void issueReportThatCannotBeMailedReachesTheErrorCallback() {
        DashboardActivity dashboard = start(1);
        // The click runs inside withMailRefused, so sending fails and the error toast is expected
        // instead of the success one.
        AppRun.withMailRefused(() -> {
            dashboard.findViewById(R.id.linLayIssueReport).performClick();
            assertTrue(AppRun.idleUntil(() -> "Issue could not be reported.".equals(ShadowToast.getTextOfLatestToast()), 20000));
        });
        assertFalse(ShadowToast.showedToast("Issue reported Successfully."));
        // The refused connection shows up as errors in the log from both the dashboard and the
        // mail sender, and the zip is removed on this failure path too.
        assertTrue(read(log).contains("Error DashboardActivity onCreate: Couldn't connect to host"));
        assertTrue(read(log).contains("Error MailActivation send: Couldn't connect to host"));
        assertFalse("zip left behind", zip.exists());
    }

    @Test
    public void feedbackFromTheLikeDialogOnTheFifthStartChecksFieldsThenPostsAndMails() throws Exception {
        DashboardActivity dashboard = start(5);
        // On the fifth start the like dialog is showing; answering No opens the feedback dialog,
        // which is found by its submit button.
        shown(R.id.btnLikeDialogNo).findViewById(R.id.btnLikeDialogNo).performClick();
        Dialog feedback = shown(R.id.btnFeedbackSubmit);
        TextView email = feedback.findViewById(R.id.etxtFeedbackName);
        TextView text = feedback.findViewById(R.id.etxtFeedbackDescription);
        feedback.findViewById(R.id.btnFeedbackSubmit).performClick();
        // getError returns a CharSequence, and String.valueOf turns it into text, or into "null"
        // when no error is set.
        assertEquals(dashboard.getString(R.string.reg_enter_email_id), String.valueOf(email.getError()));
        assertEquals(dashboard.getString(R.string.enter_feedback), String.valueOf(text.getError()));
        email.setText("not-an-address");
        text.setText("Loved the essays");
        feedback.findViewById(R.id.btnFeedbackSubmit).performClick();
        assertEquals(dashboard.getString(R.string.reg_valid_email_id), String.valueOf(email.getError()));

        // These counts mark where this submission's POST and mail will land, so get(posts) below
        // reads the first feedback posted after them.
        int posts = backend.feedback.size(), mails = backend.mail.getReceivedMessages().length;
        email.setText("reader@example.org");
        feedback.findViewById(R.id.btnFeedbackSubmit).performClick();
        assertTrue(AppRun.idleUntil(() -> !feedback.isShowing()
                && dashboard.getString(R.string.feedback_sent).equals(ShadowToast.getTextOfLatestToast()), 20000));
        JSONObject posted = backend.feedback.get(posts);
        assertEquals("reader@example.org", posted.getString("EmailId"));
        assertEquals("Loved the essays", posted.getString("Description"));
        String mail = AppRun.mailText(AppRun.nextMail(mails, 20000));
        assertTrue(mail, mail.contains("Email Id: reader@example.org\r\nComments: Loved the essays\r\n"));
        assertTrue(mail, mail.contains("filename=send.zip"));
    }

    /**
     * Returns the first showing dialog that contains the view, in the order Robolectric recorded
     * them, and fails the test if none matches.
     */
    private static Dialog shown(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        }
        throw new AssertionError("no dialog with " + viewId);
    }

    /**
     * Any read failure gives an empty string, so a missing log fails the contains and startsWith
     * checks instead of throwing.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(Paths.get(file.getPath())));
        } catch (Exception e) {
            return "";
        }
    }
}
