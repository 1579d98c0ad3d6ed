/*
 * Holds process-wide settings in one lazily created instance: app names, demo and debug flags, the
 * parsed app version, a coarse Android version number, the tablet flag and the working
 * directories. init(Context) fills these and creates the directories under the app's private data
 * directory, so it has to run before other code reads dataDir, workDir or the version fields. The
 * shared fileList and currentFile fields are read by the file list, reconciling and message code.
 * latestDocumentVersion is the default version for new documents.
 */
package com.galvitra.fadeinmobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppState
{
    Boolean debug;
    Boolean isDemo;

    String appName;
    String appFullName;

    int majorVersion;
    int minorVersion;
    int buildNumber;
    int versionCode;
    String versionString;
    boolean isTablet;

    double androidVersion;

    String rootPath;
    String appDir;
    String dataDir;
    String filesDir;
    String recoveryDir;
    String tempDir;
    String workDir;
    /**
     * Read when the instance is constructed, not in init.
     */
    String externalStorage = Environment.getExternalStorageDirectory().getPath();

    String fileExtension = ".fadein";
    /**
     * Default document_version that FadeInDocument uses when a document has none.
     */
    int latestDocumentVersion = 30;

    /**
     * Copy-on-write, so loops over the list work on a snapshot and don't fail when items are added
     * or removed meanwhile; the items themselves are shared and changed in place.
     */
    CopyOnWriteArrayList<FileListItem> fileList;
    /**
     * When set, its enabled flag decides which wording getOverwriteMessage returns.
     */
    FileListItem currentFile;

    private static AppState instance = null;

    /**
     * Synchronized so two threads can't each create an instance on first use; the instance stays
     * empty until init runs.
     */
    public static synchronized AppState getInstance()
    {
        if (instance == null)
        {
            instance = new AppState();
        }

        return instance;
    }

    void init(Context context)
    {
        appName = context.getString(R.string.app_name);
        appFullName = context.getString(R.string.app_fullname);

        debug = BuildFlags.debugEnabled;
        isDemo = context.getResources().getBoolean(R.bool.is_demo);

        rootPath = "/" + appName + "/";

        int sdkVersion = Build.VERSION.SDK_INT;
        // Each branch takes the first API ceiling the SDK level doesn't exceed, e.g. SDK 17
        // (JELLY_BEAN_MR1) gives 4.2; any level above O falls through to 9.0.
        if (sdkVersion <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            androidVersion = 4.0;
        }
        else if (sdkVersion <= Build.VERSION_CODES.JELLY_BEAN)
        {
            androidVersion = 4.1;
        }
        else if (sdkVersion <= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            androidVersion = 4.2;
        }
        else if (sdkVersion <= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            androidVersion = 4.3;
        }
        else if (sdkVersion <= Build.VERSION_CODES.KITKAT)
        {
            androidVersion = 4.4;
        }
        else if (sdkVersion <= Build.VERSION_CODES.LOLLIPOP)
        {
            androidVersion = 5.0;
        }
        else if (sdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            androidVersion = 5.1;
        }
        else if (sdkVersion <= Build.VERSION_CODES.M)
        {
            androidVersion = 6.0;
        }
        else if (sdkVersion <= Build.VERSION_CODES.N)
        {
            androidVersion = 7.0;
        }
        else if (sdkVersion <= Build.VERSION_CODES.O)
        {
            androidVersion = 8.0;
        }
        else
        {
            androidVersion = 9.0;
        }

        isTablet = FileUtils.isTablet(context);

        versionString = "3.0.606";
        Log.i("Global", "version = " + versionString);

        // Splits on a literal dot: "3.0.606" gives major 3, minor 0, build 606 and versionCode 3 *
        // 10 + 0 = 30. Any other part count leaves all four at 0.
        String[] versionParts = versionString.split("\\.");
        if (versionParts.length == 3)
        {
            majorVersion = Integer.parseInt(versionParts[0]);
            minorVersion = Integer.parseInt(versionParts[1]);
            buildNumber = Integer.parseInt(versionParts[2]);
            versionCode = majorVersion * 10 + minorVersion;
            Log.i("Global", "majorVersion = " + majorVersion);
            Log.i("Global", "minorVersion = " + minorVersion);
            Log.i("Global", "buildnum = " + buildNumber);
        }
        else
        {
            Log.e("Global", "Unable to retrieve version");
        }

        File root = Environment.getExternalStorageDirectory();
        // Fallback under external storage, kept only when the package lookup below throws.
        appDir = new File(root.getPath(), "com.galvitra.fadeinmobile.provider").getPath();

        try {
            appDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
            Log.d("Global", "appDir = " + appDir);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            Log.e("Global", "onCreate(): NameNotFoundException");
        }

        // Each subdirectory is created if absent, and its path is stored whether or not creation
        // succeeded; this one uses mkdir, which makes only the last level, while the rest use
        // mkdirs.
        File dataFile = new File(appDir, "data");
        if (!dataFile.exists())
        {
            dataFile.mkdir();
        }
        dataDir = dataFile.getPath();
        Log.d("Global", "dataDir = " + dataDir);

        File filesFile = new File(appDir, "files");
        if (!filesFile.exists())
        {
            filesFile.mkdirs();
        }
        filesDir = filesFile.getPath();
        Log.d("Global", "filesDir = " + filesDir);

        File recoveryFile = new File(appDir, "recovery");
        if (!recoveryFile.exists())
        {
            recoveryFile.mkdirs();
        }
        recoveryDir = recoveryFile.getPath();
        Log.d("Global", "recoveryDir = " + recoveryDir);

        File tempFile = new File(appDir, "temp");
        if (!tempFile.exists())
        {
            tempFile.mkdirs();
        }
        tempDir = tempFile.getPath();
        Log.d("Global", "tempDir = " + tempDir);

        File workFile = new File(appDir, "work");
        if (!workFile.exists())
        {
            workFile.mkdirs();
        }
        workDir = workFile.getPath();
        Log.d("Global", "workDir = " + workDir);
    }
}
