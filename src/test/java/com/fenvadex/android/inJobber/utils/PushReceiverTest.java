/*
 * Drives the app's push receiver under Robolectric. Each push sends the PUSH broadcast to the
 * app's package with a model id of "7" and a type, lets the main looper run so the receiver can
 * post, and then reads the intent saved in the notification's content PendingIntent. One test maps
 * each type to the activity it opens and the MODEL_ID it carries. The other toggles the
 * notification setting in SettingsActivity and checks that no notification is posted while it is
 * off.
 */
package com.fenvadex.android.inJobber.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.view.activity.Adverts.DetailServiceActivity;
import com.fenvadex.android.inJobber.view.activity.Adverts.MyRequestActivity;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;
import com.fenvadex.android.inJobber.view.activity.Settings.SettingsActivity;
import com.fenvadex.android.inJobber.view.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** Sends a push as the manifest declares it and returns the intent its notification opens (null: none posted). */
    private Intent push(String type) {
        // Clearing first makes get(0) below this push's own notification, not one left by the
        // previous case.
        manager.cancelAll();
        context.sendBroadcast(new Intent("com.fenvadex.android.inJobber.PUSH").setPackage(context.getPackageName())
                .putExtra("model_id", "7").putExtra("type", type));
        // The broadcast is only delivered once the main looper runs, so nothing is posted before
        // this idle.
        ShadowLooper.idleMainLooper();
        if (notifications.getAllNotifications().isEmpty()) return null;
        Notification notification = notifications.getAllNotifications().get(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void eachTypeOpensItsScreen() {
        // Each row holds the push type, the expected activity and the expected MODEL_ID; -1 means
        // the intent carries no such extra, as for types 3 and 9.
        Object[][] cases = {{"1", DetailServiceActivity.class, 7}, {"2", AllCommentsActivity.class, 7},
                {"3", MyRequestActivity.class, -1}, {"4", DetailServiceActivity.class, 7},
                {"5", DetailServiceActivity.class, 7}, {"9", SplashActivity.class, -1}};
        for (Object[] c : cases) {
            Intent opens = push((String) c[0]);
            assertEquals(((Class<?>) c[1]).getName(), opens.getComponent().getClassName());
            assertEquals(c[2], opens.getIntExtra("MODEL_ID", -1));
        }
    }

    @Test
    public void noneWhileSwitchedOffInSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click goes to the row that holds the checkbox, not to the checkbox itself; the first
        // click turns notifications off and the second turns them back on.
        View row = (View) settings.findViewById(R.id.settings_btn_notification_checkbox).getParent();
        row.performClick();
        assertNull(push("1"));
        row.performClick();
        assertNotNull(push("1"));
    }
}
