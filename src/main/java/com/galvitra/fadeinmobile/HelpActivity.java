/*
 * Shows the bundled help page. The toolbar becomes the action bar with an up arrow and a title
 * made of the app's full name plus the localised help label. Then help.html is loaded from the APK
 * assets into a WebView, and the up arrow just finishes the activity.
 */
package com.galvitra.fadeinmobile;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, and then the title setup is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(AppState.getInstance().appFullName + " " + getString(R.string.help));
        }

        WebView wv = (WebView)findViewById(R.id.webView);
        wv.loadUrl("file:///android_asset/help.html");
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
