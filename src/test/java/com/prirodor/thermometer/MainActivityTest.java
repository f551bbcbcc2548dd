package com.prirodor.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the scan's steps, at 600, 1500 and 2400 ms, to the result. */
    private static void finishScan() {
        idle(600);
        idle(900);
        idle(900);
    }

    private static float temperature(Activity activity) {
        return Float.parseFloat(text(activity, R.id.txtTemperature));
    }

    private static int icon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imgModeIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsIdleWristScreen() throws Exception {
        Activity activity = Launcher.launch().get();

        assertEquals(R.drawable.ic_wrist, icon(activity));
        assertEquals("PULSO (AUTO)", text(activity, R.id.txtModeTitle));
        assertEquals("✓ Pulso detectado", text(activity, R.id.txtSubInstruction));
        assertEquals("--.-", text(activity, R.id.txtTemperature));
        assertEquals("TOQUE EM MEDIR", text(activity, R.id.txtStatusBadge));
        assertEquals("MEDIR", text(activity, R.id.txtMeasureAction));
    }

    @Test
    public void modeToggleSwitchesBetweenWristAndForeheadAndVibrates() throws Exception {
        Activity activity = Launcher.launch().get();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        View toggle = activity.findViewById(R.id.btnModeToggle);

        toggle.performClick();
        assertEquals(25, vibrator.getMilliseconds());
        assertEquals(R.drawable.ic_forehead, icon(activity));
        assertEquals("TESTA (DIST.)", text(activity, R.id.txtModeTitle));
        assertEquals("Aponte sensor a 1-3cm", text(activity, R.id.txtSubInstruction));

        toggle.performClick();
        assertEquals(R.drawable.ic_wrist, icon(activity));
        assertEquals("PULSO (AUTO)", text(activity, R.id.txtModeTitle));
    }

    @Test
    public void measurementScansThenShowsTheResultOnWristAndForehead() throws Exception {
        Activity activity = Launcher.launch().get();
        View measure = activity.findViewById(R.id.btnMeasure);
        View progress = activity.findViewById(R.id.progressScanning);

        measure.performClick();
        assertEquals("MEDINDO...", text(activity, R.id.txtStatusBadge));
        assertEquals("AGUARDE...", text(activity, R.id.txtMeasureAction));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(measure.isEnabled());
        measure.performClick(); // ignorado durante a varredura

        idle(600);
        assertTrue(temperature(activity) >= 36.1f && temperature(activity) <= 36.5f);
        idle(900);
        assertTrue(temperature(activity) >= 36.4f && temperature(activity) <= 36.7f);
        assertEquals("AGUARDE...", text(activity, R.id.txtMeasureAction));
        idle(900);
        assertTrue(temperature(activity) >= 36.3f && temperature(activity) <= 36.8f);
        assertEquals("NORMAL", text(activity, R.id.txtStatusBadge));
        assertEquals("NOVA MEDIÇÃO", text(activity, R.id.txtMeasureAction));
        assertEquals("Medição no pulso concluída!", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new long[] {0, 50, 70, 70}, shadowOf(activity.getSystemService(Vibrator.class)).getPattern());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(measure.isEnabled());

        activity.findViewById(R.id.btnModeToggle).performClick();
        measure.performClick();
        assertEquals("ESCANEANDO...", text(activity, R.id.txtStatusBadge));
        finishScan();
        assertTrue(temperature(activity) >= 36.5f && temperature(activity) <= 36.9f);
        assertEquals("Leitura da testa concluída a 2cm!", ShadowToast.getTextOfLatestToast());
    }
}
