/*
 * Callbacks of PreviewController.takePhoto.
 */
package com.example.baselib.listeners;

/**
 * onStart means the request was queued; onTakePhoto follows on the next previewed frame.
 */
public interface OnTakePhotoStateListener {
    void onStart();

    void onTakePhoto(boolean success);

    void onError(String error);
}
