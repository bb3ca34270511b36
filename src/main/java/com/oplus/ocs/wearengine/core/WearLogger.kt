/*
 * Sends SDK log lines to Android's Log at debug, info or error level, and puts one shared prefix
 * on every tag so that all of them can be filtered together.
 */
package com.oplus.ocs.wearengine.core

import android.util.Log

/**
 * SDK 日志，转发到 android.util.Log
 */
object WearLogger {
    private const val PREFIX = "WearEngine."

    fun debug(tag: String, msg: String) { Log.d(PREFIX + tag, msg) }

    fun info(tag: String, msg: String) { Log.i(PREFIX + tag, msg) }

    fun error(tag: String, msg: String) { Log.e(PREFIX + tag, msg) }

    /**
     * log() is an alias for info(); the one-letter d, i and e forward to debug, info and error.
     */
    fun log(tag: String, msg: String) = info(tag, msg)

    fun d(tag: String, msg: String) = debug(tag, msg)

    fun i(tag: String, msg: String) = info(tag, msg)

    fun e(tag: String, msg: String) = error(tag, msg)
}
