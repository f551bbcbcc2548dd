package com.prirodor.thermometer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsIdleWristScreen() throws Exception {
        Activity activity = Launcher.launch().get();

        assertEquals("PULSO (AUTO)", text(activity, R.id.txtModeTitle));
        assertEquals("✓ Pulso detectado", text(activity, R.id.txtSubInstruction));
        assertEquals("--.-", text(activity, R.id.txtTemperature));
        assertEquals("TOQUE EM MEDIR", text(activity, R.id.txtStatusBadge));
        assertEquals("MEDIR", text(activity, R.id.txtMeasureAction));
    }
}
