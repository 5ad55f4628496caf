/*
 * Shows a title-less, cancelable photo action menu for one photo slot and passes the chosen action
 * to the host activity. A factory stores the slot position in the fragment arguments. onCreate
 * casts the activity to PhotoOfferInterface and reads the position back. onCreateView wires four
 * buttons to this class, and onClick calls the matching activity method before closing the dialog.
 * The host activity must implement PhotoOfferInterface, or onCreate fails with a
 * ClassCastException.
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

public class AddAdvertsDialog extends DialogFragment implements View.OnClickListener {
    private Button btnDeletePhoto;
    private Button btnTakePhoto;
    private Button btnUploadPhoto;
    private Button btnCancel;

    private int photoPosition;

    private PhotoOfferInterface comm;


    /**
     * Статик инстанс AddAdvertsDialog
     *
     * @param position - позиция фото
     * @return - the object of AddAdvertsDialog class
     */
    public static AddAdvertsDialog getInstance(int position) {
        AddAdvertsDialog fragment = new AddAdvertsDialog();
        Bundle bundle = new Bundle();
        // The position goes into the arguments rather than a field, so the framework hands it back
        // when it recreates the fragment; onCreate reads it under the same key.
        bundle.putInt("PHOTO_POSITION", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the dialog exists and replaces its window background with the transparent
        // drawable.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.transparent);
    }

    /**
     * Вешаем инстанс слушателя на активити
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comm = (PhotoOfferInterface) getActivity();
        photoPosition = getArguments().getInt("PHOTO_POSITION");
    }

    /**
     * Прикручиваем кнопки, слушателей
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_photo_offer_list_v2, container);
        setCancelable(true);
        // The no-title feature must be requested before the dialog window gets its content, which
        // happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        btnDeletePhoto = (Button) view.findViewById(R.id.dialog_profile_btn_delete);
        btnUploadPhoto = (Button) view.findViewById(R.id.dialog_profile_btn_upload_photo);
        btnTakePhoto = (Button) view.findViewById(R.id.dialog_profile_btn_take_photo);
        btnCancel = (Button) view.findViewById(R.id.dialog_profile_btn_cancel);

        btnUploadPhoto.setOnClickListener(this);
        btnTakePhoto.setOnClickListener(this);
        btnDeletePhoto.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        return view;
    }

    /**
     * Слушатель нажатия кнопок
     */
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
                // Only the delete action passes the stored position, with true as its second
                // argument.
                comm.deletePhotoAnswer(photoPosition, true);
                break;
            case R.id.dialog_profile_btn_cancel:
                // Cancel returns here so it skips the shared dismiss below; every other id,
                // including one not listed, reaches that dismiss.
                dismissAllowingStateLoss();
                return;
        }
        dismissAllowingStateLoss();


    }
}
