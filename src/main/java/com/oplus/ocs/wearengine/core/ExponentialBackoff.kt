/*
 * Produces retry delays that double with each call from 1000 ms, moved by up to half either way
 * and capped at 10000 ms; reset starts the doubling over.
 */
package com.oplus.ocs.wearengine.core

import java.math.BigDecimal
import java.math.BigInteger

/**
 * 这是一个计算指数退避时间间隔的工具
 *
 * 构造参数目前未使用：起始间隔固定为 1 秒，上限 10 秒，抖动比例 0.5
 */
internal class ExponentialBackoff(min: Long, max: Long, jitter: Double) {

    private var attempt = 0

    /**
     * 计算下次间隔时间
     */
    fun nextDelay(): Long {
        val big1000 = BigInteger.valueOf(1000)
        val bigDelay = big1000.multiply(BigInteger.valueOf(2).pow(attempt++))
        val random = Math.random()
        val jitter = BigDecimal.valueOf(random).multiply(BigDecimal.valueOf(0.5)).multiply(BigDecimal(bigDelay)).toBigInteger()
        // Example: at attempt 0 with random 0.3, jitter is 150; floor(3) is odd, so the delay is
        // 1150.
        val finalDelay = if (Math.floor(random * 10).toInt() and 1 == 0) {
            bigDelay.subtract(jitter)
        } else {
            bigDelay.add(jitter)
        }.min(BigInteger.valueOf(10000))
        return finalDelay.toLong()
    }

    fun reset() {
        attempt = 0
    }

}
