/*
 * Collects an advert's category, description, price, photos and optional map location, then hands
 * the result back to the calling activity as an AdvertsGroups "MODEL" extra through setResult.
 * onCreate wires the views and, when the MODE extra is 2, fills every field from the incoming
 * MODEL and keeps its POSITION so the result can also carry it. Camera, gallery and location
 * actions first go through PermissionHelper. The granted path continues in takePhotoFromCamera,
 * uploadGallery or the map activity, whose results come back in onActivityResult. That method
 * updates the shared fields (selected_item_id, realPrice, latitude, longitude, locationName),
 * which onClickSendAdvertsToServer validates and packs into the model.
 */
package com.fenvadex.android.inJobber.view.activity.GroupsAdverts;

import android.app.DialogFragment;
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
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.CategorySpinnerListAdapter;
import com.fenvadex.android.inJobber.adapter.ImageDownloadGridview2Adapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.AdvertsGroups;
import com.fenvadex.android.inJobber.models.Groups;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.utils.PhotoOfferInterface;
import com.fenvadex.android.inJobber.view.activity.SelectCategoryActivity;
import com.fenvadex.android.inJobber.view.activity.SelectCategoryActivity2;
import com.fenvadex.android.inJobber.view.activity.YandexMapsActivity;
import com.fenvadex.android.inJobber.view.dialogs.AddAdvertsDialog;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import net.yazeed44.imagepicker.model.ImageEntry;
import net.yazeed44.imagepicker.util.Picker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PhotoOfferInterface supplies the photo actions (camera, gallery, delete, delete answer), and
 * OnPermissionCallback receives the outcomes of requests made through permissionHelper.
 */
public class AdvertsAddActivity extends AppCompatActivity implements PhotoOfferInterface  , OnPermissionCallback {
    /**
     * The whole string must be 3 to 10 digits, so "1500" matches while "99" and "15 00" do not;
     * isValidPrice uses it.
     */
    private static final Pattern PATTERN_DIGITS_PRICE = Pattern.compile("^[0-9]{3,10}$");
    /**
     * A single character class with no quantifier, applied with matches() in isValidText, so the
     * whole text is compared against one character from this set.
     */
    private static final Pattern PATTERN_WORDS = Pattern.compile("[ӘІҢҒҮҰҚӨҺәіңғүұқөһA-Za-zА-Яа-я0-9_\\-\\+!@#$%*&.:=|]");

     /**
      * Request code that tags the camera intent, so onActivityResult can recognise the bitmap it
      * returns.
      */
     private static final int REQUEST_CAMERA = 24;
    /**
     * uploadGallery subtracts the current photo count and one more from this, so the grid is
     * capped at six photos in total.
     */
    private static final int MAX_PICTURE = 7;
    /**
     * Request code for the map activity; its result carries the USER_MAP, LATITUDE, LONGITUDE and
     * USER_IS_SELECT_POSITION extras.
     */
    public static final int REQUEST_LOCATION = 25;

    public static int  PICK_PHOTO_OBV = 34;


    private int i = 0;
     private static String utf8 = "utf-8";

    private TextView edCategory;
    private Spinner spinner;




    private GridView imageDownloaderView;
    private TextView txLocationName;

    /**
     * Name of the category last returned from the category picker; it is shown in edCategory.
     */
    private String selected_item_name;

    /**
     * List index of the advert being edited, read from the POSITION extra and sent back only in
     * edit mode.
     */
    private int position;
    /**
     * 1 creates a new advert and 2 edits the advert passed in MODEL; the MODE extra defaults to 1
     * when it is missing.
     */
    private int mode;

    private JSONObject jsonObject;
    private String url;

    private SwitchCompat chLocation;
    private AutoCompleteTextView edTitle,edDescription;
    private AutoCompleteTextView edPrice;
    private ProgressDialogFragment dialogFragment;
    private ImageDownloadGridview2Adapter adapter;
     private  PermissionHelper permissionHelper;






    /**
     * Adds each picked image path to the photo grid in the order the picker returns them; a cancel
     * leaves the grid unchanged.
     */
    private class MyPickListener implements Picker.PickListener {

        @Override
        public void onPickedSuccessfully(ArrayList<ImageEntry> images) {
            for(int i=0;i<images.size();i++){
                adapter.addPhoto(images.get(i).path);
                Log.d("app_log",images.get(i).toString());


            }
        }

        @Override
        public void onCancel() {

        }

    }


    /**
     * Every Groups row parsed from the category response, in response order; spinner positions
     * index straight into it.
     */
    ArrayList<Groups> maps_groups_array = new ArrayList<>();
    /**
     * Maps each parent_id to the title of the first row seen with that parent, because later rows
     * with the same parent are not stored.
     */
    HashMap<Integer, String > maps_group = new HashMap<>();
      /**
       * The value 1 means no category has been chosen, and onClickSendAdvertsToServer refuses to
       * submit while it holds; edit mode, the spinner and the category result overwrite it.
       */
      private int selected_item_id = 1;

      /**
       * These strings are compared with the permission names that PermissionHelper and the system
       * report back, so they must match the platform names exactly.
       */
      final  String PERMISSION_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
      final  String PERMISSION_LOCATION_COARSE ="android.permission.ACCESS_COARSE_LOCATION";
      final  String PERMISSION_CAMERA ="android.permission.CAMERA";
      final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
      final String PERMISSION_WRITE_EXTERNAL_STORAGE =  "android.permission.WRITE_EXTERNAL_STORAGE";


    /**
     * The location values are only put into the model while chLocation is checked; otherwise the
     * model gets 0.0 and an empty name.
     */
    private String locationName="";
    private double longitude=0;
    private double latitude=0;
    /**
     * The numeric price parsed by the price watcher; the text field also carries the currency
     * suffix, so validation and the model use this value instead.
     */
    private Long realPrice = 0L;





    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_adverts);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Binds the helper to this activity, so its outcomes arrive in the OnPermissionCallback
        // methods below.
        permissionHelper = PermissionHelper.getInstance(this);



        MyApp.getInstance().onCreate(this);

        edTitle = (AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_title);
        // The title field is hidden, and the model is built with an empty title.
        edTitle.setVisibility(View.GONE);
        edDescription = (AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_textarea_description);
        edPrice = (AutoCompleteTextView) findViewById(R.id.add_adverts_autocomplete_price);
        // The currency must be set before the first price format, so the field starts as "0"
        // followed by the currency.
        MyApp.setCURRENCY(UserController.getInstance().getUser().getCountry());
        edPrice.setText(String.format("%d %s", 0,MyApp.getCURRENCY()));


        edCategory = (TextView) findViewById(R.id.add_adverts_spinner);
        imageDownloaderView = (GridView) findViewById(R.id.add_adverts_gridview);

        txLocationName = (TextView) findViewById(R.id.activity_add_adverts_tx_location);
        // Keeps the field as "<number> <currency>" and realPrice in step with it; for example,
        // typing 5 into "120 CUR" gives "1205 CUR" and realPrice 1205.
        edPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                long st  = System.currentTimeMillis();
                String originalString = s.toString();
                // setText would call this watcher again and loop, so it is removed while the text
                // is rewritten and re-added afterwards.
                edPrice.removeTextChangedListener(this);

                // Drops every non-digit, so the currency suffix and any separators vanish before
                // the number is parsed again.
                originalString = originalString.replaceAll("[^0-9]", "");
                originalString = originalString.replaceAll(" ","");
                // More than 18 digits may not fit in a long; the digits past that are dropped.
                if (originalString.length() > 18) originalString = originalString.substring(0, 18);
                // The cursor is saved before the rewrite and then clamped to the new length,
                // because the formatted text can be shorter than what was typed.
                int lastposition = edPrice.getSelectionStart();

                // Clearing the field turns it back into "0 CUR"; this branch does not restore the
                // cursor.
                if(originalString.length()==0){
                    originalString = "0";
                    edPrice.setText(String.format("%d %s",Long.parseLong(originalString),MyApp.getCURRENCY()));

                }else {

                    edPrice.setText(String.format("%d %s",Long.parseLong(originalString),MyApp.getCURRENCY()));
                    edPrice.setSelection(lastposition > edPrice.getText().length()? edPrice.length() :lastposition);
                }
                edPrice.addTextChangedListener(this);
                long elapsed =   System.currentTimeMillis() -st;


                // At most 18 digits remain, so the parse always fits in a long; an emptied field
                // gives 0 here.
                realPrice = Long.parseLong(originalString);


               Log.d("APP_LOG", "afterTextChanged: "+elapsed);

            }
        });


        chLocation = (SwitchCompat) findViewById(R.id.add_adverts_autocomplete_location);

        Intent intent = getIntent();
        mode = intent.getIntExtra("MODE",1);

        // Edit mode: every field is filled from the incoming model, and the grid starts with that
        // model's photos.
        if(mode == 2){
            //EDIT ADVERTS
           AdvertsGroups model = intent.getParcelableExtra("MODEL");
           position = intent.getIntExtra("POSITION", 0);
           realPrice = model.getPrice();
           // This setText runs the price watcher, which adds the currency suffix and sets
           // realPrice again from the digits.
           edPrice.setText(String.valueOf(realPrice));
           edDescription.setText(model.getDescription());
            selected_item_id = model.getPage_id();
            edCategory.setText(model.getCategory_name());

           // A location counts as set only when both coordinates are non-zero; an advert at
           // exactly latitude 0 or longitude 0 opens with the switch off.
           if(model.getLat()!=0&&model.getLng()!=0){
               chLocation.setChecked(true);
               txLocationName.setText(model.getLocation_name());
               txLocationName.setVisibility(View.VISIBLE);
               latitude = model.getLat();
               longitude = model.getLng();
               locationName = model.getLocation_name();

           }
           // get imageFiles in model.

            adapter = new ImageDownloadGridview2Adapter(this, model.getPhotos());
            imageDownloaderView.setAdapter(adapter);
            imageDownloaderView.setOnItemClickListener(adapter);


        }else {
            //NEW ADVERTS. without any images
            adapter = new ImageDownloadGridview2Adapter(this,0);
            imageDownloaderView.setAdapter(adapter);
            imageDownloaderView.setOnItemClickListener(adapter);

        }





        // Turning the switch on asks for location permission if it is missing, otherwise it opens
        // the map for a result. Turning it off only hides and clears the label; the stored
        // coordinates stay, but the send step ignores them while the switch is off.
        chLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    if(!permissionHelper.isPermissionGranted(PERMISSION_LOCATION)){
                        permissionHelper.setForceAccepting(true).request(PERMISSION_LOCATION);
                    }else {
                        //if permission allow, check permission permantly denined.
                            if (permissionHelper.isPermissionPermanentlyDenied(PERMISSION_LOCATION)) {

                                //SHOW DIALOG SETTINGS  ACTIVITY.
                                showAlertDialogSettings("Настройки", "Приложение необходимо доступ к вашим местаположение",PERMISSION_LOCATION);


                            } else {
                                //permission granted, open the map.

                                startActivityForResult(new Intent(AdvertsAddActivity.this,YandexMapsActivity.class),REQUEST_LOCATION);
                            }

                    }



                }else{
                    txLocationName.setVisibility(View.GONE);
                    txLocationName.setText("");


                }

            }
        });




    }


    /**
     * Loads categories for menu_id with a GET request (action 6). Each response element is an
     * array whose entry at index 1 holds id, parent_id and title. The rows fill maps_groups_array
     * and maps_group, and then back the spinner, whose selection sets selected_item_id.
     */
    private void getListsOpinionsById(int menu_id) {

        url = new MyRequest().add("action",6).add("id", menu_id).build();
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The field i serves as the loop counter here, and it is reset on each response.
                i = 0;

                while (i < response.length()) {
                    // A malformed row is logged and skipped; i still advances after the catch, so
                    // the loop goes on to the next row.
                    try {


                        jsonObject = response.getJSONArray(i).getJSONObject(1);
                        int id = jsonObject.getInt("id");
                        int parent_id = jsonObject.getInt("parent_id");

                        String text = jsonObject.getString("title");

                        if (!maps_group.containsKey(parent_id)) {
                            maps_group.put(parent_id, text);
                        }
                        maps_groups_array.add(new Groups(id, parent_id, text));


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    i++;
                }


                // This local adapter belongs to the spinner and hides the activity's photo-grid
                // adapter field only inside this method.
                CategorySpinnerListAdapter adapter = new CategorySpinnerListAdapter(AdvertsAddActivity.this, 0, maps_groups_array, maps_group);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // The spinner position is used directly as an index into
                        // maps_groups_array.
                        Groups model = maps_groups_array.get(position);
                        selected_item_id = model.getId();


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });


                spinner.setAdapter(adapter);


            }
        }, new Response.ErrorListener() {
            // A failed request is ignored, so the spinner keeps whatever it had before.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });


        MyApp.getRequestQueue().add(jsonArrayRequest);


    }


    /**
     * Checks run in a fixed order: category, description, price, then user. The first failure
     * shows its error and nothing is returned. Only when every check passes is the model put into
     * the result and the activity finished.
     */
    public void onClickSendAdvertsToServer(View view) {


        if (selected_item_id == 1) {
            Toast.makeText(this, "Выберите категорию", Toast.LENGTH_SHORT).show();

        } else if (edDescription.length() == 0) {

            // An empty description gets a field error; one or two characters, such as "ab", fall
            // to the too-short error just below.
            edDescription.setError("Поля пустое");

        } else if (edDescription.length() < 3) {

            edDescription.setError("Слишком короткое предложение");

        } else {
            String s = edDescription.getText().toString();
            Log.d("app_log", s);

                //PRICE.
                if (edPrice.length() == 0) {

                    edPrice.setError("Поля 'Цена' пустое");
                } else {

                    // The field always holds at least "0 CUR", so the real price check is this
                    // parsed value; zero is rejected and the method returns.
                    if (realPrice == 0) {

                        edPrice.setError("Цена не должно быть ровно к 0");
                        return;

                    }

                    //CHECK USER
                    if (UserController.getInstance().getUser().getId() <= 0) {

                        //IF USER NOT EXIST IN DATABASE.
                        Toast.makeText(this, "Дорогой пользователь, произошла ошибка 2! \n Пожалуйста, заново пройдите авторизацию", Toast.LENGTH_SHORT).show();

                    } else {

                        // The category, user id, empty title, description and price come first,
                        // then the user's city and country and the adapter's upload photos. The
                        // three location values are replaced by 0.0, 0.0 and "" unless the switch
                        // is on.
                        AdvertsGroups model = new AdvertsGroups(selected_item_id, UserController.getInstance().getUser().getId(),"",edDescription.getText().toString(), realPrice, UserController.getInstance().getUser().getCity(),UserController.getInstance().getUser().getCountry(),adapter.getUpload_photo(),chLocation.isChecked() ? latitude : 0.0 , chLocation.isChecked() ?  longitude : 0.0, chLocation.isChecked() ? locationName : "" );
                        model.setCategory_name(edCategory.getText().toString());
                        // The adapter's photo models are attached as well, so the caller receives
                        // both the upload list and the photo models.
                        model.setPhotos(adapter.getPhotoModels());


                        Intent intent = new Intent();
                        intent.putExtra("MODEL", model);


                        // A new advert returns MODEL only; an edit also returns POSITION, so the
                        // caller can tell which list entry to replace.
                        if(mode == 1){
                           //ADD ADVERTS,
                        }else if(mode == 2){
                           //EDIT ADVERTS.
                            intent.putExtra("POSITION",position);
                        }

                        // RESULT_OK together with the intent is the only way the entered data
                        // leaves this screen.
                        setResult(RESULT_OK,intent);
                        finish();

                    }

                }
            }


    }


    /**
     * Opens the category picker for a result; the chosen name and id are read in onActivityResult.
     */
    public void onClickSelectCategory(View view) {

        Intent intent = new Intent(this, SelectCategoryActivity2.class);
        startActivityForResult(intent, SelectCategoryActivity2.REQUEST_SELECTED_CATEGORY);


    }


    /**
     * Only the toolbar's home arrow is handled; any other item returns false and is left to
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                success = true;
        }

        return success;
    }


    /**
     * True only for 3 to 10 digits and nothing else, for example "500" or "1234567890".
     */
    private boolean isValidPrice(final String price) {
        return !TextUtils.isEmpty(price) && PATTERN_DIGITS_PRICE.matcher(price).matches();
    }

    /**
     * An empty or null text returns false before the pattern is tried.
     */
    private boolean isValidText(final String text) {
        return !TextUtils.isEmpty(text) && PATTERN_WORDS.matcher(text).matches();
    }

    /**
     * Each request code has its own independent block, so one result can only match the block
     * whose code it carries.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SelectCategoryActivity.REQUEST_SELECTED_CATEGORY) {
            if (data != null) {


                // The picker's name and id replace the current selection; a missing id extra gives
                // 0.
                selected_item_name = data.getStringExtra(SelectCategoryActivity.REQUEST_NAME);
                selected_item_id = data.getIntExtra(SelectCategoryActivity.REQUEST_MODEL_ID, 0);
                edCategory.setText(selected_item_name);



            }

        }

        if(requestCode == REQUEST_LOCATION){

            if (resultCode == RESULT_OK && data!=null) {

                // getStringExtra gives null when USER_MAP is absent, which is why the label below
                // is only updated for a non-null name.
                this.locationName = data.getStringExtra("USER_MAP");
                this.latitude = data.getDoubleExtra("LATITUDE", 0.0);
                this.longitude = data.getDoubleExtra("LONGITUDE", 0.0);




                if (this.locationName != null) {

                    txLocationName.setVisibility(View.VISIBLE);
                    txLocationName.setText(locationName);

                }

                // If this flag is false the switch turns off, and its listener hides and clears
                // the label, although the coordinates just read stay stored.
                boolean UserIsSelectPosition =  data.getBooleanExtra("USER_IS_SELECT_POSITION",false);

                chLocation.setChecked(UserIsSelectPosition);


            } else {
                // User didn't choose any place
                chLocation.setChecked(false);

                // A cancelled map or a result without data clears the whole location, so a later
                // submit sends none of it.
                locationName = "";
                longitude = 0.0;
                latitude = 0.0;
                txLocationName.setVisibility(View.GONE);

            }



        }

        // The camera hands back a small bitmap in "data", which the grid adds as a photo.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null)
            adapter.addPhoto((Bitmap) data.getExtras().get("data"));

        try{

            if (requestCode == PICK_PHOTO_OBV) {




            }

        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * A missing camera permission is requested first; the camera only opens when the permission is
     * already granted and not permanently denied.
     */
    @Override
    public void takePhoto() {
        if(!permissionHelper.isPermissionGranted(PERMISSION_CAMERA)){
            permissionHelper.setForceAccepting(true).request(PERMISSION_CAMERA);
        }else {

            if(permissionHelper.isPermissionPermanentlyDenied(PERMISSION_CAMERA)){
                //SHOW ALERT DIALOG SHOW SETTINGS.
              showAlertDialogSettings("Настройке","Для загрузки вашего фото на объявление необходимо разрешение к камере",PERMISSION_CAMERA);

            }else {
                takePhotoFromCamera();
            }


        }




    }

    /**
     * No output location is given to the camera, so it hands back only the small bitmap that
     * onActivityResult reads from "data".
     */
    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void deletePhoto(int position) {

        // Asks the user to confirm before a photo is removed; deletePhotoAnswer carries out the
        // removal.
        DialogFragment dialogFragment =  AddAdvertsDialog.getInstance(position);
        dialogFragment.show(getFragmentManager(), "TAG");

    }

    @Override
    public void deletePhotoAnswer(int position, boolean answer) {

        // A negative answer leaves the grid unchanged; a positive one removes the photo at the
        // same position that was passed to deletePhoto.
        if(answer){
            adapter.getAdapter().removePhoto(position);
        }

    }




    /**
     * Read access is checked first, then write access; each missing permission is requested, and
     * the method stops there. uploadGallery runs only when both are granted, or later from the
     * permission callbacks once access is given.
     */
    @Override
    public void UploadPhotoFromGallery() {
        //permission check.
        if(!permissionHelper.isPermissionGranted(PERMISSION_READ_EXTERNAL_STORAGE)) {
            //requets permission 
            permissionHelper.setForceAccepting(true).request(PERMISSION_READ_EXTERNAL_STORAGE);
        }else {

            //WE HAVE A PERMISSION.
            //but lets check is permission permanently denied ??

            if(permissionHelper.isPermissionPermanentlyDenied(PERMISSION_READ_EXTERNAL_STORAGE)){
                showAlertDialogSettings("Доступ к памяти","Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона",PERMISSION_CAMERA);

            }else {
                if(!permissionHelper.isPermissionGranted(PERMISSION_WRITE_EXTERNAL_STORAGE)){
                    permissionHelper.setForceAccepting(true).request(PERMISSION_WRITE_EXTERNAL_STORAGE);

                }else {
                    if(permissionHelper.isPermissionPermanentlyDenied(PERMISSION_WRITE_EXTERNAL_STORAGE)){
                        showAlertDialogSettings("Доступ к памяти","Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона",PERMISSION_CAMERA);

                    }else {
                        //WRITEEXTERNALSTORAGE , READEXTERNALSTORAGE .
                        uploadGallery();
                    }
                }



            }


        }

    }

    /**
     * The picker limit is MAX_PICTURE minus the current photos minus one; for example, 2 photos
     * allow 4 more, while 6 photos give 0 and only the toast is shown.
     */
    private void uploadGallery() {

           //Permission Granted && is not permantly denied.

        int count = MAX_PICTURE - adapter.getPhotoCount() - 1;

        if(count >0){
            Picker picker = new Picker.Builder(AdvertsAddActivity.this, new MyPickListener(), R.style.MIP_theme)
                    .setLimit(count)
                    .setToolbarPopupTheme(R.style.AppTheme_PopupOverlay)
                    .build();


            picker.startActivity();


        }else {
            Toast.makeText(this, "Можно выбрать 6 картинок", Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The first permission in the result that is not denied, and that is storage or location,
        // starts its action and returns, so at most one action runs per result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //ПРОВЕРЯЕТ НА ЗАПРОС РАЗРЕШЕНЕЕ.
        for(int i=0;i<permissions.length;i++) {


            if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
                    //PREMISION ALLOW.
                if(permissions[i].equals(PERMISSION_WRITE_EXTERNAL_STORAGE)){
                    uploadGallery();
                    return;
                }
                if(permissions[i].equals(PERMISSION_READ_EXTERNAL_STORAGE)){
                    uploadGallery();
                    return;
                }
                if(permissions[i].equals(PERMISSION_LOCATION)){
                    // Location was just granted, so the map opens right away, just as a checked
                    // switch would open it with permission already in place.
                    startActivityForResult(new Intent(this,YandexMapsActivity.class),REQUEST_LOCATION);
                    return;
                }


            }


        }

    }

    @Override
    public void onPermissionGranted(String[] permissionName) {

        // Only the storage permissions lead to an action here, and break ensures the gallery opens
        // once even when both were granted together.
        for(int i=0;i<permissionName.length;i++){

            if(permissionName[i].equals(PERMISSION_WRITE_EXTERNAL_STORAGE)){
                uploadGallery();

                break;
            }
            if(permissionName[i].equals(PERMISSION_READ_EXTERNAL_STORAGE)){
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

    /**
     * Shows an explanation dialog for camera, storage or location; its button asks for the
     * permission again through requestAfterExplanation.
     */
    @Override
    public void onPermissionNeedExplanation(String permissionName) {

        if (permissionName.equals(PERMISSION_CAMERA)) {
            showAlertDialog("Доступ к камере", "Дорогой пользователь, для загрузки вашего фотографий на объявление необходимо разрешение к камере", permissionName);

        }
        if (permissionName.equals(PERMISSION_WRITE_EXTERNAL_STORAGE)) {

            showAlertDialog("Доступ к памяти телефона", "Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона", permissionName);

        }
        if (permissionName.equals(PERMISSION_READ_EXTERNAL_STORAGE)) {

            showAlertDialog("Доступ к памяти телефона", "Дорогой пользователь, для загрузки ваших фотографий в объявление, необходимо разрешить доступ к галереи телефона", permissionName);

        }
        if (permissionName.equals(PERMISSION_LOCATION)) {

            showAlertDialog("Настройки", "Приложение необходимо доступ к вашим местаположение", permissionName);

        }


    }

    @Override
    public void onPermissionReallyDeclined(String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }


    /**
     * The dialog has only the request button, so closing it any other way leaves the permission
     * unrequested.
     */
    private void showAlertDialog(String title , String message,final String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Запрос разрешение", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         permissionHelper.requestAfterExplanation(permission);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The negative button opens this app's system settings page so the user can grant access by
     * hand; the positive button only closes the dialog.
     */
    private void showAlertDialogSettings(String title , String message,final String permission){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Перейти к настройке", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        // FLAG_ACTIVITY_NEW_TASK opens the settings page in its own task.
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
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }











}
