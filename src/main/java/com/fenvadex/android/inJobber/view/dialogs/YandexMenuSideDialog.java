/*
 * Shows a bottom-anchored, full-width sheet for entering an advert's title, description and price,
 * and on accept sends it to the server with the user's map point. The host activity must implement
 * the nested Communicator, which supplies the point and receives the accept or cancel result. A
 * TextWatcher keeps the price field formatted as a number plus the currency suffix and mirrors its
 * value in realPrice, which is the value that gets sent. sendServerAdverts queues a Volley request
 * and returns at once, so the dialog closes before the reply arrives.
 */
package com.fenvadex.android.inJobber.view.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.utils.MyApp;
import com.fenvadex.android.inJobber.utils.MyRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class YandexMenuSideDialog extends DialogFragment implements View.OnClickListener {

    private String _title = "Выберете действие";
    private EditText txTitle;
    private EditText txText;
    private EditText edPrice;
    /**
     * Holds the last price parsed from the field; it stays 0 until the user edits the field,
     * because the initial text is set before the watcher is attached.
     */
    private Long realPrice = 0L;


    private View view;
    private Communicator comm;

    public interface Communicator {
        public String getMessageFromDialog(String message, boolean agree);

        public GeoPoint getUserBallonPoints();


    }

    public static YandexMenuSideDialog getInstance() {
        YandexMenuSideDialog fragment = new YandexMenuSideDialog();
        // Sets the slide style at creation; onActivityCreated later overrides the window's
        // animation with a different style.
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogSlideAnim);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comm = (Communicator) getActivity();

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        comm = (Communicator) getActivity();
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Stretches the window to full width with content height and removes the dimming behind
        // it, so the content beneath stays fully visible.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setDimAmount(0.0f);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_add_addverts, container);

        }
        setCancelable(true);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        // Requested before the dialog window gets its content, as the no-title feature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button btnAccept = (Button) view.findViewById(R.id.accept);
        btnAccept.setOnClickListener(this);

        Button btnCancel = (Button) view.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(this);

        txTitle = (EditText) view.findViewById(R.id.add_adverts_autocomplete_title);
        txText = (EditText) view.findViewById(R.id.add_adverts_autocomplete_textarea_description);

        edPrice = (EditText) view.findViewById(R.id.add_adverts_autocomplete_textarea_price);



        edPrice.setText(String.format("%d %s",0, MyApp.getCURRENCY()));
        edPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                long time1 = System.currentTimeMillis();
                String q = s.toString();
                // The watcher detaches itself while it rewrites the text; otherwise the setText
                // calls below would re-enter afterTextChanged.
                edPrice.removeTextChangedListener(this);

                // Keeps digits only, so non-digit characters such as letters and spaces drop out;
                // for example, 1a2 3 becomes 123, which is shown as 123 followed by a space and
                // the currency.
                q = q.replaceAll("[^0-9]", "");
                q = q.replaceAll(" ", "");
                // More digits than a long holds keep the price as it was.
                if (q.length() > 18) {
                    q = String.valueOf(realPrice);
                }

                // The cursor position is read before reformatting and, after a non-empty result,
                // clamped to the new text length; an empty result resets the text to 0 and leaves
                // the cursor wherever setText puts it.
                int lastposition = edPrice.getSelectionStart();

                if (q.length() == 0){
                    q = "0";
                    edPrice.setText(String.format("%d %s",Long.parseLong(q), MyApp.getCURRENCY()));
                }else{
                    edPrice.setText(String.format("%d %s",Long.parseLong(q), MyApp.getCURRENCY()));
                    edPrice.setSelection(lastposition > edPrice.getText().length() ? edPrice.getText().length() : lastposition);

                }

                edPrice.addTextChangedListener(this);
                long time2 = System.currentTimeMillis() - time1;
                // By now q holds 1 to 18 digits or the previous price, so it always fits in a
                // long; for example, 18 nines is below the long maximum.
                realPrice = Long.parseLong(q);
                // Logs how many milliseconds the reformatting took.
                Log.d("APP_LOG", "afterTextChanged: " + time2);

            }

        });

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accept:
                // The point is taken from the activity at click time; the request is only queued,
                // so the result message to the activity does not wait for the server.
                GeoPoint point = comm.getUserBallonPoints();
                sendServerAdverts(point.getLat(), point.getLon());
                comm.getMessageFromDialog("YANDEX", true);
                break;
            case R.id.cancel:
                comm.getMessageFromDialog("YANDEX", false);
                break;
        }
        dismissAllowingStateLoss();
    }

    private void sendServerAdverts(double lat, double lng) {
        // The dialog is dismissed before the reply comes, so the toast keeps the application.
        final Context context = getActivity().getApplicationContext();
        try {
            // Title and description are URL-encoded before they go into the query, while the price
            // is sent as the plain digits held in realPrice.
            String title = URLEncoder.encode(txTitle.getText().toString(), "utf-8");
            String text = URLEncoder.encode(txText.getText().toString(), "utf-8");
            String price = String.valueOf(realPrice);

            String url = new MyRequest()
                    .add("action", 42)
                    .add("user_id", UserController.getInstance().getUser().getId())
                    .add("title", title)
                    .add("text", text)
                    .add("lat", lat)
                    .add("lng", lng)
                    .add("price", price)
                    .build();
            JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Toast.makeText(context, "Объявление успешно добавлена", Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, "Проблема", Toast.LENGTH_SHORT).show();
                }
            });
            MyApp.addRequest(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Commits with state loss allowed, so showing the sheet after the activity has saved its
        // state does not throw.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
