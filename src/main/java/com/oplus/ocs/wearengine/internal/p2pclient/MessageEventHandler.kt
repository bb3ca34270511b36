/*
 * Single shared AnyListenerManager for message events; P2pManagerProxy publishes incoming service
 * messages through it.
 */
package com.oplus.ocs.wearengine.internal.p2pclient

import com.oplus.ocs.wearengine.bean.MessageEventParcelable
import com.oplus.ocs.wearengine.core.AnyListenerManager

internal object MessageEventHandler : AnyListenerManager<MessageEventParcelable>()
