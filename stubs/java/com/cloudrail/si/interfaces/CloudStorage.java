// Stand-in for the cloud library: the calls the app makes on a storage service.
package com.cloudrail.si.interfaces;

import com.cloudrail.si.types.CloudMetaData;

import java.io.InputStream;
import java.util.List;

public interface CloudStorage {

    List<CloudMetaData> getChildren(String folderPath);

    CloudMetaData getMetadata(String path);

    InputStream download(String filePath);

    /**
     * Writes the stream to filePath, replacing a file that is already there.
     */
    void upload(String filePath, InputStream stream);

    void createFolder(String folderPath);

    /**
     * The signed-in state as a string for loadAsString, or null while signed out.
     */
    String saveAsString();

    void loadAsString(String saved);

    /**
     * Forgets the signed-in state, so the next call signs in again.
     */
    void logout();
}
