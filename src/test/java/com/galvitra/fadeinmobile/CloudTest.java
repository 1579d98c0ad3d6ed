package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.servicecode.Sandbox;
import com.cloudrail.si.servicecode.VarAddress;
import com.cloudrail.si.servicecode.commands.debug.Out;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static final String SAMPLE = FileListTest.SAMPLE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File cloudFolder;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Each test gets empty service folders and a CloudRailServices with no storages yet.
        cloudFolder = folder.newFolder("cloud");
        System.setProperty("cloudrail.root", cloudFolder.getPath());
        Field instance = CloudRailServices.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        AppState.getInstance().fileList = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    private File service(String name) {
        File dir = new File(cloudFolder, name.replace(" ", ""));
        dir.mkdirs();
        return dir;
    }

    /** What CloudPickerFragment saves after a service's first listing. */
    private void register(String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prilaren:" + name, "signed in").apply();
    }

    private static FileListItem item(String name) {
        for (FileListItem item : AppState.getInstance().fileList)
            if (item.name.equals(name))
                return item;
        return null;
    }

    private static String message() {
        return shadowOf(FileListTest.dialog()).getMessage().toString();
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The picker FileActivity started, once its first listing is shown. */
    private static PrilaRenPickerActivity picker(Intent intent) throws Exception {
        PrilaRenPickerActivity picker = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(PrilaRenPickerActivity.class), intent).setup().get();
        waitUntil(() -> ((TextView) picker.findViewById(R.id.nnf_current_dir)).length() > 0);
        return picker;
    }

    /** Taps a row once the listing shows it: a folder is loaded after the fade, on a background thread. */
    private static void tap(Activity picker, String name) throws Exception {
        RecyclerView list = picker.findViewById(android.R.id.list);
        for (int tries = 0; tries < 400; tries++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals(name)) {
                    list.getChildAt(i).performClick();
                    FileListTest.idle();
                    return;
                }
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        fail(name + " not listed");
    }

    /** Export to... the service, OK in the picker, and the picked path handed back. */
    private static void exportTo(FileActivity files, String service) throws Exception {
        FileListTest.menu(files, SAMPLE);
        FileListTest.choose("Export to...");
        FileListTest.choose(service);
        Intent pick = shadowOf(files).getNextStartedActivity();
        PrilaRenPickerActivity picker = picker(pick);
        picker.findViewById(R.id.nnf_button_ok).performClick();
        waitUntil(picker::isFinishing);
        shadowOf(files).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        FileListTest.idle();
    }

    /** A copy of the sample imported from the service 120 s ago, its file there dated sourceTime. */
    private void fromService(String doc, String service, long now, long sourceTime) throws Exception {
        String dataDir = AppState.getInstance().dataDir;
        FileUtils.copyDocument(SAMPLE, dataDir, dataDir, doc);
        File source = new File(service(service), doc + ".fadein");
        FileUtils.copyFile(new FadeInExporter().export(item(SAMPLE)), source);
        source.setLastModified(sourceTime);
        FileListTest.put(doc, "source", service, "sourcePath", "/" + doc + ".fadein", "importTime", now - 120000);
    }

    /** Pull to refresh; the list shows the statuses once the services' sync threads merged their times. */
    private static void refresh(FileActivity files, BooleanSupplier merged) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(files.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        for (int i = 0; i < 400 && !merged.getAsBoolean(); i++)
            Thread.sleep(5);
        FileListTest.idle();
    }

    private void putCloudFile(String service, String name, long modified) throws Exception {
        File file = new File(service(service), name);
        file.createNewFile();
        file.setLastModified(modified);
    }

    private FileListItem listed(String name, String sourceName, String sourceLabel) {
        FileListItem item = new FileListItem();
        item.name = name;
        item.sourceName = sourceName;
        item.sourceLabel = sourceLabel;
        AppState.getInstance().fileList.add(item);
        return item;
    }

    @Test
    public void debugOutPrintsArgumentsWithVariableValues() {
        Sandbox sandbox = new Sandbox();
        VarAddress user = new VarAddress("user");
        sandbox.setVariable(user, "Ann");
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            new Out().execute(sandbox, new Object[]{"user=", user, ", id ", 7});
        } finally {
            System.setOut(console);
        }
        assertEquals("user=Ann, id 7", printed.toString().trim());
    }

    @Test
    public void cloudReconcileOneComparesSourceWithLocalTimes() throws Exception {
        CloudStorage dropbox = CloudRailServices.getInstance().getStorage(context, "Dropbox");
        putCloudFile("Dropbox", "Doc.fadein", 100000000L);
        listed("Doc", "Dropbox", "/Doc.fadein");
        CloudRecordSync sync = new CloudRecordSync(dropbox);
        // importTime, editTime in Doc.data against the cloud file's time
        long[][] times = {{100000500L, 0}, {90000000L, 0}, {90000000L, 120000000L}};
        String[] expected = {"Synced", "Dropbox copy is newer", "Dropbox copy is older"};
        for (int i = 0; i < times.length; i++) {
            FileUtils.writeFile(new File(AppState.getInstance().dataDir, "Doc.data").getPath(),
                    String.format("{\"importTime\": %d, \"editTime\": %d}", times[i][0], times[i][1]));
            FileListItem record = sync.toRecord(dropbox.getMetadata("/Doc.fadein"));
            sync.reconcileOne(record);
            assertEquals(expected[i], record.syncStatus);
        }
    }

    @Test
    public void reconcileAllChecksOnlyAbsoluteLabelsOfItsOwnSource() throws Exception {
        File device = folder.newFile("Doc.fadein");
        device.setLastModified(200000000L);
        FileListItem fromDevice = listed("Doc", "Device Storage", device.getPath());
        FileListItem relative = listed("Doc", "Device Storage", "Doc.fadein");
        FileListItem fromCloud = listed("Doc", "OneDrive", device.getPath());
        assertTrue(new DeviceItemSync().reconcileAll());
        assertEquals(200000000L, fromDevice.modifiedTime);
        assertEquals(0L, relative.modifiedTime);
        assertEquals(0L, fromCloud.modifiedTime);

        // A file missing from the service is skipped; the others are still merged.
        putCloudFile("OneDrive", "Doc.fadein", 300000000L);
        FileListItem gone = listed("Gone", "OneDrive", "/Gone.fadein");
        FileListItem doc = listed("Doc", "OneDrive", "/Doc.fadein");
        assertTrue(new CloudRecordSync(CloudRailServices.getInstance().getStorage(context, "OneDrive")).reconcileAll());
        assertEquals(0L, gone.modifiedTime);
        assertEquals(300000000L, doc.modifiedTime);
    }

    @Test
    public void servicesRestoreSavedStateAndRememberThePath() {
        CloudRailServices services = CloudRailServices.getInstance();
        assertFalse(services.isRegistered(context, "Google Drive"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prilaren:Google Drive", "saved state").apply();
        CloudStorage drive = services.getStorage(context, "Google Drive");
        assertTrue(services.isRegistered(context, "Google Drive"));
        assertEquals("saved state", drive.saveAsString());
        assertEquals("Google Drive", CloudRailServices.serviceName(drive));

        assertEquals("/", services.getRootPath(drive));
        services.rememberPath(drive, "/Scripts");
        assertEquals("/Scripts", services.getRootPath(drive));
    }

    @Test
    public void importFromServiceRegistersFirstThenListsTheDocumentWithItsSource() throws Exception {
        FileActivity files = FileListTest.start();
        new File(service("Dropbox"), "Notes").mkdir();
        new File(service("Dropbox"), "Drafts/Old").mkdirs();
        FileUtils.copyFile(new FadeInExporter().export(item(SAMPLE)), new File(service("Dropbox"), "Drafts/Heist.fadein"));
        Intent first = FileListTest.drawer(files, R.id.action_dropbox);
        assertEquals(PrilaRenRegisterActivity.class.getName(), first.getComponent().getClassName());
        PrilaRenPickerActivity picker = picker(first);
        tap(picker, "Drafts");
        // up from a nested folder goes to its parent
        TextView dir = picker.findViewById(R.id.nnf_current_dir);
        tap(picker, "Old");
        waitUntil(() -> dir.getText().toString().equals("/Drafts/Old"));
        picker.onBackPressed();
        waitUntil(() -> dir.getText().toString().equals("/Drafts"));
        tap(picker, "Heist.fadein");
        assertTrue(message().startsWith("Import 'Heist.fadein' from Dropbox"));
        FileListTest.answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(picker::isFinishing);

        shadowOf(files).receiveResult(first, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        FileListTest.idle();
        assertEquals("Dropbox", item("Heist").sourceName);
        assertEquals("/Drafts/Heist.fadein", item("Heist").sourceLabel);
        Intent next = FileListTest.drawer(files, R.id.action_dropbox);
        assertEquals(PrilaRenPickerActivity.class.getName(), next.getComponent().getClassName());
        // The picker opens again in the folder used last.
        picker = picker(next);
        assertEquals("/Drafts", ((TextView) picker.findViewById(R.id.nnf_current_dir)).getText().toString());
        tap(picker, "Heist.fadein");
    }

    @Test
    public void cloudImportRefusesOtherTypesAndLockedDocumentsAndAsksBeforeOverwriting() throws Exception {
        FileActivity files = FileListTest.start();
        for (String name : new String[]{"notes.txt", "Locked.fadein", SAMPLE + ".fadein"})
            new File(service("OneDrive"), name).createNewFile();
        FileUtils.writeFile(FileListTest.file("Locked.data").getPath(), "{\"locked\": true}");
        PrilaRenPickerActivity picker = picker(FileListTest.drawer(files, R.id.action_onedrive));

        tap(picker, "notes.txt");
        assertEquals("Unsupported File Type", FileListTest.title());
        tap(picker, "Locked.fadein");
        assertEquals("Cannot overwrite 'Locked.fadein' when locked.", message());
        tap(picker, SAMPLE + ".fadein");
        assertTrue(message().startsWith("'" + SAMPLE + ".fadein' already exists in "));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void exportToServiceThenBackToItsSourceAndAskWhenTheFileIsThere() throws Exception {
        register("Dropbox");
        FileActivity files = FileListTest.start();
        File uploaded = new File(service("Dropbox"), SAMPLE + ".fadein");
        exportTo(files, "Dropbox");
        assertTrue(new ZipFile(uploaded).getEntry("document.xml") != null);
        assertEquals("/" + SAMPLE + ".fadein", item(SAMPLE).sourceLabel);
        assertEquals("Synced", FileListTest.status(files, SAMPLE));

        // edited since: Export to Dropbox
        long now = System.currentTimeMillis();
        uploaded.setLastModified(now - 120000);
        FileListTest.put(SAMPLE, "exportTime", now - 120000, "sourceTime", now - 120000,
                "timeAdjust", 0, "editTime", now - 60000);
        refresh(files, () -> item(SAMPLE) != null && item(SAMPLE).modifiedTime == now - 120000);
        FileListTest.menu(files, SAMPLE);
        FileListTest.choose("Export to Dropbox");
        assertTrue(uploaded.lastModified() > now - 60000);

        exportTo(files, "Dropbox");
        assertEquals("'" + SAMPLE + "' already exists in Dropbox. Overwrite it?", message());
    }

    @Test
    public void exportToAMissingCloudFolderReportsTheError() throws Exception {
        register("OneDrive");
        FileActivity files = FileListTest.start();
        FileListTest.menu(files, SAMPLE);
        FileListTest.choose("Export to...");
        FileListTest.choose("OneDrive");
        Intent pick = shadowOf(files).getNextStartedActivity();
        Intent picked = new Intent().setData(Uri.parse("/Gone/" + SAMPLE + ".fadein")).putExtra("source", "OneDrive");
        shadowOf(files).receiveResult(pick, Activity.RESULT_OK, picked);
        FileListTest.idle();
        assertEquals("Unable to export to OneDrive.", message());
    }

    @Test
    public void pullToRefreshReconcilesEachRegisteredService() throws Exception {
        register("Dropbox");
        register("OneDrive");
        FileActivity files = FileListTest.start();
        long now = System.currentTimeMillis();
        fromService("Changed", "Dropbox", now, now - 60000);
        fromService("Same", "OneDrive", now, now - 120000);
        fromService("Unregistered", "Google Drive", now, now - 60000);
        refresh(files, () -> item("Changed") != null && item("Changed").modifiedTime == now - 60000
                && item("Same") != null && item("Same").modifiedTime == now - 120000);
        assertEquals("Dropbox copy has been updated", FileListTest.status(files, "Changed"));
        assertEquals("Synced", FileListTest.status(files, "Same"));
        assertEquals("Imported", FileListTest.status(files, "Unregistered"));
    }

    @Test
    public void updateFromServiceAfterTheFileThereChanged() throws Exception {
        register("Google Drive");
        FileActivity files = FileListTest.start();
        long now = System.currentTimeMillis();
        fromService("Changed", "Google Drive", now, now - 60000);
        refresh(files, () -> item("Changed") != null && item("Changed").modifiedTime == now - 60000);
        FileListTest.menu(files, "Changed");
        FileListTest.choose("Update from Google Drive");
        assertEquals(now - 60000, FileUtils.readJson(FileListTest.file("Changed.data").getPath()).getLong("sourceTime"));
        assertEquals("Synced", FileListTest.status(files, "Changed"));
    }

    @Test
    public void reauthorizeForgetsTheAccountSoTheServiceRegistersAgain() throws Exception {
        register("Google Drive");
        FileActivity files = FileListTest.start();
        PrilaRenPickerActivity picker = picker(FileListTest.drawer(files, R.id.action_googledrive));
        assertEquals(PrilaRenPickerActivity.class, picker.getClass());
        shadowOf(picker).clickMenuItem(R.id.action_account);
        assertEquals("Google Drive Account", FileListTest.title());
        FileListTest.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        Intent next = FileListTest.drawer(files, R.id.action_googledrive);
        assertEquals(PrilaRenRegisterActivity.class.getName(), next.getComponent().getClassName());
    }
}
