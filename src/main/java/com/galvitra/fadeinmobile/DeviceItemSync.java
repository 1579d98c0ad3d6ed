/*
 * Maps a device File to a FileListItem holding its path, name, modification time and a formatted
 * timestamp, and maps a stored path back to a File. The serviceName set in the constructor tags
 * every record it makes.
 */
package com.galvitra.fadeinmobile;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Turns device files into FileListItem records and matches them against AppState's file list for
 * device storage.
 */
class DeviceItemSync extends FileListItemReconciler<File>
{
    DeviceItemSync()
    {
        serviceName = "Device Storage";
    }

    /**
     * A missing file gives a modification time of 0, which updateListView replaces with the stored
     * source time.
     */
    public FileListItem toRecord(File file)
    {
        FileListItem result = new FileListItem();
        result.sourceName = serviceName;
        result.sourcePath = file.getPath();
        // The label is the full path, the same as sourcePath, not only the file name.
        result.sourceLabel = file.getPath();
        result.name = file.getName();
        result.modifiedTime = file.lastModified();
        result.timestamp = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG)
                .format(new Date(result.modifiedTime));
        return result;
    }

    File lookup(String path)
    {
        // A File is built for any path, whether or not it exists.
        return new File(path);
    }
}
