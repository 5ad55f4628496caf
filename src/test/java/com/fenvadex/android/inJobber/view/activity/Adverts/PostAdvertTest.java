/*
 * Tests the add-advert and add-barter screens opened from the home screen's drawer, the photo grid
 * with its picker and camera, category choice, form checks, and the two map pickers. The helpers
 * take each step as a user would: openAddScreen picks the drawer's add row and a dialog choice,
 * and fill sets the three text fields. pickCategory, pickPhotos, takePhoto and pickPlace each
 * start a screen, drive it, and hand its result back to the add screen through receiveResult.
 * After sending, tests read what the server stored through api() and open the feed and detail
 * screens to see it shown.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.adapter.ImageDownloadGridview2Adapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.GeoCodeOverlay;
import com.fenvadex.android.inJobber.view.activity.CongratulateActivity;
import com.fenvadex.android.inJobber.view.activity.MainActivity;
import com.fenvadex.android.inJobber.view.activity.SelectCategoryActivity2;
import com.fenvadex.android.inJobber.view.activity.YandexMapsActivity;

import net.yazeed44.imagepicker.util.PickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Locale;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posting an advert or a barter from the home screen's add row, with photos and a place picked on
 * the map; the place shown from the advert's detail.
 */
public class PostAdvertTest extends ServerTestBase {

    @Test
    public void advertWithPhotosIsListedAndItsDetailShowsThem() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        // Choice 0 opens the advert form; choice 1 opens the barter form.
        Activity add = openAddScreen(0);
        fill(add, "Покраска стен", "Покрашу стены в квартире", "5000");
        pickCategory(add);
        GridView grid = add.findViewById(R.id.add_adverts_gridview);
        ImageDownloadGridview2Adapter photos = (ImageDownloadGridview2Adapter) grid.getAdapter();
        pickPhotos(add, grid, 0, 2);
        // getUpload_photo() holds the URLs of photos uploaded to the server, so its size is
        // awaited rather than read at once.
        waitUntil(() -> photos.getUpload_photo().size() == 2);
        // the first photo is replaced: its slot's dialog deletes it, the freed slot takes another
        grid.performItemClick(null, 0, 0);
        // The slot's dialog fragment is added through a pending transaction, and executing it lets
        // findFragmentByTag("TAG") return it.
        add.getFragmentManager().executePendingTransactions();
        ((DialogFragment) add.getFragmentManager().findFragmentByTag("TAG")).getDialog()
                .findViewById(R.id.dialog_profile_btn_delete).performClick();
        // Deleting removes the photo from the upload list at once.
        assertEquals(1, photos.getUpload_photo().size());
        // The freed slot 0 takes a new photo, the third file sent, and the stored first photo is
        // expected to end in /p3.jpg.
        pickPhotos(add, grid, 0, 1);
        waitUntil(() -> photos.getUpload_photo().size() == 2);

        add.findViewById(R.id.add_adverts_btn_sendServer).performClick();
        waitUntil(add::isFinishing);
        // Action 30 lists the user's adverts as arrays, and index 1 of the first one is the advert
        // object.
        JSONObject stored = new JSONArray(api("action=30&user_id=" + user.getId())).getJSONArray(0).getJSONObject(1);
        assertEquals("Покраска стен", stored.getString("title"));
        assertEquals(5000, stored.getInt("price"));
        // 80 is the category that pickCategory chooses.
        assertEquals(80, stored.getInt("page_id"));
        // Action 34 lists the advert's photos as arrays with the URL at index 1; two remain after
        // the replacement.
        JSONArray storedPhotos = new JSONArray(api("action=34&item_id=" + stored.getInt("id")));
        assertEquals(2, storedPhotos.length());
        String photo = storedPhotos.getJSONArray(0).getString(1);
        assertTrue(photo.endsWith("/p3.jpg"));
        // Reading one byte shows the file itself is served, not just recorded.
        try (InputStream in = new URL(photo).openStream()) {
            assertTrue(in.read() != -1);
        }

        // Sending started CongratulateActivity; its next-page action leads to MainActivity, whose
        // first feed row is the new advert.
        CongratulateActivity congratulate = Robolectric.buildActivity(CongratulateActivity.class, nextStarted(add)).setup().get();
        congratulate.openNextPage(null);
        View row = firstFeedRow(Robolectric.buildActivity(MainActivity.class, nextStarted(congratulate)).setup().get());
        assertEquals("Покраска стен", title(row));
        row.performClick();
        DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class, nextStarted((Activity) row.getContext())).setup().get();
        SliderLayout slider = detail.findViewById(R.id.detail_service_img_preview);
        waitUntil(() -> slider.getVisibility() == View.VISIBLE);
        // The detail screen's first slide is the stored first photo.
        assertEquals(photo, slider.getCurrentSlider().getUrl());
    }

    @Test
    public void barterIsStoredWithItsExchangeAndListed() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        Activity add = openAddScreen(1);
        // For a barter the third field holds the exchange text instead of a price.
        fill(add, "Велосипед", "Горный велосипед, почти новый", "Обмен на самокат");
        pickCategory(add);
        GridView grid = add.findViewById(R.id.add_adverts_gridview);
        pickPhotos(add, grid, 0, 1);
        waitUntil(() -> ((ImageDownloadGridview2Adapter) grid.getAdapter()).getUpload_photo().size() == 1);
        // Taps these coordinates on the Yandex map and gets back the address the map shows for
        // them.
        String address = pickPlace(add, 42.8746, 74.5698);
        add.findViewById(R.id.add_adverts_btn_sendServer).performClick();
        waitUntil(add::isFinishing);
        assertEquals(CongratulateActivity.class.getName(), nextStarted(add).getComponent().getClassName());

        JSONObject stored = new JSONArray(api("action=30&user_id=" + user.getId())).getJSONArray(0).getJSONObject(1);
        // The barter form stores type 2, the exchange under obmen, and the picked place under lat
        // and location.
        assertEquals(2, stored.getInt("type"));
        assertEquals("Обмен на самокат", stored.getString("obmen"));
        assertEquals(42.8746, stored.getDouble("lat"), 1e-4);
        assertEquals(address, stored.getString("location"));
        assertEquals(1, new JSONArray(api("action=34&item_id=" + stored.getInt("id"))).length());
        View row = firstFeedRow(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("Велосипед", title(row));
    }

    @Test
    public void placePickedOnTheMapIsStoredAndShownFromTheDetail() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        Activity add = openAddScreen(0);
        fill(add, "Уборка", "Генеральная уборка квартиры", "8000");
        pickCategory(add);
        String address = pickPlace(add, 43.2389, 76.8897);
        // The add screen shows the returned address in its location field.
        assertEquals(address, ((TextView) add.findViewById(R.id.activity_add_adverts_tx_location)).getText().toString());
        add.findViewById(R.id.add_adverts_btn_sendServer).performClick();
        waitUntil(add::isFinishing);

        JSONObject stored = new JSONArray(api("action=30&user_id=" + user.getId())).getJSONArray(0).getJSONObject(1);
        assertEquals(43.2389, stored.getDouble("lat"), 1e-4);
        assertEquals(76.8897, stored.getDouble("lng"), 1e-4);
        assertEquals(address, stored.getString("location"));

        View row = firstFeedRow(Robolectric.buildActivity(MainActivity.class).setup().get());
        row.performClick();
        DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class, nextStarted((Activity) row.getContext())).setup().get();
        TextView mapRow = detail.findViewById(R.id.detail_service_request_show_location);
        waitUntil(() -> address.equals(mapRow.getText().toString()));
        mapRow.performClick();
        // From the detail screen the map opens in show mode, with the address in text1 and no
        // confirm button.
        YandexMapsActivity map = Robolectric.buildActivity(YandexMapsActivity.class, nextStarted(detail)).setup().get();
        assertEquals(address, ((TextView) map.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.GONE, map.findViewById(R.id.button2).getVisibility());
        MapView mapView = map.findViewById(R.id.map);
        // geoCodeOverlay is private, so reflection reads the marker overlay, which must hold one
        // item at the stored coordinates.
        Field overlay = YandexMapsActivity.class.getDeclaredField("geoCodeOverlay");
        overlay.setAccessible(true);
        GeoCodeOverlay marker = (GeoCodeOverlay) overlay.get(map);
        assertEquals(1, marker.getOverlayItems().size());
        assertEquals(stored.getDouble("lat"), marker.getPoint().getLat(), 1e-9);
        assertEquals(stored.getDouble("lng"), marker.getPoint().getLon(), 1e-9);
        // show mode: a tap does not move the marker
        mapView.singleTap(new GeoPoint(44, 77));
        assertEquals(stored.getDouble("lat"), marker.getPoint().getLat(), 1e-9);
    }

    @Test
    public void pickModeTakesMyLocationOrAsksForAPoint() throws Exception {
        logIn("Асель", "asel@mail.example");
        YandexMapsActivity refused = Robolectric.buildActivity(YandexMapsActivity.class).setup().get();
        refused.findViewById(R.id.button2).performClick(); // location refused for good: the way to the settings
        assertEquals("Приложение необходимо доступ к вашим местаположение",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // With the permission granted but no fix and no tap, confirm asks for a point and sets no
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        YandexMapsActivity map = Robolectric.buildActivity(YandexMapsActivity.class).setup().get();
        map.findViewById(R.id.button2).performClick();
        assertEquals("Отметьте точку на карте или включите определение вашего месторасположение в настройках",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(map).getResultIntent());

        Location location = new Location("network");
        location.setLatitude(51.1605);
        location.setLongitude(71.4704);
        MapView mapView = map.findViewById(R.id.map);
        // A location is fed straight to the map's my-location overlay; the label then shows its
        // coordinates, and confirm returns them with RESULT_OK and the label text in USER_MAP.
        mapView.getMapController().getOverlayManager().getMyLocation().onLocationChanged(location);
        TextView label = map.findViewById(R.id.text1);
        waitUntil(() -> label.getText().toString().startsWith("51.16"));
        map.findViewById(R.id.button2).performClick();
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals(51.1605, result.getDoubleExtra("LATITUDE", 0), 1e-9);
        assertEquals(71.4704, result.getDoubleExtra("LONGITUDE", 0), 1e-9);
        assertEquals(label.getText().toString(), result.getStringExtra("USER_MAP"));
    }

    @Test
    public void pickModeKeepsTheTappedPlaceAsMyLocationMovesAndStopsListeningWhenClosed() throws Exception {
        logIn("Асель", "asel@mail.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<YandexMapsActivity> controller = Robolectric.buildActivity(YandexMapsActivity.class).setup();
        YandexMapsActivity map = controller.get();
        MapView mapView = map.findViewById(R.id.map);
        TextView label = map.findViewById(R.id.text1);
        // A tapped point is chosen first, and a later location fix must not replace it.
        mapView.singleTap(new GeoPoint(43.2389, 76.8897));
        waitUntil(() -> label.getText().toString().startsWith("43.2389"));
        Location location = new Location("network");
        location.setLatitude(51.1605);
        location.setLongitude(71.4704);
        mapView.getMapController().getOverlayManager().getMyLocation().onLocationChanged(location);
        // userLocationName is private and read by reflection; its new value shows that the fix
        // arrived while the label kept the tapped place.
        Field userPlace = YandexMapsActivity.class.getDeclaredField("userLocationName");
        userPlace.setAccessible(true);
        waitUntil(() -> String.valueOf(userPlace.get(map)).startsWith("51.16"));
        assertTrue(label.getText().toString().startsWith("43.2389"));
        map.findViewById(R.id.button2).performClick();
        assertEquals(label.getText().toString(), shadowOf(map).getResultIntent().getStringExtra("USER_MAP"));
        assertEquals(43.2389, shadowOf(map).getResultIntent().getDoubleExtra("LATITUDE", 0), 1e-4);

        LocationManager locations = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // The activity registers itself as a LocationManager listener while open, and destroy must
        // remove it.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(map));
        controller.destroy();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(map));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void googleMapPickerReturnsTheTappedPointWithItsName() throws Exception {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        maps.findViewById(R.id.button2).performClick(); // no fix and no tap yet: no point to return
        assertEquals("Отметьте точку на карте", ShadowToast.getTextOfLatestToast());
        assertFalse(maps.isFinishing());
        View map = maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        int[] at = new int[2];
        map.getLocationInWindow(at);
        // a tap 50 px east of the map's centre, where its camera stands at first (0, 0)
        float x = at[0] + map.getWidth() / 2f + 50, y = at[1] + map.getHeight() / 2f;
        // A down and an up at the same point and time make a single tap.
        long now = SystemClock.uptimeMillis();
        maps.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        maps.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        TextView label = maps.findViewById(android.R.id.text1);
        waitUntil(() -> !label.getText().toString().isEmpty());

        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        // The pixel at the tap must differ from a corner pixel, which shows the marker was drawn
        // there.
        assertTrue(drawn.getPixel(map.getWidth() / 2 + 50, map.getHeight() / 2) != drawn.getPixel(5, 5)); // the marker
        maps.findViewById(R.id.button2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        Intent result = shadowOf(maps).getResultIntent();
        // The defaults 1 and 0 make a missing extra fail the checks; a tap due east of (0, 0)
        // gives latitude 0 and a positive longitude.
        double lat = result.getDoubleExtra("LATITUDE", 1), lng = result.getDoubleExtra("LONGITUDE", 0);
        assertEquals(0, lat, 1e-9);
        assertTrue(lng > 0);
        // The label is "lat, lng" with six decimals in US format, so the latitude part reads
        // 0.000000.
        assertEquals(String.format(Locale.US, "%.6f, %.6f", lat, lng), label.getText().toString());
        assertEquals(label.getText().toString(), result.getStringExtra("USER_MAP"));
    }

    @Test
    public void aPhotoTakenWithTheCameraJoinsTheAdvertAndTheBarter() throws Exception {
        logIn("Асель", "asel@mail.example");
        // Each form, advert then barter, gets one picked photo and one camera photo.
        for (int choice = 0; choice <= 1; choice++) {
            Activity add = openAddScreen(choice);
            GridView grid = add.findViewById(R.id.add_adverts_gridview);
            ImageDownloadGridview2Adapter photos = (ImageDownloadGridview2Adapter) grid.getAdapter();
            pickPhotos(add, grid, 0, 1);
            waitUntil(() -> photos.getUpload_photo().size() == 1);
            // The camera's bitmap becomes the second upload next to the picked photo.
            takePhoto(add, grid);
            waitUntil(() -> photos.getUpload_photo().size() == 2);
        }
    }

    @Test
    public void advertFormRefusesBadInputAndSendsNothing() throws Exception {
        logIn("Асель", "asel@mail.example");
        Activity add = openAddScreen(0);
        TextView title = add.findViewById(R.id.add_adverts_autocomplete_title);
        TextView description = add.findViewById(R.id.add_adverts_autocomplete_textarea_description);
        TextView price = add.findViewById(R.id.add_adverts_autocomplete_price);
        View send = add.findViewById(R.id.add_adverts_btn_sendServer);
        fill(add, "Покраска", "Покрашу", "5000");
        // The category is checked first: with every field filled but no category chosen, a toast
        // asks for one.
        send.performClick();
        assertEquals("Выберите категорию", ShadowToast.getTextOfLatestToast());
        pickCategory(add);
        // The rest are checked in this order: empty description, description too short at two
        // characters, title too short, price of 0. Each error shows on its own field, and each
        // field is corrected before the next check.
        refused(send, description, "", description, "Поля пустое");
        refused(send, description, "ab", description, "Слишком короткое предложение");
        description.setText("Покрашу");
        refused(send, title, "ab", title, "Слишком короткое предложение");
        title.setText("Покраска");
        refused(send, price, "0", price, "Цена не должно быть ровно к 0");
        price.setText("5000");
        // With the user id set to 0, sending is refused with a toast asking the user to log in
        // again, and the screen stays open.
        UserController.getInstance().getUser().setId(0);
        send.performClick();
        assertEquals("Дорогой пользователь, произошла ошибка 2! \n Пожалуйста, заново пройдите авторизацию", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // An empty answer from action 1 for page_id 0 shows that no advert was stored.
        assertEquals("[]", api("action=1&page_id=0"));
    }

    @Test
    public void barterFormRefusesAMissingExchange() throws Exception {
        logIn("Асель", "asel@mail.example");
        Activity add = openAddScreen(1);
        fill(add, "Велосипед", "Горный велосипед", "");
        pickCategory(add);
        TextView exchange = add.findViewById(R.id.add_adverts_autocomplete_price);
        // For a barter the price field holds the exchange, and leaving it empty gets its own
        // error.
        refused(add.findViewById(R.id.add_adverts_btn_sendServer), exchange, "", exchange, "Поля 'Обмена' пустое");
        assertEquals("[]", api("action=1&page_id=0"));
    }

    @Test
    public void photoGridTakesAtMostSixPhotos() throws Exception {
        logIn("Асель", "asel@mail.example");
        Activity add = openAddScreen(0);
        GridView grid = add.findViewById(R.id.add_adverts_gridview);
        ImageDownloadGridview2Adapter photos = (ImageDownloadGridview2Adapter) grid.getAdapter();
        // Four photos go in from slot 0, then three more from slot 4, but only six reach the
        // upload list.
        pickPhotos(add, grid, 0, 4);
        waitUntil(() -> photos.getUpload_photo().size() == 4);
        pickPhotos(add, grid, 4, 3);
        waitUntil(() -> photos.getUpload_photo().size() == 6);
        // The pause gives a seventh upload time to finish if one were sent.
        Thread.sleep(1000);
        try {
            // A seventh file would sit next to p1.jpg as p7.jpg; fetching it must fail, and
            // HttpURLConnection throws FileNotFoundException for a 404.
            new URL(photos.getUpload_photo().get(0).replace("p1.jpg", "p7.jpg")).openStream().close();
            throw new AssertionError("a seventh photo was uploaded");
        } catch (java.io.FileNotFoundException expected) {
            // only six photos reached the server
        }
    }

    /** Sets the field, taps send: the error shows on the field, and the screen stays. */
    private static void refused(View send, TextView field, String text, TextView errorField, String error) {
        field.setText(text);
        send.performClick();
        // String.valueOf turns a missing error into "null", so a failed assert shows a readable
        // value.
        assertEquals(error, String.valueOf(errorField.getError()));
        assertFalse(((Activity) send.getContext()).isFinishing());
        // Clearing the error keeps it from carrying over into the next check.
        errorField.setError(null);
    }

    /** Home screen, drawer row "add", then the given choice: the screen it opens. */
    public static Activity openAddScreen(int choice) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView nav = main.findViewById(R.id.main_nav_list);
        // Drawer row 2 is the add row; it opens a dialog whose list holds the choices.
        nav.performItemClick(null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, choice, choice);
        Intent intent = nextStarted(main);
        // Each choice opens its own screen, so the activity class is taken from the started
        // intent's component name.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    public static void fill(Activity add, String title, String description, String price) {
        ((TextView) add.findViewById(R.id.add_adverts_autocomplete_title)).setText(title);
        ((TextView) add.findViewById(R.id.add_adverts_autocomplete_textarea_description)).setText(description);
        ((TextView) add.findViewById(R.id.add_adverts_autocomplete_price)).setText(price);
    }

    /** The category row, then "Другое" (id 80, no sub-categories), the last row of action 6's list. */
    public static void pickCategory(Activity add) throws Exception {
        add.findViewById(R.id.add_adverts_spinner).performClick();
        Intent request = nextStarted(add);
        SelectCategoryActivity2 select = Robolectric.buildActivity(SelectCategoryActivity2.class, request).setup().get();
        RecyclerView list = select.findViewById(R.id.select_category_recyclerview_tx);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        // A 4000 px tall layout gives every row a child view, so the last row can be clicked.
        list.layout(0, 0, 480, 4000);
        list.getChildAt(list.getAdapter().getItemCount() - 1).performClick();
        // Robolectric does not pass a result between screens on its own, so the selector's result
        // is handed to the add screen by hand.
        shadowOf(add).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Taps a photo slot and answers the picker's gallery request with that many new JPEGs. */
    public static void pickPhotos(Activity add, GridView grid, int slot, int count) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The storage permissions are granted up front, so the grid tap starts the picker instead
        // of asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        grid.performItemClick(null, slot, slot);
        // The grid tap starts the library's PickerActivity, which in turn starts the gallery
        // request answered below.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, nextStarted(add)).setup().get();
        ClipData clip = null;
        // Each photo is a fresh 400x300 JPEG in the cache directory; the first one starts the
        // ClipData and the rest are added as items, so one result carries them all. With a count
        // of 0 the clip stays null.
        for (int i = 0; i < count; i++) {
            File file = File.createTempFile("IMG_", ".jpg", app.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            if (clip == null) clip = ClipData.newRawUri("", Uri.fromFile(file));
            else clip.addItem(new ClipData.Item(Uri.fromFile(file)));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /** Taps the first (filled) photo slot, "Снять фото" in its dialog, and answers the camera with a picture. */
    public static void takePhoto(Activity add, GridView grid) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        grid.performItemClick(null, 0, 0);
        add.getFragmentManager().executePendingTransactions();
        ((DialogFragment) add.getFragmentManager().findFragmentByTag("TAG")).getDialog()
                .findViewById(R.id.dialog_profile_btn_take_photo).performClick();
        Intent camera = nextStarted(add);
        // The dialog's take-photo button must start the camera with ACTION_IMAGE_CAPTURE.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture goes back as a bitmap in the "data" extra, which is how the camera answers
        // that action.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
    }

    /** The location switch (the user grants the location permission it asks for), a tap on the map, confirm: the place's name. */
    public static String pickPlace(Activity add, double lat, double lng) throws Exception {
        add.findViewById(R.id.add_adverts_autocomplete_location).performClick();
        // The location row first asks for ACCESS_FINE_LOCATION; the grant is applied and its
        // result delivered by hand, and then the add screen starts the map.
        ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent request = nextStarted(add);
        YandexMapsActivity map = Robolectric.buildActivity(YandexMapsActivity.class, request).setup().get();
        TextView label = map.findViewById(R.id.text1);
        // The label's text before the tap is kept, and the wait ends when the label changes to the
        // tapped place's name.
        String before = label.getText().toString();
        ((MapView) map.findViewById(R.id.map)).singleTap(new GeoPoint(lat, lng));
        waitUntil(() -> !label.getText().toString().equals(before));
        map.findViewById(R.id.button2).performClick();
        // The map's result goes back to the add screen, which fills its location field from it.
        shadowOf(add).receiveResult(request, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        return label.getText().toString();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.adapter_my_request_items_tx_title)).getText().toString();
    }

    private static View firstFeedRow(MainActivity main) throws Exception {
        RecyclerView feed = main.findViewById(R.id.main_recyclerview);
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        // Laying out the feed by hand gives it row views, so getChildAt(0) returns the first row.
        feed.measure(0, 0);
        feed.layout(0, 0, 480, 800);
        return feed.getChildAt(0);
    }
}
