package com.oplus.ocs.wearengine.common.utils

/**
 * 验证工具类
 */
internal object Preconditions {

	/**
	 * 条件不成立时抛出 IllegalStateException
	 *
	 * @param expression 要检查的条件
	 */
	@JvmStatic
	fun checkState(expression: Boolean, message: String?) {
		if (!expression) {
			// A null message gives an exception without a message.
			throw IllegalStateException(message)
		}
	}
}
