/*
 * Describes one document in the file list: its name, display state, the source it came from and
 * its sync state against the local copy. Flags and strings start empty and are filled by
 * list-building and reconciling code. isUnlocked and getImportMessage look up the matching .data
 * metadata file in AppState's dataDir. The two message methods turn syncState into confirmation
 * wording and return an empty string when no wording applies.
 */
package com.galvitra.fadeinmobile;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

import org.json.JSONObject;

public class FileListItem implements Serializable
{
    /**
     * Orders items by name ignoring case by lowercasing both, so "alpha" sorts before "Beta"; a
     * null name throws.
     */
    static class NameComparator implements Comparator
    {
        @Override
        public int compare(Object a, Object b)
        {
            return compareNames((FileListItem) a, (FileListItem) b);
        }

        public int compareNames(FileListItem a, FileListItem b)
        {
            String first = a.name.toLowerCase();
            String second = b.name.toLowerCase();
            return first.compareTo(second);
        }
    }

    int index = -1;
    String name = "";
    String timestamp = "";
    String syncStatus = "";
    int colorRes = 0;
    String sourceName = "";
    String sourceLabel = "";
    String sourcePath = "";
    long modifiedTime = 0L;
    String sourceKey = "";
    String syncState = "";

    boolean enabled = true;
    boolean selected = false;
    boolean checked = false;
    boolean locked = false;
    boolean hidden = false;
    boolean readOnly = false;
    boolean pending = false;
    boolean justSynced = false;

    FileListItem()
    {
        enabled = true;
    }

    FileListItem(boolean isEnabled)
    {
        enabled = isEnabled;
    }

    /**
     * Returns false only when the item's .data file exists, parses and has locked set to true; a
     * missing or unreadable file counts as unlocked.
     */
    boolean isUnlocked()
    {
        boolean unlocked = true;
        File dataFile = new File(AppState.getInstance().dataDir, FileUtils.baseName(name) + ".data");
        if (dataFile.exists())
        {
            JSONObject metaJson = FileUtils.readJson(dataFile.getPath());
            if (metaJson != null)
            {
                if (metaJson.optBoolean("locked", false))
                {
                    unlocked = false;
                }
            }
        }

        return unlocked;
    }

    String getImportMessage(String sourceAccount)
    {
        String message = "";

        // An empty syncState means no sync comparison was made, so the wording depends only on
        // whether a local .data file exists; a new import with an empty sourceAccount gives no
        // message.
        if (syncState.isEmpty())
        {
            File dataFile = new File(AppState.getInstance().dataDir, FileUtils.baseName(name) + ".data");
            if (dataFile.exists())
            {
                message = String.format("'%s' already exists in Fade In. Overwrite it?", name);
            }
            else
            {
                if (!
                        sourceAccount.isEmpty())
                {
                    message = String.format("Import '%s' from %s to Fade In?", name, sourceAccount);
                }
            }
        }
        else
        {
            // The local status is the opposite of syncState: "newer" with name Draft and account
            // Cloud gives "Overwrite older version of 'Draft' in Fade In with newer version from
            // Cloud?". Any value other than newer or same becomes newer.
            if (!sourceAccount.isEmpty())
            {
                String status;
                if (syncState.equals("newer"))
                {
                    status = "older";
                }
                else
                {
                    if (syncState.equals("same"))
                    {
                        status = "same";
                    }
                    else
                    {
                        status = "newer";
                    }
                }
                message = String.format("Overwrite %s version of '%s' in Fade In with %s version from %s?",
                                        status, name, syncState, sourceAccount);
            }
        }

        return message;
    }

    String getOverwriteMessage(String sourceAccount)
    {
        String message = "";

        // Wording depends first on AppState's currentFile: a disabled one gives no message, an
        // enabled one the plain overwrite question, and only when none is set does the version
        // wording below apply.
        if (AppState.getInstance().currentFile != null &&
            !AppState.getInstance().currentFile.enabled)
        {
            message = "";
        }
        else if (AppState.getInstance().currentFile != null &&
                 AppState.getInstance().currentFile.enabled)
        {
            message = String.format("'%s' already exists in %s. Overwrite it?", name, sourceAccount);
        }
        else
        {
            // Only the source named by sourceAccount gets the version wording. "same" becomes
            // "the", so the sentence reads "Overwrite the version of ...".
            if (sourceName.equals(sourceAccount))
            {
                // Example: syncState "newer", name Draft and account Cloud give "Overwrite older
                // version of 'Draft' in Cloud with newer version from Fade In?".
                String status;
                if (syncState.equals("newer"))
                {
                    status = "older";
                }
                else
                {
                    if (syncState.equals("same"))
                    {
                        status = "the";
                    }
                    else
                    {
                        status = "newer";
                    }
                }
                message = String.format("Overwrite %s version of '%s' in %s with %s version from Fade In?",
                                        status, name, sourceAccount, syncState);
            }
        }

        return message;
    }
}
