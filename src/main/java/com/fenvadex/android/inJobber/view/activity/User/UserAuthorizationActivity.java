/*
 * Signs a user in against the server and moves to the main screen once the account and its place
 * names are stored. onClickCheckUser is reached from a button or from the Enter key in either
 * field. It validates the email and password locally and, if both pass, posts them while a
 * progress dialog shows. A reply that parses as JSON becomes the User held by UserController and
 * is saved to device storage, and then a second request fetches the country and city names for
 * that user's ids. Only when that second request succeeds are the names saved and the task
 * replaced by MainActivity; failures end in a toast.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.MainActivity;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthorizationActivity extends AppCompatActivity {

    ProgressDialogFragment dialog;

    private EditText edEmail, edPassword;
    private Button registrateButton;

    private Tracker mTracker;
    View.OnKeyListener listener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // Acting only on key down keeps one Enter press from submitting twice, once for down
            // and once for up. Enter is consumed, and any other key falls through to normal
            // editing.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (i) {
                    case KeyEvent.KEYCODE_ENTER:
                        onClickCheckUser(edPassword);
                        return true;
                }
            }
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);
        MyApp.getInstance().onCreate(this);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MyApp application = MyApp.getInstance();
        application.onCreate(this);

        //Находим  наши текстовые поля
        edEmail = (EditText) findViewById(R.id.authorization_autocomplete_email);
        edPassword = (EditText) findViewById(R.id.authorization_autocomplete_password);

        edEmail.setOnKeyListener(listener);
        edPassword.setOnKeyListener(listener);
        registrateButton = (Button) findViewById(R.id.registrateButton);

        MyApp.getInstance().trackEvent("Пользователь"  ,
                "Вход в окно авторизация!",
                "");
    }

    public void onClickCheckUser(View view) {
        edEmail.setError(null);
        edPassword.setError(null);
        MyApp.getInstance().trackEvent("Пользователь", "Попытка авторазиация!", "");

        // The checks run in a fixed order and stop at the first failure, so at most one field
        // shows an error, and no request is sent until all four pass.
        if (edEmail.length() == 0) {
            edEmail.setError("Поля пустое");
        } else if (!isValidEmail(edEmail.getText().toString())) {
            edEmail.setError("Неправильный email");
        } else if (edPassword.length() == 0) {
            edPassword.setError("Поля пустое");
        } else if (!isValidPassword(edPassword.getText().toString())) {
            edPassword.setError("Только латинский заглавный и строчные символы, цифры до 32 длины и минимум 8");
        } else {
            // Copied into a final local so the anonymous request can read it when getParams runs
            // later.
            final String password = edPassword.getText().toString();
            String url = new MyRequest()
                    .add("action", 14)
                    .add("email", edEmail.getText().toString())
                    .build();

            // The password goes in the POST body, not in the URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    dialog.dismissAllowingStateLoss();
                    // A reply that is not a JSON object throws here and lands in the catch, which
                    // is also where the server's plain error text is recognised.
                    try {
                        // Парсим данные и если все проходит гладко создаем обьект User.java
                        JSONObject jsResponse = new JSONObject(response);
                        User user = new User(jsResponse);

                        // Занесем данный польвотелия в 'UserController'
                        UserController.getInstance().setUser(user);
                        // после того как заполнили данные по пользователю
                        // нужно сохранить их на устройсве
                        UserController.getInstance().saveUserIntoShareMemory();

                        // после того как получаем данный пользвоталя
                        // выполнем запрос на полюч назавние и города
                        getCountryAndCityNameByRequestingFromServer(UserController.getInstance().getUser().getCountry(), UserController.getInstance().getUser().getCity());

                        MyApp.getInstance().trackEvent("Пользователь", "Авторизация успешно пройдена!", "");
                    } catch (JSONException e) {
                        Log.e("app_log", response);

                        // Quotes are stripped before comparing, so a reply of the JSON string
                        // "ERROR. User not found", quotes included, still matches; any other
                        // unparsable reply gets the generic message.
                        if (response.trim().replace("\"","").equals("ERROR. User not found")) {
                            edPassword.setText("");
                            Toast.makeText(getApplicationContext(), "Email или пароль неправильный", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Что-то пошло не так, попробуйте, по позже...", Toast.LENGTH_LONG).show();
                        }

                        Log.e("app_log", "Данные не приняты");
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    MyApp.getInstance().trackEvent("Пользователь", "Авторизация не прошел!", "");

                    dialog.dismissAllowingStateLoss();
                    try {
                        // networkResponse is null when no HTTP reply arrived, as on a timeout or
                        // with no connection. Reading data then throws the NullPointerException
                        // caught below.
                        String data = new String(volleyError.networkResponse.data, "utf-8");

                        Log.d("app_log", data);
                        if (data.trim().replace("\"","").equals("ERROR. User not found")) {
                            edPassword.setText("");
                            Toast.makeText(getApplicationContext(), "Email или пароль неправильный", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Что-то пошло не так, попробуйте, по позже...", Toast.LENGTH_LONG).show();
                        }

                    } catch (UnsupportedEncodingException e) {
                        Toast.makeText(getApplicationContext(), "Что-то пошло не так, попробуйте, по позже...", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    } catch (NullPointerException ex) {
                        // ответ сервера отсутствует
                        Log.e("app_log", "Данные не пришли!");
                        Toast.makeText(getApplicationContext(), "Что-то пошло не так, попробуйте, по позже...", Toast.LENGTH_LONG).show();
                    }
                }
            }) {
                // Volley calls getParams when it builds the body and form-encodes the map, which
                // here holds a single password entry; the email stays in the URL built above.
                @Override
                protected Map<String, String> getParams() {
                    return Collections.singletonMap("password", password);
                }
            };
            // The field is set and the dialog shown before the request enters the queue, because
            // either listener dismisses it and would otherwise find the previous attempt's dialog
            // or null.
            dialog = ProgressDialogFragment.newInstance();
            dialog.show(getSupportFragmentManager(), "WAITING_DIALOG");
            MyApp.getRequestQueue().add(stringRequest);
        }
    }

    /**
     * Получаем наваний страны и города
     *
     * @param currentCountryId id страны
     * @param currentCityId id города
     */
    public void getCountryAndCityNameByRequestingFromServer(int currentCountryId, int currentCityId) {

        // Called from the sign-in success handler with the country and city ids taken from the
        // User just stored.
        String dataUrl = new MyRequest()
                .add("action", 15)
                .add("country_id", currentCountryId)
                .add("city_id", currentCityId)
                .build();

        // Запрос на получение названий страны и города
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, dataUrl, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                try {
                    // Expects a two-element array with the country name first and the city name
                    // second. A shorter array throws, is only logged, and leaves the user on this
                    // screen.
                    String country = jsonArray.get(0).toString();
                    String city = jsonArray.get(1).toString();

                    UserController.getInstance().getUser().setCity_name(city);
                    UserController.getInstance().getUser().setCountry_name(country);

                    // Saved a second time so the stored user carries the names as well as the ids
                    // from the first reply.
                    UserController.getInstance().saveUserIntoShareMemory();

                    Intent intent = new Intent(UserAuthorizationActivity.this, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK removes this screen and everything under it, so
                    // going back from MainActivity does not return to sign-in.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d("app_log", jsonArray.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Here the user is already stored from the first reply but stays on this screen
                // with only the generic toast.
                Toast.makeText(getApplicationContext(), "Что-то пошло не так, попробуйте, по позже...", Toast.LENGTH_LONG).show();
            }
        });

        // Сама отправка на сервер
        MyApp.getRequestQueue().add(jsonArrayRequest);
    }

    public void onClickOpenRegistratePage(View view) {
        startActivity(new Intent(this, UserRegistrateActivity.class));
    }


    // region ***************** Pattern EMAIL

    private boolean isValidEmail(CharSequence target) {
        // Empty input fails before the matcher runs; otherwise the whole address must fit
        // Android's built-in email pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private boolean isValidPassword(String pass) {
        if (pass != null && !TextUtils.isEmpty(pass)) {

            // matches() tests the whole string, so the pattern needs no end anchor.
            if (PASSWORD_PATTERN.matcher(pass).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts 6 to 32 characters drawn from Latin letters, digits and _ - + ! @ # $ % * |. For
     * example, "abc123" passes, "abc12" is too short, and "abc 123" fails on the space.
     */
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(
            "^[A-Za-z0-9_\\-\\+!@#$%*|]{6,32}");

    // endregion ***************** Pattern EMAIL
}
