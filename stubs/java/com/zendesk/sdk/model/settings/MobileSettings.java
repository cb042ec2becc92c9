// Stand-in for the Zendesk Support SDK's com.zendesk.sdk.model.settings.MobileSettings (the SDK is
// not served by Maven Central). The project only stores and reads it as a Gson object, so it has
// no members of its own.
package com.zendesk.sdk.model.settings;

public class MobileSettings {
}
