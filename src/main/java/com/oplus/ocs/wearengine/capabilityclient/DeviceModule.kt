package com.oplus.ocs.wearengine.capabilityclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 设备型号
 */
interface DeviceModule : Result
