/*
 * Checks how the category picker filters the home feed. Adverts are posted straight to the server
 * under given page ids. The home screen's first navigation row opens SelectCategoryActivity, and a
 * parent row there opens a second picker for its subcategories. Each picker's result is handed
 * back by hand to the screen that started it, innermost first, and the feed is expected to shrink
 * to the chosen category with its name in the action bar. Two more tests cover the picker while
 * the server is down and when the screen is recreated mid-load.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Arrays;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BrowseCategoryTest extends ServerTestBase {

    @Test
    public void searchRowPicksASubcategoryAndTheFeedShowsItsAdverts() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        post(user.getId(), 21, "Перевезти диван");
        post(user.getId(), 11, "Заменить кран");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.main_recyclerview);
        // Both adverts must be on screen before picking, so the later drop to one can only come
        // from the filter.
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 2);

        ListView nav = main.findViewById(R.id.main_nav_list);
        // The null view is acceptable here; only the position reaches the list's listener.
        nav.performItemClick(null, 0, 0);
        Intent pick = nextStarted(main);
        SelectCategoryActivity top = Robolectric.buildActivity(SelectCategoryActivity.class, pick).setup().get();
        RecyclerView tree = top.findViewById(R.id.select_category_recyclerview_tx);
        waitUntil(() -> tree.getAdapter() != null);
        assertEquals("Все", title(tree, 0));
        assertEquals("Транспорт и перевозки", title(tree, 2));
        // Row 2 is a parent, so the picker opens a second picker instead of returning.
        click(tree, 2);

        Intent subIntent = nextStarted(top);
        SelectCategoryActivity sub = Robolectric.buildActivity(SelectCategoryActivity.class, subIntent).setup().get();
        RecyclerView subTree = sub.findViewById(R.id.select_category_recyclerview_tx);
        assertEquals("Все", title(subTree, 0));
        click(subTree, 1);
        // Results go back innermost first: the subcategory choice reaches the top picker, whose
        // own result then reaches the home screen.
        returnResult(top, subIntent, sub);
        returnResult(main, pick, top);

        waitUntil(() -> feed.getAdapter().getItemCount() == 1);
        assertEquals("Грузоперевозки", main.getSupportActionBar().getTitle());
        assertEquals("Перевезти диван", title(feed, 0));
    }

    @Test
    public void theAllRowsGiveAParentWithItsSubcategoriesThenEveryAdvert() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        post(user.getId(), 21, "Перевезти диван");
        post(user.getId(), 11, "Заменить кран");
        post(user.getId(), 10, "Ремонт квартиры");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = main.findViewById(R.id.main_recyclerview);
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 3);

        ((ListView) main.findViewById(R.id.main_nav_list)).performItemClick(null, 0, 0);
        Intent pick = nextStarted(main);
        SelectCategoryActivity top = Robolectric.buildActivity(SelectCategoryActivity.class, pick).setup().get();
        RecyclerView tree = top.findViewById(R.id.select_category_recyclerview_tx);
        waitUntil(() -> tree.getAdapter() != null);
        click(tree, 1);
        Intent subIntent = nextStarted(top);
        SelectCategoryActivity sub = Robolectric.buildActivity(SelectCategoryActivity.class, subIntent).setup().get();
        click(sub.findViewById(R.id.select_category_recyclerview_tx), 0);
        returnResult(top, subIntent, sub);
        returnResult(main, pick, top);
        waitUntil(() -> feed.getAdapter().getItemCount() == 2);
        assertEquals("Ремонт и строительство", main.getSupportActionBar().getTitle());
        // The advert posted last comes first, so the feed lists the newest adverts at the top.
        assertEquals("Ремонт квартиры", title(feed, 0));
        assertEquals("Заменить кран", title(feed, 1));

        ((ListView) main.findViewById(R.id.main_nav_list)).performItemClick(null, 0, 0);
        pick = nextStarted(main);
        top = Robolectric.buildActivity(SelectCategoryActivity.class, pick).setup().get();
        RecyclerView again = top.findViewById(R.id.select_category_recyclerview_tx);
        waitUntil(() -> again.getAdapter() != null);
        // The top picker's row 0 returns at once without a subpicker, so only one result is handed
        // back.
        click(again, 0);
        returnResult(main, pick, top);
        waitUntil(() -> feed.getAdapter().getItemCount() == 3);
        assertEquals("Все", main.getSupportActionBar().getTitle());
    }

    @Test
    public void withoutTheServerThePickerShowsTheBannerAndATapRetries() throws Exception {
        logIn("Асель", "asel@mail.example");
        // The server is stopped before the picker is built, so its first load fails and shows the
        // banner.
        server.stop();
        SelectCategoryActivity top = Robolectric.buildActivity(SelectCategoryActivity.class).setup().get();
        View banner = top.findViewById(R.id.frame_info_no_internet_connection);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);

        server = StubServer.start(8089);
        // Tapping the banner repeats the load against the restarted server and hides the banner
        // once the list arrives.
        banner.performClick();
        RecyclerView tree = top.findViewById(R.id.select_category_recyclerview_tx);
        waitUntil(() -> tree.getAdapter() != null);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(9, tree.getAdapter().getItemCount());
    }

    @Test
    public void aPickerTurnedWhileItsListLoadsShowsTheListWithoutTheDialog() throws Exception {
        // the stand-in answers once the screen is turned
        Field api = StubServer.class.getDeclaredField("api");
        api.setAccessible(true);
        for (Class<? extends AppCompatActivity> type : Arrays.asList(SelectCategoryActivity.class, SelectCategoryActivity2.class)) {
            AppCompatActivity picker;
            // The monitor of the server's api object is held across setup and recreate and
            // released only once the new instance exists. The wait then needs both a loaded list
            // and no fragment tagged PROGRESSBAR left behind.
            synchronized (api.get(server)) {
                picker = Robolectric.buildActivity(type).setup().recreate().get();
            }
            RecyclerView tree = picker.findViewById(R.id.select_category_recyclerview_tx);
            waitUntil(() -> tree.getAdapter() != null && picker.getSupportFragmentManager().findFragmentByTag("PROGRESSBAR") == null);
            // The two picker types are expected to load different row counts, 9 and 8.
            assertEquals(type == SelectCategoryActivity.class ? 9 : 8, tree.getAdapter().getItemCount());
        }
    }

    private static void post(int userId, int pageId, String title) throws Exception {
        // Only the title is URL-encoded; the other fields are fixed values that need no encoding.
        api("action=10&page_id=" + pageId + "&user_id=" + userId + "&type=1&title=" + URLEncoder.encode(title, "utf-8")
                + "&text=text&price=100&city=165&country=81&items_array=[]&lat=0&lng=0&location_name=");
    }

    private static void returnResult(Activity caller, Intent started, Activity finished) {
        // Replays the finished activity's result code and intent into the caller's
        // onActivityResult, as the system would after it finishes.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // The measure specs of 0 are UNSPECIFIED, and the layout is bounded at 480×2000.
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, which
        // title and click would then dereference.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String title(RecyclerView list, int position) {
        // Home feed rows and picker rows keep their titles under different view ids, so the id is
        // chosen by which list is read.
        TextView text = row(list, position).itemView.findViewById(list.getId() == R.id.main_recyclerview
                ? R.id.adapter_my_request_items_tx_title : android.R.id.text1);
        return text.getText().toString();
    }

    private static void click(RecyclerView list, int position) {
        row(list, position).itemView.performClick();
    }
}
