/*
 * Holds one image: its local path, its upload order, the address returned by the server, and a
 * status. A photo starts as WAITING, and storing the server address marks it as
 * DOWNLOAD_SUCCESSFULL. Parcelable support sends the whole state between components, in the field
 * order that the parcel constructor mirrors.
 */
package com.fenvadex.android.inJobber.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Photo implements Parcelable{

    /* Статусы загруженности */
    public static final int WAITING = 0;
    /**
     * Status codes stored in statusDownload, starting from WAITING (0).
     */
    public static final int DOWNLOAD_SUCCESSFULL = 1;
    public static final int DOWNLOAD_FAILED = 2;

    public int order = 0;
    public String IMAGE_URL;
    public String SERVER_IMAGE_URL;
    public int statusDownload = WAITING;

    public Photo(int order, String IMAGE_URL) {
        this.order = order;
        this.IMAGE_URL = IMAGE_URL;
    }

    protected Photo(Parcel in) {
        order = in.readInt();
        IMAGE_URL = in.readString();
        SERVER_IMAGE_URL = in.readString();
        statusDownload = in.readInt();
    }

    /**
     * This overloads equals rather than overriding Object.equals, so collections that call
     * equals(Object) do not use it. A null path throws NullPointerException.
     */
    public boolean equals(String path) {
        return path.equals(IMAGE_URL);
    }

    /**
     * This is the only method here that changes the status, and it always sets success. Nothing in
     * this class sets DOWNLOAD_FAILED.
     */
    public void setServerImageLocationUrl(String server_image_url) {
        this.SERVER_IMAGE_URL = server_image_url;
        this.statusDownload = DOWNLOAD_SUCCESSFULL;
    }

    /**
     * Despite the name, this returns nothing. It logs the status through toString, and a status
     * outside the three codes logs nothing.
     */
    public void getStatus() {
        switch (statusDownload) {
            case WAITING: Log.d("app_log", toString() + ": WAITING"); break;
            case DOWNLOAD_SUCCESSFULL: Log.d("app_log", toString() + ": DOWNLOAD_SUCCESSFULL"); break;
            case DOWNLOAD_FAILED: Log.d("app_log", toString() + ": DONWLOAD_FAILED"); break;
        }
    }

    public boolean equals(Photo another) {
        return (this.order < another.order);
    }

    @Override
    public String toString() {
        return IMAGE_URL+" : "+SERVER_IMAGE_URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in the same order the parcel constructor reads, and SERVER_IMAGE_URL may be null
     * before an upload finishes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(order);
        dest.writeString(IMAGE_URL);
        dest.writeString(SERVER_IMAGE_URL);
        dest.writeInt(statusDownload);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
