/*
 * Resolves a theme attribute against the activity's current theme, following references (true
 * flag) to return the final resource id.
 */
package org.velrolia.lib;

import android.app.Activity;
import android.util.TypedValue;

/**
 * Simple util class
 */
public class Util {

    public static int getResIdFromAttribute(Activity activity, int attr) {
        TypedValue typedvalueattr = new TypedValue();
        activity.getTheme().resolveAttribute(attr, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }

}
