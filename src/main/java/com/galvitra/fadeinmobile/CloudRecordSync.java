package com.galvitra.fadeinmobile;

import android.util.Log;

import com.prilaren.si.interfaces.CloudStorage;
import com.prilaren.si.services.Dropbox;
import com.prilaren.si.services.GoogleDrive;
import com.prilaren.si.services.OneDrive;
import com.prilaren.si.types.CloudMetaData;

import java.text.DateFormat;
import java.util.Date;

/**
 * Turns PrilaRen metadata into ImportRequest records and matches them against AppConfig's file
 * list for the same service.
 */
class CloudRecordSync extends FileListItemReconciler<CloudMetaData>
{
    private final CloudStorage storage;
    /**
     * This stays empty for any storage type other than the three named services.
     */
    private String serviceName = "";


    CloudRecordSync(CloudStorage storage)
    {
        this.storage = storage;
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

    public ImportRequest toRecord(CloudMetaData file)
    {
        ImportRequest result = new ImportRequest();
        result.sourceName = serviceName;
        result.sourcePath = "";
        if (file != null)
        {
            result.sourcePath = file.getPath();
            result.sourceLabel = file.getPath();
            result.name = file.getName();
            result.modifiedTime = file.getModifiedAt();
        }
        // With a null file, modifiedTime keeps its default. fileName holds a long date-time string
        // rather than a name.
        Date modifiedDate = new Date((result.modifiedTime));
        result.fileName = DateFormat.getDateTimeInstance(
                DateFormat.LONG,
                DateFormat.LONG)
                .format(modifiedDate);
        return result;
    }

    public void mergeRecord(ImportRequest item, ImportRequest match)
    {
        // List names omit the extension that cloud names carry. Cloud "a.fadein" matches list item
        // "a".
        if (!(item.name + ".fadein").equals(match.name))
            return;

        // only update info on locations that are the same service and names.
        // there can be many files with the same name in different folders and services!
        if (item.sourceName.equals(serviceName) && item.sourceLabel.equals(match.sourceLabel))
        {
            // real file already exists.
            item.sourcePath = match.sourcePath;
            item.sourceKey = match.sourceKey;
            item.sourceLabel = match.sourceLabel;
            item.modifiedTime = match.modifiedTime;
        }
    }

    public boolean reconcileAll()
    {
        for (ImportRequest item : AppConfig.getInstance().fileList) {
            if (item.sourceName.equals(serviceName)) {
                try {
                    // Only labels that are absolute paths are looked up on the service; all others
                    // are skipped.
                    if (!item.sourceLabel.startsWith("/"))
                        continue;
                    CloudMetaData check = storage.getMetadata(item.sourceLabel);
                    ImportRequest found = toRecord(check);
                    mergeRecord(item,found);
                } catch (RuntimeException e) {
                    Log.e("PrilaRenReconciler", "reconcileLocalList: RuntimeException: "+item.sourceLabel);
                }
            }
        }
        return true;
    }

    public void reconcileOne(ImportRequest record)
    {
        for (ImportRequest item : AppConfig.getInstance().fileList)
        {
            if ((item.name + ".fadein").equals(record.name))
            {
                mergeRecord(item,record);
                if (item.sourceName.equals(serviceName) && item.sourceLabel.equals(record.sourceLabel))
                {
                    // possible update
                    reconcile(item,record);
                    // The record describes the other side of the comparison, so "newer" and
                    // "older" are swapped. Any other state is copied as it is.
                    switch(item.syncState)
                    {
                        case "newer":
                            record.syncState = "older";
                        break;
                        case "older":
                            record.syncState = "newer";
                        break;
                        default:
                            record.syncState = item.syncState;
                        break;
                    }
                    // Stops at the first entry with the same service and label.
                    break;
                }
            }
        }
    }
}
