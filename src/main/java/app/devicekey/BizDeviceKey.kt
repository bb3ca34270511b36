package app.devicekey

/**
 * Identity of an authorized device, made of its name and model.
 */
data class BizDeviceKey(
    val deviceName: String,
    val deviceModel: String,
)
