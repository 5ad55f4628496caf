/*
 * Lists the comments of one item and lets the user post new ones. The list comes from a MODELS
 * extra when given, otherwise from the server; the MODE extra picks the server actions, 7 and 9
 * for mode 0 or 43 and 46 for mode 1. While the screen is resumed, an AutoRefreshAsyncTask started
 * in onResume calls getCommentList on each progress update, and onPause cancels it. Each list
 * response is hashed, and one identical to the last applied response is skipped. Posting adds a
 * local comment at once, blocks the send button until the request answers, and then fetches the
 * list again.
 */
package com.fenvadex.android.inJobber.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.adapter.CommentsAdapter;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.library.viewpagerindicator.DividerSpaceLine;
import com.fenvadex.android.inJobber.models.Comments;
import com.fenvadex.android.inJobber.utils.AutoRefreshAsyncTask;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;
import com.fenvadex.android.inJobber.view.dialogs.ProgressDialogFragment;
import com.rockerhieu.emojicon.EmojiconEditText;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Comment Class
 */
public class AllCommentsActivity extends AppCompatActivity {

    // Константы для определения лейаута
    private static final int MODE_SIMPLE_COMMENTS = 0;
    /**
     * The map balloon passes this value as MODE.
     */
    private static final int MODE_MAPS_COMMENTS = 1;
    //
    private CommentsAdapter adapter;
    private EmojiconEditText txAreaComments;
    private ArrayList<Comments> models = new ArrayList<>();
    private ImageButton btnSendMessage;
    /**
     * Scratch URL shared by fetching and posting; each call overwrites it, so it only holds the
     * URL built most recently.
     */
    private String _temp_url = null;
    private RecyclerView recyclerViewComments;
    /**
     * Item id from the MODEL_ID extra; it is 0 when the extra is missing, and 0 is then sent to
     * the server as the id.
     */
    private int model_id = 0;
    private int mode = MODE_SIMPLE_COMMENTS;
    /**
     * Hash of the last list response that was applied to the adapter, compared against each new
     * response.
     */
    private String lastStringRequestMD5 = "";
    /**
     * Guard against a second send while one request is in flight; both send callbacks clear it.
     */
    private boolean isSendCommentBtnPressed = false;
    private ProgressDialogFragment fragment;
    /**
     * False between onPause and onResume, so a dialog-showing fetch made while paused does not
     * show the progress dialog.
     */
    private boolean isActivityAlive = true;
    private AutoRefreshAsyncTask asyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_comments);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MyApp.getInstance().onCreate(getApplicationContext());
        Bundle extras = getIntent().getExtras();
        // Кнопка отправки коментария
        btnSendMessage = (ImageButton) findViewById(R.id.all_comments_btn_send_comment);
        // Текствое поле, в которое вводится коментарий
        txAreaComments = (EmojiconEditText) findViewById(R.id.all_comments_tx_comment_area);
        // Recycler для отображение всех коментариев
        recyclerViewComments = (RecyclerView) findViewById(R.id.all_comments_recyclerview);
        recyclerViewComments.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Adds a divider decoration between comment rows.
        recyclerViewComments.addItemDecoration(new DividerSpaceLine(getResources(), 10));
        model_id = getIntent().getIntExtra("MODEL_ID", 0);
        // When no MODELS list was passed, models is null and the list is fetched from the server
        // with the progress dialog.
        models = extras.getParcelableArrayList("MODELS"); // Лист всех коментарий
        // Что показывать "Коментарии" или "Только отзывы"
        mode = getIntent().getIntExtra("MODE", MODE_SIMPLE_COMMENTS);
        // MESSAGE_FIELD defaults to true; passing false hides both the input field and the send
        // button, giving a read-only list.
        boolean mMessageField = getIntent().getBooleanExtra("MESSAGE_FIELD", true);
        txAreaComments.setVisibility(mMessageField ? View.VISIBLE : View.GONE);
        btnSendMessage.setVisibility(mMessageField ? View.VISIBLE : View.GONE);
        // Проверка наличе моделей, если их нету то запросить у сервера
        if (models != null) {
            adapter = new CommentsAdapter(this, models);
            recyclerViewComments.setAdapter(adapter);
        } else {
            getCommentList(model_id, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Plays a slide-out transition and closes the screen when the toolbar's up arrow is
            // pressed; other menu items are not handled.
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            finish();
            return true;
        }
        return false;
    }


    /**
     * Получить список коментариев,
     * load_download_dialog используется в местах, где нужно
     * использовать авто-обновление, но не показываю диалог
     *
     * @param adverts_id
     * @param load_download_dialog
     */
    public void getCommentList(final int adverts_id, boolean load_download_dialog) {
        Log.d("app_log", "getCommentList => " + adverts_id);
        // Показываю Progress
        if (isActivityAlive && load_download_dialog) {
            // One dialog fragment is created and reused by later calls.
            if (fragment == null) {
                fragment = ProgressDialogFragment.newInstance();
            }
            fragment.show(getSupportFragmentManager(), "PROGRESSBAR");
        }
        // The mode chooses both the action and the id parameter name: mode 0 sends action 7 with
        // id, mode 1 sends action 43 with item_id.
        if (mode == MODE_SIMPLE_COMMENTS) {
            _temp_url = new MyRequest()
                    .add("action", "7")
                    .add("id", adverts_id)
                    .build();
        } else if (mode == MODE_MAPS_COMMENTS) {
            _temp_url = new MyRequest()
                    .add("action", "43")
                    .add("item_id", adverts_id)
                    .build();
        } else {
            // Any other mode logs an error and returns without sending a request.
            Log.e("app_log_ERROR", "getCommentList: System in bug in " + getLocalClassName());
            return;
        }
        Log.d("app_log", _temp_url);
        JsonArrayRequest j1 = new JsonArrayRequest(Request.Method.GET, _temp_url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                String requestMD5 = MyApp.md5Encrypt(response.toString());
                // Если данные не изменились то не продолжать никакие действие
                if (requestMD5.equals(lastStringRequestMD5))
                    return;
                lastStringRequestMD5 = requestMD5;
                // Убираю диалог
                if (fragment != null)
                    fragment.dismissAllowingStateLoss();
                // Built fresh for each response; it shadows the field, so the models field keeps
                // its old contents and only the adapter gets the new list.
                ArrayList<Comments> models = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        // Each element of the response is itself an array whose index 1 holds the
                        // comment; an element that fails to parse is skipped and the rest are
                        // kept.
                        JSONObject jsonObject = response.getJSONArray(i).getJSONObject(1);
                        models.add(new Comments(jsonObject));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty result leaves the current adapter contents as they are, so a server
                // list that becomes empty does not clear the screen.
                if (models.size() > 0) {
                    // Обновляю существующий адаптер или создаю новый
                    if (adapter != null) {
                        adapter.setModels(models);
                    } else {
                        adapter = new CommentsAdapter(AllCommentsActivity.this, models);
                        recyclerViewComments.setAdapter(adapter);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed fetch only dismisses the dialog; the list and the stored hash stay
                // unchanged.
                if (fragment != null)
                    fragment.dismissAllowingStateLoss();
            }
        });
        MyApp.getRequestQueue().add(j1);
    }

    public void sendUserCommentToServer(View view) {

        // Empty text shows a short-comment toast and sends nothing.
        if (txAreaComments.getText().length() < 1) {
            Toast.makeText(this, "Комментария короткое", Toast.LENGTH_SHORT).show();
        } else {
            // A press while an earlier send is still in flight returns without doing anything.
            if (!isSendCommentBtnPressed) {
                isSendCommentBtnPressed = true;
            } else
                return;

            // Посылаю событие аналитики
            MyApp.getInstance().trackEvent(
                    "Обьявление",
                    "Добавление комментарий",
                    "");

            // Mode 0 posts with action 9 and mode 1 with action 46; both send the item id, the
            // current user's id and the URL-encoded text.
            if (mode == MODE_SIMPLE_COMMENTS) {
                _temp_url = new MyRequest()
                        .add("action", "9")
                        .add("id", model_id)
                        .add("user_id", UserController.getInstance().getUser().getId())
                        .add("text", URLEncoder.encode(txAreaComments.getText().toString()))
                        .build();

            } else if (mode == MODE_MAPS_COMMENTS) {
                _temp_url = new MyRequest()
                        .add("action", 46)
                        .add("id", model_id)
                        .add("user_id", UserController.getInstance().getUser().getId())
                        .add("text", URLEncoder.encode(txAreaComments.getText().toString()))
                        .build();
            } else {
                Log.e("app_log_ERROR", "getCommentList: System in bug in " + getLocalClassName());
                return;
            }

            // Добавили то с чем провели операция
            if (adapter != null) {
                adapter.addComments(new Comments(
                        UserController.getInstance().getUser().getId(),
                        System.currentTimeMillis() / 1000,
                        txAreaComments.getText().toString(),
                        UserController.getInstance().getUser().getAvatar()
                ));
                recyclerViewComments.smoothScrollToPosition(0);
            }
            Log.d("app_log", _temp_url);
            StringRequest s1 = new StringRequest(Request.Method.GET, _temp_url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A successful post unblocks sending and fetches the list without the dialog;
                    // the hash check rebuilds the list only if the server data differs from the
                    // last applied response.
                    btnSendMessage.setEnabled(true);
                    btnSendMessage.setClickable(true);
                    isSendCommentBtnPressed = false;
                    getCommentList(model_id, false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed post only unblocks the button; the local comment already added
                    // stays in the list.
                    btnSendMessage.setEnabled(true);
                    btnSendMessage.setClickable(true);
                    isSendCommentBtnPressed = false;
                }
            });
            // The input is cleared only after the text has been copied into the URL and the local
            // comment.
            txAreaComments.setText("");
            txAreaComments.clearFocus();
            // что бы нельзя было нажать повторно на кнопку
            btnSendMessage.setEnabled(false);
            btnSendMessage.setClickable(false);
            MyApp.getRequestQueue().add(s1);
        }
    }

    /**
     * Replaces & with :and: and then + with :plus:, and then applies Java string escaping; for
     * example a+b&c becomes a:plus:b:and:c. replaceAll takes a regex, so + must be escaped as \\+.
     */
    private String encodeMessage(String msg) {
        msg = msg.replaceAll("&", ":and:");
        msg = msg.replaceAll("\\+", ":plus:");
        return StringEscapeUtils.escapeJava(msg);
    }


    /**
     * Reverses encodeMessage by replacing the markers first and then undoing the Java escaping;
     * text that already contained :and: or :plus: comes back as & or +.
     */
    private String decodeMessage(String msg) {
        msg = msg.replaceAll(":and:", "&");
        msg = msg.replaceAll(":plus:", "+");
        return StringEscapeUtils.unescapeJava(msg);
    }


    @Override
    protected void onResume() {
        super.onResume();
        isActivityAlive = true;
        // A new refresh task is built on each resume, because onPause cancels and drops the
        // previous one; the task is given 4000 and fetches without the dialog on each progress
        // update.
        asyncTask = new AutoRefreshAsyncTask(4000) {
            @Override
            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
                Log.d("APP_LOG_UPDATE", "onPostExecute: Update");
                getCommentList(model_id, false);
            }
        };
        asyncTask.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the screen as paused first, then cancels the refresh task with interruption and
        // clears the reference so onResume starts a fresh one.
        isActivityAlive = false;
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

}
