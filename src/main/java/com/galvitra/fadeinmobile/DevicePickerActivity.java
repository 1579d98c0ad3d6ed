/*
 * Hosts a picker over local java.io.File entries. The PickerHost base calls createPicker, which
 * builds a DefaultFragment and configures it with the requested mode flags.
 */
package com.galvitra.fadeinmobile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;

import com.quabetor.BaseRecyclerFragment;
import com.quabetor.PickerHost;

import java.io.File;

@SuppressLint("Registered")
public class DevicePickerActivity extends PickerHost<File> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseRecyclerFragment<File> createPicker(String root, int pickerType, boolean allowDir, boolean allowFile, boolean allowMultiple, boolean allowCreateDir) {
        BaseRecyclerFragment<File> picker = new DefaultFragment();
        // A null root falls back to the external storage directory path. Any other root is passed
        // through unchanged.
        picker.configure(root == null? Environment.getExternalStorageDirectory().getPath() : root, pickerType, allowDir, allowFile, allowMultiple, allowCreateDir);
        return picker;
    }
}
