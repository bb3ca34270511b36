/*
 * Runs the partner authorization flow: it caches server public keys, sends encrypted auth-info
 * requests, checks the app-link callback against a pending session, and then keeps the resulting
 * grant fresh or revokes it. getAuthInfo must run before handleOpenURL, because it stores the
 * pending session that the callback is checked against and that handleOpenURL then clears. The
 * grant saved by handleOpenURL is what getStoredGrant, getActiveGrant, refreshGrant and revoke
 * read, and a refresh replaces it in the local source. The auth-info, refresh and revoke request
 * bodies are encrypted with the cached encryption key, and auth-info, callback and refresh results
 * are validated with keys looked up by id.
 */
package auth

import api.PayloadCrypto
import api.ValidationUtils
import app.auth.AuthLocalDataSource
import app.auth.AuthRemoteDataSource
import app.auth.net.BizAuthCallbackPayload
import app.auth.net.BizAuthInfo
import app.auth.net.BizPendingAuthSession
import app.auth.net.BizPublicKey
import app.auth.net.BizPublicKeys
import app.auth.net.NetGetAuthInfoRequest
import app.auth.net.NetRefreshRequest
import app.auth.net.NetRevokeRequest
import com.rennodor.partner.ble.sdk.api.model.AuthorizationRequest
import com.rennodor.partner.ble.sdk.api.model.PartnerBleSdkException
import com.rennodor.partner.ble.sdk.api.model.SdkErrorCode
import logging.SdkLogger
import model.ClientType
import sdkruntime.InternalSdkConfig

class AuthRepository(
    private val config: InternalSdkConfig,
    val localSource: AuthLocalDataSource,
    private val remote: AuthRemoteDataSource
) {
    /**
     * Serialises refreshGrant, so concurrent refreshes of one grant run one after another and the
     * later caller can pick up the grant the earlier one saved.
     */
    private val lock = Any()

    /**
     * Checks the cache first; only a cache miss goes to the server, and that result is saved so
     * later calls skip the network. If the remote call throws, nothing is cached.
     */
    fun getPublicKeys(): BizPublicKeys {
        val cached = localSource.getPublicKeys()
        if (cached != null) {
            SdkLogger.logInfo("AuthRepo", "getPublicKeys,use cache,encryptKeyId=${cached.encryptKeyId},signKeyId=${cached.signKeyId}")
            return cached
        }
        SdkLogger.logInfo("AuthRepo", "getPublicKeys,request remote")
        val publicKeys = remote.getPublicKeys()
        localSource.savePublicKeys(publicKeys)
        SdkLogger.logInfo("AuthRepo", "getPublicKeys,remote success,encryptKeyId=${publicKeys.encryptKeyId},signKeyId=${publicKeys.signKeyId}")
        return publicKeys
    }

    /**
     * The validators reach this through their key lookup lambdas, so a key id not yet cached is
     * fetched once. Only the PEM is saved, under the requested keyId.
     */
    fun getPublicKeyById(keyId: String): BizPublicKey {
        val cached = localSource.getPublicKeyById(keyId)
        if (cached != null) {
            SdkLogger.logInfo("AuthRepo", "getPublicKeyById,use cache,keyId=$keyId")
            return cached
        }
        SdkLogger.logInfo("AuthRepo", "getPublicKeyById,request remote,keyId=$keyId")
        val publicKey = remote.getPublicKeyById(keyId)
        localSource.savePublicKey(keyId, publicKey.publicKeyPem)
        SdkLogger.logInfo("AuthRepo", "getPublicKeyById,remote success,keyId=$keyId")
        return publicKey
    }

    fun getAuthInfo(authorizationRequest: AuthorizationRequest): BizAuthInfo {
        SdkLogger.logInfo("AuthRepo", "getAuthInfo,start,scope=${authorizationRequest.scope.value}")
        val publicKeys = getPublicKeys()
        // A fresh state goes into the encrypted request, the response validation and the pending
        // session, which ties the later callback to this request.
        val state = PayloadCrypto.newState(32)
        // Expiry fields are in seconds and the clock is in milliseconds, hence the factor of 1000;
        // expireAtSec 100 becomes 100,000 ms, and a current time of exactly 100,000 still counts
        // as valid. Unlike getActiveGrant, this path does not check the cached environment and
        // does not clear a fully expired payload; it just sends an empty device list.
        val authorizedDevices: List<NetGetAuthInfoRequest.AuthorizedDevice> = localSource.getCallbackPayload()?.let { callbackPayload ->
            if (callbackPayload.expireAtSec * 1000L >= System.currentTimeMillis()) {
                SdkLogger.logInfo(
                    "AuthRepo",
                    "getAuthInfo,use cached authorized devices,grantId=${callbackPayload.grantId},deviceCount=${callbackPayload.devices.size}"
                )
                callbackPayload.devices.map { device ->
                    NetGetAuthInfoRequest.AuthorizedDevice(
                        deviceName = device.deviceName,
                        deviceModel = device.deviceModel
                    )
                }
            } else if (callbackPayload.refreshExpireAtSec * 1000L >= System.currentTimeMillis()) {
                SdkLogger.logInfo("AuthRepo", "getAuthInfo,cached grant expired,try refresh,grantId=${callbackPayload.grantId}")
                // A refresh failure propagates and aborts getAuthInfo. On success refreshGrant has
                // already saved the renewed payload, whose devices are reported instead of the
                // stale ones.
                refreshGrant(callbackPayload.rennodorOpenHost, callbackPayload).devices.map { device ->
                    NetGetAuthInfoRequest.AuthorizedDevice(
                        deviceName = device.deviceName,
                        deviceModel = device.deviceModel
                    )
                }
            } else {
                SdkLogger.logInfo("AuthRepo", "getAuthInfo,cached grant and refresh expired,grantId=${callbackPayload.grantId}")
                emptyList()
            }
        } ?: run {
            SdkLogger.logInfo("AuthRepo", "getAuthInfo,no cached callback payload")
            emptyList()
        }
        val content = NetGetAuthInfoRequest.Content(
            clientId = config.clientId,
            partnerUserId = config.partnerUserId,
            clientType = ClientType.ANDROID.value,
            scope = authorizationRequest.scope.value,
            serverEnvironment = config.environment.value,
            bundleId = config.bundleId,
            appSignatureSha256 = config.appSignature.value,
            state = state,
            authorizedDevices = authorizedDevices
        )
        SdkLogger.logInfo("AuthRepo", "getAuthInfo,request auth info,state=$state,deviceCount=${authorizedDevices.size}")
        // Request bodies are encrypted with the server's encryption public key
        val encrypted = PayloadCrypto.encrypt(content, publicKeys.encryptPublicKeyPem)
        // The key id travels with the three encrypted parts so the server side can tell which key
        // the body was encrypted for.
        val request = NetGetAuthInfoRequest(
            publicKeys.encryptKeyId,
            encrypted.encryptedKey,
            encrypted.iv,
            encrypted.ciphertext
        )
        val response = remote.getAuthInfo(request)
        SdkLogger.logInfo("AuthRepo", "getAuthInfo,remote response received,state=$state")
        // Any exception thrown here skips savePendingSession below, so a failed request leaves no
        // new pending session for handleOpenURL.
        val authInfo = ValidationUtils.validateAuthInfoResponse(
            response = response,
            request = authorizationRequest,
            state = state,
            config = config,
            getPublicKeyPemById = { keyId -> getPublicKeyById(keyId).publicKeyPem }
        )
        // Saved only after validation succeeds; createdAtSec uses whole seconds to match the other
        // timestamps.
        localSource.savePendingSession(
            BizPendingAuthSession(
                state = state,
                partnerUserId = config.partnerUserId,
                scope = authorizationRequest.scope.value,
                serverEnvironment = config.environment.value,
                createdAtSec = System.currentTimeMillis() / 1000L
            )
        )
        SdkLogger.logInfo("AuthRepo", "getAuthInfo,success,state=$state,deviceCount=${authInfo.devices.size}")
        return authInfo
    }

    fun handleOpenURL(openURL: String): BizAuthCallbackPayload {
        SdkLogger.logInfo("AuthRepo", "handleOpenURL,start")
        // Without a pending session from getAuthInfo, the callback cannot be validated and is
        // rejected as not authorized.
        val pendingSession = localSource.getPendingSession()
            ?: throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED,
                "authorization callback has no pending session"
            )
        SdkLogger.logInfo("AuthRepo", "handleOpenURL,pending session found,state=${pendingSession.state}")
        try {
            val callbackPayload = ValidationUtils.validateAuthorizationCallback(
                url = openURL,
                pendingSession = pendingSession,
                getPublicKeyPemById = { keyId -> getPublicKeyById(keyId).publicKeyPem }
            )
            // Only a callback that passes validation replaces the cached grant.
            localSource.saveCallbackPayload(callbackPayload)
            SdkLogger.logInfo("AuthRepo", "handleOpenURL,success,grantId=${callbackPayload.grantId},deviceCount=${callbackPayload.devices.size}")
            return callbackPayload
        } catch (error: Throwable) {
            // Logged and rethrown unchanged; the finally block still runs.
            SdkLogger.logError("AuthRepo", "handleOpenURL,failed,state=${pendingSession.state}", error)
            throw error
        } finally {
            // Runs on success and on failure, so each pending session is consumed by at most one
            // callback; a retry needs a new getAuthInfo.
            localSource.clearPendingSession()
            SdkLogger.logInfo("AuthRepo", "handleOpenURL,clear pending session,state=${pendingSession.state}")
        }
    }

    fun getStoredGrant(): BizAuthCallbackPayload {
        val callbackPayload = localSource.getCallbackPayload()
            ?: throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED,
                "authorization has no cached grant"
            )
        // A grant cached for another server environment is unusable, so clearAll discards all
        // locally stored auth data before the error is thrown.
        if (callbackPayload.serverEnvironment != config.environment.value) {
            localSource.clearAll()
            throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_ENVIRONMENT_MISMATCH,
                "authorization cache environment mismatch"
            )
        }
        return callbackPayload
    }

    /**
     * Picks one of three cases by expiry. For example, with the clock at 150,000 ms, expireAtSec
     * 100 and refreshExpireAtSec 200, the grant is expired (100,000 < 150,000) but still
     * refreshable (200,000 >= 150,000), so it is refreshed; with refreshExpireAtSec 120, the
     * cached payload is cleared and NOT_AUTHORIZED is thrown.
     */
    fun getActiveGrant(): BizAuthCallbackPayload {
        val callbackPayload = getStoredGrant()
        return if (callbackPayload.expireAtSec * 1000L >= System.currentTimeMillis()) {
            callbackPayload
        } else if (callbackPayload.refreshExpireAtSec * 1000L >= System.currentTimeMillis()) {
            refreshGrant(callbackPayload.rennodorOpenHost, callbackPayload)
        } else {
            // Only the callback payload is removed; cached public keys stay.
            localSource.clearCallbackPayload()
            throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED,
                "authorization grant is expired"
            )
        }
    }

    /**
     * The refresh call goes to the host recorded in the grant, not to a host from config.
     */
    fun refreshGrant(rennodorOpenHost: String, grant: BizAuthCallbackPayload): BizAuthCallbackPayload {
        synchronized(lock) {
            // A still valid cached grant with the same id has already been refreshed
            val cachedGrant = localSource.getCallbackPayload()
            // The check reads the cache, not the grant argument, so a caller that waited on the
            // lock gets the grant the previous holder saved instead of refreshing again. The
            // environment condition keeps a grant from another environment from being returned.
            if (
                cachedGrant != null
                && cachedGrant.grantId == grant.grantId
                && cachedGrant.serverEnvironment == config.environment.value
                && cachedGrant.expireAtSec * 1000L >= System.currentTimeMillis()
            ) {
                SdkLogger.logInfo("AuthRepo", "refreshGrant,use refreshed cache,grantId=${cachedGrant.grantId}")
                return cachedGrant
            }

            SdkLogger.logInfo("AuthRepo", "refreshGrant,start,grantId=${grant.grantId}")
            val publicKeys = getPublicKeys()
            // Identifies the grant to renew by grant id and user id, together with the client's
            // own ids.
            val content = NetRefreshRequest.RefreshContent(
                clientId = config.clientId,
                grantId = grant.grantId,
                userId = grant.userId,
                bundleId = config.bundleId
            )
            val encrypted = PayloadCrypto.encrypt(content, publicKeys.encryptPublicKeyPem)
            val request = NetRefreshRequest(
                publicKeys.encryptKeyId,
                encrypted.encryptedKey,
                encrypted.iv,
                encrypted.ciphertext
            )
            val response = remote.refresh(rennodorOpenHost, request)
            // Validated against the grant being replaced. It is saved while the lock is still
            // held, so waiting callers see it in the cache check above.
            val refreshedGrant = ValidationUtils.validateRefreshResponse(
                response = response,
                currentPayload = grant,
                getPublicKeyPemById = { keyId -> getPublicKeyById(keyId).publicKeyPem }
            )
            localSource.saveCallbackPayload(refreshedGrant)
            SdkLogger.logInfo("AuthRepo", "refreshGrant,success,grantId=${refreshedGrant.grantId},expireAtSec=${refreshedGrant.expireAtSec}")
            return refreshedGrant
        }
    }

    fun revoke() {
        SdkLogger.logInfo("AuthRepo", "revoke,start")
        // Revoke needs only a cached grant; unlike getStoredGrant, it does not check the
        // environment or expiry.
        val callbackPayload = localSource.getCallbackPayload()
            ?: throw PartnerBleSdkException(
                SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED,
                "revoke has no cached authorization"
            )
        SdkLogger.logInfo("AuthRepo", "revoke,cached authorization found,grantId=${callbackPayload.grantId}")
        try {
            val publicKeys = getPublicKeys()
            val content = NetRevokeRequest.RevokeContent(
                clientId = config.clientId,
                grantId = callbackPayload.grantId,
                bundleId = config.bundleId
            )
            val encrypted = PayloadCrypto.encrypt(content, publicKeys.encryptPublicKeyPem)
            val request = NetRevokeRequest(
                publicKeys.encryptKeyId,
                encrypted.encryptedKey,
                encrypted.iv,
                encrypted.ciphertext
            )
            remote.revoke(callbackPayload.rennodorOpenHost, request)
            // Local data is cleared only after the server call returns without throwing.
            localSource.clearCallbackPayload()
            SdkLogger.logInfo("AuthRepo", "revoke,success,grantId=${callbackPayload.grantId}")
        } catch (error: Throwable) {
            // For these four error codes, the local grant is dropped and revoke returns normally,
            // so the caller sees success. Any other failure, such as a transport error, is
            // rethrown with the grant kept, so revoke can be retried.
            if (
                error is PartnerBleSdkException
                && (
                    error.code == SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_CONTENT
                    || error.code == SdkErrorCode.SDK_ERROR_CODE_SERVER_INVALID_GRANT
                    || error.code == SdkErrorCode.SDK_ERROR_CODE_SERVER_ERROR
                    || error.code == SdkErrorCode.SDK_ERROR_CODE_NOT_AUTHORIZED
                    )
            ) {
                localSource.clearCallbackPayload()
                SdkLogger.logError("AuthRepo", "revoke,clear local after failure,grantId=${callbackPayload.grantId}", error)
                return
            }
            SdkLogger.logError("AuthRepo", "revoke,failed,grantId=${callbackPayload.grantId}", error)
            throw error
        }
    }
}
