package com.fenvadex.android.inJobber.view.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner without a title, shown while a request runs. Back closes it; a tap
 * outside does not.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public ProgressDialogFragment() {

    }

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(getActivity());
        progressBar.setIndeterminate(true);
        dialog.setContentView(progressBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Callers may show from a network callback after the state is saved, and may show an
     * instance they already hold; an instance that is already added stays as it is.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (isAdded()) return;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
