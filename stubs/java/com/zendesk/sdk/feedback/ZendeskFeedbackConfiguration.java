// Stand-in for the Zendesk Support SDK's com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration (the SDK
// is not served by Maven Central): what the contact screen puts into a request.
package com.zendesk.sdk.feedback;

import java.util.List;

public interface ZendeskFeedbackConfiguration {

    List<String> getTags();

    String getAdditionalInfo();

    String getRequestSubject();
}
