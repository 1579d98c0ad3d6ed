/*
 * Drives FileActivity, the document list, under Robolectric: installing the sample, creating,
 * renaming, locking, deleting, importing, exporting, sharing, and opening the settings, help and
 * about screens. Tests change a document's state by rewriting keys in its .data JSON with put,
 * then pull to refresh, which recomputes each row's sync status from the source, import, export
 * and edit times. Dialogs are driven through the most recently shown AlertDialog, so every helper
 * acts right after the action that opened its dialog. A temporary folder serves as device storage
 * for export targets and import sources. Asynchronous work runs inline and is delivered by idling
 * the main looper.
 */
package com.galvitra.fadeinmobile;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    static final String SAMPLE = "Screenplay Sample";

    /**
     * Export targets and source files live here, and the rule creates and deletes the folder
     * around each test.
     */
    @Rule
    public TemporaryFolder device = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run their background part at once; results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // FileProvider keeps the first root it resolved in a static map, but each test has its own
        // data dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FileActivity start() {
        FileActivity a = Robolectric.buildActivity(FileActivity.class).setup().get();
        idle();
        return a;
    }

    static File file(String name) {
        return new File(AppState.getInstance().dataDir, name);
    }

    /**
     * Takes alternating key and value arguments and writes them back over the document's .data
     * JSON; an odd count fails with an index error on the missing value.
     */
    static void put(String doc, Object... keyValues) throws Exception {
        JSONObject json = FileUtils.readJson(file(doc + ".data").getPath());
        for (int i = 0; i < keyValues.length; i += 2)
            json.put((String) keyValues[i], keyValues[i + 1]);
        FileUtils.writeJson(file(doc + ".data").getPath(), json);
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        // Read from AppState's file list, whose order is taken to match the adapter's row
        // positions; row and menu rely on that.
        for (FileListItem item : AppState.getInstance().fileList)
            names.add(item.name);
        return names;
    }

    static View row(FileActivity a, String doc) {
        ListView list = a.findViewById(R.id.listView);
        assertTrue(doc + " listed", names().contains(doc));
        return list.getAdapter().getView(names().indexOf(doc), null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String status(FileActivity a, String doc) {
        return text(row(a, doc), R.id.comment);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static List<String> menu(FileActivity a, String doc) {
        ListView list = a.findViewById(R.id.listView);
        // The long-click listener is called directly with a null view, which is enough for it to
        // open the document's menu dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, names().indexOf(doc), 0);
        return items();
    }

    static List<String> items() {
        ListAdapter adapter = dialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            labels.add(adapter.getItem(i).toString());
        return labels;
    }

    static void choose(String label) {
        // Checking the label first means a missing menu item fails with its name rather than with
        // index -1.
        assertTrue(label + " offered", items().contains(label));
        shadowOf(dialog()).clickOnItem(items().indexOf(label));
        idle();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void enter(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        answer(BUTTON_POSITIVE);
    }

    static void delete(FileActivity a, String doc) {
        menu(a, doc);
        choose("Delete");
        answer(BUTTON_POSITIVE);
    }

    static Intent drawer(FileActivity a, int itemId) {
        NavigationView nav = a.findViewById(R.id.navigation_view);
        // Fires the drawer item as a selection would; any activity it starts is then returned for
        // inspection.
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static void pull(FileActivity a) throws Exception {
        // SwipeRefreshLayout has no public getter for its listener, so the private field is read
        // and the refresh is triggered without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(a.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        idle();
    }

    File exportToDevice(FileActivity a) {
        return exportToDevice(a, SAMPLE + ".fadein");
    }

    /**
     * Export to Device Storage asks DevicePickerActivity for a location; the test answers with a
     * file URI in the temporary folder, and the export then writes to it.
     */
    File exportToDevice(FileActivity a, String fileName) {
        menu(a, SAMPLE);
        choose("Export to...");
        choose("Device Storage");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(DevicePickerActivity.class.getName(), pick.getComponent().getClassName());
        File target = new File(device.getRoot(), fileName);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        idle();
        return target;
    }

    Uri share(FileActivity a) {
        menu(a, SAMPLE);
        choose("Export to...");
        choose("Share...");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent, and the shared file is its EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void firstStartInstallsSampleAndSupportFiles() {
        FileActivity a = start();
        assertTrue(file(SAMPLE + ".html").exists());
        for (String support : new String[]{"script.js", "script.css", "jquery.js", "images/note_icon.png", "fonts/DroidSansMono.ttf"})
            assertTrue(support, new File(AppState.getInstance().workDir, support).exists());
        assertEquals(1, names().size());
        View row = row(a, SAMPLE);
        assertEquals(SAMPLE, text(row, R.id.name));
        assertFalse(text(row, R.id.timestamp).isEmpty());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.no_documents).getVisibility());
    }

    @Test
    public void pullToRefreshShowsStatusesAndNoDocuments() throws Exception {
        FileActivity a = start();
        long now = System.currentTimeMillis();
        // Statuses come from comparing times. Updated has a source changed 60 s ago but imported
        // 120 s ago, so the source is newer. Same has equal times and is synced. Newer has equal
        // source and import times but was edited 60 s ago, so the local copy is newer. Edited has
        // no source at all and shows only as modified.
        String[] docs = {"Updated", "Same", "Newer", "Edited"};
        long[] sourceTimes = {now - 60000, now - 60000, now - 120000, 0};
        long[] importTimes = {now - 120000, now - 60000, now - 120000, 0};
        for (int i = 0; i < docs.length; i++) {
            FileUtils.copyDocument(SAMPLE, AppState.getInstance().dataDir, AppState.getInstance().dataDir, docs[i]);
            if (sourceTimes[i] == 0)
                continue;
            File source = device.newFile(docs[i] + ".fadein");
            source.setLastModified(sourceTimes[i]);
            put(docs[i], "source", "Device Storage", "sourcePath", source.getPath(), "importTime", importTimes[i]);
        }
        put("Newer", "editTime", now - 60000);
        put("Edited", "editTime", now - 60000);
        pull(a);
        assertEquals("Device Storage copy has been updated", status(a, "Updated"));
        assertEquals("Synced", status(a, "Same"));
        assertEquals(AppState.getInstance().appFullName + " copy is newer", status(a, "Newer"));
        assertEquals("Modified", status(a, "Edited"));

        // With every document file removed, a refresh empties the list and shows the no-documents
        // view.
        for (File f : new File(AppState.getInstance().dataDir).listFiles())
            f.delete();
        pull(a);
        assertEquals(0, names().size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_documents).getVisibility());
    }

    @Test
    public void newDocumentFromRoundButton() throws Exception {
        FileActivity a = start();
        View fab = a.findViewById(R.id.floatingActionButton);
        fab.performClick();
        enter("Pilot");
        assertTrue(file("Pilot.data").exists());
        assertTrue(file("Pilot.html").exists());
        assertTrue(names().contains("Pilot"));
        // Created a minute ago: after a lock rewrites its .data, the row still shows that time.
        long created = FileUtils.readJson(file("Pilot.data").getPath()).getLong("createTime") - 60000;
        put("Pilot", "createTime", created);
        menu(a, "Pilot");
        choose("Lock");
        String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(created));
        assertEquals(date + " (locked)", text(row(a, "Pilot"), R.id.timestamp));

        fab.performClick();
        enter("  ");
        assertEquals("Empty Name", title());
        fab.performClick();
        // Name clashes are found regardless of case, so "pilot" collides with "Pilot".
        enter("pilot");
        assertEquals("Document Exists", title());
    }

    @Test
    public void openDocumentInEditorAndLockedReadOnly() throws Exception {
        FileActivity a = start();
        ListView list = a.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(ScriptActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(SAMPLE, editor.getStringExtra("name"));
        assertFalse(editor.getBooleanExtra("readOnly", true));
        // An unlocked document opens editable, with inline set from the default setting.
        assertTrue(editor.getBooleanExtra("inline", false));

        put(SAMPLE, "locked", true);
        pull(a);
        list.performItemClick(null, 0, 0);
        editor = shadowOf(a).getNextStartedActivity();
        // A locked document opens read-only with inline editing turned off.
        assertTrue(editor.getBooleanExtra("readOnly", false));
        assertFalse(editor.getBooleanExtra("inline", true));
    }

    @Test
    public void openAsksWhenSourceCopyIsNewer() throws Exception {
        FileActivity a = start();
        File source = device.newFile(SAMPLE + ".fadein");
        // The import time is set a minute before the source's modification time, so the source
        // counts as changed since import.
        put(SAMPLE, "source", "Device Storage", "sourcePath", source.getPath(),
                "importTime", source.lastModified() - 60000);
        pull(a);
        ((ListView) a.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals("Open Without Updating", title());
        // Nothing starts until the question is answered; the positive button opens the document
        // without updating it.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        answer(BUTTON_POSITIVE);
        assertEquals(SAMPLE, shadowOf(a).getNextStartedActivity().getStringExtra("name"));
    }

    @Test
    public void renameAndDuplicate() {
        FileActivity a = start();
        menu(a, SAMPLE);
        choose("Rename");
        enter("Draft");
        // Rename moves both the .data and the .html file.
        assertTrue(file("Draft.data").exists());
        assertTrue(file("Draft.html").exists());
        assertFalse(file(SAMPLE + ".data").exists());

        menu(a, "Draft");
        choose("Duplicate");
        menu(a, "Draft");
        choose("Duplicate");
        // Duplicating twice gives "Draft copy", then "Draft copy 2".
        assertTrue(file("Draft copy.data").exists());
        assertTrue(file("Draft copy 2.html").exists());
        assertEquals(3, names().size());

        menu(a, "Draft");
        choose("Rename");
        enter("");
        assertEquals("Empty Name", title());
        menu(a, "Draft");
        choose("Rename");
        // As for new documents, renaming checks for clashes regardless of case.
        enter("draft COPY");
        assertEquals("Name Exists", title());
        assertTrue(file("Draft.data").exists());
    }

    @Test
    public void lockRefusesRenameAndDeleteThenDeleteMakesBackup() throws Exception {
        FileActivity a = start();
        menu(a, SAMPLE);
        choose("Lock");
        assertTrue(FileUtils.readJson(file(SAMPLE + ".data").getPath()).getBoolean("locked"));
        assertTrue(text(row(a, SAMPLE), R.id.timestamp).endsWith("(locked)"));
        List<String> lockedMenu = menu(a, SAMPLE);
        // A locked document's menu offers neither Rename nor Delete, only Unlock.
        assertFalse(lockedMenu.contains("Rename"));
        assertFalse(lockedMenu.contains("Delete"));
        choose("Unlock");
        assertFalse(FileUtils.readJson(file(SAMPLE + ".data").getPath()).getBoolean("locked"));

        delete(a, SAMPLE);
        assertFalse(file(SAMPLE + ".data").exists());
        assertFalse(names().contains(SAMPLE));
        boolean backedUp = false;
        // Delete first copies the page to the recovery dir as name-timestamp.html, with a 14-digit
        // timestamp.
        for (String name : new File(AppState.getInstance().recoveryDir).list())
            backedUp |= name.matches(SAMPLE + "-[0-9]{14}\\.html");
        assertTrue(backedUp);
    }

    @Test
    public void exportToDeviceStorage() throws Exception {
        FileActivity a = start();
        File target = exportToDevice(a);
        // The exported .fadein file is a zip archive containing document.xml.
        assertNotNull(new ZipFile(target).getEntry("document.xml"));
        JSONObject json = FileUtils.readJson(file(SAMPLE + ".data").getPath());
        assertEquals(target.getPath(), json.getString("sourcePath"));
        // The export time is stored no earlier than the written file's time, so the next status
        // check reads as synced.
        assertTrue(json.getLong("exportTime") >= target.lastModified());
        assertEquals("Synced", status(a, SAMPLE));
    }

    @Test
    public void exportUnderAnotherNameResetsTheTimeAdjust() throws Exception {
        FileActivity a = start();
        put(SAMPLE, "timeAdjust", 5000);
        assertTrue(exportToDevice(a, "Draft.fadein").exists());
        // Exporting under a different file name resets the stored timeAdjust to 0.
        assertEquals(0, FileUtils.readJson(file(SAMPLE + ".data").getPath()).getLong("timeAdjust"));
    }

    @Test
    public void exportBackToSourceWhenLocalCopyIsNewer() throws Exception {
        FileActivity a = start();
        File target = exportToDevice(a);
        long now = System.currentTimeMillis();
        // The target and export time are 120 s old and the edit is 60 s old, so the local copy
        // counts as newer and the menu offers a direct export back to the source.
        target.setLastModified(now - 120000);
        put(SAMPLE, "exportTime", now - 120000, "timeAdjust", 0, "editTime", now - 60000);
        pull(a);
        assertEquals(AppState.getInstance().appFullName + " copy is newer", status(a, SAMPLE));
        menu(a, SAMPLE);
        choose("Export to Device Storage");
        // The direct export rewrites the source file now, which restores the synced status.
        assertTrue(target.lastModified() > now - 60000);
        assertEquals("Synced", status(a, SAMPLE));
    }

    @Test
    public void updateFromDeviceSourceAfterItChanged() throws Exception {
        FileActivity a = start();
        File target = exportToDevice(a);
        long now = System.currentTimeMillis();
        // Import and export are 120 s old and the source changed 60 s ago, so the source counts as
        // updated.
        put(SAMPLE, "importTime", now - 120000, "exportTime", now - 120000);
        target.setLastModified(now - 60000);
        pull(a);
        assertEquals("Device Storage copy has been updated", status(a, SAMPLE));
        menu(a, SAMPLE);
        choose("Update from Device Storage");
        // Updating records the source file's modification time as sourceTime.
        assertEquals(target.lastModified(), FileUtils.readJson(file(SAMPLE + ".data").getPath()).getLong("sourceTime"));
        assertEquals("Synced", status(a, SAMPLE));
    }

    @Test
    public void shareSendsProviderUri() throws Exception {
        FileActivity a = start();
        Uri uri = share(a);
        // Shared files are exposed through the app's FileProvider authority, not as file URIs.
        assertEquals("com.galvitra.fadeinmobile.provider", uri.getAuthority());
        // Read through the provider as a receiving app would (left open: closing a provider stream
        // in Robolectric needs --add-opens java.base/java.io).
        ZipInputStream zip = new ZipInputStream(a.getContentResolver().openInputStream(uri));
        assertEquals("document.xml", zip.getNextEntry().getName());
    }

    @Test
    public void fadeinFromAnotherAppIsImportedAndExistingAsks() throws Exception {
        FileActivity a = start();
        Uri sample = share(a);
        // Sharing left SAMPLE.fadein in the files dir; a copy under a new name gives a document
        // not yet in the list.
        File copy = new File(AppState.getInstance().filesDir, "Handed Over.fadein");
        FileUtils.copyFile(new File(AppState.getInstance().filesDir, SAMPLE + ".fadein"), copy);
        Uri handedOver = FileProvider.getUriForFile(a, "com.galvitra.fadeinmobile.provider", copy);

        // An ACTION_VIEW intent carrying a .fadein URI imports the document when the list starts.
        FileActivity b = Robolectric.buildActivity(FileActivity.class, new Intent(Intent.ACTION_VIEW, handedOver)).setup().get();
        idle();
        assertTrue(file("Handed Over.html").exists());
        assertEquals("Imported", status(b, "Handed Over"));

        FileActivity c = Robolectric.buildActivity(FileActivity.class, new Intent(Intent.ACTION_VIEW, sample)).setup().get();
        idle();
        // A document with the same name already exists, so the import asks first; the positive
        // button replaces it.
        assertEquals("Import", title());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("already exists"));
        answer(BUTTON_POSITIVE);
        assertEquals("Imported", status(c, SAMPLE));
    }

    @Test
    public void settingsShowPreferencesAndStoreChanges() {
        FileActivity a = start();
        Intent intent = drawer(a, R.id.action_settings);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) prefs.getSupportFragmentManager().findFragmentById(R.id.placeholder);
        for (String key : new String[]{"pagecolor", "nightmode", "bold_scene_headings", "font", "view_fontsize",
                "edit_fontsize", "smartquotes", "show_pagenumber", "landscape_full", "inline_editing", "startup_sync"})
            assertNotNull(key, fragment.findPreference(key));
        ((CheckBoxPreference) fragment.findPreference("smartquotes")).setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("smartquotes", false));
    }

    @Test
    public void helpShowsHelpPage() {
        FileActivity a = start();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, drawer(a, R.id.action_help)).setup().get();
        assertEquals("file:///android_asset/help.html", ((WebView) help.findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void aboutShowsVersionAndOpensWebsite() {
        FileActivity a = start();
        drawer(a, R.id.action_about);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Version 3.0.606"));
        // The neutral button of the about dialog starts a view intent for the website.
        answer(BUTTON_NEUTRAL);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://" + a.getString(R.string.about_website), web.getDataString());
    }
}
