/*
 * User profile model built in four ways: by explicit constructors, from a server JSON object, from
 * a Parcel, or through Gson in toString. Fields start at sentinel defaults (-1 for ids, "" for
 * strings), which constructors leave unchanged when they don't set them. getId relies on the -1
 * sentinel to detect a user without an id. The name getters replace short values with placeholder
 * words. The rating getters divide the stored rating total by the vote count.
 */
package com.fenvadex.android.inJobber.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fenvadex.android.inJobber.utils.MyApp;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    public static final String USER_SHARE_KEY = "az212" + "USER_KEY_";

    /**
     * -1 marks an id, country or city that was never set. getId treats any negative id as missing.
     */
    private int id = -1;
    private String name = "";
    private String imei_code = "";
    private String phone = "";
    private String email = "";
    private String device_model = "";
    private int country = -1;
    private String country_name = "";
    private int city = -1;
    private String city_name = "";
    private String avatar = "";
    private int rating = 0;
    private String bin = "";
    private String type = "";
    /**
     * Gson writes this field under the key "voted", the same key the JSON constructor reads, so
     * toString output uses the server's name.
     */
    @SerializedName("voted")
    private int vote = 0;

    /**
     * These constructors differ only in which fields they set. Unlisted fields keep their
     * defaults, so a user from the id-less constructor below makes getId throw.
     */
    public User(int id, String name , String email, String phone, int country, int city, String city_name) {
        this.id = id;
        this.phone = phone;
        this.name = name;
        this.email = email;
        this.country = country;
        this.city = city;
        this.city_name = city_name;
    }

    public User(String name , String email, String phone, int country, int city, String city_name) {
        this.phone = phone;
        this.name = name;
        this.email = email;
        this.country = country;
        this.city = city;
        this.city_name = city_name;
    }

    public User(int id, String name,String imei_code, String phone, String email, String device_model, int country, int city) {
        this.id = id;
        this.name = name;
        this.imei_code = imei_code;
        this.phone = phone;
        this.email = email;
        this.device_model = device_model;
        this.country = country;
        this.city = city;
    }

    public User(int id, String name, String email, String phone, int country, int city, String city_name, String country_name) {
        this.id = id;
        this.phone = phone;
        this.name = name;
        this.email = email;
        this.country = country;
        this.city = city;
        this.city_name = city_name;
        this.country_name = country_name;
    }

    public User(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.imei_code = in.readString();
        this.phone = in.readString();
        this.email = in.readString();
        this.device_model = in.readString();
        this.country = in.readInt();
        this.city = in.readInt();
        this.city_name = in.readString();
        this.country_name = in.readString();
        this.avatar = in.readString();
        this.rating = in.readInt();
        this.vote = in.readInt();
        this.bin = in.readString();
        this.type = in.readString();
    }

    public User(JSONObject jsObject) {
        try {
            // Every key uses a throwing getter, so the first missing or mistyped key ends parsing.
            // Fields already assigned keep their values, and the rest stay at defaults; for
            // example, a missing "rating" leaves rating, avatar, vote, bin, type and both names at
            // defaults.
            this.id = jsObject.getInt("id");
            this.name = jsObject.getString("name");
            this.email = jsObject.getString("email");
            this.country = jsObject.getInt("country");
            this.city = jsObject.getInt("city");
            this.imei_code = jsObject.getString("imei_code");
            this.phone = jsObject.getString("phone");
            this.device_model = jsObject.getString("device_model");
            this.rating = jsObject.getInt("rating");
            this.avatar = jsObject.getString("avatar");
            this.vote = jsObject.getInt("voted");
            this.bin = jsObject.getString("bin");
            this.type = jsObject.getString("type");

            // The inner catch handles only NullPointerException. A missing "city_name" throws
            // JSONException into the outer catch, and then country_name is never read. Because
            // this block is last, all other fields are already set by then.
            try {
                this.city_name = jsObject.getString("city_name");
                this.country_name = jsObject.getString("country_name");
            } catch (NullPointerException e) {

            }

        } catch (JSONException e) {
            Log.e("app_log", "JSON параметр не правильный: "+e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.imei_code);
        dest.writeString(this.phone);
        dest.writeString(this.email);
        dest.writeString(this.device_model);
        dest.writeInt(this.country);
        dest.writeInt(this.city);
        dest.writeString(this.city_name);
        dest.writeString(this.country_name);
        dest.writeString(this.avatar);
        dest.writeInt(this.rating);
        dest.writeInt(this.vote);
        dest.writeString(this.bin);
        dest.writeString(this.type);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * A negative id clears a private SharedPreferences file through the application context, then
     * throws. Callers must be sure the user has an id. The clear is queued with apply(), so it
     * proceeds even though the exception aborts the caller.
     */
    public int getId() {
        if (this.id < 0) {
            MyApp.getAppContext()
                    .getSharedPreferences("A1B2C3s21Xl91_lK", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
            throw  new NullPointerException("У Пользователя недоступен ID");
        }
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImei_code() {
        return imei_code;
    }

    public void setImei_code(String imei_code) {
        this.imei_code = imei_code;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public int getCountry() {
        return country;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public int getVote() {
        return vote;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }

    public int getCity() {
        return city;
    }

    public void setCity(int city) {
        this.city = city;
    }

    /**
     * Any name of two characters or fewer, including the default "", returns a placeholder word,
     * so this never returns an empty string.
     */
    public String getCity_name() {
        if (city_name.length() <= 2)
            return "Город";
        else
            return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public String toString() {
        // Uses Gson output when email is non-null, so avatar, bin and vote appear, with vote under
        // the key "voted".
        return (this.email!=null ? new Gson().toJson(this) : "USER NOT SAVED");
    }

    public String getCountry_name() {
        if (country_name.length() <= 2)
            return "Страна";
        return country_name;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Only the exact empty string counts as no avatar.
     */
    public boolean isHaveAvatar() {
        return !avatar.equals("");
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Average per vote, truncated, not rounded, to two decimals. With rating 14 and vote 3, 4.6666
     * becomes floor(466.66) = 466, giving "4.66". With rating 10 and vote 4 it gives "2.5". A zero
     * rating or zero votes returns "0.0", which also prevents dividing by zero.
     */
    public String getRatingStringValue() {
        if (getRating() == 0 || getVote() == 0)
            return "0.0";
        float res = (float) getRating() / getVote();
        return String.valueOf(Math.floor(res * 100) / 100);
    }

    /**
     * Integer division drops the fraction, so 14 / 3 gives 4. A zero on either side returns 0
     * before dividing.
     */
    public int getRatingValue() {
        if (getRating() == 0 || getVote() == 0)
            return 0;
        return getRating() / getVote();
    }
}
