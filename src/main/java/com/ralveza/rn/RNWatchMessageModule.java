/*
 * Bridges a React Native app to a wearable-device SDK and a health-data API. OPPOSdkInit must run
 * first: it initialises both SDKs, fetches the node, peer-to-peer and capability clients into
 * fields, and registers listeners that track the connected peer and forward incoming watch
 * messages to JavaScript as "onMessageReceived" events. The other bridge methods use those clients
 * or the health API singleton to send messages, check or request permissions, check installation,
 * wake the watch app, write a strength-training workout and read sport metadata. Each method
 * reports its result once, through a Promise or a Callback.
 */
package com.ralveza.rn;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.heytap.databaseengine.HeytapHealthApi;
import com.heytap.databaseengine.apiv2.HResponse;
import com.heytap.databaseengine.apiv2.auth.AuthResult;
import com.heytap.databaseengine.apiv2.common.util.InstallUtils;
import com.heytap.databaseengine.apiv3.DataInsertRequest;
import com.heytap.databaseengine.apiv3.DataReadRequest;
import com.heytap.databaseengine.apiv3.data.DataPoint;
import com.heytap.databaseengine.apiv3.data.DataSet;
import com.heytap.databaseengine.apiv3.data.DataType;
import com.heytap.databaseengine.apiv3.data.Element;
import com.heytap.databaseengine.apiv3.data.Value;
import com.oplus.ocs.base.task.OnCompleteListener;
import com.oplus.ocs.base.task.OnFailureListener;
import com.oplus.ocs.base.task.OnSuccessListener;
import com.oplus.ocs.base.task.Task;
import com.oplus.ocs.wearengine.WESdk;
import com.oplus.ocs.wearengine.WearableUnit;
import com.oplus.ocs.wearengine.capabilityclient.CapabilityClient;
import com.oplus.ocs.wearengine.nodeclient.Node;
import com.oplus.ocs.wearengine.nodeclient.NodeClient;
import com.oplus.ocs.wearengine.p2pclient.MessageEvent;
import com.oplus.ocs.wearengine.p2pclient.P2pClient;
import com.oplus.ocs.wearengine.permissionclient.PermissionClient;
import com.oplus.ocs.wearengine.permissionclient.PermissionInfo;
import com.oplus.ocs.wearengine.permissionclient.PermissionResult;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RNWatchMessageModule extends ReactContextBaseJavaModule {

    /**
     * Log tag used by the sport-metadata read path; the other methods log under a fixed
     * "react-native-rn" tag instead.
     */
    private static final String TAG = "RNWatchMessageModule";
    /**
     * Kept so OPPOSdkInit can initialise the SDKs with the application context and so sendEvent
     * can reach the JavaScript event emitter.
     */
    private final ReactApplicationContext reactContext;
    /**
     * The three client fields stay null until OPPOSdkInit assigns them; CheckInstall and TryAwaken
     * test capabilityClient for null and resolve false rather than calling into it.
     */
    private  NodeClient nodeClient;
    private  P2pClient p2pClient;
    private  CapabilityClient capabilityClient;
    /**
     * Id of the most recently connected peer, written by the node listener on connect and reset to
     * the empty string on disconnect.
     */
    private String nodeId = "";

    public RNWatchMessageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Reads an integer that JavaScript may send as a number or as a numeric string, treating a
     * missing, null, blank, unparsable or other-typed value as 0. Values are rounded, not
     * truncated: 72.6 gives 73, "72.4" gives 72, "abc" throws NumberFormatException, which is
     * swallowed, so the result is 0.
     */
    private int getOptionalReadableInt(ReadableMap params, String key) {
        // A null map or an absent or null key falls straight to 0, so callers can use 0 to mean
        // "not provided".
        if (params == null || !params.hasKey(key) || params.isNull(key)) {
            return 0;
        }
        try {
            ReadableType type = params.getType(key);
            if (type == ReadableType.Number) {
                return (int) Math.round(params.getDouble(key));
            }
            if (type == ReadableType.String) {
                String value = params.getString(key);
                if (value == null || value.trim().isEmpty()) {
                    return 0;
                }
                // The string is trimmed before parsing, so " 150 " yields 150.
                return (int) Math.round(Double.parseDouble(value.trim()));
            }
        } catch (Exception ignored) {
        }
        // Reached for Boolean, Map and Array types as well as after any swallowed exception.
        return 0;
    }

    /**
     * Sends a UTF-8 text message to the watch over the peer-to-peer client and resolves with a
     * text that echoes the message followed by the send status flag. It needs OPPOSdkInit first;
     * before that p2pClient is null, the call throws, and the outer catch rejects with SEND_ERROR.
     */
    @ReactMethod
    public void sendMessage(String message, Promise promise) {
        try {
            // The string is encoded with the platform default charset, which on Android is UTF-8,
            // matching how onMessageReceived decodes incoming bytes.
            p2pClient.sendMessage("", message.getBytes(),true,"")
                    .addOnSuccessListener(sendMessageResult -> {
                        // Resolves even when the returned status is not successful; the status is
                        // only appended to the text, for example "Message sent: hifalse".
                        promise.resolve("Message sent: " + message+sendMessageResult.getStatus().isSuccess() );
                    })
                    .addOnFailureListener(e -> {
                        promise.reject("SEND_ERROR", e);
                    });
        } catch (Exception e) {
            // Catches synchronous failures such as a null client, so the promise is still settled
            // once.
            promise.reject("SEND_ERROR", e);
        }
    }

    /**
     * Must be called before any other method that uses the wearable clients or the health API. The
     * wearable SDK is initialised before the clients are fetched from WearableUnit, and the health
     * API is initialised so later calls to HeytapHealthApi.getInstance() have an initialised
     * instance.
     */
    @ReactMethod
    public void OPPOSdkInit() {
        // 初始化OPPO SDK
        WESdk.init(reactContext);
         nodeClient = WearableUnit.getNodeClient();
         p2pClient = WearableUnit.getP2pClient();
        capabilityClient = WearableUnit.getCapabilityClient();
        HeytapHealthApi.init(reactContext);
        // Keeps the nodeId field in step with the watch connection: set on connect, cleared on
        // disconnect.
        nodeClient.addListener(new NodeClient.OnNodeChangedListener() {
            @Override
            public void onPeerConnected(Node node) {
                nodeId=node.getNodeId();
            }

            @Override
            public void onPeerDisconnected(Node node) {
                nodeId="";
            }
        });
        // Every message from the watch is turned into a JavaScript event carrying the decoded text
        // and the sender's node id.
        p2pClient.addMessageListener(new P2pClient.OnMessageReceivedListener() {
            @Override
            public void onMessageReceived(MessageEvent messageEvent) {
                byte[] message = messageEvent.getData();
                String nativeMessage = "";
                // A null or zero-length payload is reported as an empty string rather than being
                // dropped, so JavaScript still receives an event.
                if (message != null && message.length != 0) {
                    nativeMessage = new String(message);
                }
                    // This local shadows the field; it holds the sender of this particular message
                    // and does not change the tracked peer id.
                    String nodeId = messageEvent.getSourceNodeId();
                    WritableMap eventData = new WritableNativeMap();
                    eventData.putString("message", nativeMessage);
                    eventData.putString("nodeId", nodeId);
                    // The event name must match the name JavaScript subscribes to on the device
                    // event emitter.
                    sendEvent("onMessageReceived", eventData);


            }
        });


    }


    /**
     * Asks the health API which data permissions are currently valid and resolves with them as a
     * JavaScript string array. On failure the numeric error code is passed as the rejection code,
     * converted to a string, for example 1003 becomes "1003".
     */
    @ReactMethod
    public void CheckAuthority(final Promise promise) {
        HeytapHealthApi.getInstance().authorityApi().valid(new HResponse<List<String>>() {
            @Override
            public void onSuccess(List<String> data) {
                // The SDK list is copied item by item because a Java List cannot be passed over
                // the bridge directly.
                WritableArray array = Arguments.createArray();
                // 遍历字符串列表并将其添加到 WritableArray 中
                for (String str : data) {
                    array.pushString(str);
                }
            promise.resolve(array);
            }

            @Override
            public void onFailure(int errorCode) {
                promise.reject(errorCode + "");
            }
        });
    }

    /**
     * Opens the health API's authorisation flow on the current Activity. Success resolves with
     * true without inspecting the AuthResult; failure rejects with the error code as a string.
     */
    @ReactMethod
    public void DataAuthority(final Promise promise) {
        HeytapHealthApi.getInstance().authorityApi().request(reactContext.getCurrentActivity(),new HResponse<AuthResult>() {
            @Override
            public void onSuccess(AuthResult result) {
                promise.resolve(true);
            }

            @Override
            public void onFailure(int errorCode) {
                promise.reject(String.valueOf(errorCode));
            }
        });
    }
    //下载HeyTap
    @ReactMethod
    public void DownloadHeyTap() {
        // Hands the current Activity to the health SDK's install helper so it can start
        // downloading the companion app; nothing is returned to JavaScript.
        InstallUtils.DownloadApp(getCurrentActivity());
    }


    /**
     * Builds one strength-training workout from the JavaScript payload and inserts it through the
     * health API, reporting the outcome as a single text through the callback. The data set holds,
     * in order, one summary point, one heart-rate point for each positive sample in "allrate", and
     * one training-action point for each completed set and for each drop set under it. Any
     * exception while reading or building, such as a missing required key or an unparsable number,
     * is caught at the end and reported as a failure text, and nothing is inserted.
     */
    @ReactMethod
    public void DataInsertOPPO(ReadableMap params,final Callback callback) {
        try {
            // "movement", "title", "start", "end", "client", "totalVolume" and "cal" are required;
            // the start and end timestamps arrive as strings of epoch milliseconds.
            ReadableArray groups = params.getArray("movement");
            String dataName = params.getString("title");
            String startTime = params.getString("start");
            String endTime = params.getString("end");
            String client = params.getString("client");
            int totalVolume = params.getInt("totalVolume");
            int calories = params.getInt("cal");
            // Average and maximum heart rate are optional; 0 means absent, and a missing "maxRate"
            // falls back to the alternative key "maxHeartRate".
            int avgRate = getOptionalReadableInt(params, "rate");
            int explicitMaxRate = getOptionalReadableInt(params, "maxRate");
            if (explicitMaxRate <= 0) {
                explicitMaxRate = getOptionalReadableInt(params, "maxHeartRate");
            }

            // Times are truncated to whole seconds so the millisecond and second fields agree:
            // "1000500" becomes 1000000.
            long startTimeMs = (Long.parseLong(startTime) / 1000) * 1000;
            long endTimeMs = (Long.parseLong(endTime) / 1000) * 1000;
            // The difference fits in an int for any workout shorter than about 24 days; with start
            // 1000500 and end 3601999 it is 3601000 − 1000000 = 2601000 ms, stored below as 2601
            // seconds.
            int durationMs = (int) (endTimeMs - startTimeMs);

            // 创建DataSet.Builder实例
            DataSet.Builder dataSetBuilder = DataSet.builder(DataType.TYPE_GYM_STRENGTH_TRAINING);
            // "allrate" is used only when it is an array; any other type or a missing key leaves
            // heartRates null and disables both the max scan and the heart-rate points.
            ReadableArray heartRates = params.hasKey("allrate") && params.getType("allrate") == ReadableType.Array
                    ? params.getArray("allrate")
                    : null;
            // The maximum written is the larger of the explicit value and every sample: explicit 0
            // with samples 150 and 162 gives 162, while explicit 170 with the same samples stays
            // 170.
            int maxHeartRate = explicitMaxRate;
            if (heartRates != null) {
                for (int i = 0; i < heartRates.size(); i++) {
                    ReadableMap hr = heartRates.getMap(i);
                    if (hr != null && hr.hasKey("rate")) {
                        int rate = getOptionalReadableInt(hr, "rate");
                        if (rate > maxHeartRate) {
                            maxHeartRate = rate;
                        }
                    }
                }
            }
            // Logs the heart-rate figures actually used, including how many samples arrived, which
            // helps tell an absent "allrate" from an empty one.
            Log.w("react-native-rn", "OPPO健康写入心率 avg=" + avgRate + ", max=" + maxHeartRate
                    + ", explicitMax=" + explicitMaxRate
                    + ", allrateSize=" + (heartRates == null ? 0 : heartRates.size()));

            // 添加训练总结信息
            DataPoint.Builder summaryDataPointBuilder = DataPoint.builder(DataType.TYPE_GYM_STRENGTH_TRAINING)
                    .setStartTimeStamp(startTimeMs)
                    .setElement(Element.ELEMENT_TRAINING_TITLE, dataName)
                    .setElement(Element.ELEMENT_TRAINING_CAPACITY, totalVolume)
                    .setElement(Element.ELEMENT_DURATION, durationMs / 1000)
                    .setElement(Element.ELEMENT_CALORIE, calories * 1000)
                    .setElement(Element.ELEMENT_START_TIMESTAMP, (int) (startTimeMs / 1000))
                    .setElement(Element.ELEMENT_END_TIMESTAMP, (int) (endTimeMs / 1000))
                    .setElement(Element.ELEMENT_SPORT_MODE, 290)
                    .setElement(Element.ELEMENT_DATA_CLIENT, client);
            // Heart-rate elements are added only when positive, so a workout without heart data
            // carries no zero heart-rate values.
            if (maxHeartRate > 0) {
                summaryDataPointBuilder.setElement(Element.ELEMENT_MAX_HEART_RATE, maxHeartRate);
            }
            if (avgRate > 0) {
                summaryDataPointBuilder.setElement(Element.ELEMENT_AVG_HEART_RATE, avgRate);
            }
            DataPoint summaryDataPoint = summaryDataPointBuilder.build();
            // The summary is added first, ahead of all heart-rate and action points.
            dataSetBuilder.add(summaryDataPoint);

            // 添加心率数据
            Log.d("react-native-rn", "插入循环:" + (heartRates == null ? 0 : heartRates.size()));
            // The null check sits in the loop condition so a missing "allrate" skips the loop
            // without a separate branch.
            for (int i = 0; heartRates != null && i < heartRates.size(); i++) {

                ReadableMap rateData = heartRates.getMap(i);
                // A sample needs both "time" and "rate"; samples missing either are skipped
                // silently.
                if (rateData != null && rateData.hasKey("time") && rateData.hasKey("rate")) {
                    // "time" is read as a string and parsed as epoch milliseconds, and a
                    // non-numeric value throws, which aborts the whole insert through the outer
                    // catch.
                    long time = Long.parseLong(rateData.getString("time"));
                    int rate = getOptionalReadableInt(rateData, "rate");
                    // Zero, negative and unparsable rates (all 0 after getOptionalReadableInt) are
                    // skipped rather than written.
                    if (rate <= 0) {
                        continue;
                    }
                    // Each heart-rate point shares the workout start as its start timestamp and
                    // uses the sample time as its own timestamp.
                    DataPoint heartRatePoint = DataPoint.builder(DataType.TYPE_HEART_RATE)
                            .setStartTimeStamp(startTimeMs)
                            .setTimeStamp(time)
                            .setElement(Element.ELEMENT_HEART_RATE, rate)
                            .build();
                    dataSetBuilder.add(heartRatePoint);
                }
            }


            // Each movement group produces action points for its completed sets only; "movement"
            // must be present, or groups is null and the call fails.
            for (int i = 0; i < groups.size(); i++) {
                ReadableMap group = groups.getMap(i);
                // The action name prefers "label", then "name", and uses a fixed default text when
                // both are missing or null.
                String actionName = "训练动作";
                if (group.hasKey("label") && !group.isNull("label")) {
                    actionName = group.getString("label");
                } else if (group.hasKey("name") && !group.isNull("name")) {
                    actionName = group.getString("name");
                }

                // Single-side groups also record the left-side weight as a separate counterweight
                // element.
                boolean singleSide = false;
                if (group.hasKey("singleSide")) {
                    singleSide = group.getBoolean("singleSide");
                }
                // A group without "sets" contributes nothing.
                if (group.hasKey("sets")) {
                    ReadableArray sets = group.getArray("sets");
                    for (int j = 0; j < sets.size(); j++) {
                        ReadableMap data = sets.getMap(j);

                        // Reps are read only when sent as a string; a numeric "reps" leaves the
                        // default "0", and a non-integer string such as "8.5" makes
                        // Integer.parseInt throw and abort the insert.
                        String reps = "0";
                        if (data.hasKey("reps") && data.getType("reps") == ReadableType.String) {
                            reps = data.getString("reps");
                            if (reps == null || reps.trim().isEmpty()) {
                                reps = "0";
                            }
                        }

                        // Weight is accepted as a string or a number and defaults to "0"; it is
                        // later truncated to an int, so 62.5 is written as 62.
                        String kg = "0";
                        if (data.hasKey("weight")) {
                            if (data.getType("weight") == ReadableType.String) {
                                kg = data.getString("weight");
                                if (kg == null || kg.trim().isEmpty()) {
                                    kg = "0";
                                }
                            } else if (data.getType("weight") == ReadableType.Number) {
                                kg = String.valueOf(data.getDouble("weight"));
                            }
                        }

                        // Left-side weight follows the same rules as weight and is used only when
                        // the group is single-side.
                        String leftKg = "0";
                        if (data.hasKey("left_weight")) {
                            if (data.getType("left_weight") == ReadableType.String) {
                                leftKg = data.getString("left_weight");
                                if (leftKg == null || leftKg.trim().isEmpty()) {
                                    leftKg = "0";
                                }
                            } else if (data.getType("left_weight") == ReadableType.Number) {
                                leftKg = String.valueOf(data.getDouble("left_weight"));
                            }
                        }

                        // A blank set type is normalised to null so the comparison below treats it
                        // like a missing one.
                        String setType = null;
                        if (data.hasKey("setType") && data.getType("setType") == ReadableType.String) {
                            setType = data.getString("setType");
                            if (setType == null || setType.trim().isEmpty()) {
                                setType = null;
                            }
                        }

                        boolean done = false;
                        if (data.hasKey("done")) {
                            done = data.getBoolean("done");
                        }

                        // Sets not marked done are skipped entirely, including their drop sets, so
                        // the completion status written below is always 1.
                        if (done) {
                            String roundLabel = "";
                            // The round label is the literal set-type value for that one set type;
                            // otherwise it is the set's 1-based position among all sets, including
                            // undone ones. For sets [that type done, normal undone, normal done]
                            // the labels written are that value and "3", and nothing is written
                            // for the second.
                            if (Objects.equals(setType, "热")) {
                                roundLabel = "热";
                            } else {
                                roundLabel = Integer.toString(j + 1);
                            }


                            DataPoint dataPoint;
                            // Two-sided actions write only the main weight; single-side ones also
                            // write the left weight in the first counterweight slot.
                            if (!singleSide) {
                                dataPoint = DataPoint.builder(DataType.TYPE_TRAINING_ACTION)
                                        .setStartTimeStamp(startTimeMs)
                                        .setElement(Element.ELEMENT_TRAINING_ACTION, actionName)
                                        .setElement(Element.ELEMENT_ACTION_ROUNDS, roundLabel)
                                        .setElement(Element.ELEMENT_ACTION_COUNTERWEIGHT_2, (int) (Double.parseDouble(kg)))
                                        .setElement(Element.ELEMENT_TIMES, Integer.parseInt(reps))
                                        .setElement(Element.ELEMENT_ACTION_COMPLETION_STATUS, done?1:0)
                                        .build();
                            } else {
                                dataPoint = DataPoint.builder(DataType.TYPE_TRAINING_ACTION)
                                        .setStartTimeStamp(startTimeMs)
                                        .setElement(Element.ELEMENT_TRAINING_ACTION, actionName)
                                        .setElement(Element.ELEMENT_ACTION_ROUNDS, roundLabel)
                                        .setElement(Element.ELEMENT_ACTION_COUNTERWEIGHT_1, (int) (Double.parseDouble(leftKg)))
                                        .setElement(Element.ELEMENT_ACTION_COUNTERWEIGHT_2, (int) (Double.parseDouble(kg)))
                                        .setElement(Element.ELEMENT_TIMES, Integer.parseInt(reps))
                                        .setElement(Element.ELEMENT_ACTION_COMPLETION_STATUS, done?1:0)
                                        .build();
                            }
                            dataSetBuilder.add(dataPoint);

                            // Drop sets are read only for completed sets and only when "dropset"
                            // is an array.
                            if (data.hasKey("dropset") && data.getType("dropset") == ReadableType.Array) {
                                ReadableArray dropsets = data.getArray("dropset");
                                // Drop-set rounds are labelled "d1", "d2", and so on by their
                                // position in the array, independent of the parent set's round
                                // label.
                                for (int k = 0; k < dropsets.size(); k++) {
                                    ReadableMap dropset = dropsets.getMap(k);

                                    // Unlike the parent set, drop-set reps and weight are read
                                    // with getType without checking hasKey first.
                                    String dsReps = "0";
                                    if (dropset.getType("reps") == ReadableType.String) {
                                        dsReps = dropset.getString("reps");
                                        if (dsReps == null || dsReps.trim().isEmpty()) {
                                            dsReps = "0";
                                        }
                                    }

                                    String dsKg = "0";
                                    if (dropset.getType("weight") == ReadableType.String) {
                                        dsKg =dropset.getString("weight");
                                        if (dsKg == null || dsKg.trim().isEmpty()) {
                                            dsKg = "0";
                                        }
                                    } else if (dropset.getType("weight") == ReadableType.Number) {
                                        dsKg = String.valueOf(dropset.getDouble("weight"));
                                    }

                                    // Left-side weight in a drop set is optional and defaults to
                                    // "0".
                                    String dsLeftKg = "0";
                                    if (dropset.hasKey("left_weight")) {
                                        if (dropset.getType("left_weight") == ReadableType.String) {
                                            dsLeftKg = dropset.getString("left_weight");
                                            if (dsLeftKg == null || dsLeftKg.trim().isEmpty()) {
                                                dsLeftKg = "0";
                                            }
                                        } else if (dropset.getType("left_weight") == ReadableType.Number) {
                                            dsLeftKg = String.valueOf(dropset.getDouble("left_weight"));
                                        }
                                    }

                                    DataPoint dropsetDataPoint;
                                    // The single-side choice follows the parent group, matching
                                    // the parent set's layout.
                                    if (!singleSide) {
                                        dropsetDataPoint = DataPoint.builder(DataType.TYPE_TRAINING_ACTION)
                                                .setStartTimeStamp(startTimeMs)
                                                .setElement(Element.ELEMENT_TRAINING_ACTION, actionName)
                                                .setElement(Element.ELEMENT_ACTION_ROUNDS, "d" + (k + 1))
                                                .setElement(Element.ELEMENT_ACTION_COUNTERWEIGHT_2, (int) (Double.parseDouble(dsKg)))
                                                .setElement(Element.ELEMENT_TIMES, Integer.parseInt(dsReps))
                                                .setElement(Element.ELEMENT_ACTION_COMPLETION_STATUS, done?1:0)
                                                .build();
                                    } else {
                                        dropsetDataPoint = DataPoint.builder(DataType.TYPE_TRAINING_ACTION)
                                                .setStartTimeStamp(startTimeMs)
                                                .setElement(Element.ELEMENT_TRAINING_ACTION, actionName)
                                                .setElement(Element.ELEMENT_ACTION_ROUNDS, "d" + (k + 1))
                                                .setElement(Element.ELEMENT_ACTION_COUNTERWEIGHT_1, (int) (Double.parseDouble(dsLeftKg)))
                                                .setElement(Element.ELEMENT_ACTION_COUNTERWEIGHT_2, (int) (Double.parseDouble(dsKg)))
                                                .setElement(Element.ELEMENT_TIMES, Integer.parseInt(dsReps))
                                                .setElement(Element.ELEMENT_ACTION_COMPLETION_STATUS, done?1:0)
                                                .build();
                                    }
                                    // Drop-set points follow their parent set in the data set.
                                    dataSetBuilder.add(dropsetDataPoint);
                                }
                            }
                        }
                    }
                }
            }

            // 构建DataSet
            DataSet dataSet = dataSetBuilder.build();
            // The whole workout is sent as a single data set in one insert request.
            List<DataSet> dataSets = Collections.singletonList(dataSet);
            // 构建DataInsertRequest

            DataInsertRequest request = new DataInsertRequest.Builder()
                    .setData(dataSets)
                    .build();
            // 执行数据插入
            HeytapHealthApi.getInstance().dataApi().insert(request, new HResponse<Integer>() {
                // The callback text carries the truncated start time in milliseconds, so
                // JavaScript can tell which workout was stored.
                @Override
                public void onSuccess(Integer row) {
                    Log.d("react-native-rn", "插入成功:" + row);
                    callback.invoke("插入成功" + startTimeMs);
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.d("react-native-rn", "插入失败:" + errorCode);
                    // An API failure and a caught exception both report through the same callback
                    // with the same prefix, followed by either the error code or the exception
                    // message.
                    callback.invoke("插入失败" + errorCode);
                }
            });
        } catch (Exception e) {
            callback.invoke("插入失败" + e.getMessage());
        }
    }

    /**
     * Pushes a named event with a map payload to JavaScript listeners through the device event
     * emitter.
     */
    private void sendEvent(String eventName, WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * Checks the two peer-to-peer permissions and, if any is not granted, goes on to request them,
     * settling the same promise in either case.
     */
    @ReactMethod
    public void ChatPermission(Promise promise) {

        String[] permissions=new String[]{"oplus.ocs.wearengine.permission.P2P_DATA_EXCHANGE",
                "oplus.ocs.wearengine.permission.P2P_DEVICE_INFO"};
        checkPermission(permissions,promise);
    }
    /**
     * Resolves false before OPPOSdkInit has created the capability client; otherwise resolves with
     * whether the installation check reported success.
     */
    @ReactMethod
    public void CheckInstall(Promise promise) {

        if (capabilityClient == null){
            promise.resolve(false);
            return;
        }

        // The check's status decides the result; only a failed task rejects, with SEND_ERROR.
        capabilityClient.checkInstalled(true,"")
                .addOnSuccessListener(result -> {
                    promise.resolve(result.getStatus().isSuccess());
                })
                .addOnFailureListener(e -> {
                    promise.reject("SEND_ERROR", e);
                });
    }

    /**
     * Asks the capability client to wake the companion app on the watch and resolves with whether
     * the wake request succeeded. It resolves false when OPPOSdkInit has not yet run.
     */
    @ReactMethod
    public void TryAwaken(Promise promise) {
        if (capabilityClient == null) {
            promise.resolve(false);
            return;
        }
        try {
            // The action, zero flag and two string identifiers are passed to the SDK exactly as
            // written.
            capabilityClient.tryAwaken(
                            "com.oplus.ocs.wearengine.wear.demo.AWAKEN",
                            0,
                            "xunji_awaken_watch",
                            "xunji_watch_start",
                            true,
                            ""
                    ).addOnSuccessListener(result -> {
                        Log.d("react-native-rn", "唤醒 TryAwaken" + result.getStatus().getStatusMessage());
                        // The status message is logged before resolving so a false result can be
                        // investigated.
                        promise.resolve(result.getStatus().isSuccess());
                    })
                    .addOnFailureListener(e -> promise.reject("SEND_ERROR", e));
        } catch (Exception e) {
            Log.e("react-native-rn", "TryAwaken 同步错误", e);
            // Exceptions thrown while starting the call are rejected as SYNC_ERROR, distinct from
            // the SEND_ERROR used when the task itself fails.
            promise.reject("SYNC_ERROR", e);
        }
    }


    /**
     * Requests the two peer-to-peer permissions directly, without first checking whether they are
     * already granted.
     */
    @ReactMethod
    public void AskPermission(Promise promise) {
        String[] permissions=new String[]{"oplus.ocs.wearengine.permission.P2P_DATA_EXCHANGE",
                "oplus.ocs.wearengine.permission.P2P_DEVICE_INFO"};

        requestPermission(permissions,promise);
    }
  
    /**
     * JavaScript reaches this module as NativeModules.MessageModule, so changing this name breaks
     * the JavaScript side.
     */
    @Override
    public String getName() {
      return "MessageModule";
    }

    /**
     * Checks the given wearable permissions and resolves with {message: "success"} only when the
     * check succeeds and every returned permission is granted; otherwise it hands the same promise
     * to requestPermission, which settles it.
     */
    public void checkPermission(String[] permission, Promise promise) {
        PermissionClient permissionClient = WearableUnit.getPermissionClient();
        permissionClient.checkPermission(permission)
                .addOnSuccessListener(new OnSuccessListener<PermissionResult>() {
                    @Override
                    public void onSuccess(PermissionResult permissionResult) {
                                // The overall flag starts as the check status and is cleared by
                                // any single denied permission; an empty permission list with a
                                // successful status counts as granted.
                                boolean isAuth = permissionResult.getStatus().isSuccess();
                        Log.d("react-native-rn", Boolean.toString(permissionResult.getStatus().isSuccess()));
                                if (isAuth){
                                    // 成功，则批量校验是否同意授权

                                    List<PermissionInfo> list = permissionResult.getPermissionInfo();
                                    for (int i = 0;i < list.size();i++){
                                        PermissionInfo pi = list.get(i);
                                        //判断每一个权限是否已经被用户授权
                                        if (!pi.isAuth()){
                                            isAuth = false;
                                        }
                                    }
                                }

                                // A failed check status also leads to a permission request rather
                                // than a rejection.
                                if (!isAuth){

                                    Log.d("react-native-rn", "没有鉴权，马上去健全");
                                    // 没有鉴权，马上去健全
                                    requestPermission(permission,promise);

                                } else {
                                    WritableMap data = new WritableNativeMap();
                                    data.putString("message", "success");
                                    promise.resolve(data);
                                }
                    }
                })
                .addOnFailureListener(e -> promise.reject("SEND_ERROR", e));

        // Logged as soon as the check is started, before either listener has run.
        Log.d("react-native-rn", "checkPermission end");

    }

    /**
     * Shows the wearable SDK's permission dialog with a fixed explanation text and settles the
     * promise with the outcome. A completed request always resolves, with message "success" or the
     * status message; only a failed task rejects, with SEND_ERROR.
     */
    private void requestPermission(String[] permissions,Promise promise) {
        String info        = "训记APP通信权限请求";

        PermissionClient permissionClient = WearableUnit.getPermissionClient();

        Log.d("react-native-rn", "requestPermission start");

        // The task's listeners are attached after the request starts, so success, failure and
        // completion are each observed on this same task.
        Task<PermissionResult> task = permissionClient.requestPermission(info, permissions);
        task.addOnSuccessListener(new OnSuccessListener<PermissionResult>() {
            @Override
            public void onSuccess(PermissionResult permissionResult) {
                Log.d("react-native-rn", "成功:" +
                                "requestPermission" +
                                permissionResult.getStatus().getStatusMessage()
                );
                WritableMap data = new WritableNativeMap();
                // A denied request still resolves, so JavaScript must check the message field
                // instead of relying on a rejection.
                if (permissionResult.getStatus().isSuccess()) {
                    data.putString("message", "success");
                    promise.resolve(data);
                }else {
                    data.putString("message", permissionResult.getStatus().getStatusMessage());
                    promise.resolve(data);
                }
                // Each permission's grant state is only logged and does not affect the
                // already-settled promise.
                List<PermissionInfo> list  = permissionResult.getPermissionInfo();
                for (PermissionInfo info:list) {
                    Log.d("react-native-rn", "isAuth:" + info.isAuth());
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("react-native-rn", "error:" + e.getMessage());
                promise.reject("SEND_ERROR", e);
            }
        });

        // The completion listener only logs whether the task succeeded; the promise is settled in
        // the success and failure listeners.
        task.addOnCompleteListener(new OnCompleteListener<PermissionResult>() {
            @Override
            public void onComplete(Task<PermissionResult> task) {
                Log.d("react-native-rn", "完成:" + task.isSuccessful());
            }
        });

    }

    /**
     * Gives null for a null Value; otherwise uses the SDK's own textual form.
     */
    private static String valueToString(Value value) {
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Appends one diagnostic entry per element with its name, format, whether it is set and its
     * text form, plus a typed value chosen by format. A null element gives name "" and format 0, a
     * null value gives isSet false and a null "value", and a conversion error is stored as
     * "valueError" instead of being thrown, so one bad field never drops the entry.
     */
    private static void putRawSportMetadataValue(WritableArray rawValues,
                                                 Element element,
                                                 Value value) {
        WritableMap item = Arguments.createMap();
        int format = element == null ? 0 : element.getFormat();
        item.putString("name", element == null ? "" : element.getName());
        item.putInt("format", format);
        // The early return still pushes the entry, so every element of the data type appears in
        // the raw list, even when its value could not be read.
        if (value == null) {
            item.putBoolean("isSet", false);
            item.putNull("value");
            rawValues.pushMap(item);
            return;
        }
        item.putBoolean("isSet", value.isSet());
        String stringValue = valueToString(value);
        if (stringValue == null) {
            item.putNull("value");
        } else {
            item.putString("value", stringValue);
        }
        try {
            // Typed values are read only for set values; an unset value keeps only the name,
            // format, flag and text form.
            if (value.isSet()) {
                // 2: string format, 3: float format, otherwise int
                if (format == Element.FORMAT_STRING) {
                    String rawString = value.asString();
                    if (rawString == null) {
                        item.putNull("stringValue");
                    } else {
                        item.putString("stringValue", rawString);
                    }
                } else if (format == 3) {
                    item.putDouble("floatValue", value.asFloat());
                } else {
                    item.putInt("intValue", value.asInt());
                }
            }
        } catch (Exception e) {
            // The exception message is stored next to the fields already written, so the entry
            // still carries name, format and text form.
            item.putString("valueError", e.getMessage());
        }
        rawValues.pushMap(item);
    }

    /**
     * Writes an int under the given key only when the value exists and is set, so absent fields
     * are left out instead of being written as 0.
     */
    private static void putIntSportMetadataValue(WritableMap workout,
                                                 String key,
                                                 Value value) {
        if (value != null && value.isSet()) {
            workout.putInt(key, value.asInt());
        }
    }

    /**
     * Writes text under the given key only when the value is set and its string form is not null.
     */
    private static void putStringSportMetadataValue(WritableMap workout,
                                                    String key,
                                                    Value value) {
        if (value != null && value.isSet()) {
            String text = value.asString();
            if (text != null) {
                workout.putString(key, text);
            }
        }
    }

    /**
     * Maps known element names from the health API to camelCase keys on the workout map. Unknown
     * names and unset or null values are ignored, and every listed field is read as an int except
     * course name and device category, which are read as text.
     */
    private static void putSportMetadataValue(WritableMap workout,
                                              String elementName,
                                              Value value) {
        if (elementName == null || value == null || !value.isSet()) {
            return;
        }
        switch (elementName) {
            case "course_name":
                putStringSportMetadataValue(workout, "courseName", value);
                break;
            case "device_category":
                putStringSportMetadataValue(workout, "deviceCategory", value);
                break;
            case "avg_step_frequency":
                putIntSportMetadataValue(workout, "avgStepFrequency", value);
                break;
            case "course_complete_count":
                putIntSportMetadataValue(workout, "courseCompleteCount", value);
                break;
            case "best_pace":
                putIntSportMetadataValue(workout, "bestPace", value);
                break;
            case "step":
                putIntSportMetadataValue(workout, "step", value);
                break;
            case "avg_pace":
                putIntSportMetadataValue(workout, "avgPace", value);
                break;
            case "distance":
                putIntSportMetadataValue(workout, "distance", value);
                break;
            case "start_timestamp":
                putIntSportMetadataValue(workout, "startTimestamp", value);
                break;
            case "end_timestamp":
                putIntSportMetadataValue(workout, "endTimestamp", value);
                break;
            case "duration":
                putIntSportMetadataValue(workout, "duration", value);
                break;
            case "calorie":
                putIntSportMetadataValue(workout, "calorie", value);
                break;
            case "avg_heart_rate":
                putIntSportMetadataValue(workout, "avgHeartRate", value);
                break;
            case "sport_mode":
                putIntSportMetadataValue(workout, "sportMode", value);
                break;
            default:
                break;
        }
    }

    /**
     * Reads sport metadata for the current local calendar day. The range runs from local midnight
     * to one millisecond before the next local midnight, so both ends are inclusive and adjacent
     * days do not overlap.
     */
    @ReactMethod
    public void getSportMetadata(final Promise promise) {
        long dayStart = LocalDate.now()
                .atStartOfDay()
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli();
        long dayEnd = LocalDate.now()
                .plusDays(1)
                .atStartOfDay()
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli() - 1L;
        // Both bounds are epoch milliseconds in the device's default time zone.
        getSportMetadataInRange(dayStart, dayEnd, promise);
    }

    /**
     * Reads sport metadata between two epoch-millisecond times and resolves with {dataSetsSize,
     * dataPointsSize, workoutsSize, workouts}. Each data point becomes one workout map with its
     * timestamps, data type name, the recognised fields from putSportMetadataValue and a rawValues
     * array with one entry per element, so workoutsSize always equals dataPointsSize.
     */
    @ReactMethod
    public void getSportMetadataInRange(double startTime,
                                        double endTime,
                                        final Promise promise) {
        // JavaScript numbers arrive as doubles; the cast truncates any fraction, so 1000.9 becomes
        // 1000 ms.
        final long start = (long) startTime;
        final long end = (long) endTime;
        try {
            DataReadRequest request = new DataReadRequest.Builder()
                    .read(DataType.TYPE_SPORT_METADATA)
                    .setTimeRange(start, end)
                    .build();

            // The response is built in the read callback; a null list of data sets is treated as
            // empty and resolves with zero counts.
            HeytapHealthApi.getInstance().dataApi().read(request, new HResponse<List<DataSet>>() {
                @Override
                public void onSuccess(List<DataSet> dataSets) {
                    int dataSetsSize = dataSets == null ? 0 : dataSets.size();
                    WritableArray list = Arguments.createArray();
                    int dataPointCount = 0;
                    if (dataSets != null) {
                        for (DataSet dataSet : dataSets) {
                            // Null data sets and null point lists are skipped without counting
                            // toward dataPointsSize.
                            if (dataSet == null) {
                                continue;
                            }
                            List<DataPoint> points = dataSet.getDataPoints();
                            if (points == null) {
                                continue;
                            }
                            dataPointCount += points.size();
                            for (DataPoint dataPoint : points) {
                                WritableMap workout = Arguments.createMap();
                                WritableArray rawValues = Arguments.createArray();
                                // Timestamps are written as doubles because the bridge map has no
                                // long type.
                                workout.putDouble("startTimeStamp", dataPoint.getStartTimeStamp());
                                workout.putDouble("timeStamp", dataPoint.getTimeStamp());
                                // A failure reading the data type or its elements is logged, and
                                // the workout is still pushed with whatever fields were written
                                // before it.
                                try {
                                    DataType dataType = dataPoint.getDataType();
                                    if (dataType != null) {
                                        workout.putString("dataTypeName", dataType.getName());
                                        List<Element> elements = dataType.getElements();
                                        if (elements != null) {
                                            for (Element element : elements) {
                                                Value value = null;
                                                try {
                                                    // If getValue throws, value stays null and the raw
                                                    // entry records the element as unset; if only the
                                                    // mapping throws, the raw entry keeps the value that
                                                    // was read.
                                                    value = dataPoint.getValue(element);
                                                    putSportMetadataValue(
                                                            workout,
                                                            element.getName(),
                                                            value
                                                    );
                                                } catch (Exception e) {
                                                    Log.w(
                                                            TAG,
                                                            "读取运动字段失败: element="
                                                                    + (element == null ? "" : element.getName())
                                                                    + ", error="
                                                                    + e.getMessage()
                                                    );
                                                }
                                                // Runs for every element, whether or not the value
                                                // was read, so rawValues lists the data type's
                                                // elements in order.
                                                putRawSportMetadataValue(rawValues, element, value);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "解析运动数据出错: " + e.getMessage());
                                }
                                // rawValues is attached even when empty, so each workout always
                                // has the key.
                                workout.putArray("rawValues", rawValues);
                                list.pushMap(workout);
                            }
                        }
                    }
                    // Logs the three counts that are also returned, which helps compare what the
                    // API returned with what reached JavaScript.
                    Log.w(TAG, "getSportMetadataInRange dataSetsSize=" + dataSetsSize
                            + ", dataPointsSize=" + dataPointCount
                            + ", workoutsSize=" + list.size());
                    WritableMap response = Arguments.createMap();
                    response.putInt("dataSetsSize", dataSetsSize);
                    response.putInt("dataPointsSize", dataPointCount);
                    response.putInt("workoutsSize", list.size());
                    response.putArray("workouts", list);
                    promise.resolve(response);
                }

                @Override
                public void onFailure(int errorCode) {
                    // Read failures reject with SPORT_METADATA_ERROR and a message containing the
                    // numeric error code.
                    promise.reject("SPORT_METADATA_ERROR", "获取运动数据失败，错误码: " + errorCode);
                }
            });
        } catch (Exception e) {
            // Exceptions while building or starting the request use the same rejection code, with
            // the exception message in place of an error code.
            promise.reject("SPORT_METADATA_ERROR", "读取运动数据异常: " + e.getMessage());
        }
    }
  }
