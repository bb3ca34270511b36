// Stand-in for vivo device RPC SDK (com.vivo.health.deviceRpcSdk, not served): builds the answer to an incoming request.
package com.vivo.health.deviceRpcSdk.util;

import com.vivo.health.deviceRpcSdk.data.Request;
import com.vivo.health.deviceRpcSdk.data.Response;

public class Util {
    public static Response responseData(Request request, String data) {
        return new Response(request.getId(), 0, data);
    }
}
