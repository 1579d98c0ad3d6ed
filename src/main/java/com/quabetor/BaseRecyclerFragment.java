/*
 * Drives a folder picker. configure sets the mode and start folder, and onActivityCreated starts
 * loader 0. Every folder change goes through enterItem, which restarts the loader that the
 * subclass's getLoader builds for selectedItem. When onLoadFinished delivers the sorted items, the
 * adapter shows them after a fixed ".." row. Taps are ignored while pendingSelect is set; OK, or a
 * single-click pick, hands a Uri to the PickerHost activity, which ends the picker.
 */
package com.quabetor;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder listing in a RecyclerView: a ".." header row, then the folder's items as a loader
 * delivers them. Subclasses say what an item is (folder or not, name, path, parent, Uri) and how
 * a folder is loaded.
 */
public abstract class BaseRecyclerFragment<T> extends Fragment
        implements LoaderManager.LoaderCallbacks<SortedList<T>>, InputDialogFragment.OnNameEnteredListener {
    // 0 pick a file, 1 pick a folder, 2 pick a file or a folder, 3 new file
    protected int pickerType = 0;
    /**
     * Decides whether the folder shown may be returned when nothing is checked. Only onClickOk
     * reads it.
     */
    protected boolean allowDir = false;
    /**
     * When false, isSelectable rejects files, so a loader that filters with it lists only folders.
     */
    protected boolean allowFile = true;
    /**
     * When false, checking a file unchecks any other, so at most one file is ever checked.
     */
    protected boolean allowMultiple = false;
    /**
     * Shows the new-folder button. The folder itself is made by the subclass's onNameEntered.
     */
    protected boolean allowCreateDir = false;
    // The path the picker was started with (a folder, or in mode 3 the proposed file).
    protected String rootPath;
    /**
     * The proposed name in mode 3, shown in the name field; empty in the other modes.
     */
    protected String fileName = "";

    // The folder shown.
    protected T selectedItem;
    // True from the moment a folder is asked for until its listing arrives.
    protected boolean pendingSelect = false;
    protected View contentView;
    /**
     * The activity, set in onAttach. Its singleClick and allowExistingFile flags decide what a tap
     * does.
     */
    protected PickerHost<T> host;

    /**
     * Null until the first load finishes, and null again after a reset. While it is null the
     * adapter shows only the header.
     */
    protected SortedList<T> items;
    /**
     * Kept in tap order; onClickOk returns only the first entry.
     */
    protected final List<T> checkedItems = new ArrayList<>();
    protected ItemAdapter adapter;
    protected TextView currentDirView;
    protected TextView fileNameView;

    public void configure(String root, int pickerType, boolean allowDir, boolean allowFile,
                          boolean allowMultiple, boolean allowCreateDir) {
        this.rootPath = root;
        this.pickerType = pickerType;
        this.allowDir = allowDir;
        this.allowFile = allowFile;
        this.allowMultiple = allowMultiple;
        this.allowCreateDir = allowCreateDir;

        // A new file starts in the folder of the proposed file, with its name in the name field.
        // Otherwise the start path is a folder: taken as the parent of a name in it, each picker
        // marks it as a folder.
        T start = itemForPath(pickerType == 3 ? root : FileUtils.joinPath(root, "item"));
        if (pickerType == 3)
            fileName = getDisplayName(start);
        selectedItem = getParent(start);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a PickerHost, or this cast throws ClassCastException on
        // attach.
        host = (PickerHost<T>) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container);

        RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ItemAdapter();
        list.setAdapter(adapter);
        // The adapter exists before onActivityCreated starts the loader, so onLoadFinished always
        // has an adapter to notify.
        contentView = list;

        currentDirView = (TextView) view.findViewById(R.id.nnf_current_dir);
        fileNameView = (TextView) view.findViewById(R.id.nnf_text_filename);
        if (pickerType == 3)
            fileNameView.setText(fileName);
        else
            fileNameView.setVisibility(View.GONE);

        view.findViewById(R.id.nnf_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOk(v);
            }
        });
        view.findViewById(R.id.nnf_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel ends the activity with RESULT_CANCELED and no data.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        });
        View newFolder = view.findViewById(R.id.nnf_button_create_dir);
        newFolder.setVisibility(allowCreateDir ? View.VISIBLE : View.GONE);
        newFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewFolderDialog.show(getFragmentManager(), BaseRecyclerFragment.this);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists for id 0, for example after a
        // configuration change, instead of starting a new load.
        pendingSelect = true;
        getLoaderManager().initLoader(0, null, this);
    }

    protected abstract View inflateLayout(LayoutInflater inflater, ViewGroup container);

    /**
     * View types: 0 the ".." header, 1 a folder, 2 a file.
     */
    public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type);

    public abstract boolean isFolder(T item);

    public abstract String getDisplayName(T item);

    public abstract String getFullPath(T item);

    public abstract T itemForPath(String path);

    /**
     * The folder holding the item, or null when there is none.
     */
    public abstract T getParent(T item);

    public abstract Uri toUri(T item);

    /**
     * The top folder: going up stops there.
     */
    public abstract T getRootFolder();

    /**
     * The loader for the folder in selectedItem.
     */
    public abstract Loader<SortedList<T>> getLoader();

    /**
     * Whether an item is listed and may be picked: folders always (one goes through them),
     * files when files may be picked.
     */
    protected boolean isSelectable(T item) {
        return isFolder(item) || allowFile;
    }

    /**
     * Shows a folder.
     */
    protected void selectItem(T item) {
        enterItem(item);
    }

    /**
     * Goes into a folder: makes it the folder shown and loads its listing.
     */
    protected void enterItem(T item) {
        selectedItem = item;
        pendingSelect = true;
        // restartLoader, unlike initLoader, builds a fresh loader through getLoader, which reads
        // the selectedItem set just above.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Shows the parent folder. Returns false at the root, where nothing happens.
     */
    public boolean goUp() {
        T parent = getParent(selectedItem);
        // Paths are compared as strings, so the root is recognised even when getRootFolder returns
        // a new object. For example, with root /sdcard/Scripts, going up from
        // /sdcard/Scripts/Drafts reaches the root, and the next goUp returns false.
        if (parent == null || getFullPath(selectedItem).equals(getFullPath(getRootFolder())))
            return false;
        selectItem(parent);
        return true;
    }

    /**
     * The file name typed (mode 3).
     */
    public String getFileName() {
        return fileNameView.getText().toString();
    }

    /**
     * OK: in mode 3 the folder shown plus the typed name; otherwise the checked item, or with
     * none checked and folders allowed, the folder shown.
     */
    public void onClickOk(View view) {
        if (pickerType == 3) {
            String name = getFileName();
            // An invalid name shows a toast and keeps the picker open; nothing is returned.
            if (!FileUtils.isValidName(name)) {
                Toast.makeText(getActivity(), "Invalid name", Toast.LENGTH_SHORT).show();
                return;
            }
            // The result names a file that need not exist yet, built from the shown folder's path
            // and the typed name.
            host.onUriPicked(toUri(itemForPath(FileUtils.joinPath(getFullPath(selectedItem), name))));
        }
        else if (checkedItems.isEmpty()) {
            // With nothing checked and folders not allowed, OK does nothing and the picker stays
            // open.
            if (allowDir)
                host.onUriPicked(toUri(selectedItem));
        }
        else {
            host.onUriPicked(toUri(checkedItems.get(0)));
        }
    }

    public void onBindViewHolder(DirectoryViewHolder holder, int position, T item) {
        holder.item = item;
        holder.title.setText(getDisplayName(item));
        holder.badge.setVisibility(isFolder(item) ? View.VISIBLE : View.GONE);
        // The activated state marks checked rows; contains relies on the item's equals.
        holder.itemView.setActivated(checkedItems.contains(item));
    }

    /**
     * A tap on a file row: a folder is entered; a file is checked, and with single click picked.
     */
    public void onItemClick(View view, FileViewHolder holder) {
        if (isFolder(holder.item)) {
            selectItem(holder.item);
            return;
        }
        // A file tap goes through the long-click logic first, so onClickOk below finds the file in
        // checkedItems. In mode 3 the tap fills the name field instead.
        onItemLongClick(view, holder);
        if (host.singleClick)
            onClickOk(view);
    }

    /**
     * In mode 3 an existing file's name goes into the name field (when existing files are
     * allowed); otherwise the file is checked or unchecked.
     */
    public boolean onItemLongClick(View view, FileViewHolder holder) {
        if (pickerType == 3) {
            if (host.allowExistingFile)
                fileNameView.setText(getDisplayName(holder.item));
        }
        else {
            if (checkedItems.contains(holder.item)) {
                checkedItems.remove(holder.item);
            }
            else {
                if (!allowMultiple)
                    checkedItems.clear();
                checkedItems.add(holder.item);
            }
            // Rebinds every row, so the row checked before loses its activated state.
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    @Override
    public Loader<SortedList<T>> onCreateLoader(int id, Bundle args) {
        return getLoader();
    }

    @Override
    public void onLoadFinished(Loader<SortedList<T>> loader, SortedList<T> data) {
        pendingSelect = false;
        // Checks from the previous folder are dropped, since their items may not appear in the new
        // listing.
        checkedItems.clear();
        items = data;
        adapter.notifyDataSetChanged();
        // The loader may have replaced selectedItem, as FilePickerFragment does for a missing
        // folder, so the path shown is read after the load.
        if (selectedItem != null)
            currentDirView.setText(getFullPath(selectedItem));
    }

    @Override
    public void onLoaderReset(Loader<SortedList<T>> loader) {
        pendingSelect = false;
        // The old list is released, so the adapter falls back to showing the header row alone.
        items = null;
        adapter.notifyDataSetChanged();
    }

    protected class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 0;
            // Items sit one place below their adapter position because row 0 is the header. For
            // example, with three items, positions 1 to 3 map to items 0 to 2.
            return isFolder(items.get(position - 1)) ? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseRecyclerFragment.this.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Row 0 is the header and needs no binding. Every other row is cast to
            // DirectoryViewHolder, which file rows extend, so onCreateViewHolder must return one
            // for types 1 and 2.
            if (position > 0)
                BaseRecyclerFragment.this.onBindViewHolder((DirectoryViewHolder) holder, position, items.get(position - 1));
        }

        @Override
        public int getItemCount() {
            // Always at least 1, so the ".." row stays visible while a load runs and for an empty
            // folder.
            return items == null ? 1 : items.size() + 1;
        }
    }

    /**
     * The ".." row: goes up a folder.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public HeaderViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignored while a load is pending, so quick repeated taps cannot start overlapping
            // loads.
            if (!pendingSelect)
                goUp();
        }
    }

    /**
     * A folder row: a badge and the name. A tap shows the folder.
     */
    public class DirectoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView badge;
        public TextView title;
        public T item;

        public DirectoryViewHolder(View view) {
            super(view);
            badge = (ImageView) view.findViewById(R.id.nnf_item_badge);
            title = (TextView) view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // item is whatever was last bound to this row.
            if (!pendingSelect)
                selectItem(item);
        }
    }

    /**
     * A file row: the name and two more lines of text.
     */
    public class FileViewHolder extends DirectoryViewHolder implements View.OnLongClickListener {
        public TextView line1;
        public TextView line2;

        public FileViewHolder(View view) {
            super(view);
            line1 = (TextView) view.findViewById(R.id.nnf_item_line1);
            line2 = (TextView) view.findViewById(R.id.nnf_item_line2);
            // Only file rows take long clicks; a long click checks or unchecks the file without
            // the single-click pick.
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (!pendingSelect)
                onItemClick(v, this);
        }

        @Override
        public boolean onLongClick(View v) {
            return onItemLongClick(v, this);
        }
    }
}
