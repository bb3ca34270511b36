/*
 * Finds this app's FileProvider authority by asking PackageManager for the providers of its own
 * package and uid, and matching the AndroidX or support-library class name.
 */
package com.oplus.ocs.wearengine.common.utils

import android.content.Context
import android.content.pm.ProviderInfo
import android.os.Process

/**
 * FileProvider 相关工具
 */
internal object ProviderAuthorities {

	/**
	 * 获取AndroidX两种FileProvider
	 *
	 * @param context context
	 *
	 * @return FileProvider's authority
	 */
	@JvmStatic
	fun getFileProviderAuthority(context: Context): String {
		val providers: List<ProviderInfo>? = try {
			context.packageManager.queryContentProviders(context.packageName, Process.myUid(), 0)
		} catch (e: RuntimeException) {
			// 查询失败时按无结果处理
			null
		}
		if (providers != null) {
			for (provider in providers) {
				// Names are compared ignoring case, and the first match in list order wins.
				if ("androidx.core.content.FileProvider".equals(
					provider.name,
					true)) {
					return provider.authority
				} else if ("android.support.v4.content.FileProvider".equals(
					provider.name, true)) {
					return provider.authority
				}
			}
		}
		// Reached when the query throws, returns null or has no match.
		return ""
	}
}
