/*
 * Builds a note editor from its arguments: the text, an optional background colour and a read-only
 * flag. getText reads back whatever is in the field.
 */
package com.galvitra.fadeinmobile;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Shows a note's text for editing. A read-only note is shown but marked cancelled, so its text
 * does not go back to the caller.
 */
public class NoteEditFragment extends Fragment {

    EditText editText;
    /**
     * Stays false unless the note is read-only; nothing here sets it back.
     */
    boolean cancelled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edittext, container, false);
        // Arguments must be set before the fragment is shown, or the first getString throws on a
        // null bundle.
        Bundle args = getArguments();

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Note");
        }

        editText = (EditText) view.findViewById(R.id.editText);
        editText.setText(args.getString("text", ""));
        String backgroundColor = args.getString("backgroundColor", "");
        if (!backgroundColor.isEmpty()) {
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for a string it cannot parse.
            editText.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        if (args.getBoolean("readOnly", false)) {
            cancelled = true;
            // A null key listener stops typing while the text stays visible.
            editText.setKeyListener(null);
        }
        return view;
    }

    String getText() {
        // Valid only after onCreateView has set editText.
        return editText.getText().toString();
    }
}
