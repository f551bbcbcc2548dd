/*
 * Finds the activity that the package manager reports as the launch target and starts it through
 * Robolectric's full startup, so tests follow the manifest instead of naming a class.
 */
package com.prirodor.thermometer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does: the activity of the manifest's MAIN/LAUNCHER intent. */
final class Launcher {
    private Launcher() {}

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // This is null when no activity declares the launcher filter, and then the next statement
        // throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
