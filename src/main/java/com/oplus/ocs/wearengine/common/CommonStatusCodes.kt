/*
 * Maps a status code to a fixed English description and falls back to a message that carries the
 * unmatched code.
 */
package com.oplus.ocs.wearengine.common

/**
 * 通用状态码的默认描述
 */
object CommonStatusCodes {
	/**
	 * Lets Java code call it as a static method, without going through INSTANCE.
	 */
	@JvmStatic
	fun getStatusCodeString(code: Int): String = when (code) {
		0 -> "success"
		3 -> "health app disabled"
		4 -> "health app not installed"
		6 -> "device not connected"
		8 -> "internal error"
		202 -> "file path error"
		1001 -> "service manager unavailable"
		2001 -> "bind service failed"
		2030 -> "need self service version"
		3014 -> "interrupted"
		3015 -> "timeout"
		3020 -> "service connected without binder"
		else -> "unknown status code: $code"
	}
}
