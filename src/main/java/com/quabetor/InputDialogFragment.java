/*
 * Shows an AlertDialog titled "New folder" with a single-line EditText, and keeps the dialog open
 * until OK sees a valid name. Subclasses may override validateName; by default it refuses only an
 * empty or null name.
 */
package com.quabetor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a name. OK hands a name that validateName accepts to the listener and closes; any
 * other name is refused and the dialog stays open.
 */
public class InputDialogFragment extends DialogFragment {

    public interface OnNameEnteredListener {
        void onNameEntered(String name);
    }

    /**
     * May be null; OK then only closes the dialog.
     */
    private OnNameEnteredListener listener;
    private EditText editText;

    public void setListener(OnNameEnteredListener listener) {
        this.listener = listener;
    }

    protected boolean validateName(String name) {
        return !TextUtils.isEmpty(name);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        editText = new EditText(getActivity());
        editText.setId(android.R.id.edit);
        editText.setSingleLine();
        editText.setHint("Name");
        return new AlertDialog.Builder(getActivity())
                .setTitle("New folder")
                .setView(editText)
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel", null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here rather than on the builder, so that OK does not close the dialog by itself.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                if (validateName(name)) {
                    if (listener != null)
                        listener.onNameEntered(name);
                    dismiss();
                }
                else {
                    // The error appears on the field, and the typed text stays for correction.
                    editText.setError("Invalid name");
                }
            }
        });
    }
}
