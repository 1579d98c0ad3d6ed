/*
 * Lists recovery backups in a RecoverFragment and offers a menu action to delete them all. The
 * fragment is added on first creation and looked up again after a recreation. Clear All asks for
 * confirmation, then deletes each entry directly inside AppState's recovery directory and makes
 * the fragment reload its list. The home button finishes the activity.
 */
package com.galvitra.fadeinmobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

public class RecoverActivity extends AppCompatActivity {

    RecoverFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        if (findViewById(R.id.fragment_container) != null) {
            // After a recreation the framework has restored the fragment, so only the reference is
            // recovered; a new one would be added on top.
            if (savedInstanceState != null) {
                fragment = (RecoverFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                return;
            }

            fragment = new RecoverFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.clearall_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_clearall:
                new AlertDialog.Builder(this)
                        .setTitle("Clear All")
                        .setMessage("Delete all recovery files? This cannot be undone.")
                        .setPositiveButton("Delete All", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // listFiles returns null when the directory is missing or
                                // unreadable, and the null check turns that into no deletions.
                                File[] files = new File(AppState.getInstance().recoveryDir).listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        // File.delete removes only files and empty directories, so
                                        // a non-empty subdirectory is left in place.
                                        file.delete();
                                    }
                                }
                                // Reloading after the deletions lets the list show what is
                                // actually left on disk.
                                fragment.loadBackups();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                break;
            case android.R.id.home:
                finish();
                break;
            // Unhandled items go to the base class; the handled cases break out to return true.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
