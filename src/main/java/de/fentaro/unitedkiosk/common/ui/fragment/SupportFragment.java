/*
 * Builds a support screen whose three buttons open the Zendesk help center, the contact form and
 * the list of earlier requests. onCreateView reads the Zendesk endpoint values and the app type
 * from the config reader, initializes the shared ZendeskConfig singleton with an anonymous
 * identity, and only then wires the buttons. Each open method first installs its own contact
 * configuration (subject, additional info, tags) on ZendeskConfig and then starts the Zendesk
 * screen, so the button pressed last decides what a later request carries. A configuration change
 * inflates the layout again and binds the new buttons.
 */
package de.fentaro.unitedkiosk.common.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import java.util.Arrays;
import java.util.List;

import de.fentaro.unitedkiosk.common.R;
import de.fentaro.unitedkiosk.common.logic.KioskLogic;
import de.fentaro.unitedkiosk.common.ui.TitledFragment;

public class SupportFragment extends TitledFragment {

    private TextView helpCenterButton;
    private TextView askButton;
    private TextView mailboxButton;
    /**
     * Set in onCreateView and read later by every tag list and by buildAdditionalInfo, so it is
     * null until the view has been created once.
     */
    private String appType;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated without a parent, so the inflater does not apply the root's layout_* attributes
        // from the XML.
        View view = inflater.inflate(R.layout.fragment_support, null);

        // read from config
        String zendeskUrl = KioskLogic.getInstance().getServices().getConfigReader().readString("zendesk_url");
        String zendeskAppId = KioskLogic.getInstance().getServices().getConfigReader().readString("zendesk_app_id");
        String zendeskOauthId = KioskLogic.getInstance().getServices().getConfigReader().readString("zendesk_oauth_id");
        appType = KioskLogic.getInstance().getServices().getConfigReader().readString("app_type");

        // Runs on every onCreateView, so recreating the view initializes Zendesk again with
        // whatever the config holds at that moment; the identity must be set after this call.
        ZendeskConfig.INSTANCE.init(getActivity(), zendeskUrl, zendeskAppId, zendeskOauthId);
        // set to anonymous, this is used for anonymous communication with zendesk
        Identity identity = new AnonymousIdentity.Builder().build();
        ZendeskConfig.INSTANCE.setIdentity(identity);

        // Kept in fields rather than locals so onConfigurationChanged can swap them for the views
        // of a newly inflated layout.
        helpCenterButton = view.findViewById(R.id.btnHelpCenter);
        askButton = view.findViewById(R.id.btnAsk);
        mailboxButton = view.findViewById(R.id.btnMailbox);

        bindClickListeners();

        return view;
    }

    /**
     * Attaches listeners to whatever views the three fields hold at the time of the call, so
     * callers must assign the fields first, as both callers do.
     */
    private void bindClickListeners() {

        helpCenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openHelpCenter();
            }
        });
        askButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openContact();
            }
        });
        mailboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openRequests();
            }
        });
    }

    /**
     * Uses the support_request subject and the tags app type, "Android" and app name, then shows
     * the help center through the SDK builder instead of a plain intent.
     */
    public void openHelpCenter() {
        ZendeskConfig.INSTANCE.setContactConfiguration(new BaseZendeskFeedbackConfiguration() {
            @Override
            public String getRequestSubject() {
                return SupportFragment.this.getString(R.string.support_request);
            }

            @Override
            public String getAdditionalInfo() {
                return buildAdditionalInfo();
            }

            @Override
            public List<String> getTags() {
                return Arrays.asList(appType, "Android", getString(R.string.app_name));
            }

        });
        SupportActivity.Builder builder = new SupportActivity.Builder();
        builder.show(getActivity());
    }

    /**
     * Unlike the other two screens, this one adds device details to the tags, e.g. app name, app
     * type, "Android", Build.MANUFACTURER, Build.PRODUCT and Build.MODEL, in that order.
     */
    public void openContact() {
        ZendeskConfig.INSTANCE.setContactConfiguration(new BaseZendeskFeedbackConfiguration() {
            @Override
            public String getRequestSubject() {
                return SupportFragment.this.getString(R.string.contact_request);
            }

            @Override
            public String getAdditionalInfo() {
                return buildAdditionalInfo();
            }

            @Override
            public List<String> getTags() {
                return Arrays.asList(getString(R.string.app_name), appType, "Android", Build.MANUFACTURER, Build.PRODUCT, Build.MODEL);
            }

        });
        startActivity(new Intent(getActivity(), ContactZendeskActivity.class));
    }

    /**
     * Shares its tag order with openHelpCenter and differs only in the request_request subject and
     * in starting RequestActivity.
     */
    public void openRequests() {
        ZendeskConfig.INSTANCE.setContactConfiguration(new BaseZendeskFeedbackConfiguration() {
            @Override
            public String getRequestSubject() {
                return SupportFragment.this.getString(R.string.request_request);
            }

            @Override
            public String getAdditionalInfo() {
                return buildAdditionalInfo();
            }

            @Override
            public List<String> getTags() {
                return Arrays.asList(appType, "Android", getString(R.string.app_name));
            }

        });
        startActivity(new Intent(getActivity(), RequestActivity.class));
    }

    /**
     * Joins app type and app name with no separator, e.g. "kiosk" and "News" give "kioskNews"; a
     * null appType is appended as the text "null".
     */
    private String buildAdditionalInfo() {
        StringBuilder r = new StringBuilder();
        r.append(appType);
        r.append(getString(R.string.app_name));

        return r.toString();
    }


    @Override
    public String getTitle() {
        // Read from the config on every call, so a changed "menu_support" entry shows up without
        // recreating the fragment.
        return KioskLogic.getInstance().getServices().getConfigReader().readString("menu_support");
    }

    /**
     * The new view is attached to the existing root, and its buttons get the click listeners.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // re-inflate the layout for the new configuration
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.fragment_support, null);
        helpCenterButton = v.findViewById(R.id.btnHelpCenter);
        askButton = v.findViewById(R.id.btnAsk);
        mailboxButton = v.findViewById(R.id.btnMailbox);
        bindClickListeners();
        // The new tree becomes the only child of the old root; if there is no view yet, the new
        // buttons get listeners but are never shown.
        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            parent.removeAllViews();
            parent.addView(v);
        }
    }
}
