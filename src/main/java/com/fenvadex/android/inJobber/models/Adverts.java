/*
 * Advert model that can be built from a server JSON object, sent between Android components as a
 * Parcel, or built by hand. The JSON constructor fills most fields from optional keys and falls
 * back to field defaults. The parcel constructor and writeToParcel must handle the same fields in
 * the same order. groups is never parsed from JSON or written to the parcel, so adverts built
 * those ways have groups null unless it is set later.
 */
package com.fenvadex.android.inJobber.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Adverts implements Parcelable {

    /**
     * Values stored in type. A JSON advert without a type key, or with a null one, is treated as
     * SIMPLE_ADVERTS.
     */
    public static final int SIMPLE_ADVERTS = 1;
    public static final int BARTER = 2;
    public static final int GROUPS_ADVERTS = 3;
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected int id;
    public String title = "";
    public String description;
    public int display = 1;
    public int price;
    public int user_id;
    public double lat = 0.00;
    public double lng = 0.00;
    public String location = "";
    public long time;
    public int page_id = 1;
    public Groups groups;
    public int status;
    public int views = 0;
    public int type = SIMPLE_ADVERTS;
    public String obmen = "";
    /**
     * Suffix that getPriceCurrency appends to the bare integer price, so a price of 1500 gives
     * "1500 тг".
     */
    public final String CUR_KZT = " тг";

    /**
     * Sets only these five fields. The rest keep their declared defaults: page_id 1, display 1,
     * type SIMPLE_ADVERTS, and zeroed coordinates.
     */
    public Adverts(int id, Groups groups, String title, String description, int price) {
        this.id = id;
        this.groups = groups;
        this.title = title;
        this.description = description;
        this.price = price;
    }

    /**
     * Each key is read on its own: a missing key leaves its field at the default, and the object
     * is still returned.
     */
    public Adverts(JSONObject response) {
        try {
            // optInt and optString give 0 and "" for missing keys, so title, description and
            // location become "" rather than keeping or nulling their values.
            this.id = response.optInt("id");
            this.title = response.optString("title");
            this.description = response.optString("description");

            // A missing price reads as "", so price becomes 0. Any other value goes through
            // getInt. If that value is not numeric, getInt throws, and the outer catch skips every
            // key after this one.
            if (response.optString("price").equals(""))
                this.price = 0;
            else
                this.price = response.getInt("price");

            // isNull is true both for an absent key and for a JSON null, so either one gives
            // SIMPLE_ADVERTS.
            if (response.isNull("type")) {
                this.type = Adverts.SIMPLE_ADVERTS;
            } else
                this.type = response.getInt("type");

            this.obmen = response.optString("obmen");
            // The date must match yyyy-MM-dd HH:mm:ss in the device's default time zone. If it
            // is missing or fails to parse, time keeps its default.
            try {
                this.time = df.parse(response.optString("date")).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            this.user_id = response.optInt("user_id");
            // The current field value is passed as the fallback, so a missing page_id keeps 1 and
            // missing coordinates keep 0.0.
            this.page_id = response.optInt("page_id", this.page_id);
            // A missing or null status gives 0. A non-numeric status throws into the outer catch,
            // which leaves lat, lng and location unset.
            this.status = (!response.isNull("status")) ? response.getInt("status") : 0;
            this.lat = response.optDouble("lat", this.lat);
            this.lng = response.optDouble("lng", this.lng);
            this.location = response.optString("location");
        } catch (JSONException e) {
            Log.e("app_log", e.toString());
            e.printStackTrace();
        }
    }

    public Adverts(int id) {
        this.id = id;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side alone would shift every later value.
     */
    protected Adverts(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        display = in.readInt();
        price = in.readInt();
        user_id = in.readInt();
        lat = in.readDouble();
        lng = in.readDouble();
        location = in.readString();
        status = in.readInt();
        page_id = in.readInt();
        time = in.readLong();
        views = in.readInt();
        type = in.readInt();
        obmen = in.readString();
    }

    /**
     * groups is not written, so a recreated advert has groups null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(display);
        dest.writeInt(price);
        dest.writeInt(user_id);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(location);
        dest.writeInt(status);
        dest.writeInt(page_id);
        dest.writeLong(time);
        dest.writeInt(views);
        dest.writeInt(type);
        dest.writeString(obmen);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Adverts> CREATOR = new Creator<Adverts>() {
        @Override
        public Adverts createFromParcel(Parcel in) {
            return new Adverts(in);
        }

        @Override
        public Adverts[] newArray(int size) {
            return new Adverts[size];
        }
    };

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceCurrency() {
        return price + CUR_KZT;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public long getTime() {
        return this.time;
    }

    public void setTime(long timedate) {
        this.time = timedate;
    }

    public Groups getGroups() {
        return groups;
    }

    public void setGroups(Groups groups) {
        this.groups = groups;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPage_id() {
        return page_id;
    }

    public void setPage_id(int page_id) {
        this.page_id = page_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    @Override
    public String toString() {
        return "id: " + id + " name: " + getTitle() + " price: " + getPrice();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getObmen() {
        return obmen;
    }

    public void setObmen(String obmen) {
        this.obmen = obmen;
    }
}
