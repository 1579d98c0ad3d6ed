package com.galvitra.fadeinmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest
{
    private static final String STYLES = "<styles><style name=\"Unformatted Text\"/><style name=\"Scene Heading\"/>"
            + "<style name=\"Action\"/><style name=\"Character\"/><style name=\"Parenthetical\"/>"
            + "<style name=\"Dialogue\"/><style name=\"Transition\"/><style name=\"Shot\"/></styles>\n";

    private static final String SCRIPT = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
            + "<document type=\"Open Screenplay Format document\" version=\"30\">\n" + STYLES
            + "<paragraphs>\n"
            + "<para><style basestylename=\"Scene Heading\"/><text>INT. HOUSE - DAY</text></para>\n"
            + "<para><style basestylename=\"Action\"/><text>Plain </text><text bold=\"1\">bold</text><text> &amp; more</text></para>\n"
            + "<para><style basestylename=\"Action\" align=\"center\"/><text>CENTRED</text></para>\n"
            + "<para><style basestylename=\"Character\" dualdialogue=\"1\"/><text>ANNA</text></para>\n"
            + "<para><style basestylename=\"Dialogue\"/><text>Hello.</text></para>\n"
            + "<para><style basestylename=\"Character\"/><text>BEN</text></para>\n"
            + "<para><style basestylename=\"Parenthetical\"/><text>quietly</text></para>\n"
            + "<para><style basestylename=\"Dialogue\"/><text>Hi.</text></para>\n"
            + "</paragraphs>\n"
            + "<lists><characters><character name=\"ANNA\" color=\"red\"/><character name=\"BEN\"/></characters>"
            + "<locations><location name=\"HOUSE\"/></locations>"
            + "<scene_intros><scene_intro name=\"INT. \"/><scene_intro name=\"EXT. \"/></scene_intros></lists>\n"
            + "</document>\n";

    private File makeFadein(String name, String entryName, String content) throws Exception
    {
        File file = new File(AppState.getInstance().tempDir, name + ".fadein");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(content.getBytes("UTF-8"));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("notes.txt"));
        zip.write("kept".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return file;
    }

    private static String readEntry(File zipFile, String entryName) throws Exception
    {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try
        {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
            {
                if (!e.getName().equals(entryName)) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileUtils.copyStream(zip, out);
                return out.toString("UTF-8");
            }
            return null;
        }
        finally
        {
            zip.close();
        }
    }

    private static Elements paragraphs(String name)
    {
        String html = FileUtils.readFile(new File(AppState.getInstance().dataDir, name + ".html").getPath());
        return Jsoup.parse(html).select("div.script > p[class]");
    }

    private static void assertNothingLeft(String name)
    {
        for (String dir : new String[]{AppState.getInstance().dataDir, AppState.getInstance().tempDir})
        {
            assertFalse(new File(dir, name + ".data").exists());
            assertFalse(new File(dir, name + ".html").exists());
        }
    }

    /** Runs the import task as the document list does; what reaches its listener. */
    private static List<Object> importWithTask(File src) throws Exception
    {
        final List<Object> results = new ArrayList<>();
        FileImportTask task = new FileImportTask(RuntimeEnvironment.getApplication(), new FileImportTask.FileImportListener()
        {
            @Override
            public void onError(Exception e)
            {
                results.add(e);
            }

            @Override
            public void onResult(boolean result)
            {
                results.add(result);
            }
        });
        task.execute(src.getPath(), new FileListItem());
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void importTaskTurnsFadeinIntoDataAndHtml() throws Exception
    {
        List<Object> results = importWithTask(makeFadein("Imported", "document.xml", SCRIPT));
        assertEquals("[true]", results.toString());

        Elements ps = paragraphs("Imported");
        List<String> classes = new ArrayList<>();
        for (Element p : ps) classes.add(p.className());
        assertEquals("[SceneHeading, Action, Action, Character, Dialogue, Character, Parenthetical, Dialogue]", classes.toString());
        assertEquals("Plain bold & more", ps.get(1).text());
        assertEquals("bold", ps.get(1).select("b").text());
        assertEquals("text-align: center;", ps.get(2).attr("style"));
        assertEquals("ANNA", ps.get(3).text());
        assertEquals("BEN ^", ps.get(5).text());
        assertEquals("(quietly)", ps.get(6).text());

        JSONObject data = FileUtils.readJson(new File(AppState.getInstance().dataDir, "Imported.data").getPath());
        assertNotNull(data);
        assertEquals(30, data.getInt("document_version"));
        JSONObject lists = data.getJSONObject("lists");
        assertEquals("ANNA", lists.getJSONArray("characters").getJSONObject(0).getString("name"));
        assertTrue(lists.getJSONArray("characters").getJSONObject(0).getString("data").contains("color=\"red\""));
        assertEquals("HOUSE", lists.getJSONArray("locations").getJSONObject(0).getString("name"));
        assertEquals("[\"INT. \",\"EXT. \"]", lists.getJSONArray("scene_intros").toString());
    }

    @Test
    public void exportWritesDocumentXmlThatImportsBack() throws Exception
    {
        FileListItem item = new FileListItem();
        item.name = "Original";
        assertTrue(new FadeInImporter().importFile(makeFadein("Original", "document.xml", SCRIPT), item));
        // locations stored as plain names have no data
        String dataPath = new File(AppState.getInstance().dataDir, "Original.data").getPath();
        JSONObject data = FileUtils.readJson(dataPath);
        data.getJSONObject("lists").put("locations", new JSONArray().put("HOUSE"));
        assertTrue(FileUtils.writeJson(dataPath, data));

        File exported = new FadeInExporter().export(item);
        assertNotNull(exported);
        String xml = readEntry(exported, "document.xml");
        assertTrue(xml, xml.contains("<style basestylename=\"Action\"/>\n<text>Plain </text>\n<text bold=\"1\">bold</text>\n<text> &amp; more</text>"));
        assertTrue(xml, xml.contains("<style basestylename=\"Action\" align=\"center\"/>"));
        assertTrue(xml, xml.contains("<style basestylename=\"Character\" dualdialogue=\"1\"/>\n<text>ANNA</text>"));
        assertTrue(xml, xml.contains("<text>BEN</text>"));
        assertTrue(xml, xml.contains("<text>quietly</text>"));
        assertTrue(xml, xml.contains("<character name=\"ANNA\" color=\"red\"/>\n<character name=\"BEN\"/>"));
        assertTrue(xml, xml.contains("<location name=\"HOUSE\"/>"));
        assertTrue(xml, xml.contains("<scene_intro name=\"INT. \"/>"));
        assertEquals("kept", readEntry(exported, "notes.txt"));

        File back = new File(AppState.getInstance().tempDir, "Back.fadein");
        assertTrue(exported.renameTo(back));
        assertTrue(new FadeInImporter().importFile(back, new FileListItem()));
        assertEquals(paragraphs("Original").outerHtml(), paragraphs("Back").outerHtml());
    }

    @Test
    public void importTaskReportsAnImporterError() throws Exception
    {
        // fewer styles than the paragraphs look up
        String fewStyles = SCRIPT.replace(STYLES, "<styles><style name=\"Action\"/></styles>\n");
        List<Object> results = importWithTask(makeFadein("Few", "document.xml", fewStyles));
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof Exception);
    }

    @Test
    public void savingADocumentKeepsItsLocationData() throws Exception
    {
        String script = SCRIPT.replace("<location name=\"HOUSE\"/>", "<location name=\"HOUSE\" color=\"blue\"/>");
        assertTrue(new FadeInImporter().importFile(makeFadein("Placed", "document.xml", script), new FileListItem()));
        FadeInDocument document = new FadeInDocument();
        document.load(new File(AppState.getInstance().dataDir, "Placed.data").getPath());
        assertTrue(document.save());
        document.load(document.filePath);
        assertEquals("HOUSE", document.locations.get(0).name);
        assertTrue(document.locations.get(0).data.contains("color=\"blue\""));
    }

    private static int openFiles()
    {
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void copyingAndUnpackingADocumentCloseTheirFiles() throws Exception
    {
        assertTrue(new FadeInImporter().importFile(makeFadein("Shut", "document.xml", SCRIPT), new FileListItem()));
        String dataDir = AppState.getInstance().dataDir;
        assertTrue(new File(dataDir, "Shut.fadein").exists());
        int before = openFiles();
        FileUtils.copyDocument("Shut", dataDir, dataDir, "Shut copy");
        FileUtils.copyToWorkDir("Shut");
        assertTrue(openFiles() <= before);
        assertTrue(new File(dataDir, "Shut copy.html").exists());
        assertEquals("kept", FileUtils.readFile(new File(AppState.getInstance().workDir, "notes.txt").getPath()));
    }

    @Test
    public void documentWithSecuritySettingsIsRefused() throws Exception
    {
        String secured = SCRIPT.replace("<paragraphs>", "<fadein_settings security=\"1\"/>\n<paragraphs>");
        assertFalse(new FadeInImporter().importFile(makeFadein("Secured", "document.xml", secured), new FileListItem()));
        assertNothingLeft("Secured");
    }

    @Test
    public void fadeinWithoutDocumentXmlFails() throws Exception
    {
        assertFalse(new FadeInImporter().importFile(makeFadein("Empty", "other.xml", SCRIPT), new FileListItem()));
        assertNothingLeft("Empty");
    }

    @Test
    public void brokenXmlFails() throws Exception
    {
        String broken = SCRIPT.substring(0, SCRIPT.indexOf("</paragraphs>"));
        assertFalse(new FadeInImporter().importFile(makeFadein("Broken", "document.xml", broken), new FileListItem()));
        assertNothingLeft("Broken");
    }
}
