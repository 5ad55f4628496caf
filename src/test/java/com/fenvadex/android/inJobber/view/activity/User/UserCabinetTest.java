/*
 * Exercises the signed-in user's own cabinet screen under Robolectric against the test server that
 * ServerTestBase provides. Data is seeded through register, logIn, api and postAdvert before the
 * screen opens. The screen is reached the way the home screen's drawer header starts it, and
 * results are read from its views, from the intents it starts and from fresh server queries. One
 * test checks the profile fields, the capped review and advert lists and where their buttons lead.
 * The other sets the avatar from the gallery, then from the camera, then removes it and reopens
 * the cabinet. Server-filled views are awaited with waitUntil rather than read right after setup.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.view.activity.Adverts.AdvertsHistoryActivity;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;
import com.fenvadex.android.inJobber.view.activity.MainActivity;

import net.yazeed44.imagepicker.util.PickerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.List;

import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.click;
import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserCabinetTest extends ServerTestBase {

    @Test
    public void cabinetShowsMyDataReviewsAndAdverts() throws Exception {
        User me = logIn("Асель", "asel@mail.example");
        int boris = register("Борис", "boris@mail.example", "secret1");
        // Four reviews and four adverts are seeded so the cabinet's lists show their cap: three
        // rows each below, while the all-comments intent still carries all four reviews. Advert i
        // gets price 1000 * i, so the fourth costs 4000.
        for (int i = 1; i <= 4; i++) {
            api("action=26&id=" + me.getId() + "&user_id=" + me.getId() + "&author_id=" + boris + "&text=" + URLEncoder.encode("Отзыв " + i, "utf-8"));
            postAdvert(me.getId(), "Объявление " + i, 1000 * i);
        }

        ActivityController<UserCabinetActivity> controller = openCabinet();
        UserCabinetActivity cabinet = controller.get();
        // The generated ids are matched by what the assertions show: RecyclerView3 holds the
        // reviews and RecyclerView the adverts.
        RecyclerView reviews = cabinet.findViewById(R.id.android_support_v7_widget_RecyclerView3);
        RecyclerView adverts = cabinet.findViewById(R.id.android_support_v7_widget_RecyclerView);
        // The adapters are set only once the server data has arrived, so both are awaited before
        // any count is read.
        waitUntil(() -> reviews.getAdapter() != null && adverts.getAdapter() != null);
        // The five fields are joined with single spaces into one string. The telephone, the place
        // and the 0.0 rating text are what the account made by logIn shows, and the seeded reviews
        // leave the rating text at 0.0.
        assertEquals("Асель asel@mail.example +77000000000 Казахстан, Алматы 0.0", text(cabinet, R.id.profile_full_name) + " "
                + text(cabinet, R.id.profile_email) + " " + text(cabinet, R.id.profile_telephone) + " "
                + text(cabinet, R.id.profile_country_city) + " " + text(cabinet, R.id.user_profile_ratingbar_tx));
        assertEquals(4, ((RecyclerView) cabinet.findViewById(R.id.android_support_v7_widget_RecyclerView2)).getAdapter().getItemCount());
        // Three of the four reviews are shown, with the last seeded one in row 0, so the list runs
        // newest first.
        assertEquals(3, reviews.getAdapter().getItemCount());
        assertEquals("Отзыв 4", text(reviews, 0, R.id.text1));
        assertEquals(3, adverts.getAdapter().getItemCount());
        assertEquals("Объявление 4", text(adverts, 0, R.id.adapter_my_request_items_tx_title));
        // In the second test, where the user has no adverts, the same button is visible.
        assertEquals(View.GONE, cabinet.findViewById(R.id.profile_btn_add_adverts).getVisibility());

        cabinet.findViewById(R.id.button110).performClick();
        Intent all = nextStarted(cabinet);
        assertEquals(AllCommentsActivity.class.getName(), all.getComponent().getClassName());
        // All four reviews travel in MODELS, not just the three rows shown.
        assertEquals(4, all.getParcelableArrayListExtra("MODELS").size());
        cabinet.findViewById(R.id.profile_btn_show_all_adverts).performClick();
        // getIntExtra defaults to 0, so a missing MODE extra fails this check.
        assertEquals(AdvertsHistoryActivity.SHOW_OBV_30, nextStarted(cabinet).getIntExtra("MODE", 0));
        controller.pause();
        click(cabinet, "Редактировать профиль");
        assertEquals(UserEditChangeProfileActivity.class.getName(), nextStarted(cabinet).getComponent().getClassName());
    }

    @Test
    public void avatarIsChangedFromTheGalleryAndTheCameraThenRemoved() throws Exception {
        User me = logIn("Асель", "asel@mail.example");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        ActivityController<UserCabinetActivity> controller = openCabinet();
        UserCabinetActivity cabinet = controller.get();
        // A fresh user with no adverts sees the add-advert button, unlike the first test.
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.profile_btn_add_adverts).getVisibility());

        photoDialogButton(cabinet, R.id.dialog_profile_btn_upload_photo).performClick();
        // The picker is built from the intent the cabinet started. It in turn starts its own
        // activity, whose result is faked below with the JPEG's file URI.
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, nextStarted(cabinet)).setup().get();
        // A real 400 x 400 JPEG at quality 90 is written to the cache dir so the upload has a file
        // whose length it can report.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The list is read only after the avatar wait below, by which time it must hold the upload
        // request sent for the picked file.
        List<Request<?>> sent = finishedRequests();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Both conditions are needed. The server must hold a URL under the local uploads path, and
        // the user kept by UserController must show the same URL, which proves the app took the
        // server's answer.
        waitUntil(() -> avatarOnServer(me).startsWith("http://localhost:8089/uploads/")
                && avatarOnServer(me).equals(UserController.getInstance().getUser().getAvatar()));
        String upload = "";
        // Wrapping the body in & makes every field, first and last included, match as
        // &name=value&; for example, a body a=1&file_size=5 becomes &a=1&file_size=5&. If several
        // requests match, the last one seen is kept.
        for (Request<?> request : sent)
            if (request.getUrl().contains("action=22")) upload = "&" + new String(request.getBody()) + "&";
        assertTrue(upload.contains("&file_size=" + photo.length() + "&")); // the photo's own size
        // The gallery URL is remembered so the camera wait can tell the next upload apart from
        // this one.
        String fromGallery = avatarOnServer(me);

        photoDialogButton(cabinet, R.id.dialog_profile_btn_take_photo).performClick();
        Intent camera = nextStarted(cabinet);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result is only a 160 x 120 bitmap in the data extra, with no file behind it.
        shadowOf(cabinet).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        waitUntil(() -> !fromGallery.equals(avatarOnServer(me)) && avatarOnServer(me).equals(UserController.getInstance().getUser().getAvatar()));

        photoDialogButton(cabinet, R.id.dialog_profile_btn_delete).performClick();
        // The local avatar is cleared at once on the click, before the server catches up; the next
        // wait covers the server side.
        assertEquals("", UserController.getInstance().getUser().getAvatar());
        waitUntil(() -> avatarOnServer(me).isEmpty());
        // The cabinet is destroyed so the reopened one below is a new instance that loads the user
        // again.
        controller.pause().stop().destroy();

        controller = openCabinet();
        UserCabinetActivity again = controller.get();
        // The PROGRESSBAR fragment is gone once loading ends, and the picture is checked only
        // then.
        waitUntil(() -> again.getSupportFragmentManager().findFragmentByTag("PROGRESSBAR") == null);
        ImageView avatar = again.findViewById(R.id.profile_imageView);
        // With an empty avatar the default drawable ic_male_fill_circle is shown.
        assertEquals(R.drawable.ic_male_fill_circle, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals("", UserController.getInstance().getUser().getAvatar());
        controller.pause();
    }

    /** The cabinet as the drawer's header opens it from the home screen. */
    private static ActivityController<UserCabinetActivity> openCabinet() {
        // nextStarted(main) takes the intent the header tap started. The controller is returned
        // after setup, and callers pause or destroy it themselves.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((View) main.findViewById(R.id.nav_header_img_profile).getParent()).performClick();
        return Robolectric.buildActivity(UserCabinetActivity.class, nextStarted(main)).setup();
    }

    /** Taps the avatar: a button of the photo dialog that opens. */
    private static View photoDialogButton(UserCabinetActivity cabinet, int id) {
        cabinet.findViewById(R.id.profile_imageView).performClick();
        // Pending main-thread work runs first so the dialog shown by the tap exists. Each call
        // taps the avatar again and takes the newest dialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(id);
    }

    private static String avatarOnServer(User user) throws Exception {
        // The reply is a JSON array whose first element is itself an array. That array's second
        // entry, at index 1, holds the user object with the avatar field, which is empty after
        // removal.
        return new JSONArray(api("action=8&user_id=" + user.getId())).getJSONArray(0).getJSONObject(1).getString("avatar");
    }
}
