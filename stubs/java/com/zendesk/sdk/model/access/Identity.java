// Stand-in for the Zendesk Support SDK's com.zendesk.sdk.model.access.Identity (the SDK is not served
// by Maven Central): the user a support request is sent for.
package com.zendesk.sdk.model.access;

public interface Identity {
}
