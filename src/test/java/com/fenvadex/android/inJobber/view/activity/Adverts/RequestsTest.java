/*
 * Drives the requests screens end to end under Robolectric against the test server from
 * ServerTestBase: each test signs users in, posts adverts and files requests, then opens
 * MyRequestActivity and checks the inbox, outbox, drawer badge and call flow. The screen is
 * usually reached through openRequests, which builds the home screen and waits for the badge
 * before clicking the drawer row. The inbox is always read through the static RequestInBoxFragment
 * instance, so forgetInbox must clear it before each test. Views are only created once laid out,
 * so the list helpers measure and lay out the window inside every wait. Rows load asynchronously,
 * so checks are polled with waitUntil rather than asserted at once.
 */
package com.fenvadex.android.inJobber.view.activity.Adverts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.controller.PushController;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.view.activity.MainActivity;
import com.fenvadex.android.inJobber.view.fragments.RequestInBoxFragment;
import com.fenvadex.android.inJobber.view.fragments.RequestOutBoxFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestsTest extends ServerTestBase {

    /** The inbox fragment is kept for the life of the process: each test starts as a new process would. */
    @Before
    public void forgetInbox() throws Exception {
        // The field is static, so it is set with a null receiver; without this, inbox() in a later
        // test would reach the view of a screen destroyed in an earlier one.
        Field field = RequestInBoxFragment.class.getDeclaredField("fragment");
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void ownerAcceptsAnApplicantAndTheApplicantsOutboxShowsIt() throws Exception {
        User owner = logIn("Асель", "asel@mail.example");
        int advert = postAdvert(owner.getId(), "Покраска стен", 5000);
        User worker = logIn("Бахыт", "bakhyt@mail.example");

        // the worker applies from the advert's detail, opened from the feed
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView feed = main.findViewById(R.id.main_recyclerview);
        // The feed fills asynchronously, so the test waits for exactly the one posted advert
        // before touching its row.
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 1);
        // Robolectric does not lay out views by itself, and a RecyclerView creates its children
        // only in layout, so without these two calls getChildAt(0) would be null.
        feed.measure(0, 0);
        feed.layout(0, 0, 480, 800);
        feed.getChildAt(0).performClick();
        final DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class, nextStarted(main)).setup().get();
        final Button send = detail.findViewById(R.id.detail_service_request_);
        // The send button is clicked only once the PROGRESSBAR fragment is gone, that is, once the
        // detail has finished loading.
        waitUntil(() -> detail.getSupportFragmentManager().findFragmentByTag("PROGRESSBAR") == null);
        send.performClick();
        // The button turning into the cancel label is the sign that the request reached the
        // server.
        waitUntil(() -> send.getText().toString().equals(detail.getString(R.string.request_cancel)));

        // the owner sees the badge, opens the requests from the drawer and accepts
        UserController.getInstance().setUser(owner);
        // A badge of 1 counts the single request the worker just sent.
        ActivityController<MyRequestActivity> requests = openRequests("1");
        View user = applicants(requests.get(), 1).getChildAt(0);
        assertEquals("Бахыт", text(user, android.R.id.text1));
        assertEquals("+77000000000", text(user, android.R.id.text2));
        assertTrue(user.findViewById(android.R.id.button1).isEnabled());
        user.findViewById(android.R.id.button1).performClick();
        // Accepting is asynchronous, so the test polls the server until its reply for this advert
        // holds the worker's id.
        waitUntil(() -> api("action=38&item_id=" + advert).contains("\"user_id\":" + worker.getId()));
        // The owner's screen is destroyed before the worker's is opened, so the next screen builds
        // its own fragments.
        requests.pause().stop().destroy();

        // the worker's outbox shows the advert as answered
        UserController.getInstance().setUser(worker);
        requests = openRequests("0");
        View row = outbox(requests.get(), 1).getChildAt(0);
        assertEquals("Покраска стен", text(row, R.id.adapter_my_request_items_tx_title));
        assertEquals(R.drawable.ic_check_on, icon(row));
        // the inbox of this screen is drawn in this screen, not in the one closed before
        assertSame(requests.get(), RequestInBoxFragment.getInstance().getView().getContext());
        requests.pause().stop().destroy();
    }

    @Test
    public void outboxRowShowsTheWaitingRequestAndOpensItsAdvertWhereItCanBeWithdrawn() throws Exception {
        User owner = logIn("Асель", "asel@mail.example");
        // An advert without a request, so that a row count of 1 and the MODEL_ID check show that
        // the outbox lists only the requested advert.
        postAdvert(owner.getId(), "Уборка", 3000);
        int advert = postAdvert(owner.getId(), "Покраска стен", 5000);
        User worker = logIn("Бахыт", "bakhyt@mail.example");
        // The request is filed directly on the server, skipping the detail screen used in the
        // first test.
        api("action=16&user_id=" + worker.getId() + "&item_id=" + advert);

        ActivityController<MyRequestActivity> requests = openRequests("0");
        View row = outbox(requests.get(), 1).getChildAt(0);
        // The sand-time icon marks a request still waiting for an answer, unlike the check icon of
        // an accepted one.
        assertEquals(R.drawable.ic_sand_time, icon(row));
        row.performClick();
        Intent open = nextStarted(requests.get());
        assertEquals(advert, open.getIntExtra("MODEL_ID", 0));

        final DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class, open).setup().get();
        final Button send = detail.findViewById(R.id.detail_service_request_);
        // Because a request exists, the detail opens with the cancel label, and clicking it
        // withdraws the request.
        waitUntil(() -> send.getText().toString().equals(detail.getString(R.string.request_cancel)));
        send.performClick();
        waitUntil(() -> send.getText().toString().equals(detail.getString(R.string.send_request)));
        // The server's raw reply is compared, quotes included, to confirm the withdrawal reached
        // it.
        assertEquals("\"Заявка отсутствует\"", api("action=17&user_id=" + worker.getId() + "&item_id=" + advert));
        requests.pause().stop().destroy();
    }

    @Test
    public void theInboxDropsAWithdrawnRequestOnARefreshAndTheOutboxKeepsItsRowsWhenItsViewIsMadeAgain() throws Exception {
        User owner = logIn("Асель", "asel@mail.example");
        int first = postAdvert(owner.getId(), "Покраска стен", 5000);
        int second = postAdvert(owner.getId(), "Уборка", 3000);
        // register returns only the new user's id, so the owner stays the current user for the
        // inbox below.
        int worker = register("Бахыт", "bakhyt@mail.example", "secret1");
        api("action=16&user_id=" + worker + "&item_id=" + first);
        api("action=16&user_id=" + worker + "&item_id=" + second);
        ActivityController<MyRequestActivity> requests = openRequests("2");
        final MyRequestActivity inboxScreen = requests.get();
        // Rows arrive asynchronously, so layout is redone on every poll to let the RecyclerView
        // create children for the new data.
        waitUntil(() -> {
            layout(inboxScreen);
            return inbox().getChildCount() == 2;
        });
        // the applicant withdraws one request: the refreshed inbox shows only the other advert
        api("action=24&user_id=" + worker + "&item_id=" + second);
        // Called directly to force the inbox refresh that would otherwise come from the screen
        // itself.
        RequestInBoxFragment.getInstance().showUserAdverts(owner.getId());
        waitUntil(() -> {
            layout(inboxScreen);
            return inbox().getChildCount() == 1 && "Покраска стен".equals(text(inbox().getChildAt(0), R.id.adapter_my_request_items_tx_title));
        });
        requests.pause().stop().destroy();

        // Signs the worker in through the server with the password given at registration and
        // builds the User from the JSON reply.
        UserController.getInstance().setUser(new User(new org.json.JSONObject(api("action=14&email=bakhyt@mail.example&password=secret1"))));
        requests = openRequests("0");
        outbox(requests.get(), 1);
        Fragment out = fragment(requests.get(), RequestOutBoxFragment.class);
        // Detaching and attaching destroys and rebuilds the fragment's view; commitNow runs each
        // change at once so the check below sees the rebuilt list.
        requests.get().getSupportFragmentManager().beginTransaction().detach(out).commitNow();
        requests.get().getSupportFragmentManager().beginTransaction().attach(out).commitNow();
        // outbox looks the list up again through getView, so it reads the new view rather than the
        // one from before.
        outbox(requests.get(), 1);
        requests.pause().stop().destroy();
    }

    @Test
    public void callingAnApplicantWhoseDetailsHaveNotLoadedDoesNothing() throws Exception {
        User owner = logIn("Асель", "asel@mail.example");
        int advert = postAdvert(owner.getId(), "Покраска стен", 5000);
        api("action=16&user_id=" + register("Бахыт", "bakhyt@mail.example", "secret1") + "&item_id=" + advert);
        ActivityController<MyRequestActivity> requests = openRequests("1");
        // The adapter bound while the server was up, kept to tell a later rebind apart.
        final RecyclerView.Adapter loaded = applicants(requests.get(), 1).getAdapter();
        // offline, the advert's row is bound anew and its applicant's details cannot load
        server.stop();
        // Forces the first advert row to be bound anew, now with no server to load its applicant's
        // details from.
        inbox().getAdapter().notifyItemChanged(0);
        final RecyclerView[] users = new RecyclerView[1];
        waitUntil(() -> {
            layout(requests.get());
            users[0] = inbox().getChildAt(0).findViewById(R.id.adapter_request_adverts_item_v1);
            // A different adapter with one child shows the row was rebound offline.
            return users[0].getAdapter() != loaded && users[0].getChildCount() == 1;
        });
        users[0].getChildAt(0).findViewById(android.R.id.button2).performClick();
        // No permission request means the call button did nothing for an applicant with no loaded
        // details.
        assertNull(shadowOf(requests.get()).getLastRequestedPermission());
        requests.pause().stop().destroy();
    }

    @Test
    public void withNoRequestsBothTabsSayEmptyAndTheBadgeIsZero() throws Exception {
        logIn("Асель", "asel@mail.example");
        ActivityController<MyRequestActivity> requests = openRequests("0");
        final View in = RequestInBoxFragment.getInstance().getView();
        final View out = fragment(requests.get(), RequestOutBoxFragment.class).getView();
        // Both lists start loading at once, so the test waits until each is hidden before checking
        // the empty-state frames.
        waitUntil(() -> in.findViewById(R.id.fragment_request_lv).getVisibility() == View.GONE
                && out.findViewById(R.id.fragment_request_lv).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, in.findViewById(R.id.frame_info_request).getVisibility());
        assertEquals(View.VISIBLE, out.findViewById(R.id.frame_info_request).getVisibility());
        assertEquals("У вас пока нет входящих заявок", text(in, R.id.frame_info_request));
        assertEquals("У вас пока нет исходящих заявок", text(out, R.id.frame_info_request));
        requests.pause().stop().destroy();
    }

    @Test
    public void severalApplicantsAreGroupedUnderOneAdvertAndAcceptingOneDeclinesTheOthers() throws Exception {
        User owner = logIn("Асель", "asel@mail.example");
        int advert = postAdvert(owner.getId(), "Покраска стен", 5000);
        // Three separate users each file a request on the same advert.
        int[] workers = new int[3];
        for (int i = 0; i < 3; i++) {
            workers[i] = register("Рабочий" + i, "w" + i + "@mail.example", "secret1");
            api("action=16&user_id=" + workers[i] + "&item_id=" + advert);
        }

        ActivityController<MyRequestActivity> requests = openRequests("3");
        RecyclerView users = applicants(requests.get(), 3);
        // All three applicants sit under a single advert row, not one row each.
        assertEquals(1, inbox().getAdapter().getItemCount());
        assertEquals("Рабочий1", text(users.getChildAt(1), android.R.id.text1));
        // A newly registered user shows a rating of 0.0.
        assertEquals("0.0", text(users.getChildAt(1), R.id.user_profile_ratingbar_tx));
        assertTrue(users.getChildAt(1).findViewById(android.R.id.button1).isEnabled());

        users.getChildAt(1).findViewById(android.R.id.button1).performClick();
        // applicants waits until the nested list shrinks to one, so the server statuses below are
        // read after the accept has gone through.
        assertEquals("Рабочий1", text(applicants(requests.get(), 1).getChildAt(0), android.R.id.text1));
        // The test expects status 2 for the accepted applicant and 3 for the other two.
        assertEquals(3, outStatus(workers[0]));
        assertEquals(2, outStatus(workers[1]));
        assertEquals(3, outStatus(workers[2]));
        requests.pause().stop().destroy();
    }

    @Test
    public void aNewRequestIsCountedOnceAndCanBeAcceptedOnceDelivered() throws Exception {
        final User owner = logIn("Асель", "asel@mail.example");
        int advert = postAdvert(owner.getId(), "Покраска стен", 5000);
        api("action=16&user_id=" + register("Бахыт", "bakhyt@mail.example", "secret1") + "&item_id=" + advert);

        // a push of type 3 opens the requests at once: the new request shows with accept off
        Intent push = PushController.getInstance().doAction(advert, PushController.PUSH_FROM_INBOX_REQUEST, "");
        final ActivityController<MyRequestActivity> requests = Robolectric.buildActivity(MyRequestActivity.class, push).setup();
        // Straight after the push, the new request's accept button starts out disabled.
        assertFalse(applicants(requests.get(), 1).getChildAt(0).findViewById(android.R.id.button1).isEnabled());
        // the inbox's next refresh turns it on, and the badge no longer counts it
        RequestInBoxFragment.getInstance().showUserAdverts(owner.getId());
        // After the refresh the same applicant's accept button becomes enabled.
        waitUntil(() -> applicants(requests.get(), 1).getChildAt(0).findViewById(android.R.id.button1).isEnabled());
        requests.pause().stop().destroy();
        // openRequests returns only once the drawer badge reads 0, so this line is the check that
        // the request is no longer counted.
        openRequests("0").pause().stop().destroy();
    }

    @Test
    public void callingAnApplicantAsksForThePermissionThenCallsTheirPhone() throws Exception {
        User owner = logIn("Асель", "asel@mail.example");
        int advert = postAdvert(owner.getId(), "Покраска стен", 5000);
        api("action=16&user_id=" + register("Бахыт", "bakhyt@mail.example", "secret1") + "&item_id=" + advert);

        ActivityController<MyRequestActivity> requests = openRequests("1");
        MyRequestActivity activity = requests.get();
        applicants(activity, 1).getChildAt(0).findViewById(android.R.id.button2).performClick();
        // Clicking call asks for CALL_PHONE instead of placing the call directly.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The number is kept in a static field so it is still available when the permission result
        // arrives.
        assertEquals("+77000000000", MyRequestActivity.PHONE_NUMBER);

        // The grant is recorded in the shadow application so later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is delivered by hand with the request code the activity used, since nothing
        // in the test answers the permission dialog.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+77000000000", call.getData().toString());
        requests.pause().stop().destroy();
    }

    /** Opens the drawer's requests row of the home screen, as the signed-in user, once the badge reads badge. */
    private ActivityController<MyRequestActivity> openRequests(final String badge) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView nav = main.findViewById(R.id.main_nav_list);
        // The ListView is measured with exact sizes on every poll so that its rows exist and show
        // the latest badge; child 1 is the requests row.
        waitUntil(() -> {
            nav.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            nav.layout(0, 0, 480, 800);
            return badge.equals(text(nav.getChildAt(1), R.id.nav_menu_indicator));
        });
        // Position 1 and id 1 match the requests row the badge was read from.
        nav.performItemClick(nav.getChildAt(1), 1, 1);
        Intent intent = nextStarted(main);
        // Confirms that the drawer row opened the requests screen and not some other activity.
        assertEquals(MyRequestActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its fragments and views
        // exist on return.
        return Robolectric.buildActivity(MyRequestActivity.class, intent).setup();
    }

    /**
     * Relies on the current screen having created the static inbox fragment; a stale one is
     * cleared by forgetInbox.
     */
    private static RecyclerView inbox() {
        return (RecyclerView) RequestInBoxFragment.getInstance().getView().findViewById(R.id.fragment_request_lv);
    }

    /** The nested list of applicants of the first inbox row, once it holds count users, each with their data. */
    private static RecyclerView applicants(MyRequestActivity activity, final int count) throws Exception {
        final RecyclerView[] users = new RecyclerView[1];
        waitUntil(() -> {
            layout(activity);
            RecyclerView adverts = inbox();
            // The inbox has no advert rows yet, so there is nothing to inspect.
            if (adverts.getChildCount() == 0) return false;
            users[0] = adverts.getChildAt(0).findViewById(R.id.adapter_request_adverts_item_v1);
            // a row still loading may show the name its recycled view had: every row's own name is in once all differ
            java.util.Set<String> names = new java.util.HashSet<>();
            for (int i = 0; i < users[0].getChildCount(); i++)
                names.add(text(users[0].getChildAt(i), android.R.id.text1));
            // For count 3, three children named Рабочий0, Рабочий1 and Рабочий2 give a set of size
            // 3 and pass; a recycled row still repeating Рабочий0 gives size 2 and the wait goes
            // on.
            return users[0].getChildCount() == count && names.size() == count && !names.contains("");
        });
        return users[0];
    }

    private static RecyclerView outbox(MyRequestActivity activity, final int count) throws Exception {
        // The list is fetched once, before waiting, so a rebuilt view needs a fresh call to this
        // helper.
        final RecyclerView list = (RecyclerView) fragment(activity, RequestOutBoxFragment.class).getView().findViewById(R.id.fragment_request_lv);
        waitUntil(() -> {
            layout(activity);
            return list.getChildCount() == count;
        });
        return list;
    }

    /**
     * Returns the first fragment of the given type in the screen, or null if there is none.
     */
    private static Fragment fragment(MyRequestActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f;
        return null;
    }

    private static void layout(MyRequestActivity activity) {
        // Measures and lays out the whole window at 480 by 1600, tall enough for several rows to
        // get child views.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    private static int icon(View row) {
        // The shadow records which resource the drawable came from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.adapter_request_adverts_item_status)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        // Throws a ClassCastException if the id does not name a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The status action 32 gives the applicant for their only request. */
    private static int outStatus(int applicant) throws Exception {
        // Reads the first entry of the reply, which the test treats as the applicant's only
        // request, and takes the status from its second object.
        return new JSONArray(api("action=32&user_id=" + applicant)).getJSONArray(0).getJSONObject(1).getInt("status");
    }
}
