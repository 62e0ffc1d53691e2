/*
 * Converts between a station's position in R.array.station_classes and its display name, looking
 * the name up as a string resource built from the last segment of the class name.
 */
package com.zalrabex.music90s.radio;

import android.content.Context;

/**
 * Station ids are positions in R.array.station_classes; a station's name is its activity title.
 */
public final class StationNames {
    private StationNames() {
    }

    public static String getName(Context context, int id) {
        String[] classes = context.getResources().getStringArray(R.array.station_classes);
        // An out-of-range id, such as the -1 that getDefaultIndex can return, falls back to the
        // app's name.
        if (id < 0 || id >= classes.length) {
            return context.getString(R.string.app_name);
        }
        // For an entry ending in ".Radio77440" this takes "Radio77440" and looks up the string
        // "Radio77440_activity_title"; without that string the bare class name is shown.
        String name = classes[id].substring(classes[id].lastIndexOf('.') + 1);
        int titleId = context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : name;
    }

    public static int getDefaultIndex(Context context) {
        // Gives -1 when the context's own class is not listed.
        return java.util.Arrays.asList(context.getResources().getStringArray(R.array.station_classes))
                .indexOf(context.getClass().getName());
    }
}
