/*
 * Holds one item of a group advert and carries it between screens as a Parcelable. The public
 * constructor fills the advert fields. category_name and photos are set afterwards through their
 * setters, so photos stays null until setPhotos is called. The Parcel constructor and
 * writeToParcel must read and write the fields in the same order and with the same types,
 * including category_name and photos. The images list and the photos array are kept by reference,
 * so changes made through the getters change this item.
 */
package com.fenvadex.android.inJobber.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One item of a group advert (type 3). It is built on the device by the item editor and handed
 * back to the group screen, which sends every item to the server.
 */
public class AdvertsGroups implements Parcelable {

    private int page_id;
    private int user_id;
    private String title = "";
    private String description = "";
    /**
     * Price as a whole number of the currency units.
     */
    private long price;
    private int city;
    private int country;
    /**
     * Server URLs of the uploaded photos, in slot order.
     */
    private ArrayList<String> images = new ArrayList<>();
    /**
     * These coordinates stay 0.00 unless the constructor passes others.
     */
    private double lat = 0.00;
    private double lng = 0.00;
    private String location_name = "";
    private String category_name = "";
    /**
     * The photo slots as the editor holds them, so an edit starts with the same photos.
     */
    private Photo[] photos;

    public AdvertsGroups(int page_id, int user_id, String title, String description, long price, int city, int country,
                         ArrayList<String> images, double lat, double lng, String location_name) {
        this.page_id = page_id;
        this.user_id = user_id;
        this.title = title;
        this.description = description;
        this.price = price;
        this.city = city;
        this.country = country;
        // The caller's list is stored itself, not copied.
        this.images = images;
        this.lat = lat;
        this.lng = lng;
        this.location_name = location_name;
    }

    /**
     * Reads in the order writeToParcel writes; change both together.
     */
    protected AdvertsGroups(Parcel in) {
        page_id = in.readInt();
        user_id = in.readInt();
        title = in.readString();
        description = in.readString();
        price = in.readLong();
        city = in.readInt();
        country = in.readInt();
        // createStringArrayList returns null when a null list was written, so an item built with
        // null images comes back with null.
        images = in.createStringArrayList();
        lat = in.readDouble();
        lng = in.readDouble();
        location_name = in.readString();
        category_name = in.readString();
        // A null photos array is written as a missing array and read back as null, so items
        // without setPhotos survive the round trip.
        photos = in.createTypedArray(Photo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(page_id);
        dest.writeInt(user_id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(price);
        dest.writeInt(city);
        dest.writeInt(country);
        // writeStringList here is paired with createStringArrayList in the Parcel constructor.
        dest.writeStringList(images);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(location_name);
        dest.writeString(category_name);
        // The flags are passed on to each Photo's writeToParcel.
        dest.writeTypedArray(photos, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public static final Creator<AdvertsGroups> CREATOR = new Creator<AdvertsGroups>() {
        @Override
        public AdvertsGroups createFromParcel(Parcel in) {
            return new AdvertsGroups(in);
        }

        @Override
        public AdvertsGroups[] newArray(int size) {
            return new AdvertsGroups[size];
        }
    };

    public int getPage_id() {
        return page_id;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getPrice() {
        return price;
    }

    public int getCity() {
        return city;
    }

    public int getCountry() {
        return country;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getLocation_name() {
        return location_name;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public Photo[] getPhotos() {
        return photos;
    }

    public void setPhotos(Photo[] photos) {
        this.photos = photos;
    }
}
