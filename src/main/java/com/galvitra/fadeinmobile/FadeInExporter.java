package com.galvitra.fadeinmobile;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jsoup.Jsoup;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FadeInExporter extends FadeInDocument
{
	private JSONObject screenplayData;
	private StringBuilder xml;
	
	private org.jsoup.nodes.Document doc; //parsed html of the screenplay
	
	private ArrayList<String> runTexts, runStyles;
	
	File export(FileListItem fileItem)
	{
		boolean success = false;
		
		File dataFile = new File(AppState.getInstance().dataDir, fileItem.name + ".data");
		File htmlFile = new File(AppState.getInstance().dataDir, fileItem.name + ".html");
		File fadeinFile = new File(AppState.getInstance().dataDir, fileItem.name + ".fadein");
		File exportFile = new File(AppState.getInstance().tempDir, fileItem.name + ".fadein");
			
		String fileContent = FileUtils.readFile(dataFile.getPath());

		if (!fileContent.isEmpty())
		{
			try
			{
				screenplayData = new JSONObject(fileContent);
				success = true;
			}
			catch (JSONException e)
			{
				Log.e("FIExporter", "exportFadeIn: JSONException");
			}
		}

		if (success)
		{
			try
			{
				parseJson(screenplayData);

				doc = Jsoup.parse(htmlFile, "UTF-8", "");

				exportFile.createNewFile();

				ZipOutputStream exportZip = new ZipOutputStream(new FileOutputStream(exportFile));

				exportZip.putNextEntry(new ZipEntry("document.xml"));
				success = writeDocument(exportZip);
				exportZip.closeEntry();

				if (fadeinFile.exists()) //fadein file exists, copy all but document.xml over 
				{

					ZipInputStream fadeZip = new ZipInputStream(new FileInputStream(fadeinFile));
					ZipEntry previousEntry=null;
					ZipEntry currentEntry=fadeZip.getNextEntry();

					while(currentEntry!=null)
					{
						if (previousEntry != null && previousEntry.getName().equals(currentEntry.getName())) //skip an entry repeated right after itself
						{
							currentEntry=fadeZip.getNextEntry();
						}

						previousEntry=currentEntry;

						if (!previousEntry.getName().equals("document.xml"))
						{
							exportZip.putNextEntry(new ZipEntry(previousEntry));
							FileUtils.copyStream(fadeZip, exportZip);
						}
						currentEntry=fadeZip.getNextEntry();
					}

					exportZip.close();
				}
				exportZip.close();
			}
			catch (IOException e)
			{
				Log.e("FIExporter", "exportFadein: IOException: " + e.toString());
				success = false;
			}
		}

		if (!success)
		{
			if (exportFile.exists())
			{
				exportFile.delete();
			}
			exportFile = null;
		}
		else
		{
			fileItem.justSynced = true;
		}
		
		return exportFile;

	}
	
	private String escapeXml(String unescaped)
	{
		String escaped=unescaped.replace("&", "&amp;");
		escaped=escaped.replace("<", "&lt;");
		escaped=escaped.replace(">", "&gt;");
		escaped=escaped.replace("\"", "&quot;");
		return(escaped);
	}
	
	private void appendCharactersAndLocations()
	{		
		//populate each character/location tag with its name and all other attributes from its html data
		
		xml.append("<characters>\n");
		
		for(NamedEntry characterEntry : characters)
		{
			String name=escapeXml(characterEntry.name);
			xml.append("<character name=\"").append(name).append("\"");
			org.jsoup.nodes.Element htmlElement=Jsoup.parse(characterEntry.data).body().children().first();
			
			for(org.jsoup.nodes.Attribute attribute : htmlElement != null ? htmlElement.attributes() : new org.jsoup.nodes.Attributes())
			{

				if(!attribute.getKey().equals("name"))
					xml.append(String.format(" %s=\"%s\"", attribute.getKey(), escapeXml(attribute.getValue())));
				
			}
			
			xml.append("/>\n");
		}
		
		xml.append("</characters>\n");
		
		xml.append("<locations>\n");

		for(NamedEntry locationEntry : locations)
		{
			String name=escapeXml(locationEntry.name);
			xml.append("<location name=\"").append(name).append("\"");
			org.jsoup.nodes.Element htmlElement=Jsoup.parse(locationEntry.data).body().children().first();
			
			for(org.jsoup.nodes.Attribute attribute : htmlElement != null ? htmlElement.attributes() : new org.jsoup.nodes.Attributes())
			{

				if(!attribute.getKey().equals("name"))
					xml.append(String.format(" %s=\"%s\"", attribute.getKey(), escapeXml(attribute.getValue())));
				
			}
			
			xml.append("/>\n");
		}
		
		xml.append("</locations>\n");
	}
	
	private void appendJsonArray(JSONObject parentObject, String jsonKey, String tagName)
	{
		JSONArray array = parentObject.optJSONArray(jsonKey);
		
		if(array == null) return;
		
		xml.append("<").append(jsonKey).append(">\n");
			
		for (int i = 0; i < array.length(); i++)
		{
			String item = escapeXml(array.optString(i));
			xml.append("<").append(tagName).append(" name=\"").append(item).append("\"/>\n");
		}
			
		xml.append("</").append(jsonKey).append(">\n");
		
	}
	
	private void appendLists()
	{
		JSONObject listsObject=screenplayData.optJSONObject("lists");
		
		if(listsObject == null) return;
		
		xml.append("<lists>\n");
		
		appendCharactersAndLocations();
		
		appendJsonArray(listsObject, "scene_intros", "scene_intro");
		appendJsonArray(listsObject, "scene_times", "scene_time");
		appendJsonArray(listsObject, "extensions", "extension");
		appendJsonArray(listsObject, "transitions", "transition");
		
		String revisionColors = screenplayData.optString("revision_colors");
		if(revisionColors != null)
			xml.append(revisionColors +"\n");
		
		String tagCategories = screenplayData.optString("tag_categories");
		if(tagCategories != null)
			xml.append(tagCategories + "\n");
		
		String highlightRules = screenplayData.optString("highlight_rules");
		if(highlightRules != null)
			xml.append(highlightRules + "\n");
		
		xml.append("</lists>\n");
		
	}

	
	private void addStyleAttribute(org.jsoup.nodes.Element currentElement, String attributeKey, String attributeValue)
	{
		String decodedParaStyle = FileUtils.urlDecode(currentElement.attr("data-parastyle"));
		
		if (decodedParaStyle == null) decodedParaStyle="";
		
		String newStyle = !decodedParaStyle.contains(attributeKey) ? decodedParaStyle + " " + attributeKey+ "=\"" + attributeValue + "\"" : decodedParaStyle;

		currentElement.attr("data-parastyle", FileUtils.urlEncode(newStyle));
	}
	
	private void markDualDialogue()
	{
		org.jsoup.select.Elements paraElements = doc.getElementsByTag("p");

		           
		for (org.jsoup.nodes.Element currentElement: paraElements)
		{	
			if (currentElement.id().equals("start"))
				continue;
			if (currentElement.id().equals("end"))
				break;

			String styleclass = currentElement.attr("class");    // get cell's class-attribute
			if (styleclass.contains("Character"))
			{ //a trailing ^ marks dual dialogue, strip it

				String elementText = currentElement.text();

				if (elementText.endsWith("^"))
				{
					elementText = elementText.substring(0, elementText.length() - 1);
					elementText = elementText.trim(); //remove surrounding spaces
					currentElement.text(elementText);
					
					//walk back past the previous character's dialogue to that character
					org.jsoup.nodes.Element currentCharacter = currentElement.previousElementSibling();
					while (currentCharacter != null)
					{
						if(currentCharacter.attr("class").contains("Character"))
						{
							addStyleAttribute(currentCharacter, "dualdialogue", "1");
							break;
						}
						
						if (!currentCharacter.attr("class").contains("Parenthetical") && !currentCharacter.attr("class").contains("Dialogue")) break;
						
						currentCharacter = currentCharacter.previousElementSibling();
						
						if (currentCharacter.id().equals("start")) break;
					}
				}
			}

		}

	}
	
	private void collectRuns(org.jsoup.nodes.Node currentNode, String style)
	{
		if(currentNode instanceof org.jsoup.nodes.Element && currentNode.childNodes().size() > 0)
		{
			org.jsoup.nodes.Element currentElement=(org.jsoup.nodes.Element)currentNode;
			
			
			
			if(currentElement.tagName().equals("p"))
			{
				runTexts = new ArrayList<>();
				runStyles = new ArrayList<>();
			}
			else
			{
				switch (currentElement.tagName()) {
		            case "b":
		                style= style + " bold=\"1\"";
		                break;
		            case "i":
		                style= style + " italic=\"1\"";
		                break;
		            case "u":
		                style= style + " underline=\"1\"";
		                break;
		            case "s":
		            case "strike":
		            case "del":
		                style= style + " strikethrough=\"1\"";
		                break;
		            case "a":
		                style= style + " link=\"" + currentElement.attr("href") + "\"";
		                break;
		            case "font":
		                style= style + " font=\"" + currentElement.attr("value") + "\"";
		                break;
		            case "size":
		                style= style + " size=\"" + currentElement.attr("value") + "\"";
		                break;
		            case "color":
		                style= style + " color=\"" + currentElement.attr("value") + "\"";
		                break;
		            case "bgcolor":
		                style= style + " bgcolor=\"" + currentElement.attr("value") + "\"";
		                break;
		            case "rev":
		            	style= style + " revision=\"" + currentElement.attr("value") + "\"";
		            	break;
		        }
			}
			
				for(org.jsoup.nodes.Node childNode : currentNode.childNodes())
				{
					collectRuns(childNode, style);
				}
			
			
		}
		else if (currentNode instanceof org.jsoup.nodes.Element) //no children, empty element
		{
			org.jsoup.nodes.Element currentElement=(org.jsoup.nodes.Element)currentNode;
			switch(currentElement.tagName())
			{
				case "img":
				
					String src = currentElement.attr("src"); 
					runTexts.add(String.format("img/%s", src));
					
					String scale = currentElement.attr("scale");
					runStyles.add(String.format("scale/%s", scale));
					
					break;
				case "br":
					if(runTexts.size() == 0)
					{
						runTexts.add("");
						runStyles.add(style);
					}
					runTexts.set(runTexts.size() - 1, runTexts.get(runTexts.size() - 1) + "\n");
					
					break;
			}
		}
		else if (currentNode instanceof org.jsoup.nodes.TextNode)
		{
			String text=((org.jsoup.nodes.TextNode) currentNode).text();		
			text=text.replace("\u00a0 ", "  ").replace("&", "&amp;").replace("&amp;amp;", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			
			if (runTexts.size() == 0 || !runStyles.get(runStyles.size() - 1).equals(style))
			{
				runTexts.add(text);
				runStyles.add(style);	
			}
			else
			{
				runTexts.set(runTexts.size() - 1, runTexts.get(runTexts.size() - 1) + text);
			}
		}
		
	}
	
	private String trimParens(String text, int side)
	{
		//side 1 strips only the opening paren, side 2 only the closing one
		if(side != 2 && text.length() > 0 && text.startsWith("("))
		{
			text = text.substring(1);
		}
		if(side != 1 && text.length() > 0 && text.endsWith(")"))
		{
			text = text.substring(0, text.length() -1);
		}
		
		return text;
	}
    
	private boolean exportParagraphs()
	{
		String paraStyle, paraData, markData, versionData, fadeinData, styleClass, customStyle;
		String outputStyle = "";
		
		
		org.jsoup.select.Elements paraElements = doc.getElementsByTag("p");
		
		           
		for (org.jsoup.nodes.Element currentElement: paraElements)
		{	
			if (currentElement.id().equals("start"))
				continue;
			if (currentElement.id().equals("end"))
				break;
			
			paraData = currentElement.attr("data-paradata");
			markData = currentElement.attr("data-markdata");
			versionData = currentElement.attr("data-versiondata");
			fadeinData = currentElement.attr("data-fadeindata");
			
			styleClass = currentElement.className();    // get cell's class-attribute
			paraStyle = currentElement.attr("data-parastyle");
			
			customStyle = currentElement.attr("data-customstyle");
			String paraAlign = "";
			String inlineStyle = currentElement.attr("style");
				
			Pattern ps = Pattern.compile("(.*)(text-align)[ ]*:[ ]*([^;]*)(.*)");
				
			try{
			Matcher ms = ps.matcher(inlineStyle);
			if(ms.matches() && ms.group(3) != null)
				paraAlign = ms.group(3);
			}
			catch (IllegalStateException e)
			{
				Log.e("FIExporter", "exportParagraphs: IllegalStateException in Matcher");
			}
			if(!customStyle.isEmpty())
			{
				outputStyle = FileUtils.urlDecode(customStyle);
			}
			else if (styleClass.contains("SceneHeading"))
			{
				outputStyle=styles.get(1);
			}
			else if (styleClass.contains("Action"))
			{
				outputStyle=styles.get(2);
			}
			else if (styleClass.contains("Character"))
			{
				outputStyle=styles.get(3);
			}
			else if (styleClass.contains("Parenthetical"))
			{
				outputStyle=styles.get(4);
			}
			else if (styleClass.contains("Dialogue"))
			{
				outputStyle=styles.get(5);
			}
			else if (styleClass.contains("Transition"))
			{
				outputStyle=styles.get(6);
			}
			else if (styleClass.contains("Shot"))
			{
				outputStyle=styles.get(7);
			}
			else
			{
				outputStyle=styles.get(0);
			}
				
			paraData=paraData.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
			fadeinData=fadeinData.replace("&amp;", "&").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
			paraStyle=paraStyle.replace("{{{lT}}}", "<").replace("{{{gT}}}", ">");
				
			xml.append("<para").append(FileUtils.urlDecode(paraData)).append(">\n").append("<style basestylename=\"").append(outputStyle).append("\"").append(FileUtils.urlDecode(paraStyle));
			
			if(paraAlign.equals("center"))
			{
				xml.append(" align=\"center\"");
			}
			
			xml.append("/>\n");
			
			collectRuns(currentElement, "");
			if(runTexts.size() == 0)
			{
				runTexts.add("");
				runStyles.add("");
			}
			
			if(runTexts.size() == 1 && runTexts.get(0).equals("\u00A0")) // unicode &nbsp; clear out empty paragraphs
			{
				runTexts.set(0, "");
			}
			
			if(outputStyle.equals(styles.get(4)))
			{
				runTexts.set(0, trimParens(runTexts.get(0), 1));
				runTexts.set(runTexts.size() - 1, trimParens(runTexts.get(runTexts.size() - 1), 2));
			}
			
			for(int i = 0; i < runTexts.size(); i++)
			{
				if(runTexts.get(i).startsWith("img/") && runStyles.get(i).startsWith("scale/"))
				{
					xml.append(String.format("<image src=\"%s\" scale=\"%s\"/>\n", runTexts.get(i).substring(4), runStyles.get(i).substring(6)));
				}
				else
				{
					xml.append("<text").append(runStyles.get(i)).append(">");
					xml.append(runTexts.get(i));
					xml.append("</text>\n");
				}
				
			}
			
			if(!markData.isEmpty())
			{
				xml.append(FileUtils.urlDecode(markData)).append("\n");
			}
			
			if(!versionData.isEmpty())
			{
				xml.append(FileUtils.urlDecode(versionData)).append("\n");
			}
			
			if(!fadeinData.isEmpty())
			{
				xml.append(FileUtils.urlDecode(fadeinData)).append("\n");
			}
			
			
			xml.append("</para>\n");
		}
		
		if(paraElements.size() == 0)
		{
			xml.append("<para>\n").append("</para>\n");
		}
		
		return true;
	}
	
	private boolean writeDocument(OutputStream openStream)
	{
		boolean success=false;

		try
		{
			xml = new StringBuilder();
			
			xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
			xml.append("<document type=\"Open Screenplay Format document\" version=\"").append(screenplayData.optInt("document_version", AppState.getInstance().latestDocumentVersion)).append("\">\n");
			xml.append(screenplayData.optString("info")).append("\n");
			xml.append(screenplayData.optString("settings")).append("\n");
			xml.append(screenplayData.optString("fadein_settings")).append("\n");
			xml.append(screenplayData.optString("styleData")).append("\n");
			
			xml.append("<paragraphs>\n");
			
			markDualDialogue();
			exportParagraphs();
			
			xml.append("</paragraphs>\n");
			
			xml.append(screenplayData.optString("titlepage")).append("\n");
			xml.append(screenplayData.optString("spelling")).append("\n");
			appendLists();
			
			xml.append("</document>\n");
			
			openStream.write(xml.toString().getBytes(Charset.forName("UTF-8")));
			
			success = true;
		}
		catch (IOException e)
		{
			Log.e("FIExporter", "saveData: IOException");
		}

		return success;
	}
}
