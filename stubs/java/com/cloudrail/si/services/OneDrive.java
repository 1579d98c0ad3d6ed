// Stand-in for the cloud library: OneDrive, kept in a folder on this machine.
package com.cloudrail.si.services;

public class OneDrive extends FolderService {

    public OneDrive() {
        super("OneDrive");
    }
}
