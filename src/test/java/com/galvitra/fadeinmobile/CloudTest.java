package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.prilaren.si.interfaces.CloudStorage;
import com.prilaren.si.servicecode.Sandbox;
import com.prilaren.si.servicecode.VarAddress;
import com.prilaren.si.servicecode.commands.debug.Out;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File cloudFolder;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Each test gets empty service folders and a PrilaRenServices with no storages yet.
        cloudFolder = folder.newFolder("cloud");
        System.setProperty("prilaren.folder", cloudFolder.getPath());
        Field instance = PrilaRenServices.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        AppState.getInstance().fileList = new CopyOnWriteArrayList<>();
    }

    private File putCloudFile(String serviceFolder, String name, long modified) throws Exception {
        File file = new File(new File(cloudFolder, serviceFolder), name);
        file.getParentFile().mkdirs();
        FileUtils.writeFile(file.getPath(), "x");
        file.setLastModified(modified);
        return file;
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
        CloudStorage dropbox = PrilaRenServices.getInstance().getStorage(context, "Dropbox");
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
        assertTrue(new CloudRecordSync(PrilaRenServices.getInstance().getStorage(context, "OneDrive")).reconcileAll());
        assertEquals(0L, gone.modifiedTime);
        assertEquals(300000000L, doc.modifiedTime);
    }

    @Test
    public void servicesRestoreRememberAndReauthorize() {
        PrilaRenServices services = PrilaRenServices.getInstance();
        assertFalse(services.isRegistered(context, "Google Drive"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prilaren:Google Drive", "saved state").apply();
        CloudStorage drive = services.getStorage(context, "Google Drive");
        assertTrue(services.isRegistered(context, "Google Drive"));
        assertEquals("saved state", drive.saveAsString());
        assertEquals("Google Drive", PrilaRenServices.serviceName(drive));

        assertEquals("/", services.getRootPath(drive));
        services.rememberPath(drive, "/Scripts");
        assertEquals("/Scripts", services.getRootPath(drive));

        services.reauthorize(context, drive);
        assertFalse(services.isRegistered(context, "Google Drive"));
        assertNull(drive.saveAsString());
    }
}
