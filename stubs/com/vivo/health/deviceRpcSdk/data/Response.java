// Stand-in for vivo device RPC SDK (com.vivo.health.deviceRpcSdk, not served): the answer to a request (code 0 = done).
package com.vivo.health.deviceRpcSdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
    private final int requestId;
    private final int code;
    private final String data;

    public Response(int requestId, int code, String data) {
        this.requestId = requestId;
        this.code = code;
        this.data = data;
    }

    public int getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("requestId", requestId).put("code", code).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
