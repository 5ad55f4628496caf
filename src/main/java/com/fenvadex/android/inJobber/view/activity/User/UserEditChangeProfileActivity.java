/*
 * Lets a signed-in user edit their profile: onCreate fills the name, email, phone and location
 * fields from the user held by UserController, and the next button checks them in a fixed order,
 * sends the change with Volley, then updates and saves the cached user and closes. Location and
 * push-notification category choices come back from two child screens through onActivityResult,
 * keyed by INTENT_CHANGE_LOCATION and SELECT_PUSH_NOTIFICATION_CATEGORY. A new location also
 * resets the phone field to that country's dial code and length limit. The id and name fields,
 * telephone_number_length and jsPushNotificationCategory hold these choices until the save.
 * Account deletion goes through a ConfirmDialog whose answer arrives in getMessageFromDialog.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.PhoneNumberWatcher;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.Auth2Activity;
import com.fenvadex.android.inJobber.view.activity.CountryCitySelectActivity;
import com.fenvadex.android.inJobber.view.activity.PushNotificationTopicsSelectActivity;
import com.fenvadex.android.inJobber.view.dialogs.ConfirmDialog;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * onClick serves only the next button, and ConfirmDialog.Communicator delivers the delete-account
 * answer to getMessageFromDialog.
 */
public class UserEditChangeProfileActivity extends AppCompatActivity implements View.OnClickListener, ConfirmDialog.Communicator {
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final String TELEPHONE_PATTERN = "+7[0-9]{1,13}";
    /**
     * Accepts 6 to 32 characters drawn from ASCII letters, digits, underscore, minus, plus and the
     * symbols !@#$%*|.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(
            "^[A-Za-z0-9_\\-\\+!@#$%*|]{6,32}");
    private static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-z\u0410-\u042f\u0430-\u044f0-9_\\-\\+!@#$%*|]{6,32}");

    private AppCompatEditText edName, edEmail, edMobilePhone;
    private Button btnNextPage, edLocation;
    private ImageButton btnRemoveLocation;
    private String[] _titles;
    ProgressDialogFragment fragment;
    /**
     * Location state shared by onCreate, onActivityResult and the save; 0 and "" mean no location,
     * which is what onClickClearLocation writes back.
     */
    int city_id = 0;
    int country_id = 0;
    String city_name = "";
    String country_name = "";
    int region_id = 0;
    String region_name = "";
    /**
     * Exact length the phone text must have for onClick to accept it; setMobileMaxLength
     * overwrites it whenever a country is applied.
     */
    int telephone_number_length = 12;
    HashMap<String, Integer> maps_country = new HashMap<>();
    HashMap<String, Integer> maps_city = new HashMap<>();
    /**
     * Null means no category change will be sent after the profile save; onActivityResult builds
     * it from the ids returned by the selection screen.
     */
    private JSONArray jsPushNotificationCategory;
    public static final int SELECT_PUSH_NOTIFICATION_CATEGORY = 2;
    private int[] selected_category_for_push_notification;
    /**
     * Maps a country id to its dial code; filled by initCountryCode and read whenever a country is
     * applied to the phone field.
     */
    private HashMap<Integer, String> code_mobile_phone_on_country_id = new HashMap<>();
    /**
     * These ids are the keys of the dial-code map and the cases of setMobileMaxLength, so they
     * must match the COUNTRY_ID values the location screen returns.
     */
    private final int KAZAKHSTAN = 81;
    private final int RUSSIAN = 82;
    private final int UKRAINA = 88;
    private final int BELARUS = 89;
    private final int KYRGYZSTAN = 90;
    private final int UZBEKISTAN = 91;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_change_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("\u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0444\u0438\u043b\u044f");

        // The up arrow is handled in onOptionsItemSelected, which closes the screen without
        // saving.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MyApp.getInstance().onCreate(getApplicationContext());

        edName = (AppCompatEditText) findViewById(R.id.registrate_autocomplete_name);
        // The user is read once here; the fields below dereference it with no null check.
        final User user = UserController.getInstance().getUser();
        edEmail = (AppCompatEditText) findViewById(R.id.registrate_autocomplete_email);
        edMobilePhone = (AppCompatEditText) findViewById(R.id.registrate_autocomplete_mobile_phone);
        btnNextPage = (Button) findViewById(R.id.nextButton);
        btnNextPage.setOnClickListener(this);
        edLocation = (Button) findViewById(R.id.registrate_spinner_select_location);
        btnRemoveLocation = (ImageButton) findViewById(R.id.registrate_btn_remove_location);
        btnRemoveLocation.setVisibility(View.GONE);


        new MyApp().onCreate(getApplicationContext());

        edName.setText(user.getName());
        edEmail.setText(user.getEmail());
        edMobilePhone.setText(user.getPhone());

        city_name = user.getCity_name();
        country_name = user.getCountry_name();
        country_id = user.getCountry();
        city_id = user.getCity();
        // Shows only country and city, e.g. "A, B"; a location picked later also shows the region.
        edLocation.setText(String.format("%s, %s", country_name, city_name));

        UserController.getInstance();
        // The map must be filled before the dial-code lookup below, or every lookup would return
        // null.
        initCountryCode();

        // Any exception thrown while setting up the phone field falls to the catch, which empties
        // the field and makes it unclickable.
        try {
            country_id = UserController.getInstance().getUser().getCountry();
            String countryNumberCode = code_mobile_phone_on_country_id.get(country_id);
            // The watcher is attached before the stored phone is written back, so that text passes
            // through it.
            edMobilePhone.addTextChangedListener(new PhoneNumberWatcher(countryNumberCode));
            edMobilePhone.setText(user.getPhone());
            edMobilePhone.setClickable(true);
            // Sets the input limit and telephone_number_length for the stored country, e.g. 16 for
            // RUSSIAN.
            setMobileMaxLength(edMobilePhone, country_id);
            edMobilePhone.setEnabled(true);
        }
        catch (Exception e){
            edMobilePhone.setClickable(false);
            edMobilePhone.setText("");
        }
    }

    private void initCountryCode() {
        // KAZAKHSTAN and RUSSIAN share the same code, so their fields start alike and only the
        // length limits differ.
        code_mobile_phone_on_country_id.put(KAZAKHSTAN, "+7");
        code_mobile_phone_on_country_id.put(RUSSIAN, "+7");
        code_mobile_phone_on_country_id.put(UKRAINA, "+380");
        code_mobile_phone_on_country_id.put(BELARUS, "+375");
        code_mobile_phone_on_country_id.put(KYRGYZSTAN, "+996");
        code_mobile_phone_on_country_id.put(UZBEKISTAN, "+998");
    }

    /**
     * Fetches the user's current push categories, then opens the selection screen with them; the
     * screen's result comes back in onActivityResult under SELECT_PUSH_NOTIFICATION_CATEGORY.
     */
    private void getUserPushNotification() {
        fragment = ProgressDialogFragment.newInstance();
        // The progress dialog stays up until one of the two Volley callbacks dismisses it.
        fragment.show(getSupportFragmentManager(), "DIALOG");
        String url = new MyRequest()
                .add("action", 33)
                .add("user_id", UserController.getInstance().getUser().getId())
                .build();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                fragment.dismissAllowingStateLoss();
                //Parse the push notification categories the user already has
                selected_category_for_push_notification = new int[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // Each response entry is expected to be an array whose element at index 1
                        // holds item_id; an entry that fails to parse leaves a 0 at its slot.
                        selected_category_for_push_notification[i] = response.getJSONArray(i).getJSONObject(1).getInt("item_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent(UserEditChangeProfileActivity.this, PushNotificationTopicsSelectActivity.class);
                //Pass the ids of the already selected categories
                if (selected_category_for_push_notification != null && selected_category_for_push_notification.length > 0) {
                    intent.putExtra("SELECTED_ARRAY_MODEL", selected_category_for_push_notification);
                }

                startActivityForResult(intent, SELECT_PUSH_NOTIFICATION_CATEGORY);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (fragment != null) {
                    fragment.dismissAllowingStateLoss();
                }

                //On error open the selection anyway so the user can fill it in
                Intent intent = new Intent(UserEditChangeProfileActivity.this, PushNotificationTopicsSelectActivity.class);
                // A failed fetch still opens the selection screen, just without the preselected
                // ids.
                startActivityForResult(intent, SELECT_PUSH_NOTIFICATION_CATEGORY);

            } 
        });
        MyApp.getRequestQueue().add(request);

    }

    private boolean isValidEmail(CharSequence target) {
        // Empty text fails before the Patterns.EMAIL_ADDRESS match is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private boolean isValidPhoneNumber(CharSequence target) {
        // Empty text fails before the Patterns.PHONE match is tried.
        return !TextUtils.isEmpty(target) && Patterns.PHONE.matcher(target).matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Read the selected push notification categories
        if (requestCode == SELECT_PUSH_NOTIFICATION_CATEGORY)
        if (data != null) {
            try {
                // If the extra is missing, getIntArrayExtra yields null and the loop throws
                // NullPointerException, which the catch turns into "no selection". A returned {3,
                // 7} becomes the JSONArray [3,7].
                selected_category_for_push_notification = data.getIntArrayExtra("SELECTED_ARRAY_MODEL");
                jsPushNotificationCategory = new JSONArray();
                for (int s : selected_category_for_push_notification) {
                    jsPushNotificationCategory.put(s);
                }
            } catch (NullPointerException e) {
                selected_category_for_push_notification = null;
                jsPushNotificationCategory = null;
                Log.d("app_log", e.toString());
                Log.d("app_log", "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u0432\u044b\u0431\u0440\u0430\u043b\u044c");
            }
        }
        else {
            jsPushNotificationCategory = null;
        }



        //Read the selected location
        if (requestCode == UserRegistrateActivity.INTENT_CHANGE_LOCATION && data != null) {
            // Missing extras fall back to 0, the same value that means no location.
            city_id = data.getIntExtra("CITY", 0);
            country_id = data.getIntExtra("COUNTRY_ID", 0);
            city_name = data.getStringExtra("CITY_NAME");
            country_name = data.getStringExtra("COUNTRY_NAME");
            region_id = data.getIntExtra("REGION_ID", 0);
            region_name = data.getStringExtra("REGION_NAME");
            btnRemoveLocation.setVisibility(View.VISIBLE);
            // Joins the names with bare commas, e.g. "A,R,C".
            edLocation.setText(country_name +"," + region_name + "," + city_name);

            String countryNumberCode = code_mobile_phone_on_country_id.get(country_id);
            // The field is cleared before the new watcher is attached, then prefilled with the
            // dial code, e.g. "+380" for UKRAINA; the user must complete it to the exact length
            // set next.
            edMobilePhone.setText("");
            edMobilePhone.addTextChangedListener(new PhoneNumberWatcher(countryNumberCode));
            edMobilePhone.setText(countryNumberCode);
            edMobilePhone.setClickable(true);
            setMobileMaxLength(edMobilePhone, country_id);
            edMobilePhone.setEnabled(true);
        }
    }



    public void out(Object str) {
        // String.valueOf lets any object be logged, with null logged as "null".
        Log.d("app_log", String.valueOf(str));
    }


    @Override
    public String getMessageFromDialog(String dialog_name, boolean status) {
        // Only a confirm acts; dialog_name is not checked, and the method returns null in both
        // cases.
        if (status) {
            // The request has null listeners, so its result is neither awaited nor handled before
            // the local data is cleared.
            MyApp.getRequestQueue().add(new StringRequest(Request.Method.GET, new MyRequest()
                    .add("action", 12)
                    .add("user_id", UserController.getInstance().getUser().getId())
                    .build(), null, null));
            UserController.getInstance().clearUserData();
            // CLEAR_TASK with NEW_TASK drops this screen and everything under it, so back cannot
            // return to the deleted profile.
            startActivity(new Intent(this, Auth2Activity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextButton:
                // Old errors are cleared first; the else-if chain then marks only the first
                // failing field, checking name, then email, then phone.
                edName.setError(null);
                edEmail.setError(null);
                edMobilePhone.setError(null);
                //Name
                if (edName.length() == 0) {
                    edName.setError("\u041f\u043e\u043b\u044f \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043a\u043e\u0440\u043e\u0442\u043a\u043e\u0435");
                } else if (edName.length() == 0) {
                    edName.setError("\u0411\u0435\u0437 \u0441\u043f\u0435\u0446.\u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432 \u0438 \u043c\u0438\u043d\u0438\u043c\u0443\u043c 8");
                    //E-mail
                } else if (edEmail.length() == 0) {
                    edEmail.setError("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 E-mail");
                } else if (!isValidEmail(edEmail.getText().toString())) {
                    edEmail.setError("\u041d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 E-mail");
                }
                //The phone must have the length set for the selected country
                else if (edMobilePhone.length() == 0 || edMobilePhone.length() != telephone_number_length) {
                    edMobilePhone.setError("\u041d\u043e\u043c\u0435\u0440 \u0443\u043a\u0430\u0437\u0430\u043d \u043d\u0435\u0432\u0435\u0440\u043d\u043e");
                } else if (!isValidPhoneNumber(edMobilePhone.getText().toString())) {
                    edMobilePhone.setError("\u041d\u043e\u043c\u0435\u0440 \u0443\u043a\u0430\u0437\u0430\u043d \u043d\u0435\u0432\u0435\u0440\u043d\u043e");
                }
                //All fields are valid, send the new data
                else {
                    // Spaces are stripped before storing, so the saved phone can be shorter than
                    // the length just checked.
                    final String phone = edMobilePhone.getText().toString().replace(" ", "");
                    // The phone is set on the cached user before the request is sent; the success
                    // handler sets it again.
                    UserController.getInstance().getUser().setPhone(phone);
                    // The returned URL is built from the typed name and email and the current
                    // country and city ids.
                    String registrateDataUrl = UserController.getInstance().sendModifyDataFromServer(edName.getText().toString(), edEmail.getText().toString(), country_id, city_id);
                    Log.d("app_log_URL", registrateDataUrl);

                    MyApp.getInstance().trackEvent("\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c", "\u0420\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u0441\u043a\u0438\u0445 \u0434\u0430\u043d\u043d\u044b\u0445", "");
                    StringRequest s2 = new StringRequest(Request.Method.GET, registrateDataUrl,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d("app_log", "Response_from_server: " + response);
                                    User user = UserController.getInstance().getUser();
                                    user.setName(edName.getText().toString());
                                    user.setEmail(edEmail.getText().toString());
                                    user.setPhone(phone);
                                    user.setCity(city_id);
                                    user.setCountry(country_id);
                                    user.setCity_name(city_name);
                                    user.setCountry_name(country_name);

                                    UserController.getInstance().setUser(user);

                                    // The category update runs only after a successful profile
                                    // save, with the ids sent as a URL-encoded JSON array, e.g.
                                    // [3,7] becomes %5B3%2C7%5D.
                                    if (jsPushNotificationCategory != null) {
                                        try {
                                            String query = URLEncoder.encode(jsPushNotificationCategory.toString(), "utf-8");
                                            String url = new MyRequest()
                                                    .add("action", 18)
                                                    .add("user_id", UserController.getInstance().getUser().getId())
                                                    .add("items_array", query)
                                                    .build();

                                            out(jsPushNotificationCategory);
                                            out(url);
                                            // Its response is only logged and errors are ignored,
                                            // and the screen does not wait for it before closing.
                                            StringRequest js2 = new StringRequest(Request.Method.GET, url,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            out(response);

                                                        }
                                                    }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {

                                                }
                                            });
                                            MyApp.getRequestQueue().add(js2);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Saves the updated user to shared preferences before the
                                    // activity closes; the log below reads it back.
                                    UserController.getInstance().saveUserIntoShareMemory();
                                    Log.d("app_log", MyApp.getInstance().getSharedPre().getString(User.USER_SHARE_KEY, " \u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u043b\u044c \u043d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u043b\u0441\u044f"));
                                    Log.d("app_log", "GSON:?? " + UserController.getInstance().getUser().toString());

                                    UserEditChangeProfileActivity.this.finish();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed save is only logged; the screen stays open and the cached
                            // user keeps the phone set above.
                            Log.d("app_log", error.toString());
                        }
                    });
                    MyApp.getRequestQueue().add(s2);

                }
                break;
        }
    }

    private boolean isValidName(String s) {
        // Empty text fails before the NAME_PATTERN match is tried.
        return !TextUtils.isEmpty(s) && NAME_PATTERN.matcher(s).matches();

    }

    private int setMobileMaxLength(EditText editText, int country_id) {
        // Ids with no case, including 0 after clearing the location, keep the default of 12.
        int length = 12;
        switch (country_id) {
            case KAZAKHSTAN: length = 15; break;
            case RUSSIAN: length = 16; break;
            case UKRAINA: length = 15; break;
            case BELARUS: length = 15; break;
            case KYRGYZSTAN: length = 15; break;
            case UZBEKISTAN: length = 17; break;
        }
        // setFilters replaces any existing filters with this single length limit.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        // Keeps onClick's exact-length check in step with the limit just applied.
        telephone_number_length = length;

        return length;
    }

    public void onClickSelectPushCategory(View view) {
        //Load the user's push notification categories
        getUserPushNotification();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes without saving; nothing typed on this screen is kept.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClickClearLocation(View view) {
        // Only the location fields reset; the phone field keeps the code, text and length limit of
        // the previous country.
        city_id = 0;
        region_id = 0;
        country_id = 0;
        city_name = "";
        region_name = "";
        country_name = "";
        edLocation.setText( getString(R.string.select_location));
        btnRemoveLocation.setVisibility(View.GONE);
    }

    public void onClickSetNewLocation(View view) {
        Intent intent = new Intent(this, CountryCitySelectActivity.class);
        // The pick comes back in onActivityResult under
        // UserRegistrateActivity.INTENT_CHANGE_LOCATION.
        startActivityForResult(intent, UserRegistrateActivity.INTENT_CHANGE_LOCATION);
    }

    public void onClickAccountDelete(View view) {
        ConfirmDialog dialog = ConfirmDialog.getInstance(
                "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442",
                "\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0430\u043a\u043a\u0430\u0443\u043d\u0442?" +
                        "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u043e\u043c \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d!",
                "\u0414\u0430",
                "\u041d\u0435\u0442"
                );
        // Deletion happens only after the user confirms, when the answer reaches
        // getMessageFromDialog with status true.
        dialog.show(getSupportFragmentManager(), "DIALOG_DELETE_ACCOUNT");
    }
}
