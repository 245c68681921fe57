package com.renrilin.bestguitarsong;

import android.content.Context;

/**
 * The application, for the helpers whose callers give no Context.
 */
final class AppContext {

    private AppContext() {
    }

    static Context get() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
