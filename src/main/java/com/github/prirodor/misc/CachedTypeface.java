/*
 * Caches typefaces by file name in one static map; after init stores the context and the asset
 * folder, get builds each font on its first request and reuses it afterwards.
 */
package com.github.prirodor.misc;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads each font of one asset folder once and keeps it for later calls.
 */
public final class CachedTypeface {
    private static final HashMap<String, Typeface> cache = new HashMap<>();
    private static Context context;
    private static String assetFolder;

    public static void init(Context context, String assetFolder) {
        // The application context is kept, so the static field never holds an activity.
        CachedTypeface.context = context.getApplicationContext();
        CachedTypeface.assetFolder = assetFolder;
    }

    public static synchronized Typeface get(String fileName) {
        Typeface typeface = cache.get(fileName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetFolder + "/" + fileName);
            cache.put(fileName, typeface);
        }
        return typeface;
    }
}
