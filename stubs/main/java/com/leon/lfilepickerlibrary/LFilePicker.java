// Stub: replacement of the LFilePicker file picker, written from this project's calls.
package com.leon.lfilepickerlibrary;

import android.app.Activity;
import android.content.Intent;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

/** Builder of the picker; start() opens LFilePickerActivity for a result under the request code. */
public class LFilePicker {
    private Activity activity;
    private int requestCode;
    private final Intent intent = new Intent();

    public LFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public LFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public LFilePicker withStartPath(String path) {
        intent.putExtra(LFilePickerActivity.START_PATH, path);
        return this;
    }

    public LFilePicker withIsGreater(boolean isGreater) {
        intent.putExtra(LFilePickerActivity.IS_GREATER, isGreater);
        return this;
    }

    public LFilePicker withFileSize(long size) {
        intent.putExtra(LFilePickerActivity.FILE_SIZE, size);
        return this;
    }

    /**
     * Ignored: the picker here always returns only the one file tapped, where LFilePicker lets
     * several be checked when this is true.
     */
    public LFilePicker withMutilyMode(boolean multiMode) {
        return this;
    }

    public LFilePicker withFileFilter(String[] types) {
        intent.putExtra(LFilePickerActivity.FILTER, types);
        return this;
    }

    public void start() {
        intent.setClass(activity, LFilePickerActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
