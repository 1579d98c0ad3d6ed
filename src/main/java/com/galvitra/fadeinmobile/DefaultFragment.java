/*
 * Turns a file picker into an importer: tapping a file imports it instead of picking it. doImport
 * builds a record from the file, checks its lock state and extension, and asks for confirmation
 * when the record has a warning message. startImport then copies the file with CacheImportTask. It
 * returns the copy's path, the record and the source time to the calling activity as its result,
 * and finishes that activity.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.quabetor.FilePickerFragment;

import java.io.File;

public class DefaultFragment extends FilePickerFragment {
  public DefaultFragment() {
  }

  @Override
  public void onItemClick(View view, FileViewHolder viewHolder) {
    // When pickerType is 3 or the item is a folder, the base picker handles the tap as usual;
    // every other tap on a file starts an import.
    if (pickerType == 3 || isFolder(viewHolder.item))
      super.onItemClick(view, viewHolder);
    else
      doImport(viewHolder.item);
  }

  /**
   * Copy a device file into the temp folder and hand it to FileActivity for import.
   */
  void startImport(final Activity activity, final FileListItem request) {
    // The bar is hidden again only on error, because on success the activity finishes.
    progressBar.setVisibility(View.VISIBLE);
    new CacheImportTask(new CacheImportTask.ImportListener() {
      // Reported before onResult.
      long sourceTime;

      @Override
      public void onSourceTime(long time) {
        // If onSourceTime is never called, the long keeps its default of 0 and 0 is sent as
        // sourceTime.
        sourceTime = time;
      }

      @Override
      public void onResult(File file) {
        Intent data = new Intent();
        data.putExtra("dataPath", file.getPath());
        data.putExtra("item", request);
        data.putExtra("sourceTime", sourceTime);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
      }

      @Override
      public void onError(Exception e) {
        progressBar.setVisibility(View.INVISIBLE);
        // The dialog title is the record's sanitized name, and the user is told only that the copy
        // failed.
        FileUtils.showMessageDialog(getContext(), request.name, "Unable to import: Copy error.");
        Log.e("DefaultFragment", "Unable to import: Copy error.");
      }
    }).execute(request.sourceLabel, request.name);
  }

  /**
   * Import a file from device storage: the same checks as a cloud import.
   */
  void doImport(final File file) {
    DeviceItemSync reconciler = new DeviceItemSync();
    final FileListItem item = reconciler.toRecord(file);
    // The name is sanitized before reconcileOne, so reconciliation and every dialog below see the
    // sanitized name.
    item.name = FileUtils.sanitizeName(item.name);
    reconciler.reconcileOne(item);

    if (!item.isUnlocked()) {
      FileUtils.showMessageDialog(getContext(), "Unable to Import",
          String.format("Cannot overwrite '%s' when locked.", item.name));
      return;
    }

    // The message is fetched before the extension check, but it is used only once that check
    // passes.
    String warn = item.getImportMessage(reconciler.serviceName);

    // The test is on the original path and is case-sensitive, so "notes.FADEIN" is rejected.
    if (!file.getPath().endsWith(".fadein")) {
      FileUtils.showMessageDialog(getContext(), "Unsupported File Type", "Only .fadein files may be imported.");
      return;
    }

    final Activity activity = getActivity();
    // An empty message imports at once; otherwise the user must press Import, and Cancel leaves
    // everything unchanged.
    if (warn.isEmpty()) {
      startImport(activity, item);
    }
    else {
      // ask for confirmation before overwriting.
      new AlertDialog.Builder(getContext())
          .setTitle(item.name)
          .setMessage(warn)
          .setPositiveButton("Import", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              startImport(activity, item);
            }
          })
          .setNegativeButton("Cancel", null)
          .show();
    }
  }
}
