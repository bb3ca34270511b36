package api

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * SHA-256 of a package's signing certificate as 64 lowercase hex characters.
 */
internal object AppSignatureHelper {
    /** Throws when the package is not installed or carries no certificate. */
    @Suppress("DEPRECATION")
    fun getSigningHash(context: Context, packageName: String): String {
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val info = context.packageManager.getPackageInfo(packageName, flags)
        val signers = info.signingInfo?.let {
            if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
        } ?: info.signatures
        val certificate = signers?.firstOrNull() ?: throw IllegalStateException("no signing certificate:$packageName")
        return MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
