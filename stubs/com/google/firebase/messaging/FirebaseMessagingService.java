// Stand-in for Firebase's FirebaseMessagingService: a plain Service. An intent with action
// "com.google.firebase.MESSAGING_EVENT" becomes an f_2 (see there for the extras) passed to o();
// one with action "com.google.firebase.messaging.NEW_TOKEN" passes its "token" extra to q().
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                o(new f_2(intent.getExtras()));
            } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                q(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void o(f_2 message) {
    }

    public void q(String token) {
    }
}
