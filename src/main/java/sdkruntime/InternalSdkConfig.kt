package sdkruntime

import android.content.Context
import api.AppSignatureHelper
import com.rennodor.partner.ble.sdk.api.enums.Environment
import model.ClientType

/**
 * The settings every internal part reads: who the partner is, where it runs, and which app calls.
 */
class InternalSdkConfig(
    val appContext: Context,
    val clientId: String,
    val clientType: ClientType,
    val partnerUserId: String,
    env: Environment,
    packageName: String,
) {
    val environment: Environment = env
    val bundleId: String = packageName

    /** SHA-256 of this app's signing certificate, read once on first use. */
    val appSignature: AppSignature by lazy {
        AppSignature(AppSignatureHelper.getSigningHash(appContext, bundleId))
    }

    class AppSignature(val value: String)
}
