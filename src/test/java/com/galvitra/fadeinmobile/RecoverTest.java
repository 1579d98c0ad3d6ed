/*
 * Tests the backup-recovery screen under Robolectric, using FileListTest's helpers: setUp leaves
 * two backups in recoveryDir and opens RecoverActivity from the file list's drawer. The first test
 * recovers one backup and passes the result back to the file list. The second deletes one backup,
 * recreates the screen and clears the rest, checking the folder and the list after each step.
 */
package com.galvitra.fadeinmobile;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.galvitra.fadeinmobile.FileListTest.SAMPLE;
import static com.galvitra.fadeinmobile.FileListTest.answer;
import static com.galvitra.fadeinmobile.FileListTest.choose;
import static com.galvitra.fadeinmobile.FileListTest.delete;
import static com.galvitra.fadeinmobile.FileListTest.drawer;
import static com.galvitra.fadeinmobile.FileListTest.file;
import static com.galvitra.fadeinmobile.FileListTest.idle;
import static com.galvitra.fadeinmobile.FileListTest.names;
import static com.galvitra.fadeinmobile.FileListTest.pull;
import static com.galvitra.fadeinmobile.FileListTest.start;
import static com.galvitra.fadeinmobile.FileListTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecoverTest {
    private FileActivity files;
    private Intent recoverIntent;
    private ActivityController<RecoverActivity> controller;
    private RecoverActivity recover;
    private ListView backups;

    /**
     * Deletes two documents from the list (each leaves a backup), the older backup an hour older,
     * then opens Recover from the drawer.
     */
    @Before
    public void setUp() throws Exception {
        // AsyncTask background work runs inline on the calling thread instead of on a pool thread,
        // so work handed to an AsyncTask below is done by the time the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        files = start();
        // A second document named "Older" is copied from SAMPLE within dataDir, so the two
        // deletions give two backups whose order can be checked.
        FileUtils.copyDocument(SAMPLE, AppState.getInstance().dataDir, AppState.getInstance().dataDir, "Older");
        pull(files);
        delete(files, "Older");
        delete(files, SAMPLE);
        // Every file of the "Older" backup is set back 3600000 ms because the two deletions run
        // back to back and their times could tie; this makes SAMPLE's backup sort as the newest.
        for (File backup : new File(AppState.getInstance().recoveryDir).listFiles())
            if (backup.getName().startsWith("Older"))
                backup.setLastModified(backup.lastModified() - 3600000);

        recoverIntent = drawer(files, R.id.action_recover);
        controller = Robolectric.buildActivity(RecoverActivity.class, recoverIntent).setup();
        recover = controller.get();
        idle();
        backups = recover.findViewById(R.id.listView);
    }

    private FileListItem backup(int position) {
        return (FileListItem) backups.getItemAtPosition(position);
    }

    @Test
    public void backupsNewestFirstAndRecoverOne() {
        assertEquals(2, backups.getCount());
        assertEquals(SAMPLE, backup(0).name);
        assertEquals("Older", backup(1).name);

        // This is read before the click because the recovered document's data file and list entry
        // are checked by sourceLabel, not by name.
        String recovered = backup(1).sourceLabel;
        backups.performItemClick(null, 1, 1);
        assertEquals("Recover Backup for 'Older'", title());
        answer(BUTTON_POSITIVE);
        assertTrue(recover.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recover).getResultCode());

        // Robolectric does not pass a finished activity's result to the activity that started it,
        // so the test hands RESULT_OK to the file list itself, using the Intent that drawer
        // returned.
        shadowOf(files).receiveResult(recoverIntent, Activity.RESULT_OK, null);
        idle();
        assertTrue(file(recovered + ".data").exists());
        assertTrue(names().contains(recovered));
    }

    @Test
    public void deleteOneThenClearAll() {
        String deleted = backup(0).sourceLabel;
        backups.getOnItemLongClickListener().onItemLongClick(backups, null, 0, 0);
        choose("Delete Permanently");
        assertEquals("Delete Backup for '" + SAMPLE + "'", title());
        answer(BUTTON_POSITIVE);
        assertEquals(1, backups.getCount());
        assertEquals("Older", backup(0).name);
        assertTrue(!new File(AppState.getInstance().recoveryDir, deleted + ".data").exists());

        // turned, the screen is made again before Clear All
        recover = controller.recreate().get();
        // The recreated activity has its own views, so the ListView is looked up again before its
        // count is checked.
        backups = recover.findViewById(R.id.listView);
        shadowOf(recover).clickMenuItem(R.id.action_clearall);
        assertEquals("Clear All", title());
        answer(BUTTON_POSITIVE);
        assertEquals(0, new File(AppState.getInstance().recoveryDir).list().length);
        assertEquals(0, backups.getCount());
        assertEquals(View.VISIBLE, recover.findViewById(R.id.no_documents).getVisibility());
    }
}
