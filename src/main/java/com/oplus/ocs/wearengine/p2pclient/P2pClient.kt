package com.oplus.ocs.wearengine.p2pclient

import com.oplus.ocs.base.task.Task
import com.oplus.ocs.wearengine.common.Status

/**
 * 文件与消息传输服务
 */
public abstract class P2pClient {
    /**
     * 发送文件，接口异步调用，具体结果以回调为准: [OnFileTransferListener.onTransferCompleted]
     * @param filePath 必选参数，待发送文件地址
     * @param fileInfo 自定义文件信息字符串，对应 [OnFileTransferListener.onTransferRequested]
     * 的 fileInfo 字段，可选参数
     * @param targetPackageName 接收文件的目标应用包名，可选参数
     */
    public abstract fun sendFile(filePath: String, fileInfo: String = "", targetPackageName: String = "",): Task<SendFileInfo>

    /**
     * 接收文件，接口异步调用，具体结果以回调为准: [OnFileTransferListener.onTransferCompleted]
     * @param taskId 对应 [OnFileTransferListener.onTransferRequested] 的 taskId
     * @param filePath 保存文件的路径
     */
    public abstract fun receiveFile(taskId: String, filePath: String,): Task<Status>
    /**
     * 拒绝接收文件，接口异步调用，具体结果以回调为准: [OnFileTransferListener.onTransferCompleted]
     * @param taskId 对应 [OnFileTransferListener.onTransferRequested] 的 taskId
     */
    public abstract fun rejectFile(taskId: String,): Task<Status>
    /**
     * 取消文件传输，接口异步调用，具体结果以回调为准: [OnFileTransferListener.onTransferCompleted]
     * @param taskId 可以是接收端收到的 taskId；也可以是发送接口的回调结果（[SendFileInfo.getTaskId]）
     */
    public abstract fun cancelFile(taskId: String,): Task<Status>

    /**
     * 添加文件传输回调，接口异步调用
     * @param listener [OnFileTransferListener]
     */
    public abstract fun addFileTransferListener(listener: OnFileTransferListener,): Task<Status>
    /**
     * 移除文件传输回调，接口异步调用
     * @param listener [OnFileTransferListener]
     */
    public abstract fun removeFileTransferListener(listener: OnFileTransferListener,): Task<Status>

    /**
     * 添加消息监听回调，接口异步调用
     * @param onMessageReceivedListener [OnMessageReceivedListener]
     */
    public abstract fun addMessageListener(onMessageReceivedListener: OnMessageReceivedListener,): Task<Status>
    /**
     * 移除消息监听回调，接口异步调用
     * @param onMessageReceivedListener [OnMessageReceivedListener]
     */
    public abstract fun removeMessageListener(onMessageReceivedListener: OnMessageReceivedListener,): Task<Status>

    /**
     * One file transfer is tied together by taskId. On the receiving side onTransferRequested
     * supplies it, and receiveFile, rejectFile and cancelFile take it back. cancelFile also
     * accepts the taskId from SendFileInfo on the sending side. For send, receive, reject and
     * cancel, the final outcome is reported through onTransferCompleted, not through the returned
     * Task.
     */
    public interface OnFileTransferListener {
        /**
         * 发送端设备请求传输文件
         * @param taskId taskId
         * @param fileSize 文件大小
         * @param fileName 文件名
         * @param fileInfo 文件信息
         */
        public fun onTransferRequested(taskId: String, fileSize: Long, fileName: String, fileInfo: String,)
        /**
         * 接收端反馈接收进度
         * @param taskId taskId
         * @param progress 传输进度
         */
        public fun onProgressChanged(taskId: String, progress: Int,)
        /**
         * 接收端反馈接收结果
         * @param taskId taskId
         * @param fileName 文件名
         * @param errorCode 错误码
         */
        public fun onTransferCompleted(taskId: String, fileName: String, errorCode: Int,)
    }

    /**
     * Added with addMessageListener and removed with removeMessageListener. Each received message
     * is delivered as one MessageEvent.
     */
    public interface OnMessageReceivedListener {
        /**
         * 消息回调
         * @param messageEvent [MessageEvent]
         */
        public fun onMessageReceived(messageEvent: MessageEvent)
    }

    /**
     * 发送消息
     * @param path 消息 path
     * @param data 消息内容
     * @param awake 是否唤醒通道
     * @param targetPackageName 接收消息的目标应用包名
     */
    public abstract fun sendMessage(path: String, data: ByteArray, awake: Boolean = false, targetPackageName: String = "",): Task<SendMessageResult>

}
