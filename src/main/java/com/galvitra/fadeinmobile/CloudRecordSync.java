/*
 * Converts CloudRail metadata into FileListItem records labelled with a service name chosen from
 * the storage's class. Reconciliation against the local list comes from FileListItemReconciler.
 * The picker creates one instance per storage, builds a record for each row, import or save lookup
 * with toRecord, and then passes it to reconcileOne.
 */
package com.galvitra.fadeinmobile;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;
import com.cloudrail.si.services.OneDrive;
import com.cloudrail.si.types.CloudMetaData;

import java.text.DateFormat;
import java.util.Date;

/**
 * Turns CloudRail metadata into FileListItem records and matches them against AppState's file
 * list for the same service.
 */
class CloudRecordSync extends FileListItemReconciler<CloudMetaData>
{
    private final CloudStorage storage;

    CloudRecordSync(CloudStorage storage)
    {
        this.storage = storage;
        // Only the three known service classes set serviceName; a null or other storage leaves it
        // at whatever the base class holds.
        if (storage != null) {
            if (storage instanceof GoogleDrive) {
                serviceName = "Google Drive";
            } else if (storage instanceof Dropbox) {
                serviceName = "Dropbox";
            } else if (storage instanceof OneDrive) {
                serviceName = "OneDrive";
            }
        }
    }

    public FileListItem toRecord(CloudMetaData file)
    {
        FileListItem result = new FileListItem();
        result.sourceName = serviceName;
        result.sourcePath = "";
        if (file != null)
        {
            // sourcePath and sourceLabel both hold the cloud path; CloudDownloader downloads by
            // sourceLabel.
            result.sourcePath = file.getPath();
            result.sourceLabel = file.getPath();
            result.name = file.getName();
            result.modifiedTime = file.getModifiedAt();
        }
        // With a null file, modifiedTime keeps its default. timestamp holds a long date-time
        // string.
        result.timestamp = DateFormat.getDateTimeInstance(
                DateFormat.LONG,
                DateFormat.LONG)
                .format(new Date(result.modifiedTime));
        return result;
    }

    /**
     * Asks the service for the metadata of one path, which is a network call.
     */
    CloudMetaData lookup(String path)
    {
        return storage.getMetadata(path);
    }
}
