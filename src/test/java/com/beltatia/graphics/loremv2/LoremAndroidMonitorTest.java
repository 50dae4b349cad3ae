/*
 * Feeds the Application the broadcasts and memory-trim callbacks a device would send, then checks
 * the readings and counters in LoremAndroidMonitor's metrics array, indexed by the monitor's
 * constants. The monitor is created before anything is sent.
 */
package com.beltatia.graphics.loremv2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoremAndroidMonitorTest
{
    @Test
    public void monitorCollectsDeviceMetrics()
    {
        Application application = RuntimeEnvironment.getApplication();
        LoremAndroidMonitor monitor = LoremAndroidMonitor.createMonitor(application);

        // Battery temperature comes in tenths of a degree, so 345 reads back as 34.5.
        application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 345));
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // Trim levels are counted separately: low once, critical twice and moderate never, while
        // UI_HIDDEN counts as one background event.
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        application.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        // Robolectric queues broadcasts on the main looper, so idling it delivers them before the
        // metrics are read.
        shadowOf(Looper.getMainLooper()).idle();

        float[] metrics = monitor.getMetrics();
        assertEquals(34.5f, metrics[LoremAndroidMonitor.BATTERY_TEMPERATURE], 0.001f);
        // No thermal status is reported here, so it stays NaN. JUnit's float assertEquals treats
        // NaN as equal to NaN.
        assertEquals(Float.NaN, metrics[LoremAndroidMonitor.THERMAL_STATUS], 0f);
        assertEquals(1f, metrics[LoremAndroidMonitor.RUNNING_LOW_EVENT_COUNT], 0f);
        assertEquals(0f, metrics[LoremAndroidMonitor.RUNNING_MODERATE_EVENT_COUNT], 0f);
        assertEquals(2f, metrics[LoremAndroidMonitor.RUNNING_CRITICAL_EVENT_COUNT], 0f);
        assertEquals(1f, metrics[LoremAndroidMonitor.BACKGROUND_EVENT_COUNT], 0f);
        assertEquals(1f, metrics[LoremAndroidMonitor.LOW_POWER_MODE], 0f);
    }
}
