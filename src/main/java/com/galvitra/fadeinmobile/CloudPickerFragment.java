/*
 * A file picker that browses one cloud storage account through the AbstractPickerFragment base. An
 * AsyncTaskLoader lists the current folder's children off the UI thread, keeps only the entries
 * isSelectable accepts, and sorts folders ahead of files. Each file row gets its timestamp and
 * sync status from a CloudRecordSync record. A file click either starts a download of a .fadein
 * file through CloudDownloader, or, when pickerType is 3, works as a save target chosen by name.
 * setStorage creates both the storage and the reconciler that binding, loading and importing
 * depend on, so it has to run before any of them.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.SortedList;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cloudrail.si.exceptions.AuthenticationException;
import com.cloudrail.si.exceptions.NotFoundException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;
import com.quabetor.AbstractPickerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the view fragment that displays the file picker for CloudRail.
 */
public class CloudPickerFragment extends AbstractPickerFragment<CloudMetaData> {

    /**
     * Every listing, download, metadata lookup and folder creation goes through this; only
     * setStorage assigns it.
     */
    private CloudStorage storage;
    /**
     * Set by the loader after an AuthenticationException. While it is true, every later load
     * returns an empty list without contacting the service, and nothing here clears it.
     */
    boolean authFailed= false;

    /**
     * Created in setStorage from the same storage, so records are labelled with the service being
     * browsed.
     */
    private CloudRecordSync reconciler;
    /**
     * Checked against the lowercased path in isSelectable, so an entry written with capital
     * letters could never match.
     */
    private ArrayList<String> extensions = new ArrayList<>();



    /**
     * Assigns storage and reconciler together so that rows and imports are reconciled against the
     * service being listed.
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
        extensions.add(AppState.getInstance().fileExtension);
        extensions.add(".fdx");
        extensions.add(".fountain");
        extensions.add(".html");
        extensions.add(".txt");
    }

    /**
     * Makes the picker's toolbar the activity's action bar and shows a logo picked by service
     * name. Any name other than the three listed gets the phone icon.
     */
    @Override
    protected View inflateLayout(final LayoutInflater inflater, final ViewGroup container) {
        View ret = super.inflateLayout(inflater,container);

        // use the installed service's icon in lieu of a toolbar image.
        Toolbar toolbar = (Toolbar) ret.findViewById(R.id.nnf_picker_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(true);
            switch (CloudRailServices.serviceName(storage)) {
                case "Google Drive":
                    ab.setLogo(R.drawable.ic_googledrive);
                break;
                case "Dropbox":
                    ab.setLogo(R.drawable.ic_dropbox);
                break;
                case "OneDrive":
                    ab.setLogo(R.drawable.ic_onedrive);
                break;
                default:
                    ab.setLogo(R.drawable.my_ic_phone_android_white);
            }
        }


        return ret;
    }

    /**
     * Hides the progress bar and asks for confirmation. OK passes the context and storage to
     * CloudRailServices.reauthorize and closes the activity; Cancel only dismisses the dialog.
     */
    void confirmReauthorize()
    {
        progressBar.setVisibility(View.INVISIBLE);
        final String service = CloudRailServices.serviceName(storage);
        final Context context = getContext();

        new AlertDialog.Builder(context)
                .setTitle(String.format("%s Account",service))
                .setMessage(String.format("%s is already authorized to access your %s account. Are you sure you want to reauthorize?",AppState.getInstance().appFullName, service))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CloudRailServices.getInstance().reauthorize(context, storage);
                        getActivity().finish();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    /**
     * Determine if a CloudRail file should be selectable.
     * We don't support files with extensions other than the ones we want.
     */
    protected boolean isSelectable(CloudMetaData item) {
        // Starts from the base class's answer. Folders, and picker types other than 0, 2 and 3,
        // keep that answer unchanged. For those three types a file needs one of the listed
        // suffixes: 'Draft.FDX' passes because the path is lowercased first, while 'notes.pdf' is
        // rejected.
        boolean result = super.isSelectable(item);
        if (result && !isFolder(item)) {
            if (pickerType == 0 || pickerType == 2 || pickerType == 3) {
                result = false;
                String path = getPath(item);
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

    // Basic setup:

    @Override
    public CloudMetaData getRootFolder()
    {
        // Built locally by itemForPath, so no network call is made. For "/", File.getName gives an
        // empty name.
        return itemForPath("/");
    }

    @Override
    public boolean goUp()
    {
        // Stops at the root by exact comparison with "/", so the base class never moves above it.
        if (getFullPath(selectedItem).equals("/"))
            return false;
        return super.goUp();
    }


    // Generic type decorators.  These are the glue that connects CloudRail to the picker base class.

    public String getPath(CloudMetaData item)
    {
        // getPath and getFullPath both return the metadata path, so navigation and display use the
        // same string.
        return item.getPath();
    }

    public String getDisplayName(CloudMetaData item)
    {
        return item.getName();
    }

    /**
     * Builds metadata without asking the service, setting only name and path; every other field
     * keeps CloudMetaData's default. For "/Scripts/a.fadein" the name becomes "a.fadein".
     */
    public CloudMetaData itemForPath(String path)
    {
        File file = new File(path);
        CloudMetaData record = new CloudMetaData();
        record.setName(file.getName());
        record.setPath(path);
        return record;
    }

    public String getFullPath(CloudMetaData item)
    {
        return item.getPath();
    }

    /**
     * The URI has no scheme and an empty authority; the cloud path is the only part it carries.
     */
    public Uri toUri(CloudMetaData item)
    {
        return new Uri.Builder()
                .authority("")
                .path(item.getPath())
                .build();
    }

    /**
     * Decorates file rows with the reconciled state of the matching local file.
     */
    @Override
    public void onBindViewHolder(DirectoryViewHolder holder, int position, CloudMetaData object) {

        // Only file rows are decorated, and folder rows go straight to the base class. Each bind
        // builds a new record and reconciles it against the local list, so the status shown is the
        // one at bind time.
        if (holder instanceof FileViewHolder) {
            FileListItem item = reconciler.toRecord(object);
            reconciler.reconcileOne(item);

            FileViewHolder fileHolder = (FileViewHolder) holder;
            fileHolder.line1.setText(item.timestamp);
            fileHolder.line2.setText(item.syncStatus);
            // Keeps the metadata on the holder so onItemClick can read it back for this row.
            fileHolder.item = object;
            // A colorRes of 0 or less gets the default comment color, also on a recycled row.
            fileHolder.line2.setTextColor(ContextCompat.getColor(getContext(),
                    item.colorRes > 0 ? item.colorRes : R.color.filelist_comment));

        }
        super.onBindViewHolder(holder,position,object);

    }

    // Navigation.  These use the above decorators.

    @Override
    public void onItemClick(View view, FileViewHolder viewHolder)
    {
        // Remembers the folder being browsed for this service before acting, so it is saved
        // whether the click navigates or imports. When pickerType is 3 every click goes to the
        // base class, files included; otherwise folders navigate and files go to doImport.
        CloudMetaData contentEntry = viewHolder.item;
        CloudRailServices.getInstance().rememberPath(storage,getFullPath(selectedItem));

        if (pickerType==3 || isFolder(contentEntry))
        {
            super.onItemClick(view,viewHolder);
        }
        else
            doImport(contentEntry);

    }

    @Override
    public void onClickOk(final View view) {
        // In save mode the typed name is joined to the current folder with joinPath. A name that
        // starts with "/" is dropped without any message. Other picker types use the base class's
        // OK handling.
        if (pickerType == 3)
        {
            CloudRailServices.getInstance().rememberPath(storage,getFullPath(selectedItem));
            String name = getFileName();
            if (name.startsWith("/")) {
                // toolbar edit?  ignore, don't allow special chars
            } else {
                final String path = com.quabetor.FileUtils.joinPath(getFullPath(selectedItem),name);
                final Uri uri = toUri(itemForPath(path));
                // Look up the chosen file in the background and record it as the current file.

                Thread thread  = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This is a network call, which is why it runs on the worker thread
                            // rather than the UI thread.
                            CloudMetaData item = storage.getMetadata(path);
                            // An existing file gets a reconciled record with the same status
                            // fields that doImport checks for its own records.
                            AppState.getInstance().currentFile = reconciler.toRecord(item);
                            reconciler.reconcileOne(AppState.getInstance().currentFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // No file by that name: nothing would be overwritten.
                            AppState.getInstance().currentFile = new FileListItem(false);
                        }
                        // This runs even when the lookup fails, as for a new file. It is called
                        // from this worker thread.
                        host.onUriPicked(uri);
                    }
                });
                thread.start();

            }
        }
        else {
            super.onClickOk(view);
        }
    }

    /**
     * Begin a file download from CloudRail.
     */
    void startImport(final Activity activity, final FileListItem request)
    {
        // The progress bar stays visible until the download either finishes the activity or
        // reports failure.
        progressBar.setVisibility(View.VISIBLE);
        // for Fadein files, do import in background.
        CloudDownloader downloader = new CloudDownloader(storage,
                new CloudDownloader.DownloadListener() {
                    // onSourceTime fills this on the download thread before onFileReady runs on
                    // the UI thread, so the result intent carries the cloud modification time.
                    long sourceTime;
                    @Override
                    public void onFileReady(File file) {
                        // Returns the temp file path, the folder being browsed, the reconciled
                        // record and the source time to the calling activity, then closes the
                        // picker.
                        Intent data = new Intent();
                        data.putExtra("dataPath", file.getPath());
                        data.putExtra("currentPath", getFullPath(selectedItem));
                        data.putExtra("item", request);
                        data.putExtra("sourceTime", sourceTime);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();

                    }

                    @Override
                    public void onFailed(Exception error) {
                        // The picker stays open after a failed download, so another file can be
                        // chosen.
                        progressBar.setVisibility(View.INVISIBLE);
                        FileUtils.showMessageDialog(
                                getContext(),
                                request.name,
                                "Unable to import: Download error.");
                        Log.e("CloudRailPickerFragment","Unable to import: Download error.");
                    }

                    @Override
                    public void onSourceTime(long time) {
                        sourceTime = time;
                    }
                } );
        // sourceLabel holds the cloud path and name holds the name doImport sanitized, which
        // becomes the temp file's name.
        downloader.execute(request.sourceLabel,request.name);
    }

    /**
     * Import a file from CloudRail.
     */
    public void doImport(final CloudMetaData cloudFile)
    {
        // Checks run in this order: lock state, then file type, then overwrite confirmation. The
        // name is sanitized before reconciling, so matching against local files and naming the
        // temp file both use the sanitized form.
        Log.d("CloudRailPickerFragment","doImport(): " + cloudFile.getPath());

        final FileListItem item = reconciler.toRecord(cloudFile);
        item.name = FileUtils.sanitizeName(item.name);
        reconciler.reconcileOne(item);

        // A locked local copy blocks the import before the file type is even looked at.
        if (!item.isUnlocked())
        {
            FileUtils.showMessageDialog(
                    getContext(),
                    "Unable to Import",
                    String.format("Cannot overwrite '%s' when locked.", item.name));
            return;
        }

        // Computed here but only used once the extension check passes.
        String warn = item.getImportMessage(CloudRailServices.serviceName(storage));

        // Lowercased as in isSelectable, so "x.FADEIN" is accepted here too.
        if (!cloudFile.getPath().toLowerCase().endsWith(".fadein"))
        {
            FileUtils.showMessageDialog(
                    getContext(),
                    "Unsupported File Type",
                    "Only .fadein files may be imported.");
            return;
        }


        // Captured now so the dialog callback passes this same activity to startImport.
        final Activity activity = getActivity();
        // An empty message starts the download at once; any other message is shown in a dialog,
        // and the download waits for Import.
        if (warn.isEmpty())
        {
            startImport(activity,item);
        }
        else
        {
            // ask for confirmation before overwriting.
            new AlertDialog.Builder(getContext())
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
    @Override
    protected void selectItem(CloudMetaData item)
    {
        progressBar.setVisibility(View.INVISIBLE);
        super.selectItem(item);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // The loader's data is discarded, so any progress shown for it is hidden.
        progressBar.setVisibility(View.INVISIBLE);
        super.onLoaderReset(loader);
    }


    // folder navigation

    public boolean isFolder(CloudMetaData file)
    {
        return file.getFolder();
    }

    /**
     * Parent paths come from string handling alone, with no service call.
     */
    public CloudMetaData getParent(CloudMetaData item)
    {
        // we can get the meta data on its parent folder, but it's not
        // necessary since we just want the name.

        String path = item.getPath();
        // Worked through: "/a/b/" is trimmed to "/a/b", then cut at the last slash to "/a". "/a"
        // is cut to "" and becomes "/". "/" skips the trim, is cut at index 0 to "", and also
        // becomes "/".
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

        // A parent is a folder; marked so, the loader lists it instead of falling back to "/".
        CloudMetaData parent = itemForPath(path);
        parent.setFolder(true);
        return parent;
    }

    /**
     * Creates a folder off the UI thread. onPreExecute fades the list and shows progress;
     * doInBackground calls createFolder; onPostExecute passes the result to onFolderCreated, which
     * restores the view and either enters the new folder or shows a toast.
     */
    private class FolderCreateTask extends AsyncTask<String,String,CloudMetaData>
    {

        @Override
        protected void onPreExecute()
        {
            progressBar.setVisibility(View.VISIBLE);
            contentView.animate()
                    .alpha(0f)
                    .setDuration(animationDuration)
                    .start();
        }

        protected CloudMetaData createFolder(String... params) {
            if (params.length == 0) {
                return null;
            }
            String newFolder = params[0];

            // Only IllegalArgumentException and NotFoundException become a null result and so the
            // error toast; other exceptions are not caught here.
            try {
                storage.createFolder(newFolder);
                // Reads back the metadata after creating, so enterItem gets the service's own
                // record, including its folder flag.
                return storage.getMetadata(newFolder);
            } catch (IllegalArgumentException|NotFoundException ignore) {
            }
            return null;
        }

        protected void onFolderCreated(CloudMetaData result) {
            progressBar.setVisibility(View.INVISIBLE);
            contentView.animate()
                    .alpha(1f)
                    .setDuration(animationDuration)
                    .start();

            if (result != null) {

                enterItem(result);
            } else {
                Toast.makeText(getActivity(), R.string.nnf_create_folder_error, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        protected CloudMetaData doInBackground(String[] params) {
            return createFolder(params);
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
    public void onNameEntered(String folderName) {

        // java.io.File joins the path and the name: "/Scripts" and "Drafts" give
        // "/Scripts/Drafts", and at the root, "/" and "Drafts" give "/Drafts".
        String newDir = new File(getPath(selectedItem), folderName).getPath();

        new FolderCreateTask().execute(newDir);
    }

    @Override
    public Loader<SortedList<CloudMetaData>> getLoader()
    {
        return new AsyncTaskLoader<SortedList<CloudMetaData>>(getActivity()) {

            // Returns an empty list after an auth failure, when getActivity() is null, or when a listed
            // exception is caught. Only entries passing isSelectable are kept.
            @Override
            public SortedList<CloudMetaData> loadInBackground()
            {
                // Sets up a list with the appropriate notification/sorting/comparison parameters.
                SortedList<CloudMetaData> results = new SortedList<>(CloudMetaData.class,
                        new SortedListAdapterCallback<CloudMetaData>(null) {
                            public boolean areContentsTheSame(CloudMetaData file1, CloudMetaData file2)
                            {
                                return areItemsTheSame(file1,file2);
                            }
                            // Same path ignoring case plus the same folder flag counts as one
                            // item, so "A.fadein" and "a.fadein" in one folder can collapse into a
                            // single entry.
                            public boolean areItemsTheSame(CloudMetaData file1, CloudMetaData file2)
                            {
                                return file1.getPath().toLowerCase().equals(file2.getPath().toLowerCase())
                                        && CloudPickerFragment.this.isFolder(file1)==CloudPickerFragment.this.isFolder(file2);
                            }
                            public int compare(CloudMetaData file1, CloudMetaData file2) {
                                if (CloudPickerFragment.this.isFolder(file1) && !CloudPickerFragment.this.isFolder(file2)) {
                                    return -1;
                                } else if (CloudPickerFragment.this.isFolder(file2) && !CloudPickerFragment.this.isFolder(file1)) {
                                    return 1;
                                } else
                                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                            }
                            public void onInserted(int position, int count) { }
                            public void onRemoved(int position, int count) { }
                            public void onMoved(int fromPosition, int toPosition) { }
                            public void onChanged(int position, int count) { }
                        },0);

                if (authFailed)
                    return results;



                if (CloudPickerFragment.this.getActivity() == null)
                {
                    return results;
                }

                try {
                    if (selectedItem != null &&
                            storage != null &&
                            CloudPickerFragment.this.getActivity() != null) {

                        Log.d("CloudRailPickerFragment", "getChildren for mService: "+CloudRailServices.serviceName(storage));
                        // A network call on the loader's thread. It can throw the exceptions
                        // handled below, in which case the list comes back empty.
                        List<CloudMetaData> all = storage.getChildren(selectedItem.getPath());
                        // Re-write back token if there was an authentication refresh.
                        if (CloudPickerFragment.this.getActivity() != null) {
                            // The key "prilaren:" + service name must match wherever the saved
                            // storage string is read back.
                            PreferenceManager
                                    .getDefaultSharedPreferences(CloudPickerFragment.this.getActivity())
                                    .edit()
                                    .putString("prilaren:" + CloudRailServices.serviceName(storage), storage.saveAsString())
                                    .apply();
                        }

                        // Batching gathers the adds into a single sorted update pass.
                        results.beginBatchedUpdates();
                        for (CloudMetaData f : all) {
                            // Keep only the entries that pass the selectable filter.
                            if (isSelectable(f)) {
                                results.add(f);
                            }
                        }
                        results.endBatchedUpdates();
                    }
                } catch (AuthenticationException ex)
                {
                    Log.i("CloudRailPickerFragment", "loadinBackground: AuthenticationException");
                    // Later loads then return early from the authFailed check without calling the
                    // service.
                    authFailed = true;
                } catch (NotFoundException ex)
                {
                    // Logged only; the empty list is still returned to the picker.
                    Log.e("CloudRailPickerFragment", "loadInBackground: NotFoundException: "+selectedItem.getPath());
                } catch (RuntimeException ex)
                {
                    Log.e("CloudRailPickerFragment", "loadInBackground: RuntimeException: "+ex.getMessage());
                }
                return results;
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Falls back to the root when selectedItem is null or not a folder.
                if (selectedItem == null || !CloudPickerFragment.this.isFolder(selectedItem))
                {
                    selectedItem = getRootFolder();
                }
                // forceLoad runs loadInBackground each time loading starts, so no cached result is
                // reused.
                forceLoad();
            }

            @Override
            protected void onReset() {
                super.onReset();
            }
        };
    }
}
