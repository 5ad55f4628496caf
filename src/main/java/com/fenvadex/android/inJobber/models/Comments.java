package com.fenvadex.android.inJobber.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Comment model: an advert comment (actions 7 and 43) or a review about a user (action 25).
 * user_id is always the author shown next to the text.
 */
public class Comments implements Parcelable {

    /**
     * Same format as the advert dates. The formatter is shared, so it must not parse on several
     * threads at once.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int user_id;
    /**
     * Milliseconds when read from JSON, seconds for a local echo; PrettyTime takes both.
     */
    private long date;
    private String text = "";
    private String avatar = "";
    private String name = "";

    public Comments(int user_id, long date, String text, String avatar) {
        this.user_id = user_id;
        this.date = date;
        this.text = text;
        this.avatar = avatar;
    }

    /**
     * Reads one row object: "user_id" (author), "text", "date" as yyyy-MM-dd HH:mm:ss and an
     * optional "avatar". Each key is read on its own; a missing one leaves its default.
     */
    public Comments(JSONObject jsObject) {
        this.user_id = jsObject.optInt("user_id");
        this.text = jsObject.optString("text");
        this.avatar = jsObject.optString("avatar");
        try {
            this.date = df.parse(jsObject.optString("date")).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in the order writeToParcel writes; change both together.
     */
    protected Comments(Parcel in) {
        user_id = in.readInt();
        date = in.readLong();
        text = in.readString();
        avatar = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(user_id);
        dest.writeLong(date);
        dest.writeString(text);
        dest.writeString(avatar);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Comments> CREATOR = new Creator<Comments>() {
        @Override
        public Comments createFromParcel(Parcel in) {
            return new Comments(in);
        }

        @Override
        public Comments[] newArray(int size) {
            return new Comments[size];
        }
    };

    public int getUser_id() {
        return user_id;
    }

    public long getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setName(String name) {
        this.name = name;
    }
}
