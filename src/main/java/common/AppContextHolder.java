/*
 * Holds the application Context in a static instance that MainApplication.onCreate sets once per
 * process.
 */
package common;

import android.content.Context;

public final class AppContextHolder {
    public static AppContextHolder instance;

    public final Context context;

    public AppContextHolder(final Context context) {
        this.context = context;
    }
}
