/*
 * Checks device registration: the first launcher start stores a token and a device id in shared
 * preferences, subscribes to the "book" topic and posts the device to /DortaVik/api/Device. A
 * later start posts only the stored id and subscribes to nothing. backend.devices records each
 * posted device JSON in order, and sent counts entries after a mark whose ID matches.
 */
package com.dortavik.app.Business.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dortavik.app.AppRun;
import com.dortavik.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.dortavik.app.UI.Splash.LauncherActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NotificationInstanceIDTest {

    private Backend backend;
    private Context context;

    @Before
    public void setUp() {
        backend = AppRun.backend();
        context = RuntimeEnvironment.getApplication();
        // Clears the subscribed topics so the checks see only this test's subscriptions.
        FirebaseMessaging.getInstance().getTopics().clear();
    }

    private long sent(int from, String id) {
        // optString gives "" when ID is absent, so sent(from, "") counts posts that carry no ID.
        return backend.devices.subList(from, backend.devices.size()).stream().filter(d -> id.equals(d.optString("ID"))).count();
    }

    @Test
    public void newTokenIsStoredSubscribedAndPostedAndEveryStartPostsTheDevice() {
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        int first = backend.devices.size();
        int asked = backend.requests.size();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNotNull(AppRun.nextStarted(10000));
        // The first start must store a device id and make at least two posts without an ID.
        assertTrue(AppRun.idleUntil(() -> !prefs.getDeviceId(context).isEmpty() && sent(first, "") >= 2, 15000));
        List<String> requests = backend.requests.subList(asked, backend.requests.size());
        assertTrue(requests.stream().filter("/DortaVik/api/Device"::equals).count() >= 2);
        assertFalse(requests.contains("/app/api/Device"));
        // The token is read from the firebase_stub preferences and must equal the one the app
        // stored.
        String token = context.getSharedPreferences("firebase_stub", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        assertEquals(token, prefs.getToken(context));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("book"));
        String deviceId = prefs.getDeviceId(context);
        assertTrue(deviceId.startsWith("device-"));

        FirebaseMessaging.getInstance().getTopics().clear();
        int second = backend.devices.size();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNotNull(AppRun.nextStarted(10000));
        // After the wait, a further second of idling makes sure the stored id was posted exactly
        // once and no post without an ID followed.
        assertTrue(AppRun.idleUntil(() -> sent(second, deviceId) == 1, 15000));
        AppRun.idleUntil(() -> false, 1000);
        assertEquals(1, sent(second, deviceId));
        assertEquals(0, sent(second, ""));
        // The second start subscribes to no topic.
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
    }

    @Test
    public void failedDeviceUploadIsMadeAgainAtTheNextCall() {
        // Device posts fail, and the failure shows one toast.
        backend.failing.add("/Device");
        NotificationInstanceID.getInstance().getToken(context);
        assertTrue(AppRun.idleUntil(() -> ShadowToast.shownToastCount() == 1, 10000));
        backend.failing.clear();
        FirebaseMessaging.getInstance().getTopics().clear();
        int before = backend.devices.size();
        NotificationInstanceID.getInstance().getToken(context);
        // With the failure cleared, the next getToken posts the device again and subscribes to
        // "book".
        assertTrue(AppRun.idleUntil(() -> backend.devices.size() > before, 10000));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("book"));
    }
}
