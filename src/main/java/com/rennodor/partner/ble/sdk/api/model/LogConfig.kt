package com.rennodor.partner.ble.sdk.api.model

import java.io.File

/**
 * Minimal logger configuration for the SDK.
 *
 * 用途：配置SDK的日志输出行为。
 * */
data class LogConfig(
  val enableConsoleLog: Boolean = false,
  val enableFileLog: Boolean = false,
  val logDirectory: File? = null
)
