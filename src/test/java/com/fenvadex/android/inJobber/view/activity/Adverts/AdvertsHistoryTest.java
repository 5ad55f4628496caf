/*
 * Tests AdvertsHistoryActivity as opened from the user's cabinet (own adverts and request history)
 * and from another user's profile. Each test seeds users, adverts and requests through server
 * calls, taps the control that opens the list, and passes the started intent to titlesShownBy.
 * That helper builds the list, checks its action-bar title and returns the row titles once every
 * row is filled. The last test replaces the server with a failing HttpServer on the same port to
 * count advert fetches, and starts the usual server again afterwards.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.view.activity.User.UserCabinetActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserProfileActivity;
import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.click;
import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.row;
import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.settle;
import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AdvertsHistoryTest extends ServerTestBase {

    @Test
    public void myAdvertsOpenFromTheCabinet() throws Exception {
        User me = logIn("Асель", "asel@mail.example");
        // Adverts are posted in order 1 to 4, and the list must show them newest first.
        for (int i = 1; i <= 4; i++) postAdvert(me.getId(), "Объявление " + i, 1000);
        ActivityController<UserCabinetActivity> cabinet = Robolectric.buildActivity(UserCabinetActivity.class).setup();
        View showAll = cabinet.get().findViewById(R.id.profile_btn_show_all_adverts);
        // The button is hidden at first, so the click only counts once it has turned visible.
        waitUntil(() -> showAll.getVisibility() == View.VISIBLE);
        showAll.performClick();
        // Pausing the cabinet matches what happens when the next screen covers it.
        cabinet.pause();

        assertEquals(Arrays.asList("Объявление 4", "Объявление 3", "Объявление 2", "Объявление 1"),
                titlesShownBy(nextStarted(cabinet.get()), "Мои объявления", 4));
    }

    @Test
    public void myRequestHistoryOpensFromTheCabinet() throws Exception {
        int boris = register("Борис", "boris@mail.example", "secret1");
        int first = postAdvert(boris, "Покраска", 1000);
        int second = postAdvert(boris, "Уборка", 2000);
        postAdvert(boris, "Переезд", 3000);
        User me = logIn("Асель", "asel@mail.example");
        // Only two of the three adverts get a request from the logged-in user, so the third never
        // appears in the history, and the later request is listed first.
        api("action=16&item_id=" + first + "&user_id=" + me.getId());
        api("action=16&item_id=" + second + "&user_id=" + me.getId());
        ActivityController<UserCabinetActivity> cabinet = Robolectric.buildActivity(UserCabinetActivity.class).setup();
        click(cabinet.get(), "История заявок");
        cabinet.pause();

        assertEquals(Arrays.asList("Уборка", "Покраска"), titlesShownBy(nextStarted(cabinet.get()), "История работ", 2));
    }

    @Test
    public void anotherUsersAdvertsOpenFromTheirProfile() throws Exception {
        int boris = register("Борис", "boris@mail.example", "secret1");
        postAdvert(boris, "Покраска", 1000);
        postAdvert(boris, "Уборка", 2000);
        User me = logIn("Асель", "asel@mail.example");
        postAdvert(me.getId(), "Моё", 500);
        // A bare Activity acts as the caller, so the intent that openProfileOrCabinet starts can
        // be read from it; for another user's id that intent opens UserProfileActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserController.getInstance().openProfileOrCabinet(host, boris);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, nextStarted(host)).setup().get();
        // The profile's button bar must be visible before its "Объявления пользователя" control
        // can be clicked.
        waitUntil(() -> profile.findViewById(R.id.user_profile_buttons).getVisibility() == View.VISIBLE);
        click(profile, "Объявления пользователя");

        assertEquals(Arrays.asList("Уборка", "Покраска"), titlesShownBy(nextStarted(profile), "Объявления пользователя", 2));
    }

    @Test
    public void anAdvertTheServerFailsIsAskedForOncePerLoad() throws Exception {
        logIn("Асель", "asel@mail.example");
        // The usual server is stopped first so the failing one can bind the same port.
        server.stop();
        // a server that lists one request of the user's and fails the advert it names
        AtomicInteger asked = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        failing.createContext("/api.php", ex -> {
            // Only action 5 queries (one advert) are counted and answered with HTTP 500; every
            // other query, the request list included, gets one entry naming item 7.
            boolean advert = ex.getRequestURI().getQuery().startsWith("action=5&");
            if (advert) asked.incrementAndGet();
            byte[] body = (advert ? "\"error\"" : "[[7,{\"item_id\":7}]]").getBytes("UTF-8");
            ex.sendResponseHeaders(advert ? 500 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        try {
            ActivityController<AdvertsHistoryActivity> history = Robolectric.buildActivity(AdvertsHistoryActivity.class).setup();
            waitUntil(() -> asked.get() > 0);
            settle();
            history.pause();
            // At most two fetches are allowed: one for the first load and one for the first
            // refresh, so a failure must not set off further requests.
            assertTrue("asked " + asked.get() + " times", asked.get() <= 2); // the first load and the first refresh
        } finally {
            failing.stop(0);
            // This runs in finally, so later tests get a server even when an assertion above
            // fails.
            server = StubServer.start(8089);
        }
    }

    /** Opens the list as started, waits for its rows and the first refresh: their titles, in order. */
    private static List<String> titlesShownBy(Intent intent, String title, int rows) throws Exception {
        ActivityController<AdvertsHistoryActivity> controller = Robolectric.buildActivity(AdvertsHistoryActivity.class, intent).setup();
        AdvertsHistoryActivity history = controller.get();
        assertEquals(title, history.getSupportActionBar().getTitle().toString());
        RecyclerView list = history.findViewById(R.id.select_category_recyclerview_tx);
        // Checking that the last title is non-null waits for the rows' content as well as their
        // count, because titles() turns an empty title into null.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && titles(list).get(rows - 1) != null);
        settle();
        List<String> titles = titles(list);
        controller.pause();
        return titles;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Rows are read from index 0 until row() gives null.
        for (int i = 0; row(list, i) != null; i++) {
            String title = text(list, i, R.id.adapter_my_request_items_tx_title);
            // An empty title becomes null, so callers can tell a row whose advert has not been
            // filled in yet.
            titles.add(title.isEmpty() ? null : title);
        }
        return titles;
    }
}
