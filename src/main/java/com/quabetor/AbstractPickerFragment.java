/*
 * Base picker fragment that adds a swipe-to-refresh list, a fade-out with an optional progress bar
 * while a folder loads, per-type row layouts and save-mode guards. Selecting a folder fades the
 * list out, then restarts loader 0 once the fade time has passed. onLoadFinished and onLoaderReset
 * hide the progress bar and fade the list back in. In save mode, as reported by the hosting
 * PickerHost, the filename field is disabled and taps and long clicks select nothing.
 */
package com.quabetor;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class AbstractPickerFragment<T> extends BaseRecyclerFragment<T> {
    /**
     * Length in milliseconds of the fade and of the delay before reloading; set once to 100 in the
     * constructor.
     */
    protected final int animationDuration;
    /**
     * Set to true when a swipe refresh reloads the current folder.
     */
    protected boolean refreshing = false;
    /**
     * When true, selecting a folder shows progressBar until loading ends.
     */
    public boolean showProgressOnLoad = false;
    public ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;

    public AbstractPickerFragment() {
        super();
        animationDuration = 100;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Get a reference to the SwipeRefreshLayout
        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        // A refresh re-selects the current folder, which restarts its loader. The swipe spinner is
        // stopped immediately rather than when loading ends.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                selectItem(selectedItem);
                // stop refresher here:
                swipeRefresh.setRefreshing(false);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The activity is cast to PickerHost, so this fragment must be hosted by one. The filename
        // field may be absent from the layout, hence the null check.
        if(((PickerHost)getActivity()).isSaveMode()) {
            TextView filename = (TextView)view.findViewById(R.id.nnf_text_filename);
            if(filename != null) {
                filename.setEnabled(false);
            }}

        return view;
    }

    @Override
    protected View inflateLayout(LayoutInflater inflater,
                                 ViewGroup container) {
        return inflater.inflate(R.layout.my_fragment_filepicker, container, false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // 0: header, 2: checkable file, anything else: directory
        if(type == 0) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.my_filepicker_listitem_header, parent, false);
            return new HeaderViewHolder(view);
        }
        else  if(type == 2) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.my_filepicker_listitem_checkable, parent, false);
            return new FileViewHolder(view);
        }
        else {
            View view =  LayoutInflater.from(getActivity()).inflate(R.layout.my_filepicker_listitem_dir, parent, false);
            return new DirectoryViewHolder(view);
        }
    }

    @Override
    protected void selectItem(final T item) {
        // Folders are reloaded in place; any other item is passed to enterItem.
        if(isFolder(item)) {
            selectedItem = item;
            pendingSelect = true;
            contentView.animate().alpha(0.0f).setDuration(animationDuration).start();
            if(showProgressOnLoad)
                progressBar.setVisibility(View.VISIBLE);
            // let the animations actually do something
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    // restartLoader makes loader 0 load again even if it already exists for the
                    // previous folder. With animationDuration at 100, the reload starts 100 ms
                    // after the fade begins, when the list is fully transparent.
                    getLoaderManager().restartLoader(0, null, AbstractPickerFragment.this);
                }}, animationDuration);
        }
        else
            enterItem(item);
    }

    @Override
    public void onLoadFinished(Loader<SortedList<T>> loader, SortedList<T> data) {
        // Runs whether or not progress was shown. INVISIBLE keeps the bar's layout space, so the
        // list does not shift.
        progressBar.setVisibility(View.INVISIBLE);
        contentView.animate().alpha(1.0f).setDuration(animationDuration).start();
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<SortedList<T>> loader) {
        progressBar.setVisibility(View.INVISIBLE);
        contentView.animate().alpha(1.0f).setDuration(animationDuration).start();
        super.onLoaderReset(loader);
    }

    @Override
    public void onBindViewHolder(DirectoryViewHolder holder, int position, T item) {
        super.onBindViewHolder(holder, position, item);
        // Runs after the base bind, so the visible badge and the getDisplayName title override
        // whatever it set.
        holder.badge.setVisibility(View.VISIBLE);
        holder.title.setText(getDisplayName(item));
    }

    @Override
    public void onItemClick(View view, FileViewHolder holder) {
        // no accidental selections for save mode
        if(!((PickerHost)getActivity()).isSaveMode())
            super.onItemLongClick(view, holder);
    }

    /**
     * Returning true consumes the long click in save mode, so no selection starts.
     */
    @Override
    public boolean onItemLongClick(View view, FileViewHolder holder) {
        // no accidental selections for save mode
        if(((PickerHost)getActivity()).isSaveMode())
            return true;
        else
            return super.onItemLongClick(view, holder);
    }
}
