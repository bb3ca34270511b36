/*
 * Keeps one process-wide Context. init must run before getApplicationContext, which otherwise
 * throws IllegalStateException, and a later init call replaces the stored context.
 */
package com.oplus.ocs.wearengine

import android.content.Context

/**
 * SDK 入口：保存应用 Context，供各客户端和服务连接使用
 */
object WESdk {
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getApplicationContext(): Context =
        appContext ?: throw IllegalStateException("WESdk.init has not been called")
}
