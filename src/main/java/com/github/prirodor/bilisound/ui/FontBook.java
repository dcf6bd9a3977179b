/*
 * Caches Typeface objects by asset file name. get loads "font/<name>" from the application's
 * assets on the first request for a name and returns the stored instance afterwards. clear empties
 * the cache so the next get reloads the file, and size reports how many fonts are held.
 */
package com.github.prirodor.bilisound.ui;

import android.graphics.Typeface;

import com.github.prirodor.bilisound.App;

import java.util.HashMap;

public class FontBook {
    private HashMap<String, Typeface> typefaceHashMap = new HashMap<>();

    public Typeface get(String pFontFileName) {
        Typeface tf;
        // A cache hit skips asset loading entirely; a miss loads the font once and stores it under
        // the same key.
        if (typefaceHashMap.containsKey(pFontFileName)) {
            tf = typefaceHashMap.get(pFontFileName);
        } else {
            tf = Typeface.createFromAsset(App.getInstance().getAssets(), "font/" + pFontFileName);
            typefaceHashMap.put(pFontFileName, tf);
        }
        return tf;
    }

    public void clear() {
        typefaceHashMap.clear();
    }

    public int size() {
        return typefaceHashMap.size();
    }
}
