package com.xiaomi.xms.wearable.message;

import android.content.Context;

import com.xiaomi.xms.wearable.WearableApi;
import com.xiaomi.xms.wearable.tasks.Task;

/**
 * MessageApi enables sending or receiving messages
 */
public class MessageApi extends WearableApi {
    /**
     * The constructor only passes context up. All messaging goes through the inherited apiClient.
     */
    public MessageApi(Context context) {
        super(context);
    }

    /**
     *  Asynchronous method to register a client OnMessageReceivedListener to listen for
     *  messages received from other devices.
     * @param packageName the name of the package where the message is sent from.
     * @param listener a OnMessageReceivedListener implement used to listen for messages.
     * @return A Task that can be used to query the result of the register operation.
     *      It normally will return null and No exception is thrown if everything goes well.
     */
    public Task<Void> addListener(String packageName, OnMessageReceivedListener listener) {
        // Registration is per package name, so removeListener needs only that name and not the
        // listener reference.
        return apiClient.registerMessageListener(packageName, listener);
    }

    /**
     *
     * Asynchronous method to unregisters a client OnMessageReceivedListener.
     * @param packageName the name of the package where the message is sent from.
     * @return A Task that can be used to query the result of the unregister operation.
     *      It normally will return null and No exception is thrown if everything goes well.
     */
    public Task<Void> removeListener(String packageName) {
        // Uses the same package name that was given to addListener.
        return apiClient.unregisterMessageListener(packageName);
    }

    /**
     * Asynchronous method to send a messages to other devices.
     * @param packageName the name of the package where the message is sent from.
     * @param data detail message data
     * @return A Task that can be used to query the result of the send message operation.
     *      It normally will return null and No exception is thrown if everything goes well.
     */
    public Task<Void> sendMessage(String packageName, byte[] data) {
        // The data bytes are forwarded as given. No length or null check is made at this level.
        return apiClient.sendMessage(packageName, data);
    }
}
