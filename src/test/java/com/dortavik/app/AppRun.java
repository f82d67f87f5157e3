package com.dortavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Runs the app under Robolectric as a device would: the backend stand-in, the main looper, the screens it starts. */
public final class AppRun {

    private AppRun() {
    }

    /** The backend stand-in (and its SMTP server), started once for the JVM. */
    public static Backend backend() {
        return Backend.start();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app starts, within the time given, or null. */
    public static Intent nextStarted(long millis) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Brings up the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The first mail GreenMail received after the first {@code before}, within the time given, or null. */
    public static jakarta.mail.internet.MimeMessage nextMail(int before, long millis) {
        idleUntil(() -> backend().mail.getReceivedMessages().length > before, millis);
        jakarta.mail.internet.MimeMessage[] mails = backend().mail.getReceivedMessages();
        return mails.length > before ? mails[before] : null;
    }

    /** A mail's whole MIME text with quoted-printable soft line breaks and encoded spaces undone. */
    public static String mailText(jakarta.mail.internet.MimeMessage mail) {
        return com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(mail).replace("=\r\n", "").replace("=20", " ");
    }

    /** Runs the body while dortavik.mail.smtpPort names a closed port, re-read by the Application's onCreate. */
    public static void withMailRefused(Runnable body) {
        String port = System.getProperty("dortavik.mail.smtpPort");
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("dortavik.mail.smtpPort", String.valueOf(closed.getLocalPort()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        com.dortavik.app.Business.ApplicationController.getInstance().onCreate();
        try {
            body.run();
        } finally {
            System.setProperty("dortavik.mail.smtpPort", port);
            com.dortavik.app.Business.ApplicationController.getInstance().onCreate();
        }
    }
}
