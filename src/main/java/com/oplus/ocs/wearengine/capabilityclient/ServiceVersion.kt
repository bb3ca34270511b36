package com.oplus.ocs.wearengine.capabilityclient

import com.oplus.ocs.wearengine.common.Result

/**
 * 服务版本
 */
interface ServiceVersion : Result
