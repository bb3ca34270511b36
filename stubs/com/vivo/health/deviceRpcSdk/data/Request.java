// Stand-in for vivo device RPC SDK (com.vivo.health.deviceRpcSdk, not served): a request, numbered so its response can be matched.
package com.vivo.health.deviceRpcSdk.data;

import java.util.concurrent.atomic.AtomicInteger;

public class Request {
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private final int id = NEXT.getAndIncrement();
    private String action;
    private String pkgName;
    private String data;

    public int getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getData() {
        return data;
    }

    public static class Builder {
        private final Request request = new Request();

        public Builder action(String action) {
            request.action = action;
            return this;
        }

        public Builder pkgName(String pkgName) {
            request.pkgName = pkgName;
            return this;
        }

        public Builder data(String data) {
            request.data = data;
            return this;
        }

        public Request build() {
            return request;
        }
    }
}
