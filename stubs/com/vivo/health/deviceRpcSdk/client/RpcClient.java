// Stand-in for vivo device RPC SDK (com.vivo.health.deviceRpcSdk, not served): synchronous calls through vivo Health (host.Vivo).
package com.vivo.health.deviceRpcSdk.client;

import com.vivo.health.deviceRpcSdk.data.Request;
import com.vivo.health.deviceRpcSdk.data.Response;

import host.Vivo;

public class RpcClient {
    private static final RpcClient INSTANCE = new RpcClient();

    public static RpcClient getInstance() {
        return INSTANCE;
    }

    public Response callSync(Request request) throws Exception {
        return Vivo.call(request);
    }
}
