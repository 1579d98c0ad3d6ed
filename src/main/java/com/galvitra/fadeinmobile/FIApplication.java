/*
 * On process start, initialises the shared AppState singleton with this application and keeps a
 * reference to it.
 */
package com.galvitra.fadeinmobile;

public class FIApplication extends android.support.multidex.MultiDexApplication {
    AppState appState = null;

    @Override
    public void onCreate() {
        super.onCreate();

        appState = AppState.getInstance();
        appState.init(this);
    }
}
