// Stand-in for the Zendesk Support SDK's com.zendesk.sdk.network.impl.ZendeskConfig (the SDK is not
// served by Maven Central). Plain stand-in for the support service: it keeps what init, setIdentity and
// setContactConfiguration get, for the stand-in's own screens, and the requests sent from the contact
// screen in this run (the support service itself is not rebuilt, nothing leaves the device).
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;

import java.util.ArrayList;
import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private Context context;
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;
    private ZendeskFeedbackConfiguration contactConfiguration;
    private final List<CreateRequest> sentRequests = new ArrayList<CreateRequest>();

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.context = context != null ? context.getApplicationContext() : null;
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public boolean isInitialized() {
        return context != null && zendeskUrl != null && applicationId != null && oauthClientId != null;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setContactConfiguration(ZendeskFeedbackConfiguration contactConfiguration) {
        this.contactConfiguration = contactConfiguration;
    }

    public ZendeskFeedbackConfiguration getContactConfiguration() {
        return contactConfiguration;
    }

    /** Stand-in only: keeps a request sent from the contact screen for this run. */
    public synchronized void addSentRequest(CreateRequest request) {
        sentRequests.add(request);
    }

    /** Stand-in only: the requests sent from the contact screen in this run, oldest first. */
    public synchronized List<CreateRequest> getSentRequests() {
        return new ArrayList<CreateRequest>(sentRequests);
    }
}
