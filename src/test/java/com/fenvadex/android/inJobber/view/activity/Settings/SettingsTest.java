/*
 * Drives the settings area through Robolectric activities against the server that the
 * ServerTestBase helpers query. The tests cover four things: opening settings from the drawer,
 * where the version label shows and the two switches keep their state in a fresh activity; the
 * change-password dialog; the user agreement, reached from settings and from registration; and the
 * tech-support call, mail and website buttons. Each test builds screens with setup(), acts on
 * their views, then checks toasts, the intents handed back by nextStarted and, through api
 * queries, what the server now holds.
 */
package com.fenvadex.android.inJobber.view.activity.Settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.view.activity.MainActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserRegistrateActivity;
import com.fenvadex.android.inJobber.view.activity.UserLicenseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ServerTestBase {

    /** Clicks the row of the activity that shows the given text. */
    private static void click(Activity activity, String text) {
        // findViewsWithText matches every view whose text contains the label, ignoring case, so
        // the first match is taken; get(0) throws when the screen shows no such text.
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // The match is usually a label inside a row, and the label itself takes no clicks, so the
        // loop climbs parents until it reaches a view that accepts clicks.
        View row = views.get(0);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
    }

    private static SettingsActivity settings() {
        // setup() takes the activity through create, start and resume with an empty intent, so it
        // opens as if launched without extras.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
    }

    @Test
    public void settingsFromTheDrawerShowTheVersionAndKeepBothSwitches() throws Exception {
        logIn("Асель", "asel@mail.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView nav = main.findViewById(R.id.main_nav_list);
        // Row position 3 of the drawer list is the one expected to start SettingsActivity.
        nav.performItemClick(null, 3, 3);
        Intent next = nextStarted(main);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        // Building from the intent MainActivity fired keeps whatever extras it attached.
        SettingsActivity first = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals("Версия 2.1 (60)", ((TextView) first.findViewById(R.id.settings_tx_version)).getText().toString());
        // One click on each row; after them the geolocation box must read unchecked.
        click(first, "Геолокация");
        click(first, "Уведомления");
        assertFalse(((CheckBox) first.findViewById(R.id.settings_btn_gelocation_checkbox)).isChecked());

        // A second instance built from the same intent reads the switches anew, so both boxes
        // being unchecked shows that the clicks were stored outside the first instance's views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.settings_btn_gelocation_checkbox)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.settings_btn_notification_checkbox)).isChecked());
    }

    @Test
    public void changePasswordRefusesAWrongOldOneThenTheNewOneLogsIn() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        SettingsActivity activity = settings();
        // These requests are checked at the end by notInAnyUrl, so the old password must never
        // appear in a request URL.
        List<Request<?>> sent = finishedRequests();
        click(activity, "Изменить пароль");
        // The dialog fragment is committed through the main looper; without idling,
        // findFragmentByTag would return null.
        ShadowLooper.idleMainLooper();
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_password");
        View view = dialog.getView();
        EditText old = view.findViewById(R.id.dialog_settings_edit_password_0);
        EditText fresh = view.findViewById(R.id.dialog_settings_edit_password_1);
        EditText repeat = view.findViewById(R.id.dialog_settings_edit_password_2);

        // First round: the new and repeated passwords differ by one character, so the dialog
        // refuses with a toast.
        old.setText("secret1");
        fresh.setText("new+pass");
        repeat.setText("new+pas");
        view.findViewById(R.id.button12).performClick();
        assertEquals("Пароли не идентичный", ShadowToast.getTextOfLatestToast());

        // Second round: the new passwords match but the old one is wrong, so the server refuses.
        old.setText("wrong");
        repeat.setText("new+pass");
        view.findViewById(R.id.button12).performClick();
        waitUntil(() -> "Неверный пароль".equals(ShadowToast.getTextOfLatestToast()));
        // The three texts joined give an empty string only when every field was cleared after the
        // refusal.
        assertEquals("", old.getText().toString() + fresh.getText() + repeat.getText());
        // The account still logs in with secret1 through action 14, so the refused change altered
        // nothing.
        assertTrue(api("action=14&email=asel@mail.example&password=secret1").contains("\"id\""));

        old.setText("secret1");
        fresh.setText("new+pass");
        repeat.setText("new+pass");
        view.findViewById(R.id.button12).performClick();
        waitUntil(() -> "Пароль успешно изменен".equals(ShadowToast.getTextOfLatestToast()));
        // Idling lets the dismissal run, so the tag no longer finds the dialog.
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("edit_password"));
        // The plus sign is sent as %2B because a raw plus in a query string is read as a space;
        // the account found with the new password has the logged-in user's id.
        assertEquals(user.getId(), new User(new org.json.JSONObject(api("action=14&email=asel@mail.example&password=new%2Bpass"))).getId());
        // The old password no longer matches, so action 14 answers with the not-found text.
        assertEquals("ERROR. User not found", api("action=14&email=asel@mail.example&password=secret1"));
        notInAnyUrl(sent, "secret1");

        // the dialog is closed before the answer comes: the answer is still shown
        click(activity, "Изменить пароль");
        ShadowLooper.idleMainLooper();
        DialogFragment again = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_password");
        ((EditText) again.getView().findViewById(R.id.dialog_settings_edit_password_0)).setText("new+pass");
        ((EditText) again.getView().findViewById(R.id.dialog_settings_edit_password_1)).setText("third1");
        ((EditText) again.getView().findViewById(R.id.dialog_settings_edit_password_2)).setText("third1");
        // The previous round's success toast is cleared, so only an answer to this third change
        // can end the wait.
        ShadowToast.reset();
        again.getView().findViewById(R.id.button12).performClick();
        // Dismissing right after the click, before any answer arrives, checks that the success
        // toast does not need the dialog to be attached.
        again.dismissAllowingStateLoss();
        waitUntil(() -> "Пароль успешно изменен".equals(ShadowToast.getTextOfLatestToast()));
        // third1 now logs in, so the change reached the server despite the dismissal.
        assertTrue(api("action=14&email=asel@mail.example&password=third1").contains("\"id\""));
    }

    @Test
    public void theAgreementOpensFromSettingsAndFromTheRegistration() {
        // The settings screen and the registration screen share one array, so the same intent and
        // text checks below run on each.
        AppCompatActivity[] from = {settings(), Robolectric.buildActivity(UserRegistrateActivity.class).setup().get()};
        click(from[0], "Пользовательское соглашение");
        from[1].findViewById(R.id.activity_user_registrate_license).performClick();
        for (AppCompatActivity activity : from) {
            Intent next = nextStarted(activity);
            assertEquals(UserLicenseActivity.class.getName(), next.getComponent().getClassName());
            UserLicenseActivity license = Robolectric.buildActivity(UserLicenseActivity.class, next).setup().get();
            ArrayList<View> views = new ArrayList<>();
            // The first view whose text contains inJobber is taken; its whole text must equal the
            // user_license string.
            license.getWindow().getDecorView().findViewsWithText(views, "inJobber", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(license.getString(R.string.user_license), ((TextView) views.get(0)).getText().toString());
        }
    }

    /** Taps "call" and returns the confirmation's view. */
    private static View confirmCall(TechSupportActivity activity) {
        // The call button only opens a confirmation; idling commits the DIALOG_CALL fragment so
        // its view can be fetched.
        activity.findViewById(R.id.tech_support_btn_call_to_support).performClick();
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_CALL")).getView();
    }

    @Test
    public void techSupportCallsAfterTheConfirmationMailsTheUsersIdAndOpensTheSite() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        SettingsActivity settings = settings();
        click(settings, "Техническая поддержка");
        // The tech-support screen is built from the intent settings fired.
        TechSupportActivity activity = Robolectric.buildActivity(TechSupportActivity.class, nextStarted(settings)).setup().get();

        View confirm = confirmCall(activity);
        String text = ((TextView) confirm.findViewById(R.id.dialog_info_tx_content)).getText().toString();
        // The dialog text is passed as the failure message, so a mismatch shows what the dialog
        // said.
        assertTrue(text, text.contains("Ваш ID: " + user.getId()));
        confirm.findViewById(R.id.dialog_info_btn_accept).performClick();
        // Accepting without the CALL permission asks for it, and the intent started then is not
        // ACTION_CALL.
        assertEquals(TechSupportActivity.PERMISSION_CALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Intent.ACTION_CALL.equals(nextStarted(activity).getAction()));
        // The permission is granted on the application and the result is delivered by hand with
        // request code 1, as the system would do once the user agrees.
        shadowOf(activity.getApplication()).grantPermissions(TechSupportActivity.PERMISSION_CALL);
        activity.onRequestPermissionsResult(1, new String[]{TechSupportActivity.PERMISSION_CALL}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Right after the grant, an intent is started with the support number as its tel: data.
        assertEquals("tel:+10000000000", nextStarted(activity).getDataString());
        // With the permission held, a second confirmation starts ACTION_CALL on the same number.
        confirmCall(activity).findViewById(R.id.dialog_info_btn_accept).performClick();
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+10000000000", call.getDataString());

        activity.findViewById(R.id.tech_support_btn_send_email).performClick();
        // The mail intent comes wrapped in a chooser, so the real one is the EXTRA_INTENT extra;
        // the scheme-specific part of its mailto data is the address.
        Intent mail = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries the user id followed by a newline.
        assertTrue(body, body.contains("Пользователь ID:" + user.getId() + "\n"));

        activity.findViewById(R.id.tech_support_btn_open_website).performClick();
        assertEquals("http://www.site.example/", nextStarted(activity).getDataString());
    }
}
