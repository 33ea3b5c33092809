// Stand-in for Firebase's RemoteMessage, read from a delivered intent's
// extras: "from" is the sender, "gcm.notification.title" / "gcm.notification.body" the
// notification part (none when both are missing), every other string extra the data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private static final String TITLE = "gcm.notification.title";
    private static final String BODY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Keeps every other string extra, including collapse_key and google. or gcm. keys,
            // which Firebase's getData leaves out.
            if (value instanceof String && !key.equals("from") && !key.equals(TITLE) && !key.equals(BODY)) {
                data.put(key, (String) value);
            }
        }
        if (extras.containsKey(TITLE) || extras.containsKey(BODY)) {
            // Only title and body are kept; Firebase's Notification also exposes icon, tag, click
            // action and more.
            notification = new Notification(extras.getString(TITLE), extras.getString(BODY));
        } else {
            notification = null;
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
