// Stand-in for the cloud library: a service whose files are kept in a folder on this machine.
package com.cloudrail.si.services;

import com.cloudrail.si.CloudRail;
import com.cloudrail.si.exceptions.AuthenticationException;
import com.cloudrail.si.exceptions.NotFoundException;
import com.cloudrail.si.interfaces.CloudStorage;
import com.cloudrail.si.types.CloudMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The folder is the system property "cloudrail.root", else the environment variable
 * CLOUDRAIL_ROOT, else "cloudrail" in java.io.tmpdir; each service has its own subfolder there.
 * Cloud paths start with "/" at that subfolder.
 */
abstract class FolderService implements CloudStorage {

    private final String folderName;
    private String signedIn;

    FolderService(String folderName) {
        this.folderName = folderName;
    }

    private File toFile(String path) {
        // Every call reads and writes this local folder without any network, so no call here fails
        // on a connection, as a call on a real service can.
        String folder = System.getProperty("cloudrail.root", System.getenv("CLOUDRAIL_ROOT"));
        if (folder == null)
            folder = new File(System.getProperty("java.io.tmpdir"), "cloudrail").getPath();
        File root = new File(folder, folderName);
        root.mkdirs();
        return new File(root, path);
    }

    /**
     * Signs in with the response CloudRail holds, if any; there is no account behind it. A response
     * that carries an error refuses the sign-in.
     */
    private synchronized void signIn() {
        if (signedIn != null)
            return;
        String response = CloudRail.takeAuthenticationResponse();
        if (response != null && response.contains("error="))
            throw new AuthenticationException(response);
        signedIn = UUID.randomUUID().toString();
    }

    private CloudMetaData toMetaData(String path, File file) {
        CloudMetaData data = new CloudMetaData();
        data.setName(file.getName());
        data.setPath(path);
        data.setFolder(file.isDirectory());
        data.setModifiedAt(file.lastModified());
        return data;
    }

    @Override
    public List<CloudMetaData> getChildren(String folderPath) {
        signIn();
        File[] files = toFile(folderPath).listFiles();
        if (files == null)
            throw new NotFoundException(folderPath);
        List<CloudMetaData> children = new ArrayList<>();
        for (File file : files)
            children.add(toMetaData(new File(folderPath, file.getName()).getPath(), file));
        return children;
    }

    @Override
    public CloudMetaData getMetadata(String path) {
        signIn();
        File file = toFile(path);
        if (!file.exists())
            throw new NotFoundException(path);
        return toMetaData(path, file);
    }

    @Override
    public InputStream download(String filePath) {
        signIn();
        try {
            return new FileInputStream(toFile(filePath));
        } catch (FileNotFoundException e) {
            throw new NotFoundException(filePath);
        }
    }

    @Override
    public void upload(String filePath, InputStream stream) {
        signIn();
        try (OutputStream out = new FileOutputStream(toFile(filePath))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) > 0)
                out.write(buffer, 0, count);
        } catch (FileNotFoundException e) {
            throw new NotFoundException(filePath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws IllegalArgumentException when the folder exists or its parent does not.
     */
    @Override
    public void createFolder(String folderPath) {
        signIn();
        if (!toFile(folderPath).mkdir())
            throw new IllegalArgumentException(folderPath);
    }

    @Override
    public synchronized String saveAsString() {
        return signedIn;
    }

    @Override
    public synchronized void loadAsString(String saved) {
        // Any non-null string counts as signed in here, even one this class never gave out,
        // whereas a real service restores its stored sign-in from the string.
        signedIn = saved;
    }

    @Override
    public synchronized void logout() {
        signedIn = null;
    }
}
