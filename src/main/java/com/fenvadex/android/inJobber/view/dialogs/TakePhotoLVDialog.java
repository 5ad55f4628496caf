/*
 * Shows a title-less, cancelable photo action menu with upload, take and delete buttons and passes
 * the choice to the host activity, which must implement PhotoOfferInterface. It takes no
 * arguments, and its delete button always passes the fixed value 2 to deletePhoto. Every click,
 * whichever button it is, ends by dismissing the dialog.
 */
package com.fenvadex.android.inJobber.view.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.fenvadex.android.inJobber.R;
import com.fenvadex.android.inJobber.utils.PhotoOfferInterface;

public class TakePhotoLVDialog extends DialogFragment implements View.OnClickListener {
    private Button btnDeletePhoto;
    private Button btnUploadPhoto;
    private Button btnTakePhoto;


    private PhotoOfferInterface comm;


    /**
     * Статик инстанс TakePhotoLVDialog
     *
     * @return - the object of TakePhotoLVDialog class
     */
    public static TakePhotoLVDialog getInstance() {
        TakePhotoLVDialog fragment = new TakePhotoLVDialog();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces the dialog window's default background with the transparent drawable once the
        // dialog exists.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.transparent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound in onCreate, so comm is set before any button can be clicked.
        comm = (PhotoOfferInterface) getActivity();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_photo_offer_list, container);
        setCancelable(true);
        // Must come before the dialog window receives its content, which happens after this method
        // returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        btnDeletePhoto = (Button) view.findViewById(R.id.dialog_profile_btn_delete);
        btnUploadPhoto = (Button) view.findViewById(R.id.dialog_profile_btn_upload_photo);
        btnTakePhoto = (Button) view.findViewById(R.id.dialog_profile_btn_take_photo);

        btnUploadPhoto.setOnClickListener(this);
        btnTakePhoto.setOnClickListener(this);
        btnDeletePhoto.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 0 - Загрузить фото
            case R.id.dialog_profile_btn_upload_photo:
                comm.UploadPhotoFromGallery();
                break;
            // 1 - Снять фото
            case R.id.dialog_profile_btn_take_photo:
                comm.takePhoto();
                break;
            // 2 - Удалить фото
            case R.id.dialog_profile_btn_delete:
                comm.deletePhoto(2);
                break;
        }
        // Shared by all three buttons: the activity call runs first, then the dialog closes.
        dismissAllowingStateLoss();
    }
}
