/*
 * Sets up a picker activity. onCreate turns intent extras into a mode and flags, asks the
 * subclass's createPicker for the fragment and installs it as the whole content. The fragment
 * reads singleClick and allowExistingFile from this activity and calls onUriPicked, which finishes
 * with RESULT_OK and the Uri. Back is routed through the fragment's goUp.
 */
package com.quabetor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The activity around a picker fragment. It reads the picker options from the intent, shows the
 * fragment made by createPicker and returns what is picked as the activity's result.
 */
public abstract class PickerHost<T> extends AppCompatActivity {
    /**
     * Keys that callers put on the starting intent; any extra left out takes the default read in
     * onCreate.
     */
    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    public static final String EXTRA_MODE = "nononsense.intent.MODE";
    public static final String EXTRA_SINGLE_CLICK = "nononsense.intent.SINGLE_CLICK";
    public static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";
    public static final String EXTRA_READONLY_FILENAME = "nononsense.intent.MY_READONLY_FILENAME";
    public static final String EXTRA_ALLOW_EXISTING_FILE = "android.intent.extra.ALLOW_EXISTING_FILE";

    protected BaseRecyclerFragment<T> fragment;
    // A tap on a file picks it at once.
    boolean singleClick = false;
    // In mode 3 an existing file may be chosen as the target.
    boolean allowExistingFile = true;
    // The proposed file name cannot be changed.
    private boolean readOnlyFileName = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String startPath = intent.getStringExtra(EXTRA_START_PATH);
        // Mode 0 when the extra is absent, which is the pick-a-file mode.
        int mode = intent.getIntExtra(EXTRA_MODE, 0);
        singleClick = intent.getBooleanExtra(EXTRA_SINGLE_CLICK, false);
        allowExistingFile = intent.getBooleanExtra(EXTRA_ALLOW_EXISTING_FILE, true);
        readOnlyFileName = intent.getBooleanExtra(EXTRA_READONLY_FILENAME, false);
        boolean allowMultiple = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        boolean allowCreateDir = intent.getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false);

        // Modes 1 and 2 may pick a folder; every mode but 1 may pick a file.
        fragment = createPicker(startPath, mode, mode == 1 || mode == 2, mode != 1, allowMultiple, allowCreateDir);
        // Now, so that a picker restored from a saved state is gone before it would build its view.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "picker").commitNow();
    }

    protected abstract BaseRecyclerFragment<T> createPicker(String root, int pickerType, boolean allowDir, boolean allowFile, boolean allowMultiple, boolean allowCreateDir);

    /**
     * Save mode: the file name is given and read-only, so only the folder is chosen.
     */
    public boolean isSaveMode() {
        // Set only from EXTRA_READONLY_FILENAME in onCreate.
        return readOnlyFileName;
    }

    public void onUriPicked(Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        // The picked Uri goes back to the caller as the result intent's data.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Back goes up a folder; at the root it leaves the picker.
     */
    @Override
    public void onBackPressed() {
        // When goUp returns false at the root folder, Back falls through to the default handling,
        // which leaves the picker.
        if (fragment == null || !fragment.goUp())
            super.onBackPressed();
    }
}
