/*
 * Opens private-mode shared preferences through the application context, by default under the name
 * in R.string.prefs. Each getInstance or getSharedPreferences call builds a new wrapper; none is
 * cached.
 */
package pl.com.norveno.android.libs.mlas.commons;

import android.content.Context;
import android.content.SharedPreferences;

import pl.com.norveno.android.libs.mlas.R;

public final class AppPreferences {
    
    private static final int DEFAULT_MODE = Context.MODE_PRIVATE; 
    
    private Context appCtx;
    
    private AppPreferences(Context ctx) {
        // Stores the application context rather than the passed context, whose lifetime may be
        // shorter.
        appCtx = getApplicationContext(ctx);    
    }
    
    private static Context getApplicationContext(Context ctx) {
        return ctx.getApplicationContext();
    }
    
    public static AppPreferences getInstance(Context ctx) {
        return new AppPreferences(ctx);
    }
    
    public SharedPreferences getShared() {
        String name = appCtx.getString(R.string.prefs);
        return getShared(name);
    }
    
    public SharedPreferences getShared(String name) {
        // A null name is rejected here with IllegalArgumentException.
        if(name == null) {
            throw new IllegalArgumentException("Name cannot be null value");
        }
        return appCtx.getSharedPreferences(name, DEFAULT_MODE);
    }
    
    public static SharedPreferences getSharedPreferences(Context ctx) {
        return new AppPreferences(ctx).getShared();
    }
}
