/*
 * Exercises the profile screen that other users see, under Robolectric against the test server of
 * ServerTestBase. The profile is opened from an advert's author, from its executor and from a
 * comment avatar, and a review or a complaint is sent from it. Accounts and adverts are seeded
 * through register, postAdvert and api, the viewer signs in with logIn, and each screen is built
 * from the intent the previous one started. The boris field holds the reviewed user's id; it is
 * set by the first test or by openProfileOfBoris before anything reads it. Review results are
 * checked on screen, by toasts and by whether the send screen finishes, and also in the server's
 * stored list.
 */
package com.fenvadex.android.inJobber.view.activity.User;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.view.activity.Adverts.DetailServiceActivity;
import com.fenvadex.android.inJobber.view.activity.AllCommentsActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Collections;

import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.click;
import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.row;
import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.settle;
import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.started;
import static com.fenvadex.android.inJobber.view.activity.AllCommentsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserProfileTest extends ServerTestBase {

    /**
     * JUnit makes a new instance for each test, so this id never carries over from one test to
     * another.
     */
    private int boris;

    @Test
    public void profileOpensFromTheAuthorTheExecutorAndACommentAvatar() throws Exception {
        boris = register("Борис", "boris@mail.example", "secret1");
        int vera = register("Вера", "vera@mail.example", "secret1");
        int dina = register("Дина", "dina@mail.example", "secret1");
        int advert = postAdvert(boris, "Ремонт крана", 5000);
        // These two calls leave the second user as the advert's executor, which the wait below
        // checks. The next call adds the third user's comment, which is opened later.
        api("action=16&item_id=" + advert + "&user_id=" + vera);
        api("action=4&item_id=" + advert + "&user_id=" + vera + "&not_accepted=[]");
        api("action=9&id=" + advert + "&user_id=" + dina + "&text=" + URLEncoder.encode("Я тоже могу", "utf-8"));
        // The viewer signs in last as a fourth account, so each profile opened here belongs to
        // someone else.
        logIn("Асель", "asel@mail.example");

        DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class,
                new Intent().putExtra("MODEL_ID", advert)).setup().get();
        // The executor name shows only once the advert has loaded, so both profile images are
        // tapped after that.
        waitUntil(() -> "Вера".equals(text(detail, R.id.details_service_tx_executor_name)));
        // The two ids differ by one letter: detail_service_img_profile opens the author's profile
        // and details_service_img_profile the executor's.
        detail.findViewById(R.id.detail_service_img_profile).performClick();
        assertEquals("Борис", profileName(nextStarted(detail)));
        detail.findViewById(R.id.details_service_img_profile).performClick();
        assertEquals("Вера", profileName(nextStarted(detail)));

        detail.findViewById(R.id.detail_service_show_all_commments).performClick();
        ActivityController<AllCommentsActivity> comments = Robolectric.buildActivity(AllCommentsActivity.class, started(detail)).setup();
        // Row 0 is the only comment, so its avatar leads to the commenter's profile.
        row(comments.get().findViewById(R.id.all_comments_recyclerview), 0).findViewById(R.id.comments_item_1_img_avatar).performClick();
        comments.pause();
        // The profile intent is taken from the application shadow after the comments screen is
        // paused.
        assertEquals("Дина", profileName(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }

    @Test
    public void aReviewIsWrittenAndShownAmongTheUsersReviews() throws Exception {
        UserProfileActivity profile = openProfileOfBoris();
        UserProfileSendCommentActivity send = openReviewScreen(profile, "Отличный мастер");
        // The send screen repeats the name of the user being reviewed.
        assertEquals("Борис", text(send, R.id.profile_full_name));
        click(send, "Отправить отзыв");
        // The toast comes only after the server replies, so it is awaited; the screen then
        // finishes.
        waitUntil(() -> "Спасибо, за отзыв!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(send.isFinishing());
        // The review must also be in the server's stored list for that user.
        assertTrue(api("action=25&user_id=" + boris).contains("Отличный мастер"));

        click(profile, "Отзывы");
        Intent next = started(profile);
        // The default of true makes a missing MESSAGE_FIELD extra fail. The reviews list opened
        // from a profile asks for no message field.
        assertFalse(next.getBooleanExtra("MESSAGE_FIELD", true));
        ActivityController<AllCommentsActivity> all = Robolectric.buildActivity(AllCommentsActivity.class, next).setup();
        RecyclerView list = all.get().findViewById(R.id.all_comments_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Отличный мастер", text(list, 0, R.id.text1));
        // The author's name fills in after the row itself, so it is awaited.
        waitUntil(() -> "Асель".equals(text(list, 0, R.id.comments_item_1_username)));
        all.pause();
    }

    @Test
    public void aSecondReviewIsRefusedAndAFailedOneKeepsTheScreen() throws Exception {
        UserProfileActivity profile = openProfileOfBoris();
        // The first review is stored straight on the server with the viewer as its author, before
        // the review screen opens.
        api("action=26&id=" + boris + "&user_id=" + boris + "&author_id=" + UserController.getInstance().getUser().getId()
                + "&text=" + URLEncoder.encode("Первый отзыв", "utf-8"));
        UserProfileSendCommentActivity second = openReviewScreen(profile, "Второй отзыв");
        // status is private, so it is read by reflection. Clicking before it turns 1 would not
        // test the refusal.
        Field status = UserProfileSendCommentActivity.class.getDeclaredField("status");
        status.setAccessible(true);
        waitUntil(() -> status.getInt(second) == 1); // the check (action 39) found the first review
        click(second, "Отправить отзыв");
        // The refusal needs no server call, so its toast is already there right after the click.
        assertEquals("Вы уже добавили отзыв", ShadowToast.getTextOfLatestToast());
        settle();
        // After pending work has run, the server still holds only one review.
        assertEquals(1, new JSONArray(api("action=25&user_id=" + boris)).length());

        // With the server down the send fails: the error toast shows and the screen stays open, so
        // the typed text is not lost.
        server.stop(); // nothing can be sent now
        UserProfileSendCommentActivity third = openReviewScreen(profile, "Третий отзыв");
        click(third, "Отправить отзыв");
        waitUntil(() -> "Что-то пошло не так, попробуйте, по позже...".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(third.isFinishing());
    }

    @Test
    public void aReviewShorterThanFiveCharactersIsNotSent() throws Exception {
        // Окей has four characters, one short of the minimum of five. It is refused before
        // anything is sent, and the server list stays [].
        UserProfileSendCommentActivity send = openReviewScreen(openProfileOfBoris(), "Окей");
        click(send, "Отправить отзыв");
        assertEquals("Минимум 5 символов", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
        settle();
        assertEquals("[]", api("action=25&user_id=" + boris));
    }

    @Test
    public void aComplaintIsSentAboutTheUser() throws Exception {
        UserProfileActivity profile = openProfileOfBoris();
        click(profile, "Пожаловаться");
        UserComplainActivity complain = Robolectric.buildActivity(UserComplainActivity.class, nextStarted(profile)).setup().get();
        assertEquals("Борис", text(complain, R.id.profile_full_name));
        ((EditText) complain.findViewById(R.id.user_complain_ed_text)).setText("Не вышел на связь");
        click(complain, "Отправить жалобу");
        waitUntil(complain::isFinishing);
        assertEquals("Ваша жалоба будет расмотренна", ShadowToast.getTextOfLatestToast());
        // The server records each complaint as the target's id, a colon and the text; with id 2,
        // for example, it stores 2: Не вышел на связь.
        assertEquals(Collections.singletonList(boris + ": Не вышел на связь"), server.complaints());
    }

    /** Logs in as Асель and opens Борис's profile as UserController.openProfileOrCabinet does. */
    private UserProfileActivity openProfileOfBoris() throws Exception {
        // This also sets the boris field, so tests can use it after this method returns.
        boris = register("Борис", "boris@mail.example", "secret1");
        logIn("Асель", "asel@mail.example");
        // A bare Activity serves as the starting point for openProfileOrCabinet, and
        // nextStarted(host) then yields the intent it started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserController.getInstance().openProfileOrCabinet(host, boris);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, nextStarted(host)).setup().get();
        // The wait ends once user_profile_buttons is visible; the tests then click the labels
        // inside it.
        waitUntil(() -> profile.findViewById(R.id.user_profile_buttons).getVisibility() == View.VISIBLE);
        return profile;
    }

    private static UserProfileSendCommentActivity openReviewScreen(UserProfileActivity profile, String review) {
        click(profile, "Оставить отзыв");
        UserProfileSendCommentActivity send = Robolectric.buildActivity(UserProfileSendCommentActivity.class, nextStarted(profile)).setup().get();
        ((EditText) send.findViewById(R.id.user_profile_ed_text)).setText(review);
        return send;
    }

    private static String profileName(Intent intent) throws Exception {
        // Fails if the intent targets another screen, then waits for the name, which arrives from
        // the server after setup.
        assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        waitUntil(() -> text(profile, R.id.profile_full_name).length() > 0);
        return text(profile, R.id.profile_full_name);
    }
}
