package com.dortavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortavik.app.Business.ApplicationController;
import com.dortavik.app.Business.Downloader.DownloadManager;
import com.dortavik.app.Business.ServerConnector.VolleyGet;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.Model.CustomObjects.PurchasedBookObject;
import com.dortavik.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.Splash.LauncherActivity;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.seltalor.downloader.Business.DownloadService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import jakarta.mail.internet.MimeMessage;

/** Runs the app under Robolectric as a device would: the backend stand-in, the main looper, the screens it starts. */
public final class AppRun {

    private AppRun() {
    }

    /**
     * The backend stand-in (and its SMTP server), started once for the JVM, with its catalogue as the
     * data file has it and no failing requests. Tests call it first, so it also ends what an earlier
     * test left in the app's singletons, which a device keeps for the process: a download still under
     * way, and VolleyGet's image loader, whose requests in flight would wait on a main looper that
     * has been reset.
     */
    public static Backend backend() {
        DownloadManager.getInstance().onServiceStopped();
        try {
            Field loader = VolleyGet.class.getDeclaredField("imageLoader");
            loader.setAccessible(true);
            loader.set(null, null);
            Backend backend = Backend.start();
            backend.reset();
            return backend;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new AssertionError(e);
        }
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

    /** Installs a stand-in app that handles the intent (a browser, the store, a share target), so it resolves. */
    public static void handled(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "handler.stand.in";
        handler.activityInfo.name = "handler.stand.in.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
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
    public static MimeMessage nextMail(int before, long millis) {
        idleUntil(() -> Backend.get().mail.getReceivedMessages().length > before, millis);
        MimeMessage[] mails = Backend.get().mail.getReceivedMessages();
        return mails.length > before ? mails[before] : null;
    }

    /** A mail's whole MIME text with quoted-printable soft line breaks and encoded spaces undone. */
    public static String mailText(MimeMessage mail) {
        return GreenMailUtil.getWholeMessage(mail).replace("=\r\n", "").replace("=20", " ");
    }

    /** Runs the body while dortavik.mail.smtpPort names a closed port, re-read by the Application's onCreate. */
    public static void withMailRefused(Runnable body) {
        String port = System.getProperty("dortavik.mail.smtpPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("dortavik.mail.smtpPort", String.valueOf(closed.getLocalPort()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ApplicationController.getInstance().onCreate();
        try {
            body.run();
        } finally {
            System.setProperty("dortavik.mail.smtpPort", port);
            ApplicationController.getInstance().onCreate();
        }
    }

    /** Opens the catalogue book's page (BookActivity), taps Get and returns the DownloadService intent the app starts. */
    public static Intent getFreeBook(long bookId) throws Exception {
        Backend backend = Backend.get();
        JSONObject b;
        synchronized (backend.catalogue) {
            b = backend.book(bookId);
        }
        BookObject book = new BookObject();
        book.setBookId(bookId);
        book.setBookName(b.getString("name"));
        book.setVersion(b.getInt("version"));
        book.setPublicDomain(b.getInt("bookTypeId") == 1);
        book.setFinalPrice(b.getDouble("discount"));
        book.setBookImage(backend.url(b.getString("coverPhotoLink")));
        Application app = RuntimeEnvironment.getApplication();
        Activity page = Robolectric.buildActivity(BookActivity.class, new Intent(app, BookActivity.class).putExtra("bookObject", book)).setup().get();
        page.findViewById(R.id.btnBookDetailsPrice).performClick();
        return downloadStarted(15000);
    }

    /** Gets the book (getFreeBook), runs the download service as the system would and waits until the book is downloaded; returns its DB row. */
    public static PurchasedBookObject downloaded(long bookId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(DownloadService.class, getFreeBook(bookId)).create().startCommand(0, 1);
        PurchasedBooksDataManager books = PurchasedBooksDataManager.getInstance();
        if (!idleUntil(() -> books.getBookWithChaptersById(app, bookId).isDownloaded(), 20000)) {
            throw new AssertionError("book " + bookId + " was not downloaded");
        }
        return books.getBookWithChaptersById(app, bookId);
    }

    /** The BookActivity intent the app builds for a book id (push-notification route: LauncherActivity asks BookById). */
    public static Intent bookScreen(long bookId) {
        Robolectric.buildActivity(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("notificationType", 3).putExtra("ID", String.valueOf(bookId))).setup();
        Intent next = nextStarted(15000);
        if (next == null || !next.getComponent().getClassName().equals(BookActivity.class.getName())) {
            throw new AssertionError("no book screen for book " + bookId + ": " + next);
        }
        return next;
    }

    /** Waits for the app to hand a download to DownloadService, runs it as the system would; true once DownloadManager is idle again. */
    public static boolean runDownload(long millis) {
        Intent service = downloadStarted(millis);
        if (service == null) {
            return false;
        }
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        return idleUntil(() -> DownloadManager.getInstance().getDownloadingBookId() == -1, millis);
    }

    /** The DownloadService intent the app starts next, within the time given, or null. */
    private static Intent downloadStarted(long millis) {
        Intent[] service = new Intent[1];
        idleUntil(() -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (next.getComponent().getClassName().equals(DownloadService.class.getName())) {
                    service[0] = next;
                    return true;
                }
            }
            return false;
        }, millis);
        return service[0];
    }
}
