/*
 * Registration screen that collects a name (or company name plus document number), email,
 * password, phone and location, checks them in a fixed order, and then registers the user with the
 * server through Volley. The location and the chosen push categories arrive from child activities
 * through onActivityResult and sit in fields that the submit path reads when the user taps the
 * next button. Sending needs READ_PHONE_STATE, so a missing grant stops submission, and the
 * permission callbacks run userRegistrateAction11 again once it is granted. A numeric reply is
 * taken as the new user id: the user is stored through UserController, the push categories are
 * sent in a follow-up request, and MainActivity opens.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.PhoneNumberWatcher;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.CountryCitySelectActivity;
import com.fenvadex.android.inJobber.view.activity.MainActivity;
import com.fenvadex.android.inJobber.view.activity.PushNotificationTopicsSelectActivity;
import com.fenvadex.android.inJobber.view.activity.UserLicenseActivity;
import com.fastaccess.permission.base.PermissionHelper;
import com.fastaccess.permission.base.callback.OnPermissionCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the person-type buttons and the next button, for focus changes, and for
 * PermissionHelper results; other buttons reach their handlers by name (onClickSetNewLocation,
 * onClickSelectPushCategory and so on).
 */
public class UserRegistrateActivity extends AppCompatActivity implements  View.OnFocusChangeListener, View.OnClickListener, OnPermissionCallback {

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final String TELEPHONE_PATTERN = "+7[0-9]{1,13}";
    /**
     * Anchored with ^ and checked with matches(), so the whole password must be 6 to 32 characters
     * from this set: Latin letters, digits and the listed symbols; a space or a Cyrillic letter
     * makes it fail.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("^[A-Za-z0-9_\\-\\+!@#$%*|]{6,32}");
    private static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-zА-Яа-я0-9_\\-\\+!@#$%*|]{6,32}");


    private EditText edName, edEmail, edMobilePhone, edPassword;
    private Button btnNextPage, edLocation;
    private TextView txRegistrateClick;
    private PermissionHelper permissionHelper;

    /*Datas*/
    private JSONArray jsPushNotificationCategory;
    /**
     * Category ids returned by the push-topic picker, kept so they can be sent back to the picker
     * as its starting selection; jsPushNotificationCategory holds the same ids as a JSONArray for
     * the follow-up request.
     */
    private int[] selected_category_for_push_notification;

    /**
     * Dialing prefix for each supported country id; a country id that is not in this map gives
     * null from get().
     */
    private HashMap<Integer , String> code_mobile_phone_on_country_id = new HashMap<>();
    /**
     * Location chosen in CountryCitySelectActivity; a country_id of 0 means nothing was chosen,
     * and submission then fills in the Kazakhstan default.
     */
    int city_id = 0;
    int country_id = 0;
    String city_name = "";
    String country_name = "";
    int region_id = 0;
    String region_name = "";
    private ImageButton btnRemoveLocation;
    private Button btnFizLicto, btnUrLicto;
    private EditText edBinNumber;
    /**
     * Switched by the two person-type buttons; UR_LICTO also requires the document number and
     * sends type "2" with it.
     */
    private int mode = FIZ_LICTO; // 1(физ лицо).or.2(юр лицо)
    private final static int FIZ_LICTO = 1;
    private final static int UR_LICTO = 2;
    /**
     * Request codes for startActivityForResult; they must differ so that onActivityResult can tell
     * a location result from a push-category result.
     */
    public static int INTENT_CHANGE_LOCATION = 12;

    public static final int SELECT_PUSH_NOTIFICATION_CATEGORY = 2;

    // COUNTRY LIST

    private final int  KAZAKHSTAN = 81;
    /**
     * Country ids used as keys in code_mobile_phone_on_country_id and as cases in
     * setMobileMaxLength.
     */
    private final int  RUSSIAN = 82;
    private final int  UKRAINA = 88;
    private final int  BELARUS = 89;
    private final int  KYRGYZSTAN = 90;
    private final int  UZBEKISTAN = 91;

    /**
     * Registration is blocked until this permission is granted; userRegistrateAction11 checks it
     * just before building the request.
     */
    final String PERMISSION = Manifest.permission.READ_PHONE_STATE;
    /**
     * Binds the views, wires click listeners, hides the document-number field and the
     * remove-location button until they are needed, and sets up the phone formatter with a bare
     * "+" prefix.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registrate);
        MyApp.getInstance().onCreate(UserRegistrateActivity.this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getApplicationContext is passed here in addition to the activity passed earlier; both
        // calls go to the same MyApp singleton.
        MyApp.getInstance().onCreate(getApplicationContext());
        permissionHelper = PermissionHelper.getInstance(this);
        edName = (EditText) findViewById(R.id.registrate_autocomplete_name);
        edEmail = (EditText) findViewById(R.id.registrate_autocomplete_email);
        edMobilePhone = (EditText) findViewById(R.id.registrate_autocomplete_mobile_phone);
        edPassword = (EditText) findViewById(R.id.registrate_autocomplete_password);
        edLocation = (Button) findViewById(R.id.registrate_spinner_select_location);
        btnRemoveLocation = (ImageButton) findViewById(R.id.registrate_btn_remove_location);
        btnFizLicto = (Button) findViewById(R.id.state_fiz_licto);
        btnFizLicto.setOnClickListener(UserRegistrateActivity.this);

        btnUrLicto = (Button) findViewById(R.id.state_ur_licto);
        btnUrLicto.setOnClickListener(UserRegistrateActivity.this);

        edBinNumber = (EditText) findViewById(R.id.registrate_autocomplete_bin);
        // Hidden because the screen starts in FIZ_LICTO mode; only the UR_LICTO button shows it.
        edBinNumber.setVisibility(View.GONE);

        btnRemoveLocation.setVisibility(View.GONE);
        btnNextPage = (Button) findViewById(R.id.nextButton);
        btnNextPage.setOnClickListener(UserRegistrateActivity.this);
        txRegistrateClick = (TextView)findViewById(R.id.activity_user_registrate_license);

        Spanned t1 = Html.fromHtml("Нажимая \"Принять\", Вы принимаете условия \n " +
                "<a href=\"activity-run://UserLicenseActivity\">пользовательского соглашения</a>");
        txRegistrateClick.setText(t1);
        UserController.getInstance();
        initCountryCode();
        // Gives "+7", the prefix mapped to KAZAKHSTAN in initCountryCode, which must run first or
        // get() returns null.
        String countryNumberCode = code_mobile_phone_on_country_id.get(KAZAKHSTAN);
        edMobilePhone.addTextChangedListener(new PhoneNumberWatcher("+"));

        // FLAG_DEBUGGABLE is set only for debuggable builds, so release builds start with empty
        // fields.
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            // Prefill test data in debuggable builds
            edMobilePhone.setText(countryNumberCode);
            edName.setText("Tester");
            edEmail.setText("tester@"+new Random().nextInt(99) +"mail.example");
            edPassword.setText("PASSWORD_PLACEHOLDER");
            edMobilePhone.setText("+77000000000");
        }

    }

    /**
     * Russia and Kazakhstan share "+7", so the prefix alone cannot tell them apart; country_id is
     * what decides the length limit.
     */
    private void initCountryCode(){
        // 7 Kazakhstan*
        code_mobile_phone_on_country_id.put(KAZAKHSTAN,"+7");
        // +7 Россия*
        code_mobile_phone_on_country_id.put(RUSSIAN,"+7");
        //+380 Украина*
        code_mobile_phone_on_country_id.put(UKRAINA,"+380");
        //+375 Беларусь*
        code_mobile_phone_on_country_id.put(BELARUS,"+375");
        //Кыргыстан*
        code_mobile_phone_on_country_id.put(KYRGYZSTAN,"+996");
        //Узбекистан*
        code_mobile_phone_on_country_id.put(UZBEKISTAN,"+998");
    }

    /**
     * Casts without checking the type, so only AutoCompleteTextView instances may be registered
     * with this listener or the cast throws ClassCastException.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            ((AutoCompleteTextView) v).showDropDown();
        }
    }

    /**
     * Empty or null input returns false before matching; otherwise the whole text must match
     * Android's built-in Patterns.EMAIL_ADDRESS.
     */
    private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    private boolean isValidPhoneNumber(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.PHONE.matcher(target).matches();
        }
    }

    /**
     * The two person-type buttons behave like a toggle: the chosen one is disabled and the other
     * enabled, so tapping the active one again is impossible.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextButton:
                userRegistrateAction11();
                break;
            // Clears the name because its meaning changes with the mode; here the hint asks for a
            // personal name and the document field is hidden.
            case R.id.state_fiz_licto:
                edName.setText("");
                edName.setHint("Имя");
                edBinNumber.setVisibility(View.GONE);
                mode = FIZ_LICTO;
                btnFizLicto.setEnabled(false);
                btnUrLicto.setEnabled(true);
                break;
            // Company mode: the name field now holds the company name and the document number
            // becomes visible and required.
            case R.id.state_ur_licto:
                edName.setText("");
                edName.setHint("Название компаний");
                edBinNumber.setVisibility(View.VISIBLE);
                mode = UR_LICTO;
                btnFizLicto.setEnabled(true);
                btnUrLicto.setEnabled(false);
                break;
        }
    }

    /**
     * Runs the checks top to bottom and stops at the first failure, so only one error is shown per
     * tap; the request is sent only when every field passes and the permission is granted, and the
     * permission callbacks call this method again after a grant.
     */
    private void userRegistrateAction11(){
        /*Обнуление прошлых ошибок*/
        edName.setError(null);
        edEmail.setError(null);
        edMobilePhone.setError(null);
        edBinNumber.setError(null);
        // Errors from an earlier tap were cleared just above, so a field that is now valid loses
        // its old message.
        if (edName.length() == 0) {
            edName.setError("Поля слишком короткое");
        } else if(edName.length() == 0){
            edName.setError("Без спец.символов и минимум 8");
        } else if (mode == UR_LICTO && edBinNumber.length() < 6) {
            edBinNumber.setError("Номер документа не правильно");
        } else if (edEmail.length() == 0) {
            edEmail.setError("Неправильный E-mail");
        } else if (!isValidEmail(edEmail.getText().toString())) {
            edEmail.setError("Неправильный email");
        } else if (edPassword.length() == 0 ) {
            edPassword.setError("Неправильный пароль");
        }else if(!isValidPassword(edPassword.getText().toString())){
            edPassword.setError("Только латинский заглавный и строчные символы, цифры до 32 длины и минимум 8");
        }else if (edMobilePhone.length() < 5) {
            edMobilePhone.setError("Неправильно набран номер");
        }else if (!permissionHelper.isPermissionGranted(PERMISSION)) {
            permissionHelper.setForceAccepting(true)
                    .request(PERMISSION);
        } else if(permissionHelper.isPermissionPermanentlyDenied(PERMISSION)){
            showAlertDialogSettings("Настройки", "Дорогой пользователь, регистрация не может быть завершена, " +
                    "так как вы отказались от разрешения доступа к системным настройкам телефона. Для завершения регистрации, перейдите к системным настройкам и разрешите доступ.",PERMISSION);
        }  else {
            // Removes spaces, such as any the formatting watcher puts in, so "+7 700 000 00 00" is
            // sent as "+77000000000".
            String phone = edMobilePhone.getText().toString().replace(" ", "");
            // No location was picked, or it was cleared, so the user is registered with Kazakhstan
            // and the default city id and name set here.
            if (country_id == 0){
                // DEFAULT Alamty
                country_id = KAZAKHSTAN;
                city_id = 165;
                city_name = "Алматы";
                country_name = "Казахстан";
            }

            // The first argument is 0 because the server assigns the real id; this object is only
            // used to build the request body.
            User user = new User(0,edName.getText().toString(),
                    edEmail.getText().toString(),
                    phone,
                    country_id,
                    city_id,
                    city_name);

            /*Юр лицо*/
            if (mode == UR_LICTO) {
                // Only company users get a document number and type "2"; for FIZ_LICTO whatever
                // User holds by default is sent.
                user.setBin(edBinNumber.getText().toString());
                user.setType("2");
            }

            // MyApp reports "NOT_HAVE_PERMISSION" in place of an IMEI when it cannot read one, and
            // registration is stopped with the settings dialog rather than sent without it.
            if(MyApp.getInstance().getPhoneImei().equals("NOT_HAVE_PERMISSION")){
                showAlertDialogSettings("Настройки", "Дорогой пользователь, регистрация не может быть завершена, " +
                        "так как вы отказались от разрешения доступа к системным настройкам телефона. Для завершения регистрации, перейдите к системным настройкам и разрешите доступ.",PERMISSION);
            } else  {
                // Built once, before the request, so the body holds the values as they were at tap
                // time; it can be null if JSON building or encoding failed.
                final String registrateData = sendRegistrateDataFromServer(user, edPassword.getText().toString().trim());


                // The listener below runs later on the main thread and needs a final copy of the
                // cleaned phone; the name and email, however, are read from the fields again when
                // the reply arrives.
                final String finalPhone = phone;
                // POST to the URL that MyRequest builds with action 11; the form data goes in the
                // body through getBody below, not in the URL.
                StringRequest registrateRequest = new StringRequest(Request.Method.POST, new MyRequest().add("action", "11").build(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("app_log", response);
                                /* Получение ответа с сервера */
                                String answerfromServer = "";
                                try {
                                    // Wrapping the reply in brackets lets JSONArray parse one bare
                                    // value: a reply of 57 becomes [57], getString(0) returns "57"
                                    // and parseInt gives the id 57.
                                    JSONArray answerJson = new JSONArray("[" + response + "]");
                                    answerfromServer = answerJson.getString(0);
                                    // A reply that is not a whole number, for example a quoted
                                    // message, throws NumberFormatException, and that message is
                                    // shown in the toast below.
                                    int newUserId = Integer.parseInt(answerfromServer);

                                    // Unlike the request object, this User carries the server id
                                    // and the country name so that the stored copy is complete.
                                    UserController.getInstance().setUser(new User(
                                            newUserId,
                                            edName.getText().toString(),
                                            edEmail.getText().toString(),
                                            finalPhone,
                                            country_id,
                                            city_id,
                                            city_name,
                                            country_name
                                    ));

                                    // Only runs if the user picked push categories; the follow-up
                                    // request is not waited for, so registration continues
                                    // straight away.
                                    if (jsPushNotificationCategory != null) {
                                        try {
                                            // The JSON array text, such as [3,7], is URL-encoded
                                            // because it is passed as a query parameter in a GET
                                            // URL.
                                            String query = URLEncoder.encode(jsPushNotificationCategory.toString(), "utf-8");
                                            String new_url = new MyRequest()
                                                    .add("action", 18)
                                                    .add("user_id", newUserId)
                                                    .add("items_array", query)
                                                    .build();
                                            out(answerJson);
                                            out(new_url);
                                            Log.d("app_log_URL", "UserRegistrateActivity.getSelectedCategory(): " + new_url);
                                            // Its reply is only logged and its error handler does
                                            // nothing, so a failure here does not undo or block
                                            // the registration.
                                            StringRequest myReq = new StringRequest(Request.Method.GET,
                                                    new_url,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            out(response);
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {

                                                        }
                                                    });
                                            MyApp.getRequestQueue().add(myReq);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }



                                    // Must come after setUser so that the new user is what gets
                                    // written to shared preferences.
                                    UserController.getInstance().saveUserIntoShareMemory();

                                    Log.d("app_log", MyApp.getInstance().getSharedPre().getString(User.USER_SHARE_KEY, " Пользоватль не сохранился"));
                                    Log.d("app_log", "GSON:?? " + UserController.getInstance().getUser().toString());
                                    MyApp.getInstance().trackEvent("Пользователь", "Успешная регистрация", "");
                                    // finish() removes the registration screen so Back from
                                    // MainActivity does not return to it.
                                    startActivity(new Intent(UserRegistrateActivity.this, MainActivity.class));
                                    finish();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (NumberFormatException e) {
                                    // answerfromServer holds the text the server sent, so the user
                                    // sees the server's message.
                                    Toast.makeText(UserRegistrateActivity.this, answerfromServer, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Covers network and HTTP errors; the fields stay as they are, so the user
                        // can tap again to retry.
                        Log.d("app_log", error.toString());
                        Toast.makeText(UserRegistrateActivity.this, "Регистрация не пройдена! Попробуйте, проверьте интернет и попробуйте еще раз", Toast.LENGTH_SHORT).show();
                    }
                }) {
                    // Sends the form body "data=<encoded JSON>"; if registrateData is null, string
                    // concatenation makes the body "data=null".
                    @Override
                    public byte[] getBody() {
                        return ("data=" + registrateData).getBytes();
                    }
                };
                // Volley runs the request off the main thread and delivers the listener callbacks
                // back on it.
                MyApp.getRequestQueue().add(registrateRequest);
            }

        }
    }

    private boolean isValidName(String s){
        return (!TextUtils.isEmpty(s) && NAME_PATTERN.matcher(s).matches());
    }

    /**
     * Empty or null returns false, and otherwise the whole string must match PASSWORD_PATTERN:
     * "abc12" has only 5 characters and fails, "abc123" passes.
     */
    private boolean isValidPassword(String s){
        return (!TextUtils.isEmpty(s) && PASSWORD_PATTERN.matcher(s).matches());
    }

    /**
     * Avoids repeating the brand when the model already contains it: manufacturer "HTC" with model
     * "HTC One" gives "HTC ONE", while "Google" with "Pixel 3" gives "GOOGLE PIXEL 3"; startsWith
     * is case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model.toUpperCase();
        }
    }

    /**
     * @return the registration data, URL-encoded, for the POST body ("data="); it holds the password, so it stays out of the URL
     */
    @Nullable
    public String sendRegistrateDataFromServer(User newuser, String password) {

        // Also writes the IMEI and device model into the User it is given, so the caller's object
        // changes; the finished JSON is URL-encoded so it can go after "data=" in a form body.
        JSONObject jsObject = new JSONObject();

        try {
            /*Add new fields*/
            newuser.setImei_code(MyApp.getInstance().getPhoneImei());
            newuser.setDevice_model(getDeviceName().trim());
            jsObject.put("name", newuser.getName());
            jsObject.put("email", newuser.getEmail());
            jsObject.put("country", newuser.getCountry());
            jsObject.put("city", newuser.getCity());
            jsObject.put("password", password);
            jsObject.put("imei_code", newuser.getImei_code());
            jsObject.put("phone", newuser.getPhone());
            jsObject.put("device_model", newuser.getDevice_model());
            // JSONObject.put with a null value removes the key, so if the type or the document
            // number is null it is left out of the JSON rather than sent as null.
            jsObject.put("type", newuser.getType());
            jsObject.put("bin", newuser.getBin());
            String query = URLEncoder.encode(jsObject.toString(), "utf-8");
            return query;
        } catch (JSONException e) {
            Log.e("app_log", "JSON параметр не правильный");
        } catch (UnsupportedEncodingException e) {
            Log.e("app_log", "Не смог конвертировать данные в HTML");
            e.printStackTrace();
        }
        // Reached only when a key is invalid or UTF-8 encoding fails; the caller then sends
        // "data=null".
        return null;
    }

    /**
     * Passes any earlier selection to the picker under SELECTED_ARRAY_MODEL, the same key
     * onActivityResult reads back, so that reopening the picker can start from what was chosen
     * before.
     */
    public void onClickSelectPushCategory(View view) {
        Intent intent = new Intent(UserRegistrateActivity.this, PushNotificationTopicsSelectActivity.class);
        if (selected_category_for_push_notification != null && selected_category_for_push_notification.length > 0) {
            intent.putExtra("SELECTED_ARRAY_MODEL", selected_category_for_push_notification);
        }
        startActivityForResult(intent, SELECT_PUSH_NOTIFICATION_CATEGORY);
    }


    /**
     * Toolbar Up simply closes the screen; the call to super still runs afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The else below belongs to the data != null check, so a push-category result with no data
     * clears the JSON copy but keeps the int array.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        /*
        * После выбора категорий пуш уведомление
        * */
        if (requestCode == SELECT_PUSH_NOTIFICATION_CATEGORY)
        if(data!=null)
        try {
            /*Массив ID of category пуш уведомление*/
            selected_category_for_push_notification = data.getIntArrayExtra("SELECTED_ARRAY_MODEL");
            // A fresh array on each result replaces the previous choice instead of adding to it.
            jsPushNotificationCategory = new JSONArray();
            // getIntArrayExtra returns null when the extra is missing, and looping over null
            // throws the NullPointerException caught below, so "nothing chosen" becomes the null
            // state.
            for (int i : selected_category_for_push_notification) {
                jsPushNotificationCategory.put(i);
            }
        } catch (NullPointerException e) {
            // Both fields are cleared together so that the follow-up request in the registration
            // reply is skipped.
            selected_category_for_push_notification = null;
            jsPushNotificationCategory = null;
            Log.d("app_log", e.toString());
            Log.d("app_log", "Пользователь ничего не выбраль");
        } else {
            jsPushNotificationCategory = null;
        }


        /*
         * После выбора местонахождение пользователя
         */
        if (requestCode == INTENT_CHANGE_LOCATION && data != null) {
            // Missing int extras default to 0, so a result without COUNTRY_ID leaves country_id at
            // 0 and submission falls back to the default location.
            city_id = data.getIntExtra("CITY", 0);
            country_id = data.getIntExtra("COUNTRY_ID", 0);
            city_name = data.getStringExtra("CITY_NAME");
            country_name = data.getStringExtra("COUNTRY_NAME");
            region_id = data.getIntExtra("REGION_ID", 0);
            region_name = data.getStringExtra("REGION_NAME");

            btnRemoveLocation.setVisibility(View.VISIBLE);
            // The label joins the names with commas, for example "Казахстан,<region>,<city>"; a
            // missing string extra shows as "null".
            edLocation.setText(country_name
                    + "," + region_name
                    + "," + city_name);
            /*Применить телефон формат для данного страны*/
            String countryNumberCode = code_mobile_phone_on_country_id.get(country_id);
            // The text is cleared before the watcher for the new prefix is added, and the prefix
            // is set afterwards so that the new watcher sees it.
            edMobilePhone.setText("");
            // Each location result adds another PhoneNumberWatcher; earlier ones, including the
            // "+" watcher from onCreate, stay attached to the field.
            edMobilePhone.addTextChangedListener(new PhoneNumberWatcher(countryNumberCode));
            /*Применить максимальный длина телефона привязка страны*/
            setMobileMaxLength(edMobilePhone, country_id);
            /*Добавить код телефона формат*/
            edMobilePhone.setText(countryNumberCode);
            edMobilePhone.setClickable(true);
            edMobilePhone.setEnabled(true);

        }

    }

    /**
     * Применить максимальный длина телефона
     * @param edit
     * @param country_id
     */
    private void setMobileMaxLength(EditText edit, int country_id){
        // 12 is the limit for any country id not listed below; for example RUSSIAN gives 16 and
        // UZBEKISTAN gives 17, counting the prefix and any spaces in the field.
        int maxlength = 12;
        switch (country_id){
            case KAZAKHSTAN: maxlength = 15;break; //Kazahstan*
            case RUSSIAN: maxlength = 16;break;// +7 Россия
            case UKRAINA: maxlength = 15;break;//+380 Украина
            case BELARUS: maxlength = 15;break;//+375 Беларусь
            case KYRGYZSTAN: maxlength = 15;break;//Кыргыстан
            case UZBEKISTAN: maxlength = 17;break;//Узбекистан
        }

        /*Длина*/
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
    }

    /**
     * Logs any value under the "app_log" tag; String.valueOf turns null into "null", so it never
     * throws.
     */
    public void out(Object s ){
        Log.d("app_log",String.valueOf(s));
    }

    public void OnClickOpenLicensePage(View view) {
        startActivity(new Intent(UserRegistrateActivity.this,UserLicenseActivity.class));
    }

    /**
     * The result comes back in onActivityResult under INTENT_CHANGE_LOCATION.
     */
    public void onClickSetNewLocation(View view) {
        startActivityForResult(new Intent(UserRegistrateActivity.this, CountryCitySelectActivity.class), INTENT_CHANGE_LOCATION);
    }

    /**
     * Resetting country_id to 0 makes the next submission use the Kazakhstan default; the phone
     * prefix, watchers and length filter set by the last pick are left as they are.
     */
    public void onClickClearLocation(View view) {
        /*Очистить местонахождения пользователя*/
        city_id = 0;
        region_id = 0;
        country_id = 0;
        city_name = "";
        region_name = "";
        country_name = "";
        edLocation.setText(getString(R.string.select_location));
        btnRemoveLocation.setVisibility(View.GONE);
    }

    /**
     * Retries the whole submission, so the form is checked again before anything is sent.
     */
    @Override
    public void onPermissionGranted(@NonNull String[] permissionName) {
       userRegistrateAction11();
    }

    @Override
    public void onPermissionDeclined(@NonNull String[] permissionName) {

    }

    @Override
    public void onPermissionReallyDeclined(@NonNull String permissionName) {

    }

    @Override
    public void onNoPermissionNeeded() {

    }

    @Override
    public void onPermissionPreGranted(@NonNull String permissionsName) {

    }

    /**
     * Any entry for PERMISSION that was granted triggers a retry; a refusal only shows the
     * settings dialog when the helper reports a permanent denial, and a plain refusal does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_DENIED && permissions[i].equals(PERMISSION)) {
              userRegistrateAction11();
            } else if (permissions[i].equals(PERMISSION) && permissionHelper.isPermissionPermanentlyDenied(PERMISSION)) {
              // Refused with "don't ask again": only the system settings can grant it now
              showAlertDialogSettings("Настройки", "Дорогой пользователь, регистрация не может быть завершена, " +
                      "так как вы отказались от разрешения доступа к системным настройкам телефона. Для завершения регистрации, перейдите к системным настройкам и разрешите доступ.",PERMISSION);
            }
        }

    }

    /**
     * The helper calls this when an explanation should come before asking again; the dialog's
     * button then asks once more.
     */
    @Override
    public void onPermissionNeedExplanation(@NonNull String permissionName) {
        if (permissionName.equals(PERMISSION)) {
            showAlertDialog("Настройки", "Для завершения регистрации, необходимо разрешение на получение системных данных вашего телефона",permissionName);
        }

    }

    /**
     * Show simple dialog
     *
     * @param title
     * @param message
     */
    private void showAlertDialog(@Nullable String title, @Nullable String message, @NonNull final String permission) {
        // The dialog has only a positive button, which calls requestAfterExplanation, so the grant
        // result again comes back through the permission callbacks.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Запрос разрешение", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionHelper.requestAfterExplanation(permission);
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Show simple dialog
     *
     * @param title
     * @param message
     */
    private void showAlertDialogSettings(@Nullable String title, @Nullable String message, @NonNull final String permission) {
        // The negative button opens this app's system settings page, where the permission can be
        // switched on by hand; the positive button only closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Перейти к настройке", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Intent to open application details settings
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", UserRegistrateActivity.this.getPackageName(), null));
                        // setFlags replaces all flags with CLEAR_TASK, and addFlags then adds
                        // NEW_TASK; CLEAR_TASK only takes effect when NEW_TASK is set too.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.cancel();
                    }
                })
                .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog without registering; the user can tap the next button
                        // again later.
                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }
}
