/*
 * Collects the old password and the new one typed twice, asks UserController to change it, and
 * reacts to the server's text reply. onCreateView binds the three fields and two buttons. onClick
 * checks that both new entries match before sending, and responseListener uses the reply to decide
 * whether to clear the fields or close the dialog. The listener is a field created with the
 * instance, so it exists before any click sends a request.
 */
package com.fenvadex.android.inJobber.view.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.controller.UserController;
import com.fenvadex.android.inJobber.utils.MyApp;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingEditPasswordDialog extends DialogFragment implements View.OnClickListener {

    private String _title;
    private String _content;
    private String _cancel;
    private String _accept;

    private EditText editTextOldPassword;
    private EditText editTextNewPassword;
    private EditText editTextRepeatPassword;
    private Button btnCancel;

    public static SettingEditPasswordDialog getInstance() {
        SettingEditPasswordDialog fragment = new SettingEditPasswordDialog();


        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

@Override
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Replaces the dialog window's default background with the transparent drawable once the
    // dialog exists.
    getDialog().getWindow().setBackgroundDrawableResource(R.drawable.transparent);
}
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_settings_edit_password, container);
        // Requested before the window gets its content, as the no-title feature requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        editTextOldPassword = (EditText) view.findViewById(R.id.dialog_settings_edit_password_0);
        editTextNewPassword = (EditText) view.findViewById(R.id.dialog_settings_edit_password_1);
        editTextRepeatPassword = (EditText) view.findViewById(R.id.dialog_settings_edit_password_2);

        btnCancel = (Button) view.findViewById(R.id.dialog_btn_cancel);
        btnCancel.setOnClickListener(this);

        Button btnYes = (Button) view.findViewById(R.id.button12);
        btnYes.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.button12:
                // Compares the new and repeated entries as plain strings; on a mismatch nothing is
                // sent, a toast is shown and the dialog stays open.
                if (editTextNewPassword.getText().toString().equals(editTextRepeatPassword.getText().toString())) {
                    // The repeated entry is sent as the new password; at this point it equals the
                    // new-password field.
                    UserController.getInstance().changePassword(editTextOldPassword.getText().toString(), editTextRepeatPassword.getText().toString(), responseListener);
                } else {
                    Toast.makeText(getActivity(), "Пароли не идентичный", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                // Wrapping the reply in brackets makes a bare JSON value parse as a one-element
                // array: the reply "abc", with its quotes, becomes ["abc"], and getString(0)
                // yields abc.
                JSONArray jsonArray = new JSONArray("[" + response + "]");
                String responseString = jsonArray.getString(0);
                Log.d("app_log", responseString);
                // Only an exact match with the server's wrong-password text counts as failure, and
                // that clears all three fields and keeps the dialog open; any other parsed reply
                // is taken as success.
                if (responseString.equals("Неверный пароль")) {
                    editTextOldPassword.setText("");
                    editTextNewPassword.setText("");
                    editTextRepeatPassword.setText("");
                    Toast.makeText(MyApp.getAppContext(), responseString, Toast.LENGTH_SHORT).show();
                } else {

                    // The reply may come after the dialog has left its activity: the app's context shows the toast
                    Toast.makeText(MyApp.getAppContext(), "Пароль успешно изменен", Toast.LENGTH_SHORT).show();
                    dismissAllowingStateLoss();
                }


            } catch (JSONException e) {
                // A parse failure leaves the dialog open with a message.
                e.printStackTrace();
                Toast.makeText(MyApp.getAppContext(), "Что-то пошло не так, попробуйте, по позже...", Toast.LENGTH_SHORT).show();
            }
        }
    };


}
