/*
 * Robolectric tests for the crash-report screen. setUp starts ErrorActivity with the intent flags
 * and throwable extra noted as LoggerExceptionHandler's. It then records how many feedback posts
 * and received mails the test backend already holds, so each test reads only what its own clicks
 * caused. The first test checks that a bad address is rejected, then that a send posts the
 * feedback JSON, finishes the screen with a thank-you toast and mails the report with an
 * attachment. The second makes mail delivery fail and expects the screen to stay open with the
 * sorry toast while the post still goes out.
 */
package com.dortavik.app.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.calbetra.logger.Business.CrashReport.LoggerExceptionHandler;
import com.dortavik.app.AppRun;
import com.dortavik.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
    /**
     * Never thrown, only passed as an extra; its message and first two stack frames are what the
     * mailed text is matched against.
     */
    private final IllegalStateException crash = new IllegalStateException("boom");
    private Backend backend;
    private ErrorActivity screen;
    private TextView email, comment;
    private int posts, mails;

    @BeforeClass
    public static void startBackend() {
        // Runs AppRun.backend() once before any test; setUp calls it again to get the instance
        // each test reads.
        AppRun.backend();
    }

    @Before
    public void setUp() {
        backend = AppRun.backend();
        // the activity intent as LoggerExceptionHandler builds it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .putExtra(LoggerExceptionHandler.THROWABLE_KEY, crash);
        screen = AppRun.launch(intent);
        email = screen.findViewById(R.id.etxtEmail);
        comment = screen.findViewById(R.id.etxtComments);
        // Baselines taken before any click: later checks read the new post at index posts and
        // compare the mail count with mails rather than with zero.
        posts = backend.feedback.size();
        mails = backend.mail.getReceivedMessages().length;
    }

    @Test
    public void sendChecksTheEmailThenPostsAndMailsTheCommentWithTheException() throws Exception {
        // "reader@" has no domain, so this first click must stop at the field error and send
        // nothing.
        email.setText("reader@");
        comment.setText("It froze");
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals(screen.getString(R.string.error_valid_email), String.valueOf(email.getError()));

        email.setText("reader@example.org");
        screen.findViewById(R.id.btnSend).performClick();
        // The send completes asynchronously, so this waits up to 20000 ms for both the finishing
        // screen and a new post.
        assertTrue(AppRun.idleUntil(() -> screen.isFinishing() && backend.feedback.size() > posts, 20000));
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        JSONObject posted = backend.feedback.get(posts);
        assertEquals("reader@example.org", posted.getString("EmailId"));
        assertEquals("It froze", posted.getString("Description"));
        String mail = AppRun.mailText(AppRun.nextMail(mails, 5000));
        // The body joins fields with CRLF, puts a blank line after the exception message and joins
        // the first two stack frames with a comma.
        assertTrue(mail, mail.contains("Email Id: reader@example.org\r\nComments: It froze\r\nException:\r\nboom\r\n\r\n"
                + crash.getStackTrace()[0] + "," + crash.getStackTrace()[1]));
        assertTrue(mail, mail.contains("filename=send.zip"));
    }

    @Test
    public void failedMailKeepsTheScreenOpenWithTheSorryToast() throws Exception {
        email.setText("reader@example.org");
        // The click happens inside withMailRefused, so the mail attempt fails while the feedback
        // post still reaches the backend.
        AppRun.withMailRefused(() -> {
            screen.findViewById(R.id.btnSend).performClick();
            assertTrue(AppRun.idleUntil(() -> "Sorry, feedback could not be sent.".equals(ShadowToast.getTextOfLatestToast())
                    && backend.feedback.size() > posts, 20000));
        });
        assertFalse(screen.isFinishing());
        // No comment was typed in this test, so the posted description is "Issue reported".
        assertEquals("Issue reported", backend.feedback.get(posts).getString("Description"));
        assertEquals(mails, backend.mail.getReceivedMessages().length);
    }
}
