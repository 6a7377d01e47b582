package com.lorlebex.lorlebex.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.lorlebex.lorlebex.ActivitySplash;
import com.lorlebex.lorlebex.R;

/**
 * The manifest's GCM receiver, at default priority: the open screens' priority-1 receivers see each
 * push first and abort the ones they handle. A notification push that reaches here becomes a
 * system notification, unless the user turned that kind off in the settings screens (all default
 * on). Tapping it opens ActivitySplash with PROPERTY_GCM_NOTIFICATION_ID, which ActivityMain routes:
 * 0 comment on my post, 1 comment on a post I commented on, 2 message or friend request, 3 global chat.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!context.getString(R.string.PROPERTY_NOTIFICATION).equals(intent.getStringExtra(context.getString(R.string.PROPERTY_TYPE))))
            return;
        String title = intent.getStringExtra(context.getString(R.string.PROPERTY_GCM_TITLE));
        String message = intent.getStringExtra(context.getString(R.string.PROPERTY_GCM_MESSAGE));
        if (title == null || message == null)
            return;
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PROPERTY_NAME), Context.MODE_PRIVATE);

        // The same order of checks as RandomChatListenerSingleton: the comment ids come in the message.
        int id;
        String heading = context.getString(R.string.app_name);
        String text = message;
        if (message.equals(context.getString(R.string.GCM_COMMENT_ID))) {
            if (!prefs.getBoolean(context.getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_COMMENT), true))
                return;
            id = 0;
            text = context.getString(R.string.notification_comment);
        } else if (message.equals(context.getString(R.string.GCM_COMMENT_OTHER_ID))) {
            if (!prefs.getBoolean(context.getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_COMMENT_OTHER), true))
                return;
            id = 1;
            text = context.getString(R.string.notification_comment_other);
        } else if (title.equals(context.getString(R.string.GCM_MESSAGE_TITLE_ID))) {
            if (!prefs.getBoolean(context.getString(R.string.PROPERTY_SETTINGS_RECEIVE_MESSAGE_NOTIF), true))
                return;
            id = 2;
            heading = context.getString(R.string.notification_message);
        } else if (title.equals(context.getString(R.string.GCM_FRIEND_REQUEST_ID))) {
            id = 2;
            heading = context.getString(R.string.notification_friend);
        } else if (title.equals(context.getString(R.string.PROPERTY_SETTINGS_NOTIFICATION_GLOBAL))) {
            id = 3;
            heading = context.getString(R.string.notification_global);
        } else {
            return;
        }

        Intent open = new Intent(context, ActivitySplash.class);
        open.putExtra(context.getString(R.string.PROPERTY_GCM_NOTIFICATION_ID), id);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id is also the request code and the notification's id: one notification per kind.
        PendingIntent pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(heading)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
