/*
 * Builds a group through AddGroupsAdvertsActivity, each item in its own AdvertsAddActivity editor.
 * openItem starts an editor from the add button or from a row's edit button, and the
 * PostAdvertTest helpers fill it in. closeItem taps the editor's send button, replays its result
 * into the host and lays out the host's list, so rows can be read by child index. The stored group
 * is then read back from the server and checked field by field, and the other tests check the
 * validation messages and that a refused form neither returns a result nor finishes.
 */
package com.fenvadex.android.inJobber.view.activity.GroupsAdverts;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.ServerTestBase;
import com.fenvadex.android.inJobber.adapter.ImageDownloadGridview2Adapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.models.User;
import com.fenvadex.android.inJobber.view.activity.CongratulateActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.fenvadex.android.inJobber.view.activity.Adverts.PostAdvertTest.fill;
import static com.fenvadex.android.inJobber.view.activity.Adverts.PostAdvertTest.openAddScreen;
import static com.fenvadex.android.inJobber.view.activity.Adverts.PostAdvertTest.pickCategory;
import static com.fenvadex.android.inJobber.view.activity.Adverts.PostAdvertTest.pickPhotos;
import static com.fenvadex.android.inJobber.view.activity.Adverts.PostAdvertTest.pickPlace;
import static com.fenvadex.android.inJobber.view.activity.Adverts.PostAdvertTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group of adverts composed from the home screen's add row: items added, edited and deleted,
 * then each stored as a type-3 advert.
 */
public class AddGroupsAdvertsTest extends ServerTestBase {

    @Test
    public void itemsAreAddedEditedDeletedThenEachStored() throws Exception {
        User user = logIn("Асель", "asel@mail.example");
        // The screen opened with 2 is expected to be the group screen; the cast fails otherwise.
        AddGroupsAdvertsActivity host = (AddGroupsAdvertsActivity) openAddScreen(2);
        ((TextView) host.findViewById(R.id.add_groups_adverts_title)).setText("Ремонт квартиры");
        Activity first = openItem(host, null);
        fill(first, "", "Покраска стен", "5000");
        pickCategory(first);
        GridView grid = first.findViewById(R.id.add_adverts_gridview);
        pickPhotos(first, grid, 0, 1);
        // The photo must reach the upload list before the place is picked and the editor closed.
        waitUntil(() -> ((ImageDownloadGridview2Adapter) grid.getAdapter()).getUpload_photo().size() == 1);
        // The returned address is compared later with the stored location.
        String address = pickPlace(first, 43.2389, 76.8897);
        closeItem(host, first);
        Activity second = openItem(host, null);
        fill(second, "", "Укладка плитки", "3000");
        pickCategory(second);
        closeItem(host, second);
        Activity third = openItem(host, null);
        fill(third, "", "Замена проводки", "9000");
        pickCategory(third);
        closeItem(host, third);
        RecyclerView list = host.findViewById(R.id.add_groups_adverts_recyclerview);
        // The item added last sits at row 0, so the list shows the newest items first.
        assertEquals("Замена проводки", row(list, 0, R.id.adapter_my_request_items_tx_content));

        // the first item, now the last row, gets a new price; the second is deleted
        Activity edit = openItem(host, list.getChildAt(2).findViewById(R.id.btn_edit));
        ((TextView) edit.findViewById(R.id.add_adverts_autocomplete_price)).setText("7000");
        closeItem(host, edit);
        // After the edit the first item stays at row 2 instead of moving to the top.
        assertEquals("Покраска стен", row(list, 2, R.id.adapter_my_request_items_tx_content));
        assertEquals("Укладка плитки", row(list, 1, R.id.adapter_my_request_items_tx_content));
        list.getChildAt(1).findViewById(R.id.btn_delete).performClick();
        assertEquals(2, list.getAdapter().getItemCount());

        host.findViewById(R.id.add_groups_adverts_btn_send).performClick();
        waitUntil(host::isFinishing);
        assertEquals(CongratulateActivity.class.getName(), nextStarted(host).getComponent().getClassName());
        // Each stored entry is an array whose element 1 is the advert object. The items come back
        // in the order they were first added, so the painting item is at index 0 even though the
        // list showed it last.
        JSONArray stored = new JSONArray(api("action=30&user_id=" + user.getId()));
        assertEquals(2, stored.length());
        JSONObject painting = stored.getJSONArray(0).getJSONObject(1);
        assertEquals("Покраска стен", painting.getString("description"));
        assertEquals("Ремонт квартиры", painting.getString("title"));
        assertEquals(3, painting.getInt("type"));
        // 7000 rather than 5000 shows that the edited result replaced the item instead of adding a
        // copy.
        assertEquals(7000, painting.getInt("price"));
        assertEquals(43.2389, painting.getDouble("lat"), 1e-4);
        assertEquals(address, painting.getString("location"));
        // The one photo picked in the editor is stored against this item's id.
        assertEquals(1, new JSONArray(api("action=34&item_id=" + painting.getInt("id"))).length());
        assertEquals("Замена проводки", stored.getJSONArray(1).getJSONObject(1).getString("description"));
        assertEquals(2, new JSONArray(api("action=1&page_id=0")).length());
    }

    @Test
    public void aPhotoTakenWithTheCameraJoinsTheItem() throws Exception {
        logIn("Асель", "asel@mail.example");
        Activity item = openItem((AddGroupsAdvertsActivity) openAddScreen(2), null);
        GridView grid = item.findViewById(R.id.add_adverts_gridview);
        ImageDownloadGridview2Adapter photos = (ImageDownloadGridview2Adapter) grid.getAdapter();
        pickPhotos(item, grid, 0, 1);
        waitUntil(() -> photos.getUpload_photo().size() == 1);
        takePhoto(item, grid);
        // The camera photo is added to the picked photo rather than replacing it, so the count
        // goes from 1 to 2.
        waitUntil(() -> photos.getUpload_photo().size() == 2);
    }

    @Test
    public void itemFormRefusesBadInputAndReturnsNothing() throws Exception {
        logIn("Асель", "asel@mail.example");
        AddGroupsAdvertsActivity host = (AddGroupsAdvertsActivity) openAddScreen(2);
        Activity item = openItem(host, null);
        TextView description = item.findViewById(R.id.add_adverts_autocomplete_textarea_description);
        TextView price = item.findViewById(R.id.add_adverts_autocomplete_price);
        View send = item.findViewById(R.id.add_adverts_btn_sendServer);
        fill(item, "", "Покраска стен", "5000");
        // Each tap shows one refusal at a time. The order is missing category, then a description
        // as short as two characters, then a price of 0, and last a user id of 0.
        send.performClick();
        assertEquals("Выберите категорию", ShadowToast.getTextOfLatestToast());
        pickCategory(item);
        description.setText("ab");
        send.performClick();
        assertEquals("Слишком короткое предложение", String.valueOf(description.getError()));
        description.setText("Покраска стен");
        price.setText("0");
        send.performClick();
        assertEquals("Цена не должно быть ровно к 0", String.valueOf(price.getError()));
        price.setText("5000");
        // Every field is valid now, so only the shared user's id being set to 0 can stop the send.
        UserController.getInstance().getUser().setId(0);
        send.performClick();
        assertEquals("Дорогой пользователь, произошла ошибка 2! \n Пожалуйста, заново пройдите авторизацию", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(item).getResultIntent());
        assertFalse(item.isFinishing());
    }

    @Test
    public void groupNeedsATitleAndAnItem() throws Exception {
        logIn("Асель", "asel@mail.example");
        AddGroupsAdvertsActivity host = (AddGroupsAdvertsActivity) openAddScreen(2);
        TextView title = host.findViewById(R.id.add_groups_adverts_title);
        View send = host.findViewById(R.id.add_groups_adverts_btn_send);
        // A two-character title is refused before the empty item list is checked.
        title.setText("Ре");
        send.performClick();
        assertEquals("Слишком короткое предложение", String.valueOf(title.getError()));
        title.setText("Ремонт квартиры");
        send.performClick();
        assertEquals("Добавьте объявление", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isFinishing());
        // Neither refusal stored anything on the server.
        assertEquals("[]", api("action=1&page_id=0"));
    }

    /** The item editor, for a new item (add button) or a row's edit button. */
    private static Activity openItem(AddGroupsAdvertsActivity host, View editButton) {
        // With no edit button, the host's add handler is called directly with a null view.
        if (editButton == null) host.onClickAddAdverts(null);
        else editButton.performClick();
        Intent intent = nextStarted(host);
        return Robolectric.buildActivity(AdvertsAddActivity.class, intent).setup().get();
    }

    /** Taps the editor's send button and hands its result to the host. */
    private static void closeItem(AddGroupsAdvertsActivity host, Activity item) {
        item.findViewById(R.id.add_adverts_btn_sendServer).performClick();
        // The editor's own intent is the one the host started, so it serves as the request when
        // the result is replayed.
        shadowOf(host).receiveResult(item.getIntent(), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
        RecyclerView list = host.findViewById(R.id.add_groups_adverts_recyclerview);
        // The layout gives the list child views, so row and getChildAt can read rows by index
        // right after closing an editor.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
    }

    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
