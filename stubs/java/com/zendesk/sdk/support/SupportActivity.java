// Stand-in for the Zendesk Support SDK's help centre screen com.zendesk.sdk.support.SupportActivity (the
// SDK is not served by Maven Central). Plain screen built in code: it shows the address of the help
// centre of the Zendesk that ZendeskConfig.init was given; the help centre itself is not rebuilt.
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.network.impl.ZendeskConfig;

public class SupportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Help Center");

        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        String url = ZendeskConfig.INSTANCE.getZendeskUrl();
        TextView address = new TextView(this);
        if (url == null || url.trim().length() == 0) {
            address.setText("The help center is not set up.");
        } else {
            String base = url.trim();
            while (base.endsWith("/"))
                base = base.substring(0, base.length() - 1);
            address.setAutoLinkMask(Linkify.WEB_URLS);
            address.setText(base + "/hc");
        }
        root.addView(address);
        setContentView(root);
    }

    /** Opens the help centre screen. */
    public static class Builder {

        public Builder() {
        }

        public void show(Context context) {
            Intent intent = new Intent(context, SupportActivity.class);
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
