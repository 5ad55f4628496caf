package com.fenvadex.android.inJobber.utils;

/**
 * Photo actions of a host activity, called by the photo grid adapter and the photo dialogs.
 */
public interface PhotoOfferInterface {
    void UploadPhotoFromGallery();

    void takePhoto();

    /**
     * The add screens ask for confirmation here; the answer comes back through deletePhotoAnswer.
     */
    void deletePhoto(int position);

    void deletePhotoAnswer(int position, boolean answer);
}
