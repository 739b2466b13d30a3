/*
 * Replaces one of Typeface's static default fonts, by reflection, with a font loaded from the
 * app's assets, so views that use that default draw with the new font. Any failure, such as an
 * unknown field name or a missing asset, is only logged and the old font stays.
 */
package fr.taltafen.francais.formation.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Remplace une police par défaut de Typeface (DEFAULT, SERIF...) par une police des assets.
 */
public class FontsOverride {

    private static final String TAG = "FontsOverride";

    public static void setDefaultFont(Context context, String typefaceFieldName, String assetPath) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), assetPath);
            Field field = Typeface.class.getDeclaredField(typefaceFieldName);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            Log.e(TAG, "Unable to set font " + typefaceFieldName + " : " + e.getLocalizedMessage());
        }
    }
}
