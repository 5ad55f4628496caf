/*
 * Runs the screen for composing a barter advert: title, description and "exchange for" text, a
 * category, an optional map location and up to several photos in a grid. Category, map, camera and
 * gallery-picker screens are started for a result, and onActivityResult or the picker listener
 * writes their output into fields such as selected_item_id, latitude, longitude, locationName and
 * the grid adapter. Permission requests go through PermissionHelper, and its callbacks plus
 * onRequestPermissionsResult resume the interrupted action by opening the gallery picker or the
 * map. On submit the fields are validated in a fixed order, URL-encoded into one GET request built
 * with MyRequest, and sent through the shared Volley queue.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.CategorySpinnerListAdapter;
import com.fenvadex.android.inJobber.adapter.ImageDownloadGridview2Adapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.models.Groups;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.utils.PhotoOfferInterface;
import com.fenvadex.android.inJobber.view.activity.CongratulateActivity;
import com.fenvadex.android.inJobber.view.activity.SelectCategoryActivity;
import com.fenvadex.android.inJobber.view.activity.SelectCategoryActivity2;
import com.fenvadex.android.inJobber.view.activity.YandexMapsActivity;
import com.fenvadex.android.inJobber.view.dialogs.AddAdvertsDialog;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PhotoOfferInterface supplies the photo actions handled below (camera, gallery, delete and its
 * confirmation), and OnPermissionCallback receives the outcomes of PermissionHelper requests.
 */
public class BarterAddActivity extends AppCompatActivity implements PhotoOfferInterface, OnPermissionCallback {
    //--- custom item
    private Spinner spinner;
    /**
     * edExchangeTo is bound to the layout's price field and is turned into a multi-line free-text
     * "exchange for" input in onCreate.
     */
    private AutoCompleteTextView edTitle, edDescription, edExchangeTo;
    private TextView edCategory;
    private GridView imageDownloaderView;
    private ImageDownloadGridview2Adapter adapter;
    private SwitchCompat chLocation;
    //--- end of custom item
    private ProgressDialogFragment dialogFragment;
    /**
     * Scratch holder for the JSON object parsed from each row of the category response.
     */
    private JSONObject _temp_jsonObject;
    /**
     * Holds the most recently built request URL; both the category load and the submit overwrite
     * it.
     */
    private String _temp_url;
    private String selected_item_name;
    /**
     * uploadGallery subtracts one more than the current photo count from this, so the gallery
     * picker can raise the grid to at most 6 photos.
     */
    private final static int MAX_PICTURE = 7;
    final private static int REQUEST_CAMERA = 24;
    /**
     * Request code for the map screen, used by the location switch, by the permission callback and
     * by onActivityResult.
     */
    public final static int REQUEST_LOCATION = 25;
    /**
     * Whole-string match of 3 to 10 ASCII digits, for example "500" and "1500" pass, while "50",
     * "5 000" and "12a" do not.
     */
    private static final Pattern PATTERN_DIGITS_PRICE = Pattern.compile("^[0-9]{3,10}$");
    /**
     * A character class without a quantifier: Cyrillic letters including extra Cyrillic letters,
     * Latin letters, digits and the listed symbols, one character per match.
     */
    private static final Pattern PATTERN_WORDS = Pattern.compile("[ӘІҢҒҮҰҚӨҺәіңғүұқөһA-Za-zА-Яа-я0-9_\\-\\+!@#$%*&.:=|]");
    public static int PICK_PHOTO_OBV = 34;
    /**
     * Loop index for the category response handler; it is reset to 0 at the start of each
     * response.
     */
    private int i = 0;
    final String PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    final String PERMISSION_LOCATION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Every parsed group is appended in response order, so a spinner position indexes the same
     * entry here.
     */
    ArrayList<Groups> maps_groups_array = new ArrayList<>();
    /**
     * Keeps only the first title seen for each parent_id; later rows with the same parent_id do
     * not replace it.
     */
    HashMap<Integer, String> maps_group = new HashMap<>();
    /**
     * Starts at 1 and submit refuses to send while it is still 1, so this value means that no
     * category has been chosen yet.
     */
    private int selected_item_id = 1;
    final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private PermissionHelper permissionHelper;
    /**
     * Location name and coordinates come from the map result and are cleared when the map is
     * cancelled; submit sends them only while the location switch is on.
     */
    private String locationName = "";
    private double longitude = 0;
    private double latitude = 0;
    private TextView txLocationName;
    private Long realPrice = 0L;
    /**
     * Charset name passed to every URLEncoder.encode call on submit.
     */
    private static String utf8 = "utf-8";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_add_adverts);
        // The helper is bound to this activity, and its results arrive through the
        // OnPermissionCallback methods.
        permissionHelper = PermissionHelper.getInstance(this);

        MyApp.getInstance().onCreate(this);

        //---- title
        edTitle = (AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_title);
        edDescription = (AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_textarea_description);
        edExchangeTo =(AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_price);
        // The price field is reworked into multi-line text: 3 visible lines, up to 100, and no IME
        // enter action, so Enter inserts a line break instead of triggering an action.
        edExchangeTo.setHint("Обмен на ...");
        edExchangeTo.setLines(3);
        edExchangeTo.setSingleLine(false);
        edExchangeTo.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        edExchangeTo.setMaxLines(100);
        // setFilters replaces any filters from the layout, and a length limit of Integer.MAX_VALUE
        // removes any practical cap on the exchange text.
        edExchangeTo.setFilters(new InputFilter[] {new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        //---валюта
        MyApp.setCURRENCY(UserController.getInstance().getUser().getCountry());
        //---название категории
        edCategory = (TextView) findViewById(R.id.add_adverts_spinner);
//---image grid view
        imageDownloaderView = (GridView) findViewById(R.id.add_adverts_gridview);
        //-----location switcher
        chLocation = (SwitchCompat) findViewById(R.id.add_adverts_autocomplete_location);
        // Turning the switch on either requests location permission, which continues in
        // onRequestPermissionsResult by opening the map, or opens the map at once, unless the
        // permission is permanently denied. Turning it off only hides and clears the label.
        chLocation.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // When the permission is granted but reported as permanently denied, a dialog
                // pointing to the app settings is shown instead of the map.
                if (b == true) {
                    if (!permissionHelper.isPermissionGranted(PERMISSION_LOCATION)) {
                        permissionHelper.setForceAccepting(true).request(PERMISSION_LOCATION);
                    } else {
                        if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_LOCATION))
                            showAlertDialogSettings("Настройки", "Приложение необходимо доступ к вашим местаположение", PERMISSION_LOCATION);
                        else
                            startActivityForResult(new Intent(BarterAddActivity.this, YandexMapsActivity.class), REQUEST_LOCATION);
                    }
                } else {
                    // txLocationName is assigned further down in onCreate, but this listener only
                    // runs on later toggles, by which time the field is set.
                    txLocationName.setVisibility(View.GONE);
                    txLocationName.setText("");
                }
            }
        });
        // The toolbar becomes the action bar, and its up arrow is handled in
        // onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        txLocationName = (TextView) findViewById(R.id.activity_add_adverts_tx_location);

        //--- create new object of ImageDownloadGridview2Adapter
        adapter = new ImageDownloadGridview2Adapter(this, 0);
        // The adapter serves as both the grid's data source and its item click listener.
        imageDownloaderView.setAdapter(adapter);
        imageDownloaderView.setOnItemClickListener(adapter);
    }

    /**
     * Loads groups with a GET of action 6 and the given id. The response is an array of arrays,
     * and element 1 of each inner array is an object with id, parent_id and title. Rows that fail
     * to parse are logged and skipped. The spinner is then filled, and Volley errors are ignored.
     */
    private void getListsOpinionsById(int menu_id) {
        _temp_url = new MyRequest().add("action", 6).add("id", menu_id).build();
        JsonArrayRequest jsonRequest = new JsonArrayRequest(Request.Method.GET, _temp_url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                i = 0;
                while (i < response.length()) {
                    try {
                        // Only index 1 of each inner array is read, so a row shorter than two
                        // elements throws JSONException and is skipped.
                        _temp_jsonObject = response.getJSONArray(i).getJSONObject(1);
                        int id = _temp_jsonObject.getInt("id");
                        int parent_id = _temp_jsonObject.getInt("parent_id");
                        String text = _temp_jsonObject.getString("title");
                        // The first title for a parent wins. For example, rows (5, parent 2, "A")
                        // then (6, parent 2, "B") leave maps_group holding 2 -> "A".
                        if (maps_group.containsKey(parent_id) == false)
                            maps_group.put(parent_id, text);
                        // Every row is appended regardless of duplicates, so this list can be
                        // longer than maps_group.
                        maps_groups_array.add(new Groups(id, parent_id, text));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    i++;
                }

                CategorySpinnerListAdapter adapter = new CategorySpinnerListAdapter(BarterAddActivity.this, 0, maps_groups_array, maps_group);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // This i is the listener's position parameter, not the field; it indexes
                        // maps_groups_array because the spinner adapter is built from that list.
                        Groups model = maps_groups_array.get(i);
                        selected_item_id = model.getId();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
                // The selection listener is attached before the adapter, so an initial selection
                // caused by setting the adapter is already captured into selected_item_id.
                spinner.setAdapter(adapter);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {}

        });
        MyApp.getRequestQueue().add(jsonRequest);
    }



    /**
     * Checks run in a fixed order: category chosen, description empty, description under 3
     * characters, title under 3 characters, exchange text empty. The first failure shows one error
     * and stops. For example, description "ок" (2 characters) sets the too-short error, and the
     * title is not checked.
     */
    public void onClickSendAdvertsToServer(View view) {
        if(selected_item_id == 1)
            Toast.makeText(this, "Выберите категорию", Toast.LENGTH_SHORT).show();
        else if (edDescription.length() == 0)
            edDescription.setError("Поля пустое");
        else if (edDescription.length() < 3)
            edDescription.setError("Слишком короткое предложение");
        else {
            String description = edDescription.getText().toString();
            Log.d("app_log", description);
            if (edTitle.length() < 3)
                edTitle.setError("Слишком короткое предложение");
            else if (edExchangeTo.length() == 0)
                edExchangeTo.setError("Поля 'Обмена' пустое");
            else {
                try {
                    // The photo list becomes a single value: toString gives a form like "[a.jpg,
                    // b.jpg]", which is encoded as "%5Ba.jpg%2C+b.jpg%5D". With no photos, an
                    // empty string is sent.
                    ArrayList<String> img_maps = adapter.getUpload_photo();
                    String s = "";
                    if (img_maps.size() != 0) {
                        s = URLEncoder.encode(img_maps.toString(), utf8);
                    }
                    // A non-positive user id blocks submission with a toast and sends nothing.
                    if (UserController.getInstance().getUser().getId() <= 0) {
                        Toast.makeText(this, "Дорогой пользователь, произошла ошибка 2! \n Пожалуйста, заново пройдите авторизацию", Toast.LENGTH_SHORT).show();
                    } else {
                        // Action 48 carries the advert, with type BARTER and price fixed at 0,
                        // since the offer is described in "obmen". Title, text, obmen and
                        // location_name are URL-encoded, while city and country are added as
                        // returned. With the switch off, lat and lng are 0 and location_name is
                        // empty.
                        _temp_url = new MyRequest().add("action", "48").
                                add("page_id", selected_item_id).
                                add("user_id", UserController.getInstance().getUser().getId()).
                                add("title", URLEncoder.encode(edTitle.getText().toString(), utf8)).
                                add("type", Adverts.BARTER).
                                add("price", 0).
                                add("text", URLEncoder.encode(edDescription.getText().toString(), utf8)).
                                add("obmen", URLEncoder.encode(edExchangeTo.getText().toString(), utf8)).
                                add("city", UserController.getInstance().getUser().getCity()).
                                add("country", UserController.getInstance().getUser().getCountry()).
                                add("items_array",img_maps.size() > 0 ? s : "").
                                add("lat", chLocation.isChecked()   ? latitude : 0).
                                add("lng", chLocation.isChecked() ? longitude : 0).
                                add("location_name", chLocation.isChecked() ? URLEncoder.encode(locationName, utf8) : "").
                                build();
                        // A progress dialog is shown and the send button is disabled, so the
                        // advert cannot be sent twice while the request is in flight.
                        dialogFragment = ProgressDialogFragment.newInstance();
                        dialogFragment.show(getSupportFragmentManager(), getString(R.string.progress_dialog_tag));
                        findViewById(R.id.add_adverts_btn_sendServer).setEnabled(false);
                        // On success the response body is only logged. The congratulation screen
                        // is opened, this activity is finished, and the button and dialog are
                        // restored.
                        final StringRequest stringRequest = new StringRequest(Request.Method.GET, _temp_url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("app_log", response);
                                startActivity(new Intent(BarterAddActivity.this, CongratulateActivity.class));
                                // finish() does not destroy the views immediately, so the
                                // findViewById calls after it still reach the button.
                                finish();
                                findViewById(R.id.add_adverts_btn_sendServer).setClickable(true);
                                findViewById(R.id.add_adverts_btn_sendServer).setEnabled(true);
                                // dismissAllowingStateLoss avoids an exception when the response
                                // arrives after the activity state has been saved.
                                if (dialogFragment != null)
                                    dialogFragment.dismissAllowingStateLoss();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The toast shows the Volley error text, and the button is
                                // re-enabled so the user can try again.
                                Toast.makeText(getApplicationContext(), "Ошибка" + error.toString(), Toast.LENGTH_LONG).show();
                                findViewById(R.id.add_adverts_btn_sendServer).setClickable(true);
                                findViewById(R.id.add_adverts_btn_sendServer).setEnabled(true);
                                if (dialogFragment != null)
                                    dialogFragment.dismissAllowingStateLoss();
                            }
                        });
                        // The request goes through the app-wide queue held by MyApp.
                        MyApp.addRequest(stringRequest);
                    }
                } catch (UnsupportedEncodingException e) {
                    // "utf-8" is a charset that every Java platform must support, so this branch
                    // is not expected in practice and only logs.
                    e.printStackTrace();

                }
            }
        }
    }


    public void onClickSelectCategory(View view) {
        // The picker's result comes back in onActivityResult, which reads the category name and id
        // from the returned intent.
        Intent intent = new Intent(this, SelectCategoryActivity2.class);
        startActivityForResult(intent, SelectCategoryActivity2.REQUEST_SELECTED_CATEGORY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is consumed; any other item returns false and is left
        // unhandled here.
        boolean back = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            back = true;
        }
        return back;
    }

    private boolean isValidPrice(String prices) {
        // Empty or null input is rejected before the pattern runs. For example, "1500" gives true
        // and "" gives false.
        return !TextUtils.isEmpty(prices) && PATTERN_DIGITS_PRICE.matcher(prices).matches();
    }

    private boolean isValidText(String text) {
        // The empty check runs first, and the pattern then has to match the whole string.
        return !TextUtils.isEmpty(text) && PATTERN_WORDS.matcher(text).matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checks below are independent ifs, so each one tests the request code on its own.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SelectCategoryActivity.REQUEST_SELECTED_CATEGORY && data != null) {
            String name = data.getStringExtra(SelectCategoryActivity.REQUEST_NAME);
            // A missing id extra reads as 0, and a missing name leaves the category label null.
            int id = data.getIntExtra(SelectCategoryActivity.REQUEST_MODEL_ID, 0);
            selected_item_name = name;
            selected_item_id = id;
            edCategory.setText(selected_item_name);
        }
        if (requestCode == REQUEST_LOCATION) {
            // On a confirmed map result the coordinates and name are stored. The label is shown
            // only when a name came back, and the switch is set from USER_IS_SELECT_POSITION.
            if (resultCode == RESULT_OK && data != null) {
                locationName = data.getStringExtra("USER_MAP");
                latitude = data.getDoubleExtra("LATITUDE", 0);
                longitude = data.getDoubleExtra("LONGITUDE", 0);
                if (locationName != null) {
                    txLocationName.setVisibility(View.VISIBLE);
                    txLocationName.setText(locationName);
                }
                boolean UserIsSelectPosition = data.getBooleanExtra("USER_IS_SELECT_POSITION", false);
                // setChecked fires the switch listener only when the state actually changes.
                // Setting false from true hides and clears the label, while setting true when
                // already on does not reopen the map.
                chLocation.setChecked(UserIsSelectPosition);
            } else {
                // Cancelling the map resets the switch and all stored location state, so submit
                // sends 0, 0 and an empty name.
                chLocation.setChecked(false);
                locationName = "";
                longitude = 0;
                latitude = 0;
                txLocationName.setVisibility(View.GONE);
            }
        }
        // The camera hands back a small bitmap in "data", which the grid adds as a photo.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null)
            adapter.addPhoto((Bitmap) data.getExtras().get("data"));
        try {
            if (requestCode == PICK_PHOTO_OBV) {
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void takePhoto() {
        // Three outcomes: request the camera permission, show the settings dialog if it is
        // permanently denied, or start the camera.
        if (!permissionHelper.isPermissionGranted(PERMISSION_CAMERA)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_CAMERA);
        } else {
            if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_CAMERA)) {
                showAlertDialogSettings("Настройке", "Для загрузки ваше фото на объявление необходимо разрешение к камере", PERMISSION_CAMERA);
            } else {
                takePhotoFromCamera();
            }
        }
    }

    private void takePhotoFromCamera() {
        // No output URI is supplied, so the camera returns only the small bitmap that
        // onActivityResult reads from "data".
        Intent photo_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(photo_intent, REQUEST_CAMERA);
    }

    @Override
    public void deletePhoto(int position) {
        //show dialog for agreeing to delete the photo
        AddAdvertsDialog.getInstance(position).show(getFragmentManager(), "TAG");
    }

    @Override
    public void deletePhotoAnswer(int position, boolean answer) {
        // The photo is removed only on a positive answer, and the grid position is passed through
        // unchanged.
        if(answer)
            adapter.getAdapter().removePhoto(position);
    }

    @Override
    public void UploadPhotoFromGallery() {
        // Read access is checked before write access, and a missing one is requested first. After
        // a grant, onPermissionGranted or onRequestPermissionsResult calls uploadGallery directly.
        if (!permissionHelper.isPermissionGranted(PERMISSION_READ_EXTERNAL_STORAGE)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_READ_EXTERNAL_STORAGE);
        } else {
            if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_READ_EXTERNAL_STORAGE))
                showAlertDialogSettings("Доступ к памяти", "Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона", PERMISSION_CAMERA);
            else if (!permissionHelper.isPermissionGranted(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                permissionHelper.setForceAccepting(true).request(PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_WRITE_EXTERNAL_STORAGE))
                    showAlertDialogSettings("Доступ к памяти", "Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона", PERMISSION_CAMERA);
                else
                    uploadGallery();
            }
        }
    }

    private void uploadGallery() {
        // With 2 photos already in the grid the picker limit is 7 - 2 - 1 = 4. With 6 photos the
        // limit is 0 and only the toast is shown.
        int count = MAX_PICTURE - adapter.getPhotoCount() - 1;
        // The picker is opened only with a positive limit. Its selection comes back through
        // MyPickListener, not onActivityResult.
        if (count > 0) {
            new Picker.Builder(this, new MyPickListener(), R.style.MIP_theme)
                .setLimit(count)
                .setToolbarPopupTheme(R.style.AppTheme_PopupOverlay)
                    .build()
            .startActivity();
        } else
            Toast.makeText(this, "Можно выбрать 6 картинок", Toast.LENGTH_SHORT).show();

    }

    /**
     * Each picked image path is added to the grid in the order returned; cancelling adds nothing.
     */
    private class MyPickListener implements Picker.PickListener {
        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            for(int i = 0; i < images.size(); i++){
                adapter.addPhoto(images.get(i).path);
                Log.d("app_log", images.get(i).toString());
            }
        }
        @Override
        public void onCancel() {
        }
    }


    //permisison callback
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first granted permission among write storage, read storage and location decides the
        // follow-up, and the method returns after that single action.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                if (permissions[i].equals(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                    uploadGallery();
                    return;
                }
                if (permissions[i].equals(PERMISSION_READ_EXTERNAL_STORAGE)) {
                    uploadGallery();
                    return;
                }
                if (permissions[i].equals(PERMISSION_LOCATION)) {
                    startActivityForResult(new Intent(BarterAddActivity.this, YandexMapsActivity.class), REQUEST_LOCATION);
                    return;
                }
            }
        }
    }


    @Override
    public void onPermissionGranted(String[] permissionName) {
        // Only storage grants lead to an action here, and the loop stops after the first one so
        // the picker opens once.
        for (int i = 0; i < permissionName.length; i++) {
            if (permissionName[i].equals(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                uploadGallery();
                break;
            } else if (permissionName[i].equals(PERMISSION_READ_EXTERNAL_STORAGE)) {
                uploadGallery();
                break;
            }
        }
    }

    @Override
    public void onPermissionDeclined(String[] permissionName) {

    }

    @Override
    public void onPermissionPreGranted(String permissionsName) {

    }

    @Override
    public void onPermissionNeedExplanation(String permissionName) {
        // Each permission has its own check, and the dialog it opens re-requests that permission
        // when the user confirms.
        if (permissionName.equals(PERMISSION_CAMERA)) {
            showAlertDialog("Доступ к камере", "Дорогой пользователь, для загрузки вашего фотографий на объявление необходимо разрешение к камере", permissionName);
        }
        if (permissionName.equals(PERMISSION_WRITE_EXTERNAL_STORAGE))
            showAlertDialog("Доступ к памяти телефона", "Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона", permissionName);
        if (permissionName.equals(PERMISSION_READ_EXTERNAL_STORAGE))
            showAlertDialog("Доступ к памяти телефона", "Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона", permissionName);
        if (permissionName.equals(PERMISSION_LOCATION))
            showAlertDialog("Настройки", "Приложение необходимо доступ к вашим местаположение", PERMISSION_LOCATION);
    }

    @Override
    public void onPermissionReallyDeclined(String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }


    //explains why a permission is needed and requests it again
    private void showAlertDialog(String title, String text, String permission) {
        // The lambda captures the permission parameter, which is never reassigned, so it can be
        // used inside the click handler.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(text)
                .setPositiveButton("Запрос разрешение",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permissionHelper.requestAfterExplanation(permission);
                            }
                        })
                .create();
        dialog.show();
    }

    private void showAlertDialogSettings(String title, String text, String permission) {
        // The negative button opens this app's system details page, built from a package URI with
        // NEW_TASK added, and the positive button just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(text)
                .setNegativeButton("Перейти к настройке",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                BarterAddActivity.this.startActivity(i);
                                dialog.cancel();
                            }
                        })
                .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .create();
        dialog.show();
    }
}
