package com.oplus.ocs.wearengine.common

/**
 * Wear Engine服务接口版本号。
 */
object ServiceVersionConstants {
	/** 服务版本未知 */
	const val VERSION_UNKNOWN: Int = -1

	/** 默认的版本 */
	const val VERSION_DEFAULT: Int = 0

	/**
	 * BLE提供服务的签名权限
	 */
	const val VERSION_SIGNATURE: Int = 2

	/** Wear Engine 版本上限 **/
	const val VERSION_MAX: Int = 1001

	/**
	 * Wear Engine接口的版本
	 */
	const val VERSION_WEAR_ENGINE_1: Int = 1001
}
