/*
 * Holds an integer rectangle where -1 marks an unset edge; the JSON constructor fills each edge
 * from its key and leaves -1 for a missing key or unparseable text.
 */
package com.galvitra.fadeinmobile;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class RectBounds {
    int left;
    int top;
    int right;
    int bottom;

    RectBounds() {
        left = -1;
        top = -1;
        right = -1;
        bottom = -1;
    }

    RectBounds(String jsonStr) {
        this();
        try {
            JSONObject json = new JSONObject(jsonStr);
            top = json.optInt("top", top);
            left = json.optInt("left", left);
            bottom = json.optInt("bottom", bottom);
            right = json.optInt("right", right);
        } catch (JSONException e) {
            Log.e("Rect", "JSONException");
        }
    }

    /**
     * Multiplies each edge and truncates toward zero, so 3 at factor 1.5 becomes 4.
     */
    void scale(float factor) {
        left = (int)(left * factor);
        top = (int)(top * factor);
        right = (int)(right * factor);
        bottom = (int)(bottom * factor);
    }
}
