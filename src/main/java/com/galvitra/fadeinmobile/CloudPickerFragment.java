package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.a_2;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prilaren.si.exceptions.AuthenticationException;
import com.prilaren.si.exceptions.NotFoundException;
import com.prilaren.si.interfaces.CloudStorage;
import com.prilaren.si.types.CloudMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the view fragment that displays the file picker for PrilaRen.
 */
public class CloudPickerFragment extends com.a.a.i<CloudMetaData> {

    /**
     * Once set, every later load returns an empty list without calling storage.
     */
    private CloudStorage storage;
    boolean authFailed= false;

    private CloudRecordSync reconciler;
    private ArrayList<String> extensions = new ArrayList<>();



    /**
     * Call this before the view is built or rows are bound. Both the toolbar icon and row
     * reconciling use storage and reconciler.
     */
    public void setStorage(CloudStorage service)
    {
        storage = service;
        reconciler = new CloudRecordSync(storage);
    }

    public CloudPickerFragment()
    {
        super();
        // Extensions that may be picked in the file choice modes.
        extensions.add(AppConfig.getInstance().fileExtension);
        extensions.add(".fdx");
        extensions.add(".fountain");
        extensions.add(".html");
        extensions.add(".txt");
    }

    @Override
    protected View a(final LayoutInflater inflater, final ViewGroup container) {
        View ret = super.a(inflater,container);

        // use the installed service's icon in lieu of a toolbar image.
        Toolbar toolbar = (Toolbar) ret.findViewById(R.id.nnf_picker_toolbar);
        ((android.support.v7.app.e)n()).a(toolbar);
        android.support.v7.app.a ab = ((android.support.v7.app.e)n()).g();
        if (ab != null) {
            ab.a(true);
            // serviceName must not return null, because a switch on a null String throws
            // NullPointerException.
            switch (PrilaRenServices.serviceName(storage)) {
                case "Google Drive":
                    ab.a(R.drawable.ic_googledrive);
                break;
                case "Dropbox":
                    ab.a(R.drawable.ic_dropbox);
                break;
                case "OneDrive":
                    ab.a(R.drawable.ic_onedrive);
                break;
                default:
                    ab.a(R.drawable.my_ic_phone_android_white);
            }
        }


        return ret;
    }

    void confirmReauthorize()
    {
        ar.setVisibility(View.INVISIBLE);
        final String service = PrilaRenServices.serviceName(storage);
        final Context context = l();

        new AlertDialog.Builder(context)
                .setTitle(String.format("%s Account",service))
                .setMessage(String.format("%s is already authorized to access your %s account. Are you sure you want to reauthorize?",AppConfig.getInstance().appFullName, service))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrilaRenServices.getInstance().reauthorize(context, storage);
                        // Cancel does nothing and leaves the picker open.
                        n().finish();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Determine if a PrilaRen file should be selectable.
     * We don't support files with extensions other than the ones we want.
     */
    protected boolean isSelectable(CloudMetaData object) {
        // Folders keep the base result. In modes 0, 2 and 3, files also need a listed extension;
        // for example "Draft.FDX" passes because the path is lowercased.
        boolean result = super.b(object);
        if (result && !h(object)) {
            if (d_3 == 0 || d_3 == 2 || d_3 == 3) {
                result = false;
                String path = c(object);
                for (String extension : extensions) {
                    if (path.toLowerCase().endsWith(extension)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected boolean b(CloudMetaData object) {
        return isSelectable(object);
    }

    // Basic setup:

    public CloudMetaData getRootFolder()
    {
        // The root record is built locally from "/" without a service call.
        return d("/");
    }

    @Override
    public CloudMetaData ai()
    {
        return getRootFolder();
    }

    @Override
    public boolean ag()
    {
        // Returns false at "/" so navigation never goes above the root.
        if (d(e_2).equals("/"))
            return false;
        return super.ag();
    }


    // Generic type decorators.  These are the glue that connects PrilaRen to the picker base class.

    public String c(CloudMetaData item)
    {
        return item.getPath();
    }

    public String g(CloudMetaData item)
    {
        return item.getName();
    }

    /**
     * Builds metadata from the path alone, with no folder flag or time and no service call. For
     * example, "/a/b.fadein" gets the name "b.fadein", and "/" gets an empty name.
     */
    public CloudMetaData d(String path)
    {
        File file = new File(path);
        CloudMetaData record = new CloudMetaData();
        record.setName(file.getName());
        record.setPath(path);
        return record;
    }

    public String d(CloudMetaData object)
    {
        return object.getPath();
    }

    public Uri f(CloudMetaData sdcardFile)
    {
        String escapedPath = sdcardFile.getPath();
        // Uri.Builder.path takes a decoded path and the builder encodes it.
        Uri uri = new Uri.Builder()
                .authority("")
                .path(escapedPath)
                .build();

        return uri;
    }

    /**
     * Decorates file rows with the reconciled state of the matching local file.
     */
    public void bindItem(com.a.a.b<CloudMetaData>.b_2 holder, int position, CloudMetaData object) {

        // Only file rows are decorated; other holders go straight to the base binding.
        // reconcileOne scans the whole file list for every bound row.
        if (holder instanceof com.a.a.b.a) {
            ImportRequest item = reconciler.toRecord(object);
            reconciler.reconcileOne(item);

            com.a.a.b.a fileHolder = (com.a.a.b.a) holder;
            fileHolder.r.setText(item.fileName);
            fileHolder.s.setText(item.syncStatus);
            fileHolder.t = object;
            // A colorRes of 0 or less keeps the default text color.
            if (item.colorRes > 0)
                fileHolder.s.setTextColor(android.support.v4.content.b.c(l(),item.colorRes));

        }
        super.a(holder,position,object);

    }

    @Override
    public void a(com.a.a.b<CloudMetaData>.b_2 holder, int position, CloudMetaData object) {
        bindItem(holder, position, object);
    }

    // Navigation.  These use the above decorators.

    @Override
    public void a(View view, com.a.a.b.a viewHolder)
    {
        CloudMetaData contentEntry = (CloudMetaData) viewHolder.t;
        // The folder is remembered before either branch, so it is recorded even when an import
        // starts.
        PrilaRenServices.getInstance().rememberPath(storage,d(e_2));

        // In mode 3, or for folders, the base class handles the click. Any other file is imported.
        if (d_3==3 || h(contentEntry))
        {
            super.a(view,viewHolder);
        }
        else
            doImport2(contentEntry);

    }

    @Override
    public void c(final View view) {
        if (d_3 == 3)
        {
            PrilaRenServices.getInstance().rememberPath(storage,d(e_2));
            String name = ak();
            // Names starting with "/" are silently ignored and nothing is returned.
            if (name.startsWith("/")) {
                // toolbar edit?  ignore, don't allow special chars
            } else {
                final String path = com.a.a.m.a(d(e_2),name);
                final Uri uri = f(d(path));
                // Look up the chosen file in the background and record it as the current file.

                Thread thread  = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CloudMetaData item = storage.getMetadata(path);
                            AppConfig.getInstance().currentFile = reconciler.toRecord(item);
                            reconciler.reconcileOne(AppConfig.getInstance().currentFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // This runs even when the lookup fails, and currentFile then keeps its
                        // earlier value. It is called from this worker thread.
                        ag.a(uri);
                    }
                });
                thread.start();

            }
        }
        else {
            super.c(view);
        }
    }

    /**
     * Begin a file download from PrilaRen.
     */
    void startImport(final Activity activity, final ImportRequest request)
    {
        ar.setVisibility(View.VISIBLE);
        // for Fadein files, do import in background.
        CloudDownloader downloader = new CloudDownloader(storage,
                new CloudDownloader.DownloadListener() {
                    // onSourceTime fires from doInBackground before onFileReady, so this is set by
                    // the time the result intent is built.
                    long sourceTime;
                    @Override
                    public void onFileReady(File file) {
                        Intent data = new Intent();
                        data.putExtra("dataPath", file.getPath());
                        data.putExtra("currentPath", d(e_2));
                        data.putExtra("item", request);
                        data.putExtra("sourceTime", sourceTime);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();

                    }

                    @Override
                    public void onFailed(Exception error) {
                        ar.setVisibility(View.INVISIBLE);
                        FileUtils.showMessageDialog(
                                l(),
                                request.name,
                                "Unable to import: Download error.");
                        Log.e("PrilaRenPickerFragment","Unable to import: Download error.");
                    }

                    @Override
                    public void onSourceTime(long time) {
                        sourceTime = time;
                    }
                } );
        // sourceLabel is the cloud path and name is the sanitized local file name, matching the
        // downloader's params order.
        downloader.execute(request.sourceLabel,request.name);
    }

    /**
     * Import a file from PrilaRen.
     */
    public void doImport2(final CloudMetaData cloudFile)
    {
        Log.d("PrilaRenPickerFragment","doImport(): " + cloudFile.getPath());

        final ImportRequest item = reconciler.toRecord(cloudFile);
        // The name is sanitized before reconciling, so matching against the local list uses the
        // sanitized name.
        item.name = FileUtils.sanitizeName(item.name);
        reconciler.reconcileOne(item);

        // The lock check comes before the extension check, so a locked non-.fadein file reports
        // the lock.
        if (!item.isUnlocked())
        {
            FileUtils.showMessageDialog(
                    l(),
                    "Unable to Import",
                    String.format("Cannot overwrite '%s' when locked.", item.name));
            return;
        }

        String warn = item.getImportMessage(PrilaRenServices.serviceName(storage));

        // This check is case-sensitive, so "x.FADEIN" is rejected here even though isSelectable
        // accepts it.
        if (!cloudFile.getPath().endsWith(".fadein"))
        {
            FileUtils.showMessageDialog(
                    l(),
                    "Unsupported File Type",
                    "Only .fadein files may be imported.");
            return;
        }


        final Activity activity = n();
        // An empty warning means nothing would be overwritten, so the import starts without
        // asking.
        if (warn.isEmpty())
        {
            startImport(activity,item);
        }
        else
        {
            // ask for confirmation before overwriting.
            new AlertDialog.Builder(l())
                    .setTitle(item.name)
                    .setMessage(warn)
                    .setPositiveButton("Import", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startImport(activity,item);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    })
                    .show();
        }
    }

    /**
     * Pick an item handler.  Hides the progress bar before passing the item on.
     * @param item cloud-based item to select.
     */
    protected void selectItem(CloudMetaData item)
    {
        ar.setVisibility(View.INVISIBLE);
        super.a(item);
    }

    @Override
    protected void a(CloudMetaData item)
    {
        selectItem(item);
    }

    @Override
    public void a(android.support.v4.content.c loader)
    {
        ar.setVisibility(View.INVISIBLE);
        super.a(loader);
    }


    // folder navigation

    public boolean h(CloudMetaData file)
    {
        return file.getFolder();
    }

    public CloudMetaData e(CloudMetaData oldPath)
    {
        // we can get the meta data on its parent folder, but it's not
        // necessary since we just want the name.

        String path = oldPath.getPath();
        // The trailing slash is dropped first so "/a/b/" gives "/a". "/a" gives "" and "/" gives
        // "", and both become "/".
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0,path.length()-1);
        }
        int slashIdx = path.lastIndexOf('/');
        if (slashIdx > -1)
        {
            path = path.substring(0,slashIdx);
        }

        if (path.isEmpty())
            path = "/";

        return d(path);
    }

    private class FolderCreateTask extends AsyncTask<String,String,CloudMetaData>
    {

        @Override
        protected void onPreExecute()
        {
            ar.setVisibility(View.VISIBLE);
            ak.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .start();
        }

        /**
         * Returns null for no argument, or when the service throws IllegalArgumentException or
         * NotFoundException. Other exceptions are not caught here.
         */
        protected CloudMetaData createFolder(String... parms) {
            if (parms.length == 0) {
                return null;
            }
            String newFolder = parms[0];

            try {
                storage.createFolder(newFolder);
                return storage.getMetadata(newFolder);
            } catch (IllegalArgumentException|NotFoundException ignore) {
            }
            return null;
        }

        protected void onFolderCreated(CloudMetaData result) {
            ar.setVisibility(View.INVISIBLE);
            ak.animate()
                    .alpha(1f)
                    .setDuration(100)
                    .start();

            if (result != null) {

                l(result);
            } else {
                Toast.makeText(n(), R.string.nnf_create_folder_error, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        protected CloudMetaData doInBackground(String[] strings) {
            return createFolder(strings);
        }

        @Override
        protected void onPostExecute(CloudMetaData result)
        {
            onFolderCreated(result);
        }
    }

    /**
     * Creates a folder with the given name inside the current folder.
     */
    @Override
    public void b(String folderName) {

        // The folder name is joined with java.io.File, which uses "/" on Android.
        String newDir = new File(c(e_2), folderName).getPath();

        FolderCreateTask task = new FolderCreateTask();
        task.execute(newDir);
    }

    @Override
    public android.support.v4.content.c<android.support.v7.f.e<CloudMetaData>> ah()
    {
        return new a_2<android.support.v7.f.e<CloudMetaData>>(n()) {

            // Returns an empty list after an auth failure, when n() is null, or when a listed
            // exception is caught. Only entries passing isSelectable are kept.
            public android.support.v7.f.e<CloudMetaData> buildItems()
            {
                // Sets up a list with the appropriate notification/sorting/comparison parameters.
                android.support.v7.f.e<CloudMetaData> results = new android.support.v7.f.e<>(CloudMetaData.class,
                        new android.support.v7.widget.a.a<CloudMetaData>(null) {
                            public boolean a(CloudMetaData file1, CloudMetaData file2)
                            {
                                return b(file1,file2);
                            }
                            public boolean b(CloudMetaData file1, CloudMetaData file2)
                            {
                                return c(file1,file2);
                            }
                            public boolean c(CloudMetaData file1, CloudMetaData file2)
                            {
                                // Two entries are the same when their paths match ignoring case
                                // and their folder flags agree.
                                return file1.getPath().toLowerCase().equals(file2.getPath().toLowerCase())
                                        && CloudPickerFragment.this.h(file1)==CloudPickerFragment.this.h(file2);
                            }
                            // Folders sort before files, and within each group names sort ignoring
                            // case.
                            public int compare(CloudMetaData file1, CloudMetaData file2) {
                                if (CloudPickerFragment.this.h(file1) && !CloudPickerFragment.this.h(file2)) {
                                    return -1;
                                } else if (CloudPickerFragment.this.h(file2) && !CloudPickerFragment.this.h(file1)) {
                                    return 1;
                                } else
                                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                            }
                            public void a(int i, int i1) { }
                            public void b(int i, int i1) { }
                            public void c(int i, int i1) { }
                            public void d(int i, int i1) { }
                        },0);

                if (authFailed)
                    return results;



                if (CloudPickerFragment.this.n() == null)
                {
                    return results;
                }

                try {
                    if (e_2 != null &&
                            storage != null &&
                            CloudPickerFragment.this.n() != null) {

                        Log.d("PrilaRenPickerFragment", "getChildren for mService: "+PrilaRenServices.serviceName(storage));
                        List<CloudMetaData> all = storage.getChildren(e_2.getPath());
                        // Re-write back token if there was an authentication refresh.
                        if (CloudPickerFragment.this.n() != null) {
                            // The key "prilaren:" + service name must match wherever the saved
                            // storage string is read back.
                            PreferenceManager
                                    .getDefaultSharedPreferences(CloudPickerFragment.this.n())
                                    .edit()
                                    .putString("prilaren:" + PrilaRenServices.serviceName(storage), storage.saveAsString())
                                    .apply();
                        }

                        results.b();
                        for (CloudMetaData f : all) {
                            // Keep only the entries that pass the selectable filter.
                            if (isSelectable(f)) {
                                results.a(f);
                            }
                        }
                        results.c();
                    }
                } catch (AuthenticationException ex)
                {
                    Log.i("PrilaRenPickerFragment", "loadinBackground: AuthenticationException");
                    // Later loads skip the service until this flag is cleared.
                    authFailed = true;
                } catch (NotFoundException ex)
                {
                    // A missing folder leaves the list empty.
                    Log.e("PrilaRenPickerFragment", "loadInBackground: NotFoundException: "+e_2.getPath());
                } catch (RuntimeException ex)
                {
                    Log.e("PrilaRenPickerFragment", "loadInBackground: RuntimeException: "+ex.getMessage());
                }
                return results;
            }

            @Override
            public android.support.v7.f.e<CloudMetaData> d()
            {
                return buildItems();
            }

            @Override
            protected void j() {
                super.j();
                // Falls back to the root when e_2 is null or not a folder.
                if (e_2 == null || !CloudPickerFragment.this.h(e_2))
                {
                    e_2 = getRootFolder();
                }
                l();
            }

            @Override
            protected void r() {
                super.r();
            }
        };
    }
}
