/*
 * Converts a zipped screenplay file into two files the app keeps side by side: a JSON metadata
 * file and an HTML body. importFile opens the archive and hands the first document.xml entry to
 * parseDocument. parseDocument walks the XML root's children, stores settings, styles, lists and
 * other sections in jsonData as raw XML strings or arrays, and renders the paragraphs section into
 * htmlBody through parseParagraphs. Both buffers are instance fields that only grow, so one
 * instance serves one import. After parsing, importFile adds source metadata, writes both files to
 * the temp folder, removes partial output on failure and moves the pair into the data folder on
 * success.
 */
package com.galvitra.fadeinmobile;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Holds the parsed JSON and generated HTML between parseDocument and the file writes in
 * importFile. Inherited fields such as styles, documentVersion, revision, characters, locations
 * and sceneIntros are filled in as their sections are met.
 */
class FadeInImporter extends FadeInDocument {
    /**
     * Collects every section except the paragraphs, and is written as the .data file with a
     * four-space indent.
     */
    private JSONObject jsonData   = new JSONObject();
    /**
     * Built strictly in order: header, body start, script start, the rendered paragraphs, script
     * end, then footer.
     */
    private StringBuilder htmlBody = new StringBuilder();

    // import an .fadein file (unzip and parse)
    boolean importFile(File src, FileListItem item) {
        // The base name, passed through identifier (which returns it unchanged), names both the
        // .data and .html outputs.
        String baseName = FileUtils.baseName(src.getName());
        baseName = this.identifier(baseName);

        // The existing .data file under this name in the data folder goes to copyToRecovery before
        // any new output is written or moved.
        FileUtils.copyToRecovery(new File(AppState.getInstance().dataDir, baseName+".data"));

        boolean success = false;
        // try-with-resources closes the zip stream and the file stream under it on every path,
        // including the break after parsing.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(src))) {
            ZipEntry entry;
            // Only the first entry named exactly document.xml is parsed and all other entries are
            // skipped; if no entry matches, success stays false.
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals("document.xml")) {
                    // The zip stream is positioned at this entry, so parseDocument reads only that
                    // entry's bytes.
                    success = parseDocument(zip);
                    break;
                }
            }
        } catch (FileNotFoundException e1) {
            Log.e("FIImporter","importFadeIn(): FileNotFoundException for FileInputStream: " + src.getPath());
            return false;
        } catch (IOException e) {
            Log.e("FIImporter","importFadeIn(): IOException in zip.getNextEntry(): " + src.getPath());
            return false;
        }

        // A missing document.xml or a failed parse returns here, before the cleanup below, so the
        // source file is kept in those cases.
        if (!success) return false;

        File dataFile = new File(AppState.getInstance().tempDir, baseName+".data");
        File htmlFile = new File(AppState.getInstance().tempDir, baseName+".html");
        try {
            // Metadata is added only after a successful parse, and timeAdjust always starts at 0.
            this.jsonData.put("importTime", System.currentTimeMillis());
            this.jsonData.put("timeAdjust", 0);
            // Each source field is stored only when set: an empty string or a modifiedTime of 0
            // adds no key. The keys map sourceName to source, sourceLabel to sourcePath,
            // sourcePath to sourceID and sourceKey to sourceRevision.
            if (!item.sourceName.isEmpty()) this.jsonData.put("source", item.sourceName);
            if (!item.sourceLabel.isEmpty()) this.jsonData.put("sourcePath", item.sourceLabel);
            if (!item.sourcePath.isEmpty()) this.jsonData.put("sourceID", item.sourcePath);
            if (item.modifiedTime != 0) this.jsonData.put("sourceTime", item.modifiedTime);
            if (!item.sourceKey.isEmpty()) this.jsonData.put("sourceRevision", item.sourceKey);

            // Both files go to the temp folder first, and the data file is written before the
            // HTML. A failure in the second write can therefore leave only the .data file, which
            // the checks below remove.
            FileUtils.writeFile(dataFile.getPath(), jsonData.toString(4));
            FileUtils.writeFile(htmlFile.getPath(), htmlBody.toString());
        } catch (JSONException e) {
            Log.e("FIImporter", "importFadeIn(): JSONException writing: " + baseName+".data");
            success = false;
        } catch (Exception e) {
            Log.e("FIImporter", "importFadeIn(): Exception writing: " + baseName);
            success = false;
        }
        // Together the two checks keep the pair consistent: afterwards either both files exist and
        // success is true, or neither file is left in the temp folder. Example: when success is
        // false and both files exist, the first check deletes the data file and the second then
        // deletes the HTML file.
        if (!success || !htmlFile.exists()) { // Writing failed or HTML file missing
            success = false;
            // If data file exists, then delete it
            if (dataFile.exists()) dataFile.delete();
        }
        if (!dataFile.exists()) { // Data failed to write
            // From this point on a failure also deletes the source file, unlike the early returns
            // above.
            success = false;
            // If html file exists, then delete it
            if (htmlFile.exists()) htmlFile.delete();
        }

        // Delete source if it fails to import successfully
        if (!success && src.exists()) src.delete();

        // Move the imported document from the temp folder to the data folder
        if (success) {
            // The raw base name of src is passed here, which matches the written names because
            // identifier returns its input unchanged.
            FileUtils.moveDocument(FileUtils.baseName(src.getName()), AppState.getInstance().tempDir, AppState.getInstance().dataDir);
            // The list item is flagged only after a successful move.
            item.justSynced = true;
        }

        // True only when document.xml was found and parsed, carried no security settings, and both
        // files were written.
        return success;
    }

    /**
     * Turns the file's base name into the stored name. It returns the input as is, so the output
     * names equal the base name.
     */
    private String identifier(String base) {
        return base;
    }
    /**
     * Serializes a DOM node and its subtree to XML text without the leading XML declaration. A new
     * Transformer is created on every call.
     */
    private static String nodeToXmlString(Node node) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }
    /**
     * Stores the node's XML under its own tag name, so a later node with the same name replaces
     * the earlier value in json.
     */
    private static void putNodeXml(Node node, JSONObject json) throws TransformerException, JSONException {
        json.put(node.getNodeName(), nodeToXmlString(node));
    }

    /**
     * & is replaced first so the entities produced by the later replaces are not escaped a second
     * time; if & came last, "<" would end up as "&amp;lt;". Example: a"b<c becomes a&quot;b&lt;c.
     */
    private static String escapeAttribute(String val) {
        return val.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A missing attribute yields "" rather than null. The isEmpty checks and the caught
     * NumberFormatException on empty strings rely on this.
     */
    private String getAttributeValue(Node node, String attr) {
        Node attrNode = node.getAttributes().getNamedItem(attr);
        if (attrNode != null)
            return attrNode.getNodeValue();
        return "";
    }

    /**
     * Renders each para child as one <p> line. The para's own attributes and its style, marks,
     * versions and fadein_data children become data- attributes, while image and text children are
     * joined in order as the content. nextDual lives across paragraphs, so a dual-dialogue flag on
     * one Character paragraph marks the next Character paragraph.
     */
    private StringBuilder parseParagraphs(Node paragraphs) throws UnsupportedEncodingException, TransformerException {
        boolean nextDual = false;

        StringBuilder paraBuild = new StringBuilder();

        // Non-para children, including whitespace text nodes, are skipped.
        for (Node p = paragraphs.getFirstChild(); p != null; p = p.getNextSibling()) {
            if (!p.getNodeName().equals("para")) continue;

            // Paragraph attributes
            String paraAttributes = "";
            boolean isTransparentNote = false;
            if (p.hasAttributes()) {
                NamedNodeMap paraAttrs = p.getAttributes();
                for (int a = 0; a < paraAttrs.getLength(); a++) {
                    String val = paraAttrs.item(a).getNodeValue();
                    // Uses the same escaping as escapeAttribute, applied before the whole
                    // attribute string is URL-encoded into data-paradata.
                    val = val.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
                    paraAttributes += " " + paraAttrs.item(a).getNodeName() + "=\"" + val + "\"";
                    // Any attribute named note marks the paragraph as a note, whatever its value;
                    // the class then gets " Note" appended, for example "Action Note".
                    if (paraAttrs.item(a).getNodeName().equals("note"))
                        isTransparentNote = true;
                }
            }

            // Variables to reset after every paragraph
            String paraStyle = "";
            // When a para has several children of the same kind, each of these keeps only the last
            // value seen, except content, which accumulates.
            String style = "";
            String align = "";
            String markData = "";
            String versionData = "";
            String fadeinData = "";
            String content = "";
            boolean dualCharacter = false;

            for (Node f = p.getFirstChild(); f != null; f = f.getNextSibling()) {
                // Paragraph style
                if (f.getNodeName().equals("style")) {
                    // The style name is matched against the styles list by position; positions 3,
                    // 4 and 5 are Character, Parenthetical and Dialogue.
                    style = getAttributeValue(f, "basestylename");

                    // Dual dialogue continues only through character, parenthetical and dialogue paragraphs
                    if (!style.equals(this.styles.get(3)) && !style.equals(this.styles.get(4)) && !style.equals(this.styles.get(5)))
                        nextDual = false;
                    // Example: Character A has dualdialogue="1", which sets nextDual. Its
                    // Parenthetical and Dialogue keep the flag, and the next Character paragraph
                    // gets dualCharacter. An Action paragraph in between clears the flag first.
                    if (style.equals(this.styles.get(3)) && nextDual)
                        dualCharacter = true;

                    if (f.hasAttributes()) {
                        NamedNodeMap attributes = f.getAttributes();
                        for (int b = 0; b < attributes.getLength(); b++) {
                            // basestylename is already held in style, and align=center and
                            // dualdialogue=1 are consumed as flags. Every other attribute,
                            // including align with any other value, goes into paraStyle.
                            if (attributes.item(b).getNodeName().equals("basestylename")) continue;
                            if (attributes.item(b).getNodeName().equals("align") &&
                                    attributes.item(b).getNodeValue().equals("center")) {
                                align = "center";
                            }
                            else if (attributes.item(b).getNodeName().equals("dualdialogue") &&
                                    attributes.item(b).getNodeValue().equals("1")) {
                                nextDual = true;
                            }
                            else {
                                String val = attributes.item(b).getNodeValue();
                                // Only & and " are escaped here; < and > are swapped for
                                // placeholders just before data-parastyle is written.
                                val = val.replace("&", "&amp;").replace("\"", "&quot;");
                                paraStyle += " " + attributes.item(b).getNodeName() + "=\"" + val + "\"";
                            }
                        }
                    }
                    continue;
                }

                // Scene Marks
                if (f.getNodeName().equals("marks")) {
                    // Kept as raw XML and URL-encoded into data-markdata further down.
                    markData = nodeToXmlString(f);
                    continue;
                }

                // Version data
                if (f.getNodeName().equals("versions")) {
                    versionData = nodeToXmlString(f);
                    continue;
                }

                // fadein data
                if (f.getNodeName().equals("fadein_data")) {
                    // An element with no attributes leaves fadeinData empty, so no data-fadeindata
                    // attribute is written. Example: <fadein_data a="1"/> is rebuilt as
                    // <fadein_data a="1"/>.
                    if (f.hasAttributes()) {
                        NamedNodeMap atts = f.getAttributes();
                        for (int b = 0; b < atts.getLength(); b++) {
                            String val = atts.item(b).getNodeValue();
                            val = val.replace("&", "&amp;").replace("\"", "&quot;");
                            fadeinData += " " + atts.item(b).getNodeName() + "=\"" + val + "\"";
                        }
                        fadeinData = "<fadein_data" + fadeinData + "/>";
                    }
                    continue;
                }

                if (f.getNodeName().equals("image")) {
                    String src = escapeAttribute(getAttributeValue(f, "src"));
                    String scale = escapeAttribute(getAttributeValue(f, "scale"));
                    // Images stay inline among the text runs in document order; a missing src or
                    // scale becomes an empty attribute value.
                    content += String.format("<img src=\"%s\" scale=\"%s\">", src, scale);
                    continue;
                }
                if (f.getNodeName().equals("text")) {
                    // Version 20 and later store formatting as attributes on each text run, while
                    // older versions embed tags in the text itself. documentVersion is read from
                    // the root element before any section is walked.
                    if (this.documentVersion >= 20) { // Modern format (version 20+)
                        // Text properties
                        String styleTagOpen = "";
                        String styleTagClose = "";

                        // font
                        if (!getAttributeValue(f, "font").isEmpty()) {
                            styleTagOpen += "<font value=\"" + escapeAttribute(getAttributeValue(f, "font")) + "\">";
                            // Each closing tag is prepended, so tags close in the reverse of their
                            // opening order: bold plus italic gives <b><i>text</i></b>.
                            styleTagClose = "</font>" + styleTagClose;
                        }
                        // size
                        try {
                            // A missing or non-numeric value throws NumberFormatException, and the
                            // property is then treated as off; only values above 0 turn it on.
                            // Example: size="12" opens <size value="12">.
                            if (Integer.parseInt(getAttributeValue(f, "size")) > 0) {
                                styleTagOpen += "<size value=\"" + escapeAttribute(getAttributeValue(f, "size")) + "\">";
                                styleTagClose = "</size>" + styleTagClose;
                            }
                        } catch(NumberFormatException e) { }
                        // bold
                        try {
                            if (Integer.parseInt(getAttributeValue(f, "bold")) > 0) {
                                styleTagOpen += "<b>";
                                styleTagClose = "</b>" + styleTagClose;
                            }
                        } catch(NumberFormatException e) { }
                        // italic
                        try {
                            if (Integer.parseInt(getAttributeValue(f, "italic")) > 0) {
                                styleTagOpen += "<i>";
                                styleTagClose = "</i>" + styleTagClose;
                            }
                        } catch(NumberFormatException e) { }
                        // underline
                        try {
                            if (Integer.parseInt(getAttributeValue(f, "underline")) > 0) {
                                styleTagOpen += "<u>";
                                styleTagClose = "</u>" + styleTagClose;
                            }
                        } catch(NumberFormatException e) { }
                        // strikethrough
                        try {
                            if (Integer.parseInt(getAttributeValue(f, "strikethrough")) > 0) {
                                styleTagOpen += "<s>";
                                styleTagClose = "</s>" + styleTagClose;
                            }
                        } catch(NumberFormatException e) { }
                        // link
                        if (!getAttributeValue(f, "link").isEmpty()) {
                            styleTagOpen += "<a href=\"" + escapeAttribute(getAttributeValue(f, "link")) + "\">";
                            styleTagClose = "</a>" + styleTagClose;
                        }
                        // color
                        if (!getAttributeValue(f, "color").isEmpty()) {
                            styleTagOpen += "<color value=\"" + escapeAttribute(getAttributeValue(f, "color")) + "\">";
                            styleTagClose = "</color>" + styleTagClose;
                        }
                        // background color
                        if (!getAttributeValue(f, "bgcolor").isEmpty()) {
                            styleTagOpen += "<bgcolor value=\"" + escapeAttribute(getAttributeValue(f, "bgcolor")) + "\">";
                            styleTagClose = "</bgcolor>" + styleTagClose;
                        }
                        // revision
                        if (!getAttributeValue(f, "revision").isEmpty()) {
                            styleTagOpen += "<rev value=\"" + escapeAttribute(getAttributeValue(f, "revision")) + "\">";
                            styleTagClose = "</rev>" + styleTagClose;
                        }

                        // Content
                        String htmlString = "";
                        // The child node values are joined and then escaped. Newlines become <br>
                        // only after escaping, so the inserted tags survive.
                        for (int i = 0; i < f.getChildNodes().getLength(); i++) {
                            htmlString += f.getChildNodes().item(i).getNodeValue();
                        }
                        htmlString = htmlString.replace("&", "&amp;").replace("<", "&lt;").
                                replace(">", "&gt;").replace("\n", "<br>");

                        // Each run is wrapped on its own, so adjacent runs with the same
                        // formatting produce separate tag pairs.
                        content += styleTagOpen + htmlString + styleTagClose;
                    }
                    else { // Older format parsing
                        // Read
                        for (int i = 0; i < f.getChildNodes().getLength(); i++) {
                            // Older files carry markup inside the text. content already holds
                            // earlier runs and images, and the cleanup runs over all of it. The
                            // cleanup strips style="..." from opening tags (<b style="x"> becomes
                            // <b>) and drops one opening tag left at the very end, with <br>
                            // shielded by a placeholder. It then rewrites tags like <font=...>
                            // into <font value=...> form.
                            content += f.getChildNodes().item(i).getNodeValue();
                        }

                        // Remove tags without values and closing tags
                        content = content.replaceAll("<(.*?) style=\".*?\"[ ]{0,1}>", "<$1>").
                                replace("<br>", "{{{bRE}}}").replaceAll("<[^/]*?>$", "").
                                replace("{{{bRE}}}", "<br>");

                        // Convert tags
                        content = content.replace("<font=", "<font value=").
                                replace("<size=", "<size value=").replace("<color=", "<color value=").
                                replace("<backgroundColor=", "<backgroundColor value=").
                                replace("<rev=", "<rev value=").replace("<mark=", "<mark value=");
                    }
                }
            }

            // Every space that is followed by another space becomes &nbsp;, and the last space of
            // a run stays: "a   b" with three spaces becomes "a&nbsp;&nbsp; b". An empty paragraph
            // gets a single &nbsp;.
            String paraContent = content.replaceAll(" (?= )", "&nbsp;"); // HTML-ify multiple spaces in the text
            if (paraContent.isEmpty())
                paraContent = "&nbsp;";

            // Position map: 0 NormalText, 1 SceneHeading, 2 Action, 3 Character, 4 Parenthetical,
            // 5 Dialogue, 6 Transition, 7 Shot.
            String paraType = "NormalText";
            String customStyle = "";
            if (style.equals(this.styles.get(1)))
                paraType = "SceneHeading";
            else if (style.equals(this.styles.get(2)))
                paraType = "Action";
            else if (style.equals(this.styles.get(3)))
                paraType = "Character";
            else if (style.equals(this.styles.get(4))) {
                // A parenthesis is added on whichever side lacks one: "beat" and "(beat" both
                // become "(beat)". An empty paragraph, already turned into &nbsp;, becomes
                // "(&nbsp;)".
                paraType = "Parenthetical";
                // Surround with parentheses if it doesn't already have them
                if (paraContent.length() > 0 && !paraContent.startsWith("("))
                    paraContent = "(" + paraContent;
                if (paraContent.length() > 0 && !paraContent.endsWith(")"))
                    paraContent = paraContent + ")";
            }
            else if (style.equals(this.styles.get(5)))
                paraType = "Dialogue";
            else if (style.equals(this.styles.get(6)))
                paraType = "Transition";
            else if (style.equals(this.styles.get(7)))
                paraType = "Shot";
            else if (style.equals(this.styles.get(0)))
                paraType = "NormalText";
            else {
                // A name outside the eight known positions renders as NormalText and keeps the
                // name in data-customstyle.
                paraType = "NormalText";
                customStyle = style;
            }

            if (isTransparentNote)
                paraType += " Note";

            // Build the paragraph element with its data attributes
            StringBuilder paradata = new StringBuilder();
            // The attributes appear in a fixed order: class, paradata, customstyle, markdata,
            // versiondata, fadeindata, parastyle, then the inline style.
            paradata.append("<p class=\"");
            paradata.append(paraType);
            paradata.append("\"");
            if (!paraAttributes.isEmpty()) {
                paradata.append(" data-paradata=\"");
                paradata.append(FileUtils.urlEncode(paraAttributes));
                paradata.append("\"");
            }
            if (!customStyle.isEmpty()) {
                paradata.append(" data-customstyle=\"");
                paradata.append(FileUtils.urlEncode(customStyle));
                paradata.append("\"");
            }
            if (!markData.isEmpty()) {
                paradata.append(" data-markdata=\"");
                paradata.append(FileUtils.urlEncode(markData));
                paradata.append("\"");
            }
            if (!versionData.isEmpty()) {
                paradata.append(" data-versiondata=\"");
                paradata.append(FileUtils.urlEncode(versionData));
                paradata.append("\"");
            }
            if (!fadeinData.isEmpty()) {
                paradata.append(" data-fadeindata=\"");
                paradata.append(FileUtils.urlEncode(fadeinData));
                paradata.append("\"");
            }
            if (!paraStyle.isEmpty()) {
                // The {{{lT}}} and {{{gT}}} placeholders replace < and > before form-encoding with
                // UTF-8, which also turns spaces into +.
                paraStyle = paraStyle.replace("<", "{{{lT}}}").replace(">", "{{{gT}}}");
                paradata.append(" data-parastyle=\"");
                paradata.append(URLEncoder.encode(paraStyle, "UTF-8"));
                paradata.append("\"");
            }
            if (align.equals("center"))
                paradata.append(" style=\"text-align: center;\"");
            // Clearing nextDual means only one Character paragraph takes the marker. It also
            // cancels a dualdialogue flag set by this same paragraph's style.
            if (dualCharacter) {
                paraContent += " ^";
                nextDual = false;
            }
            paradata.append(">");
            // Add paragraph content
            paradata.append(paraContent);
            paradata.append("</p>");
            paradata.append("\n");

            paraBuild.append(paradata);
        }

        // Returned to parseDocument, which appends it between the script start and script end
        // fragments.
        return paraBuild;
    }
    
    /**
     * Fills jsonData and htmlBody from document.xml. It returns false on an unreadable stream,
     * malformed XML, a JSON error, or a security attribute in fadein_settings.
     */
    private boolean parseDocument(InputStream is) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities from imported files
        try {
            // Turns off external general and parameter entities; if the parser rejects these
            // features, it is used with its defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // Parser does not support these features
        }
        DocumentBuilder db;
        boolean success = true;

        // The header parts are appended before parsing so the page keeps its frame order. On
        // failure the page is still closed, but importFile writes nothing.
        this.htmlBody.append(HtmlTemplates.htmlHeader());
        this.htmlBody.append(HtmlTemplates.bodyStart());
        this.htmlBody.append(HtmlTemplates.scriptStart());

        try {
            db = dbf.newDocumentBuilder();
            Document doc = db.parse(is);
            Element document  = doc.getDocumentElement();

            // Document type
            this.documentType = document.getAttribute("type");
            // getAttribute returns "" when the type attribute is absent.
            this.jsonData.put("document_type", documentType);

            // Document version
            try {
                // On a non-numeric version, the error is logged and documentVersion keeps the
                // value it already had.
                this.documentVersion = Integer.parseInt(document.getAttribute("version"));
            } catch (NumberFormatException e) {
                Log.e("FIImporter", "loadData: " + document.toString());
            }
            // Versions below 20 are recorded as the app's latest document version; for example, 18
            // is stored as latestDocumentVersion.
            this.jsonData.put("document_version", documentVersion >= 20 ? documentVersion : AppState.getInstance().latestDocumentVersion);

            // Children are handled in document order, and whitespace text nodes and unknown
            // elements fall through to the next sibling.
            Node node = document.getFirstChild();
            while(node != null) {
                // Document info
                if (node.getNodeName().equals("info")) {
                    // Store raw XML
                    putNodeXml(node, this.jsonData);
                }
                // Document settings (revisions)
                else if (node.getNodeName().equals("settings")) {
                    // Document revision
                    if (node.getAttributes().getNamedItem("revision") != null) {
                        try {
                            // Stored in the inherited revision field; the full settings XML is
                            // kept either way.
                            revision = Integer.parseInt(getAttributeValue(node, "revision"));
                        } catch (NumberFormatException e) {
                            Log.e("FIImporter", "loadData: " + node.toString());
                        }
                    }

                    putNodeXml(node, this.jsonData);
                }
                // Fadein settings
                else if (node.getNodeName().equals("fadein_settings")) {
                    // The attribute's presence alone rejects the document. break leaves the loop,
                    // so later sections are not read, but formatVersion is still written before
                    // false is returned.
                    if (node.getAttributes().getNamedItem("security") != null) {
                        // Documents with security settings are not imported
                        success = false;
                        break;
                    }

                    // Store raw XML
                    putNodeXml(node, this.jsonData);
                }
                // Styles
                else if (node.getNodeName().equals("styles")) {
                    // The list is rebuilt from the file's style elements in order, so the
                    // positions parseParagraphs relies on follow the file's ordering. Empty and
                    // duplicate names are skipped, which shifts the positions of later styles.
                    styles.clear(); // Clear styles array

                    Node nd = node.getFirstChild();
                    while (nd != null) {
                        if (!nd.getNodeName().equals("#text")) {
                            String name = getAttributeValue(nd, "name");
                            // Add styles if style doesn't already exist
                            if (!name.isEmpty() && styles.indexOf(name) == -1)
                                styles.add(name);
                        }
                        nd = nd.getNextSibling();
                    }
                    this.jsonData.put("styles", new JSONArray(styles));
                    // The styles are stored twice: as a name array under styles and as the full
                    // XML under styleData.
                    this.jsonData.put("styleData", nodeToXmlString(node));
                }
                // Add node data from the <spelling> tag
                else if (node.getNodeName().equals("spelling")) {
                    putNodeXml(node, this.jsonData);
                }
                // Add node data from the <titlepage> tag
                else if (node.getNodeName().equals("titlepage")) {
                    putNodeXml(node, this.jsonData);
                }
                // Screenplay contents
                else if (node.getNodeName().equals("paragraphs")) {
                    // If paragraphs come before styles in the file, parseParagraphs matches
                    // against the styles list as it stands at that point.
                    this.htmlBody.append(this.parseParagraphs(node));
                }
                // Lists (characters, locations, etc.)
                else if (node.getNodeName().equals("lists")) {
                    // Each list element becomes a key in listData. tag_categories, highlight_rules
                    // and revision_colors are held aside and stored as top-level raw XML after the
                    // loop.
                    JSONObject listData = new JSONObject();

                    Node lst = node.getFirstChild();
                    Node highlightRules = null;
                    Node revisionColors = null;
                    Node tagCategories = null;
                    while (lst != null) {
                        // skip blank (#text) entries
                        if (lst.getNodeName().isEmpty() || lst.getNodeName().equals("#text")) {
                            lst = lst.getNextSibling();
                            continue;
                        }
                        // Some lists have their own properties
                        if (lst.getNodeName().equals("tag_categories")) {
                            tagCategories = lst;
                            lst = lst.getNextSibling();
                            continue;
                        }
                        else if (lst.getNodeName().equals("highlight_rules")) {
                            highlightRules = lst;
                            lst = lst.getNextSibling();
                            continue;
                        }
                        else if (lst.getNodeName().equals("revision_colors")) {
                            revisionColors = lst;
                            lst = lst.getNextSibling();
                            continue;
                        }

                        // name of item to add
                        String lstName = lst.getNodeName().substring(0, lst.getNodeName().length()-1); // remove last "s"

                        // Read names and data for the list
                        ArrayList<String> names = new ArrayList<>();
                        ArrayList<NamedEntry> listObjects = new ArrayList<>();
                        // The item tag is the list tag minus its last character: characters gives
                        // character and scene_intros gives scene_intro. Children with any other
                        // name are ignored.
                        Node lstItem = lst.getFirstChild();
                        while (lstItem != null) {
                            if (lstItem.getNodeName().equals(lstName)) {
                                // Add name to names array for JSON list
                                names.add(getAttributeValue(lstItem, "name"));
                                // Add object for location/character lists
                                NamedEntry item = new NamedEntry(getAttributeValue(lstItem, "name")); // Read name
                                // The full item XML, with its attributes and children, is kept as
                                // data alongside the name.
                                item.data = nodeToXmlString(lstItem); // Read data from XML object
                                listObjects.add(item);
                            }
                            lstItem = lstItem.getNextSibling();
                        }

                        // Write data to JSON
                        if (lst.getNodeName().equals("characters") || lst.getNodeName().equals("locations")) {
                            // Add objects array to setlist
                            ArrayList<NamedEntry> listObjs;
                            // characters and locations replace the inherited lists and are written
                            // as objects holding name and data; every other list keeps only its
                            // names.
                            if (lst.getNodeName().equals("characters")) {
                                this.characters = listObjects;
                                listObjs = this.characters;
                            }
                            else {
                                this.locations = listObjects;
                                listObjs = this.locations;
                            }

                            // Write to JSON (character JSON lists)
                            JSONArray objArray = new JSONArray();
                            for (int i = 0; i < listObjs.size(); i++) {
                                JSONObject objJSON = new JSONObject();
                                try {
                                    objJSON.put("name", listObjs.get(i).name);
                                    objJSON.put("data", listObjs.get(i).data);
                                    objArray.put(objJSON);
                                }
                                catch (JSONException e) {
                                    // An object that fails is logged and left out of the array.
                                    Log.e("FIImporter", String.format("loadData(): JSONException: Cannot create %s dict", lst.getNodeName()));
                                }
                                listData.put(lst.getNodeName(), objArray);
                            }
                        }
                        else {
                            // Write to JSON (JSON lists in document)
                            listData.put(lst.getNodeName(), new JSONArray(names));

                            // Extra list items
                            if (lst.getNodeName().equals("scene_intros"))
                                this.sceneIntros = names;
                        }

                        lst = lst.getNextSibling();
                    }

                    // Written after the loop so that every list ends up in one object under
                    // "lists".
                    this.jsonData.put("lists", listData);

                    // Each of these is stored under its own tag name, next to the other raw
                    // sections.
                    if (revisionColors != null)
                        putNodeXml(revisionColors, this.jsonData);
                    if (highlightRules != null)
                        putNodeXml(highlightRules, this.jsonData);
                    if (tagCategories != null)
                        putNodeXml(tagCategories, this.jsonData);
                }

                node = node.getNextSibling();
            }
            // JSON format version
            this.jsonData.put("formatVersion", 1);

            // In demo mode, every import is marked read-only.
            if (AppState.getInstance().isDemo)
                this.jsonData.put("readOnly", true);
        } catch (IOException e1) {
            Log.e("FIImporter", "loadData(): IOException: Cannot read from InputStream");
            success = false;
        } catch (ParserConfigurationException | SAXException | TransformerException e) {
            Log.e("FIImporter", "loadData(): Error parsing XML: " + e.getMessage());
            success = false;
        } catch (JSONException e) {
            Log.e("FIImporter", "loadData(): JSONException");
            success = false;
        }

        // The closing fragments are appended whether or not parsing succeeded.
        this.htmlBody.append(HtmlTemplates.scriptEnd());
        this.htmlBody.append(HtmlTemplates.htmlFooter());

        return success;
    }
}
