/*
 * Reads user info data sets from a remote service, but only once the target package is installed
 * with a version code of at least 3180000. realRun first asks PackageManager for that package and
 * reports a failure code to the HResponse if the check fails, then stops. Otherwise it calls
 * readV2 with a listener that passes success data or the error code to that same HResponse.
 */
package com.heytap.databaseengine.apiv3.business

import android.content.pm.PackageManager

import com.heytap.databaseengine.apiv2.HResponse
import com.heytap.databaseengine.apiv2.IUserInfoManager
import com.heytap.databaseengine.apiv2._HeytapHealth
import com.heytap.databaseengine.apiv2.common.HRemoteService
import com.heytap.databaseengine.apiv2.common.HRunnable
import com.heytap.databaseengine.apiv3.data.DataSet
import com.heytap.databaseengine.callback.ICommonListener

class UserInfoRead(private val hResponse: HResponse<List<DataSet>>) : HRunnable() {
    override fun realRun() {
        // V2 interface versionCode>=3180000
        try {
            val pm = _HeytapHealth.getContext().packageManager
            val pkgInfo = pm.getPackageInfo("com.heytap.health", 0)
            // The same check also runs on each call, since the package may be updated or removed
            // between reads.
            if (pkgInfo.versionCode < 3180000) {
                hResponse.onFailure(100008)
                return
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package reports 100007, a different code from the 100008 sent for a
            // version that is too old.
            hResponse.onFailure(100007)
            return
        }
        HRemoteService.getInstance().remoteApi(IUserInfoManager::class.java)
            .readV2(object :
                ICommonListener.Stub() {
                override fun onSuccess(code: Int, data: List<Any>) {
                    hResponse.onSuccess(data as List<DataSet>)
                }

                override fun onFailure(errCode: Int, errMsg: List<Any>) {
                    hResponse.onFailure(errCode)
                }
            })
    }
}
