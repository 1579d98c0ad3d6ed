// Stand-in for the cloud library: Google Drive, kept in a folder on this machine.
package com.cloudrail.si.services;

public class GoogleDrive extends FolderService {

    public GoogleDrive() {
        super("GoogleDrive");
    }
}
