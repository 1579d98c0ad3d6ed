/*
 * Hosts a ListViewFragment that edits a list passed in the launching intent's extras. Both the
 * back key and the toolbar home button put the fragment's items into the result under "items" with
 * RESULT_OK before finishing. The caller therefore receives the list whether or not it was edited.
 */
package com.galvitra.fadeinmobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class ListViewActivity extends AppCompatActivity {

    ListViewFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        if (findViewById(R.id.fragment_container) != null) {
            // After a recreation the restored fragment is only looked up again; adding a new one
            // would place a second fragment in the same container.
            if (savedInstanceState != null) {
                fragment = (ListViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                return;
            }

            fragment = new ListViewFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // the result has to be set before the default back handling finishes the activity
        Intent i = new Intent();
        i.putExtra("items", fragment.items);
        setResult(RESULT_OK, i);

        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent();
            i.putExtra("items", fragment.items);
            setResult(RESULT_OK, i);
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
