/*
 * Hands FCM messages straight to NotificationMessageHandlerService and inspects what it posts. A
 * "book" message gets an expanded layout with the message, book and author, an image loaded from
 * ImagePath or else the app icon, and a tap intent to LauncherActivity that goes on to the book.
 * Any other message gets a plain notification whose title falls back to "Book Summaries" and whose
 * tap leads to the dashboard. receive is the shared entry point; it waits for a new notification
 * and returns it.
 */
package com.dortavik.app.Business.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import com.dortavik.app.AppRun;
import com.dortavik.app.Model.CustomObjects.BookObject;
import com.dortavik.app.R;
import com.dortavik.app.UI.BookDetail.NotPurchased.BookActivity;
import com.dortavik.app.UI.Dashboard.DashboardActivity;
import com.dortavik.app.UI.Splash.LauncherActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NotificationMessageHandlerServiceTest {

    private Backend backend;
    private Application app;
    /**
     * Shadow of the notification manager, used to count and list posted notifications.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /** Hands the message to the service as FCM would and returns the notification it posts. */
    private Notification receive(Map<String, String> data, String title, String body) {
        // Count taken before the call, so the wait notices a new notification even when others
        // were posted earlier.
        int before = notifications.size();
        Robolectric.buildService(NotificationMessageHandlerService.class).create().get()
                .onMessageReceived(new RemoteMessage(data, title, body));
        assertTrue("no notification", AppRun.idleUntil(() -> notifications.size() > before, 15000));
        // Takes the last entry as the one just posted.
        return notifications.getAllNotifications().get(notifications.size() - 1);
    }

    private Map<String, String> book(String id, String imagePath) {
        // Builds a book message; a null id or image path leaves that key out of the data.
        Map<String, String> data = new HashMap<>();
        data.put("Type", "book");
        data.put("Message", "A new summary is out");
        data.put("BookName", "A Quiet Orchard");
        data.put("AuthorName", "Helena Brandt");
        if (id != null) data.put("ID", id);
        if (imagePath != null) data.put("ImagePath", imagePath);
        return data;
    }

    private ImageView expanded(Notification notification) {
        // Inflates the expanded RemoteViews into a real view so its texts and image can be read.
        View view = notification.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("A new summary is out", ((TextView) view.findViewById(R.id.txtBookNotificationTitle)).getText().toString());
        assertEquals("A Quiet Orchard", ((TextView) view.findViewById(R.id.txtBookNotificationBookName)).getText().toString());
        assertEquals("Helena Brandt", ((TextView) view.findViewById(R.id.txtBookNotificationAuthorName)).getText().toString());
        return view.findViewById(R.id.nImgNotificationBook);
    }

    private static Intent tap(Notification notification) {
        // The intent saved in the tap's PendingIntent.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void bookMessageShowsTheBookAndItsTapOpensTheBook() {
        Notification notification = receive(book("3", backend.url("/files/push/3.png")), null, null);
        assertEquals("book_summaries_details_channel", notification.getChannelId());
        assertEquals("A Quiet Orchard", notification.extras.getString(Notification.EXTRA_TITLE));
        ImageView image = expanded(notification);
        // The image was fetched from the Backend and set as a bitmap on the expanded view.
        assertTrue(backend.requests.contains("/files/push/3.png"));
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        Intent tap = tap(notification);
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("notificationType", 0));
        // Launching the tap makes the launcher start BookActivity with book 3 as its bookObject.
        AppRun.launch(tap);
        Intent next = AppRun.nextStarted(15000);
        assertNotNull(next);
        assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
        BookObject opened = (BookObject) next.getSerializableExtra("bookObject");
        assertEquals(3, opened.getBookId());
        assertEquals("A Quiet Orchard", opened.getBookName());
    }

    @Test
    public void bookMessageWithoutImageShowsTheAppIconAndWithoutIdItsTapShowsTheError() {
        // No ID, and an image path that is not a URL.
        Notification notification = receive(book(null, "not a url"), null, null);
        // With no image to load, the expanded view shows app_icon_default.
        assertEquals(R.drawable.app_icon_default, shadowOf(expanded(notification).getDrawable()).getCreatedFromResId());

        AppRun.launch(tap(notification));
        String error = app.getString(R.string.dashboard_activity_error);
        // A tap without a book id ends in the dashboard error toast.
        assertTrue(AppRun.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    @Test
    public void otherMessageShowsTheGeneralNotificationAndItsTapStartsTheApp() {
        Notification titled = receive(new HashMap<>(), "New this week", "Three new summaries");
        assertEquals("New this week", titled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new summaries", titled.extras.getString(Notification.EXTRA_TEXT));
        Notification untitled = receive(new HashMap<>(), null, "Listen again");
        // Without a title, the notification falls back to "Book Summaries".
        assertEquals("Book Summaries", untitled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Listen again", untitled.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = tap(titled);
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        AppRun.launch(tap);
        // The tap on a general notification leads through the launcher to the dashboard.
        Intent next = AppRun.nextStarted(10000);
        assertNotNull(next);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }
}
