/*
 * Result that carries a value on success or only a failing Status; the private primary constructor
 * lets the two public ones fix which case holds.
 */
package com.oplus.ocs.wearengine.core

import com.oplus.ocs.wearengine.common.Result
import com.oplus.ocs.wearengine.common.Status
import com.oplus.ocs.wearengine.common.utils.Preconditions

/**
 * ValueResult 是 Result 的一个简化实现，封装业务返回、但不需要其他额外信息的结果。
 */
class ValueResult<T> private constructor(private val value: T?, status: Status) : Result {

    override val status: Status

    /**
     * 使用返回值构造一个ValueResult对象.
     *
     * @param result 业务结果
     */
    constructor(result: T) : this(result, Status.SUCCESS)

    /**
     * 当结果未被成功完成时，请使用此构造函数.
     *
     * @param status 返回的状态描述，必须非 {@link Status#isSuccess() 成功}
     */
    constructor(status: Status) : this(null, status) {
        // A success status is refused here, since such a result would have no value.
        Preconditions.checkState(!status.isSuccess, "status is success but no result")
    }

    /**
     * Value get 结果，该值仅在result的结果成功完成时有效
     */
    fun getValue(): T {
        // Reading a failed result throws IllegalStateException with the status message.
        check(status.isSuccess) { "status is ${status.statusMessage}" }
        return value!!
    }

    init {
        this.status = status
    }

}
