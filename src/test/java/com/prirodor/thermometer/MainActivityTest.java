/*
 * Tests the launched activity in Robolectric by clicking its views and advancing the paused main
 * looper through the timed scan. They also add shadow sensors and send events to the listeners the
 * activity registered. Results are read back from text views, the mode icon's resource id, toasts,
 * vibrator state and registered receivers. Each test sets up its sensors and permissions before
 * calling Launcher, because the activity registers its listeners while it starts.
 */
package com.prirodor.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The cast throws ClassCastException if the id is not a TextView, and toString makes Spanned
     * text compare equal to plain String expectations.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The looper clock builds up across calls, so idle(600) followed by idle(900) runs every task
     * due by 1500 ms after the click.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Runs the scan's steps, at 600, 1500 and 2400 ms, to the result. */
    private static void finishScan() {
        idle(600);
        idle(900);
        idle(900);
    }

    /**
     * Only call this once a reading is shown: the "--.-" placeholder makes parseFloat throw
     * NumberFormatException.
     */
    private static float temperature(Activity activity) {
        return Float.parseFloat(text(activity, R.id.txtTemperature));
    }

    /**
     * Reads the resource id the drawable was inflated from, so the value can be compared with
     * R.drawable constants.
     */
    private static int icon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imgModeIcon)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The service is looked up again on every call instead of being cached, because each test runs
     * with a fresh application.
     */
    private static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    /** A sensor as a device lists it, with its name and its string type. */
    private static Sensor addSensor(int type, String name, String stringType) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        // Sensor has no public setter for its string type, so the field is set by reflection, and
        // this throws if the field name no longer exists.
        ReflectionHelpers.setField(sensor, "mStringType", stringType);
        // The sensor must be added before launch, because the activity looks up its sensors and
        // registers listeners while it starts.
        sensors().addSensor(sensor);
        return sensor;
    }

    private static Sensor addOffBodySensor() {
        return addSensor(Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT, "Off-Body Detect", "android.sensor.low_latency_offbody_detect");
    }

    private static void send(Sensor sensor, float value) {
        // The event carries a single value and is delivered to listeners right away, so assertions
        // on the next line already see its effect.
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {value}).build());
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
        // A single 25 ms pulse is expected on every toggle, and the last duration is all the
        // shadow records.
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
        // performClick does not check isEnabled, so this click does reach the listener, and the
        // activity itself must ignore it; if the scan restarted, the timings below would shift.
        measure.performClick(); // ignorado durante a varredura

        idle(600);
        // Each step shows a value in a range that narrows toward the final value instead of a
        // fixed number, which is why bounds are checked and not exact text.
        assertTrue(temperature(activity) >= 36.1f && temperature(activity) <= 36.5f);
        idle(900);
        assertTrue(temperature(activity) >= 36.4f && temperature(activity) <= 36.7f);
        assertEquals("AGUARDE...", text(activity, R.id.txtMeasureAction));
        idle(900);
        assertTrue(temperature(activity) >= 36.3f && temperature(activity) <= 36.8f);
        assertEquals("NORMAL", text(activity, R.id.txtStatusBadge));
        assertEquals("NOVA MEDIÇÃO", text(activity, R.id.txtMeasureAction));
        assertEquals("Medição no pulso concluída!", ShadowToast.getTextOfLatestToast());
        // The pattern reads as wait 0, vibrate 50, pause 70, vibrate 70.
        assertArrayEquals(new long[] {0, 50, 70, 70}, shadowOf(activity.getSystemService(Vibrator.class)).getPattern());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(measure.isEnabled());

        activity.findViewById(R.id.btnModeToggle).performClick();
        measure.performClick();
        // In forehead mode the badge says "ESCANEANDO..." where wrist mode says "MEDINDO...".
        assertEquals("ESCANEANDO...", text(activity, R.id.txtStatusBadge));
        finishScan();
        assertTrue(temperature(activity) >= 36.5f && temperature(activity) <= 36.9f);
        assertEquals("Leitura da testa concluída a 2cm!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offBodySensorSwitchesModeOnlyInAutomaticMode() throws Exception {
        Sensor offBody = addOffBodySensor();
        Activity activity = Launcher.launch().get();
        View toggle = activity.findViewById(R.id.btnModeToggle);

        send(offBody, 1.0f); // no corpo
        assertEquals("PULSO (AUTO)", text(activity, R.id.txtModeTitle));
        send(offBody, 0.0f); // fora do corpo
        assertEquals("TESTA (AUTO)", text(activity, R.id.txtModeTitle));
        send(offBody, 1.0f);
        assertEquals("PULSO (AUTO)", text(activity, R.id.txtModeTitle));

        // In manual mode the off-body event below must not change the mode, so the title stays
        // "TESTA (DIST.)".
        toggle.performClick();
        send(offBody, 0.0f);
        assertEquals("TESTA (DIST.)", text(activity, R.id.txtModeTitle));

        // Switching back to wrist shows the off-body warning from the last event received, and
        // measuring off the wrist gives exactly 35.8, which is classified "BAIXA".
        toggle.performClick();
        assertEquals("⚠️ Fora do pulso", text(activity, R.id.txtSubInstruction));
        activity.findViewById(R.id.btnMeasure).performClick();
        finishScan();
        assertEquals("35.8", text(activity, R.id.txtTemperature));
        assertEquals("BAIXA", text(activity, R.id.txtStatusBadge));
    }

    @Test
    public void skinReadingsInRangeBecomeTheShownTemperatureAndAreClassified() throws Exception {
        // The three sensors differ in type, name and string type, and each one must get its own
        // listener.
        Sensor skin = addSensor(65571, "Skin Temp Sensor", "com.watch.skin_temp");
        Sensor thermistor = addSensor(65572, "Temperature", "com.watch.thermistor");
        Sensor ambient = addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE, "Ambient", "android.sensor.ambient_temperature");
        MainActivity activity = (MainActivity) Launcher.launch().get();
        for (Sensor sensor : new Sensor[] {skin, thermistor, ambient}) {
            assertTrue(sensors().hasListener(activity, sensor));
        }
        // This reading is sent before the scan starts, so the result is exactly 38.5 and is
        // classified "FEBRE ALTA" rather than being taken from the usual range.
        send(skin, 38.5f);
        activity.findViewById(R.id.btnMeasure).performClick();
        finishScan();
        assertEquals("38.5", text(activity, R.id.txtTemperature));
        assertEquals("FEBRE ALTA", text(activity, R.id.txtStatusBadge));
        View toggle = activity.findViewById(R.id.btnModeToggle);

        // The rows mark the class boundaries: below 36.0 is "BAIXA", 36.0 to 37.3 is "NORMAL",
        // 37.4 to 37.8 is "FEBRIL" and 37.9 or more is "FEBRE ALTA". The values 45.0 and 20.0 are
        // rejected, so the display keeps 37.9.
        Object[][] readings = {
            {35.9f, "35.9", "BAIXA"}, {36.0f, "36.0", "NORMAL"}, {37.3f, "37.3", "NORMAL"},
            {37.4f, "37.4", "FEBRIL"}, {37.8f, "37.8", "FEBRIL"}, {37.9f, "37.9", "FEBRE ALTA"},
            {45.0f, "37.9", "FEBRE ALTA"}, {20.0f, "37.9", "FEBRE ALTA"},
        };
        for (Object[] reading : readings) {
            send(skin, (Float) reading[0]);
            // Toggling redraws the screen with the latest accepted reading and no scan is needed;
            // the mode alternates on each row, so both modes are covered.
            toggle.performClick();
            assertEquals(reading[1], text(activity, R.id.txtTemperature));
            assertEquals(reading[2], text(activity, R.id.txtStatusBadge));
        }
    }

    @Test
    public void bodySensorPermissionIsRequestedAndSensorsRegisteredAfterTheAnswer() throws Exception {
        Sensor offBody = addOffBodySensor();
        ActivityController<? extends Activity> controller = Launcher.launch();
        MainActivity activity = (MainActivity) controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BODY_SENSORS, Manifest.permission.BODY_SENSORS_BACKGROUND},
                request.requestedPermissions);

        // O diálogo de permissão pausa a atividade; a resposta chega antes de onResume.
        controller.pause();
        // After the pause no listener remains, so the assertion after the callback shows that the
        // answer itself registers the sensors.
        assertFalse(sensors().hasListener(activity, offBody));
        // Both permissions are denied and the listener still appears, so registration follows the
        // answer, not a grant.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(sensors().hasListener(activity, offBody));
    }

    @Test
    public void grantedBodySensorPermissionIsNotRequested() throws Exception {
        Sensor offBody = addOffBodySensor();
        // Only BODY_SENSORS is granted, not the background permission, and still no request is
        // made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BODY_SENSORS);
        MainActivity activity = (MainActivity) Launcher.launch().get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(sensors().hasListener(activity, offBody));
    }

    @Test
    public void pauseCancelsTheScanAndUnregistersResumeRegistersDestroyReleasesBattery() throws Exception {
        Sensor offBody = addOffBodySensor();
        ActivityController<? extends Activity> controller = Launcher.launch();
        MainActivity activity = (MainActivity) controller.get();
        View measure = activity.findViewById(R.id.btnMeasure);

        measure.performClick();
        idle(600);
        // The pause comes after the first step, so later steps are still pending when it happens.
        controller.pause();
        assertFalse(sensors().hasListener(activity, offBody));
        assertEquals(View.GONE, activity.findViewById(R.id.progressScanning).getVisibility());
        assertTrue(measure.isEnabled());
        assertEquals("--.-", text(activity, R.id.txtTemperature));
        // Running the looper well past 2400 ms leaves the placeholder in place and shows no toast,
        // which proves the pending steps were removed and not merely delayed.
        finishScan();
        assertEquals("--.-", text(activity, R.id.txtTemperature));
        assertEquals(0, ShadowToast.shownToastCount());

        controller.resume();
        assertTrue(sensors().hasListener(activity, offBody));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The battery receiver is registered at launch and is still there after a pause and
        // resume; it is only checked as removed after the full pause, stop and destroy sequence.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery));
    }
}
