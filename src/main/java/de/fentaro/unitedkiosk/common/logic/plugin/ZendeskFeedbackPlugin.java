/*
 * Opens the Zendesk contact screen for feedback. launch first configures the ZendeskConfig
 * singleton with the given URL, app id and client id and an anonymous identity. It then installs a
 * contact configuration whose subject, extra info and tags come from string resources, the tag and
 * Build fields. Finally it starts ContactZendeskActivity from the stored Context.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Arrays;
import java.util.List;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.commonlogic.service.ActivityLauncher;

public class ZendeskFeedbackPlugin implements ActivityLauncher<Activity> {

    private Context context;

    public ZendeskFeedbackPlugin(Context context) {
        this.context = context;
    }

    private void initZendesk(Activity activity, String url, String appId, String clientId) {
        ZendeskConfig config = ZendeskConfig.INSTANCE;
        // Runs on every launch, so each call reconfigures the shared singleton with the latest
        // values.
        config.init(activity, url, appId, clientId);

        Identity identity = new AnonymousIdentity.Builder().build();
        config.setIdentity(identity);
    }

    @Override
    public void launch(Activity activity, final String tag, String url, String appId, String clientId) {
        initZendesk(activity, url, appId, clientId);

        // The anonymous class reads its strings only when its methods are called, not when it is
        // created.
        BaseZendeskFeedbackConfiguration config = new BaseZendeskFeedbackConfiguration() {
            @Override
            public String getRequestSubject() {
                return context.getString(R.string.contact_request);
            }

            @Override
            public String getAdditionalInfo() {
                // Tag and app name are joined with no separator: tag "T" and app name "N" give
                // "TN".
                return appendAppName(tag);
            }

            @Override
            public List<String> getTags() {
                // Tags in order are the app name, the tag, "Android", then manufacturer, product
                // and model.
                return Arrays.asList(context.getString(R.string.app_name), tag, "Android", Build.MANUFACTURER, Build.PRODUCT, Build.MODEL);
            }
        };

        ZendeskConfig.INSTANCE.setContactConfiguration(config);
        Intent intent = new Intent(context, ContactZendeskActivity.class);

        // The stored Context may not be an Activity, and starting an activity from outside one
        // needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // If no activity matches the intent, only a stack trace is printed and launch returns
            // normally.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private String appendAppName(String text) {
        return text + context.getString(R.string.app_name);
    }
}
