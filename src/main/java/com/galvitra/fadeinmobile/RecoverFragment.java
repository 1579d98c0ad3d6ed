/*
 * Shows the backups kept in the recovery directory and lets the user restore or permanently delete
 * them. loadBackups scans the directory for .data files whose base name ends in a hyphen and 14
 * digits, builds one FileListItem per backup whose .data parses as JSON and whose .html exists,
 * sorts them newest first and binds them through BackupListAdapter; base names without that suffix
 * are deleted on the spot. Tapping a row asks to recover it, while a long press or the row's
 * detail icon opens a Recover / Delete menu. The backups list is shared by the adapter and every
 * handler, which address items by their position in it.
 */
package com.galvitra.fadeinmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecoverFragment extends android.support.v4.app.Fragment {

    /**
     * Message shown in place of the list when there are no backups; updateEmptyView toggles it.
     */
    private TextView emptyView;

    /**
     * Binds each FileListItem to a row of the given layout, reusing convertView when the list
     * offers one, and sets the row's source icon and detail button.
     */
    private class BackupListAdapter extends ArrayAdapter<FileListItem> {
        Context context;
        int layoutRes;
        /**
         * The same list object as backups, so removals made by the fragment show up here once
         * notifyDataSetChanged runs.
         */
        List<FileListItem> items;

        BackupListAdapter(Context context, int layoutRes, List<FileListItem> items) {
            super(context, layoutRes, items);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(layoutRes, parent, false);
            }

            final FileListItem item = items.get(position);
            // Recording the position on each bind lets the detail button's listener find this
            // item's current place in backups even after rows are recycled or the list changes.
            item.index = position;

            TextView nameView = (TextView) view.findViewById(R.id.name);
            nameView.setText(item.name);

            TextView timestampView = (TextView) view.findViewById(R.id.timestamp);
            timestampView.setText(item.timestamp);

            TextView syncView = (TextView) view.findViewById(R.id.comment);
            syncView.setText(item.syncStatus);

            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            // The source name comes from the backup's 'source' JSON key; a known label shows its
            // matching icon, and an empty or unknown value hides the icon view.
            if (!item.sourceName.isEmpty()) {
                switch (item.sourceName) {
                    case "Google Drive":
                        iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.googledrive));
                        iconView.setVisibility(View.VISIBLE);
                        break;
                    case "Dropbox":
                        iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dropbox));
                        iconView.setVisibility(View.VISIBLE);
                        break;
                    case "OneDrive":
                        iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.onedrive));
                        iconView.setVisibility(View.VISIBLE);
                        break;
                    case "Device Storage":
                        iconView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.device));
                        iconView.setVisibility(View.VISIBLE);
                        break;

                    default:
                        iconView.setVisibility(View.GONE);
                        break;
                }
            } else {
                iconView.setVisibility(View.GONE);
            }

            ImageView detailView = (ImageView) view.findViewById(R.id.detail);
            // loadBackups marks each item pending, so the detail button stays visible for the rows
            // it builds.
            if (!item.pending) {
                detailView.setVisibility(View.INVISIBLE);
            }
            // A new listener is attached on every bind so a recycled row never opens the menu for
            // the item it showed before.
            detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(item.index);
                }
            });

            return view;
        }
    }

    private ArrayList<FileListItem> backups;
    private BackupListAdapter adapter;
    private ListView backupList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recover, container, false);
        backupList = (ListView)view.findViewById(R.id.listView);

        // The fragment's toolbar becomes the activity's support action bar, with an up arrow and
        // the recover title.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.recover);
        }

        emptyView = (TextView) view.findViewById(R.id.no_documents);

        // loadBackups needs backupList and emptyView, so it runs only after both are looked up.
        loadBackups();

        return view;
    }

    /**
     * Rebuilds everything from disk on each call: a fresh list and adapter replace the old ones,
     * then the items are read, sorted and the listeners attached.
     */
    public void loadBackups() {
        backups = new ArrayList<FileListItem>();
        adapter = new BackupListAdapter(getActivity(), R.layout.filelistitem, backups);
        backupList.setAdapter(adapter);

        // One LONG date-time format both writes each timestamp and parses it back for sorting, so
        // the two stay in step.
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

        File dir = new File(AppState.getInstance().recoveryDir);
        for (String path : dir.list()) {
            if (path.endsWith(".data")) {
                File dataFile = new File(AppState.getInstance().recoveryDir, path);
                // Strips '.data', so 'Pilot-' plus 14 digits plus '.data' yields the stamped base
                // name; the matching .html and .fadein are found from it.
                String baseName = path.substring(0, path.length() - ".data".length());

                // Only base names ending in a hyphen and 14 digits count as backups; cutting 15
                // characters leaves the document name shown to the user.
                if (baseName.matches(".*(-[0-9]{14})")) {
                    String name = baseName.substring(0, baseName.length() - 15);

                    File fileData = new File(AppState.getInstance().recoveryDir, baseName + ".data");
                    File fileHtml = new File(AppState.getInstance().recoveryDir, baseName + ".html");

                    // A backup needs both files; a .data without its .html is skipped and left on
                    // disk.
                    if (fileData.exists() && fileHtml.exists()) {
                        String dataStr = FileUtils.readFile(dataFile.getPath());
                        try {
                            JSONObject data = new JSONObject(dataStr);

                            FileListItem item = new FileListItem();
                            item.name = name;
                            // sourceLabel keeps the full stamped base name, which confirmRecover
                            // and confirmDelete later use to find the files.
                            item.sourceLabel = baseName;
                            item.sourceName = data.optString("source", "");
                            item.pending = true;
                            // The shown time comes from the .data file's modification time, not
                            // from the digits in its name.
                            item.timestamp = dateFormat.format(fileData.lastModified());
                            backups.add(item);
                        } catch (JSONException e) {
                            Log.e("RecoverFragment", "JSONException for: " + dataFile.getPath());
                        }
                    }
                } else {
                    // Base names without the stamp are removed together with their .html and
                    // .fadein siblings, so stray files do not stay in the recovery directory.
                    File oldFileFadein = new File(AppState.getInstance().recoveryDir, baseName + ".fadein");
                    if (oldFileFadein.exists()) {
                        oldFileFadein.delete();
                    }
                    File oldFileData = new File(AppState.getInstance().recoveryDir, baseName + ".data");
                    if (oldFileData.exists()) {
                        oldFileData.delete();
                    }
                    File oldFileHtml = new File(AppState.getInstance().recoveryDir, baseName + ".html");
                    if (oldFileHtml.exists()) {
                        oldFileHtml.delete();
                    }
                }
            }
        }

        // Comparing the second timestamp to the first sorts newest first; a timestamp that fails
        // to parse compares as equal to its partner.
        Collections.sort(backups, new Comparator() {
            public int compare(Object o1, Object o2) {
                FileListItem d1 = (FileListItem) o1;
                FileListItem d2 = (FileListItem) o2;
                try {
                    return dateFormat.parse(d2.timestamp).compareTo(dateFormat.parse(d1.timestamp));
                } catch (ParseException e) {
                    Log.e("RecoverFragment", "createListView: ParseException");
                    return 0;
                }
            }
        });

        updateEmptyView();

        backupList.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The click position indexes backups directly, which matches the adapter
                    // because both use the same list.
                    confirmRecover(backups.get(position));
                }
            });

        backupList.setOnItemLongClickListener(
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Returning true marks the long press handled, so the list does not also open
                    // the context menu registered below.
                    showItemMenu(position);
                    return true;
                }
            });

        registerForContextMenu(backupList);
    }

    /**
     * An empty list gets zero-height dividers and the message; otherwise dividers are 1 dp. The
     * adapter is notified either way, which is what refreshes the rows after a deletion.
     */
    private void updateEmptyView() {
        if (backups.size() == 0) {
            backupList.setDividerHeight(0);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            backupList.setDividerHeight((int)FileUtils.dpToPx(getContext(), 1));
            emptyView.setVisibility(View.INVISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a two-option dialog whose labels and icons run in parallel; choice 0 recovers and
     * choice 1 deletes the backup at index.
     */
    public void showItemMenu(final int index) {
        ArrayList<String> options = new ArrayList<String>();
        ArrayList<Integer> icons = new ArrayList<>();

        options.add("Recover");
        icons.add(R.drawable.detail_recover);

        options.add("Delete Permanently");
        icons.add(R.drawable.detail_delete);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setAdapter(new IconListAdapter(getActivity(), options, icons), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == 0) {
                    confirmRecover(backups.get(index));
                } else if (which == 1) {
                    confirmDelete(backups.get(index));
                }
            }
        });
        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builderSingle.show();
    }

    /**
     * Recovery copies the backup's files into the data directory under the same stamped base name,
     * so the backup itself stays in the recovery directory; the activity then finishes with
     * RESULT_OK.
     */
    public void confirmRecover(final FileListItem item) {
        new AlertDialog.Builder(getContext())
            .setTitle(String.format("Recover Backup for '%s'", item.name))
            .setMessage("Do you want to recover this backup?")
            .setPositiveButton("Recover", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Recover document (copy backup to data directory)
                    FileUtils.copyDocument(item.sourceLabel, AppState.getInstance().recoveryDir, AppState.getInstance().dataDir);

                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
    }

    /**
     * Deletes whichever of the backup's .fadein, .data and .html files exist, then removes the
     * item from backups and refreshes the list and empty message.
     */
    public void confirmDelete(final FileListItem item) {
        new AlertDialog.Builder(getContext())
            .setTitle(String.format("Delete Backup for '%s'", item.name))
            .setMessage("Are you sure you want to permanently delete this backup? This cannot be undone.")
            .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    File file = new File(AppState.getInstance().recoveryDir, item.sourceLabel + ".fadein");
                    if (file.exists()) {
                        file.delete();
                    }
                    file = new File(AppState.getInstance().recoveryDir, item.sourceLabel + ".data");
                    if (file.exists()) {
                        file.delete();
                    }
                    file = new File(AppState.getInstance().recoveryDir, item.sourceLabel + ".html");
                    if (file.exists()) {
                        file.delete();
                    }

                    backups.remove(item);
                    updateEmptyView();
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();

    }
}
