/*
 * Reads the action bar height in pixels from the context's theme, trying the platform attribute
 * first and then the library's own attribute. It returns 0 when neither attribute resolves.
 */
package pl.com.norveno.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import pl.com.norveno.android.libs.mlas.R;

public final class ActionBarHelper {
    public static int getActionBarHeight(Context ctx){
        TypedValue tv = new TypedValue();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        
        int retVal = 0;
        Resources.Theme theme = ctx.getTheme();

        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            retVal = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
        }
        // A zero result, whether the platform attribute is missing or resolves to zero, triggers
        // the fallback to the library attribute.
        if (retVal == 0) {
            if (theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
                retVal = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
            }
        }					
        
        return retVal;
    }           
}
