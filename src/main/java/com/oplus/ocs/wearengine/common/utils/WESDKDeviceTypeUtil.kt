/*
 * Sorts a device model string into product families by comparing it, exactly or by prefix, against
 * model constants, and sorts an integer connection state against the link-state constants. Every
 * model check goes through blockModel, which tries the candidates in order and returns true on the
 * first hit. A null model gives false and is logged.
 */
package com.oplus.ocs.wearengine.common.utils

import com.oplus.ocs.wearengine.core.WearLogger

/**
 * 设备类型区分工具类
 */
object WESDKDeviceTypeUtil {
	/**
	 * 获取 算法分支，model 为空时记录日志
	 */
	private fun blockModel(model: String?, block: (String, String) -> Boolean, vararg arg: String): Boolean {
		var result = false
		model?.let { notNullModel ->
			for (candidate in arg) {
				if (block.invoke(notNullModel, candidate)) {
					result = true
					break
				}
			}
			// A non-null model with no matching candidate returns here, so the log below is
			// reached only for a null model.
			if (!result) {
				return false
			}
		}
		if (!result) {
			WearLogger.log("", "blockModel model:$model,block:$block,arg:${arg.contentToString()}")
		}
		return result
	}

	/**
	 * 相等的 算法分支
	 */
	private fun modelEquals(model: String?, vararg args: String): Boolean {
		// The model is the receiver and the comparison is case-sensitive, so isRealMe("RMW2102")
		// is true and a lower-case variant is false.
		return blockModel(model, String::equals, *args)
	}

	/**
	 * 开头包含的 算法分支
	 */
	private fun modelStartsWith(model: String?, vararg args: String): Boolean {
		// Prefix test on the model, for example "OB19B1".startsWith("OB19") makes isBand true.
		return blockModel(model, String::startsWith, *args)
	}

	fun isBand(model: String?): Boolean {
		return modelStartsWith(model, WESDKConstants.BAND_PREFIX)
	}

	fun isRealMe(model: String?): Boolean = modelEquals(model, WESDKConstants.REALME_RX)

	/**
	 * 是否为OppoWatch
	 */
	fun isSmartWatch(model: String?): Boolean = isWatch1(model) || isWatch2(model) || isWatch3(model)


	/**
	 * 手表1.0 设备
	 */
	fun isWatch1(model: String?): Boolean {
		return modelStartsWith(model, WESDKConstants.WATCH1_PREFIX)
	}

	/**
	 * 手表2.0 设备
	 */
	fun isWatch2(model: String?): Boolean {
		// "OW20W1" passes the first test; a model starting with "OWW20" counts only when it is not
		// one of the Watch Free models "OWW206" or "OWW208", which share that prefix.
		return modelStartsWith(model,
			WESDKConstants.WATCH2_PREFIX) || (!isWatchFree(model) && modelStartsWith(model,
			WESDKConstants.WATCH2_BT_PREFIX))
	}

	/**
	 * 海森堡类型
	 */
	fun isHeisenberg(model: String?): Boolean {
		return modelEquals(model, WESDKConstants.HEISENBERG_COMMON_MODEL, WESDKConstants.HEISENBERG_NFC_MODEL)
	}

	/**
	 * 一加手表
	 */
	fun isOnePlus(model: String?): Boolean {
		return modelStartsWith(model, WESDKConstants.ONE_PLUS_RS_PREFIX, WESDKConstants.ONE_PLUS_RS_PREFIX_501)
	}

	/**
	 * OPPO Watch Free
	 */
	fun isWatchFree(model: String?): Boolean {
		return modelEquals(model, WESDKConstants.WATCH_FREE_COMMON_MODEL, WESDKConstants.WATCH_FREE_FASHION_MODEL)
	}


	/**
	 * 手表3 设备
	 */
	fun isWatch3(model: String?): Boolean {
		return modelEquals(model, WESDKConstants.WATCH3_SE_MODEL, WESDKConstants.WATCH3_COMMON_MODEL, WESDKConstants.WATCH3_BIG_MODEL)
	}

	/**
	 * Any of the three linked states (102, 104, 105) counts as connected; 100, 101 and 103 do not.
	 */
	fun isConnected(connectionState: Int): Boolean {
		return connectionState == WESDKConstants.DEVICE_LINKED || connectionState == WESDKConstants.DEVICE_LINKED_BLE || connectionState == WESDKConstants.DEVICE_LINKED_BALANCE
	}

	fun isConnectedBalance(connectionState: Int): Boolean {
		return connectionState == WESDKConstants.DEVICE_LINKED_BALANCE
	}
	/**
	 * Covers 102 and the balance state 105, but not the BLE-only 104 that isConnectedStub reports.
	 */
	fun isConnectedMain(connectionState: Int): Boolean {
		return connectionState == WESDKConstants.DEVICE_LINKED || WESDKConstants.DEVICE_LINKED_BALANCE == connectionState
	}
	fun isConnectedStub(connectionState: Int): Boolean {
		return connectionState == WESDKConstants.DEVICE_LINKED_BLE
	}
	fun isConnecteding(connectionState: Int): Boolean {
		return connectionState == WESDKConstants.DEVICE_LINKING
	}
}
