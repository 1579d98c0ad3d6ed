/*
 * Keeps one process-wide registry of cloud storages, one per service name. getStorage creates each
 * storage lazily and restores it from a string saved in the default shared preferences.
 * isRegistered checks whether that preference key is present, and reauthorize logs the storage out
 * and deletes the key. A second map holds the last folder used for each storage, which getRootPath
 * returns. The synchronized methods and serviceName all lock the same singleton, so both maps are
 * read and written under one lock.
 */
package com.galvitra.fadeinmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.services.Dropbox;
import com.cloudrail.si.services.GoogleDrive;
import com.cloudrail.si.services.OneDrive;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one storage per cloud service ("Google Drive", "Dropbox", "OneDrive"). A service counts as
 * registered once its signed-in state is saved under the preference "prilaren:" + its name.
 */
class CloudRailServices
{
    private static CloudRailServices instance;

    private final Map<String, CloudStorage> storages = new HashMap<>();
    private final Map<CloudStorage, String> rootPaths = new HashMap<>();

    static synchronized CloudRailServices getInstance()
    {
        if (instance == null)
            instance = new CloudRailServices();
        return instance;
    }

    /**
     * Creates the storage on first use and restores its saved signed-in state. Unknown names give
     * null.
     */
    synchronized CloudStorage getStorage(Context context, String name)
    {
        // A storage is built at most once per name. Later calls return the same object, even after
        // reauthorize has logged it out.
        CloudStorage storage = storages.get(name);
        if (storage == null)
        {
            switch (name)
            {
                case "Google Drive":
                    storage = new GoogleDrive();
                    break;
                case "Dropbox":
                    storage = new Dropbox();
                    break;
                case "OneDrive":
                    storage = new OneDrive();
                    break;
                default:
                    return null;
            }
            String saved = preferences(context).getString("prilaren:" + name, null);
            // Only a state saved earlier is loaded; with none, the storage is used as constructed.
            if (saved != null)
                storage.loadAsString(saved);
            storages.put(name, storage);
        }
        return storage;
    }

    boolean isRegistered(Context context, String name)
    {
        return preferences(context).contains("prilaren:" + name);
    }

    /**
     * The name the storage was created under, or "" for a storage this class did not create.
     */
    static String serviceName(CloudStorage storage)
    {
        synchronized (getInstance())
        {
            // The search compares references, not equals, so the argument must be the very
            // instance getStorage returned.
            for (Map.Entry<String, CloudStorage> entry : getInstance().storages.entrySet())
            {
                if (entry.getValue() == storage)
                    return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Signs the storage out and drops its saved state, so the service registers again.
     */
    void reauthorize(Context context, CloudStorage storage)
    {
        storage.logout();
        // serviceName runs after logout. For a storage not created here it gives "", so the
        // removed key matches none of the three services.
        preferences(context).edit().remove("prilaren:" + serviceName(storage)).apply();
    }

    synchronized void rememberPath(CloudStorage storage, String path)
    {
        rootPaths.put(storage, path);
    }

    /**
     * The folder last remembered for the storage, else "/".
     */
    synchronized String getRootPath(CloudStorage storage)
    {
        String path = rootPaths.get(storage);
        return path == null ? "/" : path;
    }

    private SharedPreferences preferences(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
