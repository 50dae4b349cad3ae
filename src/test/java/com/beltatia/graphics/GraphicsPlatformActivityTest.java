/*
 * Checks how GraphicsPlatformActivity rewrites the Unity command line it reads from the "unity"
 * extra for a faked device. It also checks how rule files loaded through FilterData match the
 * device that SystemInfo recorded. The launch helper reads the extra back after setup, so each
 * assertion sees the command line the activity left behind.
 */
package com.beltatia.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GraphicsPlatformActivityTest
{
    private static String launch(String cmdLine)
    {
        Intent intent = new Intent().putExtra("unity", cmdLine);
        return Robolectric.buildActivity(GraphicsPlatformActivity.class, intent).setup().get()
            .getIntent().getStringExtra("unity");
    }

    private static boolean isMatch(String manufacturer, String model, String fileName)
    {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        // SystemInfo is initialized only after the Build fields are faked, so the match sees this
        // device.
        SystemInfo.initialize();
        Context context = RuntimeEnvironment.getApplication();
        return FilterData.loadFromFile(context, fileName).isSystemMatch();
    }

    @Test
    public void launcherPicksTheGraphicsApiForTheDevice()
    {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 7");
        // On Pixel 7 the Vulkan flag is appended after the existing arguments and a toast is
        // shown. A null line gives just the flag, and a line that already forces a graphics API is
        // left unchanged.
        assertEquals("-screen-fullscreen 1 -force-vulkan", launch("-screen-fullscreen 1"));
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals("-force-vulkan", launch(null));
        assertEquals("-force-gles30 -batchmode", launch("-force-gles30 -batchmode"));

        ShadowBuild.setModel("Pixel 6a");
        // Pixel 6a and Pixel 5 get OpenGL ES 3.0 instead. An empty line gives the bare flag with
        // no leading space, and an explicit -force-vulkan is kept.
        assertEquals("-batchmode -force-gles30", launch("-batchmode"));
        ShadowBuild.setModel("Pixel 5");
        assertEquals("-force-gles30", launch(""));
        assertEquals("-force-vulkan -batchmode", launch("-force-vulkan -batchmode"));
    }

    @Test
    public void rulesMatchWholeValuesCaseIgnoredWithAllTheirFields()
    {
        // Manufacturer and model are compared whole with case ignored: "pixel 8 pro" matches while
        // "My Pixel 8" does not. A missing file matches nothing.
        assertTrue(isMatch("GOOGLE", "pixel 8 pro", "vulkan_rules.json"));
        assertFalse(isMatch("Google", "My Pixel 8", "vulkan_rules.json"));
        assertTrue(isMatch("samsung", "SM-S901B", "vulkan_rules.json"));
        // The exception also names a GPU, which this device does not report.
        assertFalse(isMatch("samsung", "SM-S901B", "exceptions.json"));
        assertFalse(isMatch("Google", "Pixel 8", "missing.json"));

        int apiLevel = Build.VERSION.SDK_INT;
        // At API level 30 the same Pixel 8 stops matching. SDK_INT is a static field, so it is
        // restored in finally to keep later tests on the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try
        {
            assertFalse(isMatch("Google", "Pixel 8", "vulkan_rules.json"));
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", apiLevel);
        }
    }
}
