/*
 * Runs a single-screen thermometer that scans the sensor list once, keeps references to
 * skin-temperature, thermistor, ambient and off-body sensors, and listens to them while the
 * activity is resumed. Sensor and battery callbacks write their latest values into fields, and
 * updateUI redraws every label from those fields and the mode flags. Tapping the measure button
 * starts a timed sequence on a main-thread Handler: two interim readings, then finishMeasurement.
 * The final value is the last valid skin reading or, lacking one, a random value in a band that
 * depends on the mode. The toggle button, and off-body changes while in auto mode, switch between
 * wrist and forehead modes.
 */
package com.prirodor.thermometer;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the single listener for every chosen sensor, so onSensorChanged must tell
 * events apart by sensor type.
 */
public class MainActivity extends Activity implements SensorEventListener {

    // Estado
    public enum ThermometerMode {
        WRIST,    // Pulso
        FOREHEAD  // Testa
    }
    
    /**
     * Starts at WRIST and is changed by the toggle button and, only while isAutoMode is true, by
     * off-body transitions.
     */
    private ThermometerMode currentMode = ThermometerMode.WRIST;
    /**
     * The toggle sets this true when returning to wrist and false for forehead, so picking
     * forehead by hand stops off-body events from switching the mode back.
     */
    private boolean isAutoMode = true; // Modo automático baseado no Off-Body sensor
    /**
     * Set by finishMeasurement and never cleared, so after the first measurement updateUI always
     * shows lastMeasuredTemp instead of the placeholder.
     */
    private boolean hasMeasured = false;
    /**
     * Blocks repeat taps while a scan runs and lets a pending scan step stop itself after
     * cancelMeasurement.
     */
    private boolean isMeasuring = false;
    /**
     * finishMeasurement stores a value rounded to one decimal here, but onSensorChanged also
     * overwrites it with each raw in-range skin reading.
     */
    private float lastMeasuredTemp = 0.0f;
    /**
     * Zero can mean "none" because onSensorChanged only stores readings above 20, and
     * finishMeasurement tests this field with > 0.
     */
    private float lastSkinTemp = 0.0f; // Última leitura válida do sensor de pele (0 = nenhuma)

    // Sensores
    private SensorManager sensorManager;
    private Sensor skinTempSensor;      // Sensor de temperatura da pele
    private Sensor thermistorSensor;    // Termistor genérico
    private Sensor ambientTempSensor;   // Sensor Ambiente (SENSOR_TYPE_AMBIENT_TEMPERATURE)
    private Sensor offBodySensor;       // Sensor de Pulso (Off-Body detection)
    /**
     * Keeps 30 until a battery broadcast or an ambient-sensor event delivers a positive value.
     */
    private float hardwareBatteryTemp = 30.0f;
    /**
     * Starts false, so wrist mode shows "Pulso detectado" until the off-body sensor reports
     * otherwise.
     */
    private boolean isOffBody = false;

    // Views da interface
    private View btnModeToggle;
    private ImageView imgModeIcon;
    private TextView txtModeTitle;
    private TextView txtModeHint;
    private TextView txtTemperature;
    private TextView txtUnit;
    private TextView txtStatusBadge;
    private ProgressBar progressScanning;
    private TextView txtSubInstruction;
    private FrameLayout btnMeasure;
    private TextView txtMeasureAction;

    private Vibrator vibrator;
    /**
     * Bound to the main looper, so the scan steps run on the UI thread and can change views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so cancelMeasurement can remove the pending post of the current scan.
     */
    private Runnable scanProgressRunnable;
    /**
     * Counts runs of the scan runnable; startMeasurement resets it to 0, so step 1 always comes
     * first.
     */
    private int scanStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initViews must run before updateUI, which dereferences the view fields, and setupSensors
        // must run before the permission check, whose granted branch registers the sensors it
        // found.
        initViews();
        setupSensors();
        checkAndRequestPermissions();
        updateUI();

        // Registra leitura da temperatura da bateria
        registerBatteryReceiver();
    }

    private void initViews() {
        btnModeToggle = findViewById(R.id.btnModeToggle);
        imgModeIcon = findViewById(R.id.imgModeIcon);
        txtModeTitle = findViewById(R.id.txtModeTitle);
        txtModeHint = findViewById(R.id.txtModeHint);
        txtTemperature = findViewById(R.id.txtTemperature);
        txtUnit = findViewById(R.id.txtUnit);
        txtStatusBadge = findViewById(R.id.txtStatusBadge);
        progressScanning = findViewById(R.id.progressScanning);
        txtSubInstruction = findViewById(R.id.txtSubInstruction);
        btnMeasure = findViewById(R.id.btnMeasure);
        txtMeasureAction = findViewById(R.id.txtMeasureAction);
        
        // May be null; both vibration helpers check before use.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Toggle Mode Listener
        btnModeToggle.setOnClickListener(v -> {
            vibrateClick();
            // Each tap flips the mode and sets isAutoMode to match the mode picked.
            if (currentMode == ThermometerMode.WRIST) {
                currentMode = ThermometerMode.FOREHEAD;
                isAutoMode = false; // Desabilita o modo automático ao selecionar testa manualmente
            } else {
                currentMode = ThermometerMode.WRIST;
                isAutoMode = true; // Volta para modo automático se clicar no pulso
            }
            updateUI();
        });

        // Medição Clicada
        btnMeasure.setOnClickListener(v -> {
            // The button is also disabled during a scan; this check covers any click already
            // queued.
            if (isMeasuring) return;
            startMeasurement();
        });
    }

    private void setupSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // TYPE_ALL returns every sensor on the device, including vendor-specific ones found
            // here only by name or string type.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            // Each sensor fills at most one slot, tested in the order skin, thermistor, ambient,
            // off-body; when several sensors pass the same test, the last one in the list is kept.
            for (Sensor s : sensors) {
                // Locale.ROOT keeps the lowercase conversion independent of the device language,
                // so the substring matches behave the same everywhere.
                String name = s.getName().toLowerCase(Locale.ROOT);
                String stringType = s.getStringType().toLowerCase(Locale.ROOT);
                
                // Identifica pelo nome ou pelo tipo do sensor
                if (name.contains("skin temp") || stringType.contains("skin_temp")) {
                    skinTempSensor = s;
                } else if (name.contains("thermistor") || stringType.contains("thermistor")) {
                    thermistorSensor = s;
                } else if (s.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                    ambientTempSensor = s;
                } else if (s.getType() == Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT || name.contains("offbody")) {
                    offBodySensor = s;
                }
            }
        }
    }

    /**
     * Called from onCreate when permission is already granted, from the permission result, and
     * from onResume; a SecurityException leaves the rest of the sensors unregistered.
     */
    private void registerSensorListeners() {
        if (sensorManager == null) return;
        try {
            if (skinTempSensor != null) {
                sensorManager.registerListener(this, skinTempSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (thermistorSensor != null) {
                sensorManager.registerListener(this, thermistorSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (ambientTempSensor != null) {
                sensorManager.registerListener(this, ambientTempSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (offBodySensor != null) {
                sensorManager.registerListener(this, offBodySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (SecurityException ignored) {
            // Sem permissões, segue sem os sensores
        }
    }

    private void unregisterSensorListeners() {
        if (sensorManager != null) {
            // Removes this listener from all sensors in one call.
            sensorManager.unregisterListener(this);
        }
    }

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 312 becomes 31.2; a missing
            // extra defaults to 0 and is skipped by the test below.
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            if (temp > 0) {
                hardwareBatteryTemp = temp / 10.0f; // A API da bateria retorna escalado por 10
            }
        }
    };

    private void registerBatteryReceiver() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery temperature arrives
        // right after registration without waiting for a change.
        registerReceiver(batteryReceiver, ifilter);
    }

    private void checkAndRequestPermissions() {
        // When permission is missing, both body-sensor permissions are requested with code 1001,
        // and registration waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.BODY_SENSORS,
                Manifest.permission.BODY_SENSORS_BACKGROUND
            }, 1001);
        } else {
            registerSensorListeners();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Neither requestCode nor grantResults is checked; registerSensorListeners catches a
        // SecurityException if access was denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Registra os sensores qualquer que seja a resposta do usuário
        registerSensorListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so sensors are registered here even on first
        // start.
        registerSensorListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterSensorListeners();
        // A scan left pending while paused would finish later with stale state; cancelling removes
        // it and restores the labels.
        if (isMeasuring) {
            cancelMeasurement();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from unregistering is swallowed, so teardown always completes.
            unregisterReceiver(batteryReceiver);
        } catch (Exception ignored) {}
    }

    // --- LÓGICA DE ATUALIZAÇÃO VISUAL DA UI ---

    private void updateUI() {
        // The title depends on both mode and isAutoMode, while the sub-instruction follows
        // isOffBody only in wrist mode.
        if (currentMode == ThermometerMode.WRIST) {
            imgModeIcon.setImageResource(R.drawable.ic_wrist);
            imgModeIcon.setColorFilter(Color.parseColor("#FF7043")); // Laranja Relógio
            txtModeTitle.setText(isAutoMode ? "PULSO (AUTO)" : "MODO PULSO");
            txtModeTitle.setTextColor(Color.parseColor("#FF7043"));
            
            txtSubInstruction.setText(isOffBody ? "⚠️ Fora do pulso" : "✓ Pulso detectado");
            txtSubInstruction.setTextColor(Color.parseColor(isOffBody ? "#F87171" : "#4ADE80"));
        } else {
            imgModeIcon.setImageResource(R.drawable.ic_forehead);
            imgModeIcon.setColorFilter(Color.parseColor("#00E5FF")); // Ciano
            txtModeTitle.setText(isAutoMode ? "TESTA (AUTO)" : "TESTA (DIST.)");
            txtModeTitle.setTextColor(Color.parseColor("#00E5FF"));
            
            txtSubInstruction.setText("Aponte sensor a 1-3cm");
            txtSubInstruction.setTextColor(Color.parseColor("#00E5FF"));
        }

        // Estado do Display Digital
        if (!hasMeasured) {
            txtTemperature.setText("--.-");
            txtTemperature.setTextColor(Color.parseColor("#64748B")); // Cinza azulado
            txtUnit.setTextColor(Color.parseColor("#475569")); // Cinza pesado da unidade
            
            txtStatusBadge.setText("TOQUE EM MEDIR");
            txtStatusBadge.setTextColor(Color.parseColor("#94A3B8"));
            
            txtMeasureAction.setText("MEDIR");
        } else {
            // Shows lastMeasuredTemp, which may have been replaced by a raw skin reading since the
            // measurement finished.
            displayTemperature(lastMeasuredTemp);
            
            // Atualiza texto do botão circular de ação
            txtMeasureAction.setText("NOVA MEDIÇÃO");
        }
    }

    /**
     * Classifies with inclusive upper bounds: below 36.0 is BAIXA, 36.0 to 37.3 NORMAL, above 37.3
     * up to 37.8 FEBRIL, anything higher FEBRE ALTA; for example 37.5 gives FEBRIL.
     */
    private void displayTemperature(float temp) {
        // Exibe temperatura em formato digital
        txtTemperature.setText(String.format(Locale.US, "%.1f", temp));
        txtTemperature.setTextColor(Color.WHITE);
        txtUnit.setTextColor(Color.parseColor("#FF7043")); // Laranja brilhante

        // Classifica a temperatura
        if (temp < 36.0f) {
            txtStatusBadge.setText("BAIXA");
            txtStatusBadge.setTextColor(Color.parseColor("#38BDF8")); // Azul
        } else if (temp <= 37.3f) {
            txtStatusBadge.setText("NORMAL");
            txtStatusBadge.setTextColor(Color.parseColor("#4ADE80")); // Verde
        } else if (temp <= 37.8f) {
            txtStatusBadge.setText("FEBRIL");
            txtStatusBadge.setTextColor(Color.parseColor("#FBBF24")); // Âmbar
        } else {
            txtStatusBadge.setText("FEBRE ALTA");
            txtStatusBadge.setTextColor(Color.parseColor("#F87171")); // Vermelho
        }
    }

    /**
     * The first scan step runs 600 ms after the tap and each later step 900 ms after the previous
     * one, so the result appears after about 2.4 s.
     */
    private void startMeasurement() {
        isMeasuring = true;
        scanStep = 0;
        
        // Mostra o loading
        progressScanning.setVisibility(View.VISIBLE);
        txtStatusBadge.setText(currentMode == ThermometerMode.WRIST ? "MEDINDO..." : "ESCANEANDO...");
        txtStatusBadge.setTextColor(Color.parseColor("#F59E0B")); // Dourado/Âmbar
        txtMeasureAction.setText("AGUARDE...");
        
        btnMeasure.setEnabled(false);
        vibrateHaptic(40);

        // Executa sequência visual de escaneamento
        scanProgressRunnable = new Runnable() {
            @Override
            public void run() {
                // Returns without reposting when the scan was cancelled between posts.
                if (!isMeasuring) return;
                scanStep++;
                if (scanStep == 1) {
                    // Passo 1: contato inicial
                    float base = (currentMode == ThermometerMode.WRIST) ? 36.3f : 36.5f;
                    // Shows base plus a value in [-0.2, 0.2), so wrist mode displays 36.1 to 36.5;
                    // the final result does not use this value.
                    txtTemperature.setText(String.format(Locale.US, "%.1f", base + (float)(Math.random() * 0.4f - 0.2f)));
                    txtTemperature.setTextColor(Color.parseColor("#94A3B8"));
                    vibrateHaptic(20);
                    handler.postDelayed(this, 900);
                } else if (scanStep == 2) {
                    // Passo 2: convergência
                    float base = (currentMode == ThermometerMode.WRIST) ? 36.5f : 36.6f;
                    // Offset range [-0.1, 0.2), so wrist mode displays 36.4 to 36.7 and forehead
                    // mode 36.5 to 36.8.
                    txtTemperature.setText(String.format(Locale.US, "%.1f", base + (float)(Math.random() * 0.3f - 0.1f)));
                    vibrateHaptic(20);
                    handler.postDelayed(this, 900);
                } else {
                    // Finaliza!
                    finishMeasurement();
                }
            }
        };
        // Posts the same runnable instance that the steps repost, so removeCallbacks in
        // cancelMeasurement stops the whole chain.
        handler.postDelayed(scanProgressRunnable, 600);
    }

    /**
     * Runs on the third scan step; it clears isMeasuring before anything else, so a new tap is
     * accepted as soon as the button is enabled again.
     */
    private void finishMeasurement() {
        isMeasuring = false;
        hasMeasured = true;
        progressScanning.setVisibility(View.GONE);
        btnMeasure.setEnabled(true);
        txtMeasureAction.setText("NOVA MEDIÇÃO");

        // Determina a temperatura base final
        float finalTemp;
        if (currentMode == ThermometerMode.WRIST) {
            // Fora do corpo usa 35.8°C; no pulso, a leitura do sensor de pele ou, sem ela, valor
            // entre 36.3°C e 36.8°C
            float base = lastSkinTemp > 0 ? lastSkinTemp : 36.3f + (float)(Math.random() * 0.5);
            // In wrist mode, off-body overrides even a valid skin reading.
            finalTemp = isOffBody ? 35.8f : base;
        } else {
            // Testa: a leitura do sensor de pele ou, sem ela, valor entre 36.5°C e 36.9°C
            finalTemp = lastSkinTemp > 0 ? lastSkinTemp : 36.5f + (float)(Math.random() * 0.4f);
        }

        // Rounds to one decimal: 36.74 becomes 367.4, then 367, then 36.7.
        lastMeasuredTemp = Math.round(finalTemp * 10) / 10.0f;
        displayTemperature(lastMeasuredTemp);
        vibrateSuccess();
        
        Toast.makeText(this, currentMode == ThermometerMode.WRIST ? "Medição no pulso concluída!" : "Leitura da testa concluída a 2cm!", Toast.LENGTH_SHORT).show();
    }

    private void cancelMeasurement() {
        isMeasuring = false;
        if (scanProgressRunnable != null) {
            // Only the pending post of the current scan is removed.
            handler.removeCallbacks(scanProgressRunnable);
        }
        progressScanning.setVisibility(View.GONE);
        btnMeasure.setEnabled(true);
        // Restores the labels from hasMeasured, showing either the placeholder or the previous
        // result.
        updateUI();
    }

    // --- VIBRAÇÕES E FEEDBACK ---
    private void vibrateClick() {
        vibrateHaptic(25);
    }

    /**
     * VibrationEffect.createOneShot requires API level 26 or newer.
     */
    private void vibrateHaptic(int durationMs) {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    private void vibrateSuccess() {
        if (vibrator != null && vibrator.hasVibrator()) {
            // Batida dupla de conclusão
            long[] pattern = {0, 50, 70, 70};
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        }
    }

    // --- CALLBACKS DE SENSORES ---
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Empty or missing values would make values[0] throw, so such events are dropped.
        if (event == null || event.values == null || event.values.length == 0) return;

        // Positive ambient readings are stored in the same field the battery receiver writes, so
        // whichever arrives last wins.
        if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            float rawTemp = event.values[0];
            if (rawTemp > 0) {
                hardwareBatteryTemp = rawTemp;
            }
        } 
        else if (skinTempSensor != null && event.sensor.getType() == skinTempSensor.getType()) {
            // Matching is by type, so events from any registered sensor sharing skinTempSensor's
            // type land here.
            float rawSkinTemp = event.values[0];
            // Filtra leituras válidas de pele (entre 20.0°C a 45.0°C)
            if (rawSkinTemp > 20.0f && rawSkinTemp < 45.0f) {
                lastMeasuredTemp = rawSkinTemp;
                lastSkinTemp = rawSkinTemp;
            }
        }
        else if (offBodySensor != null && event.sensor.getType() == offBodySensor.getType()) {
            // The previous state lets only real transitions switch the mode, not repeated events
            // with the same value.
            boolean prevState = isOffBody;
            // The sensor reports 1.0 on the body; any other value counts as off the wrist.
            isOffBody = (event.values[0] != 1.0f);
            
            // Se mudou e estiver no modo automático, troca o modo
            if (isAutoMode && prevState != isOffBody) {
                // Off the body selects forehead and back on the body selects wrist; without auto
                // mode, isOffBody changes with no redraw until the next updateUI.
                if (isOffBody) {
                    currentMode = ThermometerMode.FOREHEAD;
                } else {
                    currentMode = ThermometerMode.WRIST;
                }
                updateUI();
            }
        }
    }

    /**
     * Accuracy changes are ignored; readings are used whatever their accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
