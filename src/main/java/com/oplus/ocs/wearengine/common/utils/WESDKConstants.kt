package com.oplus.ocs.wearengine.common.utils

/**
 * wearable engine 设备对接的相关常量
 */
internal object WESDKConstants {

	//bt名称前缀
	const val BT_NAME_PREFIX_WATCH1: String = "OPPO Watch"
	//bt名称前缀
	const val BT_NAME_PREFIX_WATCH2: String = "OPPO Watch 2"
	//bt名称前缀
	const val BT_NAME_PREFIX_BAND: String = "OPPO Band"
	//bt名称前缀
	const val BT_NAME_PREFIX_ONE_PLUS: String = "OnePlus Watch"
	//Heisenberg_bt_name_pre
	const val HEISENBERG_BT_NAME_PREFIX: String = "OPPO Band 2"
	//oppo watch 3 蓝牙名称前缀
	const val WATCH3_BT_NAME_PREFIX: String = "OPPO Watch 3"
	//OPPO Watch Free 蓝牙名称前缀
	const val BT_NAME_PREFIX_WATCH_FREE: String = "OPPO Watch Free"
	//手表的设备前缀
	const val WATCH1_PREFIX: String = "OW19"
	//watch2 的序列号前缀
	const val WATCH2_PREFIX: String = "OW20"
	//watch2 蓝牙名称前缀
	const val WATCH2_BT_PREFIX: String = "OWW20"
	//watch big's model
	const val WATCH_BIG: String = "OW19W1"
	//watch bigpro's model
	const val WATCH_BIG_PRO: String = "OW19W3"
	//watch small's model
	const val WATCH_SMALL: String = "OW19W2"
	//watch big's model in watch 2
	const val WATCH2_BIG: String = "OW20W1"
	//watch small's model in watch 2
	const val WATCH2_SMALL: String = "OW20W2"
	//watch small's ble name model in watch 2
	const val WATCH2_SMALL_BLUETOOTH: String = "OWW202"
	//watch ecg moedl
	const val WATCH2_ECG_MODEL: String = "OW20W3"
	//hf_watch_big's model
	const val WATCH3_BIG_MODEL: String = "OWW211"
	//hf_watch_small's model
	const val WATCH3_COMMON_MODEL: String = "OWW212"
	//hf_watch_se's model
	const val WATCH3_SE_MODEL: String = "OWW213"
	//band's model
	const val BAND_DEVICE_MODEL: String = "OB19B1"
	//band pro's model
	const val BAND_NFC_MODEL: String = "OB19B3"
	//band pro's model
	const val BAND_NFC_DEVICE_MODEL: String = "OB19B3"
	//band 2's model
	const val BAND_IP_DEVICE_MODEL: String = "OB19B5"
	// 体动带的设备前缀
	const val BAND_PREFIX: String = "OB19"


	//OPPO Watch Free的通用固件 ID
	const val WATCH_FREE_COMMON_MODEL: String = "OWW206"

	//OPPO Watch Free的时尚版固件 ID
	const val WATCH_FREE_FASHION_MODEL: String = "OWW208"

	//OPPO Watch Free的海外固件 ID
	const val WATCH_FREE_OVERSEAS_MODEL: String = "OWWE201"

	//OPPO Band SPort的SKU ID
	const val BAND_SPORT_DEVICE_SKU: String = "OB19O1"

	//OPPO Band Fashion定制版的SKU ID
	const val BAND_FASHION_DEVICE_SKU: String = "OB19O0"

	//OPPO Band EVA定制版的SKU ID
	const val BAND_EVA_DEVICE_SKU: String = "OB19O2"

	//RX 手表的 model
	const val WATCH_RX_MODEL: String = "W301CN"

	//OnePlus Watch 的固件 ID
	const val ONE_PLUS_RS_PREFIX: String = "W301"

	//OnePlus Watch 的固件 ID
	const val ONE_PLUS_RS_PREFIX_501: String = "W501"

	//Heisenberg series watch's common model
	const val HEISENBERG_COMMON_MODEL: String = "OBB211"

	//Heisenberg series watch's nfc model
	const val HEISENBERG_NFC_MODEL: String = "OBB213"

	//RealMe RX 的model id
	const val REALME_RX: String = "RMW2102"

	//RealMe watch t1 名称前缀
	const val BT_NAME_PREFIX_REALME: String = "realme Watch T1"

	//设备解绑
	const val DEVICE_UNLINK: Int = 100

	//设备连接中
	const val DEVICE_LINKING: Int = 101

	//设备连接成功
	const val DEVICE_LINKED: Int = 102

	//设备连接断开
	const val DEVICE_DISCONNECTED: Int = 103

	// 蓝牙通道链接成功
	const val DEVICE_LINKED_BLE: Int = 104

	// 设备连接成功（balance）
	const val DEVICE_LINKED_BALANCE: Int = 105
}
