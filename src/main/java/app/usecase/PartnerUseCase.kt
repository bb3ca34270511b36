/*
 * Runs partner operations that need both an authorization grant from AuthRepository and the BLE
 * bridge remote source. sendCommandToDevice and the heart-rate subscription first read the active
 * grant and confirm that the target device is listed in it by name and model, and only then call
 * the bridge with that grant. Heart-broadcast start and stop each build a one-entry MasterSend and
 * send it through sendCommandToDevice. parseAckResult then turns the SlaveAck into a protocol
 * return code. Subscription methods hand back Subscription handles, and the caller owns their
 * unsubscribeBlock. Bridge errors are not wrapped here; they either propagate or are rethrown
 * after logging or cleanup.
 */
package app.usecase

import app.auth.net.BizAuthCallbackPayload
import app.bridge.BleBridgeRepo
import app.devicekey.BizDeviceKey
import app.subscription.BleBridgeRemoteDataSource
import app.subscription.Subscription
import auth.AuthRepository
import ble.events.DeviceConnectionStateChange
import ble.events.HeartBroadcastSwitchResult
import cybenex.CybeNexPayload
import cybenex.CybeNexProto
import com.rennodor.partner.ble.sdk.api.enums.DeviceConnectionState
import com.rennodor.partner.ble.sdk.api.model.AuthorizedDeviceWithConnection
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException
import com.rennodor.partner.ble.sdk.api.model.SdkErrorCode
import com.google.protobuf.ByteString
import heartrate.HeartRateStream
import logging.SdkLogger

/**
 * No grant is kept in a field, so every method reads it through authRepo on each call and sees the
 * current grant.
 */
class PartnerUseCase(
    private val authRepo: AuthRepository,
    private val bleBridgeRepo: BleBridgeRepo,
) {
    /**
     * The result comes from parseAckResult, so a device that is not in the grant, a missing 205
     * ack, or return codes 53 and 54 all end in an exception instead of a result.
     */
    fun startHeartBroadcast(
        deviceKey: BizDeviceKey,
        sportStartTimeInSec: Int,
    ): HeartBroadcastSwitchResult {
        SdkLogger.logInfo(
            "PartnerUseCase",
            "startHeartBroadcast,start,deviceKey:$deviceKey,sportStartTimeInSec:$sportStartTimeInSec",
        )
        // Sends a single send_list entry with cmd 205 and onoff 1. The result is the ack's
        // protocolRet, or an exception from parseAckResult.
        val protocolRet = parseAckResult(
            ack = sendCommandToDevice(
                deviceKey = deviceKey,
                command = CybeNexProto.MasterSend.DEFAULT_INSTANCE.toBuilder()
                    .addSendList(
                        CybeNexProto.MasterSendCmd.DEFAULT_INSTANCE.toBuilder()
                            // 205: heart-rate broadcast command
                            .setCmd(205)
                            .setExtraData(
                                ByteString.copyFrom(
                                    CybeNexPayload.HrmBroadcastSwitch.getDefaultInstance().toBuilder()
                                        .setOnoff(1)
                                        .setSportStartUtc(sportStartTimeInSec)
                                        .build()
                                        .toByteArray(),
                                ),
                            )
                            .build(),
                    )
                    .build(),
            ),
        )
        SdkLogger.logInfo(
            "PartnerUseCase",
            "startHeartBroadcast,success,deviceKey:$deviceKey,sportStartTimeInSec:$sportStartTimeInSec,protocolRet:$protocolRet",
        )
        // Any protocolRet other than 53 and 54 reaches this line, including nonzero ones, so
        // callers must read the value themselves.
        return HeartBroadcastSwitchResult(
            deviceKey = deviceKey,
            protocolRet = protocolRet,
        )
    }

    /**
     * Builds the same request as startHeartBroadcast except that onoff is 0; sportStartTimeInSec
     * is still sent with it.
     */
    fun stopHeartBroadcast(
        deviceKey: BizDeviceKey,
        sportStartTimeInSec: Int,
    ): HeartBroadcastSwitchResult {
        SdkLogger.logInfo(
            "PartnerUseCase",
            "stopHeartBroadcast,start,deviceKey:$deviceKey,sportStartTimeInSec:$sportStartTimeInSec",
        )
        val protocolRet = parseAckResult(
            ack = sendCommandToDevice(
                deviceKey = deviceKey,
                command = CybeNexProto.MasterSend.DEFAULT_INSTANCE.toBuilder()
                    .addSendList(
                        CybeNexProto.MasterSendCmd.DEFAULT_INSTANCE.toBuilder()
                            // 205: heart-rate broadcast command
                            .setCmd(205)
                            .setExtraData(
                                ByteString.copyFrom(
                                    CybeNexPayload.HrmBroadcastSwitch.getDefaultInstance().toBuilder()
                                        .setOnoff(0)
                                        .setSportStartUtc(sportStartTimeInSec)
                                        .build()
                                        .toByteArray(),
                                ),
                            )
                            .build(),
                    )
                    .build(),
            ),
        )
        SdkLogger.logInfo(
            "PartnerUseCase",
            "stopHeartBroadcast,success,deviceKey:$deviceKey,sportStartTimeInSec:$sportStartTimeInSec,protocolRet:$protocolRet",
        )
        return HeartBroadcastSwitchResult(
            deviceKey = deviceKey,
            protocolRet = protocolRet,
        )
    }

    fun listAuthorizedDevices(): List<AuthorizedDeviceWithConnection> {
        val authPayload = authRepo.getActiveGrant()
        SdkLogger.logInfo(
            "PartnerUseCase",
            "listAuthorizedDevices,start,grantId=${authPayload.grantId},deviceCount:${authPayload.devices.size}",
        )
        // An empty device list in the grant gives an empty result without any bridge call.
        return authPayload.devices.map { device ->
            val deviceKey = BizDeviceKey(
                deviceName = device.deviceName,
                deviceModel = device.deviceModel,
            )
            // Both calls share one runCatching, so a throw from checkDeviceKey or from the query
            // is logged with its device key and rethrown. That ends the whole map, so no partial
            // list is ever returned.
            val connectionState = runCatching {
                BleBridgeRemoteDataSource.checkDeviceKey(deviceKey)
                bleBridgeRepo.remote.queryConnectionState(authPayload, deviceKey)
            }.getOrElse { error ->
                SdkLogger.logErrorWithCause(
                    "PartnerUseCase",
                    "listAuthorizedDevices,query state failed,deviceKey:$deviceKey",
                    error,
                )
                throw error
            }
            SdkLogger.logInfo(
                "PartnerUseCase",
                "listAuthorizedDevices,device,deviceKey:$deviceKey,connectionState:$connectionState",
            )
            // The name and model come from the grant entry, not from the bridge.
            AuthorizedDeviceWithConnection(
                deviceName = device.deviceName,
                deviceModel = device.deviceModel,
                connectionState = connectionState,
            )
        }.also { devices ->
            SdkLogger.logInfo(
                "PartnerUseCase",
                "listAuthorizedDevices,success,deviceCount:${devices.size}",
            )
        }
    }

    /**
     * The ack is returned unchanged; the caller decides how to read it, as the heart-broadcast
     * methods do through parseAckResult.
     */
    fun sendCommandToDevice(
        deviceKey: BizDeviceKey,
        command: CybeNexProto.MasterSend,
    ) : CybeNexProto.SlaveAck {
        SdkLogger.logInfo(
            "PartnerUseCase",
            "sendCommand,start,deviceKey:$deviceKey,commandCount:${command.sendList.size}",
        )
        // The authorization check runs before anything is sent. A device missing from the grant
        // throws DEVICE_NOT_READY and reaches no bridge call.
        val authorizedPayload = getAuthorizedPayload(deviceKey)
        return bleBridgeRepo.remote.sendCommandWithRetry(
            deviceKey = deviceKey,
            command = command,
            authPayload = authorizedPayload,
        ).also { ack ->
            SdkLogger.logInfo(
                "PartnerUseCase",
                "sendCommand,success,deviceKey:$deviceKey,ackCount:${ack.ackList.size}",
            )
        }
    }


    /**
     * Reads the stored grant and checks its expiry here, then subscribes every device in it to the
     * same callback, returning one handle per device in grant order.
     */
    fun getDeviceConnectionStateChangeFlow(
        callback: (DeviceConnectionStateChange) -> Unit,
    ): List<Subscription> {
        val payload = authRepo.getStoredGrant()
        // Seconds are scaled to milliseconds before comparing. For example, expireAtSec 5000
        // becomes 5,000,000 ms, and the grant counts as expired only once the clock is past that;
        // a time exactly equal to it still passes.
        if (payload.expireAtSec * 1000 < System.currentTimeMillis()) {
            // The stored callback payload is cleared before the NOT_AUTHORIZED error is thrown.
            authRepo.localSource.clearCallbackPayload()
            throw PartnerBleSdkException(SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED, "authorization grant is expired")
        }
        // The list is created before mapping so that the failure handler below can reach the
        // handles already added for earlier devices.
        val subscriptions = ArrayList<Subscription>()
        // mapTo fills and returns that same list. With no devices in the grant, the result is
        // empty and nothing is subscribed.
        return payload.devices.mapTo(subscriptions) { device ->
            val deviceKey = BizDeviceKey(
                deviceName = device.deviceName,
                deviceModel = device.deviceModel,
            )
            SdkLogger.logInfo(
                "PartnerUseCase",
                "getDeviceConnectionStateChangeFlow,subscribe,deviceKey:$deviceKey",
            )
            // If this device fails, the subscriptions already made for earlier devices are
            // removed before the error is rethrown.
            runCatching { bleBridgeRepo.remote.subscribeConnectionState(deviceKey, payload, callback) }
                .onFailure { subscriptions.forEach { it.unsubscribeBlock() } }
                .getOrThrow()
        }
    }
    /**
     * Subscribes to the device's heart-rate samples under the active grant; each HrSample from the
     * bridge reaches callback as a HeartRateStream.Sample.
     */
    fun getHardwareHeartRateFlow(
        deviceKey: BizDeviceKey,
        callback: (HeartRateStream.Sample) -> Unit,
    ): Subscription {
        // A device missing from the grant throws here, before any subscription is made.
        val authPayload = getAuthorizedPayload(deviceKey)
        // timestampS is widened to Long, while sportStartUtc and heartRate are passed on as they
        // are.
        return bleBridgeRepo.remote.subscribeHrSample(deviceKey, authPayload) { sample ->
            callback(HeartRateStream.Sample(sample.sportStartUtc, sample.heartRate, sample.timestampS.toLong()))
        }
    }

    fun getSingleAuthorizedDeviceKey(): BizDeviceKey {
        val devices = authRepo.getActiveGrant().devices
        SdkLogger.logInfo(
            "PartnerUseCase",
            "getSingleAuthorizedDeviceKey,start,deviceCount:${devices.size}",
        )
        // Zero devices and two or more devices are both rejected with DEVICE_NOT_READY.
        if (devices.size != 1) {
            SdkLogger.logError(
                "PartnerUseCase",
                "getSingleAuthorizedDeviceKey,invalid device count,deviceCount:${devices.size}",
            )
            throw PartnerBleSdkException(
                code = SdkErrorCode.SDK_ERROR_CODE_DEVICE_NOT_READY,
                message = "heart broadcast requires exactly one authorized device",
            )
        }
        // first() cannot fail here because the list size was checked to be exactly 1.
        return devices.first().let { device ->
            BizDeviceKey(
                deviceName = device.deviceName,
                deviceModel = device.deviceModel,
            ).also { deviceKey ->
                SdkLogger.logInfo(
                    "PartnerUseCase",
                    "getSingleAuthorizedDeviceKey,success,deviceKey:$deviceKey",
                )
            }
        }
    }

    /**
     * Both sendCommandToDevice and getHardwareHeartRateFlow call this, so they share the same rule
     * for which devices are allowed.
     */
    fun getAuthorizedPayload(deviceKey: BizDeviceKey): BizAuthCallbackPayload {
        val authPayload = authRepo.getActiveGrant()
        // Throws unless one grant entry matches both name and model, and the grant is returned
        // unchanged.
        authPayload.requireAuthorized(deviceKey)
        return authPayload.also {
            SdkLogger.logInfo(
                "PartnerUseCase",
                "getAuthorizedPayload,success,deviceKey:$deviceKey,grantId:${it.grantId}",
            )
        }
    }

    companion object {
        /**
         * Name and model must match within the same entry. A device with a matching name but a
         * different model throws DEVICE_NOT_READY.
         */
        private fun BizAuthCallbackPayload.requireAuthorized(deviceKey: BizDeviceKey) {
            if (devices.none { it.deviceName == deviceKey.deviceName && it.deviceModel == deviceKey.deviceModel }) {
                SdkLogger.logError(
                    "PartnerUseCase",
                    "requireAuthorized,failed,deviceKey:$deviceKey,grantId:$grantId",
                )
                throw PartnerBleSdkException(
                    code = SdkErrorCode.SDK_ERROR_CODE_DEVICE_NOT_READY,
                    message = "device is not authorized",
                )
            }
        }

        /**
         * Used only to build the message when the 205 ack is missing, so that every received ack
         * shows up in the error.
         */
        private fun describeAck(ack: CybeNexProto.SlaveAckCmd): String =
            "cmd:${ack.cmd},protocolRet:${ack.protocolRet},extraDataSize:${ack.extraData.size()}"

        private fun parseAckResult(ack: CybeNexProto.SlaveAck): Int {
            // Only the first entry with cmd 205 is read and all other entries are ignored. If an
            // ack lists cmd 7 and then two 205 entries, the first 205 entry decides the result.
            val cmdAck = ack.ackList.firstOrNull { it.cmd == 205 }
                ?: throw PartnerBleSdkException(
                    code = SdkErrorCode.SDK_ERROR_CODE_INVALID_PAYLOAD,
                    message = "HRM_BROADCAST ack missing:${ack.ackList.joinToString(";", transform = ::describeAck)}",
                )
            val protocolRet = cmdAck.protocolRet
            // A return code of 53 or 54 becomes a typed exception, and every other value is
            // returned as it is. For example, 0 returns 0 and 12 returns 12.
            return when (protocolRet) {
                // watch user exited heart broadcast
                53 -> {
                    throw PartnerBleSdkException(
                        code = SdkErrorCode.SDK_ERROR_CODE_WATCH_USER_EXIT_LOCKED,
                        message = "watch user exited heart broadcast",
                    )
                }

                // command channel auth failed
                54 -> {
                    throw PartnerBleSdkException(
                        code = SdkErrorCode.SDK_ERROR_CODE_COMMAND_CHANNEL_AUTH_FAILED,
                        message = "heart broadcast command channel auth failed",
                    )
                }

                else -> protocolRet
            }
        }
    }
}
