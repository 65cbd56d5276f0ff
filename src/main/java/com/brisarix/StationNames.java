/*
 * Finds a station's name resource: the calling activity's label resource if it has one, otherwise
 * the application's label resource. getStationName turns that id into text.
 */
package com.brisarix;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public final class StationNames {

    public static int getStationId(Context context) {
        if (context instanceof Activity) {
            try {
                int labelRes = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                // A 0 label means the activity has no label of its own; that case, like a missing
                // activity, falls through to the application's label.
                if (labelRes != 0)
                    return labelRes;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return context.getApplicationInfo().labelRes;
    }

    public static String getStationName(Context context, int id) {
        if (id > 0)
            return context.getString(id);
        // When the id is not positive, the package manager loads the application label, which may
        // be a literal string instead of a resource.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
