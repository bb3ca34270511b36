/*
 * A single read-only status that every result interface here inherits and extends.
 */
package com.oplus.ocs.wearengine.common

/**
 * 所有接口结果的基类型：结果状态
 */
interface Result {
	val status: Status
}
