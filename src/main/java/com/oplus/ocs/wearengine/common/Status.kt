/*
 * Holds an integer result code and an optional message; code 0 means success, and a missing
 * message falls back to the default text that CommonStatusCodes gives for the code. A Status is
 * itself a Result and can cross process boundaries as a Parcelable.
 */
package com.oplus.ocs.wearengine.common

import android.os.Parcel
import android.os.Parcelable

/**
 * 结果状态
 *
 * @param code 结果状态码
 * @param message 结果状态的code对应描述，详细描述结果状态，方便开发者快速查错.
 *
 */
data class Status @JvmOverloads constructor(private val code: Int, private val message: String? = null) : Result, Parcelable {

	/**
	 * Reads the code and then the message, the same order writeToParcel writes them, so both
	 * methods must change together.
	 */
	constructor(source: Parcel) : this(source.readInt(), source.readString())

	/**
	 * 获取结果状态码
	 */
	val statusCode: Int get() = code

	/**
	 * 获取结果描述，未指定描述时取状态码对应的默认描述
	 */
	val statusMessage: String get() = message ?: CommonStatusCodes.getStatusCodeString(code)

	/**
	 * 判断结果是否成功
	 */
	val isSuccess: Boolean get() = code == 0

	override val status: Status get() = this

	override fun describeContents() = 0

	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		writeInt(code)
		writeString(message)
	}

	companion object {
		/**
		 * 成功码
		 */
		@JvmField
		val SUCCESS: Status = Status(0)

		/**
		 * 指定版本服务调用不可用
		 *
		 * @param version 去尝试的版本号
		 *
		 * @return Status
		 */
		fun createNeedSelfService(version: Int) = Status(2030, "need self service version $version")

		/**
		 * 按状态码构造，描述取默认描述
		 */
		@JvmStatic
		fun fromCode(code: Int): Status = Status(code)

		/**
		 * Android's Parcelable contract looks up this static field and uses it to rebuild a Status
		 * through the Parcel constructor.
		 */
		@JvmField
		val CREATOR: Parcelable.Creator<Status> = object : Parcelable.Creator<Status> {
			override fun createFromParcel(source: Parcel): Status {
				return Status(source)
			}

			override fun newArray(size: Int): Array<Status?> {
				return arrayOfNulls(size)
			}

		}

	}

}
