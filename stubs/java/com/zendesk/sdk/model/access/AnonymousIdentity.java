// Stand-in for the Zendesk Support SDK's com.zendesk.sdk.model.access.AnonymousIdentity (the SDK is not
// served by Maven Central): an identity without name or e-mail. Only the members the app calls.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {

    private AnonymousIdentity() {
    }

    public static class Builder {

        public Builder() {
        }

        public Identity build() {
            return new AnonymousIdentity();
        }
    }
}
