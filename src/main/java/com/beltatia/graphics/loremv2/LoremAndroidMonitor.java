/*
 * Gathers device health readings into a fixed seven-slot float array that callers read through
 * getMetrics. The constructor registers the object for memory-trim callbacks and sets up two
 * broadcast receivers. Battery broadcasts update the temperature slot, and power-save changes
 * re-read the low-power flag. Trim callbacks increment per-level counters. Because getMetrics
 * returns the live array, readers see values change as the callbacks arrive.
 */
package com.beltatia.graphics.loremv2;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.PowerManager;

public class LoremAndroidMonitor implements ComponentCallbacks2
{
    protected Context context;
    /**
     * Indexed by the constants below. Counters are stored as floats, so past 2^24 events an
     * increment of one no longer changes the value.
     */
    protected float[] metrics = new float[7];
    protected BroadcastReceiver temperatureReceiver;
    protected BroadcastReceiver lowPowerModeReceiver;

    protected static final int BATTERY_TEMPERATURE = 0;
    protected static final int THERMAL_STATUS = 1;
    protected static final int RUNNING_LOW_EVENT_COUNT = 2;
    protected static final int RUNNING_MODERATE_EVENT_COUNT = 3;
    protected static final int RUNNING_CRITICAL_EVENT_COUNT = 4;
    protected static final int BACKGROUND_EVENT_COUNT = 5;
    protected static final int LOW_POWER_MODE = 6;

    public static LoremAndroidMonitor createMonitor(Context context)
    {
        return new LoremAndroidMonitor(context);
    }

    public LoremAndroidMonitor(Context context)
    {
        for (int i = 0; i < metrics.length; i++)
            metrics[i] = 0;

        this.context = context;
        this.context.registerComponentCallbacks(this);

        // Low-power mode is read once here, so the slot is correct before any power-save broadcast
        // arrives.
        updateLowPowerMode();

        // Thermal status starts as NaN to mark that there is no reading, and no code in this class
        // writes it afterward.
        metrics[THERMAL_STATUS] = Float.NaN;
        temperatureReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Battery temperature is reported in tenths of a degree
                int temperature = intent.getIntExtra("temperature", 0);
                // For example, an extra of 312 gives 31.2 degrees, and a missing extra gives 0.
                metrics[BATTERY_TEMPERATURE] = 0.1f * temperature;
            }
        };

        lowPowerModeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateLowPowerMode();
            }
        };

        IntentFilter lowPowerModeReceiverFilter = new IntentFilter();
        lowPowerModeReceiverFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the first temperature reading can
        // arrive right after registration.
        context.registerReceiver(temperatureReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        context.registerReceiver(lowPowerModeReceiver, lowPowerModeReceiverFilter);
    }

    private void updateLowPowerMode()
    {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isPowerSaveMode())
            metrics[LOW_POWER_MODE] = 1.0f;
        else
            metrics[LOW_POWER_MODE] = 0.0f;
    }

    public float[] getMetrics()
    {
        // Returns the internal array itself rather than a copy, so callers see later updates, and
        // any write they make changes the monitor's state.
        return metrics;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
    }

    @Override
    public void onLowMemory()
    {
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Only the three running levels have their own counters. Every other level, including
        // background and UI-hidden levels, is counted in BACKGROUND_EVENT_COUNT.
        switch (level)
        {
            case TRIM_MEMORY_RUNNING_LOW:
                metrics[RUNNING_LOW_EVENT_COUNT]++;
                break;

            case TRIM_MEMORY_RUNNING_MODERATE:
                metrics[RUNNING_MODERATE_EVENT_COUNT]++;
                break;

            case TRIM_MEMORY_RUNNING_CRITICAL:
                metrics[RUNNING_CRITICAL_EVENT_COUNT]++;
                break;

            default:
                metrics[BACKGROUND_EVENT_COUNT]++;
                break;
        }
    }
}
