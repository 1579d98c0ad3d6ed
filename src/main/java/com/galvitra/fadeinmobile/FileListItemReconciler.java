/*
 * Matches the app's file list against files on one storage service and works out which copy is
 * newer. Subclasses turn a service file into a FileListItem through lookup and toRecord.
 * reconcileAll walks AppState.fileList and copies source details from each found record with
 * mergeRecord. reconcileOne does the same for a single record and then computes its sync state
 * with reconcile. Matching relies on list names lacking the .fadein extension that record names
 * carry.
 */
package com.galvitra.fadeinmobile;

import android.util.Log;

import java.io.File;
import java.text.Normalizer;

import org.json.JSONException;
import org.json.JSONObject;

abstract class FileListItemReconciler<T>
{
    /**
     * The source name of the records. CloudRecordSync leaves it empty for any storage type other
     * than the three named services.
     */
    String serviceName = "";

    /**
     * The record for one source file, with the source fields filled in.
     */
    public abstract FileListItem toRecord(T file);

    /**
     * The source file at an absolute path. A RuntimeException skips that document in reconcileAll.
     */
    abstract T lookup(String path);

    /**
     * Copies only the source fields; name, flags and sync state stay as they were in dst.
     */
    void copyMetadata(FileListItem dst, FileListItem src)
    {
        dst.sourceName = src.sourceName;
        dst.sourcePath = src.sourcePath;
        dst.sourceLabel = src.sourceLabel;
        dst.modifiedTime = src.modifiedTime;
        dst.sourceKey = src.sourceKey;
    }

    /**
     * Reads the local metadata file named after the NFC-normalised src name and compares its
     * latest local time with dst.modifiedTime plus timeAdjust. It then writes syncStatus,
     * syncState and colorRes on dst. Without a metadata file, dst is left unchanged.
     */
    void reconcile(FileListItem src, FileListItem dst)
    {
        String normalizedName = Normalizer.normalize(src.name, Normalizer.Form.NFC);
        File metaFile = new File(AppState.getInstance().dataDir, normalizedName + ".data");
        if (metaFile.exists())
        {
            String jsonString = FileUtils.readFile(metaFile.getPath());

            try
            {
                JSONObject metaJson = new JSONObject(jsonString);
                long createTime = metaJson.optLong("createTime", 0);
                long editTime = metaJson.optLong("editTime", 0);
                long importTime = metaJson.optLong("importTime", 0);
                long exportTime = metaJson.optLong("exportTime", 0);
                long timeAdjust = metaJson.optLong("timeAdjust", 0);
                // The local time is createTime when set, else importTime, raised to editTime or
                // exportTime if either is later.
                if (createTime != 0)
                {
                    importTime = createTime;
                }
                if (editTime > importTime)
                {
                    importTime = editTime;
                }
                if (exportTime > importTime)
                {
                    importTime = exportTime;
                }

                dst.syncStatus = "Synced";
                dst.syncState = "same";
                long modifiedTime = dst.modifiedTime + timeAdjust;

                // compare at whole-second precision
                if ((importTime / 1000) > (modifiedTime / 1000) && editTime > 0)
                {
                    dst.syncStatus = String.format("%s copy is older", src.sourceName);
                    dst.syncState = "older";
                    if (editTime > 0)
                    {
                        dst.colorRes = R.color.comment_red;
                    }
                    else
                    {
                        dst.colorRes = R.color.comment_orange;
                    }
                }
                else if ((importTime / 1000) < (modifiedTime / 1000) && importTime > 0)
                {
                    dst.syncStatus = String.format("%s copy is newer", src.sourceName);
                    dst.syncState = "newer";
                    if (editTime > 0)
                    {
                        dst.colorRes = R.color.comment_red;
                    }
                    else
                    {
                        dst.colorRes = R.color.comment_orange;
                    }
                }
                else
                {
                    dst.colorRes = R.color.comment_green;
                }
            }
            catch (JSONException e)
            {
                Log.e("FileListItemReconciler", "JSONException for: " + metaFile.getName());
            }
        }
    }

    public void mergeRecord(FileListItem item, FileListItem match)
    {
        // Record names carry the .fadein extension that list names lack; anything else is not the
        // same document.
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
        // Only items of this service whose sourceLabel is an absolute path are looked up; the
        // others are skipped without change.
        for (FileListItem item : AppState.getInstance().fileList) {
            if (item.sourceName.equals(serviceName)) {
                try {
                    if (!item.sourceLabel.startsWith("/"))
                        continue;
                    FileListItem found = toRecord(lookup(item.sourceLabel));
                    mergeRecord(item,found);
                } catch (RuntimeException e) {
                    Log.e("CloudRailReconciler", "reconcileLocalList: RuntimeException: "+item.sourceLabel);
                }
            }
        }
        return true;
    }

    public void reconcileOne(FileListItem record)
    {
        for (FileListItem item : AppState.getInstance().fileList)
        {
            // mergeRecord runs for every name match, but only the first match with the same
            // service and label is reconciled, after which the loop stops.
            if ((item.name + ".fadein").equals(record.name))
            {
                mergeRecord(item,record);
                if (item.sourceName.equals(serviceName) && item.sourceLabel.equals(record.sourceLabel))
                {
                    // possible update
                    reconcile(item,record);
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
                    break;
                }
            }
        }
    }
}
