/*
 * Callbacks of PreviewController.startRecord.
 */
package com.example.baselib.listeners;

/**
 * PreviewController invokes every one of these while holding its own lock.
 */
public interface OnRecordingStateListener {
    void OnRecordStart();

    /**
     * Whole seconds since the first recorded frame.
     */
    void OnRecordProgress(int progress);

    void OnRecordEnd();

    void onError(String error);

    void onRecordResolutionChanged();
}
