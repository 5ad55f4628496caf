/*
 * Runs the account flows end to end against the stub server. These are: company registration with
 * notification topics and a location; refusal of an email already taken; field rules on the
 * registration and login forms; login after a wrong password; profile edits and account deletion
 * from the cabinet; and the region list retrying once the server is back. The helpers below the
 * tests fill forms, find views by exact label, catch started activities and hand their results
 * back, and assert that a refused click queued no Volley request. After each test the queue is
 * emptied.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.view.activity.AllCommentsTest;
import com.fenvadex.android.inJobber.view.activity.Auth2Activity;
import com.fenvadex.android.inJobber.view.activity.CountryCitySelectActivity;
import com.fenvadex.android.inJobber.view.activity.MainActivity;
import com.fenvadex.android.inJobber.view.activity.PushNotificationTopicsSelectActivity;
import com.fenvadex.android.inJobber.view.dialogs.ConfirmDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends ServerTestBase {

    /** Answers still on their way must not reach the next test's screens. */
    @After
    public void cancelRequests() {
        // The predicate accepts every request, so all pending ones are cancelled whatever their
        // tag.
        MyApp.getRequestQueue().cancelAll(request -> true);
    }

    @Test
    public void newCompanyRegistersWithTopicsAndLocation() throws Exception {
        Auth2Activity auth = Robolectric.buildActivity(Auth2Activity.class).setup().get();
        // start taps the Регистрация label on the onboarding and builds the registration screen
        // from the intent it fires.
        UserRegistrateActivity reg = start(auth, "Регистрация", UserRegistrateActivity.class);
        // This is the option that the rules test pairs with a bin; the account it produces is
        // saved with type 2.
        reg.findViewById(R.id.state_ur_licto).performClick();
        pickTopics(reg, "Ремонт и строительство");
        pickLocation(reg, "Россия", "Московская область", "Москва");
        fill(reg, "ТОО Ромашка", "123456789012", "romashka@mail.example", "secret1", "+79161234567");
        // Captured before submitting, so that notInAnyUrl can later confirm that secret1 never
        // appeared in a request URL.
        List<Request<?>> sent = finishedRequests();

        sendsNothing(reg.findViewById(R.id.nextButton)); // asks for READ_PHONE_STATE first
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(reg).getLastRequestedPermission().requestedPermissions[0]);
        // refused with "don't ask again" (no rationale to show): the way to the system settings
        reg.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("перейдите к системным настройкам"));
        // Once the permission is granted and the result is delivered again, registration goes on,
        // and the wait ends when MainActivity is the screen started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        reg.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> started(reg) == MainActivity.class);

        JSONObject saved = new JSONObject(api("action=14&email=romashka@mail.example&password=secret1"));
        // The fields are joined into one string, so a mismatch shows all of them at once.
        assertEquals("ТОО Ромашка|2|123456789012|Москва|Россия", saved.getString("name") + "|" + saved.getString("type")
                + "|" + saved.getString("bin") + "|" + saved.getString("city_name") + "|" + saved.getString("country_name"));
        // The controller's current user is the new account, so registering also logs in.
        assertEquals(saved.getInt("id"), UserController.getInstance().getUser().getId());
        // Splitting on item_id gives one more piece than there are items, so a length of 6 means
        // five subscription rows; the wait allows them to arrive after the main screen opens.
        waitUntil(() -> api("action=33&user_id=" + saved.getInt("id")).split("item_id").length == 6); // 10 and its 4 children
        notInAnyUrl(sent, "secret1");
    }

    @Test
    public void registeredEmailIsRefusedWithTheServersAnswer() throws Exception {
        register("Асель", "asel@mail.example", "secret1");
        // The phone-state permission is granted up front, so the click submits at once instead of
        // asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        UserRegistrateActivity reg = Robolectric.buildActivity(UserRegistrateActivity.class).setup().get();
        fill(reg, "Другая Асель", "", "asel@mail.example", "secret2", "+77000000001");
        reg.findViewById(R.id.nextButton).performClick();
        waitUntil(() -> "Такой email уже зарегистрирован".equals(ShadowToast.getTextOfLatestToast()));
        // No screen starts: the user stays on registration.
        assertNull(nextStarted(reg));
        // The refused attempt created no account with secret2.
        assertTrue(api("action=14&email=asel@mail.example&password=secret2").contains("User not found"));
    }

    @Test
    public void registrationRulesRefuseAndSendNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        UserRegistrateActivity reg = Robolectric.buildActivity(UserRegistrateActivity.class).setup().get();
        // Each row breaks one rule; its field column names the EditText that must show the
        // message.
        String[][] cases = { // name, bin (company when not null), email, password, phone, field, message
                {"", null, "a@mail.example", "secret1", "+77000000000", "name", "Поля слишком короткое"},
                {"ТОО", "12345", "a@mail.example", "secret1", "+77000000000", "bin", "Номер документа не правильно"},
                {"Ann", null, "", "secret1", "+77000000000", "email", "Неправильный E-mail"},
                {"Ann", null, "a@mail", "secret1", "+77000000000", "email", "Неправильный email"},
                {"Ann", null, "a@mail.example", "", "+77000000000", "password", "Неправильный пароль"},
                {"Ann", null, "a@mail.example", "короткий", "+77000000000", "password",
                        "Только латинский заглавный и строчные символы, цифры до 32 длины и минимум 8"},
                {"Ann", null, "a@mail.example", "secret1", "+770", "phone", "Неправильно набран номер"}};
        for (String[] c : cases) {
            // A null bin picks state_fiz_licto and fills the bin with an empty string; any other
            // value picks state_ur_licto and fills that bin.
            reg.findViewById(c[1] == null ? R.id.state_fiz_licto : R.id.state_ur_licto).performClick();
            fill(reg, c[0], c[1] == null ? "" : c[1], c[2], c[3], c[4]);
            // The screen is reused across rows, but fill overwrites all five fields each time, so
            // one row's input cannot leak into the next.
            sendsNothing(reg.findViewById(R.id.nextButton));
            // Any field name other than name, bin, email or password falls through to the mobile
            // phone field.
            EditText field = text(reg, c[5].equals("name") ? R.id.registrate_autocomplete_name
                    : c[5].equals("bin") ? R.id.registrate_autocomplete_bin
                    : c[5].equals("email") ? R.id.registrate_autocomplete_email
                    : c[5].equals("password") ? R.id.registrate_autocomplete_password : R.id.registrate_autocomplete_mobile_phone);
            // String.valueOf turns a missing error into the text null, so the assertion fails with
            // a message instead of throwing.
            assertEquals(c[6], String.valueOf(field.getError()));
        }
    }

    @Test
    public void logInAfterAWrongPasswordOpensTheHomeScreen() throws Exception {
        register("Асель", "asel@mail.example", "secret1");
        Auth2Activity auth = Robolectric.buildActivity(Auth2Activity.class).setup().get();
        UserAuthorizationActivity login = start(auth, "Войти", UserAuthorizationActivity.class);
        List<Request<?>> sent = finishedRequests();
        // A wrong but well-formed password passes the form's checks and is refused by the server.
        logInWith(login, "asel@mail.example", "wrong12");
        waitUntil(() -> "Email или пароль неправильный".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the password field is emptied and no screen starts.
        assertEquals("", text(login, R.id.authorization_autocomplete_password).getText().toString());
        assertNull(nextStarted(login));

        logInWith(login, "asel@mail.example", "secret1");
        waitUntil(() -> started(login) == MainActivity.class);
        User user = UserController.getInstance().getUser();
        // The user stored after login carries the registered name and the expected city and
        // country.
        assertEquals("Асель|Алматы|Казахстан", user.getName() + "|" + user.getCity_name() + "|" + user.getCountry_name());
        notInAnyUrl(sent, "secret1");
    }

    @Test
    public void logInRulesRefuseAndSendNothing() {
        UserAuthorizationActivity login = Robolectric.buildActivity(UserAuthorizationActivity.class).setup().get();
        String[][] cases = { // email, password, field in error, message
                {"", "secret1", "email", "Поля пустое"},
                {"asel@mail", "secret1", "email", "Неправильный email"},
                {"asel@mail.example", "", "password", "Поля пустое"},
                {"asel@mail.example", "12345", "password", "Только латинский заглавный и строчные символы, цифры до 32 длины и минимум 8"}};
        for (String[] c : cases) {
            text(login, R.id.authorization_autocomplete_email).setText(c[0]);
            text(login, R.id.authorization_autocomplete_password).setText(c[1]);
            // The Войти button is found by exact label, and each invalid pair must queue no
            // request.
            sendsNothing(find(login.getWindow().getDecorView(), "Войти"));
            EditText field = text(login, c[2].equals("email") ? R.id.authorization_autocomplete_email : R.id.authorization_autocomplete_password);
            assertEquals(c[3], String.valueOf(field.getError()));
        }
        // start asserts the started class, so this checks that the login screen's Регистрация
        // label leads to registration.
        start(login, "Регистрация", UserRegistrateActivity.class); // the other way into registration
    }

    @Test
    public void cabinetEditsNameEmailLocationAndTopics() throws Exception {
        User user = logIn("Ерлан", "erlan@mail.example");
        UserEditChangeProfileActivity edit = editFromCabinet();
        pickTopics(edit, "Транспорт и перевозки");
        pickLocation(edit, "Казахстан", "Акмолинская область", "Астана");
        text(edit, R.id.registrate_autocomplete_name).setText("Ерлан Б.");
        text(edit, R.id.registrate_autocomplete_email).setText("erlan.b@mail.example");
        text(edit, R.id.registrate_autocomplete_mobile_phone).setText("+77011234567");
        edit.findViewById(R.id.nextButton).performClick();
        // The edit screen finishes once the save is answered; waiting on isFinishing covers that
        // round trip.
        waitUntil(edit::isFinishing);
        cabinet.restart().resume(); // the cabinet comes back to the front with the saved user
        assertEquals("Казахстан, Астана|+77011234567", ((TextView) cabinet.get().findViewById(R.id.profile_country_city)).getText()
                + "|" + ((TextView) cabinet.get().findViewById(R.id.profile_telephone)).getText());

        // Action 8 answers with a nested array, and the user object is read at index 1 of its
        // first inner array.
        JSONObject saved = new JSONArray(api("action=8&user_id=" + user.getId())).getJSONArray(0).getJSONObject(1);
        assertEquals("Ерлан Б.|erlan.b@mail.example|Астана|+77011234567", saved.getString("name") + "|" + saved.getString("email")
                + "|" + saved.getString("city_name") + "|" + saved.getString("phone"));
        waitUntil(() -> api("action=33&user_id=" + user.getId()).split("item_id").length == 6); // 20 and its 4 children
    }

    @Test
    public void deletingTheAccountRemovesItAndOpensTheOnboarding() throws Exception {
        User user = logIn("Ерлан", "erlan@mail.example");
        UserEditChangeProfileActivity edit = editFromCabinet();
        answerDelete(edit, R.id.dialog_info_btn_cancel); // "Нет" keeps everything
        // After the cancel button no screen starts and the same user is still current.
        assertNull(nextStarted(edit));
        assertEquals(user.getId(), UserController.getInstance().getUser().getId());

        answerDelete(edit, R.id.dialog_info_btn_accept);
        // The accept button opens the onboarding at once and clears the current user; the removal
        // on the server is waited for separately.
        assertEquals(Auth2Activity.class, started(edit));
        assertNull(UserController.getInstance().getUser());
        // Action 8 returning [] means the server no longer holds this user.
        waitUntil(() -> api("action=8&user_id=" + user.getId()).equals("[]"));
        assertTrue(api("action=14&email=erlan@mail.example&password=secret1").contains("User not found"));
    }

    @Test
    public void withoutTheServerTheRegionListWaitsForATapOnTheBanner() throws Exception {
        // The server is stopped before the screen opens, so the first load of regions fails.
        server.stop();
        CountryCitySelectActivity regions = Robolectric.buildActivity(CountryCitySelectActivity.class, new Intent()
                .putExtra("MODE", CountryCitySelectActivity.MODE_REGION).putExtra("COUNTRY_ID", 81)).setup().get();
        View banner = regions.findViewById(R.id.frame_info_no_internet_connection);
        ListView list = regions.findViewById(R.id.country_city_select_lv);
        // The banner becomes visible only after that load has failed.
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        // The server comes back on port 8089, but after settling, the list still has no adapter:
        // nothing reloads by itself.
        server = StubServer.start(8089);
        AllCommentsTest.settle();
        assertNull(list.getAdapter());
        // Tapping the banner retries the load; once regions arrive, the banner is hidden.
        banner.performClick();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, banner.getVisibility());
    }

    // ---- helpers

    private ActivityController<UserCabinetActivity> cabinet;

    /** The cabinet's edit button; the cabinet then goes to the background, as it does on a device. */
    private UserEditChangeProfileActivity editFromCabinet() {
        // The controller is kept in the cabinet field so a test can later restart and resume the
        // same instance.
        cabinet = Robolectric.buildActivity(UserCabinetActivity.class).setup();
        find(cabinet.get().getWindow().getDecorView(), "Редактировать профиль").performClick();
        Intent next = nextStarted(cabinet.get());
        // pause and stop leave the cabinet in the stopped state that restart() expects.
        cabinet.pause().stop();
        return Robolectric.buildActivity(UserEditChangeProfileActivity.class, next).setup().get();
    }

    private static void logInWith(Activity login, String email, String password) {
        text(login, R.id.authorization_autocomplete_email).setText(email);
        text(login, R.id.authorization_autocomplete_password).setText(password);
        // Callers wait for the toast or the started screen themselves.
        find(login.getWindow().getDecorView(), "Войти").performClick();
    }

    private static void answerDelete(AppCompatActivity edit, int button) {
        find(edit.getWindow().getDecorView(), "Удалить аккаунт").performClick();
        // Idling commits the confirmation fragment so that findFragmentByTag finds it.
        ShadowLooper.idleMainLooper();
        ((ConfirmDialog) edit.getSupportFragmentManager().findFragmentByTag("DIALOG_DELETE_ACCOUNT")).getView().findViewById(button).performClick();
        // A second idle lets the button's work, such as starting the onboarding, run before the
        // caller checks it.
        ShadowLooper.idleMainLooper();
    }

    private static void fill(Activity a, String name, String bin, String email, String password, String phone) {
        // A blank string still overwrites an earlier value, which the rules test relies on between
        // rows.
        text(a, R.id.registrate_autocomplete_name).setText(name);
        text(a, R.id.registrate_autocomplete_bin).setText(bin);
        text(a, R.id.registrate_autocomplete_email).setText(email);
        text(a, R.id.registrate_autocomplete_password).setText(password);
        text(a, R.id.registrate_autocomplete_mobile_phone).setText(phone);
    }

    private static EditText text(Activity a, int id) {
        return a.findViewById(id);
    }

    /** Clicks the view and checks that the click queued no request (Volley numbers each one it queues). */
    private static void sendsNothing(View view) {
        // getSequenceNumber increments as it returns, so with no request in between the second
        // call is exactly one higher. For example, if before is 7 the second read gives 8, while a
        // queued request would take 8 and push the second read to 9.
        int before = MyApp.getRequestQueue().getSequenceNumber();
        view.performClick();
        assertEquals(before + 1, MyApp.getRequestQueue().getSequenceNumber());
    }

    /** The first view under root showing the text. */
    private static View find(View root, String label) {
        // The match is exact after trimming, unlike the substring match of findViewsWithText. The
        // walk is depth-first in child order and returns null when nothing matches, so a missing
        // label ends in a NullPointerException at the caller's click.
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), label);
                if (v != null) return v;
            }
        return null;
    }

    /** The class of the screen a started last; null for none or for the system's permission request. */
    private static Class<?> started(Activity a) throws Exception {
        Intent next = nextStarted(a);
        // Class.forName turns the component name into a class, so callers can compare the result
        // with ==.
        return next == null || next.getComponent() == null ? null : Class.forName(next.getComponent().getClassName());
    }

    /** Taps the button with the label and builds the activity it starts. */
    private static <T extends Activity> T start(Activity from, String label, Class<T> cls) {
        find(from.getWindow().getDecorView(), label).performClick();
        Intent next = nextStarted(from);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Builds the activity of class cls that from started for a result; its request code goes into requestCode. */
    private static <T extends Activity> T opened(Activity from, Class<T> cls, int[] requestCode) throws Exception {
        // A one-slot array carries the polled value out of the lambda. Each poll consumes one
        // started-for-result entry, so entries for other classes are dropped until the wanted one
        // appears.
        ShadowActivity.IntentForResult[] next = {null};
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null
                && cls.getName().equals(next[0].intent.getComponent().getClassName()));
        // The request code goes into requestCode[0] for the caller to pass to back later.
        requestCode[0] = next[0].requestCode;
        return Robolectric.buildActivity(cls, next[0].intent).setup().get();
    }

    /** Hands the child's result back to the parent that started it. */
    private static void back(Activity parent, int requestCode, Activity child) {
        // The parent receives the child's result code and intent as if the child had finished.
        shadowOf(parent).callOnActivityResult(requestCode, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Country, region and city through CountryCitySelectActivity (actions 2, 41, 3). */
    private static void pickLocation(Activity host, String... titles) throws Exception {
        host.findViewById(R.id.registrate_spinner_select_location).performClick();
        // levels[0] is the host, and levels 1 to 3 are the country, region and city screens, each
        // opened for a result by the level before it; codes[i][0] keeps the request code that
        // level i was started with.
        Activity[] levels = new Activity[4];
        int[][] codes = new int[4][1];
        levels[0] = host;
        for (int i = 1; i <= 3; i++) {
            levels[i] = opened(levels[i - 1], CountryCitySelectActivity.class, codes[i]);
            ListView list = levels[i].findViewById(R.id.country_city_select_lv);
            String title = titles[i - 1];
            // The titles come from the server, so the wait holds until the adapter exists and
            // lists the wanted title.
            waitUntil(() -> list.getAdapter() != null && position(list, title) >= 0);
            // Clicking the item picks its title; at the first two levels this is expected to start
            // the next screen, which opened then catches.
            list.performItemClick(null, position(list, title), 0);
        }
        // Results travel back deepest first, city to region, region to country, then country to
        // host, so each level has its child's choice before its own result is delivered.
        for (int i = 3; i >= 1; i--) back(levels[i - 1], codes[i][0], levels[i]);
    }

    private static int position(ListView list, String title) {
        // Items are compared with the title using equals; -1 means the title is not listed yet.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    /** Ticks the top-level categories in PushNotificationTopicsSelectActivity (action 6), then "Готово". */
    private static void pickTopics(Activity host, String... titles) throws Exception {
        find(host.getWindow().getDecorView(), "Темы уведомлений").performClick();
        int[] code = {0};
        // code[0] receives the request code used for the topics screen, which back needs
        // afterwards.
        Activity topics = opened(host, PushNotificationTopicsSelectActivity.class, code);
        RecyclerView list = topics.findViewById(R.id.select_category_recyclerview_tx);
        waitUntil(() -> list.getAdapter() != null);
        list.measure(0, 0);
        // A RecyclerView binds rows only inside its laid-out bounds; a height of 4000 is tall
        // enough for the category rows to exist for find.
        list.layout(0, 0, 480, 4000);
        // Each title is ticked by clicking its text, then Готово sets the result that back
        // delivers to the host.
        for (String title : titles) find(list, title).performClick();
        find(topics.getWindow().getDecorView(), "Готово").performClick();
        back(host, code[0], topics);
    }
}
