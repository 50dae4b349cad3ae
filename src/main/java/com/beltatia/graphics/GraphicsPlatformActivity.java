/*
 * Picks the graphics API for the Unity player by editing its command line. On creation it
 * initializes SystemInfo and loads two FilterData rule sets from JSON files. The command-line hook
 * then forces Vulkan only when the Vulkan rules match this system and the exception rules do not;
 * otherwise it forces GLES 3.0. A command line that already has either force flag is left as it
 * is.
 */
package com.beltatia.graphics;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.platinmods.Injection;
import com.eldatec.libs.billing.unity.BillingActivity;

public class GraphicsPlatformActivity extends BillingActivity
{
    private static final String TAG = GraphicsPlatformActivity.class.getSimpleName();
    private static final String UNITY_FORCE_VULKAN = "-force-vulkan";
    private static final String UNITY_FORCE_GLES = "-force-gles30";

    private FilterData _vkFilterData = null;
    private FilterData _exFilterData = null;

    /**
     * Joins the two with a single space. An empty argument returns cmdLine unchanged, and an empty
     * cmdLine returns just the argument, so "" plus "-force-gles30" gives "-force-gles30".
     */
    private String appendCommandLineArgument(String cmdLine, String argument)
    {
        if (TextUtils.isEmpty(argument))
            return cmdLine;
        if (TextUtils.isEmpty(cmdLine))
            return argument;
        return String.format("%s %s", cmdLine, argument);
    }

    /**
     * A plain substring search, so either flag found anywhere in the line counts, even inside a
     * longer token.
     */
    private static boolean cmdLineContainsFlags(String cmdLine)
    {
        if (TextUtils.isEmpty(cmdLine))
            return false;

        return (cmdLine.indexOf(UNITY_FORCE_VULKAN) > -1) || (cmdLine.indexOf(UNITY_FORCE_GLES) > -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Injection.Start(this);

        byte[] data = Base64.decode("TW9kIEJ5IExpdGVhcGtzLkNvbSAmIDlNb2QuQ29t", Base64.DEFAULT);
		Toast.makeText(this, new String(data), Toast.LENGTH_LONG).show();
		
        Log.i(TAG, "onCreate");
        SystemInfo.initialize();
        // Both rule sets are loaded before super.onCreate, because updateUnityCommandLineArguments
        // uses these fields without null checks.
        _vkFilterData = FilterData.loadFromFile(this, "vulkan_rules.json");
        _exFilterData = FilterData.loadFromFile(this, "exceptions.json");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        Log.i(TAG, "updateUnityCommandLineArguments");

        String deviceManufacturer = SystemInfo.deviceManufacturer();
        String deviceModel = SystemInfo.deviceModel();
        String graphicsDeviceName = SystemInfo.graphicsDeviceName();
        int apiLevel = SystemInfo.apiLevel();

        Log.i(TAG, String.format("Device info: %s %s %s %d", deviceManufacturer, deviceModel, graphicsDeviceName, apiLevel));

        // The superclass result is checked first, so a flag it already supplies is never
        // overridden or added twice.
        String updatedCmdLine = super.updateUnityCommandLineArguments(cmdLine);
        if (cmdLineContainsFlags(updatedCmdLine))
            return updatedCmdLine;

        // Exceptions win: a device that matches both rule sets still gets GLES.
        if (_vkFilterData.isSystemMatch() && !_exFilterData.isSystemMatch())
            return appendCommandLineArgument(updatedCmdLine, UNITY_FORCE_VULKAN);
        else
            return appendCommandLineArgument(updatedCmdLine, UNITY_FORCE_GLES);
    }
}
