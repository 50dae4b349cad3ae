/*
 * Decides whether the running device fits any rule in an asset JSON file. loadFromFile parses the
 * asset once into a JSONArray, and isSystemMatch walks that array in order, returning at the first
 * rule whose given fields all match the values SystemInfo holds. SystemInfo.initialize must run
 * first; otherwise every value is empty and the API level is 0.
 */
package com.beltatia.graphics;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * A list of device rules read from a JSON array in the app's assets. A rule may give
 * "manufacturer", "model" and "gpu" (regular expressions over the whole SystemInfo value, case
 * ignored) and "minApi"; it matches when all the fields it gives match.
 */
public class FilterData
{
    private static final String TAG = FilterData.class.getSimpleName();

    private final JSONArray _rules;

    private FilterData(JSONArray rules)
    {
        _rules = rules;
    }

    // A file that cannot be read or parsed gives no rules, so it matches no device.
    public static FilterData loadFromFile(Context context, String fileName)
    {
        try (InputStream input = context.getAssets().open(fileName))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop; each chunk is
            // appended as it is read.
            for (int count; (count = input.read(buffer)) > 0; )
                bytes.write(buffer, 0, count);
            return new FilterData(new JSONArray(bytes.toString(StandardCharsets.UTF_8.name())));
        }
        catch (IOException | JSONException e)
        {
            Log.e(TAG, "Cannot load " + fileName, e);
            return new FilterData(new JSONArray());
        }
    }

    public boolean isSystemMatch()
    {
        for (int i = 0; i < _rules.length(); i++)
        {
            // An entry that is not an object gives null here and is skipped.
            JSONObject rule = _rules.optJSONObject(i);
            if (rule != null && isRuleMatch(rule))
                return true;
        }
        return false;
    }

    private static boolean isRuleMatch(JSONObject rule)
    {
        return isValueMatch(rule.optString("manufacturer", null), SystemInfo.deviceManufacturer())
            && isValueMatch(rule.optString("model", null), SystemInfo.deviceModel())
            && isValueMatch(rule.optString("gpu", null), SystemInfo.graphicsDeviceName())
            && SystemInfo.apiLevel() >= rule.optInt("minApi", 0);
    }

    private static boolean isValueMatch(String pattern, String value)
    {
        // An omitted field (null) passes. matches() needs the whole value to match, so "Model.*"
        // fits "model 7" with case ignored, but "Model" does not. An invalid pattern throws
        // PatternSyntaxException out of isSystemMatch.
        return pattern == null || Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(value).matches();
    }
}
