/*
 * New-folder name dialog. show attaches the listener and displays the dialog under the tag
 * "new_folder_fragment", and an entered name is accepted only when FileUtils.isValidName passes.
 */
package com.quabetor;

public class NewFolderDialog extends InputDialogFragment {

    public static void show(android.support.v4.app.FragmentManager fragmentManager, final OnNameEnteredListener listener) {
        InputDialogFragment dialog = new NewFolderDialog();
        dialog.setListener(listener);
        dialog.show(fragmentManager, "new_folder_fragment");
    }

    @Override
    protected boolean validateName(String name) {
        return FileUtils.isValidName(name);
    }
}
