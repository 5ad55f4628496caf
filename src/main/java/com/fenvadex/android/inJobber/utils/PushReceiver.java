/*
 * Turns a pushed broadcast into a system notification. It reads a model id and a type from the
 * extras, and asks PushController for the Intent that opens the matching screen. It wraps that
 * Intent in a PendingIntent unique to this push and posts the notification. On Android O and later
 * it first creates the channel the notification uses.
 */
package com.fenvadex.android.inJobber.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.PushController;

/**
 * Takes a push message (extras "model_id", "type" and an optional "text") and posts a notification
 * that opens the screen PushController picks, unless notifications are off in Settings.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The "NOTIFICATION" flag in the "APP" preferences defaults to true, so pushes are shown
        // unless the user has turned them off.
        if (!context.getSharedPreferences("APP", Context.MODE_PRIVATE).getBoolean("NOTIFICATION", true))
            return;
        // An empty Bundle stands in for missing extras, so the reads below fall back to 0 and to
        // the default text.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        // Pushes carry their values as text or as numbers; both are read.
        int model_id = readInt(extras, "model_id");
        int type = readInt(extras, "type");
        String text = extras.getString("text", context.getString(R.string.push_default_text));
        Log.d("app_log", "push: model_id=" + model_id + " type=" + type);

        // The "push" argument tells PushController where the action came from.
        Intent action = PushController.getInstance().doAction(model_id, type, "push");
        action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The current time serves as both the notification id and the PendingIntent request code.
        // Each push therefore gets its own notification, and FLAG_UPDATE_CURRENT does not
        // overwrite the Intent of an earlier one.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, action, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O onwards. Creating a channel that already exists again does
        // not replace it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_svg_obv_all)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build());
    }

    private static int readInt(Bundle extras, String key) {
        Object value = extras.get(key);
        // The text form of both kinds of value is parsed: the string "12" and the integer 12 both
        // give 12, and a missing key gives 0. Text that is not a number makes parseInt throw
        // NumberFormatException out of onReceive.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }
}
