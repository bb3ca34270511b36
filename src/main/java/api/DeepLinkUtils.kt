package api

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a deep link in whichever app or browser handles it. Throws when nothing does.
 */
internal object DeepLinkUtils {
    fun openDeeplink(context: Context, deeplink: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.applicationContext.startActivity(intent)
    }
}
