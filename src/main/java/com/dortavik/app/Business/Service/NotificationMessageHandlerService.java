/*
 * Handles incoming Firebase messages. A data message whose "Type" is "book" is passed with its
 * data map to BookNotification.processNotification. Any other message that carries a notification
 * payload is shown as a general notification, titled "Book Summaries" when its title is null or
 * empty.
 */
package com.dortavik.app.Business.Service;

import com.dortavik.app.Business.Notifications.BookNotification;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calbetra.logger.Business.Logger;

public class NotificationMessageHandlerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        // The data check runs first, so a message carrying both a book data payload and a
        // notification payload is handled only as a book notification.
        if (remoteMessage.getData() != null
                && "book".equals(remoteMessage.getData().get("Type"))) {
            Logger.getInstance().write(Logger.LogLevel.Info, "NotificationMessageHandlerService", "onMessageReceived", "Sending push notification");
            BookNotification.processNotification(getApplicationContext(), remoteMessage.getData());
        } else if (remoteMessage.getNotification() != null) {
            BookNotification.showGeneralNotification(this,
                    remoteMessage.getNotification().getTitle() != null && !remoteMessage.getNotification().getTitle().isEmpty()
                            ? remoteMessage.getNotification().getTitle() : "Book Summaries", remoteMessage.getNotification().getBody());
        }
    }
}
