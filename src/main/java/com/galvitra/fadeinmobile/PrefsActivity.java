/*
 * Settings screen. The toolbar serves as an action bar with an up arrow and a title made of the
 * app's full name plus the localised settings label. A nested PreferenceFragmentCompat inflates
 * R.xml.preferences into the placeholder view, and the up arrow finishes the activity.
 */
package com.galvitra.fadeinmobile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PrefsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prefs);

        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(AppState.getInstance().appFullName + " " + getString(R.string.settings));
        }

        // replace, not add, so after a recreation the restored fragment is swapped for a fresh one
        // instead of being stacked under it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.placeholder, new PreferencesFragment()).commit();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public static class PreferencesFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey is passed through so a nested preference screen can be shown as the root;
            // null inflates the whole hierarchy.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
