// Stand-in for an outside library that is not part of this project: Start does nothing.
package com.platinmods;

import android.app.Activity;

public final class Injection
{
    private Injection()
    {
    }

    public static void Start(Activity activity)
    {
    }
}
