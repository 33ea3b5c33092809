// Stand-in for Firebase's RemoteMessage (shortened name f_2), read from a delivered intent's
// extras: "from" is the sender, "gcm.notification.title" / "gcm.notification.body" the
// notification part (none when both are missing), every other string extra the data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class f_2 {

    private static final String TITLE = "gcm.notification.title";
    private static final String BODY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    f_2(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals(TITLE) && !key.equals(BODY)) {
                data.put(key, (String) value);
            }
        }
        if (extras.containsKey(TITLE) || extras.containsKey(BODY)) {
            notification = new Notification(extras.getString(TITLE), extras.getString(BODY));
        } else {
            notification = null;
        }
    }

    public String e() {
        return from;
    }

    public Map<String, String> b() {
        return data;
    }

    public Notification g() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String a() {
            return title;
        }

        public String c() {
            return body;
        }
    }
}
