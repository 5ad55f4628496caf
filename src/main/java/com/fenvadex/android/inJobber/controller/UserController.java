/*
 * Keeps the signed-in user in a static field that is backed by SharedPreferences as Gson JSON, and
 * builds or sends Volley requests for profile, registration, password and logout actions. The
 * first getInstance call constructs the singleton, and its field initializer reads the stored JSON
 * into the static user, so later getUser calls return the restored user. setUser writes through to
 * storage, and updateDataUser fetches the profile from the server and passes it to setUser. The
 * sendModify and sendRegistrate methods only build and return URL strings from the current user;
 * the caller sends them. clearUserData logs out on the server, wipes the preferences and drops the
 * user.
 */
package com.fenvadex.android.inJobber.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DataSendCommunicator;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.activity.User.UserCabinetActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserProfileActivity;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Управление сохранением, доставанием данных user
 */
public class UserController {

    /**
     * Модель пользователя
     */
    private static User user;

    /**
     * Объект класса пользователь
     */
    private static UserController userController;

    /**
     * Переменная кодировки
     */
    private String utf8 = "utf-8";

    /**
     * Переменная содержит в себе данные о сохранении данных
     */
    private boolean isUserSaved = getUserFromShareMemory();

    /**
     * Получить экземпляр класса
     **/
    public synchronized static UserController getInstance() {
        // Synchronized so two threads cannot each build an instance, which would run the load from
        // storage twice.
        if (userController == null) {
            userController = new UserController();
        }
        return userController;
    }

    /**
     * Залогинен (проверка сохранен ли пользователь)
     */
    public boolean isUserSaved() {
        // True while the static user is set; it is filled at startup by the load from storage and
        // reset by clearUserData.
        return user != null;
    }

    /**
     * Вернуть обьект user
     */
    public User getUser() {
        return user;
    }

    /**
     * сохранение
     */
    public void setUser(User user) {
        // The field is assigned first because saveUserIntoShareMemory serializes the static field,
        // not the argument; passing null leaves user null in memory and then throws from the save.
        UserController.user = user;
        saveUserIntoShareMemory();
    }

    /**
     * Сохраняет обьект user в SharedPreferences
     */
    public void saveUserIntoShareMemory() {
        // Stored under User.USER_SHARE_KEY with apply, so the write to disk finishes
        // asynchronously.
        if (user != null) {
            String json = new Gson().toJson(user);
            Log.d("app_log USER->SAVE ", json);
            /** Сохраняем json-отовет*/
            saveObjectJSON(User.USER_SHARE_KEY, json);
        } else {
            // A null user throws instead of removing the stored entry; clearUserData is the path
            // that empties storage.
            throw new NullPointerException("User не найден");
        }

    }

    /**
     * Пытаеться считать данные о пользователе и если даные есть -> user - наполняеться данными
     */
    public boolean getUserFromShareMemory() {
        boolean isSaved = false;
        try {
            // A missing key returns null and leaves user unchanged; malformed JSON is logged, user
            // stays as it was, and false is returned.
            String userJSON = getSharePre().getString(User.USER_SHARE_KEY, null);
            if (userJSON != null) {
                // Parsed with the User(JSONObject) constructor, so the Gson output written by
                // saveUserIntoShareMemory must be readable by that constructor.
                user = new User(new JSONObject(userJSON));
                isSaved = true;
            }
        } catch (JSONException e) {
            Log.e("app_log", "UserController() -> getUserFromShareMemory()->JSONOBJECT incorrect");
            e.printStackTrace();
        }
        return isSaved;
    }


    /**
     * Загружает данные профиля с сервера
     */
    public void updateDataUser() {
        // Needs a current user, because getUser().getId() throws NullPointerException when none is
        // loaded.
        String URL = new MyRequest()
                .add("action", 8)
                .add("user_id", getUser().getId())
                .build();

        JsonArrayRequest js = new JsonArrayRequest(Request.Method.GET, URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Expects a nested array whose first element is an array holding the user
                    // object at index 1, e.g. [[meta, {user}]]; any other shape throws
                    // JSONException, which is only printed.
                    User lUser = new User(response.getJSONArray(0).getJSONObject(1));
                    setUser(lUser);
                    Log.d("app_log", "User data is successfully updated");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        MyApp.getRequestQueue().add(js);
    }


    /**
     * Функция подготавливает данные для отправки на сервер
     */
    public String sendModifyDataFromServer() {
        JSONObject jsObject = new JSONObject();
        try {
            // The device fields are set on the in-memory user only; they are not put in the
            // payload below and not persisted, since setUser is not called.
            user.setImei_code(MyApp.getInstance().getPhoneImei());
            user.setDevice_model(getDeviceName().trim());

            jsObject.put("user_id", user.getId());
            jsObject.put("name", user.getName().trim());
            jsObject.put("email", user.getEmail().trim());
            jsObject.put("country", user.getCountry());
            jsObject.put("city", user.getCity());
            jsObject.put("phone", user.getPhone().replace(" ", "")); // Что бы убрать пробел c телефоном на сервер
            jsObject.put("avatar", user.getAvatar());

            // The whole JSON becomes one URL-encoded "data" value; a phone "+7 900" becomes
            // "+7900" after space removal, and the plus is then encoded as %2B.
            String data = URLEncoder.encode(jsObject.toString(), utf8);

            String url = new MyRequest()
                    .add("action", "23")
                    .add("data", data)
                    .build();

            Log.d("app_log", url);

            return url;
        } catch (JSONException e) {
            Log.e("app_log", "JSON параметр не правильный");
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e("app_log", "Не смог конвертировать данные в HTML");
            e.printStackTrace();
        }
        // Reached only after a JSON or encoding failure, so callers must handle a null URL.
        return null;
    }

    /**
     * Функция подготавливает данные для отправки на сервер
     */
    public String sendModifyDataFromServer(int country_id, int city) {
        // Same payload as the first overload, but country and city come from the arguments and no
        // avatar is sent.
        JSONObject jsObject = new JSONObject();
        try {
            user.setImei_code(MyApp.getInstance().getPhoneImei());
            user.setDevice_model(getDeviceName().trim());

            jsObject.put("user_id", user.getId());
            jsObject.put("name", user.getName().trim());
            jsObject.put("email", user.getEmail().trim());
            jsObject.put("country", country_id);
            jsObject.put("city", city);
            jsObject.put("phone", user.getPhone().replace(" ", "")); // Что бы убрать пробел c телефоном на сервер

            String data = URLEncoder.encode(jsObject.toString(), utf8);

            String url = new MyRequest()
                    .add("action", "23")
                    .add("data", data)
                    .build();

            Log.d("app_log", url);

            return url;
        } catch (JSONException e) {
            Log.e("app_log", "JSON параметр не правильный");
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e("app_log", "Не смог конвертировать данные в HTML");
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Функция подготавливает данные для отправки на сервер
     */
    public String sendModifyDataFromServer(String name, String email, int country_id, int city) {
        // Name and email are sent as passed in, without the trimming that the other two overloads
        // apply.
        JSONObject jsObject = new JSONObject();
        try {
            user.setImei_code(MyApp.getInstance().getPhoneImei());
            user.setDevice_model(getDeviceName().trim());

            jsObject.put("user_id", user.getId());
            jsObject.put("name", name);
            jsObject.put("email", email);
            jsObject.put("country", country_id);
            jsObject.put("city", city);
            jsObject.put("phone", user.getPhone().replace(" ", "")); // Что бы убрать пробел c телефоном на сервер

            String data = URLEncoder.encode(jsObject.toString(), utf8);

            String url = new MyRequest()
                    .add("action", "23")
                    .add("data", data)
                    .build();

            Log.d("app_log", url);

            return url;
        } catch (JSONException e) {
            Log.e("app_log", "JSON параметр не правильный");
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e("app_log", "Не смог конвертировать данные в HTML");
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Функция подготавливает данные для запроса регистрации на сервер
     */
    public String sendRegistrateDataFromServer(String password) {
        // The payload carries the password together with the imei and device model set just above;
        // unlike the modify builders, no user_id is sent and the phone keeps its spaces.
        JSONObject jsObject = new JSONObject();
        try {
            user.setImei_code(MyApp.getInstance().getPhoneImei());
            user.setDevice_model(getDeviceName().trim());

            jsObject.put("name", user.getName());
            jsObject.put("email", user.getEmail());
            jsObject.put("country", user.getCountry());
            jsObject.put("city", user.getCity());
            jsObject.put("password", password);
            jsObject.put("imei_code", user.getImei_code());
            jsObject.put("phone", user.getPhone());
            jsObject.put("device_model", user.getDevice_model());

            String data = URLEncoder.encode(jsObject.toString(), utf8);

            String url = new MyRequest()
                    .add("action", "11")
                    .add("data", data)
                    .build();

            // URL содержит пароль, поэтому в лог он не пишется
            Log.d("app_log", "sendRegistrateDataFromServer: request prepared");

            return url;
        } catch (JSONException e) {
            Log.e("app_log", "JSON параметр не правильный");
        } catch (UnsupportedEncodingException e) {
            Log.e("app_log", "Не смог конвертировать данные в HTML");
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Очищает данные пользователя
     */
    public void clearUserData() {
        // clearToken must run before user is set to null, because it reads the current user's id;
        // the logout request is queued, so it is sent even though local data is already gone.
        clearToken();
        // Clears the entire preferences file, not just the user key.
        getSharePre().edit().clear().apply();
        user = null;
    }

    /**
     * Отправляет запрос смены пароля
     */
    public void changePassword(final String old_password, final String password, Response.Listener<String> onResponse) {
        // Only user_id and action go in the URL; it needs a loaded user.
        String url = new MyRequest()
                .add("user_id", user.getId())
                .add("action", "31")
                .build();
        // Both passwords go in the POST body, not in the URL.
        StringRequest st = new StringRequest(Request.Method.POST, url, onResponse, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("app_log", "onErrorResponse: " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("old_password", old_password);
                // Only the new password is trimmed; the old password is sent exactly as typed,
                // trailing spaces included.
                params.put("password", password.trim());
                return params;
            }
        };
        MyApp.getRequestQueue().add(st);
    }


    /**
     * Сохранение значений в SharedPref
     */
    public void saveObjectJSON(String key, String json) {
        // apply writes asynchronously, so a read right after it in the same process still sees the
        // in-memory value.
        getSharePre().edit().putString(key, json).apply();
    }


    /**
     * Возвращает SharedPreferences
     */
    public SharedPreferences getSharePre() {
        // Every read and write in this class uses this one private preferences file, which is why
        // clearUserData can empty it wholesale.
        return MyApp.getAppContext().getSharedPreferences("A1B2C3s21Xl91_lK", Context.MODE_PRIVATE);
    }


    /**
     * For example, "Google" with "Pixel 7" gives "GOOGLE PIXEL 7", and "Samsung" with "Samsung
     * SM-X" gives "SAMSUNG SM-X"; startsWith is case-sensitive, so "samsung" with "Samsung Galaxy"
     * gives "SAMSUNG SAMSUNG GALAXY".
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
     * В зависимости от того id, который мы переданим поток показа инфы переходит или на свой профиль или на чужой
     */
    public void openProfileOrCabinet(Context c, int user_id) {
        // Needs a loaded user; the user's own id opens the cabinet without extras, and any other
        // id opens the profile screen with USER_ID.
        if (UserController.getInstance().getUser().getId() == user_id) {
            c.startActivity(new Intent(c, UserCabinetActivity.class));
        } else {
            Intent intent = new Intent(c, UserProfileActivity.class);
            intent.putExtra("USER_ID", user_id);
            c.startActivity(intent);
        }
    }

    /**
     * Возвращает по Id пользователя его данные
     */
    public static void findUserById(final DataSendCommunicator communicator, final int user_id) {
        // Static, so it can be used without touching the singleton; it uses the same action 8
        // query as updateDataUser.
        String url = new MyRequest()
                .add("action", 8)
                .add("user_id", user_id)
                .build();

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    User user = new User(response.getJSONArray(0).getJSONObject(1));
                    // An id of 0 is treated as no user found, and the communicator is not called
                    // in that case, on parse failure, or on a network error.
                    if (user.getId() != 0)
                        communicator.sendData(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        MyApp.getRequestQueue().add(jsonArrayRequest);
    }

    /**
     * Возвращает по Id пользователя его данные
     */
    public static void findUserById(int user_id, Response.Listener<JSONArray> onResponse) {
        String url = new MyRequest()
                .add("action", 8)
                .add("user_id", user_id)
                .build();
        // Parsing is left to the caller's listener; this overload queues through MyApp.addRequest
        // instead of getRequestQueue().add.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, onResponse, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("app_log", "UserController->findUserById:  User not found");
            }
        });
        MyApp.addRequest(jsonArrayRequest);
    }

    /**
     * Удаляет токен
     */
    public void clearToken() {
        // Sends the fixed token "LOGOUT" for the current user, so it needs a loaded user.
        String url = new MyRequest()
                .add("action", 37)
                .add("token", "LOGOUT")
                .add("user_id", UserController.getInstance().getUser().getId())
                .build();

        // The three-argument StringRequest constructor issues a GET; both the response and any
        // error are ignored.
        StringRequest r = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Log.d("app_log", "onLoad");
        MyApp.addRequest(r);
    }
}
