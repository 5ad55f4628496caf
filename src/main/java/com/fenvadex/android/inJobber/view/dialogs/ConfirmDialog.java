/*
 * Shows a yes/no confirmation with a title, a message and two button captions, then reports the
 * answer to the host activity through the nested Communicator interface. One of two factories
 * packs the texts into the arguments. onCreate unpacks them, falls back to default captions when
 * none were given, and casts the activity to Communicator. onCreateView fills the layout, and
 * onClick passes this fragment's tag and the choice back before dismissing. The tag given to show
 * therefore lets one activity tell its confirm dialogs apart.
 */
package com.fenvadex.android.inJobber.view.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenvadex.android.inJobber.R;

public class ConfirmDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {


    private String _title;
    private String _content;
    private String _cancel;
    private String _accept;


    private View view;
    private Communicator comm;

    public ConfirmDialog() {

    }

    /**
     * Stores no captions, so onCreate picks the default ones.
     */
    public static ConfirmDialog getInstance(String title, String content) {
        ConfirmDialog fragment = new ConfirmDialog();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        fragment.setArguments(bundle);

        return fragment;

    }

    public static ConfirmDialog getInstance(String title, String content, String accept, String cancel) {
        ConfirmDialog fragment = new ConfirmDialog();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("content", content);
        bundle.putString("accept", accept);
        bundle.putString("cancel", cancel);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _title = getArguments().getString("title");
        _content = getArguments().getString("content");
        // Only the accept key is tested, because the four-argument factory always puts both keys;
        // finding accept means cancel was stored too.
        if (getArguments().containsKey("accept")) {
            _cancel = getArguments().getString("cancel");
            _accept = getArguments().getString("accept");
        } else {
            _cancel = "Отмена";
            _accept = "Хорошо";
        }

        comm = (Communicator) getActivity();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and reused if onCreateView runs again on the same
        // instance.
        if (view == null) {
            view = inflater.inflate(R.layout.dialog_info, container);
        }
        setCancelable(true);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView txTitle = (TextView) view.findViewById(R.id.dialog_info_tx_title);
        TextView txContent = (TextView) view.findViewById(R.id.dialog_info_tx_content);

        // An empty title hides the title view entirely instead of leaving a blank line.
        if (_title.length() != 0) {
            txTitle.setText(_title);
        } else {
            txTitle.setVisibility(View.GONE);
        }

        txContent.setText(_content);

        Button btnAccept = (Button) view.findViewById(R.id.dialog_info_btn_accept);
        btnAccept.setOnClickListener(this);
        btnAccept.setText(_accept);
        Button btnCancel = (Button) view.findViewById(R.id.dialog_info_btn_cancel);

        btnCancel.setOnClickListener(this);
        btnCancel.setText(_cancel);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_info_btn_accept:
                // getTag returns the tag that was passed to show; the String the activity returns
                // is ignored.
                comm.getMessageFromDialog(getTag(), true);
                break;
            case R.id.dialog_info_btn_cancel:
                comm.getMessageFromDialog(getTag(), false);
                break;
        }
        dismissAllowingStateLoss();
    }

    public interface Communicator {
        String getMessageFromDialog(String dialogTag, boolean ok);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adds the fragment through a transaction committed with state loss allowed, so showing it
        // after the activity has saved its state does not throw as a normal commit would.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
