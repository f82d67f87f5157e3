/* Stand-in for Firebase's FirebaseMessagingService: a plain Service; the run or a test hands a message to onMessageReceived as FCM would deliver it. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
