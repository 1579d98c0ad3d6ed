/*
 * Binds the generic picker to java.io.File. Items are Files, paths are File paths, parents come
 * from getParentFile, and the result is a file: Uri. The loader lists selectedItem on a background
 * thread into a SortedList with folders first, skips what isSelectable rejects, and falls back to
 * the start folder when the shown folder is missing.
 */
package com.quabetor;

import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.util.SortedList;
import android.widget.Toast;

import java.io.File;

/**
 * Picker over the device's files: a folder's files and folders, as File items.
 */
public class FilePickerFragment extends AbstractPickerFragment<File> {

    /**
     * The folder the picker was started in (for a proposed file, its folder).
     */
    @Override
    public File getRootFolder() {
        File root = new File(rootPath);
        // isDirectory is also false for a missing path, so a file path or a folder that no longer
        // exists gives its parent; for example, /sdcard/a.fadein gives /sdcard.
        return root.isDirectory() ? root : root.getParentFile();
    }

    @Override
    public boolean isFolder(File file) {
        return file.isDirectory();
    }

    @Override
    public String getDisplayName(File file) {
        return file.getName();
    }

    @Override
    public String getFullPath(File file) {
        return file.getPath();
    }

    @Override
    public File itemForPath(String path) {
        return new File(path);
    }

    @Override
    public File getParent(File file) {
        return file.getParentFile();
    }

    @Override
    public Uri toUri(File file) {
        return Uri.fromFile(file);
    }

    /**
     * Makes a folder of that name in the folder shown and goes into it.
     */
    @Override
    public void onNameEntered(String name) {
        File folder = new File(selectedItem, name);
        // mkdir fails when the name already exists or the shown folder is missing, and the toast
        // is shown instead.
        if (folder.mkdir())
            enterItem(folder);
        else
            Toast.makeText(getActivity(), R.string.nnf_create_folder_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Loader<SortedList<File>> getLoader() {
        return new AsyncTaskLoader<SortedList<File>>(getActivity()) {

            @Override
            public SortedList<File> loadInBackground() {
                // The list is filled before the adapter sees it (onLoadFinished), so the change
                // notifications have nothing to do.
                SortedList<File> files = new SortedList<>(File.class, new SortedList.Callback<File>() {
                    // Folders sort before files, and within each group names sort ignoring case.
                    @Override
                    public int compare(File file1, File file2) {
                        // For example, folder "zeta" comes before file "Alpha". Files "beta" and
                        // "Alpha" compare as "beta" and "alpha", so Alpha comes first. toLowerCase
                        // uses the default locale.
                        if (file1.isDirectory() && !file2.isDirectory())
                            return -1;
                        else if (file2.isDirectory() && !file1.isDirectory())
                            return 1;
                        else
                            return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                    }

                    @Override
                    public boolean areContentsTheSame(File file1, File file2) {
                        return areItemsTheSame(file1, file2);
                    }

                    @Override
                    public boolean areItemsTheSame(File file1, File file2) {
                        // Identity is the path, so SortedList treats two Files with equal paths as
                        // the same item.
                        return file1.getPath().equals(file2.getPath());
                    }

                    @Override
                    public void onInserted(int position, int count) { }

                    @Override
                    public void onRemoved(int position, int count) { }

                    @Override
                    public void onMoved(int fromPosition, int toPosition) { }

                    @Override
                    public void onChanged(int position, int count) { }
                });

                // listFiles gives null when the folder cannot be listed, and the result is then an
                // empty list.
                File[] list = selectedItem.listFiles();
                if (list != null) {
                    files.beginBatchedUpdates();
                    for (File file : list) {
                        // When files are not allowed only folders are kept, and folders stay
                        // listed so they can still be opened.
                        if (isSelectable(file))
                            files.add(file);
                    }
                    files.endBatchedUpdates();
                }
                return files;
            }

            @Override
            protected void onStartLoading() {
                // A missing folder falls back to the root.
                if (selectedItem == null || !selectedItem.isDirectory())
                    selectedItem = getRootFolder();
                // forceLoad runs on every start because no earlier result is kept, so returning to
                // the screen lists the folder again.
                forceLoad();
            }
        };
    }
}
