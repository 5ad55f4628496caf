/*
 * Builds a Comments model from a server-style JSON object, writes it into an Android Parcel and
 * reads it back through CREATOR, checking that the user id, text, avatar and date all survive the
 * round trip.
 */
package com.fenvadex.android.inJobber.models;

import android.os.Parcel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @Test
    public void commentFromTheServerSurvivesAParcel() throws Exception {
        Comments comment = new Comments(new JSONObject(
                "{\"user_id\":7,\"text\":\"Хорошо\",\"date\":\"2026-12-01 10:30:00\",\"avatar\":\"http://x/a.jpg\"}"));
        Parcel parcel = Parcel.obtain();
        comment.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Comments back = Comments.CREATOR.createFromParcel(parcel);

        assertEquals(7, back.getUser_id());
        assertEquals("Хорошо", back.getText());
        assertEquals("http://x/a.jpg", back.getAvatar());
        // The date goes in as text and comes back as milliseconds, so the expected value is that
        // same text parsed with the same pattern in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 10:30:00").getTime(), back.getDate());
    }
}
