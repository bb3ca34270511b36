package com.oplus.ocs.wearengine.capabilityclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 已绑定设备列表
 */
interface BindDeviceList : Result
