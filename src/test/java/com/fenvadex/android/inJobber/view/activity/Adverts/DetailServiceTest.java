/*
 * Exercises DetailServiceActivity against the local API server. The tests cover opening an advert
 * from the home feed and checking its fields, slider, executor and author link; sending and
 * withdrawing a request, including when the server's state changed elsewhere; keeping two screens
 * on their own adverts; a user's own barter advert; and a complaint about the author. Each test
 * registers users and posts adverts through api(), logs one user in, and mostly opens the screen
 * through openFromFeed, which taps the first feed row and builds the activity from the intent that
 * MainActivity started. Because state arrives from server answers, the tests wait for text or
 * visibility before asserting.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.models.Adverts;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.view.activity.FullScreenActivity;
import com.fenvadex.android.inJobber.view.activity.MainActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserComplainActivity;
import com.fenvadex.android.inJobber.view.activity.User.UserProfileActivity;
import com.google.android.gms.ads.AdView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailServiceTest extends ServerTestBase {

    /**
     * The photo URLs are sent by post() as a bracketed, comma-separated list in items_array.
     */
    private static final String PHOTO_1 = "http://localhost:8089/uploads/p1.jpg", PHOTO_2 = "http://localhost:8089/uploads/p2.jpg";

    @Test
    public void anAdvertOpenedFromTheFeedShowsItsDetails() throws Exception {
        int author = register("Бек", "bek@mail.example", "secret1");
        // The advert has two photos and a place, so the slider and the location row both have
        // something to show.
        int advert = post(author, "type=1&price=5000", "Перевезти диван", "[" + PHOTO_1 + ", " + PHOTO_2 + "]", "Абая 1");
        int worker = register("Бахыт", "bakhyt@mail.example", "secret1");
        // A second user files a request, and action 4 with that user's id and an empty
        // not_accepted list then makes the screen name that user as the executor, as checked
        // below.
        api("action=16&user_id=" + worker + "&item_id=" + advert);
        api("action=4&item_id=" + advert + "&user_id=" + worker + "&not_accepted=[]");
        logIn("Асель", "asel@mail.example");
        // One comment on the advert (action 9), which the comment counter must show as "1".
        api("action=9&id=" + advert + "&user_id=" + author + "&text=hello");

        DetailServiceActivity detail = openFromFeed();
        // The category, comment count, layout and slider are awaited together before any single
        // assert reads the other fields.
        waitUntil(() -> "Грузоперевозки".equals(text(detail, R.id.detail_service_tx_category))
                && "1".equals(text(detail, R.id.detail_service_show_all_commments))
                && detail.findViewById(R.id.details_service_layout).getVisibility() == View.VISIBLE
                && detail.findViewById(R.id.detail_service_img_preview).getVisibility() == View.VISIBLE);
        assertEquals("Перевезти диван", text(detail, R.id.detail_service_tx_title));
        assertEquals("Перевезти диван", detail.getSupportActionBar().getTitle());
        assertEquals("Описание", text(detail, R.id.detail_service_tx_content));
        // The price is shown with a "тг" suffix, and an advert posted just now is dated "Только
        // что".
        assertEquals("5000 тг", text(detail, R.id.detail_service_tx_money));
        assertEquals("Только что", text(detail, R.id.detail_service_tx_date));
        assertEquals("Абая 1", text(detail, R.id.detail_service_request_show_location));
        assertEquals("Бахыт", text(detail, R.id.details_service_tx_executor_name));
        // With photos present, the placeholder background is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.details_service_img_background).getVisibility());
        assertTrue(detail.findViewById(R.id.adView) instanceof AdView);

        // Tapping the author's picture must open that author's profile, with USER_ID set to the
        // author's id.
        detail.findViewById(R.id.detail_service_img_profile).performClick();
        Intent profile = nextStarted(detail);
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(author, profile.getIntExtra("USER_ID", 0));
    }

    @Test
    public void theSliderOpensThePhotosFullScreenAtTheTappedOne() throws Exception {
        int author = register("Бек", "bek@mail.example", "secret1");
        post(author, "type=1&price=5000", "Перевезти диван", "[" + PHOTO_1 + ", " + PHOTO_2 + "]", "");
        logIn("Асель", "asel@mail.example");
        DetailServiceActivity detail = openFromFeed();
        SliderLayout slider = detail.findViewById(R.id.detail_service_img_preview);
        waitUntil(() -> slider.getVisibility() == View.VISIBLE);

        // Moves to the second slide without animation, so the tap below opens the gallery at the
        // second photo.
        slider.moveNextPosition(false);
        slider.getCurrentSlider().getView().performClick();
        Intent next = nextStarted(detail);
        FullScreenActivity full = Robolectric.buildActivity(FullScreenActivity.class, next).setup().get();
        SliderLayout pager = full.findViewById(R.id.fragment_full_screen_gallerey_viewPager);
        // The full-screen pager starts on the tapped photo, and moving on from the last photo
        // wraps round to the first.
        assertEquals(PHOTO_2, pager.getCurrentSlider().getUrl());
        pager.moveNextPosition(false);
        assertEquals(PHOTO_1, pager.getCurrentSlider().getUrl());
    }

    @Test
    public void aRequestIsSentAndWithdrawn() throws Exception {
        int author = register("Бек", "bek@mail.example", "secret1");
        int advert = post(author, "type=1&price=5000", "Перевезти диван", "[]", "");
        User me = logIn("Асель", "asel@mail.example");
        DetailServiceActivity detail = openFromFeed();
        Button button = detail.findViewById(R.id.detail_service_request_);
        // The PROGRESSBAR fragment is present while the request state loads, and the button text
        // only means something once it is gone.
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("PROGRESSBAR") == null);
        assertEquals(detail.getString(R.string.send_request), button.getText().toString());

        button.performClick();
        waitUntil(() -> detail.getString(R.string.request_cancel).equals(button.getText().toString()));
        // Action 17 reports the request the server holds, which shows the click reached the server
        // and did not only change the button.
        assertEquals("\"Заявка подана\"", api("action=17&user_id=" + me.getId() + "&item_id=" + advert));

        button.performClick();
        waitUntil(() -> detail.getString(R.string.send_request).equals(button.getText().toString()));
        assertEquals("\"Заявка отсутствует\"", api("action=17&user_id=" + me.getId() + "&item_id=" + advert));
    }

    @Test
    public void theButtonFollowsTheRequestTheServerHoldsWhenItChangedElsewhere() throws Exception {
        int author = register("Бек", "bek@mail.example", "secret1");
        int advert = post(author, "type=1&price=5000", "Перевезти диван", "[]", "");
        User me = logIn("Асель", "asel@mail.example");
        String request = "&user_id=" + me.getId() + "&item_id=" + advert;
        api("action=16" + request);
        DetailServiceActivity detail = openFromFeed();
        Button button = detail.findViewById(R.id.detail_service_request_);
        waitUntil(() -> detail.getString(R.string.request_cancel).equals(button.getText().toString()));

        api("action=24" + request); // withdrawn on another device: the server answers "Заявка отсутствует"
        // The click is meant to withdraw, but the server no longer holds a request, so the button
        // must still end on "send".
        button.performClick();
        waitUntil(() -> detail.getString(R.string.send_request).equals(button.getText().toString()));

        api("action=16" + request); // sent again elsewhere: the server answers "Заявка уже подана"
        // This time the click is meant to send, the server already holds the request, and the
        // button must end on "cancel".
        button.performClick();
        waitUntil(() -> detail.getString(R.string.request_cancel).equals(button.getText().toString()));
        assertEquals("\"Заявка подана\"", api("action=17" + request));
    }

    @Test
    public void eachScreenActsOnItsOwnAdvert() throws Exception {
        int author = register("Бек", "bek@mail.example", "secret1");
        int first = post(author, "type=1&price=5000", "Перевезти диван", "[" + PHOTO_1 + "]", "");
        int second = post(author, "type=1&price=3000", "Собрать шкаф", "[]", "");
        User me = logIn("Асель", "asel@mail.example");
        api("action=9&id=" + first + "&user_id=" + author + "&text=hello");
        // The first screen is paused while a second screen for another advert is built, then
        // resumed, so its click must still use its own MODEL_ID and not the one opened last.
        ActivityController<DetailServiceActivity> firstScreen = Robolectric.buildActivity(DetailServiceActivity.class,
                new Intent().putExtra("MODEL_ID", first)).setup();
        firstScreen.pause();
        Robolectric.buildActivity(DetailServiceActivity.class, new Intent().putExtra("MODEL_ID", second)).setup();
        DetailServiceActivity detail = firstScreen.resume().get(); // back on the first: its request goes to its advert
        Button button = detail.findViewById(R.id.detail_service_request_);
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("PROGRESSBAR") == null);
        button.performClick();
        waitUntil(() -> detail.getString(R.string.request_cancel).equals(button.getText().toString()));
        assertEquals("\"Заявка подана\"", api("action=17&user_id=" + me.getId() + "&item_id=" + first));
        assertEquals("\"Заявка отсутствует\"", api("action=17&user_id=" + me.getId() + "&item_id=" + second));

        // a screen given the whole advert and no id shows that advert's comments and photos
        Adverts whole = new Adverts(new JSONObject(api("action=5&id=" + first)));
        // The MODEL extra carries the Adverts object parsed from action 5's answer for the first
        // advert, with no MODEL_ID beside it.
        DetailServiceActivity byModel = Robolectric.buildActivity(DetailServiceActivity.class, new Intent().putExtra("MODEL", whole)).setup().get();
        waitUntil(() -> "1".equals(text(byModel, R.id.detail_service_show_all_commments))
                && byModel.findViewById(R.id.detail_service_img_preview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void myOwnBarterAdvertWithNoPhotosNorPlace() throws Exception {
        User me = logIn("Асель", "asel@mail.example");
        // A barter (type 2, price 0) with its exchange text in obmen, posted by the logged-in user
        // with no photos and no place.
        post(me.getId(), "type=2&price=0&obmen=" + URLEncoder.encode("На велосипед", "utf-8"), "Отдам диван", "[]", "");
        DetailServiceActivity detail = openFromFeed();
        waitUntil(() -> "Грузоперевозки".equals(text(detail, R.id.detail_service_tx_category))
                && detail.getSupportFragmentManager().findFragmentByTag("PROGRESSBAR") == null);
        // For a barter the money field shows the exchange text, not a price.
        assertEquals("На велосипед", text(detail, R.id.detail_service_tx_money));
        // The user's own advert has no request button; with no photos the slider is hidden and the
        // placeholder background shown, and linearLayout3 and details_service_layout are hidden
        // too.
        assertEquals(View.GONE, detail.findViewById(R.id.detail_service_request_).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayout3).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.detail_service_img_preview).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.details_service_img_background).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.details_service_layout).getVisibility());

        SwipeRefreshLayout swipe = detail.findViewById(R.id.swipe_refress_layout);
        // The refresh is driven by hand: the indicator is turned on and onRefresh is called as a
        // swipe would call it. The wait ends when the screen turns the indicator off, and the
        // barter text must still be shown after the reload.
        swipe.setRefreshing(true);
        detail.onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals("На велосипед", text(detail, R.id.detail_service_tx_money));

        shadowOf(detail).clickMenuItem(R.id.action_complain);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming a complaint on one's own advert must start no screen.
        assertNull(nextStarted(detail));
    }

    @Test
    public void aComplaintAboutTheAuthorReachesTheServerWhole() throws Exception {
        int author = register("Бек", "bek@mail.example", "secret1");
        post(author, "type=1&price=5000", "Перевезти диван", "[]", "");
        logIn("Асель", "asel@mail.example");
        DetailServiceActivity detail = openFromFeed();
        Intent[] next = new Intent[1];
        waitUntil(() -> { // the author (action 8) has to be loaded first
            // The menu click and the confirm are repeated on every check, because the confirm
            // starts nothing until the author has loaded.
            shadowOf(detail).clickMenuItem(R.id.action_complain);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return (next[0] = nextStarted(detail)) != null;
        });
        UserComplainActivity complain = Robolectric.buildActivity(UserComplainActivity.class, next[0]).setup().get();
        // The complaint screen shows the author's name.
        assertEquals("Бек", text(complain, R.id.profile_full_name));
        ((EditText) complain.findViewById(R.id.user_complain_ed_text)).setText("Взял деньги & пропал");
        ArrayList<View> send = new ArrayList<>();
        // The send control is found by its label text.
        complain.getWindow().getDecorView().findViewsWithText(send, "Отправить жалобу", View.FIND_VIEWS_WITH_TEXT);
        send.get(0).performClick();
        // The screen finishes once the complaint is sent, and a toast confirms it.
        waitUntil(complain::isFinishing);
        assertEquals("Ваша жалоба будет расмотренна", ShadowToast.getTextOfLatestToast());
        // server.complaints() lists what the server stored, as the author's id and the text.
        assertEquals("[" + author + ": Взял деньги & пропал]", server.complaints().toString());
    }

    /** The home screen's feed, then a tap on its first row. */
    private static DetailServiceActivity openFromFeed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.main_recyclerview);
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        // Measuring and laying out the list by hand creates its row views, so getChildAt(0)
        // returns a row that can be clicked.
        feed.measure(0, 0);
        feed.layout(0, 0, 480, 800);
        feed.getChildAt(0).performClick();
        return Robolectric.buildActivity(DetailServiceActivity.class, nextStarted(main)).setup().get();
    }

    /** An advert in category 21 "Грузоперевозки" (action 10), as the add screens send it: its id. */
    private static int post(int userId, String typeAndPrice, String title, String photos, String place) throws Exception {
        // Category page_id 21, city 165 and country 81 with zero coordinates; the title, the fixed
        // description, the photo list and the place are URL-encoded. The server answers with the
        // new id, which is trimmed before parsing.
        return Integer.parseInt(api("action=10&page_id=21&user_id=" + userId + "&" + typeAndPrice
                + "&title=" + URLEncoder.encode(title, "utf-8") + "&text=" + URLEncoder.encode("Описание", "utf-8")
                + "&city=165&country=81&items_array=" + URLEncoder.encode(photos, "utf-8")
                + "&lat=0&lng=0&location_name=" + URLEncoder.encode(place, "utf-8")).trim());
    }

    private static String text(android.app.Activity activity, int id) {
        // Reads the text of a TextView on the screen as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
