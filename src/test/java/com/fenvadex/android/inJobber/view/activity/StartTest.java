/*
 * Checks where SplashActivity sends people. With no logIn call, it opens Auth2Activity, whose
 * pager holds four onboarding pages. After logIn, it opens MainActivity, whose feed lists that
 * user's adverts with the newest first.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends ServerTestBase {

    @Test
    public void newUserIsShownTheOnboarding() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No user is logged in here, so the splash forwards to the onboarding.
        Intent next = nextStarted(splash);
        assertEquals(Auth2Activity.class.getName(), next.getComponent().getClassName());

        Auth2Activity auth = Robolectric.buildActivity(Auth2Activity.class, next).setup().get();
        ViewPager pager = auth.findViewById(R.id.auth_2_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull(auth.findViewById(R.id.auth_2_indicator));
    }

    @Test
    public void savedUserLandsOnTheFeedNewestFirst() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        postAdvert(user.getId(), "Older", 100);
        postAdvert(user.getId(), "Newer", 200);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final RecyclerView feed = main.findViewById(R.id.main_recyclerview);
        // The feed fills asynchronously; the wait holds until both adverts are in the adapter.
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 2);
        // A RecyclerView binds no rows until it is measured and laid out; the 480 by 800 layout
        // makes row 0 exist for the title check.
        feed.measure(0, 0);
        feed.layout(0, 0, 480, 800);
        assertEquals("Newer", ((TextView) feed.getChildAt(0).findViewById(R.id.adapter_my_request_items_tx_title)).getText().toString());
    }
}
