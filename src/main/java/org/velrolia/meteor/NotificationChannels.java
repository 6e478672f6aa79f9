/*
 * Registers the app's Android notification channels, one per enum constant, each with an
 * importance level and string resources for its visible name and description. initChannels walks
 * every constant and calls initChannel, which does nothing below Android 8.0.
 */
package org.velrolia.meteor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public enum NotificationChannels {
    INFO(NotificationManager.IMPORTANCE_DEFAULT, R.string.notification_channel_info, R.string.notification_channel_info_desc),
    OPERATION(NotificationManager.IMPORTANCE_MIN, R.string.notification_channel_operations, R.string.notification_channel_operations_desc);

    int importance;
    int channelName;
    int channelDesc;

    NotificationChannels(int importance, int channelName, int channelDesc) {
        this.importance = importance;
        this.channelName = channelName;
        this.channelDesc = channelDesc;
    }

    public static void initChannels(Context ctx) {
        for (NotificationChannels ns : NotificationChannels.values()) {
            ns.initChannel(ctx);
        }
    }

    public void initChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // no notification channel needed
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The constant's name() is the channel id, so the ids are INFO and OPERATION; renaming a
        // constant creates a different channel instead of updating the old one.
        NotificationChannel channel = new NotificationChannel(name(), context.getString(channelName), importance);
        channel.setDescription(context.getString(channelDesc));
        notificationManager.createNotificationChannel(channel);
    }
}
