/*
 * Checks that MyRequest builds the API URL from added key/value pairs in the order they were
 * added, writing int, String, Long and double values as plain text.
 */
package com.fenvadex.android.inJobber.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyRequestTest {

    @Test
    public void buildsTheUrlOnTheServerSettingInTheOrderAdded() {
        String url = new MyRequest()
                .add("action", 10)
                .add("title", "a%20b")
                .add("price", Long.valueOf(500))
                .add("lat", 43.25)
                .build();
        // The title is passed in already percent-encoded and must come out unchanged.
        assertEquals("http://localhost:8089/api.php?action=10&title=a%20b&price=500&lat=43.25", url);
    }
}
