/*
 * Sends info, error and warning logs to android.util.Log, tagged with the passed object's simple
 * class name.
 */
package com.eldatec.libs.core

import android.util.Log

/**
 * Writes to [Log] under the simple class name of the given tag object.
 */
object Logger {

    /** Formats the message with [args] when any are given. */
    @JvmStatic
    fun log(tag: Any, message: String?, vararg args: Any?) {
        // Without args no formatting happens, so a lone % in the message is logged as it is.
        Log.i(tagOf(tag), if (args.isEmpty()) message.orEmpty() else String.format(message.orEmpty(), *args))
    }

    @JvmStatic
    fun log(tag: Any, message: String?, t: Throwable) {
        Log.e(tagOf(tag), message, t)
    }

    @JvmStatic
    fun warn(tag: Any, t: Throwable) {
        Log.w(tagOf(tag), t)
    }

    private fun tagOf(tag: Any): String = tag.javaClass.simpleName
}
