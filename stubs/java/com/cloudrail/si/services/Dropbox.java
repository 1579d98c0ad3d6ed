// Stand-in for the cloud library: Dropbox, kept in a folder on this machine.
package com.cloudrail.si.services;

public class Dropbox extends FolderService {

    public Dropbox() {
        super("Dropbox");
    }
}
