/*
 * Moves a document's files between the data, work, temp and recovery directories named by
 * AppState, and supplies stream, text and JSON file helpers plus small UI and string utilities. A
 * document is a set of sibling files sharing one base name with .data, .html and optional .fadein
 * extensions, and every copy, move, delete and backup method here derives all three from that base
 * name. copyToWorkDir prepares the work directory by clearing it, copying .data and .html, then
 * unpacking the .fadein zip. Byte copies go through copyStream, and I/O errors are caught and
 * logged instead of thrown.
 */
package com.galvitra.fadeinmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Any theme other than sepia or lightgray falls back to white.
     */
    static String colorForTheme(String theme) {
        switch (theme) {
            case "sepia":
                return "#fff0d0";
            case "lightgray":
                return "#d8d8d8";
        }
        return "#ffffff";
    }

    /**
     * Scales by display density without rounding; 8 dp at density 2.0 gives 16.0 px.
     */
    static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .show();
    }

    static void showSnackbar(View view, String message) {
        Snackbar.make(view, message, 5000).show();
    }

    /**
     * Recurses into each subdirectory and logs only plain files at debug level.
     */
    static void logFilesRecursive(String dir) {
        File directory = new File(dir);
        File[] fList = directory.listFiles();
        for (File file : fList) {
            if (file.isDirectory()) {
                logFilesRecursive(file.getPath());
            } else {
                Log.d("Util", String.format("listFiles: %s", file.getPath()));
            }
        }
    }

    /**
     * Strips only a trailing .fadein, .data or .html, so '/docs/Pilot.data' gives 'Pilot' while
     * 'notes.txt' is returned whole; a name like '.html' keeps its dot because lastIndexOf returns
     * 0 and the cut needs an index above 0.
     */
    static String baseName(String path) {
        String baseName = new File(path).getName();
        if (baseName.endsWith(".fadein") || baseName.endsWith(".data") || baseName.endsWith(".html")) {
            int lastIndex = baseName.lastIndexOf('.');
            if (lastIndex > 0)
                baseName = baseName.substring(0, lastIndex);
        }
        return baseName;
    }

    /**
     * Each slash becomes a space and every '#' is dropped, so 'Act 1/Scene #2' becomes 'Act 1
     * Scene 2'.
     */
    public static String sanitizeName(String name) {
        name = name.replace("/", " ");
        name = name.replace("#", "");
        return name;
    }

    /**
     * Clearing first keeps files of a previously opened document out of this one, while the .js
     * and .css files that clearWorkDir spares stay in place.
     */
    public static void copyToWorkDir(String baseName) {
        clearWorkDir();

        File dataFile = new File(AppState.getInstance().dataDir, baseName + ".data");
        File htmlFile = new File(AppState.getInstance().dataDir, baseName + ".html");
        File fadeinFile = new File(AppState.getInstance().dataDir, baseName + ".fadein");

        // Copy data and html files
        copyFile(dataFile, new File(AppState.getInstance().workDir, baseName + ".data"));
        copyFile(htmlFile, new File(AppState.getInstance().workDir, baseName + ".html"));

        // The .fadein is an optional zip; each entry is written straight from the ZipInputStream,
        // whose reads stop at the end of the current entry.
        if (fadeinFile.exists()) {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(fadeinFile))) {
                File workDir = new File(AppState.getInstance().workDir, "");
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File target = new File(AppState.getInstance().workDir, entry.getName());
                    // document.xml is skipped without a log; any other entry is written only if
                    // its canonical path lies inside the work directory, so a name like '../x' is
                    // logged and left out.
                    if (!entry.getName().equals("document.xml") && isInsideDir(workDir, target)) {
                        copyFile(zip, target);
                    } else if (!entry.getName().equals("document.xml")) {
                        Log.e("Util", "copyToWorkDir(): Skipping entry outside work dir: " + entry.getName());
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e("Util", "copyToWorkDir(): FileNotFoundException for FileInputStream: " + fadeinFile.getPath());
            } catch (IOException e) {
                // An IOException from isInsideDir also lands here and ends extraction of the
                // remaining entries.
                Log.e("Util", "copyToWorkDir(): IOException in zip.getNextEntry(): " + fadeinFile.getPath());
            }
        }

        if (AppState.getInstance().debug) {
            logFilesRecursive(AppState.getInstance().workDir);
        }
    }

    /**
     * Canonical paths resolve '..' and symbolic links; the trailing separator stops
     * '/data/work2/a' from passing as inside '/data/work'.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Only top-level plain files are deleted; .js and .css names survive, and subdirectories are
     * left untouched.
     */
    public static void clearWorkDir() {
        File dir = new File(AppState.getInstance().workDir);
        for (File file : dir.listFiles()) {
            String name = file.getName();
            if (!name.endsWith(".js") && !name.endsWith(".css") && !file.isDirectory()) {
                file.delete();
            }
        }
    }

    /**
     * File.delete does not remove a non-empty directory, so such subdirectories and their contents
     * remain.
     */
    public static void clearTempDir() {
        File dir = new File(AppState.getInstance().tempDir);
        for (File file : dir.listFiles()) {
            file.delete();
        }
    }

    /**
     * Accepts any one of a document's three files, backs the document up when both .data and .html
     * exist, using the .data file's modification time, then deletes whichever files exist; it
     * returns true regardless of the deletions.
     */
    static boolean deleteDocument(File file) {
        String baseName = baseName(file.getName());
        File sourceFadein = new File(file.getParent(), baseName + ".fadein");
        File sourceData = new File(file.getParent(), baseName + ".data");
        File sourceHtml = new File(file.getParent(), baseName + ".html");
        if (sourceData.exists() && sourceHtml.exists()) {
            FileUtils.copyToRecovery(sourceData);
        }

        if (sourceData.exists())
            sourceData.delete();
        if (sourceHtml.exists())
            sourceHtml.delete();
        if (sourceFadein.exists())
            sourceFadein.delete();

        return true;
    }

    /**
     * Returns false at once when .data or .html is missing; otherwise every copy is tried and the
     * result is true only when each succeeded, a missing .fadein counting as success. The stamp
     * comes from the file's modification time, not the current time.
     */
    static boolean copyToRecovery(File file) {
        String baseName = baseName(file.getName());
        File sourceData = new File(file.getParent(), baseName + ".data");
        File sourceHtml = new File(file.getParent(), baseName + ".html");
        File sourceFadein = new File(file.getParent(), baseName + ".fadein");
        if (!sourceData.exists() || !sourceHtml.exists())
            return false;

        String name = baseName;
        // A name already ending in a hyphen and 14 digits loses those 15 characters before
        // restamping, so 'Pilot-' plus 14 digits becomes 'Pilot' plus one fresh stamp, not two.
        if (baseName.matches(".*(-[0-9]{14})")) {
            // baseName fits the pattern /.*-yyyyMMddHHmmss/
            name = baseName.substring(0, baseName.length() - 15);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String backupName = name + "-" + sdf.format(new Date(file.lastModified()));
        Log.d("Util", String.format("copyToRecovery(%s, %s)", baseName, backupName));

        File destData = new File(AppState.getInstance().recoveryDir, backupName + ".data");
        boolean dataCopied = copyFile(sourceData, destData);

        File destHtml = new File(AppState.getInstance().recoveryDir, backupName + ".html");
        boolean htmlCopied = copyFile(sourceHtml, destHtml);

        boolean fadeinCopied = true;
        if (sourceFadein.exists()) {
            File destFadein = new File(AppState.getInstance().recoveryDir, backupName + ".fadein");
            fadeinCopied = copyFile(sourceFadein, destFadein);
        }

        boolean allSucceeded = dataCopied && htmlCopied && fadeinCopied;

        if (!allSucceeded) {
            Log.d("Util", "copyToRecovery() failed");
        }
        return allSucceeded;
    }

    static boolean moveDocument(String baseName, String sourcePath, String destPath) {
        return moveDocument(baseName, sourcePath, destPath, "");
    }

    /**
     * An empty newName keeps the base name. Sources are deleted only after both .data and .html
     * copied, so a failed copy leaves the original; success also needs both deletions, while the
     * .fadein deletion is not counted.
     */
    static boolean moveDocument(String baseName, String sourcePath, String destPath, String newName) {
        if (newName.isEmpty())
            newName = baseName;

        Log.d("Util", String.format("moveDocumentFromTo(%s, %s, %s, '%s')", baseName, sourcePath, destPath, newName));
        boolean copied = copyDocument(baseName, sourcePath, destPath, newName);
        boolean dataDeleted = false;
        boolean htmlDeleted = false;
        if (copied) {
            // Remove fadein from source dir
            File sourceFadein = new File(sourcePath, baseName + ".fadein");
            sourceFadein.delete();

            // Remove data and html files from source dir
            File sourceData = new File(sourcePath, baseName + ".data");
            dataDeleted = sourceData.delete();
            File sourceHtml = new File(sourcePath, baseName + ".html");
            htmlDeleted = sourceHtml.delete();
        }
        boolean allSucceeded = copied && dataDeleted && htmlDeleted;

        if (!allSucceeded) {
            Log.d("Util", "moveDocumentFromTo() failed");
        }

        return allSucceeded;
    }

    static boolean copyDocument(String baseName, String sourcePath, String destPath) {
        return copyDocument(baseName, sourcePath, destPath, "");
    }

    /**
     * Existing targets are overwritten; only the .data and .html copies decide the result, so a
     * missing source .fadein is logged by copyFile but does not fail the copy.
     */
    static boolean copyDocument(String baseName, String sourcePath, String destPath, String newName) {
        if (newName.isEmpty())
            newName = baseName;

        Log.d("Util", String.format("copyDocumentFromTo(%s, %s, %s, '%s')", baseName, sourcePath, destPath, newName));
        File sourceFadein = new File(sourcePath, baseName + ".fadein");
        File destFadein = new File(destPath, newName + ".fadein");
        copyFile(sourceFadein, destFadein);

        File sourceData = new File(sourcePath, baseName + ".data");
        File destData = new File(destPath, newName + ".data");
        boolean dataCopied = copyFile(sourceData, destData);

        File sourceHtml = new File(sourcePath, baseName + ".html");
        File destHtml = new File(destPath, newName + ".html");
        boolean htmlCopied = copyFile(sourceHtml, destHtml);

        boolean allSucceeded = dataCopied && htmlCopied;

        if (!allSucceeded) {
            Log.d("Util", "copyDocumentFromTo() failed");
        }

        return allSucceeded;
    }

    /**
     * The input opens first, so a missing source throws before the destination exists and no empty
     * target is created; an existing destination is truncated.
     */
    static boolean copyFile(File source, File dest) {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            return copyStream(in, out);
        } catch (IOException e) {
            Log.e("Util", String.format("copyFile: Unable to copy '%s' to '%s'", source.getPath(), dest.getPath()));
            e.printStackTrace();
        }
        return false;
    }

    static boolean copyFile(InputStream in, File file) {
        // The input is left open: it may be a zip positioned at its next entry.
        try (OutputStream out = new FileOutputStream(file)) {
            return copyStream(in, out);
        } catch (IOException e) {
            Log.e("Util", String.format("copyFile: Unable to copy InputStream to '%s'", file.getPath()));
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is flushed or closed here, which
     * is left to the caller.
     */
    static boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            Log.e("Util", "copyFile: Unable to copy InputStream to OutputStream");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the platform default charset and returns an empty string when the file cannot be
     * opened, or whatever was read before an error.
     */
    static String readFile(String path) {
        StringBuilder sb = new StringBuilder();
        int numRead = 0;
        boolean done = false;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            char[] buffer = new char[1024];

            while (!done) {
                numRead = reader.read(buffer);
                if (numRead > 0)
                    sb.append(buffer, 0, numRead);
                // Reading stops after the first read that does not fill the whole buffer,
                // including the -1 at end of file.
                if (numRead != 1024)
                    done = true;
            }
            reader.close();
        } catch (IOException e) {
            Log.e("Util", "Cannot read from: " + path);
            e.printStackTrace();
        }

        return sb.toString();
    }

    static boolean writeFile(String path, String content) {
        try {
            File file = new File(path);
            byte[] contentInBytes = content.getBytes();

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(contentInBytes);
            fos.close();
            return true;
        } catch (IOException e) {
            Log.e("Util", "Cannot write to: " + path);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null for an empty or unreadable file and for invalid JSON, so callers must check for
     * null.
     */
    static JSONObject readJson(String path) {
        String result = FileUtils.readFile(path);
        JSONObject json = null;

        if (!result.isEmpty()) {
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                Log.e("Util", "readJSONFile: JSONException reading: " + path);
            }
        }

        return json;
    }

    static boolean writeJson(String path, JSONObject json) {
        return FileUtils.writeFile(path, json.toString());
    }

    /**
     * URLEncoder writes a space as '+'; the replace turns it into '%20', so 'my file' becomes
     * 'my%20file', while a literal '+' is already '%2B'.
     */
    static String urlEncode(String s) {
        try {
            s = URLEncoder.encode(s, "UTF-8");
            s = s.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.e("Util", "UnsupportedEncodingException: " + s);
        }
        return s;
    }

    /**
     * Mirrors urlEncode: '%20' goes back to '+', which URLDecoder reads as a space, so 'my%20file'
     * decodes to 'my file'.
     */
    static String urlDecode(String s) {
        try {
            s = s.replace("%20", "+");
            s = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Util", "UnsupportedEncodingException: " + s);
        }
        return s;
    }

    /**
     * Decides each quote from the previous character only: at the start of text or after a
     * newline, space, hyphen, slash or opening bracket it opens, elsewhere it closes. So 'say
     * "hi"' gets “ then ”, and the apostrophe in don't becomes ’.
     */
    static String smartQuotes(String s) {
        char c;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (c == '"' || c == '\'') {
                Character cPrev = '\0';
                if (i > 0)
                    cPrev = s.charAt(i - 1);
                boolean start = (cPrev == '\0' || cPrev == '\n' || cPrev == ' ' || cPrev == '-' || cPrev == '/' || cPrev == '[' || cPrev == '{' || cPrev == '(');
                if (c == '"')
                    c = start ? '\u201c' : '\u201d';
                else if (c == '\'')
                    c = start ? '\u2018' : '\u2019';
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
