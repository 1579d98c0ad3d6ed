/*
 * Wraps a NoteEditFragment in a single-fragment activity and returns its text to the caller. The
 * fragment receives the launching intent's extras as its arguments. On back or the toolbar home
 * button, the activity returns the text under "text" with RESULT_OK, unless the fragment is marked
 * cancelled, and then finishes.
 */
package com.galvitra.fadeinmobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class EditTextActivity extends AppCompatActivity {

    NoteEditFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        if (findViewById(R.id.fragment_container) != null) {
            // After a recreation the fragment manager has already restored the fragment, so only
            // the reference is looked up. Adding a new one here would stack a second fragment in
            // the container.
            if (savedInstanceState != null) {
                fragment = (NoteEditFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                return;
            }

            fragment = new NoteEditFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // When cancelled, no result is set, so the caller receives the default RESULT_CANCELED.
        if (!fragment.cancelled) {
            Intent i = new Intent();
            i.putExtra("text", fragment.getText());
            setResult(RESULT_OK, i);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!fragment.cancelled) {
                Intent i = new Intent();
                i.putExtra("text", fragment.getText());
                setResult(RESULT_OK, i);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
