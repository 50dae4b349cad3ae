/*
 * Prints the command line the launcher leaves in the intent rather than asserting on it. A
 * property that is not set falls back to Robolectric's default Build values, or to an empty
 * command line for unity.
 */
package com.beltatia.graphics;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts the launcher activity under Robolectric and prints the Unity command line it chose. Run on
 * its own (see the README); -Dunity gives the command line, -Dmanufacturer and -Dmodel the device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivity
{
    @Test
    public void start()
    {
        ShadowBuild.setManufacturer(System.getProperty("manufacturer", Build.MANUFACTURER));
        ShadowBuild.setModel(System.getProperty("model", Build.MODEL));
        Intent intent = new Intent().putExtra("unity", System.getProperty("unity", ""));
        // setup takes the activity through its creation, so the extra is read after the launcher
        // has acted on it.
        GraphicsPlatformActivity activity = Robolectric.buildActivity(GraphicsPlatformActivity.class, intent).setup().get();
        System.out.println("Unity command line: " + activity.getIntent().getStringExtra("unity"));
    }
}
