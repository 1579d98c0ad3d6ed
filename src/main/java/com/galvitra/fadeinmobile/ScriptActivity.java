/*
 * Hosts one screenplay document in a WebView editor. Native code drives the page's JavaScript
 * through JsBridge and receives page events through a main-looper Handler that feeds
 * handleMessage. onCreate copies the document into the work directory, loads its side data into a
 * FadeInDocument, and loads the HTML. Once the page finishes, onPageFinished initialises the page
 * script with fonts, sizes and the saved bookmark. In inline mode the page itself is edited; in
 * modal mode a paragraph is copied into an EditText laid over the paragraph's rectangle and later
 * committed back through the pendingCommand function. save() runs on stop and after a 30-second
 * autosave countdown, writes data and HTML in the work directory, and copies both to the data
 * directory only when both writes succeed.
 */
package com.galvitra.fadeinmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptActivity extends AppCompatActivity {
    /**
     * Static, so once a "panic" message sets it, save() skips every later save in the process,
     * including saves from other instances of this activity. Nothing shown here resets it.
     */
    private static boolean errorShown;
    private ProgressBar progressBar;
    /**
     * Theme name read from the "pagecolor" preference. getPageColor converts it to a colour string
     * through FileUtils.colorForTheme, and in night mode it is ignored.
     */
    private String pageColor;
    private boolean nightMode;
    /**
     * Floating page-number overlay. It becomes visible only when the show_pagenumber preference is
     * on and at least one page number has arrived from a "scroll" message.
     */
    private View pageNumber;
    private TextView pageNumberText;
    private EditText editText;
    /**
     * Created on the first beginEditing and then kept. The null check there means the same
     * listener is never added to editText twice.
     */
    private TextWatcher textWatcher;
    /**
     * Translucent overlay shown while the modal editor is open. Tapping it commits the edit
     * through finishEditing.
     */
    private ImageView editMask;
    private LinearLayout styleToolbar;
    private Button formatButton;
    private ImageButton locationListButton;
    private ImageButton characterListButton;
    private LinearLayout modalToolbar;
    /**
     * Orientation last handled, so onConfigurationChanged recomputes the page size and editor
     * position only when the orientation actually changes.
     */
    private int orientation;
    /**
     * Document side data loaded from "<name>.data": version, bookmarks, style display names,
     * character and location lists, scene intros, and the trackEditTime flag.
     */
    private FadeInDocument state;
    /**
     * Width and height of the WebView in density-independent pixels, as last sent to setViewSize.
     * pageHeight is also the lower limit used by the "constrain" message.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Non-null only while an autosave countdown is pending. resetAutoSaveTimer uses it to avoid
     * starting a second timer.
     */
    private CountDownTimer idleTimer;
    private boolean inline;
    private boolean readOnly;
    private boolean smartQuotes;
    private boolean pageNumberSet;
    private FontCache fontCache;
    /**
     * Padding the page script keeps around a paragraph it scrolls to: 24 on phones, 48 or 64 on
     * tablets depending on orientation.
     */
    private int scrollPadding;
    /**
     * Set by the layout listener whenever the visible frame shrinks enough to suggest an open soft
     * keyboard. showToast reads it to move toasts above the keyboard.
     */
    private boolean keyboardOpen;
    /**
     * Request codes that onActivityResult uses to tell apart returns from settings, note,
     * character list, location list and scene list.
     */
    private final int REQUEST_SETTINGS = 100;
    private final int REQUEST_NOTE = 200;
    private final int REQUEST_CHARACTERS = 201;
    private final int REQUEST_LOCATIONS = 202;
    private final int REQUEST_SCENES = 203;
    private String name;
    private Context context;
    /**
     * Name of the page function that commitEdit calls with the edited text: "commitEditParagraph"
     * or "commitInsertParagraph". It must be set before beginEditing opens the editor.
     */
    String pendingCommand;
    /**
     * Bound to the main looper, so every message sent to it is handled on the UI thread, where
     * handleMessage touches views.
     */
    private Handler handler;
    private JsBridge jsBridge;
    private ScriptWebView webView;
    private Toast toast;
    /**
     * Mirrors the show_pagenumber preference. print clears it for the duration of printing and
     * restores it afterwards.
     */
    boolean showPageNumber;
    /**
     * Style of the paragraph being edited. beginEditing and selectStyle store the internal name
     * such as "SceneHeading"; the "parachange" message stores the display name from styleFor.
     */
    String currentStyle;

    /**
     * Resets fields, reads the "name", "readOnly" and "inline" intent extras, wires the views and
     * WebView, and then loads the document. handler and jsBridge are created before loadUrl
     * because onPageFinished calls into jsBridge.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.state = new FadeInDocument();
        this.pageWidth = 0;
        this.pageHeight = 0;
        this.idleTimer = null;
        this.inline = false;
        this.readOnly = false;
        this.smartQuotes = false;
        this.pageNumberSet = false;
        this.fontCache = new FontCache();
        this.scrollPadding = 24;
        this.keyboardOpen = false;
        this.showPageNumber = false;
        this.currentStyle = "";
        this.context = this;
        // The name is the base of both work files, "<name>.data" and "<name>.html". It is also
        // concatenated into the title, so the extra must be present.
        this.name = this.getIntent().getStringExtra("name");
        this.readOnly = this.getIntent().getBooleanExtra("readOnly", false);
        this.inline = this.getIntent().getBooleanExtra("inline", false);
        this.setContentView(R.layout.activity_script);
        Toolbar toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(this.readOnly?this.name.concat(" (read-only)"):this.name);
        }

        this.webView = (ScriptWebView)this.findViewById(R.id.webView);
        this.webView.setScriptActivity(this);
        this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar);
        this.pageNumber = this.findViewById(R.id.pageNumber);
        // Kept hidden until showPageNumber receives a page number from the page's "scroll"
        // message.
        this.pageNumber.setVisibility(View.INVISIBLE);
        this.pageNumberText = (TextView)this.findViewById(R.id.pageNumberText);
        this.pageNumberText.setText("");
        this.pageNumberSet = false;
        this.editMask = (ImageView)this.findViewById(R.id.editMask);
        this.editMask.setVisibility(View.INVISIBLE);
        this.editText = (EditText)this.findViewById(R.id.editText);
        this.editText.setVisibility(View.INVISIBLE);
        // Initial orientation, compared in onConfigurationChanged.
        this.orientation = this.getResources().getConfiguration().orientation;
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // Caching is disabled, so each load reads the HTML file as last written to the work
        // directory.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
        }

        // Hardware layers are used from KitKat on and software layers on earlier versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if(this.getCacheDir() != null) {
            settings.setAppCacheEnabled(true);
            settings.setAppCachePath(this.getCacheDir().getAbsolutePath());
        }

        // Forwards every message to the activity's handleMessage, so page events and native code
        // share one entry point on the main thread.
        this.handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                ScriptActivity.this.handleMessage(msg);
            }
        };
        // getEval returns the script's result as a string and is used wherever the native side
        // needs an answer. eval is used when the result is not needed.
        this.jsBridge = new JsBridge(this.webView, this.handler);
        this.webView.setJavascriptInterface(this.jsBridge);
        // Page-finished setup runs in this order: platform, preferences, layout width, page size,
        // body reveal, initScript with the stored bookmark, scroll restore, and finally hiding the
        // progress bar.
        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String platform = AppState.getInstance().isTablet?"android/tablet":"android";
                ScriptActivity.this.jsBridge.eval(String.format("initPlatform('%s')", platform));
                ScriptActivity.this.applyPreferences();
                ScriptActivity.this.updateLayoutWidth();
                ScriptActivity.this.updatePageSize();
                // The body is revealed by fading its opacity on Android 6 and later, set directly
                // on 4.x, and on older versions only if it is still 0.
                if(AppState.getInstance().androidVersion >= 6.0D) {
                    ScriptActivity.this.jsBridge.eval("$('body').animate({opacity: 1.0}, 500)");
                } else if(AppState.getInstance().androidVersion >= 4.0D) {
                    ScriptActivity.this.jsBridge.eval("$('body').css({opacity: 1.0})");
                } else {
                    ScriptActivity.this.jsBridge.eval("if ($(\'body\').css(\'opacity\') == 0) { $(\'body\').css({opacity: 1.0}) }");
                }

                // Locale.US keeps %d as ASCII digits. Example: version 3, bookmark "p12", modal
                // and editable produce initScript(3, 'p12', false, false).
                ScriptActivity.this.jsBridge.eval(String.format(Locale.US, "initScript(%d, \'%s\', %s, %s)", new Object[]{Integer.valueOf(ScriptActivity.this.state.documentVersion), ScriptActivity.this.state.bookmark, ScriptActivity.this.readOnly?"true":"false", ScriptActivity.this.inline?"true":"false"}));
                // The scroll bookmark is inserted as a raw JavaScript argument and applied only
                // when one was saved.
                if(!ScriptActivity.this.state.scrollBookmark.isEmpty()) {
                    ScriptActivity.this.jsBridge.eval(String.format("scrollToPosition(%s)", ScriptActivity.this.state.scrollBookmark));
                }

                // The progress bar stays visible for one more second after setup so the page has
                // time to settle before it is uncovered.
                new CountDownTimer(1000L, 1000L) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        ScriptActivity.this.progressBar.setVisibility(View.INVISIBLE);
                    }
                }.start();
            }

            // http and https links open in an external viewer via ACTION_VIEW and are consumed.
            // Any other URL, such as file:, loads in this WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
        });
        // Runs on every WebView layout. It keeps the modal editor over its paragraph when the
        // view's height changes, and it re-estimates whether the soft keyboard is open.
        this.webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(ScriptActivity.this.isEditing()) {
                    // Compares the new height with the previous one, so width-only or
                    // position-only layouts do not reposition the editor.
                    if(v.getHeight() != oldBottom - oldTop) {
                        ScriptActivity.this.updateEditPosition();
                    }
                }

                // Treat the soft keyboard as open when it covers more than 15% of the screen
                Rect r = new Rect();
                ScriptActivity.this.webView.getWindowVisibleDisplayFrame(r);
                int screenHeight = ScriptActivity.this.webView.getRootView().getHeight();
                // Example: root height 2000 and visible frame bottom 1400 give a keypad height of
                // 600, which is more than 300, so the keyboard counts as open.
                int keypadHeight = screenHeight - r.bottom;
                ScriptActivity.this.keyboardOpen = keypadHeight > screenHeight * 0.15D;
            }
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Colour preferences are read before loading so the WebView background already matches the
        // page while the HTML renders.
        this.pageColor = prefs.getString("pagecolor", "white");
        this.nightMode = prefs.getBoolean("nightmode", false);
        this.webView.setBackgroundColor(Color.parseColor(this.getPageColor()));
        // The document is edited in the work directory. The data directory copy is replaced only
        // by a fully successful save().
        FileUtils.copyToWorkDir(this.name);
        // Loads the side data before the page finishes, because onPageFinished passes
        // state.documentVersion, bookmark and scrollBookmark to the script.
        this.state.load((new File(AppState.getInstance().workDir, this.name + ".data")).getPath());
        String url = "file://" + AppState.getInstance().workDir + "/" + this.name + ".html";
        this.webView.loadUrl(url);
        // Must come after state.load, because setupStyleButton labels each button from
        // state.styles.
        this.setupButtons();
        if(this.readOnly) {
            // A duration of 1 is Toast.LENGTH_LONG.
            this.showToast("Read-only", 1);
        }

    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        Log.d("ScriptActivity", "onResume");
        super.onResume();
        // When the activity returns with the modal editor still open, the soft keyboard is
        // requested again for the EditText.
        if(this.isEditing()) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }

    }

    public void onPause() {
        Log.d("ScriptActivity", "onPause");
        super.onPause();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onStop() {
        Log.d("ScriptActivity", "onStop");
        super.onStop();
        // Saves whenever the activity leaves the foreground. onDestroy later clears the work
        // directory, so this is what keeps the changes.
        this.save();
    }

    public void onDestroy() {
        Log.d("ScriptActivity", "onDestroy");
        if(this.inline) {
            Log.e("ScriptActivity", "*** This may leak a PopupWindow if there is an insertion point: this is an Android bug");
        }

        // Cancelling the pending autosave prevents its onFinish from posting a save after the
        // activity is destroyed.
        if(this.idleTimer != null) {
            this.idleTimer.cancel();
        }

        super.onDestroy();
        // Clears the work directory after teardown. Its files are copies; the data directory keeps
        // the last successfully saved version.
        FileUtils.clearWorkDir();
    }

    // Text typed into the page while editing inline changes the document.
    void onTextInput() {
        this.state.trackEditTime = true;
        // Only starts a countdown when none is pending; see resetAutoSaveTimer.
        this.resetAutoSaveTimer();
    }

    /**
     * An existing countdown is not restarted: the first change starts a 30-second timer and later
     * changes ride on it. Example: edits at 0 s and 20 s are both saved at 30 s, while an edit at
     * 35 s starts a new timer that fires at 65 s.
     */
    public void resetAutoSaveTimer() {
        if(this.idleTimer == null) {
            this.idleTimer = new CountDownTimer(30000L, 30000L) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // The save is posted to the WebView's UI queue. idleTimer is cleared only
                    // after the save, so the next change starts a fresh countdown.
                    ScriptActivity.this.webView.post(new Runnable() {
                        public void run() {
                            ScriptActivity.this.save();
                            ScriptActivity.this.idleTimer = null;
                        }
                    });
                }
            }.start();
        }

    }

    /**
     * Does nothing when the document is read-only or after a "panic" error. preSave runs first so
     * the bookmarks and HTML read afterwards reflect the page's saved state, and postSave always
     * follows the attempt.
     */
    public void save() {
        if(!this.readOnly) {
            if(!errorShown) {
                this.jsBridge.getEval("preSave()");
                this.state.bookmark = this.jsBridge.getEval("getSaveBookmark()");
                this.state.scrollBookmark = this.jsBridge.getEval("getScrollBookmark()");
                // The HTML is written only if the data file saved, and both must succeed before
                // anything is copied to the data directory. This keeps the data directory pair
                // consistent.
                boolean dataSaved = this.state.save();
                boolean htmlWritten = false;
                if(dataSaved) {
                    htmlWritten = this.writeHtml();
                }

                if(dataSaved && htmlWritten) {
                    // Copies the data file and the HTML file from the work directory into the data
                    // directory under the same names.
                    FileUtils.copyFile(new File(AppState.getInstance().workDir, this.name + ".data"), new File(AppState.getInstance().dataDir, this.name + ".data"));
                    FileUtils.copyFile(new File(AppState.getInstance().workDir, this.name + ".html"), new File(AppState.getInstance().dataDir, this.name + ".html"));
                } else {
                    // Any failure in either write shows the error dialog, and the data directory
                    // keeps its previous copies.
                    this.showSaveError();
                }

                this.jsBridge.eval("postSave()");
            }
        }
    }

    public boolean writeHtml() {
        // An empty body counts as a failed write, so save() reports an error instead of replacing
        // the saved HTML with an empty document.
        String html = this.jsBridge.getEval("document.body.innerHTML");
        if(html.isEmpty()) {
            return false;
        } else {
            // Spans are converted to b, i, u and s tags and the whitespace around the body is
            // trimmed. Only then is the content wrapped in the fixed header, body start and
            // footer.
            html = this.normalizeSpans(html);
            html = this.trimText(html);
            html = HtmlTemplates.htmlHeader() + HtmlTemplates.bodyStart() + html + HtmlTemplates.htmlFooter();
            return FileUtils.writeFile((new File(AppState.getInstance().workDir, this.name + ".html")).getPath(), html);
        }
    }

    public void showSaveError() {
        // Clears the edit-time flag before showing a dialog whose OK button does nothing further.
        this.state.trackEditTime = false;
        (new AlertDialog.Builder(this)).setTitle("Save Error").setMessage("Unable to save document.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Settings are reapplied regardless of the result code, since preferences may have changed
        // before returning. An open editor is then repositioned for the new font and width.
        if(requestCode == this.REQUEST_SETTINGS) {
            this.applyPreferences();
            this.updateLayoutWidth();
            this.updatePageSize();
            if(this.isEditing()) {
                this.updateEditPosition();
            }
        } else if(requestCode == this.REQUEST_NOTE) {
            if(resultCode == RESULT_OK) {
                if(data != null) {
                    String text = data.getStringExtra("text");
                    if(text != null) {
                        // Backslashes are escaped first so the backslashes added for quotes are
                        // not doubled. Example: It's, a newline, then ok becomes It\'s<br>ok
                        // inside setNoteText('...'). This reverses openNote's <br>-to-newline
                        // conversion.
                        text = text.replace("\\", "\\\\").replace("\'", "\\\'").replace("\n", "<br>");
                        this.jsBridge.eval(String.format("setNoteText(\'%s\')", text));
                        this.state.trackEditTime = true;
                    }
                }
            }
        } else if(requestCode == this.REQUEST_CHARACTERS) {
            // The list screen may return an edited list even when cancelled, so the list is
            // replaced whenever "items" is present. A name is inserted only on RESULT_OK with a
            // selection.
            if(data != null) {
                if(data.getSerializableExtra("items") != null) {
                    this.state.characters = (ArrayList)data.getSerializableExtra("items");
                }

                int selectedIndex = data.getIntExtra("selectedIndex", -1);
                if(resultCode == RESULT_OK && selectedIndex >= 0) {
                    // selectedIndex indexes the list just assigned from the result.
                    this.insertText(this.state.characters.get(selectedIndex).name);
                    // After insertion, focus returns to the modal editor if it is open, or to the
                    // WebView in inline mode.
                    if(this.isEditing()) {
                        this.editText.requestFocus();
                    } else if(this.inline) {
                        this.webView.requestFocus();
                    }
                }
            }
        } else if(requestCode == this.REQUEST_LOCATIONS) {
            if(data != null) {
                if(data.getStringArrayListExtra("items") != null) {
                    this.state.locations = (ArrayList)data.getSerializableExtra("items");
                }

                // Same flow as characters: insert the selected location name, then return focus to
                // whichever surface is being edited.
                int selectedIndex = data.getIntExtra("selectedIndex", -1);
                if(resultCode == RESULT_OK && selectedIndex >= 0) {
                    this.insertText(this.state.locations.get(selectedIndex).name);
                    if(this.isEditing()) {
                        this.editText.requestFocus();
                    } else if(this.inline) {
                        this.webView.requestFocus();
                    }
                }
            }
        } else if(requestCode == this.REQUEST_SCENES) {
            // Requires the extra to be present, so the default 0 is never used. The page jumps to
            // the chosen heading by its index in the list getSceneHeadings produced.
            if(resultCode == RESULT_OK && data != null && data.hasExtra("selectedIndex")) {
                int selectedIndex = data.getIntExtra("selectedIndex", 0);
                this.jsBridge.eval(String.format(Locale.US, "gotoSceneHeading(%d)", selectedIndex));
            }
        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Width depends on orientation and the landscape_full preference, so it is recomputed on
        // every configuration change.
        this.updateLayoutWidth();
        if(newConfig.orientation != this.orientation) {
            // The new size is sent to the page before the stored orientation is updated, and only
            // when the orientation actually changed.
            this.updatePageSize();
            this.orientation = newConfig.orientation;
            if(this.isEditing()) {
                this.updateEditPosition();
            }
        }

    }

    /**
     * Back while the modal editor is open commits the paragraph and stays on the document.
     * Otherwise the activity closes.
     */
    public void onBackPressed() {
        if(this.isEditing()) {
            this.finishEditing();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * The back key while editing is consumed after committing. Every other key, and back when not
     * editing, gets the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else if(this.isEditing()) {
            this.finishEditing();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        // The menu depends on the mode: read-only, inline or modal. Items missing from a menu,
        // such as night mode, are checked for null in onPrepareOptionsMenu.
        if(this.readOnly) {
            inflater.inflate(R.menu.script_menu_readonly, menu);
        } else if(this.inline) {
            inflater.inflate(R.menu.script_menu_inline, menu);
        } else {
            inflater.inflate(R.menu.script_menu_modal, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_nightmode);
        if(item != null) {
            item.setChecked(this.isNightMode());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu action first commits an open edit, so undo, copy, print and the rest see the
        // committed paragraph.
        if(this.isEditing()) {
            this.finishEditing();
        }

        switch(item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.action_combine_elements:
                this.combineParagraphs();
                return true;
            case R.id.action_copy_element:
                this.copyParagraph();
                return true;
            case R.id.action_nightmode:
                // SharedPreferences.apply updates the in-memory values immediately, so
                // applyPreferences reads the toggled value back at once.
                this.nightMode = !this.nightMode;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                prefs.edit().putBoolean("nightmode", this.nightMode).apply();
                this.applyPreferences();
                return true;
            case R.id.action_note:
                this.openNote();
                return true;
            case R.id.action_paste_element:
                this.pasteParagraph();
                return true;
            case R.id.action_print:
                this.print();
                return true;
            case R.id.action_redo:
                this.redo();
                return true;
            case R.id.action_scenes:
                this.openSceneList();
                return true;
            case R.id.action_search:
                this.search();
                return true;
            case R.id.action_settings:
                if(this.isEditing()) {
                    this.finishEditing();
                }

                Intent settingsIntent = new Intent(this, PrefsActivity.class);
                // The result arrives under REQUEST_SETTINGS, where all preferences are reapplied.
                this.startActivityForResult(settingsIntent, this.REQUEST_SETTINGS);
                return true;
            case R.id.action_undo:
                this.undo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Style buttons use indices 1 to 7 for scene heading through shot and 0 for normal text. These
     * are the same indices styleNameFor and styleFor use for state.styles.
     */
    void setupButtons() {
        this.styleToolbar = (LinearLayout)this.findViewById(R.id.styleToolbar);
        Button button = (Button)this.findViewById(R.id.sceneButton);
        this.setupStyleButton(button, 1);
        button = (Button)this.findViewById(R.id.actionButton);
        this.setupStyleButton(button, 2);
        button = (Button)this.findViewById(R.id.characterButton);
        this.setupStyleButton(button, 3);
        button = (Button)this.findViewById(R.id.parentheticalButton);
        this.setupStyleButton(button, 4);
        button = (Button)this.findViewById(R.id.dialogueButton);
        this.setupStyleButton(button, 5);
        button = (Button)this.findViewById(R.id.transitionButton);
        this.setupStyleButton(button, 6);
        button = (Button)this.findViewById(R.id.shotButton);
        this.setupStyleButton(button, 7);
        button = (Button)this.findViewById(R.id.normalButton);
        this.setupStyleButton(button, 0);
        this.formatButton = (Button)this.findViewById(R.id.formatButton);
        this.findViewById(R.id.formatButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScriptActivity.this.showFormatDialog();
            }
        });
        this.locationListButton = (ImageButton)this.findViewById(R.id.locationListButton);
        this.locationListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScriptActivity.this.openLocationList();
            }
        });
        this.characterListButton = (ImageButton)this.findViewById(R.id.characterListButton);
        this.characterListButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScriptActivity.this.openCharacterList();
            }
        });
        // Requires formatButton and both list buttons to be assigned above. With an empty style
        // only the format button shows.
        this.updateButtonsForStyle("");
        this.modalToolbar = (LinearLayout)this.findViewById(R.id.modalToolbar);
        // In inline mode the style toolbar is always shown. In modal mode the modal toolbar shows,
        // and beginEditing and commitEdit swap the two while a paragraph is edited.
        if(this.inline) {
            this.styleToolbar.setVisibility(View.VISIBLE);
            this.modalToolbar.setVisibility(View.INVISIBLE);
        } else {
            this.styleToolbar.setVisibility(View.INVISIBLE);
            this.modalToolbar.setVisibility(View.VISIBLE);
            this.findViewById(R.id.editButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ScriptActivity.this.editParagraph();
                }
            });
            this.findViewById(R.id.insertButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ScriptActivity.this.insertParagraph();
                }
            });
            this.findViewById(R.id.sceneListButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ScriptActivity.this.openSceneList();
                }
            });
            this.findViewById(R.id.noteButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ScriptActivity.this.openNote();
                }
            });
            this.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ScriptActivity.this.deleteParagraph();
                }
            });
            if(this.readOnly) {
                // 8 is View.GONE, so read-only documents lose every button that changes text.
                this.findViewById(R.id.editButton).setVisibility(8);
                this.findViewById(R.id.insertButton).setVisibility(8);
                this.findViewById(R.id.noteButton).setVisibility(8);
                this.findViewById(R.id.deleteButton).setVisibility(8);
            }
        }

    }

    void setupStyleButton(Button button, final int style) {
        // The label is the first character of the style's display name; an empty display name
        // gives a blank button.
        button.setText(this.state.styles.get(style).isEmpty()?"":this.state.styles.get(style).substring(0, 1));
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The index is resolved to the internal name on each click, so the page always
                // receives names such as "SceneHeading".
                ScriptActivity.this.selectStyle(ScriptActivity.this.styleNameFor(style));
            }
        });
    }

    /**
     * Scene headings show the location list button, characters show the character list button, and
     * every other style, including "", shows the format button.
     */
    void updateButtonsForStyle(String style) {
        if(style.equals("SceneHeading")) {
            this.formatButton.setVisibility(View.GONE);
            this.locationListButton.setVisibility(View.VISIBLE);
            this.characterListButton.setVisibility(View.GONE);
        } else if(style.equals("Character")) {
            this.formatButton.setVisibility(View.GONE);
            this.locationListButton.setVisibility(View.GONE);
            this.characterListButton.setVisibility(View.VISIBLE);
        } else {
            this.formatButton.setVisibility(View.VISIBLE);
            this.locationListButton.setVisibility(View.GONE);
            this.characterListButton.setVisibility(View.GONE);
        }

    }

    void showMessage(String message) {
        this.showToast(message, Toast.LENGTH_SHORT);
    }

    void showToast(String summary, int duration) {
        // Cancelling the previous toast lets rapid messages replace each other instead of
        // queueing.
        if(this.toast != null) {
            this.toast.cancel();
        }

        this.toast = Toast.makeText(this.webView.getContext(), summary, duration);
        if(this.keyboardOpen) {
            // Moves the toast near the bottom of the WebView so it stays above the keyboard.
            // Example: WebView height 900 and default y offset 100 place it 800 pixels from the
            // top; the value never goes below 0.
            int yOffset = Math.max(0, this.webView.getHeight() - this.toast.getYOffset());
            this.toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        }

        // From Android 11 (target 30+) a text toast has no view of its own to restyle
        if(!this.isNightMode() && this.toast.getView() != null) {
            // In day mode the toast gets a dark background with white text.
            View toastView = this.toast.getView();
            toastView.setBackgroundResource(R.drawable.toast_dark);
            TextView text = (TextView)toastView.findViewById(android.R.id.message);
            text.setTextColor(Color.WHITE);
        }

        this.toast.show();
    }

    /**
     * Pushes every display preference to the page and mirrors the relevant ones in native fields.
     * It runs after page load, on return from settings, and when night mode is toggled.
     */
    void applyPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean boldHeadings = prefs.getBoolean("bold_scene_headings", false);
        String fontFamily = prefs.getString("font", "Droid Sans Mono");
        // The font name is placed inside a single-quoted JavaScript string.
        this.jsBridge.eval(String.format("setScriptFont(\'%s\', %s)", fontFamily, boldHeadings?"true":"false"));
        String fontSizeString = prefs.getString("view_fontsize", "0");
        // The stored value must be an integer string, or Integer.parseInt throws
        // NumberFormatException. 0 means automatic: 14 pt on tablets, 12 pt otherwise.
        int fontSize = Integer.parseInt(fontSizeString);
        if(fontSize == 0) {
            if(FileUtils.isTablet(this)) {
                fontSize = 14;
            } else {
                fontSize = 12;
            }
        }

        this.jsBridge.eval(String.format(Locale.US, "document.getElementById(\'body\').style.fontSize = \'%dpt\'", fontSize));
        this.pageColor = prefs.getString("pagecolor", "white");
        // Night mode is reread here, which is why the menu toggle stores it before calling this
        // method.
        this.nightMode = prefs.getBoolean("nightmode", false);
        this.jsBridge.eval(String.format("setPageColor(\'%s\')", this.getPageColor()));
        if(this.isNightMode()) {
            this.findViewById(R.id.script_background).setBackgroundColor(ContextCompat.getColor(this, R.color.script_background_dark));
        } else {
            this.findViewById(R.id.script_background).setBackgroundColor(ContextCompat.getColor(this, R.color.script_background));
        }

        this.smartQuotes = prefs.getBoolean("smartquotes", false);
        this.jsBridge.eval(String.format("useSmartQuotes(%s)", this.smartQuotes?"true":"false"));
        this.webView.setSmartQuotes(this.smartQuotes);
        this.showPageNumber = prefs.getBoolean("show_pagenumber", false);
        // Hides the overlay when the preference is off. It is shown only when the preference is on
        // and a page number has already been received.
        if(this.pageNumber.getVisibility() == View.VISIBLE && !this.showPageNumber) {
            this.pageNumber.setVisibility(View.INVISIBLE);
        } else if(this.pageNumber.getVisibility() == View.INVISIBLE && this.showPageNumber && this.pageNumberSet) {
            this.pageNumber.setVisibility(View.VISIBLE);
        }

        this.updateScrollPadding();
    }

    void updateLayoutWidth() {
        // Portrait, or landscape with landscape_full set, fills the parent. landscape_full
        // defaults to true on tablets.
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            if(!prefs.getBoolean("landscape_full", FileUtils.isTablet(this))) {
                DisplayMetrics metrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // In landscape, heightPixels is the short side, so the page keeps its portrait
                // width. Example: on a 1920 by 1080 landscape screen the width becomes 1080.
                width = metrics.heightPixels;
            }
        }

        this.webView.getLayoutParams().width = width;
        this.webView.requestLayout();
        this.updateScrollPadding();
    }

    void updatePageSize() {
        float pixelScale = this.getResources().getDisplayMetrics().density;
        // Pixels are divided by density to get dp. Example: 1080 px at density 3.0 gives 360.
        this.pageWidth = (int)(this.webView.getWidth() / pixelScale);
        this.pageHeight = (int)(this.webView.getHeight() / pixelScale);
        this.jsBridge.getEval(String.format("setViewSize(%s, %s)", this.pageWidth, this.pageHeight));
    }

    /**
     * The padding depends only on device class and current orientation. It is resent to the page
     * on each call.
     */
    void updateScrollPadding() {
        if(AppState.getInstance().isTablet) {
            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.scrollPadding = 48;
            } else {
                this.scrollPadding = 64;
            }
        } else {
            this.scrollPadding = 24;
        }

        this.jsBridge.eval(String.format(Locale.US, "setDefaultScrollToPadding(%d)", this.scrollPadding));
    }

    void showPageNumber(int pageNumber) {
        // The overlay appears only if the preference is on. The text and pageNumberSet are always
        // updated, so a later preference change can reveal the latest number.
        if(this.showPageNumber) {
            if(this.pageNumber.getVisibility() != View.VISIBLE) {
                this.pageNumber.setVisibility(View.VISIBLE);
            }
        }

        this.pageNumberText.setText(String.format(Locale.US, "%d", pageNumber));
        this.pageNumberSet = true;
    }

    String getPageColor() {
        // Night mode always uses black, whatever page colour theme is stored.
        return this.isNightMode()?"#000000":FileUtils.colorForTheme(this.pageColor);
    }

    boolean isNightMode() {
        return this.nightMode;
    }

    /**
     * Adds names from committed or parsed paragraphs to the character or location lists. Other
     * styles are ignored. Comparison is case-insensitive and keeps the first spelling seen.
     */
    void recordElement(String text, String style) {
        ArrayList list;
        if(style.equals("Character")) {
            // Character text ending in "^" is not recorded. An extension is cut from " (" onward,
            // so "JOHN (V.O.)" is recorded as "JOHN".
            if(text.endsWith("^")) {
                return;
            }

            list = this.state.characters;
            int parenPos = text.indexOf(" (");
            if(parenPos >= 0) {
                text = text.substring(0, parenPos);
            }
        } else {
            if(!style.equals("SceneHeading")) {
                return;
            }

            list = this.state.locations;
            // The part from the last " -" onward is cut, and then the longest matching scene
            // intro. Example: if the intros include "INT." and "INT./EXT.", then "INT./EXT. HOUSE
            // - DAY" becomes "INT./EXT. HOUSE", then " HOUSE", and "HOUSE" after trimming.
            int dashPos = text.lastIndexOf(" -");
            if(dashPos >= 0) {
                text = text.substring(0, dashPos);
            }

            // Strip the longest matching scene heading prefix
            int prefixLen = 0;

            for(int x = 0; x < this.state.sceneIntros.size(); ++x) {
                // Intro matching is case-insensitive and counts only when the intro is at position
                // 0.
                if(text.toLowerCase().indexOf(this.state.sceneIntros.get(x).toLowerCase()) == 0) {
                    prefixLen = Math.max(prefixLen, this.state.sceneIntros.get(x).length());
                }
            }

            if(prefixLen > 0) {
                text = text.substring(prefixLen);
            }
        }

        text = text.trim();
        if(!text.isEmpty()) {
            int i = 0;

            // Linear search that stops at the first case-insensitive match. When i reaches the
            // list size, the name is absent.
            while(true) {
                if(i >= list.size()) {
                    break;
                }

                if(((NamedEntry)list.get(i)).name.toLowerCase().equals(text.toLowerCase())) {
                    break;
                }

                ++i;
            }

            if(i >= list.size()) {
                list.add(new NamedEntry(text));
            }

        }
    }

    boolean hasParagraph() {
        return this.jsBridge.getEval("hasParagraph()").equals("true");
    }

    void undo() {
        // Asks the page first so the user gets a message instead of a silent no-op.
        if(!this.jsBridge.getEval("canUndo()").equals("true")) {
            this.showMessage("Nothing to undo");
        } else {
            this.jsBridge.eval("Undo()");
        }

    }

    void redo() {
        if(!this.jsBridge.getEval("canRedo()").equals("true")) {
            this.showMessage("Nothing to redo");
        } else {
            this.jsBridge.eval("Redo()");
        }

    }

    void search() {
        if(this.isEditing()) {
            this.finishEditing();
        }

        // After opening the WebView's find bar, its text field is looked up through
        // android.R.id.edit. Its parent and grandparent are then tinted gray.
        this.webView.showFindDialog(null, true);
        EditText searchInput = (EditText)this.findViewById(android.R.id.edit);
        searchInput.setHint(R.string.action_search);
        LinearLayout linearLayout = (LinearLayout)searchInput.getParent();
        linearLayout.setBackgroundColor(Color.parseColor("#c0c0c0"));
        View findBar = (View)linearLayout.getParent();
        findBar.setBackgroundColor(Color.parseColor("#c0c0c0"));
    }

    void print() {
        // Printing needs KitKat or later; earlier versions do nothing. The WebView is hidden while
        // it is switched to a white page at 12 pt for the print job.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.webView.setVisibility(View.INVISIBLE);
            this.pageNumber.setVisibility(View.INVISIBLE);
            // The current page-number setting is captured so the restore listener can put it back
            // after printing.
            final boolean currentShowPageNumber = this.showPageNumber;
            this.showPageNumber = false;
            this.jsBridge.getEval("setPageColor(\'#ffffff\')");
            this.jsBridge.getEval("document.getElementById(\'body\').style.fontSize = \'12pt\'");
            PrintManager printManager = (PrintManager)this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter;
            // From Lollipop on, the print adapter is given the document name as its job name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                printAdapter = this.webView.createPrintDocumentAdapter(this.name);
            } else {
                printAdapter = this.webView.createPrintDocumentAdapter();
            }

            printManager.print(this.getString(R.string.app_name) + " Document", printAdapter, (new PrintAttributes.Builder()).build());
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            final DialogInterface.OnClickListener restore = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Restores the page-number flag, then reapplies preferences to undo the white
                    // page and 12 pt font. The WebView is shown again 100 ms later so the restored
                    // styling renders first.
                    ScriptActivity.this.showPageNumber = currentShowPageNumber;
                    ScriptActivity.this.applyPreferences();
                    (new CountDownTimer(100L, 100L) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            ScriptActivity.this.webView.setVisibility(View.VISIBLE);
                        }
                    }).start();
                }
            };
            // Back or a tap outside the dialog restores the page as OK does.
            AlertDialog.Builder dialog = builder.setTitle("Print").setMessage(String.format("\'%s\' sent to print.", this.name)).setPositiveButton("OK", restore).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    restore.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            dialog.show();
        }

    }

    void selectStyle(String style) {
        // The page receives the internal style name, and the toast shows its display name. An open
        // editor is refitted because style changes bold and capitalisation.
        this.jsBridge.getEval(String.format("setCurrentStyle(\'%s\')", style));
        this.showMessage(this.styleFor(style).styleName);
        if(this.isEditing()) {
            this.currentStyle = style;
            this.updateEditPosition();
        }

        this.updateButtonsForStyle(style);
    }

    void showFormatDialog() {
        // Does nothing without a current paragraph. Inline mode lists five items and marks the
        // active ones; modal mode lists four with no strikethrough.
        if(this.hasParagraph()) {
            String bold = "Bold";
            String italic = "Italic";
            String underline = "Underline";
            String strikethrough = "Strikethrough";
            String centered = "Center";
            if(this.inline) {
                // Bits 1, 2, 4, 8 and 16 are bold, italic, underline, strikethrough and centre.
                // Example: flags 5 marks Bold and Underline with a check mark.
                int flags = Integer.parseInt(this.jsBridge.getEval("ILGetCurrentFlags()"));
                if((flags & 1) != 0) {
                    bold = "Bold \u2713";
                }

                if((flags & 2) != 0) {
                    italic = "Italic \u2713";
                }

                if((flags & 4) != 0) {
                    underline = "Underline \u2713";
                }

                if((flags & 8) != 0) {
                    strikethrough = "Strikethrough \u2713";
                }

                if((flags & 16) != 0) {
                    centered = "Center \u2713";
                }
            }

            final ArrayList items = new ArrayList();
            items.add(bold);
            items.add(italic);
            items.add(underline);
            if(this.inline) {
                items.add(strikethrough);
            }

            items.add(centered);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Formatting").setItems((CharSequence[])items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int len;
                    int pos;
                    // The inline indices match the five items, so 3 is strikethrough and 4 is
                    // centre.
                    if(ScriptActivity.this.inline) {
                        switch(which) {
                            case 0:
                                ScriptActivity.this.jsBridge.eval("ILDoCommand(\'bold\')");
                                break;
                            case 1:
                                ScriptActivity.this.jsBridge.eval("ILDoCommand(\'italic\')");
                                break;
                            case 2:
                                ScriptActivity.this.jsBridge.eval("ILDoCommand(\'underline\')");
                                break;
                            case 3:
                                ScriptActivity.this.jsBridge.eval("ILDoCommand(\'strikeThrough\')");
                                break;
                            case 4:
                                // Centre is a toggle: it is turned off when the page reports it is
                                // already current, and on otherwise.
                                String text = ScriptActivity.this.jsBridge.getEval("ILIsCurrent(\'center\')");
                                if(!text.equals("true")) {
                                    ScriptActivity.this.jsBridge.eval("ILCenter(true)");
                                } else {
                                    ScriptActivity.this.jsBridge.eval("ILCenter(false)");
                                }
                        }

                        ScriptActivity.this.state.trackEditTime = true;
                    } else {
                        // Plain-text markup: **bold**, *italic*, _underline_, >centered<
                        String text = ScriptActivity.this.editText.getText().toString();
                        boolean insertTags = false;
                        String tag = "";
                        // The modal list has no strikethrough, so index 3 is Center and maps to
                        // insertTags.
                        switch(which) {
                            case 0:
                                tag = "**";
                                break;
                            case 1:
                                tag = "*";
                                break;
                            case 2:
                                tag = "_";
                                break;
                            case 3:
                                insertTags = true;
                                break;
                        }

                        // With a caret the tag is inserted at it; with a selection both ends are
                        // wrapped. len counts the characters added at or before the caret.
                        // Example: "hello" with "ell" selected and Bold gives "h**ell**o" with len
                        // 4, so the caret moves from 4 to 8, after the closing tag.
                        if(!tag.isEmpty() && ScriptActivity.this.editText.getSelectionStart() >= 0) {
                            if(ScriptActivity.this.editText.getSelectionStart() == ScriptActivity.this.editText.getSelectionEnd()) {
                                text = String.format("%s%s%s", text.substring(0, ScriptActivity.this.editText.getSelectionStart()), tag, text.substring(ScriptActivity.this.editText.getSelectionEnd()));
                                len = tag.length();
                            } else {
                                text = String.format("%s%s%s%s%s", text.substring(0, ScriptActivity.this.editText.getSelectionStart()), tag, text.substring(ScriptActivity.this.editText.getSelectionStart(), ScriptActivity.this.editText.getSelectionEnd()), tag, text.substring(ScriptActivity.this.editText.getSelectionEnd()));
                                len = tag.length() * 2;
                            }
                        } else {
                            len = 0;
                        }

                        // Wraps the whole text unless it already starts with ">" and ends with
                        // "<". Only the leading ">" shifts the caret. Example: "abc" with the
                        // caret at 3 becomes ">abc<" with the caret at 4.
                        if(insertTags) {
                            if(!text.startsWith(">") || !text.endsWith("<")) {
                                text = String.format(">%s<", text);
                                ++len;
                            }
                        }

                        pos = ScriptActivity.this.editText.getSelectionEnd();
                        // The new text holds no tab or newline, so the text watcher strips nothing
                        // and starts no new paragraph.
                        ScriptActivity.this.editText.setText(text);
                        if(pos >= 0) {
                            ScriptActivity.this.editText.setSelection(pos + len);
                        }
                    }

                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
    }

    void insertText(String text) {
        // Inline text goes into a double-quoted JavaScript string, so backslashes and double
        // quotes are escaped. Backslashes are escaped first so the added ones are not doubled.
        if(this.inline) {
            String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"");
            this.jsBridge.eval(String.format("ILInsertText(\"%s\")", escaped));
        } else if(this.isEditing()) {
            // Negative selection values are clamped to 0, and min/max handle reversed selections.
            // The text replaces the selection, or is inserted at the caret. When neither editing
            // mode is active nothing happens.
            int start = Math.max(this.editText.getSelectionStart(), 0);
            int end = Math.max(this.editText.getSelectionEnd(), 0);
            this.editText.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
        }

    }

    void openCharacterList() {
        Intent listActivity = new Intent(this, ListViewActivity.class);
        listActivity.putExtra("title", "Characters");
        listActivity.putExtra("type", "Character");
        // The current list is passed for editing. onActivityResult replaces state.characters with
        // whatever list comes back.
        listActivity.putExtra("items", this.state.characters);
        listActivity.putExtra("alphabetical", true);
        listActivity.putExtra("canEdit", true);
        listActivity.putExtra("fastScroll", true);
        listActivity.putExtra("backgroundColor", this.getPageColor());
        if(this.isNightMode()) {
            listActivity.putExtra("color", "#f0f0f0");
        }

        this.startActivityForResult(listActivity, this.REQUEST_CHARACTERS);
    }

    void openLocationList() {
        Intent listActivity = new Intent(this, ListViewActivity.class);
        listActivity.putExtra("title", "Locations");
        listActivity.putExtra("type", "Location");
        // Same as the character list, with the location list. The result is handled under
        // REQUEST_LOCATIONS.
        listActivity.putExtra("items", this.state.locations);
        listActivity.putExtra("alphabetical", true);
        listActivity.putExtra("canEdit", true);
        listActivity.putExtra("fastScroll", true);
        listActivity.putExtra("backgroundColor", this.getPageColor());
        if(this.isNightMode()) {
            listActivity.putExtra("color", "#f0f0f0");
        }

        this.startActivityForResult(listActivity, this.REQUEST_LOCATIONS);
    }

    void openSceneList() {
        if(this.isEditing()) {
            this.finishEditing();
        }

        try {
            // The page returns JSON with a "scenes" array and a "currentIndex". Malformed JSON is
            // logged and shown as a dialog instead of opening the list.
            JSONObject json = new JSONObject(this.jsBridge.getEval("getSceneHeadings()"));
            JSONArray sceneList = json.getJSONArray("scenes");
            int currentIndex = json.getInt("currentIndex");
            Intent listActivity = new Intent(this, ListViewActivity.class);
            ArrayList items = new ArrayList();

            for(int x = 0; x < sceneList.length(); ++x) {
                // Each heading is wrapped in a NamedEntry so the list screen receives the same
                // item type as the character and location lists.
                items.add(new NamedEntry(sceneList.get(x).toString()));
            }

            listActivity.putExtra("items", items);
            listActivity.putExtra("title", "Scene Headings");
            listActivity.putExtra("startIndex", currentIndex);
            listActivity.putExtra("canEdit", false);
            listActivity.putExtra("backgroundColor", this.getPageColor());
            if(this.isNightMode()) {
                listActivity.putExtra("color", "#f0f0f0");
            }

            this.startActivityForResult(listActivity, this.REQUEST_SCENES);
        } catch (JSONException e) {
            Log.e("ScriptActivity", "sceneList: JSONException");
            FileUtils.showMessageDialog(this, "Scene Headings Error", "Unable to get scene headings.");
        }

    }

    void openNote() {
        // Needs a current paragraph. Its note's <br> tags become newlines for plain-text editing,
        // and onActivityResult converts them back.
        if(this.hasParagraph()) {
            if(this.isEditing()) {
                this.finishEditing();
            }

            String text = this.jsBridge.getEval("getNoteText()");
            text = text.replace("<br>", "\n");
            Intent editActivity = new Intent(this, EditTextActivity.class);
            editActivity.putExtra("text", text);
            editActivity.putExtra("backgroundColor", "#ffffcc");
            if(this.readOnly) {
                // A read-only document opens the note read-only as well.
                editActivity.putExtra("readOnly", true);
            }

            this.startActivityForResult(editActivity, this.REQUEST_NOTE);
        }
    }

    String getCurrentStyle() {
        return this.currentStyle;
    }

    /**
     * Maps an internal style name to its display name from state.styles and to the capitalisation
     * flag for the editor. Unknown names, including "NormalText" and display names, fall back to
     * index 0 with sentence capitalisation.
     */
    ScriptActivity.StyleInfo styleFor(String style) {
        ScriptActivity.StyleInfo styleInfo = new ScriptActivity.StyleInfo();
        styleInfo.styleName = style;
        styleInfo.flags = 0;
        if(style.equals("SceneHeading")) {
            styleInfo.styleName = this.state.styles.get(1);
            styleInfo.flags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        } else if(style.equals("Action")) {
            styleInfo.styleName = this.state.styles.get(2);
            styleInfo.flags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if(style.equals("Character")) {
            styleInfo.styleName = this.state.styles.get(3);
            styleInfo.flags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        } else if(style.equals("Parenthetical")) {
            styleInfo.styleName = this.state.styles.get(4);
            styleInfo.flags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if(style.equals("Dialogue")) {
            styleInfo.styleName = this.state.styles.get(5);
            styleInfo.flags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else if(style.equals("Transition")) {
            styleInfo.styleName = this.state.styles.get(6);
            styleInfo.flags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        } else if(style.equals("Shot")) {
            styleInfo.styleName = this.state.styles.get(7);
            styleInfo.flags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        } else {
            styleInfo.styleName = this.state.styles.get(0);
            styleInfo.flags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        }

        return styleInfo;
    }

    /**
     * Inverse of the indices used by setupButtons and styleFor. Any index outside 1 to 7 means
     * "NormalText".
     */
    String styleNameFor(int type) {
        switch(type) {
            case 1:
                return "SceneHeading";
            case 2:
                return "Action";
            case 3:
                return "Character";
            case 4:
                return "Parenthetical";
            case 5:
                return "Dialogue";
            case 6:
                return "Transition";
            case 7:
                return "Shot";
            default:
                return "NormalText";
        }
    }

    // Replaces styled spans with <b>/<i>/<u>/<s> tags and removes leftover spans
    String normalizeSpans(String html) {
        // Each opening styled span is scanned up to its '>' and its bit flags are collected. The
        // next search starts just after the replacement point, because the string has been
        // rewritten.
        for(int start = html.indexOf("<span style="); start >= 0; start = html.indexOf("<span style=", start + 1)) {
            int values = 0;
            int pos = start + "<span style=".length();

            while(html.charAt(pos) != '>') {
                if(html.startsWith("font-weight: bold", pos)) {
                    values |= 1;
                    pos += "font-weight: bold".length();
                } else if(html.startsWith("font-style: italic", pos)) {
                    values |= 2;
                    pos += "font-style: italic".length();
                } else if(html.startsWith("text-decoration:", pos)) {
                    pos += "text-decoration:".length();
                } else if(html.startsWith("underline", pos)) {
                    values |= 4;
                    pos += "underline".length();
                } else if(html.startsWith("line-through", pos)) {
                    values |= 8;
                    pos += "line-through".length();
                } else {
                    ++pos;
                }
            }

            String open = "";
            boolean hasBold = false;
            if((values & 1) != 0) {
                open = open.concat("<b>");
                hasBold = true;
            }

            boolean hasItalic = false;
            if((values & 2) != 0) {
                open = open.concat("<i>");
                hasItalic = true;
            }

            boolean hasUnderline = false;
            if((values & 4) != 0) {
                open = open.concat("<u>");
                hasUnderline = true;
            }

            boolean hasStrikethrough = false;
            if((values & 8) != 0) {
                open = open.concat("<s>");
                hasStrikethrough = true;
            }

            // The opening span tag is replaced by the tags for its flags, in b, i, u, s order.
            html = html.substring(0, start) + open + html.substring(pos + 1);
            String close = "";
            if(hasStrikethrough) {
                close = close.concat("</s>");
            }

            if(hasUnderline) {
                close = close.concat("</u>");
            }

            if(hasItalic) {
                close = close.concat("</i>");
            }

            if(hasBold) {
                close = close.concat("</b>");
            }

            // The first "</span>" after the opening is replaced by the closing tags in reverse
            // order. Example: a span with bold and italic around x becomes <b><i>x</i></b>.
            int end = html.indexOf("</span>", start + close.length());
            if(end >= 0) {
                html = html.substring(0, end) + close + html.substring(end + "</span>".length());
            }
        }

        // The leftover wrapper spans and all remaining closing span tags are replaced by single
        // spaces. Patterns with &nbsp; on both sides run first, so an adjacent non-breaking space
        // merges into that one space.
        html = html.replaceAll("&nbsp;<span class=\"Apple-style-span\"[^>]*>&nbsp;", " ");
        html = html.replaceAll("&nbsp;<span class=\"Apple-style-span\"[^>]*>", " ");
        html = html.replaceAll("<span class=\"Apple-style-span\"[^>]*>&nbsp;", " ");
        html = html.replaceAll("<span class=\"Apple-style-span\"[^>]*>", " ");
        html = html.replaceAll("</span>", " ");
        return html;
    }

    String trimText(String text) {
        // Removes leading and trailing whitespace from the whole string. Java's \s matches ASCII
        // whitespace here.
        return text.replaceAll("^\\s+|\\s+$", "");
    }

    /**
     * Style for the paragraph after one of the given type. Empty or Transition leads to
     * SceneHeading, Character and Parenthetical lead to Dialogue, NormalText stays NormalText, and
     * everything else, including SceneHeading and Dialogue, leads to Action.
     */
    String defaultStyleFor(String type) {
        String style = "Action";
        if(type.isEmpty()) {
            style = "SceneHeading";
        } else if(type.equals("Character")) {
            style = "Dialogue";
        } else if(type.equals("Parenthetical")) {
            style = "Dialogue";
        } else if(type.equals("Transition")) {
            style = "SceneHeading";
        } else if(type.equals("NormalText")) {
            style = "NormalText";
        }

        return style;
    }

    /**
     * Style chosen when Tab is typed. Action and Character swap, and Dialogue and Parenthetical
     * swap. Other types fall back to defaultStyleFor.
     */
    String alternateStyle(String type) {
        String style = this.defaultStyleFor(type);
        if(type.equals("Action")) {
            style = "Character";
        } else if(type.equals("Character")) {
            style = "Action";
        } else if(type.equals("Dialogue")) {
            style = "Parenthetical";
        } else if(type.equals("Parenthetical")) {
            style = "Dialogue";
        }

        return style;
    }

    boolean isEditing() {
        // The editor's visibility is the only record of modal edit mode; beginEditing and
        // commitEdit toggle it.
        return this.editText.getVisibility() == View.VISIBLE;
    }

    void editParagraph() {
        // Set before the page is asked, so the later commitEdit calls commitEditParagraph. Nothing
        // opens without a current paragraph.
        this.pendingCommand = "commitEditParagraph";
        String canEdit = this.jsBridge.getEval("hasParagraph()");
        if(canEdit.equals("true")) {
            try {
                // The page returns JSON with the paragraph's "style", "text" and "rect". A parse
                // failure is only logged and the editor stays closed.
                JSONObject json = new JSONObject(this.jsBridge.getEval("setupEditParagraph()"));
                this.beginEditing(json);
            } catch (JSONException e) {
                Log.e("ScriptActivity", "editParagraph: JSONException");
            }

        }
    }

    void insertParagraph() {
        // Unlike editParagraph, this opens the editor without checking for a current paragraph.
        // The new paragraph's style follows the previous one; for example, "Character" gives
        // Dialogue.
        this.pendingCommand = "commitInsertParagraph";

        try {
            String prevStyle = this.jsBridge.getEval("getPreviousStyle()");
            String style = this.defaultStyleFor(prevStyle);
            JSONObject json = new JSONObject(this.jsBridge.getEval(String.format("setupInsertParagraph(\'%s\')", style)));
            this.beginEditing(json);
        } catch (JSONException e) {
            Log.e("ScriptActivity", "editParagraph: JSONException");
        }

    }

    /**
     * Called by the text watcher right after a Tab or Enter commit. It opens the editor on a new
     * paragraph of the chosen style; the page receives true as a second argument.
     */
    void insertNewParagraph(String style) {
        this.pendingCommand = "commitInsertParagraph";
        String canEdit = this.jsBridge.getEval("hasParagraph()");
        if(canEdit.equals("true")) {
            try {
                JSONObject json = new JSONObject(this.jsBridge.getEval(String.format("setupInsertParagraph(\'%s\', true)", style)));
                this.beginEditing(json);
            } catch (JSONException e) {
                Log.e("ScriptActivity", "editParagraph: JSONException");
            }

        }
    }

    void beginEditing(JSONObject paragraph) {
        // An empty style is asked from the page. The style is set before the toast and buttons are
        // updated, because both depend on it.
        this.currentStyle = paragraph.optString("style");
        String text = paragraph.optString("text");
        String rectStr = paragraph.optString("rect");
        // The rectangle arrives as a JSON string in page units; positionEditor scales it to
        // pixels.
        RectBounds para = new RectBounds(rectStr);
        if(this.currentStyle.equals("")) {
            this.currentStyle = this.jsBridge.getEval("getCurrentStyle()");
        }

        this.updateButtonsForStyle(this.currentStyle);
        this.showMessage(this.styleFor(this.currentStyle).styleName);
        // Page highlighting is cleared and locked while the native editor covers the paragraph.
        // commitEdit unlocks it.
        this.jsBridge.eval("clearHighlight()");
        this.jsBridge.eval("lockHighlighting()");
        if(text != null) {
            this.editText.setText(text);
        } else {
            text = this.jsBridge.getEval("getParagraphText()");
            this.editText.setText(text);
        }

        this.positionEditor(para);
        // A tap anywhere on the mask outside the editor commits and closes it.
        this.editMask.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScriptActivity.this.finishEditing();
            }
        });
        if(this.textWatcher == null) {
            // Tab or newline typed in the editor commits the paragraph and starts a new one
            this.textWatcher = new TextWatcher() {
                // Guards against re-entry, because the setText call in afterTextChanged fires the
                // watcher again.
                boolean busy = false;
                int typedChar;
                int changeStart;

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if(!this.busy) {
                        // Per-change state: the single typed character, if any, and the earliest
                        // position of a tab or newline in the change.
                        this.typedChar = 0;
                        this.changeStart = -1;
                    }

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(!this.busy) {
                        // Only a one-character change records typedChar. Pasted text containing a
                        // newline is therefore stripped but does not start a new paragraph.
                        if(count == 1) {
                            this.typedChar = s.charAt(start);
                        }

                        for(int i = start; i < start + count; ++i) {
                            if(s.charAt(i) == '\t' || s.charAt(i) == '\n') {
                                if(this.changeStart == -1 || start < this.changeStart) {
                                    this.changeStart = start;
                                }
                            }
                        }
                    }

                }

                public void afterTextChanged(Editable s) {
                    // All tabs and newlines are removed and the caret is placed where the first
                    // one was inserted. Example: Enter after "INT. HOUSE" in a scene heading
                    // strips the newline and sets the caret to 10. The edit is committed and a new
                    // Action paragraph is opened.
                    if(this.changeStart >= 0) {
                        if(!this.busy) {
                            String fixedText = ScriptActivity.this.editText.getText().toString();
                            fixedText = fixedText.replace("\n", "").replace("\t", "");
                            this.busy = true;

                            try {
                                ScriptActivity.this.editText.setText(fixedText);
                                ScriptActivity.this.editText.setSelection(this.changeStart);
                                if(this.typedChar == '\t' || this.typedChar == '\n') {
                                    String insertStyle;
                                    if(this.typedChar == '\t') {
                                        insertStyle = ScriptActivity.this.alternateStyle(ScriptActivity.this.getCurrentStyle());
                                    } else {
                                        insertStyle = ScriptActivity.this.defaultStyleFor(ScriptActivity.this.getCurrentStyle());
                                    }

                                    // A non-empty next style keeps the editor and keyboard open,
                                    // so insertNewParagraph can reuse them for the next paragraph.
                                    ScriptActivity.this.commitEdit(insertStyle);
                                    ScriptActivity.this.insertNewParagraph(insertStyle);
                                }
                            } finally {
                                this.busy = false;
                            }
                        }

                    }
                }
            };
            this.editText.addTextChangedListener(this.textWatcher);
        }

        // While editing, the style toolbar replaces the modal toolbar; commitEdit swaps them back.
        this.modalToolbar.setVisibility(View.INVISIBLE);
        this.styleToolbar.setVisibility(View.VISIBLE);
        this.editMask.setAlpha(0.0F);
        this.editMask.setVisibility(View.VISIBLE);
        // The mask starts fully transparent and fades to 0.2 alpha over 100 ms.
        this.editMask.animate().alpha(0.2F).setDuration(100L).start();
        this.editText.setVisibility(View.VISIBLE);
        this.editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
        }

        // The caret is placed at the end of the paragraph text.
        this.editText.setSelection(this.editText.getText().length());
    }

    RectBounds updateEditPosition() {
        // Asks the page for the current paragraph's rectangle and refits the editor to it. Layout
        // changes, settings and orientation changes call this.
        String rectStr = this.jsBridge.getEval("JSON.stringify(getParagraphRect())");
        RectBounds para = new RectBounds(rectStr);
        return this.positionEditor(para);
    }

    /**
     * Applies font, bold, input type and colours, then measures the editor and places it over the
     * rectangle. If it would overflow the WebView, the page paragraph is scrolled so the two stay
     * aligned.
     */
    RectBounds positionEditor(RectBounds rect) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fontFamily = prefs.getString("font", "monospace");
        // The stored value must be an integer string. The default is 12 when the preference is
        // missing.
        int fontSize = Integer.parseInt(prefs.getString("edit_fontsize", "12"));
        this.setEditorFont(fontFamily, fontSize);
        if(this.currentStyle.equals("SceneHeading") && prefs.getBoolean("bold_scene_headings", false)) {
            this.editText.setTypeface(this.editText.getTypeface(), Typeface.BOLD);
        } else {
            this.editText.setTypeface(this.editText.getTypeface(), Typeface.NORMAL);
        }

        // Only styles with sentence capitalisation get CAP_SENTENCES. All-caps styles get plain
        // multi-line text input.
        if(this.styleFor(this.currentStyle).flags == InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) {
            this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        } else {
            this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        // The editor is tinted #101010 in night mode and with the page colour otherwise. The text
        // is white or black to match.
        int background = this.isNightMode()?Color.parseColor("#101010"):Color.parseColor(this.getPageColor());
        if(this.isNightMode()) {
            this.editText.setTextColor(ContextCompat.getColor(this.context, android.R.color.white));
        } else {
            this.editText.setTextColor(ContextCompat.getColor(this.context, android.R.color.black));
        }

        Drawable d = DrawableCompat.wrap(this.editText.getBackground());
        if(d != null) {
            // mutate() gives the editor its own drawable state, so the tint does not spread to
            // other views sharing the background.
            DrawableCompat.setTint(d.mutate(), background);
            this.editText.setBackgroundDrawable(d);
        }

        this.editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        float pixelScale = this.getResources().getDisplayMetrics().density;
        rect.scale(pixelScale);
        // The editor is measured at most as wide as the WebView and with unlimited height, to get
        // its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(this.webView.getWidth(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        this.editText.measure(widthSpec, heightSpec);
        int measuredHeight = this.editText.getMeasuredHeight();
        // An editor taller than the WebView is pinned to the top at the WebView's height, and the
        // paragraph is scrolled to position 0.
        if(measuredHeight > this.webView.getHeight()) {
            rect.top = 0;
            this.jsBridge.eval("scrollCurrentToScreenPosition(0)");
            this.editText.setHeight(this.webView.getHeight());
        } else {
            this.editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // An editor that would run past the bottom is moved up, and the page scrolls the
            // paragraph to the same spot in dp. Example: WebView 1000 px, density 2, measured 200
            // and top 900 give a new top of 800 and scroll position 400.
            if(rect.top + measuredHeight > this.webView.getHeight()) {
                rect.top = this.webView.getHeight() - measuredHeight;
                this.jsBridge.eval(String.format(Locale.US, "scrollCurrentToScreenPosition(%d)", (int)(rect.top / pixelScale)));
            } else if(rect.top < 0) {
                rect.top = 0;
                this.jsBridge.eval("scrollCurrentToScreenPosition(0)");
            }
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.editText.getLayoutParams();
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        this.editText.setLayoutParams(params);
        // The editor width equals the paragraph's scaled width, and its left margin equals the
        // paragraph's left edge.
        this.editText.setWidth(rect.right - rect.left);
        return rect;
    }

    void setEditorFont(String longName, int fontSize) {
        // Spaces are removed and everything from '/' on is dropped. For example, "Courier
        // Prime/Bold" becomes "CourierPrime" before the lookup.
        longName = longName.replace(" ", "");
        if(longName.indexOf('/') >= 0) {
            longName = longName.substring(0, longName.indexOf('/'));
        }

        Typeface typeface = null;
        if(longName.equals("monospace")) {
            typeface = Typeface.MONOSPACE;
        } else if(longName.equals("serif")) {
            typeface = Typeface.SERIF;
        } else if(longName.equals("sans-serif")) {
            typeface = Typeface.SANS_SERIF;
        } else {
            // Any name other than the three generic families is looked up in fontCache.
            typeface = this.fontCache.getTypeface(longName);
        }

        this.editText.setTypeface(typeface);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // density is densityDpi / 160, so dpi works out to 1.6. A preference of 12 is therefore
        // applied as 7.5 pt.
        float dpi = metrics.densityDpi / (metrics.density * 100.0F);
        float desiredSize = fontSize / dpi;
        this.editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, desiredSize);
    }

    void finishEditing() {
        // An empty next style means the commit also closes the editor.
        this.commitEdit("");
    }

    void commitEdit(String nextStyle) {
        // Trailing whitespace is trimmed and smart quotes are applied if enabled. The name is
        // recorded and the text escaped for a single-quoted JavaScript argument. Example: "JOHN
        // (O.S.) " records JOHN and sends commitEditParagraph('JOHN (O.S.)').
        String text = this.editText.getText().toString();
        String whitespace = " \n\r\t";

        // Only trailing spaces, newlines, carriage returns and tabs are removed; leading
        // whitespace stays.
        while(!text.isEmpty() && whitespace.contains(text.substring(text.length() - 1, text.length()))) {
            text = text.substring(0, text.length() - 1);
        }

        if(this.smartQuotes) {
            text = FileUtils.smartQuotes(text);
        }

        // The element is recorded before escaping, so list names never contain the added
        // backslashes.
        this.recordElement(text, this.currentStyle);
        // Newlines are dropped rather than escaped, so the committed paragraph is always one line.
        text = text.replace("\\", "\\\\").replace("\'", "\\\'").replace("\n", "");
        this.jsBridge.getEval(String.format("%s(\'%s\')", this.pendingCommand, text));
        // Every commit marks the document edited and starts the autosave countdown if none is
        // pending.
        this.state.trackEditTime = true;
        this.resetAutoSaveTimer();
        // Closing the editor hides the keyboard, mask and editor and restores the modal toolbar.
        // The page then unlocks highlighting and re-highlights the paragraph.
        if(nextStyle.isEmpty()) {
            InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) {
                imm.hideSoftInputFromWindow(this.editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }

            this.editText.setVisibility(View.INVISIBLE);
            this.editMask.setVisibility(View.INVISIBLE);
            this.editMask.setAlpha(0.0F);
            this.modalToolbar.setVisibility(View.VISIBLE);
            this.styleToolbar.setVisibility(View.INVISIBLE);
            this.jsBridge.eval("lockHighlighting(false)");
            this.jsBridge.eval("highlightParagraph()");
        }

    }

    public void deleteParagraph() {
        // Committing first makes the page act on the edited text. Deleting, pasting and combining
        // change the document, so each starts the autosave countdown; copying does not.
        if(this.isEditing()) {
            this.finishEditing();
        }

        this.jsBridge.eval("deleteParagraph()");
        this.resetAutoSaveTimer();
    }

    public void copyParagraph() {
        if(this.isEditing()) {
            this.finishEditing();
        }

        this.jsBridge.eval("copyParagraph()");
    }

    public void pasteParagraph() {
        if(this.isEditing()) {
            this.finishEditing();
        }

        this.jsBridge.eval("pasteParagraph()");
        this.resetAutoSaveTimer();
    }

    public void combineParagraphs() {
        if(this.isEditing()) {
            this.finishEditing();
        }

        this.jsBridge.eval("combineParagraphs()");
        this.resetAutoSaveTimer();
    }

    public void handleMessage(Message msg) {
        // The bridge sends a command in "msg" and an optional JSON payload in "json". A missing
        // command becomes "", which matches no case. A bad or empty payload becomes an empty
        // object, so every opt* call below returns its default.
        Bundle b = msg.getData();
        String cmd = b.getString("msg");
        if(cmd == null) {
            cmd = "";
        }

        String jsonStr = b.getString("json");
        JSONObject json;
        if(jsonStr != null && !jsonStr.isEmpty()) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                Log.e("ScriptActivity", "send: JSONException: " + jsonStr);
                json = new JSONObject();
            }
        } else {
            json = new JSONObject();
        }

        Log.d("ScriptActivity", String.format("msg: %s %s", cmd, json.toString()));
        switch(cmd) {
            case "constrain":
                // Inline only: keeps the reported paragraph in view. Example: pageHeight 600 and
                // top 650 scroll by 82, leaving its top 32 units above the bottom edge. A negative
                // top scrolls up by that amount.
                if(this.inline) {
                    int ycoord = json.optInt("top");
                    if(ycoord < 0) {
                        this.jsBridge.eval(String.format(Locale.US, "scrollToPosition(body.scrollTop + %d)", ycoord));
                    } else if(ycoord > this.pageHeight) {
                        this.jsBridge.eval(String.format(Locale.US, "scrollToPosition(body.scrollTop + %d)", ycoord - this.pageHeight + 32));
                    }
                }
                break;
            case "edit":
                // A page double-tap opens the modal editor. The page is then told to cancel its
                // own double-tap handling.
                this.editParagraph();
                this.jsBridge.eval("cancelDoubleTap()");
                break;
            case "endofdocument":
                this.showMessage("End of document");
                // At the end of the document the style is cleared and inline editing is switched
                // off until a "parachange" message re-enables it.
                this.currentStyle = "";
                this.webView.setEditable(false);
                // falls through: reaching the end also marks the document modified
            case "modify":
                this.state.trackEditTime = true;
                break;
            case "notify":
                String notice = json.optString("text", "");
                if(!notice.isEmpty()) {
                    this.showMessage(notice);
                }
                break;
            case "panic":
                // The flag is set before the dialog, so the save in onStop is skipped when the
                // activity finishes. OK is the only way on and closes the document.
                errorShown = true;
                AlertDialog.Builder error = (new AlertDialog.Builder(this)).setTitle("Document Error").setMessage("An error has occurred. The document will be closed without saving the most recent changes.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ScriptActivity.this.finish();
                    }
                });
                error.show();
                break;
            case "parachange":
                String rawStyle = json.optString("style", "");
                // Converted to the display name and compared with currentStyle, so the toast
                // appears only when the display name changes. The buttons use the raw style.
                String style = this.styleFor(rawStyle).styleName;
                if(!style.equals(this.currentStyle)) {
                    this.currentStyle = style;
                    this.showMessage(this.currentStyle);
                }

                this.updateButtonsForStyle(rawStyle);
                this.webView.setEditable(true);
                break;
            case "parse":
                // The page reports existing elements, so names already in the document reach the
                // lists. Spans are normalized before recordElement inspects the text.
                String text = json.optString("text", "");
                String elementStyle = json.optString("style", "");
                text = this.normalizeSpans(text);
                this.recordElement(text, elementStyle);
                break;
            case "scroll":
                int pageNumber = json.optInt("pageNumber", 0);
                // Only positive page numbers update the overlay; a missing pageNumber defaults to
                // 0 and is ignored.
                if(pageNumber > 0) {
                    this.showPageNumber(pageNumber);
                }
        }

    }

    /**
     * Pair returned by styleFor: a display name from state.styles and the InputType capitalisation
     * flag that positionEditor compares against.
     */
    private class StyleInfo {
        String styleName = "";
        int flags = 0;

        private StyleInfo() {
        }
    }
}
