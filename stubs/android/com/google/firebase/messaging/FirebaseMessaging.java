/* Stand-in for Firebase's FirebaseMessaging: subscribeToTopic records the topic, and getTopics() lists the recorded ones. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();

        return instance;
    }

    /**
     * Records locally, returns a finished Task; Firebase subscribes through FCM servers instead.
     */
    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Set<String> getTopics() {
        return topics;
    }
}
