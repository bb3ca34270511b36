package com.oplus.ocs.wearengine.capabilityclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 电量信息
 */
interface BatteryInfo : Result
