/*
 * Keeps the local document library of the app and shows it as a list, where each document is a
 * JSON .data file plus an .html file and sometimes a .fadein file, all in dataDir. Each pass of
 * updateListView reads a document's JSON and works out its lock and read-only state, its time and
 * its sync status against a remote source, and it writes the JSON back when values changed.
 * onCreate prunes folders, runs the one-time setup and the support-file copy, installs the shared
 * fileList and imports any .fadein handed in by an intent. The first onResume then either syncs or
 * rescans the folder. updateAll reconciles every registered cloud service on its own thread, plus
 * device storage, and a timer polls the volatile flags to refresh the list. The per-document
 * actions act on selectedItem, and picker and editor results come back through onActivityResult,
 * keyed by request code.
 */
package com.galvitra.fadeinmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity owns the list UI and the long-press menu. selectedItem carries the chosen document
 * from showDocumentMenu into the action dialogs, doRename and the export picker results that come
 * back later.
 */
public class FileActivity extends AppCompatActivity {
    /**
     * Shown while an import, export or update task runs, and hidden again in each success and
     * error callback of those tasks.
     */
    public ProgressBar progressBar;
    /**
     * setFabVisible uses the button's enabled state as its visible flag, so enabled and shown
     * always change together.
     */
    public FloatingActionButton fab;
    /**
     * Kept so anonymous listeners and the sync worker threads can reach the activity for dialogs
     * and for CloudRailServices lookups.
     */
    private Context activityContext;
    private DrawerLayout drawerLayout;
    /**
     * Stays null on tablets, where no toggle is made, so each use of it checks for null first.
     */
    ActionBarDrawerToggle drawerToggle;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private FileListAdapter listAdapter;
    /**
     * Sync progress flags raised in updateAll before each worker thread starts, lowered by the
     * worker, and polled by its timer.
     */
    private volatile boolean scanning;
    private volatile boolean dropboxSyncing;
    private volatile boolean googleDriveSyncing;
    private volatile boolean oneDriveSyncing;
    /**
     * Raised by any worker whose reconcileAll returns true, or by the device sync. The timer in
     * updateAll lowers it once it has refreshed the list.
     */
    private volatile boolean needsUpdate;
    /**
     * Starts as an empty item, so checks on its name or enabled flag never meet null before a menu
     * has opened. showDocumentMenu replaces it with the list entry itself, not a copy.
     */
    private FileListItem selectedItem = new FileListItem();
    /**
     * Set at the end of onCreate so that only the first onResume after creation does the initial
     * load or sync.
     */
    private boolean startupPending = false;
    /**
     * Raised by runFirstRunSetup. The next updateListView pass then migrates old timestamps and
     * writes back every data file it reads, and lowers it at its end.
     */
    private boolean firstRunInProgress = false;

    /**
     * Row positions of each action in the current document menu, or -1 when the row is absent. The
     * menu's click handler compares the tapped row against them in turn.
     */
    int previewIndex, dumpIndex, updateIndex, unlockIndex, renameIndex, printIndex, lockIndex,
            exportToMoreIndex, exportToIndex, elementEditingIndex, duplicateIndex, deleteIndex;
    /**
     * Parallel lists, rebuilt for each menu, so the label and icon at one position always describe
     * the same row.
     */
    private ArrayList<String> menuLabels;
    private ArrayList<Integer> menuIcons;

    /**
     * Set by printDocument and set back to null in its page-finished callback, once the print job
     * has been handed to the print manager.
     */
    ScriptWebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.activity_file);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        // Closes the drawer first, then passes the chosen item's id to onMenuAction. Returning
        // true marks the item as handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                if (drawerLayout != null)
                    drawerLayout.closeDrawers();
                onMenuAction(menuItem.getItemId());
                return true;
            }
        });

        // The upgrade entry stays in the drawer only while the app runs in demo mode.
        if (!AppState.getInstance().isDemo)
            navigationView.getMenu().removeItem(R.id.action_upgrade);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Starts hidden and is shown only around background tasks.
        progressBar.setVisibility(View.INVISIBLE);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);


        drawerToggle = null;
        // Phones get a toolbar toggle tied to the drawer. Tablets skip it, since their layout is
        // expected to keep navigation visible.
        if (!AppState.getInstance().isTablet) {
            drawerToggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar,
                    R.string.open,
                    R.string.close) {

                private boolean drawerOpened = false;

                @Override
                public void onDrawerOpened(View view) {
                }

                @Override
                public void onDrawerClosed(View view) {
                }

            };
            // Keeps the toolbar icon from animating as the drawer slides.
            drawerToggle.setDrawerSlideAnimationEnabled(false);
            drawerLayout.addDrawerListener(drawerToggle);
        }

        // The floating button closes any open drawer and asks for a new document name.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout != null)
                    drawerLayout.closeDrawers();
                showNewDocumentDialog();
            }
        });

        if (actionBar != null)
            actionBar.setTitle(AppState.getInstance().appFullName);

        // Matches the toggle icon to the drawer's current open or closed state after setup.
        if (drawerToggle != null)
            drawerToggle.syncState();

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh runs a full sync. The spinner is turned off by the timer in updateAll,
        // either when all workers are done or after ten seconds.
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        updateAll();
                    }
                }
        );

        // Runs again in onDestroy, so temp and work files never outlive the activity for long.
        cleanUpFolders();


        // These let first-run setup and the support-file copy run whatever the stored preferences
        // say. Only forceUpdate is ever raised, and only in debug mode.
        Boolean forceSetup = false;
        Boolean forceUpdate = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flag is true once setup has run. A missing key reads as false, which triggers
        // setup and then stores true.
        boolean firstRun = prefs.getBoolean("first_run", false);

        if (!firstRun || forceSetup) {
            runFirstRunSetup();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first_run", true).apply();
        }

        // Counts activity creations. It is only stored here, not read.
        int launchCount = prefs.getInt("launch_count", 0);
        launchCount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("launch_count", launchCount).apply();

        if (AppState.getInstance().debug)
            forceUpdate = true;
        // Support files are copied again whenever the stored build number is below the current
        // one. For example, a stored 41 against a current 42 copies them and stores 42, and the
        // next launch skips the copy.
        int lastBuild = prefs.getInt("last_buildnum", 0);
        if ((lastBuild < AppState.getInstance().buildNumber) || forceUpdate) {
            updateSupportFiles();
            editor = prefs.edit();
            editor.putInt("last_buildnum", AppState.getInstance().buildNumber).apply();
        }

        // Creates the shared fileList and binds the adapter. The list is filled later, in onResume
        // or through handleContent.
        setupListView();
        startupPending = true;

        final Intent intent = getIntent();
        if (intent == null)
            return;

        // A URI in the launch intent means a document was handed to the app. Its display name
        // decides whether it is imported.
        Uri uri = intent.getData();
        if (uri != null) {
            // The query returns the provider's columns for the URI, and the display name is read
            // from the first row.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                String intentName = "Untitled";

                // Picks the first unused default name. If "Untitled" and "Untitled 0" are both
                // listed, the loop ends on "Untitled 1".
                int iCopy = 0;
                while (indexOfDocument(intentName) >= 0) {
                    intentName = String.format("Untitled %d", iCopy);
                    iCopy++;
                }

                // The provider's display name replaces the default whenever the column exists.
                if (nameIndex >= 0)
                    intentName = cursor.getString(nameIndex);
                cursor.close();

                // Only names ending in .fadein are imported. The default "Untitled" names never
                // match, so a provider without a display name imports nothing.
                if (intentName.endsWith(".fadein")) {
                    // The name is sanitized and its extension dropped, so "My Script.fadein"
                    // becomes the document name "My Script".
                    handleContent(uri,
                            FileUtils.baseName(FileUtils.sanitizeName(intentName))
                    );
                    // Leaves the intent without the URI once it has been passed on to
                    // handleContent.
                    intent.setData(null);
                }
            }
        }

        super.onNewIntent(intent);
    }


    /*******************************************************************************
     * Activity override functions:
     *******************************************************************************/

    @Override
    protected void onResume() {
        // On the first resume after creation, either the startup_sync preference starts a full
        // sync, or the folder is rescanned locally. Later resumes only recompute statuses for
        // items already in the list, so files added on disk meanwhile appear only after a rebuild
        // or a refresh.
        super.onResume();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (startupPending) {
            if (preferences.getBoolean("startup_sync", false)) {
                // The spinner is shown by hand here, since no pull gesture started it. The timer
                // in updateAll hides it again.
                swipeRefresh.setRefreshing(true);
                updateAll();
            }
            else {
                rebuildFileList();
                updateListView();
            }
            startupPending = false;
        }
        else {
            updateListView();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Prunes the recovery, temp and work folders again as the activity ends.
        cleanUpFolders();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        if (requestCode == 100) {
            // After the editor returns, the list is refreshed once, when the one-second timer
            // finishes. The single tick is ignored.
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    updateListView();
                }
            }.start();
        }
        else if (requestCode == 102) {
            // Only a successful recovery triggers a full sync, so the recovered document is picked
            // up.
            if (resultCode == RESULT_OK) {
                updateAll();
            }
        }
        else if (requestCode == 200 || requestCode == 201) {
            if (resultCode == RESULT_OK) {
                if (intent == null)
                    return;

                // The import pickers return the path of the chosen file and the FileListItem
                // describing its source. A missing or empty value of either ends the handling
                // here.
                final String dataPath = intent.getStringExtra("dataPath");
                final FileListItem item = (FileListItem) intent.getSerializableExtra("item");

                if (dataPath == null || dataPath.isEmpty())
                    return;


                if (dataPath == null || item == null)
                    return;

                progressBar.setVisibility(View.VISIBLE);

                // FileImportTask imports the file at dataPath into the document named by item. Its
                // listener runs after the task finishes, on either outcome.
                new FileImportTask(this, new FileImportTask.FileImportListener() {
                    @Override
                    public void onResult(boolean result) {
                        progressBar.setVisibility(View.INVISIBLE);
                        if (result) {
                            // The import time is the picked file's own modification time, not the
                            // present time. timeAdjust is reset to zero so later status passes
                            // start from a clean offset.
                            long importTime = new File(dataPath).lastModified();
                            setDataFileTime(item.name + ".data", "importTime", importTime);
                            setDataFileTime(item.name + ".data", "timeAdjust", 0);
                            // Demo imports are stored with readOnly as the string "true".
                            // updateListView's optBoolean reads that string as true.
                            if (AppState.getInstance().isDemo)
                                setDataFileString(item.name + ".data", "readOnly", "true");
                            FileUtils.showSnackbar(listView,
                                    String.format("Imported '%s' from %s", item.name, item.sourceName));
                            updateAll();
                        }
                        else
                            FileUtils.showMessageDialog(activityContext, "Import Error", "Unable to import.");

                        // The temp directory is cleared after both success and failure, so no
                        // partial import files remain.
                        FileUtils.clearTempDir();
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.INVISIBLE);
                        FileUtils.showMessageDialog(activityContext, "Import Error", "Import incomplete due to error.");
                        FileUtils.clearTempDir();
                    }
                }).execute(dataPath, item);

            }
        }
        else if (requestCode == 301 || requestCode == 300) {
            // The export pickers return the destination in the intent data. Only the cloud picker
            // adds a "source" extra, so its absence means device storage.
            if (resultCode == RESULT_OK && intent != null) {
                final Uri uri = intent.getData();

                final String source;
                if (intent.getStringExtra("source") != null)
                    source = intent.getStringExtra("source");
                else
                    source = "Device Storage";

                // The export acts on selectedItem, set when the menu was opened, and needs both a
                // URI and the item's enabled flag.
                if ((uri != null) && (selectedItem.enabled)) {
                    final String path = uri.getPath();
                    // A non-empty overwrite message from the item is first shown as a
                    // confirmation, and an empty one exports at once.
                    final String message = selectedItem.getOverwriteMessage(source);

                    if (!message.isEmpty()) {
                        new AlertDialog.Builder(this)
                                .setTitle("Export")
                                .setMessage(message)
                                .setPositiveButton("Export",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                exportDocument(selectedItem, path, source);
                                            }
                                        }
                                )
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }
                                )
                                .show();
                        // Returns here so the export runs only from the dialog's button, not a
                        // second time below.
                        return;
                    }

                    exportDocument(selectedItem, path, source);

                }
            }
        }
    }


    /*******************************************************************************
     * Helper functions:
     *******************************************************************************/


    private int indexOfDocument(String docName) {
        // Case-sensitive linear search over the shared list. It returns the first index whose name
        // matches exactly, or -1.
        for (int i = 0; i < AppState.getInstance().fileList.size(); i++) {
            if (docName.equals(AppState.getInstance().fileList.get(i).name))
                return i;
        }
        return -1;
    }

    private void copyAssetTo(String srcPath, String dstDir) {
        String srcDir = "";

        // The split happens at the last slash, and only when it is past the first character.
        // "images/a.png" gives srcDir "images" and srcPath "a.png", while "a.png" leaves srcDir
        // empty.
        if (srcPath.lastIndexOf('/') > 0) {
            srcDir = srcPath.substring(0, srcPath.lastIndexOf('/'));
            srcPath = srcPath.substring(srcDir.length() + 1);
        }

        try {
            if (srcPath.startsWith("*")) {
                // The suffix starts at the first dot, so "*.ttf" matches ".ttf". A pattern with no
                // dot copies nothing and just returns.
                if (srcPath.indexOf('.') > 0) {
                    String matchSuffix = srcPath.substring(srcPath.indexOf('.'));
                    String[] list = getAssets().list(srcDir);

                    for (String file : list) {
                        if (file.endsWith(matchSuffix)) {
                            if (!srcDir.isEmpty())
                                copyAssetTo(srcDir + "/" + file, dstDir);
                            else
                                copyAssetTo(file, dstDir);
                        }
                    }
                }
                return;
            }

            if (AppState.getInstance().debug)
                if (!srcDir.isEmpty())
                    Log.d("FileActivity", "copyAssetTo(): " + srcPath + " --> " + dstDir + "/" + srcDir);
                else
                    Log.d("FileActivity", "copyAssetTo(): " + srcPath + " --> " + dstDir);

            String assetPath = "";
            if (!srcDir.isEmpty())
                assetPath = srcDir + "/";

            InputStream inStream = getAssets().open(assetPath + srcPath);
            String pathString = dstDir + "/";

            // Assets in a folder go into the same folder name under dstDir. mkdir makes only that
            // last folder level.
            if (!srcDir.isEmpty()) {
                pathString += srcDir + "/";
                File pathDir = new File(pathString);
                if (!pathDir.exists())
                    pathDir.mkdir();
            }

            // Both streams are closed by the try-with-resources block, even if a write fails. The
            // copy moves 1024-byte chunks until read returns no more bytes.
            try (inStream; OutputStream outStream = new FileOutputStream(pathString + srcPath)) {
                int bytesRead;
                byte[] buffer = new byte[1024];
                while ((bytesRead = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, bytesRead);
                }
            }
        } catch(IOException e) {
            // A failure is only logged. The method returns nothing, so callers cannot tell that a
            // copy was skipped.
            Log.e("FileActivity", "copyAssetTo() failed: "+ srcPath);
        }
    }


    /*******************************************************************************
     * Support functions:
     *******************************************************************************/

    public void cleanUpFolders() {
        // Recovery copies are trimmed to the newest 50 documents, using the modification time of
        // each .data file.
        final int maxRecoveryDocs = 50;

        String[] recoveryFiles =  new File(AppState.getInstance().recoveryDir).list();

        // The trigger counts all files in the recovery folder, but the trimming loop counts only
        // .data files. With 60 files of which 20 are .data, the sort runs and nothing is removed.
        if (recoveryFiles.length > maxRecoveryDocs) {
            ArrayList<String> dataFiles = new ArrayList<>();

            for (String file : recoveryFiles) {
                if (file.endsWith(".data")) {
                    dataFiles.add(file);
                }
            }

            // Sorts by modification time, oldest first, so index 0 is always the next document to
            // remove.
            Collections.sort(dataFiles, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareModified((String) o1, (String) o2);
                }

                public int compareModified(String filename1, String filename2) {
                    File f1 = new File(AppState.getInstance().recoveryDir, filename1);
                    File f2 = new File(AppState.getInstance().recoveryDir, filename2);
                    long time1 = f1.lastModified();
                    long time2 = f2.lastModified();
                    if (time1 == time2)
                        return 0;
                    else if (time1 < time2)
                        return -1;
                    else
                        return 1;
                }

            });

            // Removes the oldest document until 50 remain. With 53 .data files, the oldest three
            // documents lose their .data, .html and .fadein files.
            while (dataFiles.size() > maxRecoveryDocs) {
                String basename = FileUtils.baseName(dataFiles.get(0));

                Log.d("FileActivity", String.format("cleanUpFolders(): %s/%s.*", AppState.getInstance().recoveryDir, basename));

                File file = new File(AppState.getInstance().recoveryDir, basename + ".data");
                if (file.exists())
                    file.delete();
                file = new File(AppState.getInstance().recoveryDir, basename + ".html");
                if (file.exists())
                    file.delete();
                file = new File(AppState.getInstance().recoveryDir, basename + ".fadein");
                if (file.exists())
                    file.delete();

                dataFiles.remove(0);
            }
        }

        // Every entry in the temp folder is deleted on each cleanup.
        File dir = new File(AppState.getInstance().tempDir);
        File[] files = dir.listFiles();
        for (File file : files) {
            Log.d("FileActivity", String.format("cleanUpFolders(): %s/%s", AppState.getInstance().tempDir, file.getName()));
            file.delete();
        }

        // In the work folder, .js and .css files and subfolders such as images and fonts are kept,
        // since updateSupportFiles copies them there only when the build changes. All other files
        // are deleted.
        dir = new File(AppState.getInstance().workDir);
        files = dir.listFiles();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.endsWith(".js") || fileName.endsWith(".css") ||
                    file.isDirectory())
                continue;
            Log.d("FileActivity", String.format("cleanUpFolders(): %s/%s", AppState.getInstance().workDir, file.getName()));
            file.delete();
        }

        // Runs after the pruning, over both the document folder and the recovery folder.
        cleanupIncompleteDocuments(AppState.getInstance().dataDir);
        cleanupIncompleteDocuments(AppState.getInstance().recoveryDir);

    }

    /**
     * A .fadein file is kept only while both its .data and .html files exist. Otherwise the whole
     * document is removed, through FileUtils.deleteDocument first and then by deleting any of the
     * three files still left. A folder that cannot be listed is skipped.
     */
    public void cleanupIncompleteDocuments(String dataDir) {
        String[] fileList = new File(dataDir).list();
        if (fileList == null)
            return;

        for (String filename : fileList) {
            File file = new File(dataDir, filename);
            if (!file.getName().endsWith(".fadein"))
                continue;

            File dataFile = new File(file.getParent(), FileUtils.baseName(filename) + ".data");
            File htmlFile = new File(file.getParent(), FileUtils.baseName(filename) + ".html");
            if (!dataFile.exists() || !htmlFile.exists()) {
                Log.d("FileActivity", String.format("cleanupIncompleteDocuments(): %s/%s", dataDir, filename));
                FileUtils.deleteDocument(file);
                if (dataFile.exists())
                    dataFile.delete();
                if (htmlFile.exists())
                    htmlFile.delete();
                if (file.exists())
                    file.delete();
            }
        }
    }

    private void deleteExistingFonts() {
        // Deletes every file in dataDir/fonts. A missing folder lists as null and ends the method.
        String[] existing = new File(AppState.getInstance().dataDir + "/fonts").list();
        if (existing == null)
            return;
        for (String file : existing) {
            File fontFile = new File(AppState.getInstance().dataDir + "/fonts/" + file);
            Log.d("FileActivity", "deleteExistingFonts(): " + file);
            fontFile.delete();
        }
    }


    /*******************************************************************************
     * Support functions:
     *******************************************************************************/

    private void runFirstRunSetup() {
        // Copies the sample document into dataDir. It then moves the legacy app_appdata folder
        // under appDir: .data and .html files go into dataDir, old scripts, stylesheet and images
        // are deleted, and the folder itself is removed. Without that folder the method returns
        // after the sample copy, with firstRunInProgress still raised.
        Log.i("FileActivity", "Doing first run initialization");

        firstRunInProgress = true;

        copyAssetTo("Screenplay Sample.data", AppState.getInstance().dataDir);
        copyAssetTo("Screenplay Sample.html", AppState.getInstance().dataDir);

        String oldDataDir = (new File(AppState.getInstance().appDir, "app_appdata")).getPath();
        File oldDataDirFile = new File(oldDataDir);

        // listFiles returns null when the legacy folder is absent or cannot be read.
        if (oldDataDirFile.listFiles() == null)
            return;

        File[] files = oldDataDirFile.listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".data") || file.getName().endsWith(".html")) {
                Log.i("FileActivity", String.format("Copying old app_appData/%s", file.getName()));
                FileUtils.copyFile(file, new File(AppState.getInstance().dataDir, file.getName()));
                Log.i("FileActivity", String.format("Deleting old app_appData/%s", file.getName()));
                file.delete();
            }
        }

        // Listed again because the previous loop deleted entries.
        files = oldDataDirFile.listFiles();
        for (File file : files) {
            if (file.getName().equals("script.css") ||
                file.getName().endsWith(".js")) {
                Log.i("FileActivity", String.format("Deleting old app_appData/%s", file.getName()));
                file.delete();
            }
            else if (file.isDirectory() && file.getName().equals("images")) {
                Log.i("FileActivity", String.format("Deleting old app_appData/%s", file.getName()));
                // The images folder is emptied first, because File.delete removes only an empty
                // folder.
                for (File imageFile : file.listFiles()) {
                    Log.i("FileActivity", String.format("Deleting old app_appData/%s/%s", file.getName(), imageFile.getName()));
                    imageFile.delete();
                }
                file.delete();
            }
        }

        // For each .ttf name in the legacy folder, the file of the same name directly under appDir
        // is deleted, not the one inside the folder.
        String[] fontFiles = oldDataDirFile.list();
        if (fontFiles != null) {
            for (String fontFile : fontFiles) {
                if (fontFile.endsWith(".ttf")) {
                    Log.i("FileActivity", String.format("Deleting old app_appData/%s", fontFile));
                    new File(AppState.getInstance().appDir + "/" + fontFile).delete();
                }
            }
        }

        // The files still left are deleted so that the folder is empty before it is removed.
        files = oldDataDirFile.listFiles();
        for (File file : files)
            file.delete();

        oldDataDirFile.delete();
    }

    private void updateSupportFiles() {
        // Copies the stylesheet, scripts, note icon and every bundled font into workDir. onCreate
        // runs this when the build number grows or in debug mode.
        Log.i("FileActivity", "New version requires support file update");

        copyAssetTo("script.css", AppState.getInstance().workDir);
        copyAssetTo("script.js", AppState.getInstance().workDir);
        copyAssetTo("jquery.js", AppState.getInstance().workDir);
        copyAssetTo("images/note_icon.png", AppState.getInstance().workDir);

        // Old fonts are cleared before the new font set is copied.
        deleteExistingFonts();

        copyAssetTo("fonts/*.ttf", AppState.getInstance().workDir);
    }


    /*******************************************************************************
     * Interface setup:
     *******************************************************************************/


    void setFabVisible(boolean visible) {
        // Calls that would not change anything are ignored, so repeated scroll events do not
        // restart the animation. Showing slides the button back to its resting place over 350 ms.
        if (visible && !fab.isEnabled()) {
            fab.animate().translationY(0).setDuration(350).start();
            fab.setVisibility(View.VISIBLE);
            fab.setEnabled(true);
        }
        else if (!visible && fab.isEnabled()) {
            // Hiding slides the button below the screen edge by its own height plus 16 dp. For a
            // 56 px button with 16 dp equal to 32 px, it moves down 88 px.
            ViewPropertyAnimator animator =
                    fab.animate().
                            translationY(fab.getHeight() + FileUtils.dpToPx(getBaseContext(), 16)).
                            setDuration(350);
            // On API 16 and above the button turns invisible when the slide ends. On older
            // versions, with no end action, it turns invisible at once.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                animator.withEndAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                fab.setVisibility(View.INVISIBLE);
                            }
                        });
            }
            else {
                fab.setVisibility(View.INVISIBLE);
            }
            // Disabled at once, so taps during the slide do nothing and the next hide call is
            // ignored.
            fab.setEnabled(false);
            animator.start();
        }
    }


    private void setupListView() {
        // The adapter wraps this same list object, so later clear and addAll calls on AppState's
        // fileList show up after notifyDataSetChanged. A CopyOnWriteArrayList lets one thread
        // iterate it while another changes it.
        AppState.getInstance().fileList = new CopyOnWriteArrayList<>();
        listAdapter = new FileListAdapter(this, R.layout.filelistitem, AppState.getInstance().fileList);

        View rootView = findViewById(android.R.id.content);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match the shared list, because the adapter displays that list
                // directly.
                openDocument(AppState.getInstance().fileList.get(position));
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                showDocumentMenu(position);
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastFirstVisible = 0;

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling further down the list hides the floating button, and scrolling back up
                // shows it again. An unchanged first row does nothing.
                if (firstVisibleItem > lastFirstVisible)
                    setFabVisible(false);
                else if (firstVisibleItem < lastFirstVisible)
                    setFabVisible(true);
                lastFirstVisible = firstVisibleItem;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) { }
        });

        registerForContextMenu(listView);
    }

    /**
     * Replaces the list with one fresh item for each .data file, dropping any in-memory state such
     * as justSynced or merged source fields, and then lets updateListView fill each item from its
     * JSON. synchronized on the activity, and reentrant, so updateAll can call it while holding
     * the lock.
     */
    private synchronized void rebuildFileList() {
        Log.d("FileActivity", "rebuildFileList()");

        ArrayList<String> dataFiles = new ArrayList<>();

        String[] fileList = new File(AppState.getInstance().dataDir).list();

        for (String file : fileList) {
            if (file.endsWith(".data")) {
                Log.d("FileActivity", "Added: " + file);
                // Drops the five characters of ".data", so "Draft.data" gives the name "Draft".
                dataFiles.add(file.substring(0, file.length() - 5));
            }
        }

        AppState.getInstance().fileList.clear();
        for (int i = 0; i < dataFiles.size(); i++) {
            Log.d("FileActivity", "Adding FileListItem for: " + dataFiles.get(i));
            FileListItem item = new FileListItem();
            item.name = dataFiles.get(i);
            item.colorRes = R.color.filelist_comment;

            AppState.getInstance().fileList.add(item);
        }

        updateListView();
    }

    /**
     * Recomputes each item from its stored JSON: hidden and read-only state, source fields,
     * document time and sync status. It also sets the selected and checked flags that add the
     * update and export rows to the menu, and writes the JSON back when anything changed. The list
     * is sorted by name before and after the pass.
     */
    private synchronized void updateListView() {
        Log.d("FileActivity", "updateListView()");

        // Sorts a plain copy and puts it back with one clear and addAll pair, so the shared list
        // is rebuilt in name order.
        ArrayList<FileListItem> sharedList = new ArrayList<>();
        sharedList.addAll(AppState.getInstance().fileList);
        Collections.sort(sharedList, new FileListItem.NameComparator());

        AppState.getInstance().fileList.clear();
        AppState.getInstance().fileList.addAll(sharedList);

        String docName;

        for (FileListItem item : AppState.getInstance().fileList) {
            boolean updateData = false;

            Log.d("FileActivity", "Updating ListView for: " + item.name);

            docName = item.name;
            // Items with no name, or whose JSON cannot be read, keep whatever status they had
            // before.
            if (docName.isEmpty())
                continue;

            File dataFile = new File(AppState.getInstance().dataDir, docName + ".data");

            JSONObject json = FileUtils.readJson(dataFile.getPath());
            if (json == null)
                continue;

            Log.d("FileActivity", String.valueOf(json));

            // During a first run every data file read is written back, even when nothing below
            // changes.
            updateData = firstRunInProgress;

            // pending makes the adapter show the detail icon for this row.
            item.pending = true;
            item.hidden = false;
            item.readOnly = false;
            // "locked" true hides the document. readOnly may be a boolean true or a number: 1
            // makes the document read-only and 2 hides it. org.json's optBoolean does not read 1
            // as true, so the number checks still run.
            if (json.optBoolean("locked", false))
                item.hidden = true;
            if (json.optBoolean("readOnly", false))
                item.readOnly = true;
            else if (json.optInt("readOnly", 0) == 1)
                item.readOnly = true;
            else if (json.optInt("readOnly", 0) == 2)
                item.hidden = true;

            // Values already in memory win over stored ones, and stored values only fill empty
            // fields. Note the key mapping: sourcePath comes from "sourceID", sourceLabel from
            // "sourcePath", sourceKey from "sourceRevision", and modifiedTime from "sourceTime".
            if (item.sourceName.isEmpty())
                item.sourceName = json.optString("source", "");
            if (item.sourcePath.isEmpty())
                item.sourcePath = json.optString("sourceID", "");
            if (item.sourceLabel.isEmpty())
                item.sourceLabel = json.optString("sourcePath", "");
            if (item.sourceKey.isEmpty())
                item.sourceKey = json.optString("sourceRevision", "");
            if (item.modifiedTime == 0)
                item.modifiedTime = json.optLong("sourceTime", 0);

            long createTime = json.optLong("createTime", 0);
            long editTime = json.optLong("editTime", 0);
            long importTime = json.optLong("importTime", 0);
            long exportTime = json.optLong("exportTime", 0);

            // Offset added to the remote time before comparing it with the local document time.
            long timeAdjust = json.optLong("timeAdjust", 0);

            // A legacy exportTimeAdjust becomes timeAdjust when no timeAdjust is stored, and its
            // key is removed. item.locked is raised here only so the change is written below, and
            // it is lowered at the end of the pass.
            long exportTimeAdjust = json.optLong("exportTimeAdjust", 0);
            if (exportTimeAdjust > 0L && timeAdjust == 0L) {
                item.locked = true;
                json.remove("exportTimeAdjust");
                timeAdjust = exportTimeAdjust;
            }

            /*
           Migrate old timestamps:
         */

            if (firstRunInProgress && item.sourceName.isEmpty()) {

                if (createTime == 0) {
                    createTime = parseOldTimestamp(json, "createTimestamp");
                    if (createTime != 0)
                        updateData = true;
                }

                if (editTime == 0) {
                    editTime = parseOldTimestamp(json, "editTimestamp");
                    if (editTime != 0)
                        updateData = true;
                }

                boolean dropboxMigration = false;

                // A missing importTime always marks the file for writing, even when no old import
                // timestamp is found. Finding an old import or export timestamp labels the
                // document's source Dropbox.
                if (importTime == 0) {
                    importTime = parseOldTimestamp(json, "importTimestamp");
                    dropboxMigration = importTime != 0;
                    updateData = true;
                }

                if (exportTime == 0) {
                    exportTime = parseOldTimestamp(json, "exportTimestamp");
                    if (exportTime != 0) {
                        dropboxMigration = true;
                        updateData = true;
                    }
                }

                if (dropboxMigration) {
                    item.sourceName = "Dropbox";
                }

                // The old text keys are removed. They reach the file because updateData is already
                // true on a first run.
                json.remove("createTimestamp");
                json.remove("editTimestamp");
                json.remove("importTimestamp");
                json.remove("exportTimestamp");
            }


            // previousTime falls back through editTime, createTime, importTime and finally the
            // data file's modification time. With edit 0, create 0 and import 7,000, it is 7,000.
            long previousTime = 0;
            long documentTime = 0;
            boolean documentModified = false;

            if (editTime != 0)
                previousTime = editTime;
            else
                previousTime = createTime;

            if (previousTime == 0)
                previousTime = importTime;
            if (previousTime == 0)
            {
                previousTime = dataFile.lastModified();
            }

            documentTime = previousTime;

            // Any nonzero editTime equals previousTime at this point, so it always becomes the
            // document time and marks the document modified.
            if (editTime >= previousTime && editTime != 0) {
                documentTime = editTime;
                documentModified = true;
            }

            // A later export moves the document time forward. With edit 1,000 and export 2,000,
            // documentTime becomes 2,000 and the document no longer counts as modified.
            if (exportTime > previousTime)
            {
                if (exportTime > editTime) {
                    documentTime = exportTime;
                    documentModified = false;
                }
                else
                    documentTime = exportTime;
            }


            String sourceName = "Original Source";
            if (!item.sourceName.isEmpty())
                sourceName = item.sourceName;

            // Default state:
            item.colorRes = R.color.filelist_comment;
            // Each pass resets the status fields, so a status from an earlier pass never lingers
            // once its conditions stop holding.
            item.syncStatus = "";
            item.syncState = "";
            item.selected = false;
            item.checked = false;

            long remoteTime = item.modifiedTime;

            // Only a source path ending in this document's file name carries a usable source time
            if (!item.sourceLabel.endsWith(item.name+".fadein"))
                remoteTime = 0;

            // A remote time is used only when both times are known. For the item "Draft", a source
            // path "/Scripts/Draft.fadein" keeps the remote time, while "/Scripts/Other.fadein"
            // zeroes it and falls to the local-only branch.
            if ((remoteTime>0) && (documentTime>0)) {
                if (item.justSynced) {
                    // A just-synced item is re-based so that the source time plus timeAdjust lands
                    // exactly on documentTime. For example, documentTime 5,000 and remoteTime
                    // 3,000 give timeAdjust 2,000, so the comparison below reads "same". The new
                    // adjust is then persisted.
                    timeAdjust = documentTime - remoteTime;
                    item.justSynced = false;
                    updateData = true;
                }
                long adjustedSourceTime = remoteTime + timeAdjust;
                // Times are compared in whole seconds, so sub-second drift is ignored: a document
                // at 5,400 ms and a source at 5,900 ms both round down to 5 and count as synced. A
                // source copy that is newer and a local copy that was edited turn red with no
                // update offered. A local copy not edited turns orange and gets the update row,
                // except in demo mode.
                if ((documentTime/1000) < (adjustedSourceTime/1000)) {
                    item.syncState = "older";
                    if (documentModified) {
                        item.syncStatus = String.format("%s copy is newer", sourceName);
                        item.colorRes = R.color.comment_red;
                        item.selected = false;
                    }
                    else {
                        item.syncStatus = String.format("%s copy has been updated", sourceName);
                        item.colorRes = R.color.comment_orange;
                        if (!AppState.getInstance().isDemo)
                            item.selected = true;
                    }
                }
                else if ((editTime/1000) > (adjustedSourceTime/1000)) {
                    item.syncStatus = String.format("%s copy is newer", AppState.getInstance().appFullName);
                    item.syncState = "newer";
                    if ((adjustedSourceTime > importTime) && (adjustedSourceTime > exportTime)) {
                        item.colorRes = R.color.comment_red;
                        item.checked = false;
                    }
                    else {
                        item.colorRes = R.color.comment_orange;
                        item.checked = true;
                    }
                }
                else {
                    item.syncStatus = "Synced";
                    item.syncState = "same";
                }

             }
            else if (documentTime > 0) {

                if (exportTime > 0) {
                    if (editTime != 0 && (editTime >= exportTime)) {
                        item.syncStatus = "Modified since last sync";
                        item.colorRes = R.color.comment_red;
                    }
                    else
                        item.syncStatus = "Exported";
                }
                else if (importTime > 0) {
                    if (editTime != 0 && (editTime >= importTime)) {
                        item.syncStatus = "Modified since last sync";
                        item.colorRes = R.color.comment_red;
                    }
                    else
                        item.syncStatus = "Imported";
                }
                else if (editTime > 0) {
                    item.syncStatus = "Modified";
                    item.colorRes = R.color.comment_red;
                }
            }

            // timestamp holds the formatted document date, and the adapter shows it as the row's
            // timestamp. A documentTime of 0 formats as the epoch.
            Date docDate = new Date(documentTime);
            // The date is formatted with long date and time styles in the device's default locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
            item.timestamp = dateFormat.format(docDate);

            // item.locked here only forces the write. It was raised by the exportTimeAdjust
            // migration or by importDocument.
            if (item.locked)
                updateData = true;

            // Source fields changed in memory by a sync merge differ from the stored ones, and
            // that triggers a write so the merge is saved.
            String oldSource = json.optString("source", "");
            if (!oldSource.equals(item.sourceName))
                updateData = true;

            String oldSourceLabel = json.optString("sourcePath", "");
            if (!oldSourceLabel.equals(item.sourceLabel))
                updateData = true;

            if (json.optLong("sourceTime", 0) != item.modifiedTime)
                updateData = true;

            // Times of zero are left out, so missing keys stay missing. timeAdjust and the four
            // source fields are always written, under the same key mapping used for reading.
            if (updateData) {
                try {
                    if (createTime != 0)
                        json.put("createTime", createTime);
                    if (editTime != 0)
                        json.put("editTime", editTime);
                    if (importTime != 0)
                        json.put("importTime", importTime);
                    if (exportTime != 0)
                        json.put("exportTime", exportTime);
                    json.put("timeAdjust", timeAdjust);
                    json.put("source", item.sourceName);
                    json.put("sourceID", item.sourcePath);
                    json.put("sourcePath", item.sourceLabel);
                    json.put("sourceRevision", item.sourceKey);
                    json.put("sourceTime", item.modifiedTime);
                    FileUtils.writeJson(dataFile.getPath(), json);
                } catch (JSONException e) {
                    Log.e("FileActivity", "Unable to update data file");
                }
            }

            // Lowered after each item, so the forced write happens only once.
            item.locked = false;
        }

        ArrayList<FileListItem> newList = new ArrayList<>();
        newList.addAll(AppState.getInstance().fileList);
        Collections.sort(newList, new FileListItem.NameComparator());
        AppState.getInstance().fileList.clear();
        AppState.getInstance().fileList.addAll(newList);


        // Shows the "no documents" view only when the list is empty.
        if (AppState.getInstance().fileList.size() == 0)
            findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.no_documents).setVisibility(View.INVISIBLE);

        listAdapter.notifyDataSetChanged();
        // First-run migration happens only once, on the first pass after setup.
        firstRunInProgress = false;
    }

    private synchronized void updateAll() {
        // All flags are set before any thread starts, so a timer tick never sees every source idle
        // while work is still pending. scanning stays raised until the device sync below has
        // finished.
        scanning = true;
        dropboxSyncing = false;
        googleDriveSyncing = false;
        oneDriveSyncing = false;
        needsUpdate = false;

        // Rescans the folder first, so every reconcile works on fresh items built from disk.
        rebuildFileList();

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Offline, no cloud threads start and only device storage is reconciled.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            // Each registered service gets its own thread running CloudRecordSync.reconcileAll. A
            // true result raises needsUpdate, and the service's flag is lowered when the thread
            // ends, whatever the result.
            if (CloudRailServices.getInstance().isRegistered(activityContext,"Google Drive")) {
                googleDriveSyncing = true;
                new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            CloudRecordSync googleDriveSync = new CloudRecordSync(
                                    CloudRailServices.getInstance().getStorage(activityContext,"Google Drive"));
                            if (googleDriveSync.reconcileAll()) {
                                Log.d("FileActivity", "updateAll: needsUpdate: Google Drive");
                                needsUpdate = true;
                            }
                            googleDriveSyncing = false;
                        }
                    }).start();
            }

            if (CloudRailServices.getInstance().isRegistered(activityContext, "Dropbox")) {
                dropboxSyncing = true;
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                CloudRecordSync dropboxSync = new CloudRecordSync(
                                        CloudRailServices.getInstance().getStorage(activityContext, "Dropbox"));
                                if (dropboxSync.reconcileAll()) {
                                    Log.d("FileActivity", "updateAll: needsUpdate: Dropbox");
                                    needsUpdate = true;
                                }
                                dropboxSyncing = false;
                            }
                        }).start();
            }

            if (CloudRailServices.getInstance().isRegistered(activityContext, "OneDrive")) {
                oneDriveSyncing = true;
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                CloudRecordSync oneDriveSync = new CloudRecordSync(
                                        CloudRailServices.getInstance().getStorage(activityContext, "OneDrive"));
                                if (oneDriveSync.reconcileAll()) {
                                    Log.d("FileActivity", "updateAll: needsUpdate: OneDrive");
                                    needsUpdate = true;
                                }
                                oneDriveSyncing = false;
                            }
                        }).start();
            }
        }

        // Device Storage:
        DeviceItemSync deviceItemSync = new DeviceItemSync();
        if (deviceItemSync.reconcileAll()) {
            Log.d("FileActivity", "updateAll: needsUpdate: Device Storage");
            needsUpdate = true;
        }

        scanning = false;

        // Checks every 500 ms for up to ten seconds. Once every flag is down, it does a final
        // refresh, stops the spinner and cancels itself. While workers still run, a raised
        // needsUpdate gives an interim refresh.
        new CountDownTimer(10000, 500) {
            @Override
            public void onTick(long l) {
                if (!scanning && !dropboxSyncing && !googleDriveSyncing && !oneDriveSyncing) {
                    needsUpdate = false;
                    swipeRefresh.setRefreshing(false);
                    updateListView();
                    this.cancel();
                }
                else if (needsUpdate) {
                    needsUpdate = false;
                    updateListView();
                }
            }

            @Override
            public void onFinish() {
                // After ten seconds the spinner stops and the list refreshes even if a worker is
                // still running. That worker's later changes appear on the next refresh.
                swipeRefresh.setRefreshing(false);
                updateListView();
            }
        }.start();
    }

    /**
     * Reads the document's JSON, puts the value as a long and writes it back. It returns false if
     * the file is missing, its JSON cannot be read, or the write fails.
     */
    boolean setDataFileTime(String dataFilename, String parameter, long time) {

        File dataFile = new File(AppState.getInstance().dataDir, dataFilename);
        if (!dataFile.exists())
            return false;
        // Times of zero or less are rejected with false, so no time is stored as zero; only
        // timeAdjust takes a zero, which resets it after an import or export.
        if (time < 0 || (time == 0 && !parameter.equals("timeAdjust")))
            return false;

        boolean success = false;

        JSONObject json = FileUtils.readJson(dataFile.getPath());
        if (json != null) {
            try {
                json.put(parameter, time);
                success = FileUtils.writeJson(dataFile.getPath(), json);
            } catch (JSONException e) {
                Log.e("FileActivity", "setDataFileTime failed for: " + dataFilename);
            }
        }

        return success;
    }

    /**
     * Same read, put and write as setDataFileTime, but for a string. It is used for the demo
     * readOnly flag and for clearing a duplicate's sourceID.
     */
    boolean setDataFileString(String dataFilename, String parameter, String value) {
        boolean success = false;

        File dataFile = new File(AppState.getInstance().dataDir, dataFilename);
        if (!dataFile.exists())
            return false;

        JSONObject json = FileUtils.readJson(dataFile.getPath());
        if (json != null) {
            try {
                json.put(parameter, value);
                success = FileUtils.writeJson(dataFile.getPath(), json);
            } catch (JSONException e) {
                Log.e("FileActivity", "setDataFileString failed for: " + dataFilename);
            }
        }

        return success;
    }

    @SuppressLint("SimpleDateFormat")
    long parseOldTimestamp(JSONObject json, String parameter) {
        String timestamp = json.optString(parameter, null);
        if (timestamp == null)
            return 0;

        Date docDate;

        try {
            // RFC 822 style: a day name, comma, day, month name, year, time and a numeric zone
            // such as +0000.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
            docDate = formatter.parse(timestamp);
            if (docDate != null && docDate.getTime() != 0)
                return docDate.getTime();
        } catch (ParseException e) {
            Log.d("FileActivity", "checkOldDropboxTimestamp: ParseException for rfc822: " + parameter + ": " + timestamp);
        }

        try {
            // US style with the zone written twice, once plain and once in parentheses.
            SimpleDateFormat usDate = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z (z)");
            docDate = usDate.parse(timestamp);
            if (docDate != null && docDate.getTime() != 0)
                return docDate.getTime();
        } catch (ParseException e) {
            Log.d("FileActivity", "checkOldDropboxTimestamp: ParseException for usDate: " + parameter + ": " + timestamp);
        }

        try {
            // Same as the first format but with no zone.
            SimpleDateFormat dbDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
            docDate = dbDate.parse(timestamp);
            if (docDate != null && docDate.getTime() != 0)
                return docDate.getTime();
        } catch (ParseException e) {
            Log.d("FileActivity", "checkOldDropboxTimestamp: ParseException for dbDate: " + parameter + ": " + timestamp);
        }

        try {
            // Numeric year-month-day with time.
            SimpleDateFormat db2Date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            docDate = db2Date.parse(timestamp);
            if (docDate != null && docDate.getTime() != 0)
                return docDate.getTime();
        } catch (ParseException e) {
            Log.d("FileActivity", "checkOldDropboxTimestamp: ParseException for db2Date: " + parameter + ": " + timestamp);
        }

        Log.e("FileActivity", "checkOldDropboxTimestamp: Failed parsing all for: " + timestamp);
        return 0;
    }


    /*******************************************************************************
     * Main menu:
     *******************************************************************************/

    private void onMenuAction(int itemId) {
        // Starts the screen for the chosen drawer item under request codes that onActivityResult
        // tells apart: 102 for recovery, 200 for a device import, 201 for a cloud import and 101
        // for settings.
        Intent intent;

        switch (itemId) {
            case R.id.action_recover:
                intent = new Intent(this, RecoverActivity.class);
                startActivityForResult(intent, 102);
                break;
            case R.id.action_device:
                intent = new Intent(this, DevicePickerActivity.class);
                // Picker extras: single selection, selection on a single tap, no folder creation,
                // mode 0, and the starting folder.
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                intent.putExtra("nononsense.intent.SINGLE_CLICK", true);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                intent.putExtra("nononsense.intent.MODE", 0);
                intent.putExtra("nononsense.intent.START_PATH", AppState.getInstance().externalStorage);
                startActivityForResult(intent, 200);
                break;
            case R.id.action_googledrive:
            case R.id.action_dropbox:
            case R.id.action_onedrive:
                String service = "";
                if (itemId == R.id.action_googledrive) {
                    service = "Google Drive";
                } else if (itemId == R.id.action_dropbox) {
                    service = "Dropbox";
                } else if (itemId == R.id.action_onedrive) {
                    service = "OneDrive";
                }

                // An unregistered service opens the registration screen, and a registered one
                // opens the picker. Both get the same extras and request code 201.
                if (!CloudRailServices.getInstance().isRegistered(activityContext,service))
                    intent = new Intent(this, PrilaRenRegisterActivity.class);
                else
                    intent = new Intent(this, PrilaRenPickerActivity.class);

                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                intent.putExtra("nononsense.intent.SINGLE_CLICK", true);
                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                intent.putExtra("nononsense.intent.MODE", 0);
                // The picker starts at the service's root path.
                intent.putExtra("nononsense.intent.START_PATH", CloudRailServices.getInstance().getRootPath(CloudRailServices.getInstance().getStorage(activityContext,service)));
                intent.putExtra("service", service);
                startActivityForResult(intent, 201);
                break;
            case R.id.action_settings:
                intent = new Intent(this, PrefsActivity.class);
                startActivityForResult(intent, 101);
                break;
            case R.id.action_upgrade:
                showUpgradeDialog();
                break;
            case R.id.action_help:
                showHelp();
                break;
            case R.id.action_about:
                String aboutMessage = "Version " + AppState.getInstance().versionString;
                aboutMessage += "\n\n" + getResources().getString(R.string.about_title);
                aboutMessage += " " + getResources().getString(R.string.about_subtitle);
                aboutMessage += "\n\n" + getResources().getString(R.string.about_copyright);

                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(AppState.getInstance().appFullName)
                        .setMessage(aboutMessage)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                        )
                        .setNeutralButton(getResources().getString(R.string.about_website),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://".concat(getResources().getString(R.string.about_website))));
                                        startActivity(webIntent);

                                    }
                                }
                        )
                        .show();
                break;
            default:
                break;
        }
    }


    /*******************************************************************************
     * User actions:
     *******************************************************************************/

    private void showNewDocumentDialog() {
        // Reads a single-line name that starts with a capital letter.
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        final Context activity = this;

        new AlertDialog.Builder(this)
                .setTitle("New Document")
                .setMessage("Enter the new document name:")
                .setView(input)
                .setPositiveButton("Create",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                boolean duplicate = false;

                                // The name is trimmed. An empty name shows an error, and a name
                                // that matches an existing one ignoring case ("draft" against
                                // "Draft") is refused.
                                String docName = input.getText().toString().trim();

                                if (docName.isEmpty()) {
                                    FileUtils.showMessageDialog(activity, "Empty Name", "The document name cannot be empty.");
                                    return;
                                }

                                for (FileListItem item : AppState.getInstance().fileList) {
                                    if (docName.toLowerCase().equals(item.name.toLowerCase())) {
                                        duplicate = true;
                                        FileUtils.showMessageDialog(activity, "Document Exists", "A document with that name exists.");
                                        break;
                                    }
                                }

                                if (!duplicate) {
                                    if (!createNewDocument(docName))
                                        FileUtils.showMessageDialog(activity, "New Document Failed", "Unable to create new document.");
                                }
                            }
                        }
                )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .show();
    }

    private boolean createNewDocument(String docName) {
        // Copies the bundled template data file, stamps it with the current creation time, then
        // writes a new .html holding one Action paragraph. It adds the item to the list and
        // refreshes. It returns false without touching an existing .data file of the same name.
        Log.d("FileActivity", "doCreateNewDocument(): " + docName);

        File dataFile = new File(AppState.getInstance().dataDir, docName + ".data");
        if (dataFile.exists()) {
            Log.d("FileActivity", "doCreateNewDocument(): dataFile.exists(): " + docName);
            return false;
        }

        try {
            try (InputStream inStream = getAssets().open("newscript.data");
                 OutputStream outStream = new FileOutputStream(dataFile)) {
                int bytesRead;
                byte[] buffer = new byte[1024];
                while ((bytesRead = inStream.read(buffer)) > 0)
                    outStream.write(buffer, 0, bytesRead);
            }

            String contents = FileUtils.readFile(dataFile.getPath());
            // An empty read counts as a failure and goes to the catch below, which deletes the
            // half-made data file.
            if (contents.isEmpty()) {
                throw new IOException("Failed to read dataFile");
            }

            JSONObject json = new JSONObject(contents);
            // The creation time is stored as epoch milliseconds under "createTime", the name that
            // the document list and the sync status read.
            json.put("createTime", System.currentTimeMillis());
            contents = json.toString();

            if (!FileUtils.writeFile(dataFile.getPath(), contents)) {
                throw new IOException("Failed to write dataFile");
            }
        }
        catch (IOException | JSONException e) {
            if (dataFile.exists())
                dataFile.delete();
            Log.e("FileActivity", "doCreateNewDocument() failed: " + docName + ".data");
            return false;
        }

        File htmlFile = new File(AppState.getInstance().dataDir, docName + ".html");
        // Any leftover .html of the same name is replaced.
        if (htmlFile.exists())
            htmlFile.delete();

        String header = HtmlTemplates.htmlHeader();
        String bodyStart = HtmlTemplates.bodyStart();
        String scriptStart = HtmlTemplates.scriptStart();
        String scriptEnd = HtmlTemplates.scriptEnd();
        String footer = HtmlTemplates.htmlFooter();

        String htmlString = header + bodyStart + scriptStart + "<p class=\"Action\">FADE IN:</p>\n" + scriptEnd + footer;

        // If the .html write fails, the method returns false after the data file has already been
        // written.
        if (!FileUtils.writeFile(htmlFile.getPath(), htmlString)) {
            Log.e("FileActivity", "doCreateNewDocument() failed: " + docName + ".html");
            return false;
        }

        FileUtils.showSnackbar(listView, String.format("Created '%s'", docName));

        FileListItem item = new FileListItem();
        item.name = docName;
        AppState.getInstance().fileList.add(item);
        updateListView();

        return true;
    }

    private void showUpgradeDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getResources().getString(R.string.upgrade))
                .setMessage("To upgrade, first export any documents from this version. Then download the full version from Google Play, and import your documents into the full version.")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .setNeutralButton(getResources().getString(R.string.action_upgrade_now),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=".concat(getResources().getString(R.string.app_fullversion_id))));
                                startActivity(webIntent);
                            }
                        }
                )
                .show();
    }

    private void showHelp() {
        Intent intent;
        intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    public void showDocumentMenu(int index) {
        // A negative index resets selectedItem and returns without showing a menu.
        if (index >= 0)
            selectedItem = AppState.getInstance().fileList.get(index);
        else {
            selectedItem = new FileListItem();
            return;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean canElementEdit = preferences.getBoolean("inline_editing", true);

        // Element editing needs the inline_editing preference, which defaults to on, and Android
        // 4.4 or later.
        if (AppState.getInstance().androidVersion < 4.4)
            canElementEdit = false;

        previewIndex = -1;
        dumpIndex = -1;
        updateIndex = -1;
        unlockIndex = -1;
        renameIndex = -1;
        printIndex = -1;
        lockIndex = -1;
        exportToMoreIndex = -1;
        exportToIndex = -1;
        elementEditingIndex = -1;
        duplicateIndex = -1;
        deleteIndex = -1;

        // Rows are added in a fixed order, and each one present takes the next position. A
        // non-debug document that is unlocked, editable, not flagged for update or export and has
        // element editing on gets Rename 0, Duplicate 1, Lock 2, Element Editing 3, Export to... 4
        // and Delete 5.
        int nextRow = 0;
        menuLabels = new ArrayList<>();
        menuIcons = new ArrayList<>();

        // The update row appears only when updateListView set selected, meaning the source changed
        // and the local copy did not, and the document is not locked.
        if (selectedItem.selected && !selectedItem.hidden) {
            menuLabels.add(String.format("Update from %s", selectedItem.sourceName));
            menuIcons.add(R.drawable.detail_update);
            updateIndex = nextRow++;
        }

        // The direct export row follows updateListView's checked flag.
        if (selectedItem.checked) {
            menuLabels.add(String.format("Export to %s", selectedItem.sourceName));
            menuIcons.add(R.drawable.detail_export);
            exportToIndex = nextRow++;
        }

        if (!selectedItem.readOnly && !selectedItem.hidden) {
            menuLabels.add("Rename");
            menuIcons.add(R.drawable.detail_rename);
            renameIndex = nextRow++;
        }

        menuLabels.add("Duplicate");
        menuIcons.add(R.drawable.detail_duplicate);
        duplicateIndex = nextRow++;

        // Locked documents offer Unlock in place of Lock, and toggleLock handles both.
        if (selectedItem.hidden) {
            menuLabels.add("Unlock");
            menuIcons.add(R.drawable.detail_unlock);
            unlockIndex = nextRow++;
        }
        else {
            menuLabels.add("Lock");
            menuIcons.add(R.drawable.detail_lock);
            lockIndex = nextRow++;
        }

        if (!selectedItem.readOnly && !selectedItem.hidden && canElementEdit) {
            menuLabels.add("Element Editing");
            menuIcons.add(R.drawable.detail_element);
            elementEditingIndex = nextRow++;
        }

        if (!selectedItem.readOnly) {
            menuLabels.add("Export to...");
            menuIcons.add(R.drawable.detail_export_to);
            exportToMoreIndex = nextRow++;
        }

        if (!selectedItem.hidden) {
            menuLabels.add("Delete");
            menuIcons.add(R.drawable.detail_delete);
            deleteIndex = nextRow++;
        }

        if (AppState.getInstance().debug) {
            menuLabels.add("Dump for Debugging");
            menuIcons.add(R.drawable.detail_blank);
            dumpIndex = nextRow++;
        }

        new AlertDialog.Builder(this)
                .setTitle(selectedItem.name)
                .setAdapter(new IconListAdapter(this, menuLabels, menuIcons),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Ignores taps when there is no row or no selected document name.
                                if (which < 0 || menuLabels.size() == 0 || selectedItem.name.isEmpty())
                                    return;

                                if (which == deleteIndex)
                                    deleteDocument(selectedItem);
                                else if (which == duplicateIndex)
                                    duplicateDocument(selectedItem);
                                else if (which == elementEditingIndex)
                                    openScriptReadOnly(selectedItem);
                                else if (which == exportToIndex)
                                    exportWithConfirm(selectedItem);
                                else if (which == exportToMoreIndex)
                                    showExportToDialog(selectedItem);
                                else if (which == lockIndex || which == unlockIndex)
                                    toggleLock(selectedItem);
                                else if (which == renameIndex)
                                    showRenameDialog(selectedItem);
                                else if (which == updateIndex)
                                    updateDocument(selectedItem);
                                else if (which == printIndex)
                                    printDocument(selectedItem);
                                else if (which == dumpIndex)
                                    dumpDocument(selectedItem);

                            }
                        }
                )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }
                )
                .show();
    }

    private void openDocument(FileListItem item) {
        // An editable document whose source is newer asks before opening, so the user can update
        // it first instead.
        if (item.syncState.equals("older") && !item.hidden && !item.readOnly) {
            new AlertDialog.Builder(this)
                    .setTitle("Open Without Updating")
                    .setMessage(String.format("%s copy of '%s' is newer. Edit %s copy without updating?",
                            item.sourceName, item.name, AppState.getInstance().appFullName))
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    openScript(item);
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            })
                    .show();
        }
        else
            openScript(item);
    }


    private void openScript(FileListItem item) {
        // Backs up the data file to recovery before opening it. It then starts the editor with the
        // name, a read-only flag for read-only or locked documents, and an inline flag that needs
        // an editable document, the preference and Android 4.4 or later. Request code 100
        // refreshes the list when the editor returns.
        String scriptName = item.name;

        File dataFile = new File(AppState.getInstance().dataDir, item.name + ".data");
        FileUtils.copyToRecovery(dataFile);

        Intent intent;
        intent = new Intent(this, ScriptActivity.class);
        intent.putExtra("name", scriptName);
        if (item.readOnly || item.hidden)
            intent.putExtra("readOnly", true);
        else
            intent.putExtra("readOnly", false);

        boolean canElementEdit = true;

        if (item.readOnly || item.hidden)
            canElementEdit = false;
        else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            canElementEdit = preferences.getBoolean("inline_editing", true);
        }

        if (AppState.getInstance().androidVersion < 4.4)
            canElementEdit = false;

        intent.putExtra("inline", canElementEdit);
        startActivityForResult(intent, 100);
    }

    private void openScriptReadOnly(FileListItem item) {
        // Starts the editor the same way as openScript, but with no recovery copy and with inline
        // always false.
        String scriptName = item.name;
        Intent intent;
        intent = new Intent(this, ScriptActivity.class);
        intent.putExtra("name", scriptName);
        if (item.readOnly || item.hidden)
            intent.putExtra("readOnly", true);
        else
            intent.putExtra("readOnly", false);
        intent.putExtra("inline", false);
        startActivityForResult(intent, 100);
    }

    private void deleteDocument(FileListItem item) {
        final String docName;
        docName = item.name;

        if (docName.isEmpty())
            return;

        // A locked document cannot be deleted. The check reads the list entry found by name.
        if (indexOfDocument(docName) > 0) {
            FileListItem checkitem = AppState.getInstance().fileList.get(indexOfDocument(docName));
            if (checkitem.hidden) {
                FileUtils.showMessageDialog(this, "Document Locked", "Cannot delete a locked document.");
                return;
            }
        }

        final Context activity = this;
        new AlertDialog.Builder(this)
                .setTitle(String.format("Delete '%s'", docName))
                .setMessage("Are you sure you want to delete this document?")
                .setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            // After the files are deleted, the list entry matching selectedItem's
                            // name is removed. Removing inside the for-each is allowed because a
                            // CopyOnWriteArrayList iterates over a snapshot.
                            public void onClick(DialogInterface dialog, int which) {
                                File dataFile = new File(AppState.getInstance().dataDir, docName + ".data");
                                if (FileUtils.deleteDocument(dataFile)) {
                                    FileUtils.showSnackbar(listView, String.format("Deleted '%s'", docName));
                                    for (FileListItem item : AppState.getInstance().fileList) {
                                        if (item.name.equals(selectedItem.name)) {
                                            item.name = docName;
                                            AppState.getInstance().fileList.remove(item);
                                            updateListView();
                                            break;
                                        }
                                    }
                                } else
                                    FileUtils.showMessageDialog(activity, "Delete Failed", "Unable to delete document.");
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .show();
    }

    void duplicateDocument(FileListItem item) {
        // Finds the first free copy name. If "Draft copy.data" exists, the loop tries "Draft copy
        // 2", then "Draft copy 3", and so on.
        int duplicateNumber = 0;
        String duplicateSuffix = " copy";
        File dataFile;
        File htmlFile;
        File fadeinFile;

        duplicateNumber++;
        dataFile = new File(AppState.getInstance().dataDir, item.name + duplicateSuffix + ".data");
        while (dataFile.exists()) {
            duplicateNumber++;
            duplicateSuffix = " copy" + String.format(" %d", duplicateNumber);
            dataFile = new File(AppState.getInstance().dataDir, item.name + duplicateSuffix + ".data");
        }

        dataFile = new File(AppState.getInstance().dataDir, item.name + ".data");
        File newDataFile = new File(AppState.getInstance().dataDir, item.name + duplicateSuffix + ".data");
        // Copies the .data and .html files, and the .fadein only if present. Any failed copy
        // deletes every partial copy and reports the error.
        boolean dataSuccess = FileUtils.copyFile(dataFile, newDataFile);
        htmlFile = new File(AppState.getInstance().dataDir, item.name + ".html");
        File newHtmlFile = new File(AppState.getInstance().dataDir, item.name + duplicateSuffix + ".html");
        boolean htmlSuccess = FileUtils.copyFile(htmlFile, newHtmlFile);

        fadeinFile = new File(AppState.getInstance().dataDir, item.name + ".fadein");
        File newFadeinFile = new File(AppState.getInstance().dataDir, item.name + duplicateSuffix + ".fadein");

        boolean fadeinSuccess = false;
        if (fadeinFile.exists()) {
            fadeinSuccess = FileUtils.copyFile(fadeinFile, newFadeinFile);
        }
        else
            fadeinSuccess = true;

        if (!dataSuccess || !htmlSuccess || !fadeinSuccess) {
            if (newDataFile.exists())
                newDataFile.delete();
            if (newHtmlFile.exists())
                newHtmlFile.delete();
            if (newFadeinFile.exists())
                newFadeinFile.delete();
            FileUtils.showMessageDialog(this, "Unable to Duplicate",
                    String.format("Unable to duplicate '%s'.", item.name));
            return;
        }

        // The copy's stored sourceID is emptied. If that write fails, the method returns with the
        // copied files left on disk, and they appear on the next rescan.
        if (!setDataFileString(item.name + duplicateSuffix + ".data", "sourceID", ""))
            return;

        // The new item keeps the source name but starts with empty source fields, which
        // updateListView then fills from the copied JSON.
        FileListItem duplicateItem = new FileListItem();
        duplicateItem.name = item.name + duplicateSuffix;
        duplicateItem.sourceName = item.sourceName;
        duplicateItem.sourceLabel = "";
        duplicateItem.sourcePath = "";
        AppState.getInstance().fileList.add(duplicateItem);

        updateListView();
        FileUtils.showSnackbar(listView, String.format("Duplicated '%s'", item.name));
    }

    /**
     * Backs up the data file, builds a .fadein with ExportTask, then sends it by sourceName: a
     * device copy for "Device Storage", or an upload for the three cloud services. On success it
     * builds a record for the destination, copies metadata into the item, merges it, saves the
     * export time and resets timeAdjust. Every outcome hides the progress bar.
     */
    void exportDocument(final FileListItem item, final String exportPath, final String sourceName) {
        final Context activity = this;

        File dataFile = new File(AppState.getInstance().dataDir, item.name + ".data");
        FileUtils.copyToRecovery(dataFile);

        progressBar.setVisibility(View.VISIBLE);
        new ExportTask(this, new ExportTask.ExportListener() {
            @Override
            public void onResult(File fadeinFile) {
                if (fadeinFile == null){
                    progressBar.setVisibility(View.INVISIBLE);
                    FileUtils.showMessageDialog(activity, "Export Error", "Unable to export.");
                    return;
                }

                if (sourceName.equals("Device Storage")) {
                    new DeviceCopyTask(new DeviceCopyTask.CopyListener() {
                        @Override
                        public void onResult(File file) {
                            progressBar.setVisibility(View.INVISIBLE);

                            DeviceItemSync deviceItemSync = new DeviceItemSync();

                            FileListItem exportItem = deviceItemSync.toRecord(file);
                            deviceItemSync.copyMetadata(item, exportItem);
                            deviceItemSync.mergeRecord(item, exportItem);

                            // The export time is the moment the copy finished, so the next status
                            // pass reads the document as "Exported" or synced.
                            long exportTime = System.currentTimeMillis();
                            FileActivity.this.setDataFileTime(item.name + ".data", "exportTime", exportTime);
                            FileActivity.this.setDataFileTime(item.name + ".data", "timeAdjust", 0);

                            updateListView();

                            FileUtils.showSnackbar(listView, String.format("Exported '%s' to %s", item.name, sourceName));
                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.INVISIBLE);
                            FileUtils.showMessageDialog(activity, "Export Error", String.format("Unable to export to %s.", sourceName));
                        }
                    }).execute(fadeinFile.getPath(), exportPath);
                }
                else if (sourceName.equals("Google Drive") || sourceName.equals("Dropbox") || sourceName.equals("OneDrive")) {
                    CloudStorage cloudStorage;

                    if (sourceName.equals("Google Drive"))
                        cloudStorage = CloudRailServices.getInstance().getStorage(activityContext,"Google Drive");
                    else if (sourceName.equals("Dropbox"))
                        cloudStorage = CloudRailServices.getInstance().getStorage(activityContext,"Dropbox");
                    else
                        cloudStorage = CloudRailServices.getInstance().getStorage(activityContext,"OneDrive");

                    new CloudUploadTask(cloudStorage, new CloudUploadTask.UploadListener() {
                        @Override
                        public void onResult(CloudMetaData metaData) {

                            progressBar.setVisibility(View.INVISIBLE);

                            // The record for the uploaded file comes from the metadata the upload
                            // returned.
                            CloudRecordSync cloudRecordSync = new CloudRecordSync(cloudStorage);

                            FileListItem exportItem = cloudRecordSync.toRecord(metaData);
                            cloudRecordSync.copyMetadata(item, exportItem);
                            cloudRecordSync.mergeRecord(item, exportItem);

                            long exportTime = System.currentTimeMillis();
                            FileActivity.this.setDataFileTime(item.name + ".data", "exportTime", exportTime);
                            FileActivity.this.setDataFileTime(item.name + ".data", "timeAdjust", 0);

                            updateListView();

                            FileUtils.showSnackbar(listView, String.format("Exported '%s' to %s", item.name, sourceName));

                        }

                        @Override
                        public void onError(Exception e) {
                            progressBar.setVisibility(View.INVISIBLE);
                            FileUtils.showMessageDialog(activity, "Export Error",
                                    String.format("Unable to export to %s.", sourceName));
                        }
                    }).execute(fadeinFile.getPath(), exportPath);

                }
                else {
                    progressBar.setVisibility(View.INVISIBLE);
                    FileUtils.showMessageDialog(activity, "Export Error", "Unable to export: source mismatch..");
                }
            }

            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.INVISIBLE);
                FileUtils.showMessageDialog(activity, "Export Error", "Unable to export.");
            }
        }).execute(item);

    }

    private void exportWithConfirm(FileListItem item) {
        // Only documents with both a source name and a source path are exported. A status of
        // "newer" exports at once, and any other status confirms first when the item gives an
        // overwrite message. The destination is the stored source path.
        AppState.getInstance().currentFile = new FileListItem(false);

        final FileListItem exportItem = item;

        if (item.sourceName.isEmpty() || item.sourceLabel.isEmpty())
            return;

        if (item.syncState.equals("newer"))
            exportDocument(item, item.sourceLabel, item.sourceName);
        else {
            String message = item.getOverwriteMessage(item.sourceName);
            if (!message.isEmpty()) {
                new AlertDialog.Builder(this)
                        .setTitle("Export")
                        .setMessage(message)
                        .setPositiveButton("Export",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        exportDocument(exportItem, exportItem.sourceLabel, exportItem.sourceName);
                                    }
                                }
                        )
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
                        )
                        .show();
            }
            else {
                exportDocument(exportItem, exportItem.sourceLabel, exportItem.sourceName);
            }
        }
    }

    private void showExportToDialog(FileListItem item) {
        AppState.getInstance().currentFile = new FileListItem(false);

        final Context activity = this;

        // Options are listed in a fixed order, and each one present takes the next position.
        // Unregistered services keep -1, which never matches a tapped position.
        int googleIndex = -1;
        int dropboxIndex = -1;
        int oneDriveIndex = -1;
        int deviceIndex = -1;
        int shareIndex = -1;
        int pos = 0;

        ArrayList<String> optionsList = new ArrayList<>();

        if (CloudRailServices.getInstance().isRegistered(activityContext,"Google Drive")) {
            optionsList.add("Google Drive");
            googleIndex = pos++;
        }

        if (CloudRailServices.getInstance().isRegistered(activityContext, "Dropbox")) {
            optionsList.add("Dropbox");
            dropboxIndex = pos++;
        }

        if (CloudRailServices.getInstance().isRegistered(activityContext, "OneDrive")) {
            optionsList.add("OneDrive");
            oneDriveIndex = pos++;
        }

        optionsList.add("Device Storage");
        deviceIndex = pos++;

        optionsList.add("Share...");
        shareIndex = pos++;

        final int gIndex = googleIndex;
        final int dIndex = dropboxIndex;
        final int oIndex = oneDriveIndex;
        final int eIndex = deviceIndex;
        final int sIndex = shareIndex;

        new AlertDialog.Builder(this)
                .setTitle("Export To")
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setItems(optionsList.toArray(new String[0]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            if (which == gIndex || which == dIndex || which == oIndex) {
                                CloudStorage storage;
                                if (which == gIndex) {
                                    storage = CloudRailServices.getInstance().getStorage(activityContext, "Google Drive");
                                }
                                else if (which == dIndex) {
                                    storage = CloudRailServices.getInstance().getStorage(activityContext, "Dropbox");
                                }
                                else {
                                    storage = CloudRailServices.getInstance().getStorage(activityContext, "OneDrive");
                                }
                                // The picker opens at the service root with the document's .fadein
                                // name, in mode 3 and with a fixed filename. Request code 300
                                // brings the chosen destination back to onActivityResult, which
                                // exports selectedItem.
                                Intent intent = new Intent(activity, PrilaRenPickerActivity.class);
                                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                                intent.putExtra("nononsense.intent.SINGLE_CLICK", true);
                                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                                intent.putExtra("android.intent.extra.ALLOW_EXISTING_FILE", true);
                                intent.putExtra("nononsense.intent.MODE", 3);
                                intent.putExtra("nononsense.intent.MY_READONLY_FILENAME", true);
                                intent.putExtra("nononsense.intent.START_PATH", (new File(CloudRailServices.getInstance().getRootPath(storage), selectedItem.name+".fadein")).getPath());
                                intent.putExtra("service", CloudRailServices.serviceName(storage));
                                startActivityForResult(intent, 300);
                            }
                            else if (which == eIndex) {
                                // Same picker setup for device storage, starting at external
                                // storage, under request code 301.
                                Intent intent = new Intent(activity, DevicePickerActivity.class);
                                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                                intent.putExtra("nononsense.intent.SINGLE_CLICK", true);
                                intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
                                intent.putExtra("android.intent.extra.ALLOW_EXISTING_FILE", true);
                                intent.putExtra("nononsense.intent.MODE", 3);
                                intent.putExtra("nononsense.intent.MY_READONLY_FILENAME", true);
                                intent.putExtra("nononsense.intent.START_PATH", (new File(AppState.getInstance().externalStorage, selectedItem.name+".fadein")).getPath());
                                startActivityForResult(intent, 301);
                            }
                            else if (which == sIndex) {
                                // Share skips the pickers and exports and sends selectedItem
                                // directly.
                                shareDocument(selectedItem);
                            }
                            }
                        })
                .show();
    }

    private void toggleLock(FileListItem item) {
        // Flips the stored "locked" value and writes the JSON back, then refreshes so hidden
        // follows it. success reflects only the JSON steps, not the result of the write.
        String docName = item.name;

        Log.d("FileActivity", "onLockUnlock(): " + docName);

        if (docName.isEmpty())
            return;

        boolean success = false;
        JSONObject json = null;
        boolean locked = false;

        File dataFile = new File(AppState.getInstance().dataDir, docName + ".data");

        String contents = FileUtils.readFile(dataFile.getPath());
        if (contents.isEmpty())
            return;

        try {
            json = new JSONObject(contents);

            locked = !json.optBoolean("locked", false);

            json.put("locked", locked);
            contents = json.toString();

            FileUtils.writeFile(dataFile.getPath(), contents);

            success = true;
        } catch (JSONException e) {
            Log.e("FileActivity", "JSONException for: " + docName + ".data");
        }

        if (success) {
            updateListView();
            String prefix;
            if (locked)
                prefix = "Locked";
            else
                prefix = "Unlocked";
            FileUtils.showSnackbar(listView, String.format("%s '%s'", prefix, docName));
        }
    }

    private void showRenameDialog(FileListItem item) {
        String docName = item.name;

        if (docName.isEmpty())
            return;

        // Locked or read-only documents cannot be renamed. The check reads the list entry found by
        // name.
        if (indexOfDocument(docName) > 0) {
            FileListItem checkitem = AppState.getInstance().fileList.get(indexOfDocument(docName));
            if (checkitem.hidden) {
                FileUtils.showMessageDialog(this, "Document Locked", "Cannot rename a locked document.");
                return;
            }
            if (checkitem.readOnly) {
                FileUtils.showMessageDialog(this, "Read-Only Document", "Cannot rename a read-only document.");
                return;
            }
        }

        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Pre-fills the current name with the cursor at its end.
        input.setText(docName);
        input.setSelection(docName.length());

        final Context activity = this;

        new AlertDialog.Builder(this)
                .setTitle(String.format("Rename '%s'", docName))
                .setMessage("Enter the new name:")
                .setView(input)
                .setPositiveButton("Rename",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                boolean duplicate = false;
                                String docName = input.getText().toString().trim();

                                if (docName.isEmpty()) {
                                    FileUtils.showMessageDialog(activity, "Empty Name", "The name cannot be empty.");
                                    return;
                                }

                                // The duplicate check includes the document itself, so changing
                                // only the case of its own name ("draft" for "Draft") is refused
                                // as an existing name.
                                for (FileListItem item : AppState.getInstance().fileList) {
                                    if (docName.toLowerCase().equals(item.name.toLowerCase())) {
                                        duplicate = true;
                                        FileUtils.showMessageDialog(activity, "Name Exists", "A document with that name already exists.");
                                        break;
                                    }
                                }

                                if (!duplicate) {
                                    doRename(docName);
                                }
                            }
                        }
                )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }
                )
                .show();
        return;
    }

    private void doRename(String docName) {
        // Renames the .data and .html files, and the .fadein when present, from selectedItem's
        // name. On success it sets selectedItem.name, and since that is the list entry itself, the
        // list shows the new name after the refresh.
        Log.d("FileActivity", "doRename(): " + docName);

        if (docName.isEmpty())
            return;

        File dataFile = new File(AppState.getInstance().dataDir, selectedItem.name + ".data");
        boolean dataSuccess = dataFile.renameTo(new File(AppState.getInstance().dataDir, docName + ".data"));
        File htmlFile = new File(AppState.getInstance().dataDir, selectedItem.name + ".html");
        boolean htmlSuccess = htmlFile.renameTo(new File(AppState.getInstance().dataDir, docName + ".html"));
        File fadeinFile = new File(AppState.getInstance().dataDir, selectedItem.name + ".fadein");
        if (fadeinFile.exists())
            fadeinFile.renameTo(new File(AppState.getInstance().dataDir, docName + ".fadein"));

        if (!dataSuccess || !htmlSuccess) {
            FileUtils.showMessageDialog(this, "Rename Failed", "Unable to rename document.");
            updateListView();
        }
        else {
            FileUtils.showSnackbar(listView, String.format("Renamed '%s'", docName));
            selectedItem.name = docName;
            updateListView();
        }
    }

    private void shareDocument(FileListItem item) {
        // Exports to a .fadein, copies it into filesDir, and shares it as an octet stream through
        // the app's FileProvider authority, with the document name as the subject. A failed export
        // or copy just returns.
        FadeInExporter exporter = new FadeInExporter();
        File exportFile = exporter.export(item);
        if (exportFile == null)
            return;

        File destFile = new File(AppState.getInstance().filesDir, exportFile.getName());

        boolean success = FileUtils.copyFile(exportFile, destFile);
        if (!success)
            return;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_SUBJECT, item.name);
        Uri uri = FileProvider.getUriForFile(this, "com.galvitra.fadeinmobile.provider", destFile);
        if (uri == null) {
            Log.e("FileActivity", "onShare: No provider found for: com.galvitra.fadeinmobile.provider");
        }
        else {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Share"));
        }
    }

    private void updateDocument(FileListItem item) {
        // Downloads the source copy into the cache and imports it over this document. The source's
        // modification time, reported through onSourceTime, is saved as sourceTime along with the
        // present time as importTime.
        String remotePath = item.sourceLabel;
        final String filename = item.name+".fadein";

        Log.d("FileActivity", "onUpdate(): " + item.sourceLabel);
        progressBar.setVisibility(View.VISIBLE);

        final FileListItem finalItem = item;
        final Context activity = this;

        // Device sources use CacheImportTask, and the three cloud services use CloudDownloader
        // with their own storage.
        switch (item.sourceName) {
            case "Device Storage":

                new CacheImportTask(new CacheImportTask.ImportListener() {
                    long sourceTime = 0;

                    @Override
                    public void onSourceTime(long modTime) {
                        sourceTime = modTime;
                    }

                    @Override
                    public void onResult(File cacheFile) {
                        FadeInImporter importer = new FadeInImporter();
                        progressBar.setVisibility(View.INVISIBLE);
                        if (importer.importFile(cacheFile, finalItem)) {
                            setDataFileTime(finalItem.name + ".data", "sourceTime", sourceTime);
                            setDataFileTime(finalItem.name + ".data", "importTime", System.currentTimeMillis());
                            updateListView();
                            FileUtils.showSnackbar(listView, String.format("Updated '%s'", finalItem.name));
                        }
                        else {
                            FileUtils.showMessageDialog(activity, filename, "Unable to update: Import error");
                            Log.e("FileActivity", "Unable to update: Import error");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.INVISIBLE);
                        FileUtils.showMessageDialog(activity, filename, "Unable to update");
                        Log.e("FileActivity", "Unable to update");
                    }
                }).execute(remotePath, filename);
                break;

            case "Google Drive":
            case "Dropbox":
            case "OneDrive":
                CloudStorage cloudStorage;
                if (item.sourceName.equals("Google Drive"))
                    cloudStorage = CloudRailServices.getInstance().getStorage(activityContext, "Google Drive");
                else if (item.sourceName.equals("Dropbox"))
                    cloudStorage = CloudRailServices.getInstance().getStorage(activityContext, "Dropbox");
                else
                    cloudStorage = CloudRailServices.getInstance().getStorage(activityContext, "OneDrive");
                new CloudDownloader(cloudStorage, new CloudDownloader.DownloadListener() {
                    long sourceTime = 0;

                    @Override
                    public void onSourceTime(long modTime) {
                        sourceTime = modTime;
                    }

                    @Override
                    public void onFileReady(File cacheFile) {
                        FadeInImporter importer = new FadeInImporter();
                        progressBar.setVisibility(View.INVISIBLE);
                        if (importer.importFile(cacheFile, finalItem)) {
                            setDataFileTime(finalItem.name + ".data", "sourceTime", sourceTime);
                            setDataFileTime(finalItem.name + ".data", "importTime", System.currentTimeMillis());
                            updateListView();
                            FileUtils.showSnackbar(listView, String.format("Updated '%s'", finalItem.name));
                        }
                        else {
                            FileUtils.showMessageDialog(activity, filename, "Unable to update: Import error.");
                            Log.e("FileActivity", "Unable to update: Import error.");
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        progressBar.setVisibility(View.INVISIBLE);
                        FileUtils.showMessageDialog(activity, filename, "Unable to update: Download error.");
                        Log.e("FileActivity", "Unable to update: Download error.");
                    }
                }).execute(remotePath, filename);
                break;
        }
    }

    private void printDocument(FileListItem item) {
        // Copies the document into workDir and loads its .html into a ScriptWebView. Once the page
        // has loaded, it sets up the JS bridge, platform, white page, 12pt text and the preferred
        // font and bold scene headings, then hands the page to the print manager.
        FileUtils.copyToWorkDir(item.name);

        webView = new ScriptWebView(this);
        final Activity activity = this;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                JsBridge jsBridge = new JsBridge(webView, null);
                webView.setJavascriptInterface(jsBridge);
                String platform = "android";
                if (AppState.getInstance().isTablet)
                    platform += "/tablet";

                jsBridge.eval(String.format("initPlatform('%s')", platform));
                jsBridge.eval("$('body').css({opacity: 1.0})");

                String pageColor = "#ffffff";
                jsBridge.eval(String.format("setPageColor('%s')", pageColor));

                jsBridge.getEval(String.format("document.getElementById('body').style.fontSize = '12pt'"));

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                boolean useBold = preferences.getBoolean("bold_scene_headings", false);
                String font = preferences.getString("font", "Droid Sans Mono");

                jsBridge.getEval(String.format("setScriptFont('%s', %s)", font, useBold ? "true" : "false"));

                // create object of print manager
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

                PrintDocumentAdapter printAdapter;
                // From Lollipop on, the print adapter is named after the document.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    printAdapter = webView.createPrintDocumentAdapter(item.name);
                } else {
                    printAdapter = webView.createPrintDocumentAdapter();
                }

                printManager.print(getString(R.string.app_name) + " Document", printAdapter, (new PrintAttributes.Builder()).build());

                webView = null;
            }
        });

        webView.loadUrl("file://" + AppState.getInstance().workDir + "/" + item.name + ".html");

    }

    private void dumpDocument(FileListItem item) {
        // Copies the document's files to the root of external storage. Only debug builds show this
        // menu row.
        String destPath = Environment.getExternalStorageDirectory().getPath();

        if (FileUtils.copyDocument(item.name, AppState.getInstance().dataDir, destPath))
            FileUtils.showSnackbar(listView, "Dumped to: " + destPath);
        else
            FileUtils.showMessageDialog(this, "Unable to Dump", String.format("Unable to dump '%s' to: %s", item.name, destPath));
    }


    /*******************************************************************************
     * Content provider (from Intent):
     *******************************************************************************/

    void handleContent(final Uri uri, final String docName) {
        // Rescans the folder first. A name that is already listed and has a .data file is refused
        // if locked; otherwise overwriting must be confirmed, and Cancel closes the activity. A
        // new name is imported at once.
        Log.d("FileActivity", "handleContent: " + uri);

        rebuildFileList();
        for (FileListItem item : AppState.getInstance().fileList) {
            if (item.name.equals(docName) && new File(AppState.getInstance().dataDir, FileUtils.baseName(docName) + ".data").exists()) {
                if (item.hidden) {
                    FileUtils.showMessageDialog(this, "Document Locked", "Unable to overwrite locked document.");
                    return;
                }

                new AlertDialog.Builder(this)
                        .setTitle("Import")
                        .setMessage(String.format("'%s' already exists in %s. Overwrite it?", docName, AppState.getInstance().appFullName))
                        .setPositiveButton("Overwrite",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        importDocument(uri, docName);
                                    }
                                }
                        )
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }
                        )
                        .show();
                return;
            }
        }
        importDocument(uri, docName);
    }

    void importDocument(final Uri linkUri, final String docName) {
        // Copies the incoming stream to tempDir/<name>.fadein, guesses the source from the content
        // URI's authority prefix, and imports it. A failed copy returns without a message.
        InputStream inStream;
        try {
            inStream = getContentResolver().openInputStream(linkUri);
            final File tempFile = new File(AppState.getInstance().tempDir, docName + ".fadein");
            FileListItem item = new FileListItem();
            item.name = docName;

            // Google, Dropbox and OneDrive content URIs are recognised by prefix, and any other
            // URI counts as device storage.
            if (linkUri.toString().startsWith("content://com.google.android"))
                item.sourceName = "Google Drive";
            else if (linkUri.toString().startsWith("content://com.dropbox"))
                item.sourceName = "Dropbox";
            else if (linkUri.toString().startsWith("content://com.microsoft.skydrive"))
                item.sourceName = "OneDrive";
            else
                item.sourceName = "Device Storage";

            if (FileUtils.copyFile(inStream, tempFile)) {
                progressBar.setVisibility(View.VISIBLE);
                new FileImportTask(this, new FileImportTask.FileImportListener() {
                    @Override
                    public void onResult(boolean success) {
                        progressBar.setVisibility(View.INVISIBLE);
                        if (success) {
                            // If the name is already listed, that entry's locked flag is raised.
                            // updateListView uses that flag to force a write of the data file.
                            int iDoc = indexOfDocument(docName);
                            if (iDoc >= 0)
                                AppState.getInstance().fileList.get(iDoc).locked = true;

                            // The import time is the temp copy's modification time. timeAdjust is
                            // reset, and a full sync follows.
                            setDataFileTime(docName + ".data", "importTime", tempFile.lastModified());
                            setDataFileTime(docName + ".data", "timeAdjust", 0);
                            FileUtils.showSnackbar(listView, String.format("Imported '%s'", docName));
                            updateAll();
                        }
                        else {
                            FileUtils.showMessageDialog(activityContext, "Import Error", "Unable to import.");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.INVISIBLE);
                        FileUtils.showMessageDialog(activityContext, "Import Error", "Import incomplete due to error.");
                    }
                }).execute(tempFile.getPath(), item);
            }

        } catch (FileNotFoundException e) {
            // A URI that cannot be opened is only logged.
            Log.e("FileActivity", "doHandleContent: FileNotFoundException for: " + linkUri);
        }
    }


    /*******************************************************************************
     * FileListAdapter internal class:
     *******************************************************************************/

    private class FileListAdapter extends ArrayAdapter<FileListItem> {
        Context context;
        int layoutResId;
        List<FileListItem> items;

        FileListAdapter(Context context, int layoutResId, List<FileListItem> data) {
            super(context, layoutResId, data);
            this.context = context;
            this.layoutResId = layoutResId;
            this.items = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View row;
            if (convertView == null) {
                row = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
            }
            else
                row = convertView;

            final FileListItem item = items.get(position);
            item.index = position;

            TextView tvName = (TextView) row.findViewById(R.id.name);
            tvName.setText(item.name);

            TextView tvTimestamp = (TextView) row.findViewById(R.id.timestamp);
            String timestamp = item.timestamp;
            // Locked wins over read-only. Either one adds a suffix to the timestamp and sets it in
            // italics.
            if (item.hidden) {
                timestamp += " (locked)";
                tvTimestamp.setTypeface(null, Typeface.ITALIC);
            }
            else if (item.readOnly) {
                timestamp += " (read-only)";
                tvTimestamp.setTypeface(null, Typeface.ITALIC);
            }
            else
                tvTimestamp.setTypeface(null, Typeface.NORMAL);

            tvTimestamp.setText(timestamp);

            TextView tvComment = (TextView) row.findViewById(R.id.comment);
            tvComment.setText(item.syncStatus);
            // The comment color is set only for a positive resource id. updateListView always
            // gives one.
            if (item.colorRes > 0) {
                tvComment.setTextColor(ContextCompat.getColor(context, item.colorRes));
            }

            ImageView imgIcon = (ImageView) row.findViewById(R.id.icon);
            // Each known source shows its icon, and an unknown or empty source hides it.
            if (!item.sourceName.isEmpty()) {
                switch(item.sourceName) {
                    case "Google Drive":
                        imgIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.googledrive));
                        imgIcon.setVisibility(View.VISIBLE);
                        break;
                    case "Dropbox":
                        imgIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dropbox));
                        imgIcon.setVisibility(View.VISIBLE);
                        break;
                    case "OneDrive":
                        imgIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.onedrive));
                        imgIcon.setVisibility(View.VISIBLE);
                        break;
                    case "Device Storage":
                        imgIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.device));
                        imgIcon.setVisibility(View.VISIBLE);
                        break;
                    default:
                        imgIcon.setVisibility(View.GONE);
                        break;
                }
            }
            else
                imgIcon.setVisibility(View.GONE);

            ImageView imgState = (ImageView) row.findViewById(R.id.detail);
            // The detail icon is hidden when the item is not pending. updateListView sets pending
            // for each item whose JSON it read.
            if (!item.pending)
                imgState.setVisibility(View.INVISIBLE);

            imgState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDocumentMenu(item.index);
                }
            });

            return row;
        }
    };

}
