/*
 * Loads TrueType fonts by name from the fonts folder under AppState's workDir and keeps each
 * loaded Typeface for later calls. A font that fails to load returns null and isn't cached, so the
 * next call tries again.
 */
package com.galvitra.fadeinmobile;

import android.graphics.Typeface;

import java.io.File;
import java.util.Hashtable;

class FontCache
{
    private Hashtable<String, Typeface> typefaces;
    public FontCache()
    {
        typefaces = new Hashtable<>();
    }
    public Typeface getTypeface(String font)
    {
        Typeface tf = typefaces.get(font);
        if (tf == null)
        {
            try
            {
                File fontFile = new File(AppState.getInstance().workDir, "fonts/" + font + ".ttf");
                tf = Typeface.createFromFile(fontFile);
            }
            catch (Exception e)
            {
                return null;
            }
            typefaces.put(font, tf);
        }
        return tf;
    }
}
