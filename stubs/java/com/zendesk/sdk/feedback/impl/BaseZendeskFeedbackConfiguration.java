// Stand-in for the Zendesk Support SDK's com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration
// (the SDK is not served by Maven Central): a contact configuration with no tags and no additional
// info unless a subclass gives them; the subject is the subclass's.
package com.zendesk.sdk.feedback.impl;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration implements ZendeskFeedbackConfiguration {

    @Override
    public List<String> getTags() {
        return new ArrayList<String>();
    }

    @Override
    public String getAdditionalInfo() {
        return null;
    }

    @Override
    public abstract String getRequestSubject();
}
