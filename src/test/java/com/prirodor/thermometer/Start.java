/*
 * Launches the app through Launcher and walks the window's view tree depth-first, printing the
 * text of each shown TextView in child order, so running this single test writes the start screen
 * to standard output.
 */
package com.prirodor.thermometer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the app and prints the text of each visible TextView. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        print(Launcher.launch().get().getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown also requires every ancestor to be visible, so text inside hidden groups is
        // skipped.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
