/*
 * Holds one screenplay document read from a JSON file: header fields, style names and the
 * character, location and scene-intro lists. load stores the path, reads the JSON and hands it to
 * parseJson, which copies values into the fields and marks the document loaded. save writes the
 * fields back into the same JSON object it read, so keys this class doesn't handle survive, then
 * writes that object to the stored path. save refuses to run until a load has succeeded.
 */
package com.galvitra.fadeinmobile;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FadeInDocument
{
    /**
     * Set only at the end of parseJson; save does nothing while it is false.
     */
    boolean loaded = false;
    /**
     * The object read by load; save updates and rewrites it rather than building a new one.
     */
    JSONObject jsonData;

    /**
     * When true, each save stamps editTime with the current time in milliseconds.
     */
    boolean trackEditTime = false;

    String documentType = "Open Screenplay Format document";
    int documentVersion = AppState.getInstance().latestDocumentVersion;
    int revision = 0;
    String bookmark = "";
    String scrollBookmark = "";
    ArrayList<String> styles = new ArrayList<>();
    ArrayList<NamedEntry> characters = new ArrayList<>();
    ArrayList<NamedEntry> locations = new ArrayList<>();
    ArrayList<String> sceneIntros = new ArrayList<>();

    String filePath = "";

    /**
     * Starts with the eight default style names, which parseJson replaces only when the file has a
     * styles array.
     */
    FadeInDocument()
    {
        styles.add("Unformatted Text");
        styles.add("Scene Heading");
        styles.add("Action");
        styles.add("Character");
        styles.add("Parenthetical");
        styles.add("Dialogue");
        styles.add("Transition");
        styles.add("Shot");
    }

    void load(String filePath)
    {
        Log.d("FadeInDocument", "loadData: " + filePath);
        // Cleared first so a failed read leaves the document unsaveable, though the fields keep
        // any values from an earlier load.
        loaded = false;

        this.filePath = filePath;
        jsonData = FileUtils.readJson(this.filePath);
        if (jsonData != null)
        {
            parseJson(jsonData);
        }
        else
        {
            Log.e("FadeInDocument", "loadData: Unable to load document: " + this.filePath);
        }
    }

    void parseJson(JSONObject json)
    {
        // Missing keys fall back to the same defaults as the field initialisers, so a bare {}
        // loads as a new document at the latest version.
        documentType = json.optString("document_type", "Open Screenplay Format document");
        documentVersion = json.optInt("document_version", AppState.getInstance().latestDocumentVersion);
        revision = json.optInt("revision", 0);
        bookmark = json.optString("bookmark", "");
        scrollBookmark = json.optString("scrollBookmark", "");

        // Each list is cleared and refilled only when its array is present; otherwise the current
        // contents stay. Entries that can't be read are logged and skipped, so a list may come out
        // shorter than its array.
        JSONArray styleArray = json.optJSONArray("styles");
        if (styleArray != null)
        {
            styles.clear();
            for (int i = 0; i < styleArray.length(); i++)
            {
                try
                {
                    styles.add(styleArray.getString(i));
                }
                catch (JSONException e)
                {
                    Log.e("FadeInDocument", "loadData: JSONException: " + styleArray.toString());
                }
            }
        }

        JSONObject lists = json.optJSONObject("lists");
        if (lists != null)
        {
            JSONArray characterArray = lists.optJSONArray("characters");
            if (characterArray != null)
            {
                characters.clear();
                for (int i = 0; i < characterArray.length(); i++)
                {
                    try
                    {
                        // Entries may be objects with a name and optional data; getJSONObject
                        // throws on a plain string, and the catch below then takes that string as
                        // a name with empty data.
                        JSONObject nameObj = characterArray.getJSONObject(i);
                        if (nameObj != null)
                        {
                            NamedEntry character = new NamedEntry(nameObj.getString("name"));
                            character.data = nameObj.optString("data", "");
                            characters.add(character);
                        }
                    }
                    catch (JSONException e)
                    {
                        try
                        {
                            // entries stored as plain strings
                            if (characterArray.getString(i) != null)
                            {
                                characters.add(new NamedEntry(characterArray.getString(i)));
                            }
                        }
                        catch (JSONException e2)
                        {
                            Log.e("FadeInDocument", "JSONException: getString()");
                        }
                    }
                }
            }

            JSONArray locationArray = lists.optJSONArray("locations");
            if (locationArray != null)
            {
                locations.clear();
                for (int i = 0; i < locationArray.length(); i++)
                {
                    try
                    {
                        // Same object-or-string handling as characters.
                        JSONObject nameObj = locationArray.getJSONObject(i);
                        if (nameObj != null)
                        {
                            NamedEntry location = new NamedEntry(nameObj.getString("name"));
                            location.data = nameObj.optString("data", "");
                            locations.add(location);
                        }
                    }
                    catch (JSONException e)
                    {
                        try
                        {
                            // entries stored as plain strings
                            if (locationArray.getString(i) != null)
                            {
                                locations.add(new NamedEntry(locationArray.getString(i)));
                            }
                        }
                        catch (JSONException e2)
                        {
                            Log.e("FadeInDocument", "JSONException: getString()");
                        }
                    }
                }
            }

            // Scene intros are plain strings only.
            JSONArray sceneArray = lists.optJSONArray("scene_intros");
            if (sceneArray != null)
            {
                sceneIntros.clear();
                for (int i = 0; i < sceneArray.length(); i++)
                {
                    try
                    {
                        sceneIntros.add(sceneArray.getString(i));
                    }
                    catch (JSONException e)
                    {
                        Log.e("FadeInDocument", "loadData: JSONException: " + sceneArray.toString());
                    }
                }
            }
        }

        loaded = true;
    }

    boolean save()
    {
        boolean saved = false;

        // Without a successful load, jsonData may be absent, so nothing is written and false is
        // returned.
        if (!loaded)
        {
            Log.w("FadeInDocument", "saveData: document not loaded");
            return saved;
        }

        Log.d("FadeInDocument", "saveData: " + filePath);

        try
        {
            // Header fields are always written back; editTime only when trackEditTime is set.
            jsonData.put("document_type", documentType);
            jsonData.put("document_version", documentVersion);
            jsonData.put("revision", revision);
            jsonData.put("bookmark", bookmark);
            jsonData.put("scrollBookmark", scrollBookmark);

            if (trackEditTime)
            {
                jsonData.put("editTime", System.currentTimeMillis());
            }

            // The lists are rebuilt only when the file already had a lists object, so a document
            // read without one saves without characters, locations or scene intros. Characters are
            // always written as name/data objects, even if they were read as plain strings.
            JSONObject lists = jsonData.optJSONObject("lists");
            if (lists != null)
            {
                JSONArray characterArray = new JSONArray();
                for (int i = 0; i < characters.size(); i++)
                {
                    JSONObject nameObj = new JSONObject();
                    nameObj.put("name", characters.get(i).name);
                    nameObj.put("data", characters.get(i).data);
                    characterArray.put(nameObj);
                }
                lists.put("characters", characterArray);

                // Locations keep their data as characters do; parseJson also reads plain names.
                JSONArray locationArray = new JSONArray();
                for (int i = 0; i < locations.size(); i++)
                {
                    JSONObject nameObj = new JSONObject();
                    nameObj.put("name", locations.get(i).name);
                    nameObj.put("data", locations.get(i).data);
                    locationArray.put(nameObj);
                }
                lists.put("locations", locationArray);

                lists.put("scene_intros", new JSONArray(sceneIntros));

                jsonData.put("lists", lists);
            }
        }
        catch (JSONException e)
        {
            // A failing put is logged, and the file is still written with whatever was updated
            // before it.
            Log.e("FadeInDocument", "saveData: JSONException");
        }

        // An empty path skips writing and returns false; otherwise the result is whatever
        // FileUtils.writeJson reports.
        if (!filePath.isEmpty())
        {
            if (FileUtils.writeJson(filePath, jsonData))
            {
                saved = true;
            }
            else
            {
                Log.e("FadeInDocument", "saveData: Unable to save document: " + filePath);
            }
        }

        return saved;
    }
}
