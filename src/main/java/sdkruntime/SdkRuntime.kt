package sdkruntime

import android.content.Context
import api.ThreadDispatcher
import app.bridge.BleBridgeRepo
import app.usecase.PartnerUseCase
import auth.AuthRepository
import com.rennodor.partner.ble.sdk.api.model.SdkInitConfig

/**
 * Everything one initialize builds; release drops it as a whole.
 */
internal class SdkRuntime(
    val appContext: Context,
    val config: SdkInitConfig,
    val internalConfig: InternalSdkConfig,
    val authRepo: AuthRepository,
    val bleBridgeRepo: BleBridgeRepo,
    val partnerUseCase: PartnerUseCase,
    val dispatcher: ThreadDispatcher,
)
