/*
 * Bridges a React Native app to a paired watch through WearKit. JavaScript calls the @ReactMethod
 * entry points, and each one gets a WearKit client, starts an asynchronous task and answers
 * through a Promise or a pair of Callbacks. Watch-side events come back to JavaScript as device
 * events. GetBondedDevices has to run first, because it sets the shared connectedDevice field that
 * the install check, ping, send and receiver methods all test before they touch the watch.
 * Messages are addressed to the watch app named by targetPkgName, and the receiver field holds one
 * Receiver that repeated registrations reuse until unregistration clears it.
 */
package com.ralveza.rn;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hihonor.mcs.fitness.wear.WearKit;
import com.hihonor.mcs.fitness.wear.api.auth.AuthCallback;
import com.hihonor.mcs.fitness.wear.api.auth.Permission;
import com.hihonor.mcs.fitness.wear.api.connect.ServiceConnectionListener;
import com.hihonor.mcs.fitness.wear.api.connect.WearKitClient;
import com.hihonor.mcs.fitness.wear.api.device.Device;
import com.hihonor.mcs.fitness.wear.api.p2p.Message;
import com.hihonor.mcs.fitness.wear.api.p2p.P2pClient;
import com.hihonor.mcs.fitness.wear.api.p2p.PingCallback;
import com.hihonor.mcs.fitness.wear.api.p2p.Receiver;
import com.hihonor.mcs.fitness.wear.api.p2p.SendCallback;
import com.hihonor.mcs.fitness.wear.task.OnFailureListener;
import com.hihonor.mcs.fitness.wear.task.OnSuccessListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RNRONGYAOWatchModule extends ReactContextBaseJavaModule {
    private WearKitClient wearKitClient;
    /**
     * Set by GetBondedDevices to the first bonded device that reports connected. No shown code
     * sets it back to null, and a later lookup that finds no connected device leaves the old value
     * in place. For that reason each caller checks isConnected() again before using it.
     */
    private Device connectedDevice = null;
    /**
     * One Receiver is shared across RONGYAORegisterReceiver calls. RONGYAOUnregisterReceiver
     * passes it to unregisterReceiver and then nulls it whether that call succeeds or fails.
     */
    private Receiver receiver = null ;
    private final String targetPkgName;
    /**
     * Passed to setPeerFingerPrint on the short send, long send and receiver registration paths.
     */
    String PEER_FINGER_PRINT = "com.xunji.rwatch.app_BEUKctL56SNipz4CgWjNVgPGw3GC/Z5hXbP7ijTBRKoQZkHYtNHaNPA+ihagkC0ewbUSyg3fdSdiP/H0EjjhHjE=";


    public RNRONGYAOWatchModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Package name of the watch-side app. Every P2P call here targets it through
        // setPeerPkgName, and it is also the app checked by isAppInstalled.
        this.targetPkgName = "com.xunji.rwatch.app";
    }


    /**
     * Pushes a string payload to JavaScript subscribers of eventName. It carries the service
     * connect and disconnect notices, received text, received file paths and send progress.
     */
    private void sendEventToReactNative(String eventName, String content) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, content);
    }

    /**
     * 注册手表连接时服务连接监听器
     */
    @ReactMethod
    public void RegisterServiceConnectionListener(Promise promise) {
        // 定义服务连接回调
        ServiceConnectionListener listener = new ServiceConnectionListener() {
            @Override
            public void onServiceConnect() {
                // JavaScript learns of the service state only through these two events, since the
                // promise below reports registration alone.
                sendEventToReactNative("onRONGYAOServiceConnect", "Service connected successfully");
            }

            @Override
            public void onServiceDisconnect() {
                sendEventToReactNative("onRONGYAOServiceDisconnect", "Service disconnected");
            }
        };

        // The client is stored in the field so UnregisterServiceConnectionListener can reach it,
        // and calling this method again replaces it. Exceptions thrown while building the client
        // land in the catch, and asynchronous task failures reach the failure listener, so the
        // promise settles exactly once either way.
        try {
            // 初始化WearKitClient
            wearKitClient = WearKit.getWearKitClient(getReactApplicationContext(), listener);

            // 注册监听器
            wearKitClient.registerServiceConnectionListener().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    promise.resolve("Listener registered successfully");
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    promise.reject("REGISTER_FAILED", e.getMessage());
                }
            });
        } catch (Exception e) {
            promise.reject("REGISTER_FAILED", e.getMessage());
        }
    }

    /**
     * 注销手表连接时服务连接监听器
     */
    @ReactMethod
    public void UnregisterServiceConnectionListener(Promise promise) {
        // Without a client created by RegisterServiceConnectionListener there is nothing to
        // unregister, so the promise is rejected at once.
        if (wearKitClient == null) {
            promise.reject("CLIENT_NOT_INITIALIZED", "WearKitClient is not initialized. Please register the service connection listener first.");
            return;
        }

        wearKitClient.unregisterServiceConnectionListener().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                promise.resolve("Listener unregistered successfully");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                promise.reject("UNREGISTER_FAILED", e.getMessage());
            }
        });
    }

    /**
     * 请求权限
     */
    @ReactMethod
    public void RequestPermissions(Promise promise) {
        // The promise is resolved with true from onOk, rejected from onCancel, or rejected if the
        // request task fails. The outcome arrives through AuthCallback, so the task's success
        // listener has nothing to settle.
        try {
            // 请求权限
            WearKit.getAuthClient(getReactApplicationContext()).requestPermissions(new AuthCallback() {
                @Override
                public void onOk(Permission[] permissions) {
                    try {
                        List<String> permissionList = new ArrayList<>();
                        for (Permission p : permissions) {
                            permissionList.add(p.getName());
                        }
                        promise.resolve(true);
                    } catch (Exception e) {
                        promise.reject("PERMISSION_PROCESSING_ERROR", e.getMessage());
                    }
                }

                @Override
                public void onCancel() {
                    promise.reject("PERMISSION_CANCELLED", "User cancelled permission request.");
                }
            }, Permission.DEVICE_MANAGER).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    promise.reject("PERMISSION_REQUEST_FAILED", e.getMessage());
                }
            });

        } catch (Exception e) {
            promise.reject("AUTH_CLIENT_INIT_FAILED", e.getMessage());
        }
    }

    /**
     * 判断设备是否具有设备管理权限
     *
     * @param promise Promise 回调
     */
    @ReactMethod
    public void CheckDeviceManagerPermission(Promise promise) {
        try {
            // Resolves with the boolean from checkPermission, so a missing permission resolves
            // false rather than rejecting. Only a failed task or an exception while getting the
            // auth client reaches the rejections.
            WearKit.getAuthClient(getReactApplicationContext()).checkPermission(Permission.DEVICE_MANAGER)
                    .addOnSuccessListener(hasPermission -> {
                        if (hasPermission) {
                            promise.resolve(true);
                        } else {
                            promise.resolve(false); // No permission
                        }
                    })
                    .addOnFailureListener(error -> {
                        promise.reject("CHECK_PERMISSION_FAILED", error.getMessage());
                    });

        } catch (Exception e) {
            promise.reject("AUTH_CLIENT_INIT_FAILED", e.getMessage()); // 返回错误
        }
    }

    /**
     * 检查目标应用是否已安装
     */
    @ReactMethod
    public void CheckAppInstalled(Promise promise) {
        // Requires a device chosen by GetBondedDevices that still reports connected. Otherwise the
        // promise is rejected before any P2P client is created.
        try {
            // 确保已连接设备
            if (connectedDevice == null || !connectedDevice.isConnected()) {
                promise.reject("NO_CONNECTED_DEVICE", "No connected device found or the device is not connected.");
                return;
            }

            // 初始化P2pClient
            P2pClient p2pClient = WearKit.getP2pClient(getReactApplicationContext());

            // 使用指定的targetPkgName检查应用是否已安装
            p2pClient.isAppInstalled(connectedDevice, targetPkgName)
                    // 返回应用是否已安装的结果
                    .addOnSuccessListener(isInstalled -> promise.resolve(isInstalled))
                    // 处理任务的失败通知
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            promise.reject("CHECK_INSTALLATION_FAILED", e.getMessage());
                        }
                    });

        } catch (Exception e) {
            // Reached only by exceptions thrown synchronously here. Asynchronous failures of the
            // install check reject with CHECK_INSTALLATION_FAILED instead.
            promise.reject("P2P_CLIENT_INIT_FAILED", e.getMessage());
        }
    }

    /**
     * 检测手表侧应用是否可用
     */
    @ReactMethod
    public void RONGYAOAwaitAPPUp(Callback successCallback, Callback failedCallback) {
        // The first check uses this local copy, while the ping re-reads the field and checks it
        // again just before calling.
        Device device = connectedDevice;

        // 检查设备是否已连接
        if (device == null || !device.isConnected()) {
            // No device connected or Device not connected
            failedCallback.invoke("NO_CONNECTED_DEVICE", "No connected device found or the device is not connected.");
            return;
        }

        // 获取P2P客户端
        P2pClient p2pClient = WearKit.getP2pClient(getReactApplicationContext());
        // Only the peer package is set on this path before pinging the target app.
        p2pClient.setPeerPkgName(targetPkgName);

        // 再次检查设备是否已连接
        if (connectedDevice != null && connectedDevice.isConnected()) {
            // 执行ping操作
            p2pClient.ping(connectedDevice, new PingCallback() {
                @Override
                public void onPingResult(int resultCode) {
                    // The ping's integer result code is passed through unchanged for JavaScript to
                    // interpret, so successCallback fires for any code. failedCallback is used
                    // only when the ping task itself fails.
                    successCallback.invoke(resultCode); // 调用回调返回结果
                }
            }).addOnSuccessListener(new com.hihonor.mcs.fitness.wear.task.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                }
            }).addOnFailureListener(new com.hihonor.mcs.fitness.wear.task.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // 处理ping失败
                    failedCallback.invoke(e.getMessage()); // 调用回调返回错误信息
                }
            });
        }
    }

    /**
     * 向手表侧发送长文本或JSON格式数据
     */
    @ReactMethod
    public void RONGYAOSendMessageLong(String longText, Callback successCallback, Callback failedCallback) {

        // The text is written to a temp file in the cache directory and sent as a file message.
        // OutputStreamWriter without a charset encodes with the platform default.
        File tempFile = null;
        try {
            // 创建临时文件并写入长文本字符串
            tempFile = File.createTempFile("temp", ".txt", getReactApplicationContext().getCacheDir());
            try (FileOutputStream fos = new FileOutputStream(tempFile);
                 BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos))) {
                bw.write(longText);
            }
        } catch (IOException e) {
            // Here failedCallback receives one message string, whereas the device-check failure
            // below passes a code and a message.
            failedCallback.invoke("Error creating temp file: " + e.getMessage());
            return;
        }

        // 构建发送的消息（类型 2：文件）
        Message.Builder builder = new Message.Builder();
        builder.setPayload(tempFile);
        // Type 2 marks a file payload, while RONGYAOSendMessageShort uses type 1 for bytes. These
        // are the two types the receiver tells apart.
        builder.setMessageType(2);
        Message message = builder.build();

        // 获取P2P客户端
        P2pClient p2pClient = WearKit.getP2pClient(getReactApplicationContext());
        p2pClient.setPeerPkgName(targetPkgName);
        p2pClient.setPeerFingerPrint(PEER_FINGER_PRINT);

        // successCallback gets the send result code. Progress is not forwarded on this path,
        // unlike the short send.
        SendCallback sendCallback = new SendCallback() {
            @Override
            public void onSendResult(int resultCode) {
                successCallback.invoke(resultCode);
            }

            @Override
            public void onSendProgress(long progress) {

            }
        };

        // 检查设备是否已连接
        if (connectedDevice != null && connectedDevice.isConnected() && message != null) {
            // Captured as a final local so both listeners can delete the temp file once the send
            // task settles, whether it succeeds or fails.
            final File file = tempFile;
            p2pClient.send(connectedDevice, message, sendCallback).addOnSuccessListener(new com.hihonor.mcs.fitness.wear.task.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // 删除临时文件
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            }).addOnFailureListener(new com.hihonor.mcs.fitness.wear.task.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    failedCallback.invoke("last error", e.getMessage());
                    // 删除临时文件
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            });
        } else {
            // With no connected device nothing will send the file, so it is deleted at once before
            // reporting failure.
            tempFile.delete();
            failedCallback.invoke("NO_CONNECTED_DEVICE", "No connected device found or the device is not connected.");
        }
    }

    /**
     * 获取连接上的设备
     */
    @ReactMethod
    public void GetBondedDevices(Promise promise) {
        // Stores the first connected device in connectedDevice and resolves with null whether or
        // not one was found, so the result alone does not say whether a device is available.
        try {
            WearKit.getDeviceClient(getReactApplicationContext()).getBondedDevices()
                    .addOnSuccessListener(new com.hihonor.mcs.fitness.wear.task.OnSuccessListener<List<Device>>() {
                @Override
                public void onSuccess(List<Device> devices) {
                    try {
                        // Example: for bonded devices [A not connected, B connected, C connected],
                        // B is stored and the loop stops before C. If no device is connected the
                        // field keeps its earlier value.
                        for (Device device : devices) {
                            if (device.isConnected()) {
                                connectedDevice = device;
                                break; // 找到第一个连接的设备后就退出循环
                            }
                        }
                        promise.resolve(null);
                    } catch (Exception e) {
                        promise.reject("PROCESSING_ERROR", e.getMessage());
                    }
                }
            }).addOnFailureListener(new com.hihonor.mcs.fitness.wear.task.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    promise.reject("GET_DEVICES_FAILED", e.getMessage());
                }
            });
        } catch (Exception e) {
            promise.reject("DEVICE_CLIENT_INIT_FAILED", e.getMessage());
        }
    }


    /**
     * 注册接收器
     *
     * @param successCallback 成功回调
     * @param failedCallback  失败回调
     */
    @ReactMethod
    public void RONGYAORegisterReceiver(Callback successCallback, Callback failedCallback) {

        // 检查connectedDevice是否为null
        if (connectedDevice == null) {
            // 处理设备未连接的情况
            failedCallback.invoke("connectedDevice = 0");
            return;
        }

        // 初始化P2pClient
        P2pClient p2pClient = WearKit.getP2pClient(getReactApplicationContext());
        // Sets the same peer package and fingerprint as the send paths before registering the
        // receiver.
        p2pClient.setPeerPkgName(targetPkgName);
        p2pClient.setPeerFingerPrint(PEER_FINGER_PRINT);

        // Reuses an existing receiver, so a second registration passes the same object to
        // registerReceiver. The object is created even if the device check below fails.
        if (receiver == null) {
            receiver = new Receiver() {
                @Override
                public void onReceive(Message message) {
                    // Type 1 data bytes become a String in the platform default charset and are
                    // emitted as RONGYAO_MessageReceived. Type 2 emits the received file's
                    // absolute path as RONGYAO_FileReceived, and any other type emits nothing.
                    if (message.getType() == 1) {
                        // Handle text message
                        sendEventToReactNative("RONGYAO_MessageReceived", (new String(message.getData())));
                    } else if (message.getType() == 2) {
                        // Handle file message
                        sendEventToReactNative("RONGYAO_FileReceived", message.getFile().getAbsolutePath());
                    }
                }
            };
        }

        // 检查设备是否已连接
        if (connectedDevice != null && connectedDevice.isConnected()) {
            // On success the callback is invoked with no arguments, and on failure with a single
            // message string.
            p2pClient.registerReceiver(connectedDevice, receiver)
                    .addOnFailureListener(new com.hihonor.mcs.fitness.wear.task.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    failedCallback.invoke("手机侧第三方应用接收消息或文件失败");
                }
            }).addOnSuccessListener(new com.hihonor.mcs.fitness.wear.task.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    successCallback.invoke();
                }
            });
        } else {
            failedCallback.invoke("NO_CONNECTED_DEVICE", "No connected device found or the device is not connected.");
        }
    }


    // 注销接受者调用
    @ReactMethod
    public void RONGYAOUnregisterReceiver(Callback successCallback, Callback failedCallback) {
        // Passes whatever receiver is stored, which is null if none was registered. Clearing the
        // field on both outcomes means the next registration builds a new receiver.
        P2pClient p2pClient = WearKit.getP2pClient(getReactApplicationContext());
        p2pClient.unregisterReceiver(receiver).addOnSuccessListener(new com.hihonor.mcs.fitness.wear.task.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                receiver = null;
                successCallback.invoke("success unregister");
            }
        }).addOnFailureListener(new com.hihonor.mcs.fitness.wear.task.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                receiver = null;
                failedCallback.invoke("failed unregister");
            }
        });
    }

    /**
     * Sends msg as UTF-8 bytes in a type 1 message, and a null msg throws at getBytes before any
     * callback runs. successCallback gets the send result code.
     */
    @ReactMethod
    public void RONGYAOSendMessageShort(String msg, Callback successCallback, Callback failedCallback) {
        // 创建消息内容（类型 1：文本）
        Message.Builder builder = new Message.Builder();
        builder.setPayload(msg.getBytes(StandardCharsets.UTF_8));
        builder.setMessageType(1);
        Message message = builder.build();

        P2pClient p2pClient = WearKit.getP2pClient(getReactApplicationContext());
        p2pClient.setPeerPkgName(this.targetPkgName);
        p2pClient.setPeerFingerPrint(PEER_FINGER_PRINT);


        // 设置发送回调
        SendCallback sendCallback = new SendCallback() {
            @Override
            public void onSendResult(int resultCode) {
                successCallback.invoke(resultCode); // 调用成功回调
            }

            @Override
            public void onSendProgress(long progress) {
                // Appending "" turns the long progress value into decimal text, so 50 is emitted
                // as "50", because the helper takes a String.
                sendEventToReactNative("RONGYAO_SENDING_PROGRESS", progress + "");
            }
        };

        // 检查设备是否已连接
        if (connectedDevice != null && connectedDevice.isConnected() && message != null) {
            // 调用P2pClient的send方法发送消息
            p2pClient.send(connectedDevice, message, sendCallback)
                    .addOnSuccessListener(new com.hihonor.mcs.fitness.wear.task.OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                }
            }).addOnFailureListener(new com.hihonor.mcs.fitness.wear.task.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    failedCallback.invoke(e.getMessage());
                }
            });

        } else {
            failedCallback.invoke("NO_CONNECTED_DEVICE", "No connected device found or the device is not connected.");
        }
    }

    /**
     * JavaScript reaches this module as NativeModules.RNRONGYAOWatch.
     */
    @Override
    public String getName() {
        return "RNRONGYAOWatch";
    }
}
