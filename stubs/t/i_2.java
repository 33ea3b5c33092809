// Stand-in for androidx NotificationCompat under its second shortened name (i_2.e_2 is its
// Builder): the same builder as t.NotificationCompat.Builder.
package t;

import android.content.Context;

public class i_2 {

    public static class e_2 extends NotificationCompat.Builder {

        public e_2(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
