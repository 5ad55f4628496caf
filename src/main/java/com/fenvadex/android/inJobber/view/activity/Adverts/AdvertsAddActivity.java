/*
 * Collects a new advert (title, description, price, category, an optional map location and photos)
 * and sends it to the server as query parameters of a single GET request. The category arrives as
 * an id from the category screen's result, the location as coordinates and a name from the map
 * screen's result, and photos go into the grid adapter from the camera or the image picker. These
 * values live in fields (selected_item_id, sendPrice, latitude, longitude, locationName) that
 * onClickSendAdvertsToServer reads when the send button is pressed. Camera, storage and location
 * actions first pass through PermissionHelper, and its callbacks or onRequestPermissionsResult
 * resume the action once access is granted.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.Manifest;
import android.app.Activity;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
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
 * The activity supplies the photo actions declared by PhotoOfferInterface and receives
 * PermissionHelper's callbacks through OnPermissionCallback.
 */
public class AdvertsAddActivity extends AppCompatActivity implements PhotoOfferInterface, OnPermissionCallback {
    private PermissionHelper permissionHelper;

    private AutoCompleteTextView edTitle;
    private AutoCompleteTextView edDescription;
    private AutoCompleteTextView edPrice;

    /**
     * Shared loop counter used by the response handler in getListsOpinionsById.
     */
    private int i = 0;
    final String PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    final String PERMISSION_LOCATION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;


    private Spinner spinner;

    /**
     * Every group parsed from the category response, in response order, so a spinner position maps
     * directly to an index here.
     */
    ArrayList<Groups> maps_groups_array = new ArrayList<Groups>();
    /**
     * Holds one title per parent_id: the first title seen for that parent is kept and later ones
     * are ignored.
     */
    HashMap<Integer, String> maps_group = new HashMap<Integer, String>();
    private String tempUrl;

    /**
     * The value 1 means no category has been chosen yet, and sending is refused while it holds.
     */
    private int selected_item_id = 1;
    private TextView edCategory;

    private GridView imageDownloaderView;
    private ImageDownloadGridview2Adapter adapter;
    private JSONObject tempJsonObject;
    final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private ProgressDialogFragment dialogFragment;

    /**
     * Accepts 3 to 10 ASCII digits and nothing else, so "250" passes while "25" and "250 x" fail.
     */
    private static final Pattern PATTERN_DIGITS_PRICE = Pattern.compile("^[0-9]{3,10}$");
    private static final Pattern PATTERN_WORDS = Pattern.compile("[ӘІҢҒҮҰҚӨҺәіңғүұқөһA-Za-zА-Яа-я0-9_\\-\\+!@#$%*&.:=|]");
    private static final int MAX_PICTURE = 7;
    /**
     * Request codes like this one tell onActivityResult which screen a result came from.
     */
    public static int PICK_PHOTO_OBV = 34;
    private static final int REQUEST_CAMERA = 24;
    public static final int REQUEST_LOCATION = 25;
    private SwitchCompat chLocation;
    private TextView txLocationName;
    /**
     * Location fields stay empty or zero until the map screen returns a result, and they are reset
     * when that screen is cancelled.
     */
    private String locationName = "";
    private double longitude = 0, latitude = 0;
    /**
     * Digits-only price kept in step with the price field by its text watcher. It is what gets
     * sent, and a value of 0 blocks sending.
     */
    private Long sendPrice = 0L;

    private String selected_item_name;

    private static String utf8 = "utf-8";

    /**
     * Binds the views, sets up the price formatter, the location switch, the toolbar and the photo
     * grid.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_adverts);

        permissionHelper = PermissionHelper.getInstance(this);
        MyApp.getInstance().onCreate(this);

        // Ид
        edTitle = (AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_title);
        edDescription = (AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_textarea_description);

        edPrice = (AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_price);
        // The currency suffix shown in the price field is taken from the logged-in user's country,
        // so the user must be loaded before this screen opens.
        MyApp.setCURRENCY(UserController.getInstance().getUser().getCountry());
        // This first text is set before the watcher is attached, so it does not pass through the
        // watcher and sendPrice stays 0 until the user edits the price.
        edPrice.setText(String.format("%d %s", 0, MyApp.getCURRENCY()));

        edCategory = (TextView) findViewById(R.id.add_adverts_spinner);

        imageDownloaderView = (GridView) findViewById(R.id.add_adverts_gridview);
        // Reformats the price on every edit as "<number> <currency>" and mirrors the bare number
        // into sendPrice.
        edPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                long start = System.currentTimeMillis();
                // The listener is detached before setText and reattached afterwards, because
                // setText would otherwise call this method again from inside itself.
                String string = s.toString();

                //Track current position of cursor
                int lastposition;

                //Detach change listner
                edPrice.removeTextChangedListener(this);

                //Keep digits only
                string = string.replaceAll("[^0-9]", "").replaceAll(" ", "");
                // More than 18 digits may not fit in a long; the digits past that are dropped.
                if (string.length() > 18) string = string.substring(0, 18);

                //Assign current cursor position to lastposition
                lastposition = edPrice.getSelectionStart();

                // Clearing the field, for example deleting every digit of "5 C" where C is the
                // currency, gives an empty digit string, so the field resets to "0 C" and the
                // cursor is not restored.
                if (string.length() == 0) {
                    string = "0";
                    // parseLong also drops leading zeros: starting from "0 C" and typing 5 after
                    // the 0 gives "05 C", which is rewritten as "5 C".
                    edPrice.setText(String.format("%d %s", Long.parseLong(string), MyApp.getCURRENCY()));
                } else {

                    //Convert input string to currency format and set into edittext
                    edPrice.setText(String.format("%d %s", Long.parseLong(string), MyApp.getCURRENCY()));

                    //Set cursor to its previous position
                    edPrice.setSelection((lastposition > edPrice.getText().length()) ? edPrice.length() : lastposition);
                }
                //Readd change listner
                edPrice.addTextChangedListener(this);

                long elapsed = System.currentTimeMillis() - start;
                // The string is never empty here because the empty case was replaced with "0"
                // above, so parseLong does not fail on it.
                sendPrice = Long.parseLong(string);//Без пробелов для отправки на сервер
                Log.d("APP_LOG", "afterTextChanged: " + elapsed);

            }
        });

        chLocation = findViewById(R.id.add_adverts_autocomplete_location);
        // Turning the switch on opens the map screen only when the fine-location permission is
        // already granted. Otherwise a permission request goes out, and onRequestPermissionsResult
        // opens the map once it is granted. Turning it off only hides and clears the shown
        // location name.
        chLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {


                    if (!permissionHelper.isPermissionGranted(PERMISSION_LOCATION)) {
                        permissionHelper.setForceAccepting(true).request(PERMISSION_LOCATION);

                    } else if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_LOCATION)) {
                        showAlertDialogSettings("Настройки","Приложение необходимо доступ к вашим местаположение", PERMISSION_LOCATION);
                    } else {
                        // The result comes back to onActivityResult under REQUEST_LOCATION.
                        Intent intent = new Intent(AdvertsAddActivity.this, YandexMapsActivity.class);
                        startActivityForResult(intent, REQUEST_LOCATION);
                    }

                }//Если данные конфиденциальные
                else {
                    // Setting the switch to false from onActivityResult also lands here, so a
                    // cancelled map screen hides the name as well.
                    txLocationName.setVisibility(View.GONE);
                    txLocationName.setText("");
                }

            }

        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected treats as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txLocationName = findViewById(R.id.activity_add_adverts_tx_location);

        // The same adapter object also handles clicks on grid items.
        adapter = new ImageDownloadGridview2Adapter(AdvertsAddActivity.this, 0);
        imageDownloaderView.setAdapter(adapter);
        imageDownloaderView.setOnItemClickListener(adapter);

    }


    /**
     * Loads the groups for menu_id with action 6 and fills the category spinner from them. Each
     * element of the response array is itself an array, and the group object sits at index 1 of
     * that inner array.
     */
    private void getListsOpinionsById(int menu_id) {
        this.tempUrl = new MyRequest()
                .add("action", 6)
                .add("id", menu_id)
                .build();
        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET, this.tempUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (i = 0; i < response.length(); i++) {
                            try {
                                // A malformed element throws JSONException, which is logged and
                                // skipped, so one bad entry does not stop the remaining ones from
                                // loading.
                                tempJsonObject = response.getJSONArray(i).getJSONObject(1);
                                int id = tempJsonObject.getInt("id");
                                int parent_id = tempJsonObject.getInt("parent_id");
                                String text = tempJsonObject.getString("title");

                                // Only the first title for a given parent_id is recorded, for
                                // example two groups with parent 3 titled "A" then "B" leave {3:
                                // "A"}.
                                if (!maps_group.containsKey(parent_id))
                                    maps_group.put(parent_id, text);

                                maps_groups_array.add(new Groups(id, parent_id, text));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        CategorySpinnerListAdapter adapter = new CategorySpinnerListAdapter(AdvertsAddActivity.this, 0, maps_groups_array, maps_group);
                        // Spinner positions match the order of maps_groups_array, so the selected
                        // position gives the model whose id becomes the category to send.
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                                Groups model = maps_groups_array.get(pos);
                                selected_item_id = model.getId();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                        spinner.setAdapter(adapter);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        MyApp.getRequestQueue().add(j1);
    }

    /**
     * Checks run in a fixed order, and only the first failing one is shown: category, empty
     * description, description under 3 characters, title under 3 characters, empty price field,
     * then a zero price. When all pass and the user id is positive, the advert is sent.
     */
    public void onClickSendAdvertsToServer(View view) {

        // Catches the case where no category was picked on the category screen or the spinner.
        if (selected_item_id == 1) {
            Toast.makeText(this, "Выберите категорию", Toast.LENGTH_SHORT).show();
        } else if (edDescription.length() == 0) {
            edDescription.setError("Поля пустое");
        } else if (edDescription.length() < 3) {
            edDescription.setError("Слишком короткое предложение");
        } else {
            String description = edDescription.getText().toString();

            Log.d("app_log", description);
            // The price field always holds at least "0 <currency>" after formatting, so a zero
            // price is caught by the sendPrice check rather than by the emptiness check.
            if (edTitle.length() < 3) {
                edTitle.setError("Слишком короткое предложение");
            } else if (edPrice.length() == 0) {
                edPrice.setError("Поля 'Цена' пустое");
            } else if (sendPrice == 0) {
                edPrice.setError("Цена не должно быть ровно к 0");
            } else {
                try {
                    // The photo list's toString form, for example "[a, b]", is URL-encoded and
                    // sent as one parameter. With no photos the parameter is an empty string.
                    ArrayList<String> img_maps = adapter.getUpload_photo();
                    String encodedImages = "";
                    if (img_maps.size() != 0) {
                        encodedImages = URLEncoder.encode(img_maps.toString(), utf8);
                    }
                    // A non-positive user id means the user is not properly logged in, so nothing
                    // is sent and the user is asked to sign in again.
                    if (UserController.getInstance().getUser().getId() > 0) {

                        // Free text fields are URL-encoded as UTF-8 before they go into the query.
                        // When the location switch is off, lat and lng are sent as 0 and
                        // location_name as empty, whatever values are left in the fields.
                        tempUrl = new MyRequest()
                                .add("action", "10")
                                .add("page_id", selected_item_id)
                                .add("user_id", UserController.getInstance().getUser().getId())
                                .add("type", Adverts.SIMPLE_ADVERTS)
                                .add("title", URLEncoder.encode(edTitle.getText().toString(), utf8))
                                .add("text", URLEncoder.encode(edDescription.getText().toString(), utf8))
                                .add("price", String.valueOf(sendPrice))
                                .add("city", UserController.getInstance().getUser().getCity())
                                .add("country", UserController.getInstance().getUser().getCountry())
                                .add("items_array", img_maps.size() > 0 ? encodedImages : "")
                                .add("lat", chLocation.isChecked() ? latitude : 0)
                                .add("lng", chLocation.isChecked() ? longitude : 0)
                                .add("location_name", chLocation.isChecked() ? URLEncoder.encode(locationName, utf8) : "")
                                .build();

                        // The progress dialog is shown and the send button disabled while the
                        // request runs, so a second tap cannot queue a duplicate advert. Both
                        // response paths dismiss the dialog and enable the button again.
                        dialogFragment = ProgressDialogFragment.newInstance();
                        dialogFragment.show(getSupportFragmentManager(), getString(R.string.progress_dialog_tag));
                        findViewById(R.id.add_adverts_btn_sendServer).setEnabled(false);
                        StringRequest j1 = new StringRequest(Request.Method.GET, this.tempUrl, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("app_log", response);

                                // On success the user goes to the congratulation screen and this
                                // activity finishes, discarding the entered form.
                                startActivity(new Intent(AdvertsAddActivity.this, CongratulateActivity.class));
                                finish();

                                //Enable button
                                findViewById(R.id.add_adverts_btn_sendServer).setClickable(true);
                                findViewById(R.id.add_adverts_btn_sendServer).setEnabled(true);
                                if (dialogFragment != null)
                                    dialogFragment.dismissAllowingStateLoss();

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the form stays filled in, so the user can try again.
                                Toast.makeText(getApplicationContext(), "Ошибка" + error.toString(), Toast.LENGTH_LONG).show();
                                //Enable button
                                findViewById(R.id.add_adverts_btn_sendServer).setClickable(true);
                                findViewById(R.id.add_adverts_btn_sendServer).setEnabled(true);
                                if (dialogFragment != null)
                                    dialogFragment.dismissAllowingStateLoss();
                            }
                        });
                        MyApp.addRequest(j1);
                    } else
                        Toast.makeText(this, "Дорогой пользователь, произошла ошибка 2! \n Пожалуйста, заново пройдите авторизацию", Toast.LENGTH_SHORT).show();
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this encoding
                    // exception is not expected in practice.
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * The chosen category comes back through onActivityResult.
     */
    public void onClickSelectCategory(View view) {
        Intent intent = new Intent(AdvertsAddActivity.this, SelectCategoryActivity2.class);
        startActivityForResult(intent, SelectCategoryActivity2.REQUEST_SELECTED_CATEGORY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item other than home is reported as not handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * True only for a non-empty string that matches PATTERN_DIGITS_PRICE in full.
     */
    private boolean isValidPrice(String price) {
        return !TextUtils.isEmpty(price) && PATTERN_DIGITS_PRICE.matcher(price).matches();
    }

    /**
     * True only for a non-empty string whose whole content matches PATTERN_WORDS.
     */
    private boolean isValidText(String text) {
        return !TextUtils.isEmpty(text) && PATTERN_WORDS.matcher(text).matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are told apart by request code. A missing category id in the result data falls
        // back to 0.
        if (requestCode == SelectCategoryActivity.REQUEST_SELECTED_CATEGORY && data != null) {
            selected_item_name = data.getStringExtra(SelectCategoryActivity.REQUEST_NAME);
            selected_item_id = data.getIntExtra(SelectCategoryActivity.REQUEST_MODEL_ID, 0);
            edCategory.setText(selected_item_name);
        }
        if (requestCode == REQUEST_LOCATION) {
            // A cancelled or empty map result clears every location field and turns the switch
            // off.
            if (resultCode == Activity.RESULT_OK && data != null) {
                locationName = data.getStringExtra("USER_MAP");
                latitude = data.getDoubleExtra("LATITUDE", 0);
                longitude = data.getDoubleExtra("LONGITUDE", 0);
                // A null name leaves the label as it was, while the coordinates are still updated.
                if (locationName != null) {
                    txLocationName.setVisibility(View.VISIBLE);
                    txLocationName.setText(locationName);
                }
                boolean UserIsSelectPosition = data.getBooleanExtra("USER_IS_SELECT_POSITION", false);
                // The switch stays on only when the map screen reports that the user picked a
                // position. A missing flag counts as false, which turns it off.
                chLocation.setChecked(UserIsSelectPosition);
            } else {
                chLocation.setChecked(false);
                locationName = "";
                longitude = 0;
                latitude = 0;
                txLocationName.setVisibility(View.GONE);
            }
        }

        // The camera hands back a small bitmap in "data", which the grid adds as a photo.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK && data != null)
            adapter.addPhoto((Bitmap) data.getExtras().get("data"));

        try {
            if (requestCode == PICK_PHOTO_OBV)
                return;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the camera only when the camera permission is granted. Otherwise it requests the
     * permission, or shows the settings dialog when the permission is permanently denied.
     */
    @Override
    public void takePhoto() {
        if (!permissionHelper.isPermissionGranted(PERMISSION_CAMERA)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_CAMERA);
        } else if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_CAMERA)) {
            showAlertDialogSettings("Настройке","Для загрузки вашего фото на объявление необходимо разрешение к камере",PERMISSION_CAMERA);

        } else {
            takePhotoFromCamera();
        }
    }

    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Asks the user to confirm removing the photo at this position. The answer is handled by
     * deletePhotoAnswer.
     */
    @Override
    public void deletePhoto(int position) {
        AddAdvertsDialog.getInstance(position).show(getFragmentManager(),"TAG");
    }

    /**
     * A photo is removed only when the answer is true, and the position must still refer to the
     * same photo in the adapter.
     */
    @Override
    public void deletePhotoAnswer(int position, boolean answer) {
        if (answer)
            adapter.getAdapter().removePhoto(position);
    }

    /**
     * Checks the read permission first and then the write permission, handling only the first one
     * that is missing on each call. The picker opens only when both are granted.
     */
    @Override
    public void UploadPhotoFromGallery() {
        if (!permissionHelper.isPermissionGranted(PERMISSION_READ_EXTERNAL_STORAGE)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_READ_EXTERNAL_STORAGE);
        } else if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_READ_EXTERNAL_STORAGE)) {
            showAlertDialogSettings("Доступ к памяти","Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона",PERMISSION_CAMERA);
        } else if (!permissionHelper.isPermissionGranted(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
            permissionHelper.setForceAccepting(true).request(PERMISSION_WRITE_EXTERNAL_STORAGE);
        } else if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
            showAlertDialogSettings("Доступ к памяти","Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона",PERMISSION_CAMERA);
        } else uploadGallery();

    }

    private void uploadGallery() {
        // One slot is held back from MAX_PICTURE: with 0 photos the picker allows 6. With 6 photos
        // the limit is 0 and the toast shows instead of the picker.
        int limit = MAX_PICTURE - adapter.getPhotoCount() - 1;
        if (limit > 0)
            new Picker.Builder(AdvertsAddActivity.this, new MyPickListener(), R.style.MIP_theme)
                    .setLimit(limit)
                    .setToolbarPopupTheme(R.style.AppTheme_PopupOverlay)//Theme change Popup ActionBar
                    .build()
                    .startActivity();
        else
            Toast.makeText(this, "Можно выбрать 6 картинок", Toast.LENGTH_SHORT).show();

    }

    /**
     * For each permission in the result that was not denied, opens the action it guards: the
     * gallery for either storage permission, the map for fine location. The break stops after the
     * first match, so a result granting both storage permissions opens the picker only once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                if (permissions[i].equals(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                    uploadGallery();
                    break;
                } else if (permissions[i].equals(PERMISSION_READ_EXTERNAL_STORAGE)) {
                    uploadGallery();
                    break;
                } else if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Intent intent = new Intent(AdvertsAddActivity.this, YandexMapsActivity.class);
                    startActivityForResult(intent, REQUEST_LOCATION);
                    break;
                }

            }
        }
    }

    @Override
    public void onPermissionPreGranted(String permissionsName) {

    }

    /**
     * Shows an explanation for camera, storage or fine-location access, whose button asks
     * PermissionHelper to request the permission again.
     */
    @Override
    public void onPermissionNeedExplanation(String permissionName) {
        if (permissionName.equals(PERMISSION_CAMERA))
            showAlertDialog("Доступ к камере", "Дорогой пользователь, для загрузки вашего фотографий на объявление необходимо разрешение к камере", permissionName);
        if (permissionName.equals(PERMISSION_WRITE_EXTERNAL_STORAGE)) {
            showAlertDialog("Доступ к памяти телефона", "Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона", permissionName);
        }
        if (permissionName.equals(PERMISSION_READ_EXTERNAL_STORAGE)) {
            showAlertDialog("Доступ к памяти телефона", "Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона", permissionName);
        }

        if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            showAlertDialog("Настройки", "Приложение необходимо доступ к вашим местаположение", permissionName);
            return;
        }

    }

    @Override
    public void onPermissionReallyDeclined(String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {
    }

    /**
     * Opens the gallery once either storage permission is reported granted, stopping at the first
     * match.
     */
    @Override
    public void onPermissionGranted(String[] permissionName) {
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

    /**
     * Adds each picked image to the grid by its file path, in the order the picker returns them.
     * Cancelling leaves the grid unchanged.
     */
    private class MyPickListener implements Picker.PickListener {
        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            for (int i = 0; i < images.size(); i++) {
                adapter.addPhoto(images.get(i).path);
                Log.d("app_log", images.get(i).toString());
            }
        }
        @Override
        public void onCancel() {

        }
    }

    /**
     * The dialog's only button re-requests the permission through PermissionHelper after the
     * explanation has been read.
     */
    private void showAlertDialog(String title, String message, final String permission) {
        AlertDialog alertDialog = new AlertDialog.Builder(AdvertsAddActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Запрос разрешение", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permission);
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * Offers to open this app's system settings page, where a permanently denied permission can be
     * turned on by hand.
     */
    private void showAlertDialogSettings(String title, String message, final String permission) {
        AlertDialog alertDialog = new AlertDialog.Builder(AdvertsAddActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Перейти к настройке", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", AdvertsAddActivity.this.getPackageName(), null));
                        // NEW_TASK starts the system settings screen in its own task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        alertDialog.show();

    }

}
