// Stand-in for the Zendesk Support SDK's com.zendesk.sdk.network.impl.ZendeskGsonProvider (the SDK
// is not served by Maven Central). Only the members the project calls: one shared Gson.
package com.zendesk.sdk.network.impl;

import com.google.gson.Gson;

public enum ZendeskGsonProvider {
    INSTANCE;

    private final Gson gson = new Gson();

    public Gson getZendeskGson() {
        return gson;
    }
}
