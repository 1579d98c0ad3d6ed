/*
 * Picker host for browsing a cloud storage service through CloudRail. The storage named by the
 * intent's "service" extra is resolved before the base onCreate runs, so it is already set if
 * createPicker is called from there. createPicker builds a CloudPickerFragment rooted at "/" by
 * default. Intents with the BROWSABLE category are handed to CloudRail as authentication
 * responses, and a picked URI is returned with the service name under "source".
 */
package com.galvitra.fadeinmobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.cloudrail.si.CloudRail;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.quabetor.BaseRecyclerFragment;
import com.quabetor.PickerHost;

@SuppressLint("Registered")
public class PrilaRenPickerActivity extends PickerHost<CloudMetaData> {

    private CloudPickerFragment picker;
    private CloudStorage storage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            String name = intent.getStringExtra("service");
            // Without a "service" extra, storage stays null and the picker is given a null
            // storage.
            if (name != null)
                storage = CloudRailServices.getInstance().getStorage(this, name);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // getCategories returns null for an intent with no categories, hence the null check. Only
        // intents marked BROWSABLE, such as links opened from a browser, are passed to CloudRail.
        if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE))
            CloudRail.setAuthenticationResponse(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onUriPicked(Uri uri) {
        Intent data = new Intent();
        data.setData(uri);
        // The service name lets the caller tell which cloud the URI belongs to.
        data.putExtra("source", CloudRailServices.serviceName(storage));

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected BaseRecyclerFragment<CloudMetaData> createPicker(String root, int pickerType, boolean allowDir, boolean allowFile, boolean allowMultiple, boolean allowCreateDir) {
        picker = new CloudPickerFragment();
        picker.configure(root == null ? "/" : root, pickerType, allowDir, allowFile, allowMultiple, allowCreateDir);
        picker.setStorage(storage);
        picker.showProgressOnLoad = true;
        return picker;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_account:
                // picker is assigned only in createPicker, so this action relies on the picker
                // having been created.
                picker.confirmReauthorize();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
