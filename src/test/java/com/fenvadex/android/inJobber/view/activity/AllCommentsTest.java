/*
 * Drives the comments screen end to end against a running test server: one user registers and
 * posts an advert (in one test, a map item), a second user logs in, and the screens leading to the
 * comments list are built with Robolectric so their clicks, started intents and server replies can
 * be checked. Server state is set up and read back through the base class's api calls. The static
 * helpers make asynchronous replies observable: started and settle pump the main looper, and row
 * and text force a layout so RecyclerView children exist before they are read.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.view.activity.Adverts.DetailServiceActivity;
import com.fenvadex.android.inJobber.view.activity.help_on_road.HelpOnRoadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AllCommentsTest extends ServerTestBase {

    @Test
    public void commentsOfAnAdvertAreReadPostedAndRefreshed() throws Exception {
        int boris = register("Борис", "boris@mail.example", "secret1");
        // An image is uploaded for the owner first, and the first row's avatar wait below depends
        // on it. The 40×40 bitmap is JPEG-compressed, Base64-encoded without line wraps and
        // URL-encoded so it travels as a single query parameter.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        api("action=22&user_id=" + boris + "&filename=a.jpg&image=" + URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "utf-8"));
        int advert = postAdvert(boris, "Ремонт крана", 5000);
        // Exactly one comment exists before the second user logs in, so the detail screen hands
        // over a MODELS list of size one.
        api("action=9&id=" + advert + "&user_id=" + boris + "&text=" + URLEncoder.encode("Первый", "utf-8"));
        logIn("Асель", "asel@mail.example");

        DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class,
                new Intent().putExtra("MODEL_ID", advert)).setup().get();
        detail.findViewById(R.id.detail_service_show_all_commments).performClick();
        // The detail screen starts the comments screen only after its request answers, so this
        // waits for that answer.
        Intent next = started(detail);
        assertEquals(1, next.getParcelableArrayListExtra("MODELS").size());

        ActivityController<AllCommentsActivity> controller = Robolectric.buildActivity(AllCommentsActivity.class, next).setup();
        AllCommentsActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.all_comments_recyclerview);
        // The row's name text and avatar drawable arrive separately, so both are polled; text
        // returns null until the row exists.
        waitUntil(() -> "Борис".equals(text(list, 0, R.id.comments_item_1_username))
                && ((ImageView) row(list, 0).findViewById(R.id.comments_item_1_img_avatar)).getDrawable() != null);
        assertEquals("Первый", text(list, 0, R.id.text1));
        // Lets replies already on their way arrive, so the list holds only the first comment when
        // the second is posted.
        settle();
        // This comment goes straight to the server, not through the screen, so the next wait
        // passes only if the screen refreshes by itself; the newest comment is expected at
        // position 0.
        api("action=9&id=" + advert + "&user_id=" + boris + "&text=" + URLEncoder.encode("Завтра", "utf-8"));
        waitUntil(() -> list.getAdapter().getItemCount() == 2 && "Завтра".equals(text(list, 0, R.id.text1)));

        ((EditText) screen.findViewById(R.id.all_comments_tx_comment_area)).setText("Когда сможете?");
        screen.findViewById(R.id.all_comments_btn_send_comment).performClick();
        // Passes only once the server holds the sent text and the list has grown to three with
        // that text and the sender's name on top.
        waitUntil(() -> api("action=7&id=" + advert).contains("Когда сможете?") && list.getAdapter().getItemCount() == 3
                && "Когда сможете?".equals(text(list, 0, R.id.text1)) && "Асель".equals(text(list, 0, R.id.comments_item_1_username))
                // the row that showed Борис before shows Асель's own (default) avatar now
                && shadowOf(((ImageView) row(list, 0).findViewById(R.id.comments_item_1_img_avatar)).getDrawable())
                        .getCreatedFromResId() == R.drawable.ic_male_fill_circle);
        controller.pause();
    }

    @Test
    public void commentsOfAMapItemGoThroughTheMapActions() throws Exception {
        int boris = register("Борис", "boris@mail.example", "secret1");
        String item = api("action=42&user_id=" + boris + "&title=Help&text=Tow&lat=43.248489&lng=76.871261&price=500");
        // Keeps every digit of the reply and drops the rest, so a reply like "id:17" gives 17;
        // this works only if the reply holds no other digits.
        int itemId = Integer.parseInt(item.replaceAll("\\D", ""));
        logIn("Асель", "asel@mail.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");

        HelpOnRoadActivity map = Robolectric.buildActivity(HelpOnRoadActivity.class).setup().get();
        MapView mapView = map.findViewById(R.id.map);
        // singleTap is retried at the item's own coordinates until it reports a hit and a balloon
        // opens, which happens only after the item has loaded onto the map.
        waitUntil(() -> mapView.singleTap(new GeoPoint(43.248489, 76.871261)) && mapView.getShownBalloon() != null);
        mapView.getShownBalloon().getView().findViewById(R.id.detail_service_show_all_commments).performClick();
        Intent next = started(map);
        // Checked against the default of 0 to prove the map screen set MODE to 1 for a map item.
        assertEquals(1, next.getIntExtra("MODE", 0));

        ActivityController<AllCommentsActivity> controller = Robolectric.buildActivity(AllCommentsActivity.class, next).setup();
        ((EditText) controller.get().findViewById(R.id.all_comments_tx_comment_area)).setText("Еду");
        controller.get().findViewById(R.id.all_comments_btn_send_comment).performClick();
        RecyclerView list = controller.get().findViewById(R.id.all_comments_recyclerview);
        // The text is read back through the map item's comment query rather than the advert's,
        // showing that the post took the map path.
        waitUntil(() -> api("action=43&item_id=" + itemId).contains("Еду") && list.getAdapter() != null
                && "Асель".equals(text(list, 0, R.id.comments_item_1_username)));
        controller.pause();
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        int advert = postAdvert(register("Борис", "boris@mail.example", "secret1"), "Ремонт крана", 5000);
        logIn("Асель", "asel@mail.example");
        ActivityController<AllCommentsActivity> controller = Robolectric.buildActivity(AllCommentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllCommentsActivity.class).putExtra("MODEL_ID", advert)).setup();
        // The comment area is left empty.
        controller.get().findViewById(R.id.all_comments_btn_send_comment).performClick();
        assertEquals("Комментария короткое", ShadowToast.getTextOfLatestToast());
        // Gives a request, had one been sent, time to reach the server before the empty list is
        // checked.
        settle();
        assertEquals("[]", api("action=7&id=" + advert));
        controller.pause();
    }

    /** The activity the given one starts once its request has answered. */
    public static Intent started(Activity activity) throws Exception {
        // Peeking does not consume the intent. The following get removes it, so the next call sees
        // the next started activity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper for a second, so that replies on their way arrive. */
    public static void settle() throws Exception {
        // 40 rounds of 25 ms: each sleep lets background threads deliver their replies, and each
        // idle runs the callbacks they posted to the main thread.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    public static View row(RecyclerView list, int position) {
        // An exact 480×4000 measure and layout make the RecyclerView create child views.
        // getChildAt then returns the child at that layout index, which matches the adapter
        // position only while the list is scrolled to the top, and returns null past the last
        // laid-out row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    public static String text(RecyclerView list, int position, int id) {
        View row = row(list, position);
        // Returns null instead of throwing when the row is not there yet, so waitUntil conditions
        // can poll before the list has loaded.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the view that shows this text. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Taps the first matching view in traversal order; throws if no view shows the text.
        found.get(0).performClick();
    }
}
