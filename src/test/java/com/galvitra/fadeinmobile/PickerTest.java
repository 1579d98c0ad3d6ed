package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private static final String SCRIPT = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
            + "<document type=\"Open Screenplay Format document\" version=\"30\">\n"
            + "<styles><style name=\"Unformatted Text\"/><style name=\"Scene Heading\"/><style name=\"Action\"/>"
            + "<style name=\"Character\"/><style name=\"Parenthetical\"/><style name=\"Dialogue\"/>"
            + "<style name=\"Transition\"/><style name=\"Shot\"/></styles>\n<paragraphs>\n"
            + "<para><style basestylename=\"Action\"/><text>He waits.</text></para>\n"
            + "</paragraphs>\n</document>\n";

    private static final String SAMPLE = "Screenplay Sample";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File device;
    private final String externalStorage = AppState.getInstance().externalStorage;

    @Before
    public void setUp() throws Exception {
        device = folder.newFolder("device");
    }

    @After
    public void tearDown() {
        // AppState outlives the test; its device root must not point at a deleted folder.
        AppState.getInstance().externalStorage = externalStorage;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private File fadein(File dir, String name) throws Exception {
        File file = new File(dir, name);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("document.xml"));
        zip.write(SCRIPT.getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return file;
    }

    private static Intent pickerIntent(int mode, String startPath) {
        Intent intent = new Intent();
        intent.putExtra("nononsense.intent.SINGLE_CLICK", true);
        intent.putExtra("nononsense.intent.MODE", mode);
        intent.putExtra("nononsense.intent.START_PATH", startPath);
        return intent;
    }

    /** The picker started and its first listing shown. */
    private DevicePickerActivity picker(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), DevicePickerActivity.class);
        final DevicePickerActivity activity = Robolectric.buildActivity(DevicePickerActivity.class, intent).setup().get();
        waitUntil(() -> rows(activity).size() > 1 || !dir(activity).isEmpty());
        return activity;
    }

    private static String dir(Activity picker) {
        return ((TextView) picker.findViewById(R.id.nnf_current_dir)).getText().toString();
    }

    private static List<String> rows(Activity picker) {
        RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        return names;
    }

    /** Taps a row and lets the delayed reload of a folder start. */
    private static void tap(Activity picker, String name) throws Exception {
        RecyclerView list = (RecyclerView) picker.findViewById(android.R.id.list);
        int index = rows(picker).indexOf(name);
        assertTrue(name + " in " + rows(picker), index >= 0);
        list.getChildAt(index).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private static void goesTo(Activity picker, File dir) throws Exception {
        waitUntil(() -> dir(picker).equals(dir.getPath()));
        waitUntil(() -> rows(picker).size() == dir.list().length + 1);
    }

    private static AlertDialog latestAlert() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static FileListItem listed(String name) {
        for (FileListItem item : AppState.getInstance().fileList)
            if (item.name.equals(name))
                return item;
        return null;
    }

    @Test
    public void importFromDeviceStorageListsTheDocument() throws Exception {
        AppState.getInstance().externalStorage = device.getPath();
        fadein(device, "Heist.fadein");
        FileActivity files = Robolectric.buildActivity(FileActivity.class).setup().get();
        ((NavigationView) files.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.action_device, 0);
        ShadowActivity.IntentForResult started = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);

        DevicePickerActivity picker = picker(started.intent);
        goesTo(picker, device);
        tap(picker, "Heist.fadein");
        AlertDialog ask = latestAlert();
        assertEquals("Import 'Heist.fadein' from Device Storage to Fade In?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(files).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitUntil(() -> listed("Heist") != null);
        assertEquals("Device Storage", listed("Heist").sourceName);
        assertEquals(new File(device, "Heist.fadein").getPath(), listed("Heist").sourceLabel);
    }

    @Test
    public void deviceImportRefusesOtherTypesAndLockedDocumentsAndAsksBeforeOverwriting() throws Exception {
        new File(device, "notes.txt").createNewFile();
        fadein(device, "Locked.fadein");
        fadein(device, "Draft.fadein");
        FileUtils.writeFile(new File(AppState.getInstance().dataDir, "Locked.data").getPath(), "{\"locked\": true}");
        FileUtils.writeFile(new File(AppState.getInstance().dataDir, "Draft.data").getPath(), "{}");
        DevicePickerActivity picker = picker(pickerIntent(0, device.getPath()));
        goesTo(picker, device);

        tap(picker, "notes.txt");
        assertEquals("Unsupported File Type", shadowOf(latestAlert()).getTitle().toString());
        tap(picker, "Locked.fadein");
        assertEquals("Cannot overwrite 'Locked.fadein' when locked.", shadowOf(latestAlert()).getMessage().toString());
        tap(picker, "Draft.fadein");
        assertEquals("'Draft.fadein' already exists in Fade In. Overwrite it?", shadowOf(latestAlert()).getMessage().toString());
        assertFalse(picker.isFinishing());
    }

    private static void choose(String label) {
        ListAdapter adapter = latestAlert().getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(label)) {
                shadowOf(latestAlert()).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    @Test
    public void exportToDeviceStorageThroughThePicker() throws Exception {
        AppState.getInstance().externalStorage = device.getPath();
        File scripts = new File(device, "Scripts");
        assertTrue(scripts.mkdir());
        fadein(device, "Old.fadein");
        FileActivity files = Robolectric.buildActivity(FileActivity.class).setup().get();
        waitUntil(() -> listed(SAMPLE) != null);
        files.showDocumentMenu(AppState.getInstance().fileList.indexOf(listed(SAMPLE)));
        choose("Export to...");
        choose("Device Storage");
        ShadowActivity.IntentForResult started = shadowOf(files).getNextStartedActivityForResult();
        assertEquals(301, started.requestCode);

        DevicePickerActivity picker = picker(started.intent);
        goesTo(picker, device);
        EditText name = (EditText) picker.findViewById(R.id.nnf_text_filename);
        assertEquals(SAMPLE + ".fadein", name.getText().toString());
        assertFalse(name.isEnabled());
        // in save mode a tap on a file leaves the name alone; a tap on a folder goes into it
        tap(picker, "Old.fadein");
        assertEquals(SAMPLE + ".fadein", name.getText().toString());
        tap(picker, "Scripts");
        goesTo(picker, scripts);
        picker.findViewById(R.id.nnf_button_ok).performClick();
        assertTrue(picker.isFinishing());

        shadowOf(files).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitUntil(() -> new File(scripts, SAMPLE + ".fadein").exists());
    }

    @Test
    public void newFolderIsMadeAndEnteredAndAnInvalidNameIsRefused() throws Exception {
        Intent intent = pickerIntent(0, device.getPath());
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        DevicePickerActivity picker = picker(intent);
        goesTo(picker, device);

        picker.findViewById(R.id.nnf_button_create_dir).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(android.R.id.edit);
        input.setText("a/b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Invalid name", input.getError().toString());
        assertEquals(0, device.list().length);

        input.setText("Drafts");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        goesTo(picker, new File(device, "Drafts"));
    }

    @Test
    public void foldersComeFirstAndUpStopsAtTheRoot() throws Exception {
        fadein(device, "b.fadein");
        fadein(device, "A.fadein");
        new File(device, "zeta").mkdir();
        File beta = new File(device, "Beta");
        beta.mkdir();
        DevicePickerActivity picker = picker(pickerIntent(0, device.getPath()));
        goesTo(picker, device);
        assertEquals("[.., Beta, zeta, A.fadein, b.fadein]", rows(picker).toString());

        tap(picker, "Beta");
        goesTo(picker, beta);
        tap(picker, "..");
        goesTo(picker, device);
        // at the root the header does nothing and Back leaves
        tap(picker, "..");
        assertEquals(device.getPath(), dir(picker));
        tap(picker, "Beta");
        goesTo(picker, beta);
        picker.onBackPressed();
        goesTo(picker, device);
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void cloudPickerGoesUpOneFolderAndNeverAboveItsRoot() throws Exception {
        System.setProperty("cloudrail.root", folder.getRoot().getPath());
        File sub = new File(folder.getRoot(), "Dropbox/Sub");
        assertTrue(new File(sub, "Deeper").mkdirs());
        AppState.getInstance().fileList = new CopyOnWriteArrayList<>();
        Intent intent = pickerIntent(0, "/");
        intent.putExtra("service", "Dropbox");
        intent.setClass(RuntimeEnvironment.getApplication(), PrilaRenPickerActivity.class);
        PrilaRenPickerActivity picker = Robolectric.buildActivity(PrilaRenPickerActivity.class, intent).setup().get();
        waitUntil(() -> rows(picker).contains("Sub"));
        tap(picker, "Sub");
        waitUntil(() -> rows(picker).contains("Deeper"));
        tap(picker, "Deeper");
        waitUntil(() -> dir(picker).equals("/Sub/Deeper"));
        picker.onBackPressed();
        waitUntil(() -> dir(picker).equals("/Sub") && rows(picker).contains("Deeper"));
        tap(picker, "..");
        waitUntil(() -> dir(picker).equals("/") && rows(picker).contains("Sub"));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsTheFolder() throws Exception {
        DevicePickerActivity picker = picker(pickerIntent(0, device.getPath()));
        goesTo(picker, device);
        fadein(device, "New.fadein");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) picker.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        goesTo(picker, device);
        assertEquals("[.., New.fadein]", rows(picker).toString());
    }
}
