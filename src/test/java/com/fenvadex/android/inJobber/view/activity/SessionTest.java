/*
 * Checks what survives a simulated process restart. restart clears UserController's static user
 * and userController fields by reflection, so the next getInstance has only what the app saved,
 * and launch builds SplashActivity and reports which screen it starts. One test stores a company
 * user with a rating and vote count and expects each field back; the other logs out from the home
 * screen and expects the onboarding screen both at once and after a restart.
 */
package com.fenvadex.android.inJobber.view.activity;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SessionTest extends ServerTestBase {

    @Test
    public void savedUserReadsBackWholeAfterARestart() throws Exception {
        String data = "{\"name\":\"ТОО Ромашка\",\"email\":\"romashka@mail.example\",\"country\":81,\"city\":165,\"password\":\"secret1\","
                + "\"imei_code\":\"\",\"phone\":\"+77000000000\",\"device_model\":\"test\",\"type\":\"2\",\"bin\":\"123456789012\"}";
        api("action=11&data=" + URLEncoder.encode(data, "utf-8"));
        User user = new User(new JSONObject(api("action=14&email=romashka@mail.example&password=secret1")));
        // The rating and vote are set only locally, so they come back after the restart only if
        // the app saved them itself.
        user.setRating(9);
        user.setVote(2);
        UserController.getInstance().setUser(user);

        restart();
        assertEquals(MainActivity.class.getName(), launch());
        User read = UserController.getInstance().getUser();
        // The city and country are compared by name though registration sent only their ids, so
        // the saved user must keep the names it was given.
        assertEquals("Алматы|Казахстан|123456789012|2|9|2", read.getCity_name() + "|" + read.getCountry_name() + "|"
                + read.getBin() + "|" + read.getType() + "|" + read.getRating() + "|" + read.getVote());
    }

    @Test
    public void logOutFromTheHomeScreenReturnsToTheOnboarding() throws Exception {
        logIn("Асель", "asel@mail.example");
        assertEquals(MainActivity.class.getName(), launch()); // logged in during this run

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertEquals(Auth2Activity.class.getName(), nextStarted(main).getComponent().getClassName());
        // Logging out clears the in-memory user.
        assertNull(UserController.getInstance().getUser());
        assertEquals(Auth2Activity.class.getName(), launch());
        restart();
        // Onboarding still opens after a restart, so logging out also removed the saved copy.
        assertEquals(Auth2Activity.class.getName(), launch());
    }

    /** A new process: the app keeps only what it saved. */
    private static void restart() throws Exception {
        // The names must match the declared static fields; a rename makes getDeclaredField throw
        // NoSuchFieldException. Passing null as the target works only because both fields are
        // static.
        for (String name : new String[]{"user", "userController"}) {
            Field field = UserController.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The screen the launcher opens. */
    private static String launch() {
        return nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get()).getComponent().getClassName();
    }
}
