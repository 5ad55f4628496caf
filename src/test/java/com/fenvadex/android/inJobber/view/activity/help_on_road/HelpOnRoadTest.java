/*
 * Exercises the help-on-road feature under Robolectric against the test server of ServerTestBase.
 * It covers the map screen with its markers, balloons and sliding add form, the detail screen of
 * one item, and the side dialog form. Items are seeded at fixed points with postItem, openMap
 * reaches the map screen from the home screen's drawer and a list dialog, and fix feeds location
 * fixes straight to the map's my-location overlay. Map checks tap points with singleTap and read
 * the shown balloon; the map asks for items at most once in five seconds, so tests sleep before
 * forcing a reload. Panel checks draw the window repeatedly through settled so the slide finishes
 * before its state is read.
 */
package com.fenvadex.android.inJobber.view.activity.help_on_road;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;
import com.fenvadex.android.inJobber.view.activity.MainActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserComplainActivity;
import com.fenvadex.android.inJobber.view.dialogs.YandexMenuSideDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpOnRoadTest extends ServerTestBase {

    /**
     * ALMATY and HERE lie close together, 0.05 degrees of latitude and 0.08 of longitude apart,
     * while ASTANA is far from both. The tests rely on items near one centre not showing around
     * the other.
     */
    private static final GeoPoint ALMATY = new GeoPoint(43.25, 76.87);
    private static final GeoPoint ASTANA = new GeoPoint(51.16, 71.47);
    private static final GeoPoint HERE = new GeoPoint(43.3, 76.95);

    @Test
    public void mapShowsTheItemsAroundItsCentreAndABalloonCountsAViewAndLeadsOn() throws Exception {
        logIn("Асель", "asel@mail.example");
        int author = register("Бек", "bek@mail.example", "secret1");
        // Only the item at ALMATY is expected on the first load; the one at ASTANA appears only
        // after the map moves there.
        int near = postItem(author, "Нужен трос", "Сел аккумулятор", ALMATY, 500);
        postItem(author, "Бензин", "Кончился", ASTANA, 700);

        HelpOnRoadActivity activity = openMap();
        MapView map = activity.findViewById(R.id.map);
        // singleTap returns true once a marker sits at the point, so this waits for the first load
        // of items.
        waitUntil(() -> map.singleTap(ALMATY));
        // laid out at the width its layout (yandex_item_1) gives it, though inflated with no parent
        assertEquals(Math.round(240 * activity.getResources().getDisplayMetrics().density),
                map.getShownBalloon().getView().getLayoutParams().width);
        assertEquals("Нужен трос", balloonText(map, R.id.obv_ballon_text_1));
        assertEquals("Сел аккумулятор", balloonText(map, R.id.obv_ballon_text_2));
        // The balloon shows the price as Цена: 500 тг.
        assertEquals("Цена: 500 тг", balloonText(map, R.id.yandex_help_on_road_price));
        // Showing the balloon counts a view. The text becomes " 1", with its leading space, and
        // the server's item then reports 1 view.
        waitUntil(() -> balloonText(map, R.id.detail_service_show_views).equals(" 1"));
        assertEquals(1, new JSONObject(api("action=44&id=" + near)).getInt("views"));

        map.getShownBalloon().getView().findViewById(R.id.obv_ballon_text_3).performClick();
        Intent detail = nextStarted(activity);
        assertEquals(DetailHelpOnRoadServiceActivity.class.getName(), detail.getComponent().getClassName());
        // The balloon's third text line opens the detail screen with the item's id.
        assertEquals(near, detail.getIntExtra("MODEL_ID", 0));
        map.getShownBalloon().getView().findViewById(R.id.detail_service_show_all_commments).performClick();
        Intent comments = nextStarted(activity);
        assertEquals(AllCommentsActivity.class.getName(), comments.getComponent().getClassName());
        // From a balloon, the comments screen gets MODE 1 and the item's id.
        assertEquals(1, comments.getIntExtra("MODE", 0));
        assertEquals(near, comments.getIntExtra("MODEL_ID", 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The click is repeated until a call intent appears, since the phone number may arrive
        // after the balloon. The intent data keeps the space after tel:.
        waitUntil(() -> {
            map.getShownBalloon().getView().findViewById(R.id.btn_call).performClick();
            Intent call = nextStarted(activity);
            return call != null && Intent.ACTION_CALL.equals(call.getAction()) && "tel: +77000000000".equals(call.getDataString());
        });
        // The far item is not on the map around the first centre.
        assertFalse(map.singleTap(ASTANA));

        Thread.sleep(5000); // the map asks for items at most once in 5 seconds
        // Moving the centre to ASTANA loads the items around it, after which the ALMATY item is
        // gone.
        map.getMapController().setPositionAnimationTo(ASTANA);
        waitUntil(() -> map.singleTap(ASTANA));
        assertEquals("Бензин", balloonText(map, R.id.obv_ballon_text_1));
        assertFalse(map.singleTap(ALMATY));
    }

    @Test
    public void newUserPostsAnItemWhereTheyAreAndFindsItsMarkerThere() throws Exception {
        logIn("Асель", "asel@mail.example");
        HelpOnRoadActivity activity = openMap();
        MapView map = activity.findViewById(R.id.map);
        ArrayList<View> found = new ArrayList<>();
        // The my-location button is looked up by its content description rather than by an id.
        activity.getWindow().getDecorView().findViewsWithText(found, "Моё местоположение", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View myLocation = found.get(0);
        myLocation.performClick();
        // Without a fix, the button only shows a toast.
        assertEquals("Мы пытаемся найти вас", ShadowToast.getTextOfLatestToast());

        // After a fix, moving away and pressing the button again recentres the map on the fix.
        fix(map, HERE);
        map.getMapController().setPositionAnimationTo(ASTANA);
        myLocation.performClick();
        assertEquals(HERE.getLat(), map.getMapController().getMapCenter().getLat(), 1e-9);

        // With a fix the fab opens the add panel; without one, as the next test shows, it only
        // shows a toast.
        activity.findViewById(R.id.yandex_help_on_road_fab).performClick();
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        assertEquals(PanelState.EXPANDED, settled(panel));
        EditText title = activity.findViewById(R.id.add_adverts_autocomplete_title);
        // The &, % and + in these texts check that they reach the server unchanged through the
        // request encoding.
        title.setText("Нужен трос & буксир");
        ((EditText) activity.findViewById(R.id.add_adverts_autocomplete_textarea_description)).setText("Стою у моста, 100% +");
        ((EditText) activity.findViewById(R.id.add_adverts_autocomplete_textarea_price)).setText("1500");
        activity.findViewById(R.id.accept).performClick();
        // Item 1 is the first item on a fresh server; the query below reads it.
        waitUntil(() -> "Обьявление успешно добавлена: [1]".equals(ShadowToast.getTextOfLatestToast()));
        // A successful post clears the form and collapses the panel.
        assertEquals("", title.getText().toString());
        assertEquals(PanelState.COLLAPSED, settled(panel));
        JSONObject item = new JSONObject(api("action=44&id=1"));
        assertEquals("Нужен трос & буксир", item.getString("title"));
        assertEquals("Стою у моста, 100% +", item.getString("description"));
        assertEquals(1500, item.getInt("price"));
        // The item is placed at the fix, which is checked here by its longitude.
        assertEquals(HERE.getLon(), item.getDouble("lng"), 1e-9);

        Thread.sleep(5000); // the map asks for items at most once in 5 seconds
        activity.findViewById(R.id.yandex_help_on_road_fab).performClick();
        waitUntil(() -> map.singleTap(HERE));
        assertEquals("Нужен трос & буксир", balloonText(map, R.id.obv_ballon_text_1));
        map.getShownBalloon().getView().findViewById(R.id.obv_ballon_text_1).performClick();
        // Tapping the new marker's title opens its detail screen with id 1.
        assertEquals(1, nextStarted(activity).getIntExtra("MODEL_ID", 0));
    }

    @Test
    public void formRefusesWithoutAFixAnEmptyFieldOrAZeroPriceAndKeepsWhatWasTyped() throws Exception {
        logIn("Асель", "asel@mail.example");
        HelpOnRoadActivity activity = openMap();
        MapView map = activity.findViewById(R.id.map);
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        EditText title = activity.findViewById(R.id.add_adverts_autocomplete_title);
        EditText text = activity.findViewById(R.id.add_adverts_autocomplete_textarea_description);
        EditText price = activity.findViewById(R.id.add_adverts_autocomplete_textarea_price);
        View accept = activity.findViewById(R.id.accept);

        activity.findViewById(R.id.yandex_help_on_road_fab).performClick();
        // This toast's wording differs from the my-location toast in the test above.
        assertEquals("Мы пытаемся вас найти", ShadowToast.getTextOfLatestToast());
        title.setText("Трос");
        accept.performClick();
        // Accept is refused while there is no fix, even with a title typed.
        assertEquals("Пожалуйста, включите GPS ", ShadowToast.getTextOfLatestToast());

        fix(map, HERE);
        activity.findViewById(R.id.yandex_help_on_road_fab).performClick();
        assertEquals(PanelState.EXPANDED, settled(panel));
        title.setText("");
        text.setText("Сел аккумулятор");
        price.setText("1500");
        accept.performClick();
        // String.valueOf turns a null error into the text null, so the comparison still fails
        // cleanly when no error is set.
        assertEquals("Поля пустое", String.valueOf(title.getError()));
        title.setText("Трос");
        text.setText("");
        accept.performClick();
        // Filling in the title clears its error, and the empty-field error moves to the text
        // field.
        assertEquals(null, title.getError());
        assertEquals("Поля пустое", String.valueOf(text.getError()));
        text.setText("Сел аккумулятор");
        price.setText("12345678901234567890"); // more digits than a price holds: it stays as it was
        // The field shows the price with a тг suffix appended.
        assertEquals("1500 тг", price.getText().toString());
        price.setText("0");
        accept.performClick();
        // A zero price is refused; the typed title and text are kept and the panel stays open.
        assertEquals("Цена не должно быть ровно к 0", String.valueOf(price.getError()));
        assertEquals("Трос", title.getText().toString());
        assertEquals("Сел аккумулятор", text.getText().toString());
        assertEquals(PanelState.EXPANDED, settled(panel));

        activity.findViewById(R.id.cancel).performClick();
        // Cancel clears the title, resets the price to 0 тг and collapses the panel.
        assertEquals("", title.getText().toString());
        assertEquals("0 тг", price.getText().toString());
        assertEquals(PanelState.COLLAPSED, settled(panel));
        // Nothing reached the server: the query around HERE returns [].
        assertEquals("[]", api("action=45&lat=43.3&lng=76.95"));
    }

    @Test
    public void detailShowsTheItemAndCallsComplainsAndOpensComments() throws Exception {
        logIn("Асель", "asel@mail.example");
        int author = register("Бек", "bek@mail.example", "secret1");
        // The detail screen does not show the HTML tags in this text, as the content check below
        // shows.
        int id = postItem(author, "Нужен трос", "Сел <b>аккумулятор</b>", ALMATY, 500);
        // This adds the one comment that the detail screen passes on to the comments screen below.
        api("action=46&id=" + id + "&user_id=" + author + "&text=" + URLEncoder.encode("Еду", "utf-8"));
        HelpOnRoadActivity map = openMap();
        MapView mapView = map.findViewById(R.id.map);
        waitUntil(() -> mapView.singleTap(ALMATY));
        mapView.getShownBalloon().getView().findViewById(R.id.obv_ballon_text_1).performClick();

        DetailHelpOnRoadServiceActivity detail = Robolectric.buildActivity(DetailHelpOnRoadServiceActivity.class, nextStarted(map)).setup().get();
        waitUntil(() -> "Нужен трос".equals(text(detail, R.id.detail_service_tx_title)));
        assertEquals("Сел аккумулятор", text(detail, R.id.detail_service_tx_content));
        assertEquals("500 тг", text(detail, R.id.detail_service_tx_money));
        String views = text(detail, R.id.detail_service_show_views);
        assertTrue(views, views.equals("1") || views.equals("2")); // the balloon's view, and this one if counted first
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayout3).getVisibility());

        detail.findViewById(R.id.detail_service_request_).performClick();
        // The call button asks for CALL_PHONE. The request's intent is taken off the started list
        // next, so the check after a refusal sees nothing else.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        nextStarted(detail); // the permission request
        detail.onRequestPermissionsResult(0, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a refusal, no call intent is started.
        assertEquals(null, nextStarted(detail)); // a refusal is not asked again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the result is replayed until the phone number has loaded
        // and a call intent appears.
        waitUntil(() -> {
            detail.onRequestPermissionsResult(0, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
            Intent call = nextStarted(detail);
            return call != null && "tel: +77000000000".equals(call.getDataString());
        });

        // The complaint menu item first asks for confirmation. Its positive button starts the
        // complaint screen with the item's author.
        shadowOf(detail).clickMenuItem(R.id.action_complain);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent complain = nextStarted(detail);
        assertEquals(UserComplainActivity.class.getName(), complain.getComponent().getClassName());
        assertEquals("Бек", ((User) complain.getParcelableExtra("PROFILE_USER_MODEL")).getName());

        ArrayList<View> found = new ArrayList<>();
        detail.getWindow().getDecorView().findViewsWithText(found, "Комментарии", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] comments = new Intent[1];
        waitUntil(() -> (comments[0] = nextStarted(detail)) != null);
        assertEquals(AllCommentsActivity.class.getName(), comments[0].getComponent().getClassName());
        assertEquals(id, comments[0].getIntExtra("MODEL_ID", 0));
        // The one seeded comment travels in MODELS.
        assertEquals(1, comments[0].getParcelableArrayListExtra("MODELS").size());
    }

    @Test
    public void detailOpenedWithItsItemLoadsNothingAndEachDetailKeepsItsOwnItem() throws Exception {
        logIn("Асель", "asel@mail.example");
        int bek = register("Бек", "bek@mail.example", "secret1");
        int first = postItem(bek, "Нужен трос", "Сел аккумулятор", ALMATY, 500);
        int second = postItem(register("Дана", "dana@mail.example", "secret1"), "Бензин", "Кончился", ASTANA, 700);
        // The first screen gets only an id, so it loads the item from the server.
        DetailHelpOnRoadServiceActivity one = Robolectric.buildActivity(DetailHelpOnRoadServiceActivity.class,
                new Intent().putExtra("MODEL_ID", first)).setup().get();
        waitUntil(() -> "Нужен трос".equals(text(one, R.id.detail_service_tx_title)));

        // The second screen gets a full item built from the server's JSON. One idle pass shows its
        // title and no PROGRESSBAR fragment appears, so nothing is loaded.
        Adverts item = new Adverts(new JSONObject(api("action=44&id=" + second)));
        DetailHelpOnRoadServiceActivity two = Robolectric.buildActivity(DetailHelpOnRoadServiceActivity.class,
                new Intent().putExtra("MODEL", item)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Бензин", text(two, R.id.detail_service_tx_title));
        assertEquals(null, two.getSupportFragmentManager().findFragmentByTag("PROGRESSBAR"));
        ArrayList<View> found = new ArrayList<>();
        two.getWindow().getDecorView().findViewsWithText(found, "Комментарии", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent[] comments = new Intent[1];
        waitUntil(() -> (comments[0] = nextStarted(two)) != null);
        assertEquals(second, comments[0].getIntExtra("MODEL_ID", 0));

        // The first screen still opens its own author after the second was built, so the two
        // screens do not share one item.
        one.findViewById(R.id.detail_service_img_profile).performClick();
        assertEquals(bek, nextStarted(one).getIntExtra("USER_ID", 0));
    }

    @Test
    public void sideDialogPostsAnItemWithItsTextAndPrice() throws Exception {
        logIn("Асель", "asel@mail.example");
        HelpOnRoadActivity activity = openMap();
        YandexMenuSideDialog dialog = YandexMenuSideDialog.getInstance();
        // The dialog is shown on the map screen's fragment manager; idling the main looper lets it
        // create its view.
        dialog.show(activity.getSupportFragmentManager(), "YANDEX");
        ShadowLooper.idleMainLooper();
        View form = dialog.getView();
        ((EditText) form.findViewById(R.id.add_adverts_autocomplete_title)).setText("Нужен трос & буксир");
        ((EditText) form.findViewById(R.id.add_adverts_autocomplete_textarea_description)).setText("Стою у моста, 100% +");
        EditText price = form.findViewById(R.id.add_adverts_autocomplete_textarea_price);
        price.setText("1500");
        price.setText("12345678901234567890"); // more digits than a price holds: it stays as it was
        assertEquals("1500 тг", price.getText().toString());
        form.findViewById(R.id.accept).performClick();
        // The toast here reads Объявление, unlike the map panel's Обьявление with the id in
        // brackets.
        waitUntil(() -> "Объявление успешно добавлена".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject item = new JSONObject(api("action=44&id=1"));
        assertEquals("Нужен трос & буксир", item.getString("title"));
        assertEquals("Стою у моста, 100% +", item.getString("description"));
        assertEquals(1500, item.getInt("price"));
    }

    /** The panel's state once its slide is over: it moves as the window is drawn. */
    private static PanelState settled(SlidingUpPanelLayout panel) {
        // The 480 x 800 bitmap is only a drawing target. Five rounds of drawing and 200 ms of
        // main-looper time, one second in all, give the slide time to finish.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 5; i++) {
            panel.getRootView().draw(new Canvas(bitmap));
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        return panel.getPanelState();
    }

    /** The map screen as the home screen opens it (the drawer's add row, then "help on road"), location allowed. */
    private static HelpOnRoadActivity openMap() {
        // Location permission is granted before the home screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.main_nav_list)).performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // The drawer row at position 2 opens a list dialog whose row at position 3 starts the map
        // screen, which this check confirms.
        Intent next = nextStarted(main);
        assertEquals(HelpOnRoadActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HelpOnRoadActivity.class, next).setup().get();
    }

    /** Posts a map item as the app does (action 42, title and text URL-encoded): its id. */
    private static int postItem(int userId, String title, String text, GeoPoint at, long price) throws Exception {
        // Every non-digit in the reply is dropped before parsing, so a reply such as [5] gives 5.
        // Coordinates go in as Java prints doubles, for example 43.25.
        return Integer.parseInt(api("action=42&user_id=" + userId + "&title=" + URLEncoder.encode(title, "utf-8") + "&text=" + URLEncoder.encode(text, "utf-8")
                + "&lat=" + at.getLat() + "&lng=" + at.getLon() + "&price=" + price).replaceAll("\\D", ""));
    }

    private static void fix(MapView map, GeoPoint at) {
        // The location is handed straight to the overlay's onLocationChanged, as a gps fix would
        // be, with no location service involved.
        Location location = new Location("gps");
        location.setLatitude(at.getLat());
        location.setLongitude(at.getLon());
        map.getMapController().getOverlayManager().getMyLocation().onLocationChanged(location);
    }

    private static String balloonText(MapView map, int id) {
        // A balloon must already be shown, so callers tap a marker before reading it.
        return ((TextView) map.getShownBalloon().getView().findViewById(id)).getText().toString();
    }

    private static String text(DetailHelpOnRoadServiceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
